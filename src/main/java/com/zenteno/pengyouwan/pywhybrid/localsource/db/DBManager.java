/*
 * Thin layer over one SQLiteOpenHelper that runs raw queries and single-table insert, update and
 * delete, logging each statement when the debug flag is set. A process-wide singleton holds the
 * helper, so every caller shares one database. Readable and writable databases are fetched per
 * call from the helper rather than kept open here.
 */
package com.zenteno.pengyouwan.pywhybrid.localsource.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 数据库操作
 */
public class DBManager {

    private static final String TAG = "DBManager";
    private static DBManager instance;

    private SQLiteOpenHelper mHelper;
    private boolean mDebugFlag;

    private DBManager(SQLiteOpenHelper helper, boolean debug) {
        this.mHelper = helper;
        this.mDebugFlag = debug;
    }

    /**
     * The first call fixes the helper and debug flag. Later calls return that same instance and
     * ignore their arguments.
     */
    public static synchronized DBManager getInstance(SQLiteOpenHelper helper, boolean debug) {
        if (instance == null) {
            instance = new DBManager(helper, debug);
        }
        return instance;
    }

    public interface RowMapper {
        Object mapRow(Cursor cursor, int index);
    }

    /**
     * 查询第一行，无结果返回null
     */
    public Object queryForObject(RowMapper mapper, String sql, String[] args) {
        log(sql);
        // The cursor is closed in finally even when the mapper throws. The mapper is only ever
        // given index 0.
        Cursor cursor = mHelper.getReadableDatabase().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? mapper.mapRow(cursor, 0) : null;
        } finally {
            cursor.close();
        }
    }

    public Long getCount(String sql, String[] args) {
        // Reads the first column as a long. It gives null, not 0, when the query returns no row.
        return (Long) queryForObject((cursor, index) -> cursor.getLong(0), sql, args);
    }

    public long insert(String table, ContentValues values) {
        log("insert " + table + " " + values);
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return mHelper.getWritableDatabase().insert(table, null, values);
    }

    public int updateById(String table, String id, ContentValues values) {
        log("update " + table + " " + id + " " + values);
        // The id is bound as an argument, and the call returns the number of rows changed, 0 when
        // no row has that _id.
        return mHelper.getWritableDatabase().update(table, values, "_id = ?", new String[]{id});
    }

    public int deleteByField(String table, String field, String value) {
        log("delete " + table + " " + field + " " + value);
        return mHelper.getWritableDatabase().delete(table, field + " = ?", new String[]{value});
    }

    private void log(String msg) {
        if (mDebugFlag) {
            Log.i(TAG, msg);
        }
    }
}
