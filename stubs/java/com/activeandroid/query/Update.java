/*
 * Replacement for ActiveAndroid's Update query, written for this project from the app's calls
 * (SystemUserModel). The clauses stay as the app writes them; values go as bound parameters.
 */
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

public final class Update {
    private final TableInfo mTable;
    private String mSet;
    private Object[] mSetArgs = new Object[0];
    private String mWhere;
    private Object[] mWhereArgs = new Object[0];

    public Update(Class<? extends Model> type) {
        mTable = TableInfo.of(type);
    }

    public Update set(String clause, Object... args) {
        mSet = clause;
        mSetArgs = args;
        return this;
    }

    public Update where(String clause, Object... args) {
        mWhere = clause;
        mWhereArgs = args;
        return this;
    }

    public void execute() {
        String sql = "UPDATE " + mTable.getName() + " SET " + mSet + (mWhere == null ? "" : " WHERE " + mWhere);
        Object[] args = new Object[mSetArgs.length + mWhereArgs.length];
        System.arraycopy(mSetArgs, 0, args, 0, mSetArgs.length);
        System.arraycopy(mWhereArgs, 0, args, mSetArgs.length, mWhereArgs.length);
        mTable.execute(sql, args);
    }
}
