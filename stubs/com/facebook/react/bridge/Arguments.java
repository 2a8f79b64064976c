// Stand-in for React Native's Arguments: maps are plain Java maps, as no JS runtime reads them here.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class Arguments {

    public static WritableMap createMap() {
        return new MapImpl();
    }

    private static class MapImpl implements WritableMap {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public boolean hasKey(String name) { return values.containsKey(name); }
        public int getInt(String name) { return ((Number) values.get(name)).intValue(); }
        public double getDouble(String name) { return ((Number) values.get(name)).doubleValue(); }
        public boolean getBoolean(String name) { return (Boolean) values.get(name); }
        public String getString(String name) { return (String) values.get(name); }
        public ReadableMap getMap(String name) { return (ReadableMap) values.get(name); }
        public void putInt(String key, int value) { values.put(key, value); }
        public void putDouble(String key, double value) { values.put(key, value); }
        public void putBoolean(String key, boolean value) { values.put(key, value); }
        public void putString(String key, String value) { values.put(key, value); }
        public void putMap(String key, WritableMap value) { values.put(key, value); }

        @Override
        public String toString() { return values.toString(); }
    }
}
