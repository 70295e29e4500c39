// Stand-in for React Native's runtime, whose bridge is native Android code that can't load on a JVM.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public static JavaOnlyMap from(Map<String, Object> map) {
        JavaOnlyMap result = new JavaOnlyMap();
        result.values.putAll(map);
        return result;
    }

    @Override
    public boolean hasKey(String name) {
        return values.containsKey(name);
    }

    @Override
    public String getString(String name) {
        Object value = values.get(name);
        // A non-string value comes back through toString here, where React Native's JavaOnlyMap
        // casts to String and throws.
        return value == null ? null : value.toString();
    }

    @Override
    public int getInt(String name) {
        return ((Number) values.get(name)).intValue();
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }
}
