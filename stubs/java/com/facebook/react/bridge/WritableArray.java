// Stand-in for React Native's runtime, whose bridge is native Android code that can't load on a JVM.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface WritableArray {
    void pushMap(ReadableMap map);

    ArrayList<Object> toArrayList();
}
