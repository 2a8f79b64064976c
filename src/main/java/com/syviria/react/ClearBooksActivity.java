/*
 * Shows the clear-books React screen: once the base class has built the React instance, it creates
 * a root view, passes the header, server, user and params JSON with module clearBooks as initial
 * props, and sets that view as the content.
 */
package com.syviria.react;

import android.os.Bundle;

import com.facebook.react.ReactRootView;
import com.syviria.dreambook.util.StringUtils;

public class ClearBooksActivity extends BaseReactActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String params = ReactParamsBuilder.getClearBooksJson(this);
        // An empty params value is sent as "{}".
        if (StringUtils.isEmpty(params)) {
            params = "{}";
        }
        // onActivityResult in the base class reads this field after a login, so it has to be set
        // here.
        reactRootView = new ReactRootView(this);
        Bundle b = new Bundle();
        b.putString("header",ReactParamsBuilder.getRequestHeaderJson());
        b.putString("server",ReactParamsBuilder.getApiHostConfig());
        b.putString("user",ReactParamsBuilder.getUserParamsJson(this));
        b.putString("params",params);
        b.putString("module","clearBooks");
        reactRootView.startReactApplication(reactInstanceManager,"huashida_home",b);
        setContentView(reactRootView);
    }
}
