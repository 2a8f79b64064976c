/*
 * Launches the React component huashida_home with module WrongTopicAnalysis. Its initial
 * properties are the header, server and user JSON from ReactParamsBuilder, plus the .react_param
 * intent extra as params; reactRootView and reactInstanceManager are inherited from
 * BaseReactActivity.
 */
package com.syviria.react;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.syviria.dreambook.util.StringUtils;

/**
 * 错题分析
 */
public class WrongAnalysisActivity extends BaseReactActivity implements DefaultHardwareBackBtnHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        String params = intent.getStringExtra(".react_param");
        // A missing or empty extra falls back to an empty JSON object, so the params property is
        // still valid JSON.
        if (StringUtils.isEmpty(params)) {
            params = "{}";
        }
        reactRootView = new ReactRootView(this);
        Bundle bundle = new Bundle();
        bundle.putString("header", ReactParamsBuilder.getRequestHeaderJson());
        bundle.putString("server", ReactParamsBuilder.getApiHostConfig());
        bundle.putString("user", ReactParamsBuilder.getUserParamsJson(this));
        bundle.putString("module", "WrongTopicAnalysis");
        bundle.putString("params", params);
        reactRootView.startReactApplication(reactInstanceManager, "huashida_home", bundle);
        setContentView(reactRootView);
    }

}
