// Stand-in for React Native's ReactRootView: no JS runtime renders into it on this JVM, so it
// shows the app's initial properties (module, params, user) as text.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ReactRootView extends FrameLayout {

    private Bundle appProperties;
    private ReactInstanceManager reactInstanceManager;
    private final TextView propsView;

    public ReactRootView(Context context) {
        super(context);
        propsView = new TextView(context);
        addView(propsView);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
        this.reactInstanceManager = reactInstanceManager;
        setAppProperties(initialProperties);
        reactInstanceManager.createReactContext();
    }

    /** The instance whose context the JS side (here: a test) reaches MXRNInterface and the events through. */
    public ReactInstanceManager getReactInstanceManager() {
        return reactInstanceManager;
    }

    public Bundle getAppProperties() {
        return appProperties;
    }

    public void setAppProperties(Bundle appProperties) {
        this.appProperties = appProperties;
        propsView.setText(appProperties.getString("module") + "\nparams " + appProperties.getString("params")
                + "\nuser " + appProperties.getString("user"));
    }
}
