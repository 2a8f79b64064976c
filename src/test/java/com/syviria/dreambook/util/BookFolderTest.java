package com.syviria.dreambook.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.server.StandInServer;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A book's folder lies under APP_ROOT_PATH, holds the files the DIY and reading code write into
 * it, and goes away whole when a book is removed (DownloadManager2 deletes getAppPath(guid)).
 */
@RunWith(RobolectricTestRunner.class)
public class BookFolderTest {

    @BeforeClass
    public static void startServer() {
        // MXRConstant loads URLS, which reads the server setting once for the whole test run.
        StandInServer.start();
    }

    @Test
    public void bookFolderIsFilledThenDeletedWhole() throws Exception {
        AppUtils utils = AppUtils.getInstance();
        String book = utils.getAppPath("GUID-1");
        assertTrue(MXRConstant.APP_ROOT_PATH.endsWith("/"));
        assertTrue(book.startsWith(MXRConstant.APP_ROOT_PATH) && book.endsWith("/"));

        FileUtils.makeDirs(book + MXRConstant.MARKERS_NAME);
        FileUtils.createFile(book + MXRConstant.MARKER_CONFIG_PATH, "{}");
        String cover = utils.getUserPicturePath("GUID-1") + "bookCover.png";
        assertTrue(utils.saveBitmap(cover, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 100));
        assertTrue(new File(cover).isFile());
        assertTrue(FileUtils.getFileSize(new File(book)) > 2);

        FileUtils.deleteFile(book);
        assertFalse(new File(book).exists());
        assertTrue(new File(MXRConstant.APP_ROOT_PATH).isDirectory());
    }
}
