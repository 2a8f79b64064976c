// Stand-in for the JPush SDK's UriParser (cn.jpush.android.service): builds the install reports for a package name.
package cn.jpush.android.service;

public class UriParser {

    public static String toReport(String packageName) {
        return "installed:" + packageName;
    }

    public static String toSecondaryReport(String packageName) {
        return "removed:" + packageName;
    }
}
