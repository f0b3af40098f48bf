/*
 * Stores and reads the single hybrid resource configuration row, holding its path and version
 * code, in the h5_source table. Each operation opens a new DatabaseHelper and gets a DBManager for
 * it. getSourceConfig never returns null, because a missing or incomplete row falls back to
 * LocalSourceService's path with version "0". updateSourceConfig updates id 1 when any row exists
 * and inserts otherwise, which keeps the table to one row.
 */
package com.zenteno.pengyouwan.pywhybrid.localsource.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zenteno.pengyouwan.pywhybrid.localsource.ISourceManager;
import com.zenteno.pengyouwan.pywhybrid.localsource.db.DBManager;
import com.zenteno.pengyouwan.pywhybrid.localsource.db.DatabaseHelper;
import com.zenteno.pengyouwan.pywhybrid.model.LocalSourceConfig;

/**
 * 资源管理类： 主要功能：资源配置的数据库操作
 */
public class SourceManager implements ISourceManager {

    private Context mContext;
    private static SourceManager instance;

    private static final String SOURCE_VERSION_CODE = "sourceVersionCode";
    private static final String SOURCE_PATH = "sourcePath";
    /**
     * Row id used by updateSourceConfig; the stored row is expected to carry this id.
     */
    private static final String _ID = "1";
    private static final String DEFAULT_VERSION_CODE = "0";


    public SourceManager(Context context){
        this.mContext = context.getApplicationContext();
    }


    /**
     * Unlike the other services this lookup takes no lock; the first context passed is the one
     * kept.
     */
    public static SourceManager getInstance(Context context){
        if(instance == null){
            instance = new SourceManager(context);
        }
        return instance;
    }

    @Nullable
    @Override
    public LocalSourceConfig getSourceConfig() {
        // Uses LocalSourceService's current resource path as the fallback; the null path matters
        // only if that singleton does not exist yet.
        LocalSourceService sourceService = LocalSourceService.getInstance(mContext,null);
        String backupPath = sourceService.getSourcePath();
        DatabaseHelper helper = new DatabaseHelper(mContext);
        DBManager manager = DBManager.getInstance(helper, false);
        String sql = "select * from h5_source";
        SourceConfigMapper mapper = new SourceConfigMapper();
        LocalSourceConfig queryConfig = (LocalSourceConfig) manager.queryForObject(mapper, sql, null);
        // 数据异常
        if (queryConfig == null ||
                TextUtils.isEmpty(queryConfig.getSourcePath()) ||
                TextUtils.isEmpty(queryConfig.getSourceVersionCode())) {
            // Example: a row with a path but an empty version is discarded entirely and replaced
            // by (backupPath, "0").
            queryConfig  = new LocalSourceConfig(backupPath,DEFAULT_VERSION_CODE);
        }
        return queryConfig;
    }

    @Override
    public void removeSourceFile(String destPath) {
        if(!TextUtils.isEmpty(destPath)){
            DatabaseHelper helper = new DatabaseHelper(mContext);
            DBManager dbManager = DBManager.getInstance(helper, false);
            // 从数据库中删除记录
            dbManager.deleteByField("h5_source",SOURCE_PATH, destPath);
        }
    }

    @Override
    public void updateSourceConfig(LocalSourceConfig config) {
        ContentValues values = new ContentValues();
        values.put(SOURCE_PATH, config.getSourcePath());
        values.put(SOURCE_VERSION_CODE, config.getSourceVersionCode());
        // 这里判断表中有无记录，有就更新无就插入
        DatabaseHelper helper = new DatabaseHelper(mContext);
        DBManager dbManager = DBManager.getInstance(helper, false);
        String countSql = "select count(*) from h5_source";
        // Example: a count of 0 inserts a fresh row, while a count of 1 or more updates the row
        // with id "1" and leaves any other rows untouched.
        int count = dbManager.getCount(countSql, null).intValue();
        if (count > 0) {
            dbManager.updateById("h5_source", _ID, values);
        } else {
            dbManager.insert("h5_source", values);
        }
    }


    /**
     * Reads columns by name, so their order in the select does not matter; the row index i is
     * unused.
     */
    class SourceConfigMapper implements DBManager.RowMapper{
        @Override
        public LocalSourceConfig mapRow(Cursor cursor, int i) {
            String path = cursor.getString(cursor.getColumnIndex(SOURCE_PATH));
            String version = cursor.getString(cursor.getColumnIndex(SOURCE_VERSION_CODE));
            return new LocalSourceConfig(path ,version);
        }
    }
}
