/*
 * React Native host activity for the MelvoTro JS component that keeps itself in kiosk form. On
 * every create and resume it hides the system bars again, calls startLockTask, and asks
 * FloatingBridge to re-enable the accessibility service. Pause and destroy clear the foreground
 * flag it shares with FloatingTimerService. Intents arriving at create or through onNewIntent are
 * checked against a random per-process token before anything is done, so AdminCommandReceiver,
 * which sends that token, can disable admin or stop a session. Admin status is removed directly
 * and requested through the system add-admin screen.
 */
package com.melvotro;

import android.os.Bundle;
import android.view.View;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
  /**
   * volatile so other threads see the latest lifecycle value. It is true from onCreate or onResume
   * until onPause or onDestroy.
   */
  public static volatile boolean isForeground = false;
  // Token acak per proses: hanya komponen aplikasi ini sendiri yang bisa mengirim perintah admin/stop
  static final String EXTRA_CALLER_TOKEN = "CALLER_TOKEN";
  /**
   * A new UUID is made on every process start, so an intent built with an earlier process's token
   * fails the check and is ignored.
   */
  static final String CALLER_TOKEN = java.util.UUID.randomUUID().toString();
  @Override
  protected String getMainComponentName() {
    return "MelvoTro";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    isForeground = true;
    FloatingTimerService.setMainActivityForeground(true);
    hideSystemUI();
    enableKioskMode();
    FloatingBridge.autoEnableAccessibilityService(this);
    // Handles the launching intent here; intents delivered later arrive through onNewIntent
    // instead.
    handleAdminIntent(getIntent());
  }

  @Override
  protected void onResume() {
    super.onResume();
    isForeground = true;
    FloatingTimerService.setMainActivityForeground(true);
    hideSystemUI();
    enableKioskMode();
    // Jaga agar aksesibilitas tetap menyala
    FloatingBridge.autoEnableAccessibilityService(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    isForeground = false;
    FloatingTimerService.setMainActivityForeground(false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    isForeground = false;
    FloatingTimerService.setMainActivityForeground(false);
  }

  @Override
  public void onNewIntent(android.content.Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this newest intent instead of the one that
    // created the activity.
    setIntent(intent);
    handleAdminIntent(intent);
  }

  private void handleAdminIntent(android.content.Intent intent) {
    // Returns early for a null intent and for a missing or mismatched token, so nothing below runs
    // for outside callers.
    if (intent == null || !CALLER_TOKEN.equals(intent.getStringExtra(EXTRA_CALLER_TOKEN))) return;
    String action = intent.getAction();
    if (AdminCommandReceiver.ACTION_DISABLE_ADMIN.equals(action)) {
      disableAdmin();
      // The action is cleared on the intent object that getIntent returns, so handling the same
      // intent again finds nothing to do.
      intent.setAction(null);
    } else if ("ACTION_STOP_SESSION".equals(action) || intent.getBooleanExtra("FORCE_STOP", false)) {
      intent.setAction(null);
      intent.removeExtra("FORCE_STOP");
      hideSystemUI();
      enableKioskMode();
      FloatingBridge.flagSessionStopped();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Bars can be shown while focus is elsewhere, so the flags are reapplied each time focus
    // returns.
    if (hasFocus) {
      hideSystemUI();
    }
  }

  public void enableKioskMode() {
    try {
      // Any exception is printed and not rethrown, so lifecycle callbacks that call this keep
      // running.
      startLockTask();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void disableKioskMode() {
    try {
      stopLockTask();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void disableAdmin() {
        android.app.admin.DevicePolicyManager devicePolicyManager = (android.app.admin.DevicePolicyManager) getSystemService(android.content.Context.DEVICE_POLICY_SERVICE);
        android.content.ComponentName adminReceiver = new android.content.ComponentName(this, AdminReceiver.class);

        if (devicePolicyManager != null) {
            // Owner and admin are checked separately, so each is removed only if held. The success
            // toast appears whenever neither call throws.
            try {
                // Cek apakah aplikasi ini adalah Device Owner
                if (devicePolicyManager.isDeviceOwnerApp(getPackageName())) {
                    devicePolicyManager.clearDeviceOwnerApp(getPackageName());
                }
                
                // Cek apakah aplikasi aktif sebagai Device Admin
                if (devicePolicyManager.isAdminActive(adminReceiver)) {
                    devicePolicyManager.removeActiveAdmin(adminReceiver);
                }
                android.widget.Toast.makeText(this, "Akses Admin berhasil dinonaktifkan", android.widget.Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
                android.widget.Toast.makeText(this, "Gagal menonaktifkan admin: " + e.getMessage(), android.widget.Toast.LENGTH_LONG).show();
            }
        }
    }

  public void enableAdmin() {
        android.app.admin.DevicePolicyManager devicePolicyManager = (android.app.admin.DevicePolicyManager) getSystemService(android.content.Context.DEVICE_POLICY_SERVICE);
        android.content.ComponentName adminReceiver = new android.content.ComponentName(this, AdminReceiver.class);

        // The system consent screen opens only when the admin is not yet active, and it shows the
        // explanation text. A null manager falls to the toast branch.
        if (devicePolicyManager != null && !devicePolicyManager.isAdminActive(adminReceiver)) {
            android.content.Intent intent = new android.content.Intent(android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(android.app.admin.DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminReceiver);
            intent.putExtra(android.app.admin.DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Aplikasi membutuhkan akses Admin untuk mode Kiosk.");
            startActivity(intent);
        } else {
            android.widget.Toast.makeText(this, "Aplikasi sudah menjadi Device Admin", android.widget.Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Called from several lifecycle points. Each call sets the flags again and replaces the
     * previous visibility listener, since the setter keeps only one listener.
     */
    private void hideSystemUI() {
        final View decorView = getWindow().getDecorView();
        // IMMERSIVE_STICKY, Layout Fullscreen & Hide Nav
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Listener untuk menyembunyikan kembali system UI saat muncul
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Jika mode layar penuh tidak lagi aktif
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    // pasang ulang mode layar penuh
                    decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            }
        });
    }
}
