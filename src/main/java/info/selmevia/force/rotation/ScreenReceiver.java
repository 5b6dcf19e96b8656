/*
 * Reloads preferences, then reacts to screen on and off. Screen on resets BGService state and
 * restores monitoring. Screen off clears the general cache, turns monitoring off and finishes the
 * app's activities. Any other action only reloads preferences.
 */
package info.selmevia.force.rotation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppPrefs.getInstance(context).loadPreferences();

        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            BGService.resetState();
            BGService.setMonitoringWithRestore(true, context);

            System.gc();
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            BGService.clearGeneralCache();
            BGService.setMonitoringWithRestore(false, context);
            AppUtils.finishActivities();

            System.gc();
        }
    }
}
