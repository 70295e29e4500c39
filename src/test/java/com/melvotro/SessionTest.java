/*
 * Drives a session of the floating timer service from start to end under Robolectric. It covers
 * the count-down text, its colours, alarms and notification, the bridge calls that show, hide,
 * set, extend and stop the timer, and revival from saved preferences. The running service is
 * reached through Harness.timer, and its private view and player fields are read by reflection.
 * Every way a session can end is checked by assertSessionEnded: preferences cleared, a forced stop
 * intent sent to MainActivity, the game's background processes killed, the stopped flag set and no
 * service left.
 */
package com.melvotro;

import static com.melvotro.Harness.app;
import static com.melvotro.Harness.call;
import static com.melvotro.Harness.callMap;
import static com.melvotro.Harness.module;
import static com.melvotro.Harness.pass;
import static com.melvotro.Harness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private FloatingBridge bridge;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Harness.reset();
        // Robolectric's MediaPlayer shadow needs media info for each data source; every source
        // here lasts 100 seconds and prepares at once, so the alarms can play.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        bridge = module("FloatingBridge");
        bridge.saveSettings(JavaOnlyMap.from(Collections.singletonMap("APP_MODE", "session")));
        prefs = app().getSharedPreferences("MelvoTroPrefs", Context.MODE_PRIVATE);
        // This is the game package whose background processes assertSessionEnded expects to be
        // killed.
        Harness.install("com.example.game", "Game", 0);
    }

    static View floatingWindow() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Window roots are matched by identity against the service's floatingView field, so
            // the result is null when there is no timer or its view is not attached.
            if (Harness.timer != null && root == ReflectionHelpers.getField(Harness.timer.get(), "floatingView")) return root;
        }
        return null;
    }

    static TextView timerText() {
        return ReflectionHelpers.getField(Harness.timer.get(), "tvTimer");
    }

    private boolean playing(String player) {
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(Harness.timer.get(), player);
        // A player that was never created counts as not playing.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    private void assertSessionEnded() {
        // Defaults of true and -1 make a missing key fail, so both values must have been written.
        assertFalse(prefs.getBoolean("IS_SESSION_ACTIVE", true));
        assertEquals(0L, prefs.getLong("SESSION_END_TIME_MS", -1));
        // The last recorded activity intent must be the forced stop sent back to MainActivity with
        // its caller token.
        Intent back = Harness.activities.get(Harness.activities.size() - 1);
        assertEquals("ACTION_STOP_SESSION", back.getAction());
        assertTrue(back.getBooleanExtra("FORCE_STOP", false));
        assertEquals(MainActivity.CALLER_TOKEN, back.getStringExtra(MainActivity.EXTRA_CALLER_TOKEN));
        // Robolectric reports here the package that was last passed to killBackgroundProcesses.
        assertEquals("com.example.game", shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
        assertEquals(true, callMap(bridge::getSessionFlags).get("sessionStopped"));
        assertNull(Harness.timer);
        assertNull(FloatingTimerService.instance);
    }

    @Test
    public void countDownShowsTimeRaisesAlarmsAndEndsTheSession() throws Exception {
        bridge.startFloatingTimer(60);
        settle();
        assertEquals("00:01:00", timerText().getText().toString());
        assertEquals(View.VISIBLE, floatingWindow().getVisibility());
        assertTrue(prefs.getBoolean("IS_SESSION_ACTIVE", false));
        // A 60-second start plays only the 60-second alarm.
        assertTrue(playing("mediaPlayer60"));
        assertFalse(playing("mediaPlayer10"));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Sisa Waktu: 00:01:00", shadowOf(nm).getNotification(9991).extras.getString("android.text"));
        assertEquals(Color.parseColor("#00F0FF"), timerText().getCurrentTextColor());
        // After 1.1 seconds the display must read 59 seconds or fewer.
        pass(1100);
        assertTrue(timerText().getText().toString(), timerText().getText().toString().matches("00:00:5\\d"));

        bridge.updateTime(10);
        settle();
        assertEquals("00:00:10", timerText().getText().toString());
        // At 10 seconds the text turns to the alert colour and the 10-second alarm starts.
        assertEquals(Color.parseColor("#FF0055"), timerText().getCurrentTextColor());
        assertTrue(playing("mediaPlayer10"));

        // Eleven seconds of main-looper time run the last 10 seconds down to zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        settle();
        assertSessionEnded();
    }

    @Test
    public void bridgeUpdatesAddsHidesAndStopsTheSession() {
        // The floating window stays hidden while MainActivity is resumed; here showFloating is
        // called while it is paused, and hideFloating after it resumes.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        bridge.startFloatingTimer(100);
        settle();
        assertEquals(View.GONE, floatingWindow().getVisibility());
        main.pause();
        bridge.showFloating();
        settle();
        assertEquals(View.VISIBLE, floatingWindow().getVisibility());
        main.resume();
        bridge.hideFloating();
        settle();
        assertEquals(View.GONE, floatingWindow().getVisibility());

        bridge.updateTime(50);
        settle();
        assertEquals(50, call(bridge::getRemainingSeconds));
        // updateTime sets the time without counting as an extension, so only the 30 from addTime
        // reaches extendedSeconds, and 50 + 30 = 80 shows as 00:01:20.
        bridge.addTime(30);
        settle();
        assertEquals(80, call(bridge::getRemainingSeconds));
        assertEquals("00:01:20", timerText().getText().toString());
        assertEquals(30, callMap(bridge::getSessionFlags).get("extendedSeconds"));

        bridge.stopFloatingTimer();
        settle();
        assertSessionEnded();
        assertEquals(0, call(bridge::getRemainingSeconds));
    }

    @Test
    public void reviveResumesAnActiveSessionAndEndsAnExpiredOne() {
        // The saved state alone says a session has 30 seconds left; the service, started with a
        // null intent, must resume from it.
        prefs.edit().putBoolean("IS_SESSION_ACTIVE", true).putLong("SESSION_END_TIME_MS", System.currentTimeMillis() + 30000).commit();
        FloatingTimerService revived = Robolectric.buildService(FloatingTimerService.class).create().get();
        revived.onStartCommand(null, 0, 1);
        assertTrue(revived.getCurrentSecondsLeft() > 25);
        revived.terminateGamesAndReturnToMain();
        settle();
        Harness.reset();

        KioskAccessibilityService accessibility = Robolectric.setupService(KioskAccessibilityService.class);
        prefs.edit().putBoolean("IS_SESSION_ACTIVE", true).putLong("SESSION_END_TIME_MS", System.currentTimeMillis() + 30000).commit();
        // A window-state change while the saved session is active must start the timer service
        // again with the remaining time.
        accessibility.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        settle();
        assertTrue(FloatingTimerService.instance.getCurrentSecondsLeft() > 25);
        assertTrue(timerText().getText().toString().startsWith("00:00:"));

        // An end time already in the past, followed by an ACTION_REVIVE start, must end the
        // session instead of resuming it.
        prefs.edit().putLong("SESSION_END_TIME_MS", System.currentTimeMillis() - 1000).commit();
        Harness.timer.withIntent(new Intent("ACTION_REVIVE")).startCommand(0, 2);
        settle();
        assertSessionEnded();
    }
}
