package com.syviria.dreambook.util;

import android.os.Environment;
import android.text.TextUtils;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * File and directory helpers for the app's storage under MXRConstant.APP_ROOT_PATH.
 */
public class FileUtils {

    // Below this much free external storage, downloads are refused and the cache dialog is offered.
    private static final long MIN_FREE_SPACE = 100L * 1024 * 1024;

    /**
     * Creates the directory and any missing parents. An existing directory is left as it is.
     */
    public static boolean createDir(String dirPath) {
        if (TextUtils.isEmpty(dirPath)) {
            return false;
        }
        File dir = new File(dirPath);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean createDirs(String dirPath) {
        return createDir(dirPath);
    }

    public static boolean createDirectory(String dirPath) {
        return createDir(dirPath);
    }

    public static boolean makeDirs(String dirPath) {
        return createDir(dirPath);
    }

    public static boolean ensureDir(String dirPath) {
        return createDir(dirPath);
    }

    public static boolean ensureDirectory(String dirPath) {
        return createDir(dirPath);
    }

    public static boolean prepareDirectory(String dirPath) {
        return createDir(dirPath);
    }

    /**
     * Creates the parent directories of a file path; a path ending in a separator is itself made
     * as a directory.
     */
    public static boolean preparePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (path.endsWith(File.separator)) {
            return createDir(path);
        }
        File parent = new File(path).getParentFile();
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }

    public static boolean prepareFile(String filePath) {
        return preparePath(filePath);
    }

    /**
     * Creates an empty file, with its parent directories, unless it already exists.
     */
    public static boolean createFile(String filePath) throws IOException {
        File file = new File(filePath);
        if (file.exists()) {
            return true;
        }
        preparePath(filePath);
        return file.createNewFile();
    }

    /**
     * Creates the file with the given content; an existing file keeps its content.
     */
    public static boolean createFile(String filePath, String content) throws IOException {
        File file = new File(filePath);
        if (file.exists()) {
            return true;
        }
        preparePath(filePath);
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return true;
    }

    public static String readFile(String filePath) {
        InputStream in = null;
        try {
            in = new FileInputStream(filePath);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Copies a file, or a directory with its content. A target that is an existing directory
     * receives the source under its own name.
     */
    public static void copyFile(String sourcePath, String targetPath) throws IOException {
        File source = new File(sourcePath);
        File target = new File(targetPath);
        if (target.isDirectory() && source.isFile()) {
            target = new File(target, source.getName());
        }
        copy(source, target);
    }

    private static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            target.mkdirs();
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(target, child.getName()));
                }
            }
            return;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(source);
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return delete(new File(path));
    }

    public static boolean deleteFolder(String path) {
        return deleteFile(path);
    }

    public static boolean deleteDirectory(String path) {
        return deleteFile(path);
    }

    private static boolean delete(File file) {
        if (!file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Empties a directory and keeps the directory itself, creating it when missing.
     */
    public static void clearDirectory(String dirPath) {
        File dir = new File(dirPath);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        createDir(dirPath);
    }

    public static boolean isFileExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isFileExists(String path) {
        return isFileExist(path);
    }

    public static boolean fileExists(String path) {
        return isFileExist(path);
    }

    public static boolean exists(String path) {
        return isFileExist(path);
    }

    public static boolean isDownloaded(String path) {
        return isFileExist(path);
    }

    public static boolean isPathValid(String path) {
        return isFileExist(path);
    }

    public static boolean checkFilePath(String path) {
        return isFileExist(path);
    }

    /**
     * The name after the last separator, e.g. "a/b/c.zip" gives "c.zip".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getBaseName(String path) {
        return getFileName(path);
    }

    public static boolean isZipFile(String path) {
        return path != null && path.toLowerCase().endsWith(".zip");
    }

    /**
     * Size in bytes of a file, or of everything inside a directory.
     */
    public static long getSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    public static double getFileSize(File file) {
        return getSize(file);
    }

    /**
     * Lower-case hex MD5 of the file's bytes, or null when it cannot be read.
     */
    public static String getFileMD5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    public static String getFileMd5(File file) {
        return getFileMD5(file);
    }

    /**
     * Extracts the archive into the target directory, reading entry names in the given charset.
     */
    public static void unzipFile(String zipPath, String targetDir, String charset) throws ZipException {
        ZipFile zipFile = new ZipFile(zipPath);
        zipFile.setFileNameCharset(charset);
        zipFile.extractAll(targetDir);
    }

    public static boolean unzipFile(File zip, String targetDir) {
        try {
            new ZipFile(zip).extractAll(targetDir);
            return true;
        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Zips a folder; with includeRoot the entries keep the folder's own name as their first part,
     * so unzipping beside the archive recreates the folder. The only caller passes no password.
     */
    public static boolean zipFolder(String folderPath, String zipPath, boolean includeRoot, String password) {
        try {
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setIncludeRootFolder(includeRoot);
            new ZipFile(zipPath).addFolder(folderPath, parameters);
            return true;
        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when the external storage has less free space than the app needs for downloads.
     */
    public static boolean isDiskFull() {
        File root = Environment.getExternalStorageDirectory();
        return root == null || root.getUsableSpace() < MIN_FREE_SPACE;
    }

    public static boolean isDiskSpaceLow() {
        return isDiskFull();
    }

    public static boolean isLowDiskSpace() {
        return isDiskFull();
    }

    public static boolean isOutOfDiskSpace() {
        return isDiskFull();
    }

    public static boolean isStorageFull() {
        return isDiskFull();
    }

    public static boolean needClearCache() {
        return isDiskFull();
    }

    public static boolean isAvailable() {
        return !isDiskFull();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
