/*
 * Hosts React Native: its single ReactNativeHost loads PermissionLauncherModule, KioskMode and
 * FloatingBridge through an inline package, plus LorlaRenPackage.
 */
package com.melvotro;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.lorlaren.LorlaRenPackage;
import com.rn.kiosk.mode.KioskMode;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // The lambda serves as a ReactPackage whose createNativeModules builds the three
            // modules fresh for each React context it is given.
            return Arrays.asList(
                    reactContext -> Arrays.asList(
                            new PermissionLauncherModule(reactContext),
                            new KioskMode(reactContext),
                            new FloatingBridge(reactContext)),
                    new LorlaRenPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
