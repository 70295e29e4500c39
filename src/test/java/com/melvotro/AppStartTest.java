/*
 * Builds the app and its main activity and checks the start state in one test. The decor view must
 * carry the kiosk system-UI flags. The activity must be the React context's current activity. The
 * four native modules must be reachable by name, and the app name string and raw alarm resource
 * must exist.
 */
package com.melvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;


import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsInKioskModeWithEveryModuleRegistered() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The visibility must equal exactly these six flags, so any flag missing or added fails
        // the test.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN,
                activity.getWindow().getDecorView().getSystemUiVisibility());
        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        assertSame(activity, host.getReactApplicationContext().getCurrentActivity());
        for (String name : new String[]{"PermissionLauncher", "KioskMode", "FloatingBridge", "LorlaRen"}) {
            assertEquals(name, host.getNativeModule(name).getName());
        }
        assertEquals("MelvoTro", app.getString(R.string.app_name));
        // openRawResourceFd throws if the resource can't be opened. Try-with-resources closes the
        // descriptor afterwards.
        try (android.content.res.AssetFileDescriptor alarm = app.getResources().openRawResourceFd(R.raw.alarm)) {
            assertNotNull(alarm);
        }
    }
}
