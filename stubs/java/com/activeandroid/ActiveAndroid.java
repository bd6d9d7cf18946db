/*
 * Replacement for ActiveAndroid's ActiveAndroid class, written for this project from the app's
 * calls: it holds the app's SQLite database (opened by com.activeandroid.app.Application) and
 * offers the transaction calls SystemUserManager makes.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {
    /** File name of the app's model database (in the app's databases folder). */
    static final String DATABASE_NAME = "models.db";

    private static SQLiteOpenHelper sHelper;

    private ActiveAndroid() {
    }

    /** Opens the database; called when the app starts. A second call reopens it for the new context. */
    public static synchronized void initialize(Context context) {
        if (sHelper != null) {
            sHelper.close();
        }
        sHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // each model's table is created from its annotations when the model is first used
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        TableInfo.clear();
    }

    static synchronized SQLiteDatabase getDatabase() {
        if (sHelper == null) {
            throw new IllegalStateException("database not open: the Application must extend com.activeandroid.app.Application");
        }
        return sHelper.getWritableDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
