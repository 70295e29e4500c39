/*
 * Keeps the timer up during a session. On each window-state change it reads the session flag and
 * end time that FloatingTimerService stores in SharedPreferences. While the session is active and
 * not over, it restarts the service with ACTION_REVIVE when no instance exists. Otherwise it asks
 * the running instance to keep its timer and floating view up.
 */
package com.melvotro;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class KioskAccessibilityService extends AccessibilityService {
    private static final String TAG = "KioskAccessibility";

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window-state changes are handled, so the prefs are read on app or window switches
        // rather than on every event.
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        SharedPreferences prefs = getSharedPreferences(FloatingTimerService.PREF_NAME, MODE_PRIVATE);
        boolean isActive = prefs.getBoolean(FloatingTimerService.KEY_IS_SESSION_ACTIVE, false);
        long endTimeMs = prefs.getLong(FloatingTimerService.KEY_SESSION_END_TIME_MS, 0);
        // A session past its end time is ignored here even if the active flag is still set.
        if (!isActive || endTimeMs <= System.currentTimeMillis()) return;

        FloatingTimerService inst = FloatingTimerService.instance;
        if (inst == null) {
            try {
                Log.i(TAG, "Sesi aktif tanpa timer, memulihkan FloatingTimerService...");
                Intent intent = new Intent(this, FloatingTimerService.class);
                intent.setAction("ACTION_REVIVE");
                startForegroundService(intent);
            } catch (Exception e) {
                Log.e(TAG, "Gagal memulihkan FloatingTimerService: " + e.getMessage());
            }
        } else {
            // Called on every qualifying event, so both calls run repeatedly while a session
            // lasts.
            inst.ensureTimerRunning();
            inst.ensureFloatingAttachedAndVisible();
        }
    }

    @Override
    public void onInterrupt() {
    }
}
