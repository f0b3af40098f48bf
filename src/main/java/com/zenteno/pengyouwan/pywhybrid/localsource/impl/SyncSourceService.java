/*
 * Talks to the update server and the download host over HttpURLConnection. checkUpdate POSTs the
 * caller's body and parses the JSON reply into an UpdateBean. sourceUpdate then GETs the archive
 * into a fixed temp.zip in the cache directory, and getDownloadSourceZip hands that file to the
 * caller for hashing, unzipping and deletion. Both network methods block and belong on a worker
 * thread. Neither throws: checkUpdate yields null on any failure, and the download yields status 3
 * for failure and 4 for a complete download.
 */
package com.zenteno.pengyouwan.pywhybrid.localsource.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.zenteno.pengyouwan.pywhybrid.localsource.ISyncSourceService;
import com.zenteno.pengyouwan.pywhybrid.localsource.utils.FileUtils;
import com.zenteno.pengyouwan.pywhybrid.localsource.utils.LogUtil;
import com.zenteno.pengyouwan.pywhybrid.localsource.utils.NetWorkUtil;
import com.zenteno.pengyouwan.pywhybrid.model.UpdateBean;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncSourceService implements ISyncSourceService {

    private static SyncSourceService mService;
    private Context mContext;

    private String downloadPath;

    public SyncSourceService(Context context){
        this.mContext = context;
        // A fixed file name means each download overwrites the previous one, and only one download
        // at a time can use it.
        downloadPath = this.mContext.getCacheDir().getAbsolutePath() + File.separator + "temp.zip";
    }


    /**
     * The first context wins; LocalSourceService passes the application context.
     */
    public static SyncSourceService getInstance(Context context){
        if(mService == null){
            synchronized (SyncSourceService.class){
                if(mService == null){
                    mService = new SyncSourceService(context);
                }
            }
        }
        return mService;
    }

    @WorkerThread
    @Override
    public UpdateBean checkUpdate(@NonNull Context context, @NonNull String url, @NonNull String body) {
        UpdateBean updateBean = null;
        // Returns null without any request when url or body is empty or no network is reported.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(body) && NetWorkUtil.isNetworkAvailable(context)) {
            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream os = null;
            try {
                URL urls = new URL(url);
                conn = (HttpURLConnection) urls.openConnection();
                conn.setRequestMethod("POST");
                // Only the connect timeout is set; reads use the connection's default.
                conn.setConnectTimeout(3000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();
                os = conn.getOutputStream();
                // The body is encoded with the platform default charset.
                os.write(body.getBytes());
                os.flush();

                in = conn.getInputStream();
                int code = conn.getResponseCode();
                if (code == 200) {
                    String result = handleData(in);
                    updateBean = json2Obj(result);
                }
            }catch (JSONException | IOException e) {
                e.printStackTrace();
            }finally {
                closeStream(in);
                closeStream(os);
            }
        }
        return updateBean;
    }

    private void closeStream(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理数据
     *
     * @param in 获取输入流
     */
    private String handleData(InputStream in) throws IOException {
        if (in != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer sb = new StringBuffer();
            String s = null;
            // readLine strips line breaks, so multi-line JSON is joined into one string; parsing
            // is unaffected because those breaks are only whitespace between tokens.
            while ((s = reader.readLine()) != null) {
                sb.append(s);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * json数据转JavaBean
     *
     * @param json json字符串
     * @return 封装的服务器返回的JavaBean对象
     */
    private UpdateBean json2Obj(String json) throws JSONException {
        UpdateBean updateBean = null;
        if (!TextUtils.isEmpty(json)) {
            LogUtil.d(json);
            JSONObject jsonObject = new JSONObject(json);
            updateBean = new UpdateBean();
            // download_url, file_hash and has_update are required: getString and getBoolean throw
            // JSONException when any is missing, so no partial bean is returned.
            updateBean.downurl = jsonObject.getString("download_url");
            updateBean.hash = jsonObject.getString("file_hash");
            updateBean.has_update = jsonObject.getBoolean("has_update");
            // source_version is optional; an absent or JSON null value leaves the bean's default.
            if (!jsonObject.isNull("source_version")) {
                updateBean.source_version = jsonObject.getString("source_version");
            }
        }
        return updateBean;
    }

    @Override
    public File getDownloadSourceZip() {
        // downloadPath is set in the constructor, so this returns a File for temp.zip whether or
        // not a download has happened; callers check for status 4 before using it.
        if(!TextUtils.isEmpty(downloadPath)){
            return new File(downloadPath);
        }
        return null;
    }

    @Override
    public int sourceUpdate(String downloadUrl) {
        // 3-下载失败
        int result = 3;
        // 判断有无内存卡
        if (!FileUtils.checkSDcard()) {
            LogUtil.e("DownZipResouceService--", "内存卡不存在");
        } else {
            // 判断网络状态
            boolean isConnect = NetWorkUtil.isNetworkAvailable(mContext);
            if (!isConnect) {
                LogUtil.e("DownZipResouceService--", "网络错误,请检查网络连接");
            } else {
                // 判断文件夹是否有效
                boolean isFolderValid = FileUtils.createFolder(downloadPath);
                if (isFolderValid) {
                    HttpURLConnection urlConnection = null;
                    InputStream input = null;
                    try {
                        URL url = new URL(downloadUrl);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setConnectTimeout(5000);
                        urlConnection.setDoInput(true);
                        urlConnection.connect();
                        int responseCode = urlConnection.getResponseCode();
                        LogUtil.e("DownZipResouceService--", "responseCode:" + responseCode);
                        int totalLength = urlConnection.getContentLength();
                        LogUtil.e("DownZipResouceService--", "totalLength:" + totalLength);
                        // A response without a positive Content-Length, such as a chunked one
                        // reporting -1, is treated as a failed download.
                        if (responseCode == 200 && totalLength > 0) {
                            input = urlConnection.getInputStream();
                            // 写文件
                            result = writeFile(input);
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }


    /**
     * 写文件
     * @param input 获取的输入流
     * @return 写文件状态
     */
    private int writeFile(InputStream input) {
        OutputStream out = null;
        BufferedInputStream bufferedInput = null;
        // 3-下载失败 4-下载成功
        int result = 3;
        try {
            bufferedInput = new BufferedInputStream(input);
            File file = new File(downloadPath);
            out = new FileOutputStream(file);
            // Copies in 2 KB chunks; FileOutputStream truncates any earlier temp.zip first.
            byte[] buffer = new byte[2048];
            int len = -1;
            while ((len = bufferedInput.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            // Reached only after the whole stream has been copied and flushed; an earlier
            // exception leaves the result at 3.
            result = 4;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the buffered stream also closes the connection's input stream that
            // sourceUpdate passed in.
            closeStream(out);
            closeStream(bufferedInput);
        }
        return result;
    }
}
