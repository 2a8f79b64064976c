// Stand-in for the JPush SDK's RichMessage (cn.jpush.android.message): a custom (rich) message with its target url, text and title.
package cn.jpush.android.message;

import android.content.Context;

import org.json.JSONObject;

public class RichMessage extends PushMessage {

    public String targetUrl;

    public String extra;

    public String title;

    public RichMessage() {
        kind = 2;
    }

    @Override
    public void prepare(Context context) {
        prepareResources(context, this);
    }

    @Override
    protected boolean parseJson(Context context, JSONObject content) {
        targetUrl = content.optString("url", url);
        extra = content.optString("text", bodyText);
        title = content.optString("title", subtitle);
        return true;
    }
}
