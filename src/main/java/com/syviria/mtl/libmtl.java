/*
 * Copies a packaged asset into the app's external files directory, copies an image into a
 * subfolder of the public Pictures directory and asks the media scanner to index it, reports
 * storage directory paths, and reads a whole file into a string. Every instance method works
 * through the activity given to the constructor, and no call order is needed beyond construction.
 * The asset copy uses the file's modification time as a marker: after a successful copy it stamps
 * the file with a fixed time, and a later call skips the copy when the file exists with exactly
 * that time, unless forced. I/O failures are logged and reported as false or an empty string
 * rather than thrown.
 */
package com.syviria.mtl;

import android.app.Activity;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public class libmtl {
    /**
     * Set once in the constructor; supplies the asset manager, the cache and external files
     * directories, and the context for the media scanner.
     */
    private Activity UnityActivity = null;

    public libmtl(Activity activity) {
        Log.i("libmtl", "libmtl Constructor: " + activity);
        this.UnityActivity = activity;
    }

    /**
     * Returns true when the target is already marked or the copy finishes, and false when parent
     * directories can't be made or any IOException occurs. Example: the first call finds no file,
     * copies it and stamps it; a second call with bForceOverwrite false returns true without
     * opening the asset.
     */
    public boolean CopyAssetsToExternalFilesDir(String assetPath, boolean bForceOverwrite) {
        Log.i("libmtl", "libmtl CopyAssetsToExternalFilesDir");
        String OutputPath = null;
        File f = null;
        // Compared by equality, not order, so a target whose time was changed by any other write
        // no longer matches and is copied again.
        long filetimestamp = 1313659893000L;

        OutputPath = UnityActivity.getExternalFilesDir(null).getAbsolutePath() + File.separator + assetPath;
        f = new File(OutputPath);
        Log.d("libmtl", "libmtl CopyAssetsToExternalFilesDir Asset Path: " + assetPath);
        Log.d("libmtl", "libmtl CopyAssetsToExternalFilesDir Data Path: " + OutputPath);
        Log.d("libmtl", "libmtl CopyAssetsToExternalFilesDir Last Modified: " + Long.toString(f.lastModified()));

        if (bForceOverwrite == false && f.exists() == true && f.lastModified() == filetimestamp) {
            return true;
        }

        // Only picks a log message; all three cases fall through to the same copy.
        if (f.exists() == false) {
            Log.d("libmtl", "libmtl CopyAssetsToExternalFilesDir: File does not exist, copying");
        } else if (f.lastModified() != filetimestamp) {
            Log.d("libmtl", "libmtl CopyAssetsToExternalFilesDir: File not updated, copying");
        } else if (bForceOverwrite == true) {
            Log.d("libmtl", "libmtl CopyAssetsToExternalFilesDir: Force Copy");
        }

        InputStream is = null;
        FileOutputStream fos = null;
        try {
            AssetManager assetManager = UnityActivity.getAssets();
            is = assetManager.open(assetPath);

            File parentDir = f.getParentFile();
            Log.d("libmtl", "libmtl CopyAssetsToExternalFilesDir Parent Path: " + parentDir.getAbsolutePath());

            boolean rc = true;
            if (parentDir.exists() == false) {
                rc = parentDir.mkdirs();
                if (rc == false) {
                    Log.d("libmtl", "libmtl CopyAssetsToExternalFilesDir: Error in creating subdirectories");
                    return rc;
                }
            }

            // The old file is removed before the new one is created, so the copy always starts
            // from an empty file.
            f.delete();
            f.createNewFile();

            fos = new FileOutputStream(f);

            int size = 0;
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, and only size bytes are written so a short last
            // chunk doesn't copy stale buffer bytes. Example: a 2500-byte asset is written as
            // 1024, 1024, then 452 bytes.
            while ((size = is.read(buffer)) != -1) {
                fos.write(buffer, 0, size);
            }

            is.close();
            fos.close();

            // Stamped only after the data is fully written and closed, so a copy that fails midway
            // never carries the marker and is redone on the next call.
            f.setLastModified(filetimestamp);

            Log.d("libmtl", "libmtl CopyAssetsToExternalFilesDir: Copy successful");
            // rc is still true here, either from its initial value or because mkdirs succeeded.
            return rc;
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("libmtl", "libmtl CopyAssetsToExternalFilesDir: IOException in copying assets");

            return false;
        } finally {
            // Releases streams left open when an exception skips the explicit close calls above.
            closeQuietly(is);
            closeQuietly(fos);
        }
    }

    /**
     * Copies the file to MXR under the public Pictures directory, keeping its name and replacing
     * any file there. Returns false if the source is missing or directories can't be made; true
     * means the scan was requested, not that it has finished.
     */
    public boolean CopyImageToAlbum(String imagePath) {
        boolean rc = false;
        Log.i("libmtl", "libmtl CopyImageToAlbum");

        File inFile = new File(imagePath);
        File outFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsoluteFile().toString() + File.separator + "MXR" + File.separator + inFile.getName());

        Log.d("libmtl", "libmtl CopyImageToAlbum In Path: " + inFile.getAbsolutePath());
        Log.d("libmtl", "libmtl CopyImageToAlbum Out Path: " + outFile.getAbsolutePath());

        if (inFile.exists() == false) {
            return false;
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            File parentDir = outFile.getParentFile();
            Log.d("libmtl", "libmtl CopyImageToAlbum Parent Path: " + parentDir.getAbsolutePath());

            if (parentDir.exists() == false) {
                rc = parentDir.mkdirs();
                if (rc == false) {
                    Log.d("libmtl", "libmtl CopyImageToAlbum: Error in creating subdirectories");
                    return rc;
                }
            }

            outFile.delete();
            outFile.createNewFile();

            fis = new FileInputStream(inFile);
            fos = new FileOutputStream(outFile);

            int size = 0;
            byte[] buffer = new byte[1024];
            // Same chunked copy as the asset path: -1 ends the loop, and each write uses only the
            // bytes just read.
            while ((size = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, size);
            }

            fis.close();
            fos.close();

            Log.d("libmtl", "libmtl CopyImageToAlbum: Copy successful");
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("libmtl", "libmtl CopyImageToAlbum: IOException in copying assets");
            return rc;
        } finally {
            closeQuietly(fis);
            closeQuietly(fos);
        }

        // The scan runs asynchronously; the callback only logs the path and URI and may fire after
        // this method has returned.
        MediaScannerConnection.scanFile(UnityActivity, new String[]{outFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.d("libmtl", "libmtl CopyImageToAlbum Scanned: " + path + ":");
                Log.d("libmtl", "libmtl CopyImageToAlbum Uri: " + uri);
            }
        });
        Log.d("libmtl", "libmtl CopyImageToAlbum: Call to media scanner successful");

        return true;
    }

    /**
     * Accepts null for streams that were never opened, and prints close errors instead of
     * throwing, so cleanup in a finally block can't replace the caller's result.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    public String GetCacheDir() {
        Log.i("libmtl", "libmtl GetCacheDir");
        File cache_dir = UnityActivity.getCacheDir();

        String cache_dir_str = cache_dir.getPath();
        Log.i("libmtl", "libmtl GetCacheDir: " + cache_dir_str);
        return cache_dir_str;
    }

    public String GetExternalFilesDir() {
        Log.i("libmtl", "libmtl GetExternalFilesDir");
        File files_dir = UnityActivity.getExternalFilesDir(null);

        String cache_dir_str = files_dir.getAbsolutePath();
        Log.i("libmtl", "libmtl GetExternalFilesDir: " + cache_dir_str);
        return cache_dir_str;
    }

    /**
     * The shared storage root, not a directory owned by this app.
     */
    public String GetExternalStorageDirectory() {
        Log.i("libmtl", "libmtl GetExternalStorageDirectory");
        File external_dir = Environment.getExternalStorageDirectory();

        String external_dir_str = external_dir.getAbsolutePath();
        Log.i("libmtl", "libmtl GetExternalStorageDirectory: " + external_dir_str);
        return external_dir_str;
    }

    /**
     * Maps the whole file read-only and decodes it with the platform default charset. Returns an
     * empty string on an IOException, so an unreadable file looks the same as an empty one.
     */
    public String ReadFile(String filePathStr) {
        FileInputStream stream = null;
        try {
            try {
                File file = new File(filePathStr);

                stream = new FileInputStream(file);
                FileChannel fileChannel = stream.getChannel();

                MappedByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
                // The buffer is decoded into a String here, before the finally block closes the
                // stream.
                return Charset.defaultCharset().decode(buffer).toString();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                Log.d("libmtl", "libmtl ReadFile: IOException On Open");
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    Log.d("libmtl", "libmtl ReadFile: IOException On Close");
                }
            }
        }

        return "";
    }
}
