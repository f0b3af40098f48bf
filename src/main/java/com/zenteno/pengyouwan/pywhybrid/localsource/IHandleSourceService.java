/*
 * Contract for unpacking a zip into a folder and merging it into the local H5 package.
 */
package com.zenteno.pengyouwan.pywhybrid.localsource;

import java.io.File;

/**
 * 资源处理：解压、合并
 */
public interface IHandleSourceService {

    int unzipAndMergeSource(File destZip, String destPath);

    void unzipBackup();

    void unzipSource(File destZip, String destPath);
}
