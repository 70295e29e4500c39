/*
 * Reports to JavaScript which special Android grants and roles the app holds, and opens the system
 * settings screen where the user can grant a named one. checkAllPermissions queries system
 * services one at a time and resolves one map of booleans. openSettings maps an action string to a
 * settings intent, after asking the current activity to leave lock-task mode so the pinned task
 * does not block the screen. Map keys and action strings differ in places, for example
 * "default_launcher" versus "launcher".
 */
package com.melvotro;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class PermissionLauncherModule extends ReactContextBaseJavaModule {
    /**
     * This is the application context, not an Activity, which is why the launches below add
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private final ReactApplicationContext reactContext;

    public PermissionLauncherModule(ReactApplicationContext context) {
        super(context);
        this.reactContext = context;
    }

    @Override
    public String getName() {
        return "PermissionLauncher";
    }

    /**
     * Resolves a map keyed overlay, device_admin, device_owner, default_launcher,
     * battery_optimization, write_settings, usage_access, accessibility, notification_policy and
     * storage, each true when held. Any exception not caught by a local try rejects the whole
     * promise instead.
     */
    @ReactMethod
    public void checkAllPermissions(Promise promise) {
        try {
            WritableMap resultMap = Arguments.createMap();
            String packageName = reactContext.getPackageName();

            resultMap.putBoolean("overlay", Settings.canDrawOverlays(reactContext));

            DevicePolicyManager dpm = (DevicePolicyManager)
                    reactContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminCn = new ComponentName(reactContext, AdminReceiver.class);
            boolean isAdmin = false;
            boolean isOwner = false;
            // Without the policy service both admin flags stay false. Admin status needs the exact
            // receiver component, while device owner is judged by package name.
            if (dpm != null) {
                isAdmin = dpm.isAdminActive(adminCn);
                isOwner = dpm.isDeviceOwnerApp(packageName);
            }
            resultMap.putBoolean("device_admin", isAdmin);
            resultMap.putBoolean("device_owner", isOwner);


            boolean isLauncher = false;
            // Asks which activity answers a plain home intent by default, and the app counts as
            // launcher only when that activity belongs to this package. Failures are swallowed, so
            // the flag stays false rather than rejecting the promise.
            try {
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                ResolveInfo resolveInfo = reactContext.getPackageManager()
                        .resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo != null && resolveInfo.activityInfo != null) {
                    isLauncher = packageName.equals(resolveInfo.activityInfo.packageName);
                }
            } catch (Exception e) {
            }
            resultMap.putBoolean("default_launcher", isLauncher);

            PowerManager powerManager = (PowerManager) reactContext.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager counts as exempt, so the key reads true. The same
            // null-means-granted rule applies to usage access and notification policy below.
            boolean ignoringBattery = powerManager == null || powerManager.isIgnoringBatteryOptimizations(packageName);
            resultMap.putBoolean("battery_optimization", ignoringBattery);

            // Cek Write Settings
            resultMap.putBoolean("write_settings", Settings.System.canWrite(reactContext));

            // Cek Usage Stats
            AppOpsManager appOps = (AppOpsManager) reactContext.getSystemService(Context.APP_OPS_SERVICE);
            // Only MODE_ALLOWED for this process's uid counts; any other mode, including
            // MODE_DEFAULT, yields false.
            boolean hasUsageStats = appOps == null || appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(),
                    packageName
            ) == AppOpsManager.MODE_ALLOWED;
            resultMap.putBoolean("usage_access", hasUsageStats);

            // Cek Accessibility
            boolean isAccessibilityEnabled = false;
            try {
                int accessibilityEnabled = Settings.Secure.getInt(reactContext.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
                // The global switch must be 1 before the enabled-services string is read. If the
                // setting is absent, getInt throws and the flag stays false. The match is a plain
                // substring test, so it passes if the package name appears anywhere in that
                // string.
                if (accessibilityEnabled == 1) {
                    String enabledAccessibilityServices = Settings.Secure.getString(reactContext.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                    if (enabledAccessibilityServices != null && enabledAccessibilityServices.contains(packageName)) {
                        isAccessibilityEnabled = true;
                    }
                }
            } catch (Exception e) {

            }
            resultMap.putBoolean("accessibility", isAccessibilityEnabled);

            // Cek Notification Policy
            NotificationManager nm = (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean hasNotificationPolicy = nm == null || nm.isNotificationPolicyAccessGranted();
            resultMap.putBoolean("notification_policy", hasNotificationPolicy);

            // Cek Storage (Media)
            boolean hasStorage = false;
            // From API 33 media access is split by type, so both image and video grants are
            // required. Older versions use the single READ_EXTERNAL_STORAGE grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int imagePerm = ContextCompat.checkSelfPermission(reactContext, "android.permission.READ_MEDIA_IMAGES");
                int videoPerm = ContextCompat.checkSelfPermission(reactContext, "android.permission.READ_MEDIA_VIDEO");
                hasStorage = (imagePerm == PackageManager.PERMISSION_GRANTED &&
                        videoPerm == PackageManager.PERMISSION_GRANTED);
            } else {
                hasStorage = (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            }
            resultMap.putBoolean("storage", hasStorage);

            promise.resolve(resultMap);
        } catch (Exception e) {
            promise.reject("CHECK_PERMISSIONS_ERROR", e.getMessage());
        }
    }

    /**
     * Nothing is returned to JavaScript. Unknown actions and "storage" open this app's details
     * page, and failures end silently after one fallback attempt.
     */
    @ReactMethod
    public void openSettings(String action) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            // This is queued to the UI thread, so it may run after the intent below has started.
            // Any exception from stopping lock task is ignored.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        currentActivity.stopLockTask();
                    } catch (Exception e) {

                    }
                }
            });
        }

        String packageName = reactContext.getPackageName();
        Intent intent = null;

        try {
            // A null action makes this string switch throw NullPointerException. The catch below
            // handles it, so the app details page opens.
            switch (action) {
                case "overlay":
                    intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
                    break;
                case "device_admin":
                    DevicePolicyManager adminDpm = (DevicePolicyManager) reactContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName adminCn = new ComponentName(reactContext, AdminReceiver.class);
                    // If the admin is already active or the policy service is missing, the user
                    // lands on security settings instead of the add-admin prompt.
                    if (adminDpm != null && !adminDpm.isAdminActive(adminCn)) {
                        intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminCn);
                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Membutuhkan akses Admin untuk mengelola fitur Kiosk / Lock Task.");
                    } else {
                        intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                    }
                    break;
                case "launcher":
                    intent = new Intent(Settings.ACTION_HOME_SETTINGS);
                    break;
                case "battery":
                    // The fallback intent is built only if constructing the request intent throws.
                    // A missing handler surfaces later at startActivity and goes to the outer
                    // fallback.
                    try {
                        intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + packageName));
                    } catch (Exception e) {
                        intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    }
                    break;
                case "write_settings":
                    intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + packageName));
                    break;
                case "accessibility":
                    intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    break;
                case "usage_access":
                    intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    break;
                case "install_packages":
                    // Below API 26, intent stays null, so nothing is started and no fallback runs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + packageName));
                    }
                    break;
                case "wifi":
                    intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    break;
                case "wireless":
                    intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    break;
                case "notification":
                    intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    break;
                case "storage":
                default:
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + packageName));
                    break;
            }

            // Eksekusi intent
            if (intent != null) {
                // Without this flag, starting an activity from a non-activity context throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                reactContext.startActivity(intent);
            }
        } catch (Exception e) {
            // Fallback ke detail aplikasi jika pengaturan spesifik gagal dibuka
            try {
                // Reached when the chosen screen has no handler or any step above throws. If even
                // the details page fails, the error is dropped.
                Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + packageName));
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                reactContext.startActivity(fallback);
            } catch (Exception ex) {
            }
        }
    }
}
