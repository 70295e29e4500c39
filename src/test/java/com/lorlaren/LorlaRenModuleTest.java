/*
 * Exercises the LorlaRen native module against Robolectric's fake package manager, broadcasts and
 * role manager. setUp takes the module from the React host and records every event sent to JS in
 * order. It also installs two apps, so each test starts from the same package list. Tests call
 * module methods directly and read results through Harness.call for promises. Activities the
 * module starts are read from Robolectric's record of started activities.
 */
package com.lorlaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.melvotro.Harness;
import com.melvotro.MainActivity;
import com.melvotro.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LorlaRenModuleTest {
    private MainApplication app;
    private LorlaRenModule module;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext context = app.getReactNativeHost().getReactApplicationContext();
        module = (LorlaRenModule) app.getReactNativeHost().getNativeModule("LorlaRen");
        // Each event is stored as its name plus the payload map, in arrival order, so one string
        // comparison checks both content and sequence of events.
        context.addEventListener((name, data) -> events.add(name + " " + ((ReadableMap) data).toHashMap()));
        // One ordinary app and one flagged FLAG_SYSTEM, so getApps can be checked with system apps
        // left out and let in.
        Harness.install("com.example.game", "Game One", 0);
        Harness.install("com.example.sys", "Sys App", ApplicationInfo.FLAG_SYSTEM);
    }

    @Test
    public void launchApplicationStartsThePackageWithTypedExtras() {
        // One value of each kind (int, boolean, double, string) shows that each arrives as the
        // matching typed extra, not as a string.
        Map<String, Object> extras = new LinkedHashMap<>();
        extras.put("level", 3);
        extras.put("hard", true);
        extras.put("speed", 1.5);
        extras.put("name", "x");
        module.launchApplication("com.example.game", JavaOnlyMap.from(extras));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.game", launched.getComponent().getPackageName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(3, launched.getIntExtra("level", 0));
        assertEquals(true, launched.getBooleanExtra("hard", false));
        assertEquals(1.5, launched.getDoubleExtra("speed", 0), 0);
        assertEquals("x", launched.getStringExtra("name"));

        // An unknown package with null extras starts nothing and must not throw.
        module.launchApplication("com.example.none", null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void getAppsListsLauncherAppsWithOptionalSystemAppsAndVersions() {
        // With both flags false, the system app is left out and no version fields appear. This app
        // itself is listed, because it also has a launcher activity.
        assertEquals("[{label=Game One, packageName=com.example.game}, {label=MelvoTro, packageName=com.melvotro}]",
                Harness.call(promise -> module.getApps(false, false, promise)).toString());
        String all = Harness.call(promise -> module.getApps(true, true, promise)).toString();
        // versionCode shows as 7.0 because Harness.install sets long version code 7, which reaches
        // the map as a double.
        assertEquals(true, all.contains("{label=Game One, packageName=com.example.game, versionName=1.2, versionCode=7.0}"));
        assertEquals(true, all.contains("{label=Sys App, packageName=com.example.sys, versionName=1.2, versionCode=7.0}"));
    }

    @Test
    public void packageQueriesAnswerFromThePackageManager() {
        assertEquals("com.melvotro", Harness.call(module::getDefaultLauncherPackageName));
        assertEquals(true, Harness.call(promise -> module.isPackageInstalled("com.example.game", promise)));
        assertEquals(false, Harness.call(promise -> module.isPackageInstalled("com.example.none", promise)));
    }

    @Test
    public void packageAndBatteryEventsReachJsUntilStopped() {
        // Stopping before any start must be tolerated.
        module.stopListeningForAppRemovals();
        module.startListeningForAppInstallations();
        module.startListeningForAppRemovals();
        Harness.install("com.example.two", "Two", 0);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.two")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")));
        shadowOf(Looper.getMainLooper()).idle();
        module.stopListeningForAppInstallations();
        module.stopListeningForAppRemovals();
        // Sent after both listeners stopped, this removal adds no event, so the expected list
        // holds a single onAppRemoved.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.two")));

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 21)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Level is EXTRA_LEVEL as a percent of EXTRA_SCALE: 21 of 50 gives 42.
        assertEquals("{level=42, isCharging=true}", Harness.call(module::getBatteryStatus).toString());
        // Registering for the sticky battery broadcast delivers the current one at once, which
        // yields the first 42/charging event. The next broadcast gives 20 of 50 = 40, discharging.
        module.startListeningForBatteryChanges();
        shadowOf(Looper.getMainLooper()).idle();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 20)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        module.stopListeningForBatteryChanges();
        assertEquals("[onAppInstalled {packageName=com.example.two, label=Two}, onAppRemoved {packageName=com.example.game}, "
                + "onBatteryStatusChanged {level=42, isCharging=true}, onBatteryStatusChanged {level=40, isCharging=false}]",
                events.toString());
    }

    @Test
    public void settingsAlarmAndLauncherCallsOpenTheirScreens() {
        module.openAlarmApp();
        module.goToSettings();
        assertEquals(true, Harness.call(module::openSetDefaultLauncher));
        module.setAsDefaultLauncher();
        // Started activities are read back newest first, so this list runs opposite to the calls
        // above. ACTION_MAIN comes from setAsDefaultLauncher and SHOW_ALARMS from openAlarmApp.
        String[] expected = {Intent.ACTION_MAIN, Settings.ACTION_HOME_SETTINGS, Settings.ACTION_SETTINGS, AlarmClock.ACTION_SHOW_ALARMS};
        for (String action : expected) {
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(action, opened.getAction());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    @Test
    public void requestDefaultLauncherAsksForTheHomeRoleUnlessHeld() {
        // An activity must exist, because the role request is started for result from it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(false, Harness.call(module::requestDefaultLauncher));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RoleManager.ROLE_HOME, request.getStringExtra(Intent.EXTRA_ROLE_NAME));
        // Once ROLE_HOME is held, the call resolves true and no request is started.
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_HOME);
        assertEquals(true, Harness.call(module::requestDefaultLauncher));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
