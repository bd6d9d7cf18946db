/*
 * Part of the ActiveAndroid replacement written for this project (no counterpart the app calls):
 * maps a Model class to its table, creates the table from the annotations on first use, and runs
 * the statements of Model.save and the query classes with bound parameters.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {
    private static final Map<Class<?>, TableInfo> sTables = new HashMap<>();

    private final Class<? extends Model> mType;
    private final String mName;
    private final Map<String, Field> mColumns = new LinkedHashMap<>();

    static synchronized void clear() {
        sTables.clear();
    }

    /** The table of a model class; its table is created (if missing) the first time. */
    public static synchronized TableInfo of(Class<? extends Model> type) {
        TableInfo info = sTables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            // Tables are created here, the first time a class is used, with CREATE TABLE IF NOT
            // EXISTS; ActiveAndroid itself creates every model's table in its database helper's
            // onCreate.
            info.create();
            sTables.put(type, info);
        }
        return info;
    }

    private TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        }
        mType = type;
        mName = table.name();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    mColumns.put(column.name(), field);
                }
            }
        }
    }

    private void create() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mName)
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> column : mColumns.entrySet()) {
            sql.append(", ").append(column.getKey()).append(' ').append(sqlType(column.getValue().getType()));
        }
        ActiveAndroid.getDatabase().execSQL(sql.append(')').toString());
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == int.class || type == boolean.class || type == Date.class) {
            return "INTEGER";
        }
        // Only String, int, boolean and Date fields are accepted, and any other field type throws;
        // ActiveAndroid maps many more types, such as long, double and Model references.
        throw new IllegalArgumentException("unsupported column type " + type.getName());
    }

    public String getName() {
        return mName;
    }

    /** Runs a SELECT on this table and loads each row into a new model. */
    public <T extends Model> List<T> query(String sql, final Object[] args) {
        SQLiteDatabase.CursorFactory binder = new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                for (int i = 0; i < args.length; i++) {
                    Object value = toSql(args[i]);
                    if (value == null) {
                        query.bindNull(i + 1);
                    } else if (value instanceof Number) {
                        query.bindLong(i + 1, ((Number) value).longValue());
                    } else {
                        query.bindString(i + 1, value.toString());
                    }
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        };
        List<T> result = new ArrayList<>();
        Cursor cursor = ActiveAndroid.getDatabase().rawQueryWithFactory(binder, sql, null, mName);
        try {
            while (cursor.moveToNext()) {
                result.add(this.<T>load(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /** Runs an UPDATE or DELETE on this table. */
    public void execute(String sql, Object[] args) {
        Object[] bindArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            bindArgs[i] = toSql(args[i]);
        }
        ActiveAndroid.getDatabase().execSQL(sql, bindArgs);
    }

    void save(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> column : mColumns.entrySet()) {
                Object value = toSql(column.getValue().get(model));
                if (value == null) {
                    values.putNull(column.getKey());
                } else if (value instanceof String) {
                    values.put(column.getKey(), (String) value);
                } else {
                    values.put(column.getKey(), ((Number) value).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        // When a model has an Id but the update changes no row, it falls through to an insert that
        // gives the model a new Id; ActiveAndroid's save only updates once the model has an Id.
        if (model.mId != null && db.update(mName, values, "Id=?", new String[]{model.mId.toString()}) > 0) {
            return;
        }
        model.mId = db.insertOrThrow(mName, null, values);
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> T load(Cursor cursor) {
        try {
            Constructor<? extends Model> constructor = mType.getDeclaredConstructor();
            constructor.setAccessible(true);
            Model model = constructor.newInstance();
            int id = cursor.getColumnIndex("Id");
            if (id >= 0 && !cursor.isNull(id)) {
                model.mId = cursor.getLong(id);
            }
            for (Map.Entry<String, Field> column : mColumns.entrySet()) {
                int index = cursor.getColumnIndex(column.getKey());
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                Field field = column.getValue();
                Class<?> type = field.getType();
                if (type == String.class) {
                    field.set(model, cursor.getString(index));
                } else if (type == int.class) {
                    field.setInt(model, cursor.getInt(index));
                } else if (type == boolean.class) {
                    field.setBoolean(model, cursor.getInt(index) != 0);
                } else {
                    field.set(model, new Date(cursor.getLong(index)));
                }
            }
            return (T) model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Booleans are stored as 1/0 and dates as milliseconds. */
    private static Object toSql(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }
}
