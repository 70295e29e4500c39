/*
 * Covers the kiosk jobs: PermissionLauncherModule's permission report and settings screens,
 * KioskMode and Immersive, MainActivity's handling of incoming intents and its foreground flags,
 * and AdminCommandReceiver. setUp clears Harness's static state, then builds a fresh MainActivity,
 * which starts in lock task mode. Device ownership and admin state are set through the
 * DevicePolicyManager shadow, and results are read back from shadows, shared preferences, toasts
 * and FloatingBridge's session flags. Intents reach MainActivity through fromApp when they should
 * be obeyed and plain when they should be ignored.
 */
package com.melvotro;

import static com.melvotro.Harness.app;
import static com.melvotro.Harness.callMap;
import static com.melvotro.Harness.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.dorvevex.Immersive;
import com.rn.kiosk.mode.KioskMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KioskJobsTest {
    /**
     * The same six flags AppStartTest expects, always compared for exact equality.
     */
    static final int KIOSK_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
    private MainActivity activity;
    private DevicePolicyManager dpm;
    /**
     * The admin receiver that device owner and active admin are set to and checked against.
     */
    private final ComponentName admin = new ComponentName("com.melvotro", "com.melvotro.AdminReceiver");

    @Before
    public void setUp() {
        // Reset runs before the activity is built, so static flags left by an earlier test can't
        // affect its creation.
        Harness.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private Map<String, Object> permissions() {
        return callMap(((PermissionLauncherModule) module("PermissionLauncher"))::checkAllPermissions);
    }

    @Test
    public void checkAllPermissionsFollowsTheDevice() {
        Map<String, Object> before = permissions();
        // Keys must come back in exactly this order, not just as a set.
        assertEquals(Arrays.asList("overlay", "device_admin", "device_owner", "default_launcher", "battery_optimization",
                "write_settings", "usage_access", "accessibility", "notification_policy", "storage"),
                Arrays.asList(before.keySet().toArray()));
        for (String key : new String[]{"overlay", "device_admin", "device_owner", "accessibility", "storage"}) {
            assertEquals(key, false, before.get(key));
        }

        // Another service is already enabled, so the app's entry must be appended after it, not
        // replace it.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other/.Svc");
        FloatingBridge.autoEnableAccessibilityService(app());
        // Without WRITE_SECURE_SETTINGS the auto-enable changes nothing, and accessibility stays
        // false.
        assertEquals(false, permissions().get("accessibility"));
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS, "android.permission.READ_MEDIA_IMAGES");
        // Called twice after the grant, yet the setting gains the app's service only once, joined
        // with a colon.
        FloatingBridge.autoEnableAccessibilityService(app());
        FloatingBridge.autoEnableAccessibilityService(app());
        assertEquals("other/.Svc:com.melvotro/com.melvotro.KioskAccessibilityService",
                Settings.Secure.getString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        // Only the device owner is set here, yet device_admin is also expected true below.
        shadowOf(dpm).setDeviceOwner(admin);
        ShadowSettings.setCanDrawOverlays(true);

        Map<String, Object> after = permissions();
        for (String key : new String[]{"overlay", "device_admin", "device_owner", "accessibility"}) {
            assertEquals(key, true, after.get(key));
        }
        // READ_MEDIA_IMAGES alone still reads false; once READ_MEDIA_VIDEO is granted as well,
        // storage reads true.
        assertEquals(false, after.get("storage"));
        shadowOf(app()).grantPermissions("android.permission.READ_MEDIA_VIDEO");
        assertEquals(true, permissions().get("storage"));
    }

    @Test
    public void openSettingsOpensTheScreenOfEachAction() {
        PermissionLauncherModule launcher = module("PermissionLauncher");
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // A freshly built MainActivity is already in lock task mode.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        // Each key maps to its settings action plus the data URI, or null when no URI is set.
        // Several keys point at this app's own package URI.
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("overlay", Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " package:com.melvotro");
        expected.put("device_admin", DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN + " null");
        expected.put("launcher", Settings.ACTION_HOME_SETTINGS + " null");
        expected.put("battery", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + " package:com.melvotro");
        expected.put("write_settings", Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:com.melvotro");
        expected.put("accessibility", Settings.ACTION_ACCESSIBILITY_SETTINGS + " null");
        expected.put("usage_access", Settings.ACTION_USAGE_ACCESS_SETTINGS + " null");
        expected.put("install_packages", Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES + " package:com.melvotro");
        expected.put("wifi", Settings.ACTION_WIFI_SETTINGS + " null");
        expected.put("wireless", Settings.ACTION_WIRELESS_SETTINGS + " null");
        expected.put("notification", Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS + " null");
        expected.put("storage", Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.melvotro");
        // Unknown keys and null both fall back to this app's details screen.
        expected.put("unknown", Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.melvotro");
        expected.put(null, Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.melvotro");
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            launcher.openSettings(entry.getKey());
            Intent opened = shadowOf(app()).getNextStartedActivity();
            assertEquals(entry.getKey(), entry.getValue(), opened.getAction() + " " + opened.getData());
            assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        // Lock task mode is only gone after the looper runs, so leaving it is posted rather than
        // done inside openSettings.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());

        // With the admin already active, device_admin opens security settings instead of asking to
        // add the admin.
        shadowOf(dpm).setActiveAdmin(admin);
        launcher.openSettings("device_admin");
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void autoKioskModeHidesTheBarsOfTheCurrentActivityOnly() {
        KioskMode kiosk = module("KioskMode");
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        kiosk.autoKioskMode();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(KIOSK_FLAGS, decor.getSystemUiVisibility());

        // With no current activity there are no bars to hide. The test passes as long as the call
        // and the looper work throw nothing.
        app().getReactNativeHost().getReactApplicationContext().setCurrentActivity(null);
        kiosk.autoKioskMode();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void immersiveEntersAndLeavesFullscreenWithLockTask() {
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // Lock task mode is left first, so the LOCKED state below must come from fullscreen
        // itself.
        activity.stopLockTask();
        Immersive.fullscreen(activity.getWindow(), activity);
        assertEquals(7942, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        assertTrue(Immersive.getActive());
        Immersive.exitFullscreen(activity.getWindow(), activity);
        // Leaving fullscreen clears every system-UI flag and also leaves lock task mode.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        assertFalse(Immersive.getActive());
        Immersive.moveToFront(activity.getTaskId(), am);
        // A null ActivityManager must be tolerated.
        Immersive.moveToFront(activity.getTaskId(), null);
    }

    @Test
    public void mainActivityReleasesAdminAndReentersKioskOnItsIntents() {
        shadowOf(dpm).setDeviceOwner(admin);
        // A missing token, an unknown action, or a wrong token must all be ignored: ownership
        // stays and the session is not stopped.
        for (Intent foreign : new Intent[]{new Intent(AdminCommandReceiver.ACTION_DISABLE_ADMIN), new Intent("ACTION_STOP_SESSION"),
                new Intent(AdminCommandReceiver.ACTION_DISABLE_ADMIN).putExtra(MainActivity.EXTRA_CALLER_TOKEN, "guess")}) {
            activity.onNewIntent(foreign);
        }
        assertTrue(dpm.isDeviceOwnerApp("com.melvotro"));
        assertEquals(false, callMap(((FloatingBridge) module("FloatingBridge"))::getSessionFlags).get("sessionStopped"));

        // With the app's own token the disable action releases both device owner and active admin
        // and shows a toast.
        activity.onNewIntent(fromApp(new Intent(AdminCommandReceiver.ACTION_DISABLE_ADMIN)));
        assertFalse(dpm.isDeviceOwnerApp("com.melvotro"));
        assertFalse(dpm.isAdminActive(admin));
        assertEquals("Akses Admin berhasil dinonaktifkan", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // A stop is taken from the action alone or from the FORCE_STOP extra alone. Each resets
        // the bars to the kiosk flags and sets sessionStopped.
        for (Intent intent : new Intent[]{new Intent("ACTION_STOP_SESSION"), new Intent().putExtra("FORCE_STOP", true)}) {
            activity.getWindow().getDecorView().setSystemUiVisibility(0);
            activity.onNewIntent(fromApp(intent));
            assertEquals(KIOSK_FLAGS, activity.getWindow().getDecorView().getSystemUiVisibility());
            assertEquals(true, callMap(((FloatingBridge) module("FloatingBridge"))::getSessionFlags).get("sessionStopped"));
        }

        // Without an active admin, enableAdmin asks for this admin component; once it is active,
        // enableAdmin starts nothing and only shows a toast.
        activity.enableAdmin();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        shadowOf(dpm).setActiveAdmin(admin);
        activity.enableAdmin();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Aplikasi sudah menjadi Device Admin", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** An intent as the app's own components send it to MainActivity. */
    private static Intent fromApp(Intent intent) {
        // Adds the token MainActivity checks before obeying an intent.
        return intent.putExtra(MainActivity.EXTRA_CALLER_TOKEN, MainActivity.CALLER_TOKEN);
    }

    @Test
    public void mainActivityReportsWhetherItIsInFront() {
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing clears both foreground flags and resuming sets both, so FloatingTimerService
        // sees the same state as MainActivity.
        controller.pause();
        assertFalse(MainActivity.isForeground);
        assertFalse(FloatingTimerService.isMainActivityForeground);
        controller.resume();
        assertTrue(MainActivity.isForeground);
        assertTrue(FloatingTimerService.isMainActivityForeground);
    }

    @Test
    public void adminCommandReceiverReleasesAdminAndForceStopsTheSession() {
        shadowOf(dpm).setDeviceOwner(admin);
        // Sent as a broadcast, the disable action needs no token: the receiver releases owner and
        // admin directly.
        app().sendBroadcast(new Intent(AdminCommandReceiver.ACTION_DISABLE_ADMIN));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dpm.isDeviceOwnerApp("com.melvotro"));
        assertFalse(dpm.isAdminActive(admin));
        assertEquals("Status Device Owner & Admin MelvoTro Berhasil Dilepas!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // A running session is written to prefs so the force stop has state to clear.
        app().getSharedPreferences("MelvoTroPrefs", Context.MODE_PRIVATE).edit().putBoolean("IS_SESSION_ACTIVE", true)
                .putInt("SESSION_REMAINING_SECONDS", 50).putLong("SESSION_END_TIME_MS", 99L).putLong("EXTENDED_END_TIME", 99L).commit();
        Harness.install("com.example.game", "Game", 0);
        // The app's own task is listed so the force stop can be seen to leave it in place.
        ActivityManager.AppTask own = org.robolectric.shadows.ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo ownInfo = new ActivityManager.RecentTaskInfo();
        ownInfo.baseIntent = new Intent(app(), MainActivity.class);
        shadowOf(own).setTaskInfo(ownInfo);
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setAppTasks(Arrays.asList(own));

        // Force stop sends STOP to the service and resets the session prefs to inactive, zero and
        // removed. It sets sessionStopped and starts MainActivity with ACTION_STOP_SESSION and
        // FORCE_STOP.
        app().sendBroadcast(new Intent(AdminCommandReceiver.ACTION_FORCE_STOP));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("STOP", shadowOf(app()).getNextStartedService().getAction());
        android.content.SharedPreferences prefs = app().getSharedPreferences("MelvoTroPrefs", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("IS_SESSION_ACTIVE", true));
        assertEquals(0, prefs.getInt("SESSION_REMAINING_SECONDS", -1));
        assertEquals(0L, prefs.getLong("SESSION_END_TIME_MS", -1));
        assertFalse(prefs.contains("EXTENDED_END_TIME"));
        assertEquals(true, callMap(((FloatingBridge) module("FloatingBridge"))::getSessionFlags).get("sessionStopped"));
        Intent back = shadowOf(app()).getNextStartedActivity();
        assertEquals("ACTION_STOP_SESSION", back.getAction());
        assertTrue(back.getBooleanExtra("FORCE_STOP", false));
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        // The receiver's intent is fed back unchanged and is obeyed, restoring the kiosk flags.
        activity.onNewIntent(back);
        assertEquals(KIOSK_FLAGS, activity.getWindow().getDecorView().getSystemUiVisibility());
        // The background package is the installed game, while the app's own task is neither
        // finished nor removed.
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
        assertFalse(shadowOf(own).isFinishedAndRemoved());
    }
}
