/*
 * SQLite schema for the stored package record: one table h5_source, created on the first open of
 * the database file.
 */
package com.zenteno.pengyouwan.pywhybrid.localsource.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 资源配置数据库：表 h5_source
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "h5_source.db";
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // As INTEGER PRIMARY KEY, _id aliases the rowid, so an insert without _id gets the next id
        // from SQLite.
        db.execSQL("create table h5_source(_id INTEGER PRIMARY KEY, sourcePath TEXT, sourceVersionCode TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
