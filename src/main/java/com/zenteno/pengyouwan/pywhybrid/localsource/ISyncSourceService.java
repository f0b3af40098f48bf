/*
 * Contract for asking an update URL with a request body, downloading the package and handing out
 * the downloaded zip.
 */
package com.zenteno.pengyouwan.pywhybrid.localsource;

import android.content.Context;

import com.zenteno.pengyouwan.pywhybrid.model.UpdateBean;

import java.io.File;

/**
 * 资源同步：检测更新、下载
 */
public interface ISyncSourceService {

    UpdateBean checkUpdate(Context context, String url, String body);

    File getDownloadSourceZip();

    int sourceUpdate(String downloadUrl);
}
