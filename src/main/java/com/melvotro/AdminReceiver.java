/*
 * Device-admin receiver that overrides nothing; Start's dpm command makes it the device owner.
 */
package com.melvotro;

import android.app.admin.DeviceAdminReceiver;

public class AdminReceiver extends DeviceAdminReceiver {
}
