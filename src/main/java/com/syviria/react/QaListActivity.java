/*
 * Launches the React component huashida_home with module questionList and the shared header,
 * server and user JSON from ReactParamsBuilder. Params is fixed to an empty JSON object because
 * this screen reads no intent extras.
 */
package com.syviria.react;

import android.os.Bundle;

import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

/**
 * 测试列表界面
 */
public class QaListActivity extends BaseReactActivity implements DefaultHardwareBackBtnHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reactRootView = new ReactRootView(this);
        Bundle bundle = new Bundle();
        bundle.putString("header", ReactParamsBuilder.getRequestHeaderJson());
        bundle.putString("server", ReactParamsBuilder.getApiHostConfig());
        bundle.putString("user", ReactParamsBuilder.getUserParamsJson(this));
        bundle.putString("params", "{}");
        bundle.putString("module", "questionList");
        // The bundle differs from the other screens' bundles only in its module and params values.
        reactRootView.startReactApplication(reactInstanceManager, "huashida_home", bundle);
        setContentView(reactRootView);
    }

}
