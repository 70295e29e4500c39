/*
 * Abstract React Native module contract that gives JavaScript launcher features under the name
 * LorlaRen: launching and listing apps, install checks, default-launcher queries and prompts,
 * battery status, and install and removal listeners. Subclasses supply every body. Each
 * @ReactMethod can be called from JS. Methods that take a Promise hand back their result
 * asynchronously by resolving or rejecting it instead of returning a value.
 */
package com.lorlaren;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeLorlaRenSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this string, and JS finds the module by it, so renaming it breaks the lookup
   * for existing JS callers.
   */
  public static final String NAME = "LorlaRen";

  public NativeLorlaRenSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * extras is nullable, so callers may launch a package without passing any extra data.
   */
  @ReactMethod
  public abstract void launchApplication(String pkg, @Nullable ReadableMap extras);

  /**
   * Both booleans only shape the request, and the app list comes back through the promise.
   */
  @ReactMethod
  public abstract void getApps(boolean includeSystemApps, boolean includeVersionInfo, Promise promise);

  @ReactMethod
  public abstract void getDefaultLauncherPackageName(Promise promise);

  @ReactMethod
  public abstract void isPackageInstalled(String pkg, Promise promise);

  /**
   * Start and stop methods come in pairs for install, removal and battery events, so each listener
   * that is started should be stopped the same way.
   */
  @ReactMethod
  public abstract void startListeningForAppInstallations();

  @ReactMethod
  public abstract void stopListeningForAppInstallations();

  @ReactMethod
  public abstract void startListeningForBatteryChanges();

  @ReactMethod
  public abstract void getBatteryStatus(Promise promise);

  @ReactMethod
  public abstract void stopListeningForBatteryChanges();

  @ReactMethod
  public abstract void openAlarmApp();

  @ReactMethod
  public abstract void openSetDefaultLauncher(Promise promise);

  @ReactMethod
  public abstract void setAsDefaultLauncher();

  @ReactMethod
  public abstract void requestDefaultLauncher(Promise promise);

  @ReactMethod
  public abstract void goToSettings();

  @ReactMethod
  public abstract void startListeningForAppRemovals();

  @ReactMethod
  public abstract void stopListeningForAppRemovals();
}
