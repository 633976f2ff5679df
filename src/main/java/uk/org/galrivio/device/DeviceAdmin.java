/*
 * Logs the device-administrator enabled callback through TaskDispatcher. Static helpers build this
 * receiver's ComponentName, fetch the DevicePolicyManager, check whether this package is the
 * device owner, and ask the policy manager to reboot the device.
 */
package uk.org.galrivio.device;

import android.annotation.TargetApi;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.apk.LogWriter;

import app.settings.TaskDispatcher;

/**
 * A simple {@link DeviceAdminReceiver} subclass, used to implement device administrator mode.
 */
public class DeviceAdmin extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        TaskDispatcher.report(new LogWriter(context.getApplicationContext(), 2, "DeviceAdmin", "onEnabled: Device admin mode enabled."), true);
    }

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdmin.class);
    }

    public static DevicePolicyManager getDpm(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Is the current app the device owner
     */
    public static boolean isDeviceAdmin(Context context) {
            return getDpm(context).isDeviceOwnerApp(context.getPackageName());
    }

    @TargetApi(24)
    public static void reboot(Context context){
        DevicePolicyManager mDPM = getDpm(context);
        // The reboot request names this receiver as the admin component. The platform accepts it
        // only from the device owner app, which isDeviceAdmin tests, on API 24 or later.
        mDPM.reboot(DeviceAdmin.getComponentName(context));
    }

}
