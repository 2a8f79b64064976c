// Stand-in for the JPush SDK's StringUtils (cn.jpush.android.util).
package cn.jpush.android.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
