package com.melvotro;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class FloatingBridge extends ReactContextBaseJavaModule {
    private static final String TAG = "FloatingBridge";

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

    public static void flagSessionStopped() {
        sessionStopped = true;
    }

    public static void flagTimeExtended(int extraSeconds, long targetEndMs) {
        extendedSeconds += extraSeconds;
        extendedEndTime = targetEndMs;
    }

    public static void autoEnableAccessibilityService(Context context) {
        try {
            if (context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            ContentResolver resolver = context.getContentResolver();
            String service = new ComponentName(context, KioskAccessibilityService.class).flattenToString();
            String enabled = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabled == null || enabled.isEmpty()) {
                enabled = service;
            } else if (!java.util.Arrays.asList(enabled.split(":")).contains(service)) {
                enabled = enabled + ":" + service;
            }
            Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabled);
            Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        } catch (Exception e) {
            Log.e(TAG, "Gagal mengaktifkan layanan aksesibilitas: " + e.getMessage());
        }
    }
}
