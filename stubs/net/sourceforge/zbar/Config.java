// Stand-in for zbar's scanner settings (net.sourceforge.zbar.Config): the setting names the code passes.
package net.sourceforge.zbar;

public class Config {
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
