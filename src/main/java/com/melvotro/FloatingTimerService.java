/*
 * Runs a foreground service that keeps a draggable countdown overlay on screen above other apps
 * for a paid play session, and ends the session when the time runs out. The absolute end time is
 * mirrored to SharedPreferences and backed by an exact AlarmManager broadcast, so a restarted or
 * sleeping process can rebuild or force the end of the countdown. Time can be set or extended in
 * three ways: start intents, commands pulled from a PC server by long-poll and heartbeat workers,
 * and coins counted through a coin machine's HTTP API in an overlay dialog. Views and the
 * CountDownTimer live on the main thread, and worker threads do the network calls and post results
 * back through mainHandler. startCountDown is the one entry that rebuilds all session state, and
 * terminateGamesAndReturnToMain is the one teardown, guarded by isTerminating.
 */
package com.melvotro;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Runs only as a started service, since onBind returns null. Activities, receivers and static
 * helpers reach the running object through the static instance field instead of a binder.
 */
public class FloatingTimerService extends Service {
    private WindowManager windowManager;
    private LinearLayout floatingView;
    private TextView tvTimer;
    private TextView tvTitle;
    private CountDownTimer countDownTimer;
    private WindowManager.LayoutParams params;
    /**
     * Only the value "coin", in any letter case, shows the coin item in the bubble menu; any other
     * value hides it. The value is re-read from the "APP_MODE" preference on service start, on
     * every menu open and on revive, and can be replaced through start intents or updateAppMode.
     */
    private String appMode = "session";

    // Alarm Suara
    private MediaPlayer mediaPlayer60;
    private MediaPlayer mediaPlayer10;
    /**
     * One-shot latches for the two warning sounds within a single countdown. startCountDown clears
     * both, so a countdown that is restarted or extended can play its warnings again when it
     * reaches the thresholds once more.
     */
    private boolean hasPlayedAlarm60 = false;
    private boolean hasPlayedAlarm10 = false;

    // Bubble Menu Components
    private LinearLayout menuLayout;
    /**
     * Kept as a field so updateCoinButtonVisibility can show or hide it later, when the app mode
     * changes after the menu was built.
     */
    private TextView btnCoinMenu;
    /**
     * Tracks whether the bubble menu column is shown; toggleMenu is the only place that flips it,
     * and it is changed together with menuLayout's visibility.
     */
    private boolean isMenuExpanded = false;

    // Coin Dialog Components
    private LinearLayout coinDialogView;
    /**
     * Separate from httpClient, with short timeouts of 3 to 4 seconds, so a coin machine that does
     * not answer fails within a few seconds instead of waiting as long as the PC long-poll.
     */
    private OkHttpClient coinHttpClient;
    private ExecutorService coinExecutor;
    /**
     * Runs the 500 ms status poll. It is rebuilt for every coin session and shut down with
     * shutdownNow when the dialog finishes, is cancelled or is dismissed.
     */
    private ScheduledExecutorService coinScheduler;
    private Runnable coinCountdownRunnable;
    /**
     * Latest cumulative coin total reported by the machine in this dialog session. It is written
     * on the poll thread and read by finishCoinDialog and cancelOrFinishCoinDialog to decide
     * whether coins must be credited.
     */
    private int currentCoinCount = 0;
    /**
     * Seconds left before the dialog processes itself with no further input. It is reset to 10
     * when the dialog opens and whenever a new coin is seen, and it is decremented once a second
     * on the main thread.
     */
    private int coinIdleSecondsLeft = 10;
    /**
     * Makes sure a coin session is credited at most once, even if the auto-process countdown and a
     * button tap both reach finishCoinDialog. Only showCoinDialog sets it back to false.
     */
    private final AtomicBoolean isCoinRequesting = new AtomicBoolean(false);
    private MediaPlayer mediaPlayerCoin;

    // Brightness Dialog Components.
    private LinearLayout brightnessView;
    /**
     * The pending auto-close task of the brightness dialog, kept so that it can be removed before
     * a new one is posted or when the dialog closes.
     */
    private Runnable autoDismissBrightnessRunnable;

    /**
     * Preference keys of the persisted session snapshot. The end time is an absolute wall-clock
     * value in milliseconds, so any later reader finds the remaining time as end minus now; an
     * inactive flag with end 0 means no session.
     */
    public static final String KEY_SESSION_END_TIME_MS = "SESSION_END_TIME_MS";
    public static final String KEY_REMAINING_SECONDS = "SESSION_REMAINING_SECONDS";
    public static final String KEY_IS_SESSION_ACTIVE = "IS_SESSION_ACTIVE";
    public static final String KEY_SESSION_LAST_UPDATED = "SESSION_LAST_UPDATED";

    /**
     * Remaining whole seconds as of the latest tick or countdown start. Extensions add to it, and
     * the heartbeat reports it to the PC server.
     */
    private int currentSecondsLeft = 0;
    /**
     * Keeps both network worker loops alive. It becomes true only in startPcCommunicationLoop and
     * false on termination or destroy; it is volatile because the workers read it from their own
     * threads.
     */
    private volatile boolean isRunning = false;
    /**
     * Host, with an optional port, of the PC server. While it is empty, both worker loops only
     * sleep and send nothing.
     */
    private String pcServerIp = "";
    private String tabletId = "1";

    /**
     * Set once teardown begins, so terminateGamesAndReturnToMain runs only once and so late
     * updates and extensions are ignored. startCountDown clears it again, so a new session can
     * start in the same service instance.
     */
    private final AtomicBoolean isTerminating = new AtomicBoolean(false);
    /**
     * The authoritative wall-clock end of the running countdown. Each tick derives the remaining
     * time from it instead of trusting the timer's own count.
     */
    private volatile long sessionTargetEndTimeMs = 0L;
    private static final String TAG = "FloatingTimerService";

    /**
     * Static handle to the live service for callers outside it. Static helpers copy it into a
     * local first, so a concurrent clear between the null check and the call cannot cause a
     * NullPointerException.
     */
    public static volatile FloatingTimerService instance;

    /**
     * Returns the value from the latest tick or restart, not a fresh calculation from the end
     * time.
     */
    public int getCurrentSecondsLeft() {
        return currentSecondsLeft;
    }
    /**
     * Both startForeground and updateNotification use this channel and ID, so each update replaces
     * the single ongoing notification instead of adding another.
     */
    private static final String CHANNEL_ID = "melvotro_timer_channel";
    private static final int NOTIFICATION_ID = 9991;

    public static final String PREF_NAME = "MelvoTroPrefs";

    /**
     * Shared flag about whether the main screen is on top. onCreate and onConfigurationChanged
     * read it together with MainActivity.isForeground; the refresh in updateFloatingVisibility
     * reads only MainActivity.isForeground.
     */
    public static volatile boolean isMainActivityForeground;

    /**
     * Stores the flag, then asks the running service, if any, to refresh the overlay on the main
     * thread.
     */
    public static void setMainActivityForeground(boolean foreground) {
        isMainActivityForeground = foreground;
        FloatingTimerService inst = instance;
        if (inst != null) {
            inst.updateFloatingVisibility();
        }
    }

    /**
     * Has an effect only while MainActivity reports itself in the foreground; otherwise the call
     * does nothing at all.
     */
    public static void hideFloating() {
        if (MainActivity.isForeground) {
            isMainActivityForeground = true;
            FloatingTimerService inst = instance;
            if (inst != null) {
                inst.updateFloatingVisibility();
            }
        }
    }

    /**
     * Clears the flag and refreshes. The overlay actually becomes visible only if
     * MainActivity.isForeground is also false at the moment the posted refresh runs.
     */
    public static void showFloating() {
        isMainActivityForeground = false;
        FloatingTimerService inst = instance;
        if (inst != null) {
            inst.updateFloatingVisibility();
        }
    }

    /**
     * Posts to the main thread because it touches views; before onCreate has created mainHandler
     * it returns without doing anything. Hiding the overlay also closes the brightness dialog, so
     * that dialog is never left floating over the main screen.
     */
    public void updateFloatingVisibility() {
        Handler h = mainHandler;
        if (h == null) return;
        h.post(() -> {
            if (floatingView != null) {
                boolean mainIsOnTop = MainActivity.isForeground;
                floatingView.setVisibility(mainIsOnTop ? View.GONE : View.VISIBLE);
                if (mainIsOnTop) {
                    dismissBrightnessDialog();
                }
            }
        });
    }

    // Helper to save session status to persistent SharedPreferences
    public void saveSessionToPrefs(long endTimeMs, int remainingSecs, boolean isActive) {
        // apply() writes in the background, and any failure is swallowed so that persistence can
        // never break the countdown. LAST_UPDATED records when the snapshot was written.
        try {
            getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit()
                    .putLong(KEY_SESSION_END_TIME_MS, endTimeMs)
                    .putInt(KEY_REMAINING_SECONDS, remainingSecs)
                    .putBoolean(KEY_IS_SESSION_ACTIVE, isActive)
                    .putLong(KEY_SESSION_LAST_UPDATED, System.currentTimeMillis())
                    .apply();
        } catch (Exception e) {
        }
    }

    // Updates only the remaining seconds in persistent storage (live tick)
    public void updatePersistedRemaining(int remainingSecs) {
        // Leaves the end time and the active flag untouched, so only the live remaining value and
        // its time stamp change on every one-second tick.
        try {
            getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit()
                    .putInt(KEY_REMAINING_SECONDS, remainingSecs)
                    .putLong(KEY_SESSION_LAST_UPDATED, System.currentTimeMillis())
                    .apply();
        } catch (Exception e) {
        }
    }

    /**
     * Lazily created partial wake lock, held from each countdown start until the countdown
     * finishes or is stopped.
     */
    private PowerManager.WakeLock wakeLock = null;
    private Handler mainHandler;
    private ExecutorService netExecutor;
    private OkHttpClient httpClient;

    /**
     * Creates the lock at most once and acquires it without a timeout, so it stays held until
     * releaseWakeLock. Failures are only logged, and the countdown runs on without the lock.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    // PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MelvoTro:FloatingTimerWakeLock");
                    // Non-reference-counted, so the repeated acquire calls from each restarted
                    // countdown need only one release, and one release frees the lock whatever the
                    // number of acquires.
                    wakeLock.setReferenceCounted(false);
                }
            }
            // The isHeld check keeps a second acquire from being made while the lock is already
            // held.
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
                Log.i(TAG, "WakeLock acquired: CPU terjaga selama sesi sewa aktif.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Gagal acquire WakeLock: " + e.getMessage());
        }
    }

    /**
     * Safe to call many times, because a lock that is not held is skipped and any exception is
     * swallowed.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.i(TAG, "WakeLock released.");
            }
        } catch (Exception e) {
        }
    }

    // Schedule an exact-alarm fail-safe that triggers the force stop even if the device is in deep sleep/Doze
    private void scheduleAlarmWatchdog(long triggerAtMs) {
        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Trigger times at or before now are skipped without scheduling, so a zero-length
            // countdown sets no alarm.
            if (am != null && triggerAtMs > System.currentTimeMillis()) {
                Intent intent = new Intent(this, AdminCommandReceiver.class);
                intent.setAction(AdminCommandReceiver.ACTION_FORCE_STOP);
                // The request code, target and action must match those in cancelAlarmWatchdog to
                // address the same PendingIntent. With FLAG_UPDATE_CURRENT each reschedule
                // replaces the one pending alarm: extending a session from 10 to 25 minutes moves
                // the single alarm rather than leaving the old one to fire early.
                PendingIntent pi = PendingIntent.getBroadcast(
                        this, 
                        8888, 
                        intent, 
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                
                // RTC_WAKEUP with setExactAndAllowWhileIdle fires at the wall-clock end even in
                // Doze, delivering ACTION_FORCE_STOP to AdminCommandReceiver.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi);
                Log.i(TAG, "AlarmManager hardware fail-safe dijadwalkan pada: " + triggerAtMs);
            }
        } catch (SecurityException se) {
            // Exact alarms can throw SecurityException when the exact-alarm permission is not
            // granted; the fallback set() call may fire later than the exact end, and any error in
            // it is dropped.
            Log.w(TAG, "SecurityException on setExactAndAllowWhileIdle, fallback ke alarm biasa: " + se.getMessage());
            try {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    Intent intent = new Intent(this, AdminCommandReceiver.class);
                    intent.setAction(AdminCommandReceiver.ACTION_FORCE_STOP);
                    PendingIntent pi = PendingIntent.getBroadcast(
                            this, 
                            8888, 
                            intent, 
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );
                    // Fallback to set(), which does not require SCHEDULE_EXACT_ALARM
                    am.set(AlarmManager.RTC_WAKEUP, triggerAtMs, pi);
                }
            } catch (Exception ex) {
            }
        } catch (Exception e) {
            Log.e(TAG, "Gagal schedule AlarmManager fail-safe: " + e.getMessage());
        }
    }

    /**
     * FLAG_NO_CREATE makes getBroadcast return null when no matching alarm exists, so a cancel
     * without a schedule does not create a PendingIntent just to throw it away.
     */
    private void cancelAlarmWatchdog() {
        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                Intent intent = new Intent(this, AdminCommandReceiver.class);
                intent.setAction(AdminCommandReceiver.ACTION_FORCE_STOP);
                PendingIntent pi = PendingIntent.getBroadcast(
                        this, 
                        8888, 
                        intent, 
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                if (pi != null) {
                    // Cancels both the alarm and the PendingIntent itself, so a later
                    // FLAG_NO_CREATE lookup finds nothing until the next schedule.
                    am.cancel(pi);
                    pi.cancel();
                }
                Log.i(TAG, "AlarmManager hardware fail-safe dibatalkan.");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Channels exist only from Android O on; earlier versions take the priority set on the
     * builder. Sound and vibration are off, so the frequent notification updates stay silent
     * despite the high importance.
     */
    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Layanan Timer MelvoTro",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Menjaga timer rental tetap berjalan di atas game");
            channel.setShowBadge(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    /**
     * Tapping the notification brings the existing MainActivity task to the front instead of
     * starting another instance. A null text falls back to the default running message.
     */
    private Notification buildNotification(String text) {
        Intent notifyIntent = new Intent(this, MainActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pi = PendingIntent.getActivity(this, 0, notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        b.setContentTitle("MelvoTro Rental Aktif")
                .setContentText(text != null ? text : "Sesi bermain sedang berjalan...")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pi)
                .setOngoing(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // On Android S and later this asks the system to show the foreground notification at
            // once instead of with a delay.
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        b.setPriority(Notification.PRIORITY_MAX);
        return b.build();
    }

    /**
     * Runs first in onCreate, so the service is in the foreground before the overlay and the
     * players are set up.
     */
    private void startAsForeground() {
        createNotificationChannel();
        Notification notification = buildNotification("Sesi bermain sedang berjalan...");
        try {
            // Android 14 and later need an explicit foreground service type, and the special-use
            // type is passed there. Android Q to 13 get type 0, and older versions use the
            // two-argument call.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, 0);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            // When the typed call throws, the plain two-argument form is tried once; if that also
            // fails, the error is only logged.
            Log.e(TAG, "Gagal startForeground dengan tipe: " + e.getMessage());
            try {
                startForeground(NOTIFICATION_ID, notification);
            } catch (Exception e2) {
                Log.e(TAG, "Gagal fallback startForeground: " + e2.getMessage());
            }
        }
    }

    /**
     * Re-posts under the same ID, so the text of the ongoing notification changes in place; any
     * failure is ignored.
     */
    private void updateNotification(String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification(text));
        } catch (Exception ignored) {
        }
    }

    /**
     * Keeps the overlay's top-left corner inside the screen. For example, on a 1920×1200 screen,
     * with a view not yet measured and a density of 2, the width falls back to 140 dp = 280 px, so
     * maxX = 1640 and an x of 1800 becomes 1640. It returns true only when it moved params, and
     * the caller must still push params to the WindowManager.
     */
    private boolean clampParamsToBounds() {
        if (params == null) return false;
        try {
            int screenW, screenH;
            // Android R and later read the current window bounds. Older versions read the real
            // display metrics, which include the system bars, and fall back to the resource
            // metrics when no display is at hand.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && windowManager != null) {
                try {
                    android.graphics.Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
                    screenW = bounds.width();
                    screenH = bounds.height();
                } catch (Exception e) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    screenW = dm.widthPixels;
                    screenH = dm.heightPixels;
                }
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                if (windowManager != null && windowManager.getDefaultDisplay() != null) {
                    windowManager.getDefaultDisplay().getRealMetrics(dm);
                } else {
                    dm = getResources().getDisplayMetrics();
                }
                screenW = dm.widthPixels;
                screenH = dm.heightPixels;
            }

            // Before the first layout the view reports size 0, so a default of 140×60 dp stands in
            // for the clamp.
            int floatingW = (floatingView != null && floatingView.getWidth() > 0) ? floatingView.getWidth() : (int) (140 * getResources().getDisplayMetrics().density);
            int floatingH = (floatingView != null && floatingView.getHeight() > 0) ? floatingView.getHeight() : (int) (60 * getResources().getDisplayMetrics().density);

            // Math.max with 0 keeps the range valid when the overlay is larger than the screen,
            // pinning it to 0 instead of producing a negative maximum.
            int maxX = Math.max(0, screenW - floatingW);
            int maxY = Math.max(0, screenH - floatingH);

            int clampedX = Math.max(0, Math.min(params.x, maxX));
            int clampedY = Math.max(0, Math.min(params.y, maxY));

            if (params.x != clampedX || params.y != clampedY) {
                params.x = clampedX;
                params.y = clampedY;
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Called on every tick while MainActivity is not in front. It re-adds the overlay if the
     * window was removed and makes it visible again. If addView throws, for example because the
     * view is still attached, it falls back to a layout update.
     */
    public void ensureFloatingAttachedAndVisible() {
        Handler h = mainHandler;
        if (h == null) return;
        h.post(() -> {
            try {
                // Does nothing while the main screen is on top, so the overlay is not forced back
                // over it.
                if (MainActivity.isForeground) return;
                if (windowManager == null) {
                    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                }
                if (floatingView != null && params != null) {
                    // Clamping before addView or updateViewLayout keeps a stale position, such as
                    // one left over from another orientation, from placing the overlay off-screen.
                    clampParamsToBounds();
                    if (!floatingView.isAttachedToWindow()) {
                        try {
                            windowManager.addView(floatingView, params);
                        } catch (Exception e) {
                            try { windowManager.updateViewLayout(floatingView, params); } catch (Exception ignored) {}
                        }
                    } else {
                        try { windowManager.updateViewLayout(floatingView, params); } catch (Exception ignored) {}
                    }
                    if (floatingView.getVisibility() != View.VISIBLE) {
                        floatingView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Gagal ensureFloatingAttachedAndVisible: " + e.getMessage());
            }
        });
    }

    /**
     * Rebuilds a lost countdown from the persisted end time, but only if no timer exists and no
     * teardown is under way. An inactive or already passed session is left alone.
     */
    public void ensureTimerRunning() {
        Handler h = mainHandler;
        if (h == null) return;
        h.post(() -> {
            try {
                if (countDownTimer == null && !isTerminating.get()) {
                    android.content.SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                    boolean isActive = prefs.getBoolean(KEY_IS_SESSION_ACTIVE, false);
                    long endTimeMs = prefs.getLong(KEY_SESSION_END_TIME_MS, 0);
                    long now = System.currentTimeMillis();
                    if (isActive && endTimeMs > now) {
                        // Rounding up keeps partial seconds: 1 500 ms remaining gives 2 seconds,
                        // not 1, so the restored timer does not end before the stored end time.
                        int remainingSecs = (int) Math.ceil((endTimeMs - now) / 1000.0);
                        Log.i(TAG, "ensureTimerRunning: memulihkan countdown timer (" + remainingSecs + "s)");
                        startCountDown(remainingSecs);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in ensureTimerRunning: " + e.getMessage());
            }
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.w(TAG, "onTrimMemory level: " + level);
        // At TRIM_MEMORY_RUNNING_LOW or more severe levels it only asks the VM to collect garbage;
        // it frees no resources of the service.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            System.gc();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "onLowMemory triggered! Bebaskan memori...");
        System.gc();
    }

    /**
     * Runs 150 ms after a configuration change such as rotation. It re-clamps the position to the
     * new screen size, pushes the layout and reapplies visibility from both foreground flags.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Handler h = mainHandler;
        if (h != null) {
            h.postDelayed(() -> {
                clampParamsToBounds();
                if (floatingView != null && windowManager != null && params != null) {
                    try {
                        windowManager.updateViewLayout(floatingView, params);
                        boolean isMainOnTop = isMainActivityForeground || MainActivity.isForeground;
                        floatingView.setVisibility(isMainOnTop ? View.GONE : View.VISIBLE);
                    } catch (Exception ignored) {}
                }
            }, 150);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before anything else, so static helpers can reach the service during the rest
        // of setup.
        instance = this;

        // startForeground must follow quickly after a foreground service start, so it comes ahead
        // of the slower view and player setup.
        startAsForeground();
        mainHandler = new Handler(Looper.getMainLooper());
        FloatingBridge.autoEnableAccessibilityService(this);

        // Loads the stored configuration; extras on a later start intent can still replace these
        // values in onStartCommand.
        try {
            android.content.SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            pcServerIp = prefs.getString("PC_SERVER_IP", "");
            tabletId = prefs.getString("TABLET_ID", "1");
            appMode = prefs.getString("APP_MODE", "session");
        } catch (Exception ignored) {}

        initMediaPlayers();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Vertical column with the bubble menu above the timer box, so opening the menu grows the
        // overlay upwards from the same top-left anchor.
        floatingView = new LinearLayout(this);
        floatingView.setOrientation(LinearLayout.VERTICAL);
        floatingView.setGravity(Gravity.CENTER_HORIZONTAL);

        // Create Menu layout (bubble items)
        menuLayout = new LinearLayout(this);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        menuLayout.setGravity(Gravity.CENTER);
        // The menu starts hidden and is shown only by a tap on the overlay through toggleMenu.
        menuLayout.setVisibility(View.GONE);
        menuLayout.setPadding(0, 0, 0, 16);

        // close (X)
        TextView btnClose = createMenuItem("❌", v -> {
            toggleMenu();
        });
        menuLayout.addView(btnClose);

        // Coin (Koin) - will dynamically update visibility based on appMode
        btnCoinMenu = createMenuItem("🪙", v -> {
            toggleMenu();
            showCoinDialog();
        });
        // Visibility is decided before the item is added, from appMode as loaded just above.
        updateCoinButtonVisibility();
        menuLayout.addView(btnCoinMenu);

        // Home (🏠)
        TextView btnHome = createMenuItem("🏠", v -> {
            // Records the foreground flag, then brings the existing MainActivity task to the front
            // with a new-task flag, as required when an activity is started from a service.
            setMainActivityForeground(true);
            Intent intent = new Intent(FloatingTimerService.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            toggleMenu();
        });
        menuLayout.addView(btnHome);

        // Sound (🔊)
        TextView btnSound = createMenuItem("🔊", v -> {
            android.media.AudioManager am = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // ADJUST_SAME with FLAG_SHOW_UI leaves the music volume as it is and only shows
                // the system volume panel for the user.
                am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.ADJUST_SAME, android.media.AudioManager.FLAG_SHOW_UI);
            }
            toggleMenu();
        });
        menuLayout.addView(btnSound);

        // Brightness (🔆)
        TextView btnBrightness = createMenuItem("🔆", v -> {
            showBrightnessDialog();
            toggleMenu();
        });
        menuLayout.addView(btnBrightness);

        // Create Timer Display layout
        LinearLayout timerLayout = new LinearLayout(this);
        timerLayout.setOrientation(LinearLayout.VERTICAL);
        timerLayout.setPadding(36, 16, 36, 16);
        timerLayout.setGravity(Gravity.CENTER);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#0A0E17"));
        bg.setCornerRadius(24f);
        bg.setStroke(3, Color.parseColor("#00F0FF"));
        timerLayout.setBackground(bg);
        // Kept as a field so that updateTimerDisplay and the tick can switch the box between
        // normal and warning colors without rebuilding it.
        containerBg = bg;

        tvTitle = new TextView(this);
        tvTitle.setText("SISA WAKTU");
        tvTitle.setTextColor(Color.parseColor("#6B7C96"));
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        tvTitle.setTypeface(null, Typeface.BOLD);

        tvTimer = new TextView(this);
        tvTimer.setText("00:00:00");
        tvTimer.setTextColor(Color.parseColor("#00F0FF"));
        tvTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvTimer.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);

        timerLayout.addView(tvTitle);
        timerLayout.addView(tvTimer);

        floatingView.addView(menuLayout);
        floatingView.addView(timerLayout);

        // Overlay windows must use TYPE_APPLICATION_OVERLAY from Android O on; older versions use
        // TYPE_PHONE.
        int layoutFlag;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutFlag = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // NOT_FOCUSABLE leaves key input with the app below; NOT_TOUCH_MODAL passes touches
        // outside the overlay through to that app; the layout flags let the window be placed over
        // the screen edges and the status bar area.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT
        );
        // On Android P and later the overlay may also sit in the display cutout area along the
        // short edges.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // A TOP|START gravity makes params.x and params.y offsets from the top-left corner, which
        // is what the clamp and the drag math assume. The initial offset of (50, 100) is clamped
        // at once in case the screen is smaller.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 50;
        params.y = 100;
        clampParamsToBounds();

        // One listener handles both dragging and tapping. The finger's raw screen position is
        // compared with its position at ACTION_DOWN, and a release within the threshold counts as
        // a tap.
        floatingView.setOnTouchListener(new View.OnTouchListener() {
            private int initialX, initialY;
            private float initialTouchX, initialTouchY;
            // Measured in raw pixels on each axis, not in dp, so the tap tolerance is physically
            // smaller on dense screens.
            private static final int CLICK_ACTION_THRESHOLD = 10;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = e.getRawX();
                        initialTouchY = e.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // The window moves by the finger's total movement from the start: with
                        // params (50, 100) at a down at (300, 400), a move to (360, 380) gives
                        // (110, 80), which is then clamped.
                        params.x = initialX + (int) (e.getRawX() - initialTouchX);
                        params.y = initialY + (int) (e.getRawY() - initialTouchY);
                        clampParamsToBounds();
                        windowManager.updateViewLayout(floatingView, params);
                        return true;
                    case MotionEvent.ACTION_UP:
                        float deltaX = Math.abs(e.getRawX() - initialTouchX);
                        float deltaY = Math.abs(e.getRawY() - initialTouchY);
                        // Both axes must stay under 10 px: a release 4 px right and 12 px down
                        // counts as a drag and does not toggle the menu.
                        if (deltaX < CLICK_ACTION_THRESHOLD && deltaY < CLICK_ACTION_THRESHOLD) {
                            toggleMenu();
                        }
                        return true;
                }
                return false;
            }
        });

        // Starts hidden if either foreground flag says the main screen is already on top.
        boolean mainIsOnTop = isMainActivityForeground || MainActivity.isForeground;
        floatingView.setVisibility(mainIsOnTop ? View.GONE : View.VISIBLE);

        windowManager.addView(floatingView, params);
    }

    private GradientDrawable containerBg;

    /**
     * Creates each player only while its field is null. stopAudio releases and nulls all three, so
     * the next play call builds fresh players; MediaPlayer.create returns null when a resource
     * cannot be prepared, and that player is skipped.
     */
    private void initMediaPlayers() {
        if (mediaPlayer60 == null) {
            mediaPlayer60 = MediaPlayer.create(this, R.raw.alarm);
            if (mediaPlayer60 != null) applyAudioAttributes(mediaPlayer60);
        }
        if (mediaPlayer10 == null) {
            mediaPlayer10 = MediaPlayer.create(this, R.raw.alarm10detik);
            if (mediaPlayer10 != null) applyAudioAttributes(mediaPlayer10);
        }
        // Initialize coin sound effect
        if (mediaPlayerCoin == null) {
            mediaPlayerCoin = MediaPlayer.create(this, R.raw.coin);
            if (mediaPlayerCoin != null) applyAudioAttributes(mediaPlayerCoin);
        }
    }

    /**
     * A sound that is still playing is rewound before start, so each new coin is heard even when
     * coins arrive close together.
     */
    private void playCoinSound() {
        initMediaPlayers();
        if (mediaPlayerCoin != null) {
            try {
                if (mediaPlayerCoin.isPlaying()) {
                    mediaPlayerCoin.seekTo(0);
                }
                mediaPlayerCoin.start();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Media usage routes the alarms through the music stream, whose volume the menu's sound button
     * brings up. Looping is off, so each sound plays once per start.
     */
    private void applyAudioAttributes(MediaPlayer player) {
        player.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
        );
        player.setLooping(false);
    }

    /**
     * Unlike the coin sound, an alarm already playing is not restarted; the call is simply
     * ignored.
     */
    private void playAlarm60Sound() {
        initMediaPlayers();
        if (mediaPlayer60 != null && !mediaPlayer60.isPlaying()) {
            mediaPlayer60.start();
        }
    }

    private void playAlarm10Sound() {
        initMediaPlayers();
        if (mediaPlayer10 != null && !mediaPlayer10.isPlaying()) {
            mediaPlayer10.start();
        }
    }

    /**
     * Opening re-reads the app mode first, so a mode change saved to preferences by another
     * component applies to the coin item before the menu appears.
     */
    private void toggleMenu() {
        if (isMenuExpanded) {
            menuLayout.setVisibility(View.GONE);
            isMenuExpanded = false;
        } else {
            // Re-verify app mode from SharedPreferences to ensure it is up to date
            try {
                android.content.SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                // The current field is the default, so a missing preference keeps the mode as it
                // is instead of resetting it to "session".
                appMode = prefs.getString("APP_MODE", appMode);
            } catch (Exception ignored) {}
            
            updateCoinButtonVisibility();
            menuLayout.setVisibility(View.VISIBLE);
            isMenuExpanded = true;
        }
    }

    /**
     * Does nothing until the coin item exists, which is from onCreate on.
     */
    public void updateCoinButtonVisibility() {
        if (btnCoinMenu != null) {
            boolean isCoinMode = "coin".equalsIgnoreCase(appMode);
            btnCoinMenu.setVisibility(isCoinMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null or blank mode keeps the old value while the refresh still runs. The refresh is posted
     * to the main thread when possible, because callers may be on any thread and views must be
     * changed on the main thread.
     */
    public void updateAppMode(String mode) {
        if (mode != null && !mode.trim().isEmpty()) {
            appMode = mode.trim();
        }
        if (mainHandler != null) {
            mainHandler.post(this::updateCoinButtonVisibility);
        } else {
            updateCoinButtonVisibility();
        }
    }

    /**
     * Builds a 44 dp circular, outlined menu button that runs the listener when clicked.
     */
    private TextView createMenuItem(String text, View.OnClickListener listener) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setGravity(Gravity.CENTER);

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.parseColor("#121826"));
        bg.setStroke(2, Color.parseColor("#00F0FF"));
        tv.setBackground(bg);

        int size = dpToPx(44);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMargins(0, 8, 0, 8);
        tv.setLayoutParams(lp);
        tv.setOnClickListener(listener);
        return tv;
    }

    /**
     * The cast truncates, so fractional pixel results are rounded down.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    // --- Coin Dialog Implementation ---

    private void showCoinDialog() {
        // Any earlier dialog, with its poll and its idle countdown, is removed first, so only one
        // coin session UI and poll exist at a time.
        dismissCoinDialog();
        if (windowManager == null) return;

        android.content.SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String rawIp = prefs.getString("ESP_IP", "192.168.1.200");
        if (rawIp == null) rawIp = "192.168.1.200";
        // clean up IP string (remove scheme and any path)
        String cleanedIp = rawIp.replaceAll("^https?://", "").replaceAll("/.*", "").trim();
        String espIp = cleanedIp.isEmpty() ? "192.168.1.200" : cleanedIp;

        // The TABLET_ID preference wins; the in-memory tabletId is used only when the preference
        // is absent, and "1" when both are empty.
        String tablet = prefs.getString("TABLET_ID", tabletId != null && !tabletId.isEmpty() ? tabletId : "1").trim();
        // Minutes granted per coin and price per coin, from preferences with defaults of 6 minutes
        // and 500; the price is used only for the on-screen total.
        int initCoinMinutes = prefs.getInt("COIN_DURATION", 6);
        int initCoinPrice = prefs.getInt("COIN_PRICE", 500);

        // Resets all per-session state, including the one-shot guard, so a new dialog can be
        // credited once again.
        currentCoinCount = 0;
        coinIdleSecondsLeft = 10;
        isCoinRequesting.set(false);

        // Created once and reused across dialogs; the executor is recreated only when it is
        // missing or has been shut down by onDestroy.
        if (coinHttpClient == null) {
            coinHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(4, TimeUnit.SECONDS)
                    .writeTimeout(3, TimeUnit.SECONDS)
                    .build();
        }
        if (coinExecutor == null || coinExecutor.isShutdown()) {
            coinExecutor = Executors.newCachedThreadPool();
        }

        // Build Coin Dialog UI Layer
        coinDialogView = new LinearLayout(this);
        coinDialogView.setOrientation(LinearLayout.VERTICAL);
        int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
        int verticalPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
        coinDialogView.setPadding(paddingPx, verticalPaddingPx, paddingPx, verticalPaddingPx);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#0A0E17"));
        bg.setCornerRadius(24f);
        bg.setStroke(3, Color.parseColor("#00F0FF"));
        coinDialogView.setBackground(bg);

        // Header
        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvHeader = new TextView(this);
        tvHeader.setText("🪙 TAMBAH WAKTU KOIN");
        tvHeader.setTextColor(Color.parseColor("#00F0FF"));
        tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvHeader.setTypeface(null, Typeface.BOLD);

        View spacer = new View(this);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1f));

        TextView tvClose = new TextView(this);
        tvClose.setText(" ✕ ");
        tvClose.setTextColor(Color.parseColor("#6B7C96"));
        tvClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvClose.setTypeface(null, Typeface.BOLD);
        // Closing goes through cancelOrFinishCoinDialog, so coins already inserted are still
        // credited instead of lost.
        tvClose.setOnClickListener(v -> cancelOrFinishCoinDialog(espIp, initCoinMinutes, initCoinPrice));

        headerLayout.addView(tvHeader);
        headerLayout.addView(spacer);
        headerLayout.addView(tvClose);
        coinDialogView.addView(headerLayout);

        // Connection Status Text
        TextView tvStatus = new TextView(this);
        tvStatus.setText("Menghubungkan ke Mesin ESP32 (" + espIp + ")...");
        tvStatus.setTextColor(Color.parseColor("#FFB800"));
        tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        tvStatus.setGravity(Gravity.CENTER);
        tvStatus.setPadding(0, 12, 0, 6);
        coinDialogView.addView(tvStatus);

        // Big Coin Counter Text
        TextView tvCoinCount = new TextView(this);
        tvCoinCount.setText("0");
        tvCoinCount.setTextColor(Color.parseColor("#00F0FF"));
        tvCoinCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        tvCoinCount.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        tvCoinCount.setGravity(Gravity.CENTER);
        coinDialogView.addView(tvCoinCount);

        // Coin label
        TextView tvCoinLabel = new TextView(this);
        tvCoinLabel.setText("KOIN MASUK");
        tvCoinLabel.setTextColor(Color.parseColor("#6B7C96"));
        tvCoinLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tvCoinLabel.setTypeface(null, Typeface.BOLD);
        tvCoinLabel.setGravity(Gravity.CENTER);
        coinDialogView.addView(tvCoinLabel);

        // Price Details
        TextView tvPrice = new TextView(this);
        tvPrice.setText("Rp 0 • +0 Menit");
        tvPrice.setTextColor(Color.WHITE);
        tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvPrice.setTypeface(null, Typeface.BOLD);
        tvPrice.setGravity(Gravity.CENTER);
        tvPrice.setPadding(0, 4, 0, 6);
        coinDialogView.addView(tvPrice);

        // Auto timer countdown display
        TextView tvCountdown = new TextView(this);
        tvCountdown.setText("Auto-proses: 10s");
        tvCountdown.setTextColor(Color.parseColor("#FF7A00"));
        tvCountdown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        tvCountdown.setGravity(Gravity.CENTER);
        coinDialogView.addView(tvCountdown);

        // Process Button
        TextView btnProcess = new TextView(this);
        btnProcess.setText("✔ PROSES / LANJUT MAIN");
        btnProcess.setTextColor(Color.parseColor("#0A0E17"));
        btnProcess.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        btnProcess.setTypeface(null, Typeface.BOLD);
        btnProcess.setGravity(Gravity.CENTER);

        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(Color.parseColor("#00F0FF"));
        btnBg.setCornerRadius(14f);
        btnProcess.setBackground(btnBg);
        int btnPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        btnProcess.setPadding(0, btnPaddingPx, 0, btnPaddingPx);
        
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        btnParams.setMargins(0, 14, 0, 6);
        btnProcess.setLayoutParams(btnParams);
        // Processes the session at once with whatever has been counted; with zero coins it only
        // closes the dialog and tells the machine the session is over.
        btnProcess.setOnClickListener(v -> finishCoinDialog(espIp, initCoinMinutes, initCoinPrice));
        coinDialogView.addView(btnProcess);

        // Cancel text button
        TextView btnCancel = new TextView(this);
        btnCancel.setText("Batal");
        btnCancel.setTextColor(Color.parseColor("#6B7C96"));
        btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        btnCancel.setGravity(Gravity.CENTER);
        btnCancel.setPadding(0, 6, 0, 4);
        btnCancel.setOnClickListener(v -> cancelOrFinishCoinDialog(espIp, initCoinMinutes, initCoinPrice));
        coinDialogView.addView(btnCancel);

        // Show the dialog as an overlay window
        int flag = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, getResources().getDisplayMetrics());
        // A fixed 280 dp wide centered window. Unlike the timer overlay it is focusable;
        // NOT_TOUCH_MODAL still lets touches outside reach the app below.
        WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams(
                width,
                WindowManager.LayoutParams.WRAP_CONTENT,
                flag,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT
        );
        dialogParams.gravity = Gravity.CENTER;

        // If the window cannot be added, the method returns before any network session starts, so
        // the machine is never asked to accept coins with no dialog shown.
        try {
            windowManager.addView(coinDialogView, dialogParams);
        } catch (Exception e) {
            Log.e(TAG, "Gagal menambahkan coinDialogView: " + e.getMessage());
            return;
        }

        // Hit ESP32 endpoints
        startCoinSessionProcess(espIp, tablet, initCoinMinutes, initCoinPrice, tvStatus, tvCoinCount, tvPrice, tvCountdown);
    }

    /**
     * Runs the opening request on a worker thread and reports each result on the main thread. "ok"
     * starts polling; "busy" shows which other tablet holds the machine; any other status shows
     * the returned message; a non-success HTTP code or a connection error shows a failure text.
     */
    private void startCoinSessionProcess(String espIp, String tabletStr, int minutesPerCoin, int coinPrice, TextView tvStatus, TextView tvCoinCount, TextView tvPrice, TextView tvCountdown) {
        if (coinExecutor == null || coinExecutor.isShutdown()) {
            coinExecutor = Executors.newCachedThreadPool();
        }
        coinExecutor.execute(() -> {
            int tab = 1;
            // A tablet ID that is not a number falls back to 1 in the request body.
            try { tab = Integer.parseInt(tabletStr); } catch (Exception ignored) {}

            // Call /api/request-coin
            try {
                String url = "http://" + espIp + "/api/request-coin";
                Log.i(TAG, "Requesting coin session from ESP32: " + url + " for tablet " + tab);
                JSONObject reqJson = new JSONObject();
                reqJson.put("tablet_id", tab);
                RequestBody body = RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), reqJson.toString());
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();

                Response response = coinHttpClient.newCall(request).execute();
                if (response.isSuccessful() && response.body() != null) {
                    String bodyStr = response.body().string();
                    JSONObject json = new JSONObject(bodyStr);
                    String status = json.optString("status", "");
                    // Polling is started from this worker thread, and only after the machine has
                    // accepted the session, so the idle countdown does not run while connecting
                    // fails.
                    if ("ok".equals(status)) {
                        mainHandler.post(() -> {
                            if (tvStatus != null) {
                                tvStatus.setText("✅ Mesin Siap! Silakan Masukkan Koin");
                                tvStatus.setTextColor(Color.parseColor("#00FF9D"));
                            }
                        });
                        // Start polling coin status
                        startCoinPolling(espIp, minutesPerCoin, coinPrice, tvCoinCount, tvPrice, tvCountdown);
                    } else if ("busy".equals(status)) {
                        int active = json.optInt("active_tablet", 0);
                        mainHandler.post(() -> {
                            if (tvStatus != null) {
                                tvStatus.setText("⚠️ Mesin Sedang Dipakai Tablet " + active);
                                tvStatus.setTextColor(Color.parseColor("#FF0055"));
                            }
                        });
                    } else {
                        mainHandler.post(() -> {
                            if (tvStatus != null) {
                                tvStatus.setText("Gagal: " + json.optString("message", "Error") );
                                tvStatus.setTextColor(Color.parseColor("#FF0055"));
                            }
                        });
                    }
                } else {
                    mainHandler.post(() -> {
                        if (tvStatus != null) {
                            tvStatus.setText("Koneksi ESP32 Gagal (HTTP " + response.code() + ")");
                            tvStatus.setTextColor(Color.parseColor("#FF0055"));
                        }
                    });
                }
                response.close();
            } catch (Exception e) {
                Log.e(TAG, "Gagal konek ESP32 (" + espIp + "): " + e.getMessage());
                mainHandler.post(() -> {
                    if (tvStatus != null) {
                        tvStatus.setText("❌ Tidak dapat terhubung ke ESP32 (" + espIp + ")\nPastikan Wi-Fi terhubung!");
                        tvStatus.setTextColor(Color.parseColor("#FF0055"));
                    }
                });
            }
        });
    }

    /**
     * Any earlier poll is stopped before a new single-thread scheduler replaces it, so two polls
     * never update the same dialog.
     */
    private void startCoinPolling(String espIp, int minutesPerCoin, int coinPrice, TextView tvCoinCount, TextView tvPrice, TextView tvCountdown) {
        if (coinScheduler != null && !coinScheduler.isShutdown()) {
            coinScheduler.shutdownNow();
        }
        coinScheduler = Executors.newSingleThreadScheduledExecutor();

        // A one-element array gives the lambda a mutable counter. Because the machine reports a
        // running total, only a rise above the last value counts as new coins.
        final int[] lastCoins = {0};

        // Polling ESP32 status endpoint every 500ms (0.5 second)
        coinScheduler.scheduleWithFixedDelay(() -> {
            // Stops doing work once the dialog has been dismissed, since dismissal also shuts this
            // scheduler down.
            if (coinDialogView == null) return;
            try {
                String url = "http://" + espIp + "/api/status";
                Request request = new Request.Builder().url(url).get().build();
                Response response = coinHttpClient.newCall(request).execute();
                if (response.isSuccessful() && response.body() != null) {
                    String bodyStr = response.body().string();
                    JSONObject json = new JSONObject(bodyStr);
                    int coins = json.optInt("coins", 0);
                    
                    // Example with the defaults: a reported total moving from 0 to 2 plays the
                    // sound once and shows 2 coins, Rp 1000 and +12 minutes. A total that stays
                    // the same or drops changes nothing.
                    if (coins > lastCoins[0]) {
                        lastCoins[0] = coins;
                        currentCoinCount = coins;

                        // Play coin sound when a new coin is detected
                        playCoinSound();

                        mainHandler.post(() -> {
                            // Reset auto-process countdown on coin insertion, on the main thread that counts it down
                            coinIdleSecondsLeft = 10;
                            if (tvCoinCount != null) {
                                tvCoinCount.setText(String.valueOf(coins));
                            }
                            if (tvPrice != null) {
                                // The cost is computed in long, so a large price per coin times
                                // many coins cannot overflow int.
                                long cost = (long) coins * coinPrice;
                                tvPrice.setText("Rp " + cost + " • +" + (coins * minutesPerCoin) + " Menit");
                            }
                            if (tvCountdown != null) {
                                tvCountdown.setText("Auto-proses: 10s");
                            }
                        });
                    }
                }
                response.close();
            } catch (Exception ignored) {}
        }, 500, 500, TimeUnit.MILLISECONDS);

        // Start auto-process countdown timer
        coinCountdownRunnable = new Runnable() {
            @Override
            public void run() {
                // Counts down one second per run on the main thread. With no new coin it reaches 0
                // after ten runs and processes the session; each new coin puts it back to 10.
                if (coinDialogView == null) return;
                coinIdleSecondsLeft--;
                if (tvCountdown != null) {
                    tvCountdown.setText("Auto-proses: " + Math.max(0, coinIdleSecondsLeft) + "s");
                }
                if (coinIdleSecondsLeft <= 0) {
                    finishCoinDialog(espIp, minutesPerCoin, coinPrice);
                } else {
                    mainHandler.postDelayed(this, 1000);
                }
            }
        };
        // The first step runs one second after polling starts, so the label goes from 10s to 9s
        // after a full second.
        mainHandler.postDelayed(coinCountdownRunnable, 1000);
    }

    private void finishCoinDialog(String espIp, int minutesPerCoin, int coinPrice) {
        // Prevent the same coin session from being processed twice
        if (isCoinRequesting.getAndSet(true)) {
            return;
        }

        // Stop polling and counts immediately
        if (coinScheduler != null) {
            try { coinScheduler.shutdownNow(); } catch (Exception ignored) {}
            coinScheduler = null;
        }
        if (coinCountdownRunnable != null) {
            mainHandler.removeCallbacks(coinCountdownRunnable);
            coinCountdownRunnable = null;
        }

        if (coinExecutor == null || coinExecutor.isShutdown()) {
            coinExecutor = Executors.newCachedThreadPool();
        }
        coinExecutor.execute(() -> {
            // Starts from the locally counted total, which is used if the finish request fails.
            int finalCoins = currentCoinCount;
            try {
                String url = "http://" + espIp + "/api/finish-coin";
                RequestBody body = RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), "{}");
                Request request = new Request.Builder().url(url).post(body).build();
                Response response = coinHttpClient.newCall(request).execute();
                if (response.isSuccessful() && response.body() != null) {
                    JSONObject responseJson = new JSONObject(response.body().string());
                    // The machine's total wins when it is positive: local 2 and reported 3 credits
                    // 3 coins, while a reported 0, a missing field or a failed request keeps the
                    // local 2.
                    int totalCoins = responseJson.optInt("total_coins", finalCoins);
                    if (totalCoins > 0) {
                        finalCoins = totalCoins;
                    }
                }
                response.close();
            } catch (Exception ignored) {}

            int finalCoinsCount = finalCoins;
            mainHandler.post(() -> {
                // The dialog closes even when nothing is credited. Credited coins become minutes ×
                // 60 seconds through addExtraTimeSeconds: 3 coins at 6 minutes each add 1 080
                // seconds.
                dismissCoinDialog();
                if (finalCoinsCount > 0) {
                    int minutes = finalCoinsCount * minutesPerCoin;
                    addExtraTimeSeconds(minutes * 60);
                    Toast.makeText(this, "🪙 Koin Berhasil! Sisa Waktu Bertambah +" + minutes + " Menit", Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * With coins already counted it takes the full processing path; otherwise it stops the poll
     * and the countdown, tells the machine to end the session in a call whose result is ignored,
     * and closes the dialog at once.
     */
    private void cancelOrFinishCoinDialog(String espIp, int minutesPerCoin, int coinPrice) {
        // If coins were inserted, process them. Otherwise end the coin session and dismiss the dialog.
        if (currentCoinCount > 0) {
            finishCoinDialog(espIp, minutesPerCoin, coinPrice);
        } else {
            // Just close and reset
            if (coinScheduler != null) {
                try { coinScheduler.shutdownNow(); } catch (Exception ignored) {}
                coinScheduler = null;
            }
            if (coinCountdownRunnable != null) {
                mainHandler.removeCallbacks(coinCountdownRunnable);
                coinCountdownRunnable = null;
            }

            if (coinExecutor == null || coinExecutor.isShutdown()) {
                coinExecutor = Executors.newCachedThreadPool();
            }
            coinExecutor.execute(() -> {
                try {
                    String url = "http://" + espIp + "/api/finish-coin";
                    RequestBody body = RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), "{}");
                    Request request = new Request.Builder().url(url).post(body).build();
                    Response response = coinHttpClient.newCall(request).execute();
                    response.close();
                } catch (Exception ignored) {}
            });

            dismissCoinDialog();
        }
    }

    /**
     * Idempotent: each part is cleared and nulled only if present, and a window that is already
     * gone is ignored, so it is safe before showing and after finishing.
     */
    private void dismissCoinDialog() {
        if (coinCountdownRunnable != null) {
            mainHandler.removeCallbacks(coinCountdownRunnable);
            coinCountdownRunnable = null;
        }
        if (coinScheduler != null) {
            try { coinScheduler.shutdownNow(); } catch (Exception ignored) {}
            coinScheduler = null;
        }
        if (coinDialogView != null && windowManager != null) {
            try {
                windowManager.removeView(coinDialogView);
            } catch (Exception ignored) {}
            coinDialogView = null;
        }
    }

    // --- Brightness Dialog Implementation ---

    private void showBrightnessDialog() {
        // Any earlier brightness dialog is closed first, so only one such window exists.
        dismissBrightnessDialog();
        if (windowManager == null) return;

        // Build container
        brightnessView = new LinearLayout(this);
        brightnessView.setOrientation(LinearLayout.VERTICAL);
        int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
        int verticalPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        brightnessView.setPadding(paddingPx, verticalPaddingPx, paddingPx, verticalPaddingPx);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#0A0E17"));
        bg.setCornerRadius(24f);
        bg.setStroke(3, Color.parseColor("#00F0FF"));
        brightnessView.setBackground(bg);

        // Dismiss on outside touch, otherwise reset the auto-dismiss timer
        brightnessView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismissBrightnessDialog();
                return true;
            }
            resetBrightnessAutoDismiss();
            return false;
        });

        // Header row (title, percentage and close button)
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvTitle = new TextView(this);
        tvTitle.setText("🔆 KECERAHAN");
        tvTitle.setTextColor(Color.parseColor("#00F0FF"));
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvTitle.setTypeface(null, Typeface.BOLD);

        // Spacer
        View spacer = new View(this);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1f));

        TextView tvPercent = new TextView(this);
        tvPercent.setTextColor(Color.WHITE);
        tvPercent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvPercent.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);

        TextView tvClose = new TextView(this);
        tvClose.setText(" ✕ ");
        tvClose.setTextColor(Color.parseColor("#6B7C96"));
        tvClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvClose.setTypeface(null, Typeface.BOLD);
        tvClose.setPadding(12, 0, 0, 0);
        tvClose.setOnClickListener(v -> dismissBrightnessDialog());

        headerRow.addView(tvTitle);
        headerRow.addView(spacer);
        headerRow.addView(tvPercent);
        headerRow.addView(tvClose);
        brightnessView.addView(headerRow);

        // Grab current system brightness
        int currentBrightness = 128;
        try {
            // System brightness is read on the 0 to 255 scale, with 128 as the fallback if the
            // setting cannot be read.
            currentBrightness = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception ignored) {}
        
        // The slider is kept at 10 or more so the screen cannot be set fully dark: a reading of 5
        // starts the slider at 10, shown as 4%.
        int enforcedStart = Math.max(10, currentBrightness);
        // Percent is the value over 255 rounded to the nearest whole number: 128 gives 50%.
        int initialPercent = (int) Math.round(enforcedStart / 255.0 * 100);
        tvPercent.setText(initialPercent + "%");

        // Brightness slider
        SeekBar seekBar = new SeekBar(this);
        seekBar.setMax(255);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // setMin exists only from Android O on; on older versions the clamp in
            // onProgressChanged enforces the same floor of 10.
            seekBar.setMin(10);
        }
        seekBar.setProgress(enforcedStart);
        int seekBarVerticalPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        seekBar.setPadding(0, seekBarVerticalPaddingPx, 0, seekBarVerticalPaddingPx);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int enforced = Math.max(10, progress);
                int percent = (int) Math.round(enforced / 255.0 * 100);
                tvPercent.setText(percent + "%");
                // Only user drags write the setting. Programmatic setProgress calls from the
                // presets update the label here, and the preset handler applies the brightness
                // itself.
                if (fromUser) {
                    applyBrightness(enforced);
                    resetBrightnessAutoDismiss();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                resetBrightnessAutoDismiss();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                resetBrightnessAutoDismiss();
            }
        });
        brightnessView.addView(seekBar);

        // Brightness presets row (25%, 50%, 75%, 100%)
        LinearLayout presetsRow = new LinearLayout(this);
        presetsRow.setOrientation(LinearLayout.HORIZONTAL);
        presetsRow.setGravity(Gravity.CENTER);

        // Preset levels on the 0 to 255 scale; for example 191 is shown as round(74.9) = 75%.
        presetsRow.addView(createPresetButton("25%", 64, seekBar, tvPercent));
        presetsRow.addView(createPresetButton("50%", 128, seekBar, tvPercent));
        presetsRow.addView(createPresetButton("75%", 191, seekBar, tvPercent));
        presetsRow.addView(createPresetButton("100%", 255, seekBar, tvPercent));
        brightnessView.addView(presetsRow);

        // Sublabels: WRITE_SETTINGS permission warning if required
        if (!android.provider.Settings.System.canWrite(this)) {
            TextView tvWarning = new TextView(this);
            tvWarning.setText("⚠️ Ketuk di sini untuk izin ubah setelan");
            tvWarning.setTextColor(Color.parseColor("#FFB800"));
            tvWarning.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            tvWarning.setGravity(Gravity.CENTER);
            tvWarning.setPadding(0, 10, 0, 4);
            tvWarning.setOnClickListener(v -> {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(android.net.Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    try {
                        Intent fallback = new Intent(android.provider.Settings.ACTION_DISPLAY_SETTINGS);
                        fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(fallback);
                    } catch (Exception ignored) {}
                }
            });
            brightnessView.addView(tvWarning);
        }

        // system settings link
        TextView btnSystemSettings = new TextView(this);
        btnSystemSettings.setText("⚙️ Pengaturan Layar Sistem");
        btnSystemSettings.setTextColor(Color.parseColor("#6B7C96"));
        btnSystemSettings.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        btnSystemSettings.setGravity(Gravity.CENTER);
        btnSystemSettings.setPadding(0, 12, 0, 0);
        btnSystemSettings.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_DISPLAY_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                dismissBrightnessDialog();
            } catch (Exception e) {
                Toast.makeText(this, "Gagal membuka pengaturan layar: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        brightnessView.addView(btnSystemSettings);

        // Show the dialog as an overlay window
        int flag = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, getResources().getDisplayMetrics());
        WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams(
                width,
                WindowManager.LayoutParams.WRAP_CONTENT,
                flag,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT
        );
        dialogParams.gravity = Gravity.CENTER;

        try {
            windowManager.addView(brightnessView, dialogParams);
            resetBrightnessAutoDismiss();
        } catch (Exception e) {
            Log.e(TAG, "Gagal menampilkan brightness dialog: " + e.getMessage());
        }
    }

    private TextView createPresetButton(String text, int brightness, SeekBar seekBar, TextView tvPercent) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(Color.parseColor("#00F0FF"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setGravity(Gravity.CENTER);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#121826"));
        bg.setCornerRadius(12f);
        bg.setStroke(2, Color.parseColor("#00F0FF"));
        tv.setBackground(bg);

        int wPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, getResources().getDisplayMetrics());
        int hPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wPx, hPx);
        int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        lp.setMargins(marginPx, 0, marginPx, 0);
        tv.setLayoutParams(lp);

        tv.setOnClickListener(v -> {
            seekBar.setProgress(brightness);
            applyBrightness(brightness);
            int p = (int) Math.round(brightness / 255.0 * 100);
            tvPercent.setText(p + "%");
            resetBrightnessAutoDismiss();
        });
        return tv;
    }

    /**
     * Without the write permission it shows a message, opens the permission page and writes
     * nothing; every call repeats this while the permission is still missing.
     */
    private void applyBrightness(int brightnessValue) {
        if (!android.provider.Settings.System.canWrite(this)) {
            Toast.makeText(this, "Izin ubah pengaturan sistem belum aktif", Toast.LENGTH_SHORT).show();
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(android.net.Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                try {
                    Intent fallback = new Intent(android.provider.Settings.ACTION_DISPLAY_SETTINGS);
                    fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(fallback);
                } catch (Exception ignored) {}
            }
            return;
        }

        try {
            // Ensure screen is NOT in auto brightness (makes slider controllable manually)
            android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            
            // Set physical screen light
            android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS,
                    brightnessValue);
        } catch (Exception e) {
            Log.e(TAG, "Gagal mengubah kecerahan layar: " + e.getMessage());
        }
    }

    /**
     * Closes the dialog after 8 seconds with no interaction. Each call removes the pending close
     * and posts a new one, so any touch, drag or preset tap restarts the full 8 seconds.
     */
    private void resetBrightnessAutoDismiss() {
        if (mainHandler == null) return;
        if (autoDismissBrightnessRunnable != null) {
            mainHandler.removeCallbacks(autoDismissBrightnessRunnable);
        }
        autoDismissBrightnessRunnable = this::dismissBrightnessDialog;
        mainHandler.postDelayed(autoDismissBrightnessRunnable, 8000);
    }

    /**
     * Safe to call repeatedly; it is also used when the overlay hides and during teardown.
     */
    private void dismissBrightnessDialog() {
        if (mainHandler != null && autoDismissBrightnessRunnable != null) {
            mainHandler.removeCallbacks(autoDismissBrightnessRunnable);
            autoDismissBrightnessRunnable = null;
        }
        if (brightnessView != null && windowManager != null) {
            try {
                windowManager.removeView(brightnessView);
            } catch (Exception ignored) {}
            brightnessView = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        updateFloatingVisibility();

        // Checked before any intent extras are read, because a restart delivers no intent at all.
        if (intent == null || "ACTION_REVIVE".equals(intent.getAction())) {
            Log.i(TAG, "onStartCommand: Dipulihkan. Memeriksa sesi tersimpan...");
            android.content.SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            boolean isActive = prefs.getBoolean(KEY_IS_SESSION_ACTIVE, false);
            long endTimeMs = prefs.getLong(KEY_SESSION_END_TIME_MS, 0);
            appMode = prefs.getString("APP_MODE", "session");
            updateCoinButtonVisibility();
            long now = System.currentTimeMillis();

            if (isActive && endTimeMs > now) {
                int remainingSecs = (int) Math.ceil((endTimeMs - now) / 1000.0);
                Log.i(TAG, "onStartCommand: ✅ Berhasil memulihkan sesi setelah iklan game! Sisa waktu: " + remainingSecs + "s");
                startCountDown(remainingSecs);
                updateFloatingVisibility();
                ensureFloatingAttachedAndVisible();
                return START_STICKY;
            } else if (isActive && endTimeMs <= now) {
                Log.i(TAG, "onStartCommand: Sesi telah habis saat aplikasi berada di latar belakang. Menghentikan...");
                terminateGamesAndReturnToMain();
                return START_NOT_STICKY;
            }
            return START_STICKY;
        }

        String action = intent.getAction();
        // Teardown runs on the main thread because it removes views. When teardown is already
        // under way, the service only stops itself.
        if ("STOP".equals(action)) {
            Log.i(TAG, "onStartCommand: Received STOP action -> terminating games & returning to main.");
            if (!isTerminating.get()) {
                mainHandler.post(this::terminateGamesAndReturnToMain);
            } else {
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        // Non-blank extras replace the stored configuration for this running instance only;
        // nothing here writes them back to preferences.
        if (intent.hasExtra("PC_SERVER_IP")) {
            String ip = intent.getStringExtra("PC_SERVER_IP");
            if (ip != null && !ip.trim().isEmpty()) {
                pcServerIp = ip.trim();
            }
        }
        if (intent.hasExtra("TABLET_ID")) {
            String id = intent.getStringExtra("TABLET_ID");
            if (id != null && !id.trim().isEmpty()) {
                tabletId = id.trim();
            }
        }
        if (intent.hasExtra("APP_MODE")) {
            String mode = intent.getStringExtra("APP_MODE");
            if (mode != null && !mode.trim().isEmpty()) {
                appMode = mode.trim();
                updateCoinButtonVisibility();
            }
        }

        // UPDATE_TIME sets an absolute remaining time, while ADD_TIME adds to the current one
        // (negative values shorten it); both return before the plain duration handling below.
        if ("UPDATE_TIME".equals(action)) {
            int durationSeconds = intent.getIntExtra("DURATION_SECONDS", 0);
            updateTimerSeconds(durationSeconds);
            return START_STICKY;
        } else if ("ADD_TIME".equals(action)) {
            int addedSeconds = intent.getIntExtra("ADDED_SECONDS", 0);
            addExtraTimeSeconds(addedSeconds);
            return START_STICKY;
        }

        // A plain duration restarts the countdown unless one is running within 3 seconds of it:
        // with 600 s left, 598 is ignored (diff 2), while 590 restarts the countdown (diff 10).
        if (intent.hasExtra("DURATION_SECONDS")) {
            int durationSeconds = intent.getIntExtra("DURATION_SECONDS", 0);
            int diff = Math.abs(durationSeconds - currentSecondsLeft);
            // Mencegah double timer jika selisihnya kecil (<= 3 detik)
            if (countDownTimer == null || diff > 3) {
                startCountDown(durationSeconds);
            }
        } else if (countDownTimer == null && !"STOP".equals(action)) {
            android.content.SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            boolean isActive = prefs.getBoolean(KEY_IS_SESSION_ACTIVE, false);
            long endTimeMs = prefs.getLong(KEY_SESSION_END_TIME_MS, 0);
            long now = System.currentTimeMillis();
            if (isActive && endTimeMs > now) {
                int remainingSecs = (int) Math.ceil((endTimeMs - now) / 1000.0);
                Log.i(TAG, "onStartCommand: Memulihkan countdown timer yang hilang: " + remainingSecs + "s");
                startCountDown(remainingSecs);
                ensureFloatingAttachedAndVisible();
            }
        }

        return START_STICKY;
    }

    /**
     * Posted to the main thread, where the countdown and views live, and ignored once teardown has
     * begun. After startCountDown has persisted the session and set the alarm, this writes them
     * again from a fresh time and also stores EXTENDED_END_TIME.
     */
    public void updateTimerSeconds(int newSeconds) {
        mainHandler.post(() -> {
            if (isTerminating.get()) return;
            Log.i(TAG, "updateTimerSeconds: updating timer to " + newSeconds + "s.");
            startCountDown(newSeconds);
            updateTimerDisplay(newSeconds);
            try {
                long targetEnd = System.currentTimeMillis() + (newSeconds * 1000L);
                sessionTargetEndTimeMs = targetEnd;
                scheduleAlarmWatchdog(targetEnd);
                saveSessionToPrefs(targetEnd, newSeconds, true);
                android.content.SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                prefs.edit().putLong("EXTENDED_END_TIME", targetEnd).apply();
            } catch (Exception ignored) {}
        });
    }

    /**
     * Adds to the latest tick value and clamps at 0: 300 s left plus 360 gives 660, while 300
     * minus 400 gives 0, which starts a zero-length countdown that finishes at once and ends the
     * session.
     */
    public void addExtraTimeSeconds(int extraSeconds) {
        mainHandler.post(() -> {
            if (isTerminating.get()) return;
            int newTotalSeconds = currentSecondsLeft + extraSeconds;
            if (newTotalSeconds < 0) {
                newTotalSeconds = 0;
            }
            Log.i(TAG, "addExtraTimeSeconds: extending timer by " + extraSeconds + "s -> new total: " + newTotalSeconds + "s.");
            startCountDown(newTotalSeconds);
            updateTimerDisplay(newTotalSeconds);
            try {
                long targetEnd = System.currentTimeMillis() + (newTotalSeconds * 1000L);
                sessionTargetEndTimeMs = targetEnd;
                scheduleAlarmWatchdog(targetEnd);
                saveSessionToPrefs(targetEnd, newTotalSeconds, true);
                android.content.SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                prefs.edit().putLong("EXTENDED_END_TIME", targetEnd).apply();
                FloatingBridge.flagTimeExtended(extraSeconds, targetEnd);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Splits seconds into hours, minutes and seconds: 3725 becomes 01:02:05. The notification is
     * refreshed only on whole minutes or within the last 10 seconds, which limits notify calls to
     * about once a minute.
     */
    private void updateTimerDisplay(int totalSeconds) {
        int h = totalSeconds / 3600;
        int m = (totalSeconds % 3600) / 60;
        int s = totalSeconds % 60;
        String formattedTime = String.format("%02d:%02d:%02d", h, m, s);
        if (tvTimer != null) {
            tvTimer.setText(formattedTime);
        }

        if (s == 0 || totalSeconds <= 10) {
            updateNotification("Sisa Waktu: " + formattedTime);
        }

        // Above 10 seconds the normal colors are set again, so a session extended out of the
        // warning range no longer shows as expiring.
        if (totalSeconds > 10) {
            if (containerBg != null) {
                containerBg.setColor(Color.parseColor("#0A0E17"));
                containerBg.setStroke(3, Color.parseColor("#00F0FF"));
            }
            if (tvTimer != null) {
                tvTimer.setTextColor(Color.parseColor("#00F0FF"));
            }
        }
    }

    /**
     * Every start, restart or extension goes through here. The order matters: clear the teardown
     * flag, stop the old timer, alarm, wake lock and players, take the wake lock again, reset the
     * alarm latches, then persist the new end time and schedule its alarm before the new timer
     * starts.
     */
    private void startCountDown(int seconds) {
        isTerminating.set(false);
        FloatingBridge.autoEnableAccessibilityService(this);
        // stopTimer also releases the wake lock and cancels the alarm, which is why both are set
        // up again below it, not before it.
        stopTimer();
        acquireWakeLock();
        hasPlayedAlarm60 = false;
        hasPlayedAlarm10 = false;
        currentSecondsLeft = seconds;
        updateTimerDisplay(seconds);

        long now = System.currentTimeMillis();
        // Multiplying in long keeps long sessions from overflowing int milliseconds.
        long durationMillis = seconds * 1000L;
        sessionTargetEndTimeMs = now + durationMillis;

        // Tanamkan waktu target berakhir sistem ke persistence SharedPreferences segera
        saveSessionToPrefs(sessionTargetEndTimeMs, seconds, true);
        // Jadwalkan Alarm watchdog hardware AlarmManager sebagai fail-safe terhadap mesin tidur/deep doze
        scheduleAlarmWatchdog(sessionTargetEndTimeMs);

        // The CountDownTimer serves only as a one-second clock whose length is the whole duration.
        // Each tick works out the remaining time from the wall-clock end, so delayed ticks do not
        // add up to drift.
        countDownTimer = new CountDownTimer(durationMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Hitung sisa detik dari selisih waktu target dengan jam sistem
                long now = System.currentTimeMillis();
                long remainingMillis = sessionTargetEndTimeMs - now;
                // Rounded up and kept at 0 or more: 59 400 ms left shows 60 s, which keeps the
                // display from reaching zero before the end.
                currentSecondsLeft = Math.max(0, (int) Math.ceil(remainingMillis / 1000.0));
                updateTimerDisplay(currentSecondsLeft);
                // Periodic persistence mirroring every tick
                updatePersistedRemaining(currentSecondsLeft);

                // Each tick re-attaches and shows the overlay whenever the main screen is not on
                // top, so if the window is lost, for example while a game runs, it comes back
                // within a second.
                if (!MainActivity.isForeground) {
                    ensureFloatingAttachedAndVisible();
                }

                // The one-minute alarm plays once for any tick from 60 down to 11 seconds. A
                // countdown that starts at 10 seconds or less skips it and plays only the
                // ten-second alarm.
                if (currentSecondsLeft <= 60 && currentSecondsLeft > 10 && !hasPlayedAlarm60) {
                    hasPlayedAlarm60 = true;
                    playAlarm60Sound();
                }

                // In the last 10 seconds the box switches to warning colors on every tick, and the
                // ten-second sound plays once.
                if (currentSecondsLeft <= 10 && currentSecondsLeft > 0) {
                    if (containerBg != null) {
                        containerBg.setColor(Color.parseColor("#2A0A0A"));
                        containerBg.setStroke(3, Color.parseColor("#FF0055"));
                    }
                    if (tvTimer != null) {
                        tvTimer.setTextColor(Color.parseColor("#FF0055"));
                    }

                    if (!hasPlayedAlarm10) {
                        hasPlayedAlarm10 = true;
                        playAlarm10Sound();
                    }
                }
            }

            @Override
            public void onFinish() {
                // Clears the alarm, the wake lock and the stored session before teardown, so a
                // process restart does not resume a session that has just ended.
                currentSecondsLeft = 0;

                cancelAlarmWatchdog();
                releaseWakeLock();
                saveSessionToPrefs(0, 0, false);

                if (tvTimer != null) {
                    tvTimer.setText("00:00:00");
                }

                terminateGamesAndReturnToMain();
            }
        }.start();

        // Called on every countdown start, but the isRunning guard inside lets only the first call
        // in a session start the workers.
        startPcCommunicationLoop();
    }

    /**
     * synchronized together with the isRunning check makes sure only one pair of workers runs.
     * Teardown sets the flag false, so the next session's first countdown starts a new pair.
     */
    private synchronized void startPcCommunicationLoop() {
        if (isRunning) return;
        isRunning = true;

        if (netExecutor == null || netExecutor.isShutdown()) {
            netExecutor = Executors.newCachedThreadPool();
        }

        // The 22 second read timeout is longer than the 15 second long-poll wait asked of the
        // server, so a normal empty poll ends before the client gives up.
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(6, TimeUnit.SECONDS)
                    .readTimeout(22, TimeUnit.SECONDS)
                    .writeTimeout(6, TimeUnit.SECONDS)
                    .build();
        }

        netExecutor.execute(this::runLongPollWorker);
        netExecutor.execute(this::runHeartbeatWorker);
    }

    /**
     * Holds one long-poll request open at a time and runs any returned command. An empty response
     * starts the next poll at once; an error waits 2 seconds first; an interrupt from shutdownNow
     * ends the loop.
     */
    private void runLongPollWorker() {
        Log.i(TAG, "Native PC long-poll worker started for tablet ID: " + tabletId + ", server: " + pcServerIp);
        while (isRunning) {
            // The server address is read again on every pass, so an address set later by an intent
            // takes effect without restarting the worker.
            String ip = pcServerIp != null ? pcServerIp : "";
            ip = ip.replaceAll("^https?://", "").trim();
            if (!ip.isEmpty()) {
                Response response = null;
                try {
                    String tId = tabletId != null && !tabletId.isEmpty() ? tabletId : "1";
                    String url = "http://" + ip + "/api/tablet/poll-command?tablet_id=" + tId + "&timeout=15";
                    Request request = new Request.Builder().url(url).get().build();
                    response = httpClient.newCall(request).execute();
                    if (response.isSuccessful() && response.body() != null) {
                        String json = response.body().string();
                        JSONObject obj = new JSONObject(json);
                        boolean hasCommand = obj.optBoolean("has_command", false);
                        if (hasCommand) {
                            JSONObject command = obj.optJSONObject("command");
                            if (command != null) {
                                handlePcCommand(command);
                            }
                        }
                    }
                } catch (Exception e) {
                    try { Thread.sleep(2000); } catch (InterruptedException ignored) { break; }
                } finally {
                    if (response != null) {
                        try { response.close(); } catch (Exception ignored) {}
                    }
                }
            } else {
                try { Thread.sleep(3000); } catch (InterruptedException ignored) { break; }
            }
        }
        Log.i(TAG, "Native PC long-poll worker stopped.");
    }

    /**
     * Reports status every 3 seconds, whatever the outcome, and runs any command the server
     * attaches to its reply. Errors are ignored and the next beat is tried after the usual pause.
     */
    private void runHeartbeatWorker() {
        while (isRunning) {
            String ip = pcServerIp != null ? pcServerIp : "";
            ip = ip.replaceAll("^https?://", "").trim();
            if (!ip.isEmpty()) {
                Response response = null;
                try {
                    String tId = tabletId != null && !tabletId.isEmpty() ? tabletId : "1";
                    String url = "http://" + ip + "/api/tablet/heartbeat";
                    JSONObject payload = new JSONObject();
                    payload.put("tablet_id", tId);
                    payload.put("battery", getBatteryLevel());
                    payload.put("is_charging", isBatteryCharging());
                    // Always sent as true, since this worker runs only while a session's loops are
                    // on.
                    payload.put("is_playing", true);
                    payload.put("remaining_seconds", currentSecondsLeft);
                    payload.put("device_name", "Tablet #" + tId);

                    RequestBody body = RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), payload.toString());
                    Request request = new Request.Builder().url(url).post(body).build();

                    response = httpClient.newCall(request).execute();
                    if (response.isSuccessful() && response.body() != null) {
                        String json = response.body().string();
                        JSONObject obj = new JSONObject(json);
                        // A present, non-null pending_command is handled the same way as one
                        // delivered by the long-poll.
                        if (obj.has("pending_command") && !obj.isNull("pending_command")) {
                            JSONObject command = obj.getJSONObject("pending_command");
                            handlePcCommand(command);
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    if (response != null) {
                        try { response.close(); } catch (Exception ignored) {}
                    }
                }
            }
            try { Thread.sleep(3000); } catch (InterruptedException ignored) { break; }
        }
    }

    /**
     * Runs on a worker thread, so timer changes are posted to the main thread. Each known command
     * is acknowledged before it is carried out; ADD_TIME with no minutes field adds 15 minutes,
     * and any other action is ignored without an acknowledgement.
     */
    private void handlePcCommand(JSONObject cmd) {
        if (cmd == null) return;
        String action = cmd.optString("action", "").trim().toUpperCase();
        String cmdId = cmd.optString("cmd_id", "");

        Log.i(TAG, "Floating HUD received PC Command: action=" + action + ", cmdId=" + cmdId);

        if ("STOP".equals(action)) {
            sendAck(cmdId, true, "Sesi berhasil diakhiri dari PC saat di dalam game.");
            mainHandler.post(this::terminateGamesAndReturnToMain);
        } else if ("ADD_TIME".equals(action)) {
            int minutes = cmd.optInt("minutes", 15);
            int extraSeconds = minutes * 60;
            sendAck(cmdId, true, "Waktu +" + minutes + " menit ditambahkan saat di dalam game.");
            mainHandler.post(() -> extendTimer(extraSeconds));
        }
    }

    /**
     * Nothing is sent when no server, no command ID or no running executor is available. The
     * request runs on the shared executor, and its response is only closed.
     */
    private void sendAck(String cmdId, boolean success, String message) {
        String ip = pcServerIp != null ? pcServerIp : "";
        ip = ip.replaceAll("^https?://", "").trim();
        if (ip.isEmpty() || cmdId == null || cmdId.isEmpty() || netExecutor == null || netExecutor.isShutdown()) return;
        final String finalIp = ip;
        netExecutor.execute(() -> {
            Response response = null;
            try {
                String tId = tabletId != null && !tabletId.isEmpty() ? tabletId : "1";
                String url = "http://" + finalIp + "/api/tablet/command-ack";
                JSONObject payload = new JSONObject();
                payload.put("tablet_id", tId);
                payload.put("cmd_id", cmdId);
                payload.put("success", success);
                payload.put("message", message);
                RequestBody body = RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), payload.toString());
                Request request = new Request.Builder().url(url).post(body).build();
                response = httpClient.newCall(request).execute();
            } catch (Exception ignored) {
            } finally {
                if (response != null) {
                    try { response.close(); } catch (Exception ignored) {}
                }
            }
        });
    }

    /**
     * Restarts the countdown at the latest tick value plus the extra seconds; startCountDown
     * persists the session and moves the alarm. It additionally records EXTENDED_END_TIME and
     * reports the extension through FloatingBridge.
     */
    private void extendTimer(int extraSeconds) {
        int totalSeconds = currentSecondsLeft + extraSeconds;
        startCountDown(totalSeconds);
        try {
            long targetEnd = System.currentTimeMillis() + (totalSeconds * 1000L);
            android.content.SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            prefs.edit().putLong("EXTENDED_END_TIME", targetEnd).apply();
            FloatingBridge.flagTimeExtended(extraSeconds, targetEnd);
        } catch (Exception ignored) {}
    }

    public void terminateGamesAndReturnToMain() {
        // Clear singleton
        if (instance == this) {
            instance = null;
        }

        // compareAndSet lets only the first of the timer, alarm, intent and PC server paths run
        // the teardown below.
        if (!isTerminating.compareAndSet(false, true)) {
            Log.i(TAG, "terminateGamesAndReturnToMain: Already terminating or terminated, skipping.");
            return;
        }
        Log.i(TAG, "terminateGamesAndReturnToMain: Stopping timer, terminating background games, returning to MainActivity.");

        // Clearing isRunning makes both network workers leave their loops after their current
        // request or sleep.
        isRunning = false;
        cancelAlarmWatchdog();
        releaseWakeLock();
        stopTimer();
        
        // Hapus status sesi di SharedPreferences secara permanen
        saveSessionToPrefs(0, 0, false);
        try {
            android.content.SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            prefs.edit().remove("EXTENDED_END_TIME").apply();
        } catch (Exception ignored) {}
        
        dismissBrightnessDialog();

        // The overlay is hidden and removed, and the field is nulled, so later visibility updates
        // and re-attach attempts find no view and do nothing.
        if (floatingView != null && windowManager != null) {
            try {
                floatingView.setVisibility(View.GONE);
                windowManager.removeView(floatingView);
            } catch (Exception ignored) {
            }
            floatingView = null;
        }

        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {
        }

        // Brings MainActivity to the front with a stop action, a force flag and the caller token,
        // clearing anything stacked above it in its task.
        try {
            Intent intent = new Intent(FloatingTimerService.this, MainActivity.class);
            intent.setAction("ACTION_STOP_SESSION");
            intent.putExtra("FORCE_STOP", true);
            intent.putExtra(MainActivity.EXTRA_CALLER_TOKEN, MainActivity.CALLER_TOKEN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error starting MainActivity: " + e.getMessage());
        }

        FloatingBridge.flagSessionStopped();

        try {
            String myPackageName = getPackageName();
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminComponent = new ComponentName(this, AdminReceiver.class);
            
            // Lock-task packages can be set only when this app is the device owner; otherwise this
            // step is skipped.
            if (dpm != null && dpm.isDeviceOwnerApp(myPackageName)) {
                dpm.setLockTaskPackages(adminComponent, new String[]{myPackageName});
            }
            
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.AppTask> appTasks = am.getAppTasks();
                if (appTasks != null) {
                    // Any task returned here whose base component belongs to another package has
                    // that package's background processes killed and the task itself removed;
                    // tasks of this app are kept.
                    for (ActivityManager.AppTask task : appTasks) {
                        try {
                            ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
                            if (taskInfo != null && taskInfo.baseIntent != null) {
                                ComponentName componentName = taskInfo.baseIntent.getComponent();
                                if (componentName != null && !componentName.getPackageName().equals(myPackageName)) {
                                    am.killBackgroundProcesses(componentName.getPackageName());
                                    task.finishAndRemoveTask();
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                }
                AdminCommandReceiver.killBackgroundApps(this, am);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error closing background apps on finish: " + e.getMessage());
        }

        // The service stops itself last, after the UI has been sent to MainActivity.
        stopSelf();
    }

    /**
     * Registering a null receiver returns the sticky battery intent. The level is scaled to a
     * percentage, so level 45 of scale 100 gives 45; missing or invalid data reports 100.
     */
    private int getBatteryLevel() {
        try {
            Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent != null) {
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (level >= 0 && scale > 0) {
                    return (int) ((level / (float) scale) * 100);
                }
            }
        } catch (Exception ignored) {}
        return 100;
    }

    /**
     * Reports true both while charging and when full; any error or missing data reports false.
     */
    private boolean isBatteryCharging() {
        try {
            Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent != null) {
                int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                return status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Each player is stopped if playing and always released in finally, then nulled, so
     * initMediaPlayers creates it again on next use.
     */
    private void stopAudio() {
        if (mediaPlayer60 != null) {
            try {
                if (mediaPlayer60.isPlaying()) {
                    mediaPlayer60.stop();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error stopping mediaPlayer60: " + e.getMessage());
            } finally {
                mediaPlayer60.release();
                mediaPlayer60 = null;
            }
        }
        if (mediaPlayer10 != null) {
            try {
                if (mediaPlayer10.isPlaying()) {
                    mediaPlayer10.stop();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error stopping mediaPlayer10: " + e.getMessage());
            } finally {
                mediaPlayer10.release();
                mediaPlayer10 = null;
            }
        }
        if (mediaPlayerCoin != null) {
            try {
                if (mediaPlayerCoin.isPlaying()) {
                    mediaPlayerCoin.stop();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error stopping mediaPlayerCoin: " + e.getMessage());
            } finally {
                mediaPlayerCoin.release();
                mediaPlayerCoin = null;
            }
        }
    }

    /**
     * Cancels the alarm and the wake lock along with the timer and the audio; startCountDown
     * depends on this full reset before it sets everything up again.
     */
    private void stopTimer() {
        cancelAlarmWatchdog();
        releaseWakeLock();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        stopAudio();
    }

    /**
     * Stops the network loops, the coin session and both executors before the timer, then removes
     * the notification, the brightness dialog and the overlay. This also covers a shutdown that
     * did not go through terminateGamesAndReturnToMain.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
        isRunning = false;
        dismissCoinDialog();
        if (coinExecutor != null) {
            try { coinExecutor.shutdownNow(); } catch (Exception ignored) {}
            coinExecutor = null;
        }
        if (netExecutor != null) {
            try {
                netExecutor.shutdownNow();
            } catch (Exception ignored) {
            }
            netExecutor = null;
        }
        stopTimer();
        
        // Stop foreground to cancel notification
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {
        }
        
        dismissBrightnessDialog();
        if (floatingView != null && windowManager != null) {
            try {
                windowManager.removeView(floatingView);
            } catch (Exception e) {
            }
            floatingView = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
