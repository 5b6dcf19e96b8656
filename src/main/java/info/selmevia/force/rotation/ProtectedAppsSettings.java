/*
 * Builds an explicit intent for whichever vendor screen CompatHelper detects, leaving the intent
 * without a component on other devices. It then hands the intent to
 * AutoStartSettings.startOrOpenAppDetails, which starts it or opens the app details screen
 * instead.
 */
package info.selmevia.force.rotation;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Opens the vendor's protected-apps screen, where an app is kept running after the screen turns
 * off. When the device has no such screen, or it cannot be started, this app's details screen
 * opens instead.
 */
public class ProtectedAppsSettings {

    public static void open(Context context) {
        // A null context returns without opening anything, because every branch needs it for the
        // package name or to start an activity.
        if (context == null) {
            return;
        }
        // On a device that matches neither vendor check, this intent keeps no component.
        Intent intent = new Intent();
        if (CompatHelper.isHuawei()) {
            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        } else if (CompatHelper.isXiaomi()) {
            // MIUI's battery saver page for a single app
            intent.setComponent(new ComponentName("com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
            // This package's name and its label, taken from AppUtils.getAppLabel, are passed as
            // extras, so the page concerns this app.
            intent.putExtra("package_name", context.getPackageName());
            intent.putExtra("package_label", AppUtils.getAppLabel(context.getPackageName(), context));
        }
        // Both vendor branches and the empty intent end here, so the fallback decision lives in
        // one place.
        AutoStartSettings.startOrOpenAppDetails(context, intent);
    }
}
