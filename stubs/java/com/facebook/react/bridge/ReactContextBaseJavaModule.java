// Stand-in for React Native's runtime, whose bridge is native Android code that can't load on a JVM.
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public void initialize() {
    }

    public final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    public final Activity getCurrentActivity() {
        return reactContext.getCurrentActivity();
    }
}
