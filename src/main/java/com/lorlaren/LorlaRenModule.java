/*
 * Bridges React Native to Android launcher functions: starting and listing apps, querying and
 * requesting the home role, reading battery state, and opening system screens. Promise-based calls
 * answer once through their promise. The three start/stop pairs each own one BroadcastReceiver
 * field that turns system broadcasts into JS events through emit. A start call is ignored while
 * its receiver is registered, and the matching stop unregisters it and clears the field, so a
 * later start registers afresh.
 */
package com.lorlaren;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Map;

import javax.annotation.Nullable;

public class LorlaRenModule extends NativeLorlaRenSpec {
  private static final String TAG = "LorlaRen";
  /**
   * Request code given to startActivityForResult when asking for the home role.
   */
  private static final int REQUEST_DEFAULT_LAUNCHER = 4701;

  /**
   * Each receiver field is non-null exactly while its listener is registered, and the start
   * methods use that as their already-listening check.
   */
  private BroadcastReceiver installReceiver;
  private BroadcastReceiver removalReceiver;
  private BroadcastReceiver batteryReceiver;

  public LorlaRenModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public void launchApplication(String pkg, @Nullable ReadableMap extras) {
    // Asks the package manager for the app's launch activity. A package with no launcher entry
    // gives null, and the call only logs and returns, so JS gets no error.
    Intent intent = getReactApplicationContext().getPackageManager().getLaunchIntentForPackage(pkg);
    if (intent == null) {
      Log.e(TAG, "Tidak ada launch intent untuk " + pkg);
      return;
    }
    // Needed because the intent is started from the application context, which has no task of its
    // own.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (extras != null) {
      // Extras are copied by runtime type. A Double falls to the Number branch and is stored as a
      // double, so {"count": 3.0} lands as 3.0. Other non-null objects, such as nested maps, are
      // stored as their toString text, and null values are skipped.
      for (Map.Entry<String, Object> entry : extras.toHashMap().entrySet()) {
        Object value = entry.getValue();
        if (value instanceof Boolean) {
          intent.putExtra(entry.getKey(), (Boolean) value);
        } else if (value instanceof Integer) {
          intent.putExtra(entry.getKey(), (Integer) value);
        } else if (value instanceof Long) {
          intent.putExtra(entry.getKey(), (Long) value);
        } else if (value instanceof Number) {
          intent.putExtra(entry.getKey(), ((Number) value).doubleValue());
        } else if (value != null) {
          intent.putExtra(entry.getKey(), value.toString());
        }
      }
    }
    try {
      getReactApplicationContext().startActivity(intent);
    } catch (Exception e) {
      Log.e(TAG, "Gagal membuka " + pkg + ": " + e.getMessage());
    }
  }

  @Override
  public void getApps(boolean includeSystemApps, boolean includeVersionInfo, Promise promise) {
    try {
      PackageManager pm = getReactApplicationContext().getPackageManager();
      Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
      WritableArray apps = Arguments.createArray();
      // Lists every launcher-category activity, so an app with two launcher activities appears
      // twice with the same packageName.
      for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
        ApplicationInfo appInfo = info.activityInfo.applicationInfo;
        // With includeSystemApps false, apps flagged FLAG_SYSTEM are skipped; updated system apps
        // keep that flag and are skipped too.
        if (!includeSystemApps && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
        WritableMap app = Arguments.createMap();
        app.putString("label", info.loadLabel(pm).toString());
        app.putString("packageName", info.activityInfo.packageName);
        if (includeVersionInfo) {
          // A package that vanishes between the query and this lookup throws
          // NameNotFoundException. That rejects the whole call with GET_APPS_ERROR rather than
          // skipping the one app.
          PackageInfo packageInfo = pm.getPackageInfo(info.activityInfo.packageName, 0);
          app.putString("versionName", packageInfo.versionName);
          // The long version code goes out as a double because the bridge map has no long type.
          app.putDouble("versionCode", packageInfo.getLongVersionCode());
        }
        apps.pushMap(app);
      }
      promise.resolve(apps);
    } catch (Exception e) {
      promise.reject("GET_APPS_ERROR", e.getMessage());
    }
  }

  @Override
  public void getDefaultLauncherPackageName(Promise promise) {
    Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    // Resolves the home intent to the activity the system would pick; a null result resolves the
    // promise with null.
    ResolveInfo info = getReactApplicationContext().getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
    promise.resolve(info != null && info.activityInfo != null ? info.activityInfo.packageName : null);
  }

  @Override
  public void isPackageInstalled(String pkg, Promise promise) {
    try {
      // Resolves true for any installed package, including ones without a launcher entry that
      // getApps would not list.
      getReactApplicationContext().getPackageManager().getPackageInfo(pkg, 0);
      promise.resolve(true);
    } catch (PackageManager.NameNotFoundException e) {
      promise.resolve(false);
    }
  }

  @Override
  public void startListeningForAppInstallations() {
    if (installReceiver != null) return;
    installReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The broadcast's data URI is "package:NAME", so the scheme-specific part is the bare
        // package name.
        String pkg = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
        WritableMap app = Arguments.createMap();
        app.putString("packageName", pkg);
        try {
          PackageManager pm = context.getPackageManager();
          // If the label lookup fails, for instance because pkg is null, the package name itself
          // becomes the label so the event is still sent.
          app.putString("label", pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString());
        } catch (Exception e) {
          app.putString("label", pkg);
        }
        emit("onAppInstalled", app);
      }
    };
    // Android also sends ACTION_PACKAGE_ADDED when an installed app is updated, and this receiver
    // does not check EXTRA_REPLACING, so updates emit onAppInstalled too.
    registerPackageReceiver(installReceiver, Intent.ACTION_PACKAGE_ADDED);
  }

  @Override
  public void stopListeningForAppInstallations() {
    unregister(installReceiver);
    installReceiver = null;
  }

  @Override
  public void startListeningForAppRemovals() {
    if (removalReceiver != null) return;
    removalReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        WritableMap app = Arguments.createMap();
        // Removal events carry only packageName; no label lookup is attempted for a package being
        // removed.
        app.putString("packageName", intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null);
        emit("onAppRemoved", app);
      }
    };
    registerPackageReceiver(removalReceiver, Intent.ACTION_PACKAGE_REMOVED);
  }

  @Override
  public void stopListeningForAppRemovals() {
    unregister(removalReceiver);
    removalReceiver = null;
  }

  @Override
  public void getBatteryStatus(Promise promise) {
    // Registering a null receiver only returns the current sticky battery intent without
    // subscribing, so nothing needs unregistering.
    Intent battery = getReactApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    if (battery == null) {
      promise.reject("BATTERY_ERROR", "Status baterai tidak tersedia");
      return;
    }
    promise.resolve(batteryStatus(battery));
  }

  @Override
  public void startListeningForBatteryChanges() {
    if (batteryReceiver != null) return;
    batteryReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        emit("onBatteryStatusChanged", batteryStatus(intent));
      }
    };
    // ACTION_BATTERY_CHANGED is sticky, so registering delivers the last status at once and
    // onBatteryStatusChanged fires before any real change.
    getReactApplicationContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
  }

  @Override
  public void stopListeningForBatteryChanges() {
    unregister(batteryReceiver);
    batteryReceiver = null;
  }

  @Override
  public void openAlarmApp() {
    startNewTask(new Intent(AlarmClock.ACTION_SHOW_ALARMS));
  }

  @Override
  public void goToSettings() {
    startNewTask(new Intent(Settings.ACTION_SETTINGS));
  }

  @Override
  public void openSetDefaultLauncher(Promise promise) {
    try {
      // Unlike the openers that use startNewTask, this reports a failure to open the screen to JS
      // through the promise.
      getReactApplicationContext().startActivity(new Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("OPEN_SETTINGS_ERROR", e.getMessage());
    }
  }

  @Override
  public void setAsDefaultLauncher() {
    // Starting the bare home intent shows the system's home-app chooser when no default is set,
    // and simply goes home when one is.
    startNewTask(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
  }

  @Override
  public void requestDefaultLauncher(Promise promise) {
    try {
      // RoleManager exists from Android Q; older versions fall back to the home settings screen.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        RoleManager roleManager = getReactApplicationContext().getSystemService(RoleManager.class);
        if (roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
          promise.resolve(true);
          return;
        }
        Activity activity = getCurrentActivity();
        if (activity == null) {
          promise.reject("NO_ACTIVITY", "Tidak ada activity aktif");
          return;
        }
        // The dialog's outcome is delivered to the activity's onActivityResult, not to this
        // promise.
        activity.startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME), REQUEST_DEFAULT_LAUNCHER);
      } else {
        startNewTask(new Intent(Settings.ACTION_HOME_SETTINGS));
      }
      // false means the role was not held at call time and a request dialog or settings screen was
      // opened; true comes only from the already-held branch above.
      promise.resolve(false);
    } catch (Exception e) {
      promise.reject("REQUEST_LAUNCHER_ERROR", e.getMessage());
    }
  }

  /**
   * Builds {level, isCharging}: the level is scaled to a percent with integer division, e.g. level
   * 45 of scale 200 gives 22. A missing level stays -1 through the default scale of 100, and a
   * zero or negative scale passes the raw level through. isCharging is true for both charging and
   * full.
   */
  private WritableMap batteryStatus(Intent battery) {
    int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    WritableMap map = Arguments.createMap();
    map.putInt("level", scale > 0 ? level * 100 / scale : level);
    map.putBoolean("isCharging", status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
    return map;
  }

  private void registerPackageReceiver(BroadcastReceiver receiver, String action) {
    IntentFilter filter = new IntentFilter(action);
    filter.addDataScheme("package");
    getReactApplicationContext().registerReceiver(receiver, filter);
  }

  private void unregister(BroadcastReceiver receiver) {
    // A stop without a matching start passes null and does nothing. An unregister failure is only
    // logged, so the caller still clears its field.
    if (receiver == null) return;
    try {
      getReactApplicationContext().unregisterReceiver(receiver);
    } catch (Exception e) {
      Log.e(TAG, "Gagal melepas receiver: " + e.getMessage());
    }
  }

  /**
   * Shared opener for intents started from the application context: it adds
   * FLAG_ACTIVITY_NEW_TASK, and it logs rather than throws when no activity handles the intent.
   */
  private void startNewTask(Intent intent) {
    try {
      getReactApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception e) {
      Log.e(TAG, "Gagal membuka " + intent.getAction() + ": " + e.getMessage());
    }
  }

  /**
   * Sends the event to JS through RCTDeviceEventEmitter, where listeners subscribe by eventName.
   */
  private void emit(String eventName, WritableMap data) {
    getReactApplicationContext()
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, data);
  }
}
