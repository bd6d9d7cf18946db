/*
 * Replacement for ActiveAndroid's Select query, written for this project from the app's calls
 * (SystemUserModel). The clauses stay as the app writes them; values go as bound parameters.
 */
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.List;

public final class Select {
    private final String[] mColumns;
    private TableInfo mTable;
    private String mWhere;
    private Object[] mWhereArgs = new Object[0];
    private String mOrderBy;
    private Integer mLimit;
    private Integer mOffset;

    /** Selects the given columns, or all columns when none are given. */
    public Select(String... columns) {
        mColumns = columns;
    }

    public Select from(Class<? extends Model> type) {
        mTable = TableInfo.of(type);
        return this;
    }

    public Select where(String clause, Object... args) {
        mWhere = clause;
        mWhereArgs = args;
        return this;
    }

    public Select orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public Select limit(int limit) {
        mLimit = limit;
        return this;
    }

    public Select offset(int offset) {
        mOffset = offset;
        return this;
    }

    public <T extends Model> List<T> execute() {
        return mTable.query(toSql(mLimit), mWhereArgs);
    }

    /** The first row, or null when there is none. */
    public <T extends Model> T executeSingle() {
        List<T> rows = mTable.query(toSql(1), mWhereArgs);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private String toSql(Integer limit) {
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(mColumns.length == 0 ? "*" : String.join(", ", mColumns));
        sql.append(" FROM ").append(mTable.getName());
        if (mWhere != null) {
            sql.append(" WHERE ").append(mWhere);
        }
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (limit != null || mOffset != null) {
            sql.append(" LIMIT ").append(limit == null ? -1 : limit);
        }
        if (mOffset != null) {
            sql.append(" OFFSET ").append(mOffset);
        }
        return sql.toString();
    }
}
