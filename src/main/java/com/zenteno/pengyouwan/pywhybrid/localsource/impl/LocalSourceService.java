/*
 * Drives the hybrid resource update cycle and reports its outcome to registered listeners on the
 * main thread. checkSourceUpdate starts a background thread that first restores the packaged
 * backup if no local resources exist. It then asks the server for an update, downloads it,
 * verifies its MD5, unzips it into H5_PATH and stores the new version in the database. Results
 * travel in Message.arg1 to a main-looper handler, which calls sendMessage to notify a copy of the
 * listener list. isCheckedUpdate stops a check from starting again once it has begun or succeeded,
 * and only a failure clears it.
 */
package com.zenteno.pengyouwan.pywhybrid.localsource.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.zenteno.pengyouwan.pywhybrid.localsource.IHandleSourceService;
import com.zenteno.pengyouwan.pywhybrid.localsource.ILocalSourceService;
import com.zenteno.pengyouwan.pywhybrid.localsource.ISourceManager;
import com.zenteno.pengyouwan.pywhybrid.localsource.ISyncSourceService;
import com.zenteno.pengyouwan.pywhybrid.localsource.utils.FileUtils;
import com.zenteno.pengyouwan.pywhybrid.localsource.utils.LogUtil;
import com.zenteno.pengyouwan.pywhybrid.model.LocalSourceConfig;
import com.zenteno.pengyouwan.pywhybrid.model.UpdateBean;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class LocalSourceService implements ILocalSourceService {

    private final String TAG = "LocalSourceService";
    private boolean mDebugFlag = false;
    /**
     * Resource root; init sets it to the files dir plus "h5resource", and setSourcePath can
     * replace it later.
     */
    private String H5_PATH = "";

    private static LocalSourceService mService;

    private LinkedList<OnSourceUpdatedCallback> mCallbackList;
    private MessageHandler mHandler;

    private Context mApplicationContext;
    /**
     * Last download status: 1 until a download has run, then 3 for failure or 4 for success from
     * sourceUpdate, with a hash mismatch turning 4 into 3.
     */
    int updateResult = 1;

    // 更新检测标志(保证只会检测一次)
    private boolean isCheckedUpdate = false;
    /**
     * Set only while the backup archive is being extracted, so checkLocalSource does not start a
     * second extraction during that time.
     */
    private boolean isCheckingLocalSource = false;

    // 服务层
    private IHandleSourceService mHandleSourceServiceImpl;
    private ISyncSourceService mSyncSourceServiceImpl;
    private ISourceManager mSourceManagerImpl;

    // 0-更新失败
    private final int CALLTYPE_FAIL = 0;
    // 1-更新成功
    private final int CALLTYPE_SUCCESS = 1;

    private LocalSourceService(Context context,String hybridH5Pkg) {
        init(context,hybridH5Pkg);
    }


    /**
     * Runs on the update thread after a verified download. Example: code 5 from
     * unzipAndMergeSource stores (H5_PATH, source_version) and notifies success, while code 6
     * notifies failure and leaves the stored config unchanged. The zip is deleted in both cases,
     * but a null zip returns early with no callback.
     */
    private void doSourceMerge(final UpdateBean updateBean) {
        if(mHandleSourceServiceImpl != null && mSyncSourceServiceImpl != null){
            // 获取下载的文件
            File destZip = mSyncSourceServiceImpl.getDownloadSourceZip();
            if(destZip == null){
                log("error: download file is null");
                return;
            }
            // 解压下载文件
            int code = mHandleSourceServiceImpl.unzipAndMergeSource(destZip,H5_PATH);
            // 解压失败-直接相应失败
            if(code == 6){
                doUpdateFail();
            }else{
                // 解压成功后更新配置
                if(mSourceManagerImpl != null){
                    LocalSourceConfig newConfig = new LocalSourceConfig(H5_PATH, updateBean.source_version);
                    // 更新配置
                    mSourceManagerImpl.updateSourceConfig(newConfig);
                }
                doUpdateSuccess();
            }
            // 删除下载的文件
            destZip.delete();
        }
    }

    private void doUpdateFail() {
        // Clearing the flag lets a later checkSourceUpdate call try again.
        isCheckedUpdate = false;
        Message msg = Message.obtain();
        // arg1 carries the result code that MessageHandler forwards to sendMessage.
        msg.arg1 = CALLTYPE_FAIL;
        getMyHandler().sendMessage(msg);
    }

    private void doUpdateSuccess() {
        // Leaving the flag set blocks further checks for the life of this instance.
        isCheckedUpdate = true;
        Message msg = Message.obtain();
        msg.arg1 = CALLTYPE_SUCCESS;
        getMyHandler().sendMessage(msg);
    }


    /**
     * The first caller fixes the context and the backup asset path handed to HandleSourceService;
     * later arguments are ignored.
     */
    public static LocalSourceService getInstance(Context context, String path) {
        if (mService == null) {
            synchronized (LocalSourceService.class) {
                if (mService == null) {
                    mService = new LocalSourceService(context, path);
                }
            }
        }
        return mService;
    }

    /**
     * Delivers update results on the main looper, so listeners run on the UI thread even though
     * results come from the worker thread. The service is held weakly, so a queued message does
     * not keep it reachable; if it has been collected, the message is dropped.
     */
    private static class MessageHandler extends Handler {

        private WeakReference<LocalSourceService> serviceRef;

        MessageHandler(LocalSourceService service) {
            super(Looper.getMainLooper());
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            if (serviceRef != null && serviceRef.get() != null) {
                serviceRef.get().sendMessage(msg.arg1);
            }
        }
    }

    /**
     * Created lazily on the first result; only the update thread reaches here.
     */
    private MessageHandler getMyHandler() {
        if (mHandler == null) {
            mHandler = new MessageHandler(this);
        }
        return mHandler;
    }

    private void init(Context context, String path) {
        mApplicationContext = context.getApplicationContext();
        // 包路径
        H5_PATH = mApplicationContext.getFilesDir().getPath() + File.separator + "h5resource";
        LogUtil.e("resource path:" + H5_PATH);
        // 设置调式标志
        setDebug(true);
        // 服务对象初始化
        mHandleSourceServiceImpl = HandleSourceService.getInstance(mApplicationContext,path);
        mSyncSourceServiceImpl = SyncSourceService.getInstance(mApplicationContext);
        mSourceManagerImpl = SourceManager.getInstance(mApplicationContext);
    }

    private void log(String msg) {
        if (mDebugFlag) {
            Log.i(TAG, msg);
        }
    }

    @MainThread
    private synchronized void sendMessage(int code) {
        if (mCallbackList != null && mCallbackList.size() > 0) {
            // Iterates over a copy, so a listener may register or remove listeners from inside its
            // callback without disturbing the loop; codes other than 0 and 1 are ignored.
            for (OnSourceUpdatedCallback callback : new LinkedList<>(mCallbackList)) {
                if (callback != null) {
                    switch (code){
                        case CALLTYPE_FAIL:
                            callback.onUpdateFaild();
                            break;
                        case CALLTYPE_SUCCESS:
                            callback.onUpdateSuccess();
                            break;
                    }

                }
            }
        }
    }


    /**
     * 本地资源非空检测-无数据：解压备份数据 有数据：略
     */
    @Override
    public void checkLocalSource() {
        if (!isCheckingLocalSource) {
            // 获取配置文件
            LocalSourceConfig sourceConfig = mSourceManagerImpl.getSourceConfig();
            // 如果不存在-解压备份数据
            if (sourceConfig == null || !(new File(sourceConfig.getSourcePath())).exists()) {
                isCheckingLocalSource = true;
                mHandleSourceServiceImpl.unzipBackup();
                isCheckingLocalSource = false;
            }
        }
    }

    @Override
    public void checkSourceUpdate(@NonNull String url, @NonNull String body) {
        // The check is skipped when one is already running or has succeeded, or when the url is
        // empty; body passes on unchecked, and an empty body makes checkUpdate return null.
        if (!isCheckedUpdate && !TextUtils.isEmpty(url) && mSyncSourceServiceImpl != null) {
            sourceUpdateAsync(url, body);
        }
    }

    @Nullable
    @Override
    public LocalSourceConfig getSourceConfig() {
        if(mSourceManagerImpl != null){
            return mSourceManagerImpl.getSourceConfig();
        }
        return null;
    }

    @Override
    public String getSourcePath() {
        return H5_PATH;
    }

    @Override
    public int getUpdateResult() {
        return updateResult;
    }

    private void sourceUpdateAsync(@NonNull final String url, @NonNull final String body) {
        // Set before the thread starts, so a second call made in the meantime returns at once.
        isCheckedUpdate = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 检测本地资源是否存在
                checkLocalSource();
                UpdateBean updateBean = mSyncSourceServiceImpl.checkUpdate(mApplicationContext, url, body);
                // 判断是否存在更新
                if (updateBean != null && updateBean.has_update) {
                    updateResult = mSyncSourceServiceImpl.sourceUpdate(updateBean.downurl);
                    // 下载文件与服务器给出的hash不一致-视为下载失败
                    if (updateResult == 4 && !FileUtils.checkMD5(mSyncSourceServiceImpl.getDownloadSourceZip(), updateBean.hash)) {
                        updateResult = 3;
                    }
                    if(updateResult == 4){
                        // 下载成功-合并数据
                        doSourceMerge(updateBean);
                    }else{
                        doUpdateFail();
                    }
                }
            }
        }).start();
    }

    @Override
    public synchronized void registerUpdateListener(OnSourceUpdatedCallback callback) {
        if (callback == null) {
            log("error:callback is null");
            return;
        }
        if (mCallbackList == null) {
            mCallbackList = new LinkedList<>();
        }
        // Duplicates are not filtered, so a callback added twice is notified twice;
        // removeUpdateListener removes one occurrence per call.
        mCallbackList.add(callback);
    }


    @Override
    public synchronized void removeUpdateListener(OnSourceUpdatedCallback callback) {
        if (callback != null && mCallbackList != null) {
            boolean ret = mCallbackList.remove(callback);
            log("remove listener result:" + ret);
        }
    }

    public void setDebug(boolean flag) {
        mDebugFlag = flag;
    }

    @Override
    public void setSourcePath(String path) {
        this.H5_PATH = path;
    }
}
