// Stand-in for React Native's runtime, whose bridge is native Android code that can't load on a JVM.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    private volatile Activity currentActivity;
    private final List<RCTDeviceEventEmitter> eventListeners = new CopyOnWriteArrayList<>();

    public ReactApplicationContext(Context base) {
        super(base.getApplicationContext());
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /** Where the events that the app emits go in place of JS: the start prints them, tests record them. */
    public void addEventListener(RCTDeviceEventEmitter listener) {
        eventListeners.add(listener);
    }

    public <T> T getJSModule(Class<T> moduleInterface) {
        RCTDeviceEventEmitter emitter = (eventName, data) -> {
            for (RCTDeviceEventEmitter listener : eventListeners) listener.emit(eventName, data);
        };
        // Only RCTDeviceEventEmitter passes this cast; any other interface throws, where React
        // Native returns a proxy to that JS module.
        return moduleInterface.cast(emitter);
    }
}
