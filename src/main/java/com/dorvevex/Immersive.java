/*
 * Static helpers that switch an activity's window to a fixed system-UI visibility value and lock
 * task, undo both, and move a task to the front. A static flag is shared by the fullscreen and
 * exit calls and records which one last completed.
 */
package com.dorvevex;

import android.app.Activity;
import android.app.ActivityManager;
import android.view.Window;

public class Immersive {
        /**
         * Passed unchanged to setSystemUiVisibility, while exitFullscreen resets the visibility to
         * 0.
         */
        private static final int UI_FLAG_HIDE_NAV_BAR = 7942;
        private static boolean active = false;

        public static boolean getActive() {
                return active;
        }

        public static void setActive(boolean state) {
                active = state;
        }

        /**
         * The flag is set only after startLockTask returns, so if that call throws, getActive
         * keeps its previous value.
         */
        public static void fullscreen(Window window, Activity activity) {
                window.getDecorView().setSystemUiVisibility(UI_FLAG_HIDE_NAV_BAR);
                activity.startLockTask();
                setActive(true);
        }

        public static void exitFullscreen(Window window, Activity activity) {
                // When the decor view is null, the whole exit is skipped, including stopLockTask
                // and clearing the flag.
                if (window.getDecorView() != null) {
                        window.getDecorView().setSystemUiVisibility(0);
                        activity.stopLockTask();
                        setActive(false);
                }
        }

        public static void moveToFront(int taskId, ActivityManager activityManager) {
                // A null manager makes this a no-op, and flags 0 requests no extra move options.
                if (activityManager != null) {
                        activityManager.moveTaskToFront(taskId, 0);
                }
        }
}
