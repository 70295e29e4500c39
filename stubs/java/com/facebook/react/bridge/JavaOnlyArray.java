// Stand-in for React Native's runtime, whose bridge is native Android code that can't load on a JVM.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class JavaOnlyArray implements WritableArray {
    private final ArrayList<Object> values = new ArrayList<>();

    @Override
    public void pushMap(ReadableMap map) {
        values.add(map);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        return new ArrayList<>(values);
    }
}
