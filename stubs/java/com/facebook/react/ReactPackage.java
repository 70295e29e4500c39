// Stand-in for React Native's runtime, whose bridge is native Android code that can't load on a JVM.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/**
 * Lacks React Native's createViewManagers method.
 */
public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
