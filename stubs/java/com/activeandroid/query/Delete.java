/*
 * Replacement for ActiveAndroid's Delete query, written for this project from the app's calls
 * (SystemUserManager.clearLocalSystemUsers): deletes every row of a model's table.
 */
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

public final class Delete {
    private TableInfo mTable;

    public Delete from(Class<? extends Model> type) {
        mTable = TableInfo.of(type);
        return this;
    }

    public void execute() {
        mTable.execute("DELETE FROM " + mTable.getName(), new Object[0]);
    }
}
