// Stand-in for React Native's ReadableMap.
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);

    int getInt(String name);

    double getDouble(String name);

    boolean getBoolean(String name);

    String getString(String name);

    ReadableMap getMap(String name);
}
