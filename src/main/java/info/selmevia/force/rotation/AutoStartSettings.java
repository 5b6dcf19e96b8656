/*
 * Sends the user to a vendor's auto-start screen for this app, choosing it by brand through
 * CompatHelper, and falls back to this app's details screen. For any other brand, open leaves the
 * intent without a component, so startOrOpenAppDetails goes straight to the fallback.
 */
package info.selmevia.force.rotation;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Opens the vendor's auto-start screen. When the device has no such screen, or it cannot be
 * started, this app's details screen opens instead.
 */
public class AutoStartSettings {

    public static void open(Context context) {
        // With a null context nothing opens, not even the fallback.
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        if (CompatHelper.isXiaomi()) {
            intent.setComponent(new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        } else if (CompatHelper.isHuawei()) {
            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        }
        startOrOpenAppDetails(context, intent);
    }

    /**
     * Starts the vendor screen the intent names; without one, or when it cannot be started, this
     * app's details screen opens.
     */
    static void startOrOpenAppDetails(Context context, Intent intent) {
        try {
            if (intent.getComponent() != null) {
                // setFlags replaces any existing flags with NEW_TASK, so a non-Activity context
                // can start the screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the intent names no component, or when startActivity throws, for example
        // because this device lacks the named screen.
        BGService.openAppDetails(context, context.getPackageName());
    }
}
