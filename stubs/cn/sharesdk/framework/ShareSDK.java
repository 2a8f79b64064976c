// Stand-in for ShareSDK (cn.sharesdk.framework): no sign-in or share service here; it holds the platform user each platform answers an authorisation with (setPlatformUser) and the platforms a share panel offers.
package cn.sharesdk.framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

    private static final HashMap<String, PlatformDb> users = new HashMap<String, PlatformDb>();

    /** The user that an authorisation on the named platform answers with; null: the authorisation fails. */
    public static synchronized void setPlatformUser(String platformName, PlatformDb user) {
        if (user == null) {
            users.remove(platformName);
        } else {
            users.put(platformName, user);
        }
    }

    static synchronized PlatformDb getPlatformUser(String platformName) {
        return users.get(platformName);
    }

    public static void removeCookieOnAuthorize(boolean remove) {
    }

    public static Platform getPlatform(String name) {
        for (Platform platform : getPlatformList()) {
            if (platform.getName().equals(name)) {
                return platform;
            }
        }
        return null;
    }

    public static List<Platform> getPlatformList() {
        List<Platform> list = new ArrayList<Platform>();
        list.add(new Wechat());
        list.add(new WechatMoments());
        list.add(new QQ());
        list.add(new QZone());
        list.add(new SinaWeibo());
        return list;
    }
}
