// Stand-in for zbar's image (net.sourceforge.zbar.Image): "Y800" grey bytes or "RGB4" ARGB ints, with a crop.
package net.sourceforge.zbar;

public class Image {

    private final int width;
    private final int height;
    private final String format;
    private byte[] grey;
    private int[] argb;
    private int cropX, cropY, cropWidth, cropHeight;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.cropWidth = width;
        this.cropHeight = height;
    }

    public void setData(byte[] data) {
        grey = data;
    }

    public void setData(int[] data) {
        argb = data;
    }

    public void setCrop(int x, int y, int w, int h) {
        cropX = x;
        cropY = y;
        cropWidth = w;
        cropHeight = h;
    }

    /** Only "Y800" (grey) is a target; an RGB4 image gives its luminance. */
    public Image convert(String targetFormat) {
        // The format string is stored but never checked, so a target other than "Y800" still gets
        // grey bytes, whereas zbar's native convert produces the format it is asked for.
        Image out = new Image(width, height, targetFormat);
        out.setCrop(cropX, cropY, cropWidth, cropHeight);
        if (grey != null) {
            out.setData(grey);
        } else if (argb != null) {
            byte[] y = new byte[width * height];
            for (int i = 0; i < y.length && i < argb.length; i++) {
                int p = argb[i];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                y[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
            }
            out.setData(y);
        }
        return out;
    }

    int getWidth() { return width; }
    int getHeight() { return height; }
    String getFormat() { return format; }
    byte[] getGrey() { return grey; }
    int[] getArgb() { return argb; }
    int getCropX() { return cropX; }
    int getCropY() { return cropY; }
    int getCropWidth() { return cropWidth; }
    int getCropHeight() { return cropHeight; }
}
