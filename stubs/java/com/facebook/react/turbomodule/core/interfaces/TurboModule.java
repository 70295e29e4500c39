// Stand-in for React Native's runtime, whose bridge is native Android code that can't load on a JVM.
package com.facebook.react.turbomodule.core.interfaces;

public interface TurboModule {
}
