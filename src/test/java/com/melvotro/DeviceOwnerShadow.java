/*
 * When the named package is the device owner, sets the shadow's static deviceOwner field to null,
 * so isDeviceOwnerApp then answers false. Any other package leaves it unchanged.
 */
package com.melvotro;

import android.app.admin.DevicePolicyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

/** Plays Android's part in clearDeviceOwnerApp, which Robolectric's shadow leaves out. */
@Implements(DevicePolicyManager.class)
public class DeviceOwnerShadow extends ShadowDevicePolicyManager {
    @Implementation
    protected void clearDeviceOwnerApp(String packageName) {
        if (isDeviceOwnerApp(packageName)) {
            ReflectionHelpers.setStaticField(ShadowDevicePolicyManager.class, "deviceOwner", null);
        }
    }
}
