/*
 * Replacement for ActiveAndroid's Model base class, written for this project from the app's calls
 * (SystemUserModel): a row of the table named by @Table, its fields marked with @Column.
 */
package com.activeandroid;

public abstract class Model {
    /** Value of the row's Id column; null until the model is saved or loaded. */
    Long mId;

    /** Inserts the model, or updates its row when it already has an Id. */
    public void save() {
        TableInfo.of(getClass()).save(this);
    }
}
