// Stand-in for React Native's runtime, whose bridge is native Android code that can't load on a JVM.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends Activity {
    private ReactApplicationContext reactContext;

    protected String getMainComponentName() {
        return null;
    }

    /**
     * Unlike React Native, this starts no JavaScript app or root view; it only records the current
     * activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reactContext = ((ReactApplication) getApplication()).getReactNativeHost().getReactApplicationContext();
        reactContext.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (reactContext.getCurrentActivity() == this) {
            reactContext.setCurrentActivity(null);
        }
    }
}
