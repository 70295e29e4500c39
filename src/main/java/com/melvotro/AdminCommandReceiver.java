/*
 * Handles two broadcast commands. DISABLE_ADMIN drops this app's device-owner and device-admin
 * status through DevicePolicyManager and reports the outcome in a toast. FORCE_STOP ends a timed
 * session: it sends STOP to FloatingTimerService, resets the session values in that service's
 * shared preferences, and marks the session stopped in FloatingBridge. It then brings MainActivity
 * forward with the per-process caller token and, when this app is device owner, limits lock task
 * to this package before killing other apps' background processes. Each FORCE_STOP step has its
 * own try block, so one failing step does not skip the steps after it.
 */
package com.melvotro;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

public class AdminCommandReceiver extends BroadcastReceiver {
    private static final String TAG = "AdminCommandReceiver";
    public static final String ACTION_DISABLE_ADMIN = "com.melvotro.ACTION_DISABLE_ADMIN";
    public static final String ACTION_FORCE_STOP = "com.melvotro.ACTION_FORCE_STOP";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored before getAction, so every later branch can rely on a non-null
        // intent.
        if (intent == null) return;
        
        String action = intent.getAction();
        Log.i(TAG, "Menerima broadcast action: " + action);
        
        if (ACTION_DISABLE_ADMIN.equals(action)) {
            try {
                // If the service lookup returns null, the branch does nothing and shows no toast.
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName adminReceiver = new ComponentName(context, AdminReceiver.class);
                
                if (devicePolicyManager != null) {
                    boolean isOwner = devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
                    boolean isAdmin = devicePolicyManager.isAdminActive(adminReceiver);
                    
                    // The owner and admin checks are independent, so an app that is admin but not
                    // owner still has its admin removed, and the owner is cleared before the admin
                    // is removed.
                    if (isOwner) {
                        Log.i(TAG, "Mencabut status Device Owner com.melvotro...");
                        devicePolicyManager.clearDeviceOwnerApp(context.getPackageName());
                    }
                    
                    if (isAdmin) {
                        Log.i(TAG, "Mencabut status Device Admin com.melvotro...");
                        devicePolicyManager.removeActiveAdmin(adminReceiver);
                    }
                    
                    Log.i(TAG, "Status Device Owner & Admin berhasil dicabut.");
                    Toast.makeText(context, "Status Device Owner & Admin MelvoTro Berhasil Dilepas!", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Any failure is logged with its stack trace and also shown to the user in the
                // toast text.
                Log.e(TAG, "Gagal mencabut status Device Admin/Owner: " + e.getMessage(), e);
                Toast.makeText(context, "Gagal melepas admin: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (ACTION_FORCE_STOP.equals(action)) {
            Log.i(TAG, "Menerima broadcast ACTION_FORCE_STOP (Waktu Habis / Fail-Safe Hardware Alarm)...");
            
            // 1. Tutup FloatingTimerService secara mutlak
            try {
                Intent stopIntent = new Intent(context, FloatingTimerService.class);
                stopIntent.setAction("STOP");
                // From Android O onward a service started from the background must be started with
                // startForegroundService, so the SDK check picks the allowed call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(stopIntent);
                } else {
                    context.startService(stopIntent);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error starting FloatingTimerService STOP: " + ex.getMessage());
            }
            
            // 2. Hapus persistent session storage / sharedPrefs
            try {
                // Marks the session inactive, zeroes the remaining seconds and the end time, and
                // removes EXTENDED_END_TIME. apply writes asynchronously, and any failure here is
                // swallowed silently.
                context.getSharedPreferences(FloatingTimerService.PREF_NAME, Context.MODE_PRIVATE).edit()
                        .putBoolean(FloatingTimerService.KEY_IS_SESSION_ACTIVE, false)
                        .putInt(FloatingTimerService.KEY_REMAINING_SECONDS, 0)
                        .putLong(FloatingTimerService.KEY_SESSION_END_TIME_MS, 0L)
                        .remove("EXTENDED_END_TIME")
                        .apply();
            } catch (Exception ex) {}

            // 3. Tandai static flag sesi dihentikan
            FloatingBridge.flagSessionStopped();

            // 4. Bawa aplikasi utama ke foreground (MainActivity)
            try {
                // The caller token lets MainActivity.handleAdminIntent accept this intent. There,
                // either the action or the FORCE_STOP extra alone triggers the stop branch.
                // NEW_TASK is required because a receiver context is not an activity. SINGLE_TOP
                // with CLEAR_TOP sends the intent to an existing instance through onNewIntent.
                Intent bringIntent = new Intent(context, MainActivity.class);
                bringIntent.setAction("ACTION_STOP_SESSION");
                bringIntent.putExtra("FORCE_STOP", true);
                bringIntent.putExtra(MainActivity.EXTRA_CALLER_TOKEN, MainActivity.CALLER_TOKEN);
                bringIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(bringIntent);
            } catch (Exception ex) {
                Log.e(TAG, "Error starting MainActivity from AdminCommandReceiver: " + ex.getMessage());
            }

            // 5. Matikan aplikasi latar belakang, masukkan ke barisan kunci tugas tag Kiosk Mode (LockTask)
            try {
                String myPkg = context.getPackageName();
                DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName adminReceiver = new ComponentName(context, AdminReceiver.class);
                // setLockTaskPackages is called only when this app is device owner, and it leaves
                // this package as the only lock-task package.
                if (dpm != null && dpm.isDeviceOwnerApp(myPkg)) {
                    dpm.setLockTaskPackages(adminReceiver, new String[]{myPkg});
                }

                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    List<ActivityManager.AppTask> recents = am.getAppTasks();
                    if (recents != null) {
                        for (ActivityManager.AppTask task : recents) {
                            // Each task is wrapped in its own try, so one task that fails to
                            // report or finish does not stop the loop.
                            try {
                                ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
                                if (taskInfo != null && taskInfo.baseIntent != null) {
                                    ComponentName cm = taskInfo.baseIntent.getComponent();
                                    // A task is removed only when its base component belongs to
                                    // another package, and this app's own tasks are left in place.
                                    if (cm != null && !cm.getPackageName().equals(myPkg)) {
                                        am.killBackgroundProcesses(cm.getPackageName());
                                        task.finishAndRemoveTask();
                                    }
                                }
                            } catch (Exception e) {
                                // Abaikan task yang gagal diproses
                            }
                        }
                    }
                    // Runs whether or not the task loop found anything, reaching other apps
                    // through the launcher query instead.
                    killBackgroundApps(context, am);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error force stopping background apps in AdminCommandReceiver: " + ex.getMessage());
            }
        }
    }

    // getAppTasks() hanya memuat task aplikasi ini sendiri, jadi aplikasi lain (game) dicari lewat daftar launcher
    static void killBackgroundApps(Context context, ActivityManager am) {
        // Every activity that resolves for MAIN plus LAUNCHER is visited. A package with two
        // launcher activities is therefore passed to killBackgroundProcesses twice, and this app's
        // own package is always skipped.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (!info.activityInfo.packageName.equals(context.getPackageName())) {
                am.killBackgroundProcesses(info.activityInfo.packageName);
            }
        }
    }
}
