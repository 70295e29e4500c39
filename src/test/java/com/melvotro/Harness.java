/*
 * Shared plumbing for the com.melvotro tests: the app, its native modules by name, and promise
 * results as plain values. It also plays Android's part for services, which Robolectric records
 * but never runs. settle drains queued service starts and activities. pass repeats settle while
 * real and looper time advance together. The timer controller and activities list are static and
 * outlive a test, so reset clears them; KioskJobsTest calls it first in setUp.
 */
package com.melvotro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Test helpers: the app as Android creates it, its modules by name, and Android's part in starting services. */
public final class Harness {
    /**
     * One controller serves every FloatingTimerService start. It is built on the first start and
     * dropped once the service stops itself.
     */
    static ServiceController<FloatingTimerService> timer;
    /**
     * Activities the app started, moved here by settle so the shadow's queue is empty after each
     * settle.
     */
    static final List<Intent> activities = new ArrayList<>();

    static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    static <T> T module(String name) {
        return (T) app().getReactNativeHost().getNativeModule(name);
    }

    /** What a promise settles with: maps and arrays as plain Java collections, a rejection as "reject CODE MESSAGE". */
    public static Object call(java.util.function.Consumer<Promise> method) {
        // A one-element array, because the anonymous Promise can't assign a local. It stays null
        // if the promise has not settled when method returns, so only synchronous settlement is
        // seen.
        Object[] result = new Object[1];
        method.accept(new Promise() {
            @Override
            public void resolve(Object value) {
                // Array items are cast to ReadableMap, so an array of plain values throws
                // ClassCastException here.
                result[0] = value instanceof ReadableMap ? ((ReadableMap) value).toHashMap()
                        : value instanceof WritableArray ? ((WritableArray) value).toArrayList().stream()
                        .map(item -> ((ReadableMap) item).toHashMap()).collect(java.util.stream.Collectors.toList()) : value;
            }

            @Override
            public void reject(String code, String message) {
                result[0] = "reject " + code + " " + message;
            }
        });
        return result[0];
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> callMap(java.util.function.Consumer<Promise> method) {
        return (Map<String, Object>) call(method);
    }

    /** Idles the main looper and starts or stops the services the app asked for, as Android would. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each queued start is delivered as startCommand with flags 0 and startId 1. The looper is
        // idled after each, so work the service posts runs before the next intent.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Only the first intent creates the service; later intents reuse the same instance.
            if (timer == null) timer = Robolectric.buildService(FloatingTimerService.class, intent).create();
            timer.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) activities.add(intent);
        Service service = timer == null ? null : timer.get();
        // A service that stopped itself is destroyed and forgotten, so the next start builds a
        // fresh one.
        if (service != null && shadowOf(service).isStoppedBySelf()) {
            timer.destroy();
            timer = null;
        }
    }

    /** Lets real time and Robolectric's clock pass together. */
    static void pass(long millis) throws InterruptedException {
        // Runs in steps of 100 ms and rounds up: 250 gives three steps, 300 ms on each clock. Zero
        // or less does nothing.
        for (long done = 0; done < millis; done += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /** An app with a launcher activity PKG.Main, as the package manager lists it. */
    public static void install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Every app gets versionName 1.2 and long version code 7, which LorlaRenModuleTest expects
        // from getApps.
        info.versionName = "1.2";
        info.setLongVersionCode(7);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.applicationInfo = info.applicationInfo;
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).addOrUpdateActivity(activity);
        // The MAIN plus LAUNCHER filter makes the activity appear in launcher queries.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, pkg + ".Main"), filter);
    }


    /** Clears the static state that outlives one test in Robolectric's sandbox. */
    static void reset() {
        timer = null;
        activities.clear();
        FloatingTimerService.instance = null;
        MainActivity.isForeground = false;
        FloatingTimerService.isMainActivityForeground = false;
        // Runs FloatingBridge.getSessionFlags once and ignores what it settles with, before the
        // test's own reads of those flags.
        call(((FloatingBridge) module("FloatingBridge"))::getSessionFlags);
    }
}
