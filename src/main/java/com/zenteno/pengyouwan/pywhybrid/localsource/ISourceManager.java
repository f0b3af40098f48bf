/*
 * Contract for reading, storing and removing the stored path-and-version record of the local
 * package.
 */
package com.zenteno.pengyouwan.pywhybrid.localsource;

import com.zenteno.pengyouwan.pywhybrid.model.LocalSourceConfig;

/**
 * 资源配置管理
 */
public interface ISourceManager {

    LocalSourceConfig getSourceConfig();

    void removeSourceFile(String destPath);

    void updateSourceConfig(LocalSourceConfig config);
}
