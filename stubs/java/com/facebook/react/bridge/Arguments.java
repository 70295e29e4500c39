// Stand-in for React Native's runtime, whose bridge is native Android code that can't load on a JVM.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        // React Native returns a WritableNativeMap here.
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
