/*
 * Lets JS drive FloatingTimerService. Settings are saved to the service's SharedPreferences, and
 * timer commands go out as foreground-service intents whose action tells the service what to do.
 * Visibility and remaining time go straight to its static instance. Static volatile flags record
 * that a session stopped or was extended until JS polls them with getSessionFlags, which reads and
 * clears them in one call. autoEnableAccessibilityService adds KioskAccessibilityService to the
 * system's enabled list when the app holds WRITE_SECURE_SETTINGS.
 */
package com.melvotro;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public class FloatingBridge extends ReactContextBaseJavaModule {
    private static final String TAG = "FloatingBridge";

    /**
     * Shared by every instance and written through the static flag methods from other threads,
     * hence volatile; only getSessionFlags clears them.
     */
    private static volatile boolean sessionStopped = false;
    private static volatile int extendedSeconds = 0;
    private static volatile long extendedEndTime = 0L;

    public FloatingBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "FloatingBridge";
    }

    @ReactMethod
    public void saveSettings(ReadableMap settings) {
        SharedPreferences.Editor editor = getReactApplicationContext()
                .getSharedPreferences(FloatingTimerService.PREF_NAME, Context.MODE_PRIVATE).edit();
        // Only these keys are copied, strings and ints separately; keys absent from the map keep
        // their stored value.
        for (String key : new String[]{"PC_SERVER_IP", "TABLET_ID", "APP_MODE", "ESP_IP"}) {
            if (settings.hasKey(key)) editor.putString(key, settings.getString(key));
        }
        for (String key : new String[]{"COIN_DURATION", "COIN_PRICE"}) {
            if (settings.hasKey(key)) editor.putInt(key, settings.getInt(key));
        }
        // apply writes to disk asynchronously, but reads through the same SharedPreferences object
        // see the new values at once.
        editor.apply();
        FloatingTimerService inst = FloatingTimerService.instance;
        // Only APP_MODE is pushed to a running service; the other settings take effect when
        // startFloatingTimer next reads them.
        if (inst != null && settings.hasKey("APP_MODE")) {
            inst.updateAppMode(settings.getString("APP_MODE"));
        }
    }

    @ReactMethod
    public void startFloatingTimer(int durationSeconds) {
        SharedPreferences prefs = getReactApplicationContext()
                .getSharedPreferences(FloatingTimerService.PREF_NAME, Context.MODE_PRIVATE);
        Intent intent = new Intent(getReactApplicationContext(), FloatingTimerService.class);
        intent.putExtra("DURATION_SECONDS", durationSeconds);
        // Missing settings default to an empty server address, tablet "1" and mode "session".
        intent.putExtra("PC_SERVER_IP", prefs.getString("PC_SERVER_IP", ""));
        intent.putExtra("TABLET_ID", prefs.getString("TABLET_ID", "1"));
        intent.putExtra("APP_MODE", prefs.getString("APP_MODE", "session"));
        startService(intent);
    }

    @ReactMethod
    public void updateTime(int seconds) {
        // Commands to a running service travel as intents with an action, while
        // startFloatingTimer's intent has none.
        startService(new Intent(getReactApplicationContext(), FloatingTimerService.class)
                .setAction("UPDATE_TIME").putExtra("DURATION_SECONDS", seconds));
    }

    @ReactMethod
    public void addTime(int seconds) {
        startService(new Intent(getReactApplicationContext(), FloatingTimerService.class)
                .setAction("ADD_TIME").putExtra("ADDED_SECONDS", seconds));
    }

    @ReactMethod
    public void stopFloatingTimer() {
        // STOP also goes through startForegroundService, so a service that is not running is first
        // created to receive it.
        startService(new Intent(getReactApplicationContext(), FloatingTimerService.class).setAction("STOP"));
    }

    @ReactMethod
    public void hideFloating() {
        FloatingTimerService.hideFloating();
    }

    @ReactMethod
    public void showFloating() {
        FloatingTimerService.showFloating();
    }

    @ReactMethod
    public void getRemainingSeconds(Promise promise) {
        FloatingTimerService inst = FloatingTimerService.instance;
        // Resolves 0 when no service instance exists, which JS cannot tell apart from a timer that
        // reached zero.
        promise.resolve(inst != null ? inst.getCurrentSecondsLeft() : 0);
    }

    @ReactMethod
    public void getSessionFlags(Promise promise) {
        WritableMap flags = Arguments.createMap();
        flags.putBoolean("sessionStopped", sessionStopped);
        flags.putInt("extendedSeconds", extendedSeconds);
        // The end time is in epoch milliseconds and goes out as a double because the bridge map
        // has no long type.
        flags.putDouble("extendedEndTime", extendedEndTime);
        sessionStopped = false;
        extendedSeconds = 0;
        extendedEndTime = 0L;
        promise.resolve(flags);
    }

    private void startService(Intent intent) {
        try {
            // A foreground-service start must be followed soon by the service calling
            // startForeground; a refused start is only logged.
            getReactApplicationContext().startForegroundService(intent);
        } catch (Exception e) {
            Log.e(TAG, "Gagal menjalankan FloatingTimerService: " + e.getMessage());
        }
    }

    public static void flagSessionStopped() {
        sessionStopped = true;
    }

    /**
     * Seconds add up across calls, while the end time keeps only the latest target.
     */
    public static void flagTimeExtended(int extraSeconds, long targetEndMs) {
        extendedSeconds += extraSeconds;
        extendedEndTime = targetEndMs;
    }

    /**
     * WRITE_SECURE_SETTINGS is granted only through adb or to system apps; without it the method
     * returns silently.
     */
    public static void autoEnableAccessibilityService(Context context) {
        try {
            if (context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            ContentResolver resolver = context.getContentResolver();
            String service = new ComponentName(context, KioskAccessibilityService.class).flattenToString();
            String enabled = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // The setting is a colon-separated list of flattened component names. The service is
            // appended only if not already listed, so "a/a.X" becomes "a/a.X:" followed by this
            // service's name, and an empty setting becomes this service alone.
            if (enabled == null || enabled.isEmpty()) {
                enabled = service;
            } else if (!java.util.Arrays.asList(enabled.split(":")).contains(service)) {
                enabled = enabled + ":" + service;
            }
            Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabled);
            // Also turns the global accessibility switch on, since listed services do not run
            // while it is off.
            Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        } catch (Exception e) {
            Log.e(TAG, "Gagal mengaktifkan layanan aksesibilitas: " + e.getMessage());
        }
    }
}
