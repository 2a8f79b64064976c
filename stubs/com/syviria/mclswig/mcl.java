// Stand-in for the AR tracker's native wrapper (libmcl via SWIG): keeps the last camera frame handed to it.
package com.syviria.mclswig;

public class mcl {

    private static byte[] lastFrame;
    private static int lastWidth;
    private static int lastHeight;

    public static void mclTransferCamImg(int actualWidth, int actualHeight, int desiredWidth, int desiredHeight, byte[] data) {
        lastFrame = data;
        lastWidth = actualWidth;
        lastHeight = actualHeight;
    }
}
