// Stand-in for the JPush SDK's NotificationEntity (cn.jpush.android.message): a notification built from a pushed content string.
package cn.jpush.android.message;

public class NotificationEntity {

    public boolean enabled;

    public boolean required;

    public String content;

    public String msgId;

    public String extra;
}
