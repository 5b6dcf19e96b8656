/*
 * Handles a tap on the draw-over-apps alert by opening the system overlay permission screen for
 * this package, then asking BGService to wait for the grant and reopen the check screen.
 */
package info.selmevia.force.rotation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The action of the draw-over-apps alert. Like the overlay row of PermissionCheckActivity, it
 * opens the permission screen and reopens the check screen once the permission is granted.
 */
public class PermissionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The package: URI opens the settings screen on this app's own entry instead of the
            // full list of apps.
            Intent settings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" +
                    context.getPackageName()));
            // A receiver has no activity task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to
            // start an activity from its context.
            settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settings);

            // The wait begins after the settings screen is started. It gets the application
            // context because the receiver's context is only valid during onReceive.
            BGService.waitForOverlayThenOpenCheck(context.getApplicationContext());
        } catch (Exception e) {
            // Any failure in either step is printed and dropped, so the tap then simply does
            // nothing.
            e.printStackTrace();
        }
    }
}
