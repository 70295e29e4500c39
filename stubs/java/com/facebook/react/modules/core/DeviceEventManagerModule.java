// Stand-in for React Native's runtime, whose bridge is native Android code that can't load on a JVM.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** Sends an event to JS; here it reaches the listeners added to the ReactApplicationContext. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
