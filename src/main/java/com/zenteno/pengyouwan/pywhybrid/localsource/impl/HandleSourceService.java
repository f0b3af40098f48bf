/*
 * Unpacks hybrid H5 resource archives into a directory, taking either a downloaded zip file or an
 * archive packaged in the app's assets as a backup. One shared instance is built on the first
 * getInstance call, and its application context and asset path stay fixed from then on.
 * unzipAndMergeSource reports its outcome as 5 for success or 6 for failure. The other two methods
 * report failure only through logs, and unzipBackup also removes the target directory when
 * extraction fails.
 */
package com.zenteno.pengyouwan.pywhybrid.localsource.impl;

import android.content.Context;
import android.text.TextUtils;

import com.zenteno.pengyouwan.pywhybrid.localsource.IHandleSourceService;
import com.zenteno.pengyouwan.pywhybrid.localsource.ILocalSourceService;
import com.zenteno.pengyouwan.pywhybrid.localsource.utils.FileUtils;
import com.zenteno.pengyouwan.pywhybrid.localsource.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class HandleSourceService implements IHandleSourceService {

    private Context mContext;
    private static HandleSourceService mService;
    private String mHybridPkgPath;


    public HandleSourceService(Context context,String path){
        this.mContext = context.getApplicationContext();
        this.mHybridPkgPath = path;
    }

    /**
     * Later calls return the first instance and ignore their context and path arguments.
     */
    public static HandleSourceService getInstance(Context context,String path){
        if(mService == null){
            synchronized (HandleSourceService.class) {
                if(mService == null){
                    mService = new HandleSourceService(context,path);
                }
            }
        }
        return mService;
    }

    @Override
    public int unzipAndMergeSource(File destZip, String destPath) {
        // 6-合并失败 5-合并成功
        int code = 6;
        // An empty or null destPath skips extraction and yields 6 without touching the zip.
        if (!TextUtils.isEmpty(destPath)) {
            try {
                FileUtils.unzipFiles(destZip, destPath);
                return 5;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return code;
    }

    @Override
    public void unzipBackup() {
        ILocalSourceService sourceService = ILocalSourceService.Builder.getLocalSourceService(mContext, null);
        String sourcePath = sourceService.getSourcePath();
        try {
            // mHybridPkgPath names a file in the app's assets; if it is null or missing, open
            // throws and the catch below runs.
            InputStream inputStream = mContext.getAssets().open(mHybridPkgPath);
            FileUtils.unzipFiles(inputStream, sourcePath);
        } catch (IOException e) {
            LogUtil.e("unzipBackup---e:" + e.getMessage());
            // Removes whatever part of the archive was already written, so a half-extracted tree
            // is not left behind.
            FileUtils.deleteFile(sourcePath);
            e.printStackTrace();
        }
    }

    @Override
    public void unzipSource(File destZip, String destPath) {
        try {
            FileUtils.unzipFiles(destZip, destPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
