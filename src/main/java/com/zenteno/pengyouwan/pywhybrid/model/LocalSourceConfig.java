/*
 * Immutable pair of the package folder path and its version, which is stored as text.
 */
package com.zenteno.pengyouwan.pywhybrid.model;

/**
 * 本地资源配置：资源路径与版本
 */
public class LocalSourceConfig {

    private String sourcePath;
    private String sourceVersionCode;

    public LocalSourceConfig(String sourcePath, String sourceVersionCode) {
        this.sourcePath = sourcePath;
        this.sourceVersionCode = sourceVersionCode;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getSourceVersionCode() {
        return sourceVersionCode;
    }
}
