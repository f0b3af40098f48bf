/*
 * Entry point for the local H5 package. Builder hands out the LocalSourceService instance for a
 * context and a bundled package name. checkLocalSource restores the package, and checkSourceUpdate
 * asks a URL with a request body and reports to the registered callbacks. The getters expose the
 * stored path, version and last update result.
 */
package com.zenteno.pengyouwan.pywhybrid.localsource;

import android.content.Context;

import com.zenteno.pengyouwan.pywhybrid.localsource.impl.LocalSourceService;
import com.zenteno.pengyouwan.pywhybrid.model.LocalSourceConfig;

/**
 * 本地H5资源服务：应用通过 Builder 获取
 */
public interface ILocalSourceService {

    void checkLocalSource();

    void checkSourceUpdate(String url, String body);

    LocalSourceConfig getSourceConfig();

    String getSourcePath();

    int getUpdateResult();

    void registerUpdateListener(OnSourceUpdatedCallback callback);

    void removeUpdateListener(OnSourceUpdatedCallback callback);

    void setSourcePath(String path);

    interface OnSourceUpdatedCallback {
        void onUpdateSuccess();

        void onUpdateFaild();
    }

    class Builder {
        /**
         * Only forwards to getInstance, so it returns whatever instance that method keeps.
         */
        public static ILocalSourceService getLocalSourceService(Context context, String hybridH5Pkg) {
            return LocalSourceService.getInstance(context, hybridH5Pkg);
        }
    }
}
