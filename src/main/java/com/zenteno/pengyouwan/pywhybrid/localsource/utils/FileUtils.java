/*
 * Static file helpers for the package: unpack a zip stream into a folder, delete a tree, test
 * external storage and compare a file's MD5 with a hex string.
 */
package com.zenteno.pengyouwan.pywhybrid.localsource.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    /**
     * 解压zip文件到目标文件夹，已有文件被覆盖
     */
    public static void unzipFiles(File zipFile, String folderPath) throws IOException {
        // The FileInputStream opened here is closed by the ZipInputStream close in the overload
        // below.
        unzipFiles(new FileInputStream(zipFile), folderPath);
    }

    /**
     * 解压zip流到目标文件夹，已有文件被覆盖
     */
    public static void unzipFiles(InputStream inputStream, String folderPath) throws IOException {
        ZipInputStream zipInput = new ZipInputStream(inputStream);
        try {
            byte[] buffer = new byte[2048];
            ZipEntry entry;
            // Entry names are resolved against the folder, so "css/app.css" lands in
            // folderPath/css/app.css.
            while ((entry = zipInput.getNextEntry()) != null) {
                File file = new File(folderPath, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parents are made for every file because a zip may list files without their
                // directory entries, as UpdateServer's zips do.
                file.getParentFile().mkdirs();
                // FileOutputStream truncates an existing file, which is how old files get
                // overwritten.
                OutputStream out = new FileOutputStream(file);
                try {
                    int len;
                    // read returns -1 at the end of the current entry, not of the whole archive.
                    while ((len = zipInput.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zipInput.close();
        }
    }

    /**
     * 删除文件或文件夹(连同其内容)
     */
    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    private static boolean deleteFile(File file) {
        // listFiles gives null for a plain or missing file, which ends the recursion. Children go
        // first because a directory is only deleted when empty. Only the top-level result is
        // returned.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /**
     * 外部存储是否可用
     */
    public static boolean checkSDcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 创建文件所在的文件夹，文件夹存在时返回true
     */
    public static boolean createFolder(String filePath) {
        File folder = new File(filePath).getParentFile();
        // Returns true when the parent already exists or was just created.
        return folder.exists() || folder.mkdirs();
    }

    /**
     * 文件的MD5(十六进制)与给定值是否一致
     */
    public static boolean checkMD5(File file, String md5) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The digest is updated as bytes pass through, so the loop below only has to drain the
            // stream.
            InputStream in = new DigestInputStream(new FileInputStream(file), digest);
            try {
                byte[] buffer = new byte[2048];
                while (in.read(buffer) != -1) {
                }
            } finally {
                in.close();
            }
            // BigInteger(1, ...) reads the digest as positive, and %032x pads to 32 hex digits, so
            // a digest starting with byte 0x0a gives "0a..." rather than "a...". The comparison
            // ignores case, and a null md5 gives false.
            return String.format("%032x", new BigInteger(1, digest.digest())).equalsIgnoreCase(md5);
        } catch (IOException | NoSuchAlgorithmException e) {
            // A read error or a missing algorithm counts the same as a mismatch.
            return false;
        }
    }
}
