/*
 * Supplies the React Native bridge with its native modules; each call to createNativeModules
 * builds a new list holding one new MXRNInterface bound to the given context.
 */
package com.syviria.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers MXRNInterface with each React instance.
 */
public class MXRReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new MXRNInterface(reactContext));
        return modules;
    }
}
