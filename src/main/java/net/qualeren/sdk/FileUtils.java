/*
 * Static helpers for files, assets, JSON and package archives in an Android context.
 * readPackageName follows the usual path: it resolves a JSON file under the cache directory, reads
 * it through readTextFile and readJsonFile, falls back to an asset through assetExists and
 * readJsonObject, and returns the "package" field. Most helpers catch their own exceptions, print
 * or log them, and report failure with null, false or an empty string instead of throwing, so
 * callers must check those results. readText closes the stream it reads, while readStreamBytes
 * leaves its stream open.
 */
package net.qualeren.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {
    private static final String TAG = "net.qualeren.sdk.q";

    /**
     * Returns an empty string, not null, when neither source gives a JSON object or the object has
     * no "package" value.
     */
    public static String readPackageName(Context context) {
        JSONObject obj = null;

        String path = resolveCacheFile(context, FileNamer.cacheFileName(".json"));
        if (fileExists(path)) {
            // readJsonFile returns null for an empty or unparseable file, and that null triggers
            // the asset fallback below.
            obj = readJsonFile(path);
        }

        // Fall back to the copy bundled in the assets
        if (obj == null) {
            String assetName = FileNamer.assetFileName(".json");
            if (assetExists(context.getAssets(), assetName)) {
                // readText's finally block closes this stream through its reader.
                InputStream stream = null;
                try {
                    stream = context.getAssets().open(assetName);
                    obj = readJsonObject(stream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        String result = "";

        if (obj != null) {
            try {
                result = obj.getString("package");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Splits on runs of slashes and chains each segment under the cache directory, so
     * "a//b/c.json" becomes <cache>/a/b/c.json. Only a path is built; nothing is created on disk.
     */
    public static String resolveCacheFile(Context context, String filePath) {
        String[] pathSegments = filePath.split("/+");
        File currentDir = context.getCacheDir();
        File targetFile = currentDir;
        for (int i = 0, max = pathSegments.length; i < max; ++i) {
            String name = pathSegments[i];
            targetFile = new File(currentDir, name);
            currentDir = targetFile;
        }
        if (targetFile != null) {
            return targetFile.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * The first segment names an app directory, obtained with Context.getDir using mode, which
     * creates it if it is absent. Later segments are only joined on as child paths. Example:
     * "logs/day/a.txt" gives the getDir("logs") path followed by /day/a.txt.
     */
    public static String resolveDirFile(Context context, String filePath, int mode) {
        String[] pathSegments = filePath.split("/+");
        File currentDir = null;
        File targetFile = currentDir;
        for (int i = 0, max = pathSegments.length; i < max; ++i) {
            String name = pathSegments[i];
            if (targetFile == null) {
                targetFile = context.getDir(name, mode);
            } else {
                targetFile = new File(currentDir, name);
            }
            currentDir = targetFile;
        }
        // Null when splitting leaves no segments, as with a path made only of slashes.
        if (targetFile != null) {
            return targetFile.getAbsolutePath();
        } else {
            return null;
        }
    }

    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Produces uppercase hex, two characters per byte, high nibble first, so bytes 0x0A and 0xF3
     * give "0AF3". Masking with 0xFF keeps negative bytes in 0..255, so the shifted value indexes
     * the table correctly.
     */
    public static String bytesToHex(byte[] bytes) {
        int bytesSize = bytes.length;
        char[] chars = new char[bytesSize * 2];
        int k = 0;
        for (int i = 0; i < bytesSize; i++) {
            k = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[k >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[k & 0x0F];
        }
        return new String(chars);
    }

    public static boolean fileExists(String path) {
        File f = new File(path);
        return f.exists();
    }

    /**
     * An empty string from readTextFile covers both a missing file and a failed open, and is
     * logged. Invalid JSON is only printed, and null is returned in that case too.
     */
    public static JSONObject readJsonFile(String path) {
        JSONObject obj = null;
        String jsonTxtContent = readTextFile(path);

        if (jsonTxtContent.equals("")) {
            Log.w(TAG, "loadStringFromFile error: " + path);
            return null;
        } else {
            try {
                obj = new JSONObject(jsonTxtContent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    public static void deleteFile(Context context, String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Overwrites any existing file using the platform default charset. The finally block closes
     * the writer even after a failed write. Errors, such as a missing parent directory, are only
     * printed.
     */
    public static void writeStringToFile(String xmlContent, String filePath) {
        try {
            BufferedWriter bufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(new File(filePath))));
            try {
                bufferedWriter.write(xmlContent);
            } finally {
                bufferedWriter.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Existence is tested by opening the asset and closing it at once; any IOException counts as
     * absent.
     */
    public static boolean assetExists(AssetManager assets, String assetName) {
        if (assets == null) {
            return false;
        }
        if (assetName.equals("")) {
            return false;
        }
        try {
            assets.open(assetName).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Parses an archive file on disk, not an installed package, requesting signatures, meta-data
     * and configurations. The package manager returns null when it cannot parse the file.
     */
    public static PackageInfo getArchivePackageInfo(Context context, String path) {
        PackageManager pkgMgr = context.getPackageManager();
        return pkgMgr.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA | PackageManager.GET_CONFIGURATIONS);
    }

    /**
     * Returns an uppercase hex digest of 32 characters, or null on any exception, including a
     * missing file.
     */
    public static String computeMd5(String pathToFile) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            FileInputStream fis = new FileInputStream(pathToFile);
            DigestInputStream dis = new DigestInputStream(fis, md);

            try {
                // Reading through the stream feeds the digest
                byte[] buffer = new byte[8 * 1024];
                while (dis.read(buffer) != -1) {
                }
            } finally {
                dis.close();
            }
            byte[] digest = md.digest();

            String result = FileUtils.bytesToHex(digest);
            log(String.format("%s, md5:%s", pathToFile, result));
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Valid here means only that the package manager could parse the archive with the same flags
     * as getArchivePackageInfo.
     */
    public static boolean isPackageArchiveValid(Context context, String path) {
        log("checkIntegrity:" + path);

        PackageManager pkgMgr = context.getPackageManager();
        PackageInfo pkginfo = pkgMgr.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA | PackageManager.GET_CONFIGURATIONS);
        return pkginfo != null;
    }

    /**
     * Reads the whole file into memory. Returns null if the file is missing or a read fails, and
     * an empty array for an empty file.
     */
    public static byte[] readFileBytes(String filepath) {
        try {
            File file = new File(filepath);
            FileInputStream inputStream = new FileInputStream(file);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream(8 * 1024);
                byte[] buffer = new byte[4 * 1024];
                int n;
                while ((n = bufferedInputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                bufferedInputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Unlike readFileBytes, this leaves the caller's stream open and does not close the wrapper
     * either.
     */
    public static byte[] readStreamBytes(InputStream stream) {
        try {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(stream);
            ByteArrayOutputStream out = new ByteArrayOutputStream(8 * 1024);
            byte[] buffer = new byte[4 * 1024];
            int n;
            while ((n = bufferedInputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Closes outputStream after a successful copy but never closes inputStream. The loop also
     * stops on a read that returns 0. On an IOException it returns false and leaves outputStream
     * open.
     */
    public static boolean copyStream(InputStream inputStream, OutputStream outputStream) {
        byte[] buffer = new byte[4 * 1024];
        int bytesRead;
        try {
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns an empty string both when the file is missing and when it cannot be opened. readText
     * closes the stream.
     */
    public static String readTextFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            Log.w(TAG, path + " not exists");
            return "";
        }

        try {
            InputStream inputStream = new FileInputStream(file);
            return readText(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns null when the text is not valid JSON, which includes the empty text left by a failed
     * read.
     */
    public static JSONObject readJsonObject(InputStream inputStream) {
        String txtContent = readText(inputStream);
        JSONObject obj = null;

        if (txtContent == null) {
            return null;
        } else {
            try {
                obj = new JSONObject(txtContent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * Lines are joined again with "\n", so CRLF input comes back as LF and a newline follows every
     * line, the last one included. Decoding uses the platform charset. After a read error it
     * returns whatever was read so far.
     */
    public static String readText(InputStream inputStream) {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader((inputStream)));
            String line = "";
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return builder.toString();
    }

    private static void log(String message) {
        Log.d(TAG, message);
    }
}
