/*
 * Finds a writable storage root on the device and builds directories under it. The internal root
 * comes from Environment.getExternalStorageDirectory, with a fallback that scans /proc/mounts for
 * an sdcard mount without .android_secure. The external root comes from the /proc/mounts line
 * whose mount point contains .android_secure, with that suffix cut off. Both results are cached in
 * static fields, and getSDCardPathInOut and getSDCardPathOutIn differ only in which root they try
 * first. getRealDirPath picks a root through them and creates the requested path one level at a
 * time.
 */
package net.qualeren.protocols;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class SDcardUtils {
    /**
     * Cached external root; a null value means not found yet, so the next call probes again.
     */
    private static String outerSdcardPath;
    private static String innerSdcardPath;

    private static String getInnerSdcard() {

        // A cached non-null path skips the probe; a null cache makes the probe run again.
        if (innerSdcardPath != null)
            return innerSdcardPath;

        String rs = null;
        //方法一：
        File dir = Environment.getExternalStorageDirectory();

        // The standard directory is used only when it exists and is writable; otherwise
        // /proc/mounts is scanned.
        if (dir == null || !dir.isDirectory() || !dir.canWrite()) {
            rs = getInnerSdcardCmd();
        } else {
            rs = dir.getPath();
        }

        innerSdcardPath = rs;
        return rs;
    }

    /**
     * Returns the mount point of the first /proc/mounts line that mentions sdcard but not
     * .android_secure and is a writable directory; null if none matches or the command fails.
     */
    private static String getInnerSdcardCmd() {
        String rs = null;
        //方法二：
        Runtime runtime = Runtime.getRuntime();
        Process proc = null;
        BufferedReader bReader = null;
        BufferedInputStream bIFstream = null;
        try {
            proc = runtime.exec("cat /proc/mounts");
            bIFstream = new BufferedInputStream(proc.getInputStream());
            InputStreamReader iStmReader = new InputStreamReader(bIFstream);
            bReader = new BufferedReader(iStmReader);
            String line = null;
            while ((line = bReader.readLine()) != null) {
                Log.i("CommonUtil:getSDCardPath", line);
                if (line.contains("sdcard")
                        && !line.contains(".android_secure")) {
                    String[] strArray = line.split(" ");
                    // Lines with fewer than five space-separated fields are skipped before field 1
                    // is read.
                    if (strArray != null && strArray.length >= 5) {
                        // Field 1 is the mount point, so for 'dev /mnt/sdcard vfat rw 0 0' the
                        // candidate is '/mnt/sdcard'.
                        String path = strArray[1];
                        File f = new File(path);
                        if (f != null && f.isDirectory() && f.canWrite()) {
                            rs = path;
                            break;
                        }
                    }
                }
            }
            // The streams are closed before waiting for the exit code; an exit value of 1 is only
            // logged and does not discard a path already found.
            bReader.close();
            bIFstream.close();
            if (proc.waitFor() != 0){
                if (proc.exitValue() == 1) {
                    Log.e("CommonUtil:getSDCardPath", "命令执行失败!");
                }
            }

        } catch (Exception e) {
            Log.e("CommonUtil:getSDCardPath", e.toString());
        } finally {
            // The reader is closed again here in case an exception skipped the close above, and
            // the process is destroyed on every path.
            try {
                if (bReader != null) {
                    bReader.close();
                }
            } catch (Exception ignored) {
            }
            if (proc != null) {
                proc.destroy();
            }
        }

        return rs;
    }

    /**
     * Returns the first sdcard mount whose line contains .android_secure, with '/.android_secure'
     * removed, so '/mnt/sdcard/external_sd/.android_secure' becomes '/mnt/sdcard/external_sd'.
     */
    private static String getOuterSdcard() {
        if (outerSdcardPath != null)
            return outerSdcardPath;

        String rs = null;

        Runtime runtime = Runtime.getRuntime();
        Process proc = null;
        BufferedReader bReader = null;
        BufferedInputStream bIFstream = null;
        try {
            proc = runtime.exec("cat /proc/mounts");
            bIFstream = new BufferedInputStream(proc.getInputStream());
            InputStreamReader iStmReader = new InputStreamReader(bIFstream);
            bReader = new BufferedReader(iStmReader);
            String line = null;
            while ((line = bReader.readLine()) != null) {
                Log.i("CommonUtil:getSDCardPath", line);
                if (line.contains("sdcard")
                        && line.contains(".android_secure")) {
                    String[] strArray = line.split(" ");
                    if (strArray != null && strArray.length >= 5) {
                        String path = strArray[1].replace("/.android_secure", "");
                        File f = new File(path);
                        if (f != null && f.isDirectory() && f.canWrite()) {
                            rs = path;
                        }
                        // The scan stops at the first such line with enough fields even when its
                        // directory is missing or not writable, which leaves the result null.
                        break;
                    }
                }
            }
            bReader.close();
            bIFstream.close();
            if (proc.waitFor() != 0){
                if (proc.exitValue() == 1) {
                    Log.e("CommonUtil:getSDCardPath", "命令执行失败!");
                }
            }

        } catch (Exception e) {
            Log.e("CommonUtil:getSDCardPath", e.toString());
        } finally {
            try {
                if (bReader != null) {
                    bReader.close();
                }
            } catch (Exception ignored) {
            }
            if (proc != null) {
                proc.destroy();
            }
        }

        // Stored even when null, which the check at the top treats as not yet found.
        outerSdcardPath = rs;
        return rs;
    }
    /**
     * Returns the absolute path of dir under a storage root, creating missing levels; null for a
     * blank dir, no root, a failed mkdir or a non-directory on the path.
     */
    public  static  String getRealDirPath(Context context, String dir) {
        if(dir == null || dir.trim().equals("")){
            Log.e("getRealDirPath-error", "dir string is null");
            return null;
        }

        String[] check = dir.split("/");
        // For 'Movies/rec' the probe is '/Movies'; a leading slash gives an empty first segment,
        // so the probe becomes the root itself.
        String check_root = "/" + check[0];

        String sdcard = null;
        sdcard = SDcardUtils.getSDCardPathInOut();
        if(sdcard != null) {
            String check_path = sdcard + check_root;
            File check_dir = new File(check_path);
            // If the first segment is absent under the inner-first root, the outer-first root is
            // used even when the segment is missing there too; with no external mount this is the
            // same root again.
            if(!check_dir.exists()) {
                sdcard = SDcardUtils.getSDCardPathOutIn();
                if(sdcard == null) {
                    Log.e("getRealDirPath-error", "no sdcard");
                    return null;
                }
            }
        }
        else {
            Log.e("getRealDirPath-error", "no sdcard");
            return null;
        }

        String realDir = sdcard;
        // From root '/mnt/sdcard' this builds '/mnt/sdcard/Movies' then '/mnt/sdcard/Movies/rec';
        // empty segments from doubled or leading slashes are skipped.
        for(int i =0; i < check.length; i++) {
            if(check[i].trim().equals("")) {
                continue;
            }
            realDir += "/" + check[i];
            File dir_check=new File(realDir);
            if (!dir_check.exists()) {
                // mkdir creates one level, which is enough because each parent was created or
                // checked in an earlier pass.
                if(!dir_check.mkdir()) {
                    Log.e("getRealDirPath-error", "mkdir() faile:" + realDir);
                    return null;
                }
                continue;
            }

            boolean isDir = dir_check.isDirectory();
            if(!isDir) {
                Log.e("getRealDirPath-error", "not a dir:" + realDir);
                return null;
            }
        }
        Log.i("getRealDirPath", realDir);
        return realDir;
    }
    /**
     * Inner root first, external root only when no inner root is found.
     */
    public static String getSDCardPathInOut() {
        String path = null;
        path = getInnerSdcard();
        if (path == null) {
            path = getOuterSdcard();
        }
        return path;
    }

    public static String getSDCardPathOutIn() {
        String path = null;
        path = getOuterSdcard();
        if (path == null) {
            path = getInnerSdcard();
        }
        return path;
    }
}
