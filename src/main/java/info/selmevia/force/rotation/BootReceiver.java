/*
 * On each broadcast it receives, it reloads AppPrefs and, only when both autoStart and
 * showIndicator are true, clears the exited flag and starts the monitor service. Any exception is
 * swallowed.
 */
package info.selmevia.force.rotation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {
    private SharedPreferences prefs = null;
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            AppPrefs.getInstance(context).loadPreferences();

            // Both flags must be true.
            if (AppPrefs.autoStart && AppPrefs.showIndicator) {
                AppPrefs.getInstance(context).setExited(false);
                BGService.startMonitorService(context);
            }
        }
        catch (Exception e) {
            //do nothing
        }
    }
}
