/*
 * Puts the current React activity into sticky immersive mode, hiding the status and navigation
 * bars when JavaScript calls autoKioskMode. The work is posted to the UI thread because window
 * views may only be changed there.
 */
package com.rn.kiosk.mode;

import android.app.Activity;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public class KioskMode extends ReactContextBaseJavaModule {

    public KioskMode(ReactApplicationContext reactContext) {
        super(reactContext);

    }

    @Override
    public String getName() {
        return "KioskMode";
    }

    @Override
    public void initialize() {

    }

    @ReactMethod
    public void autoKioskMode() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                // No activity attached (e.g. app in background): nothing to hide
                if (activity == null) {
                    return;
                }

                // The LAYOUT_ flags keep content sized as if the bars were absent, so nothing
                // jumps. IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide
                // again.
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            }
        });
    }


}
