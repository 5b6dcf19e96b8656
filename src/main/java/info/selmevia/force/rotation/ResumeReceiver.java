/*
 * On a broadcast, unless the app has exited, this finishes open activities, turns the indicator
 * preference on and shows the service notification. resume rebuilds the BGService overlay when the
 * service is running, then sets monitoring to follow AppPrefs.showIndicator.
 */
package info.selmevia.force.rotation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ResumeReceiver extends BroadcastReceiver {
    public ResumeReceiver() {
    }

    public void resume(Context ctx, boolean enabled) {
        AppPrefs.getInstance(ctx).setShowIndicator(enabled);

        // The overlay can only be rebuilt when the service instance exists; otherwise only the
        // preference and monitoring state change.
        if (BGService.instance != null) {
            if (enabled == true) {
                BGService.instance.recreateOverlay();
                // Monitoring is switched off around the overlay rebuild; the call below switches
                // it back according to AppPrefs.showIndicator.
                BGService.setMonitoringEnabled(false, ctx);
            }
        }

        BGService.setMonitoringEnabled(AppPrefs.showIndicator, ctx);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (ctx != null) {
            if (AppPrefs.exited == false) {
                AppUtils.finishActivities();
                resume(ctx, true);
                BGService.showServiceNotification(ctx);
            }
        }
    }
}
