/*
 * Holds static restart logic that callers run when the monitor service must come back after the
 * system stopped it.
 */
package info.selmevia.force.rotation;

import android.content.Context;

public class RestartReceiver {

    /**
     * Restarts the monitor service after the system dropped it, as BootReceiver does after boot:
     * preferences are reloaded first, and the service starts only while the indicator is on and
     * the user has not quit. Any exception is ignored.
     */
    public static void restartLogic(Context context) {
        try {
            // Loading first refreshes the static showIndicator and exited fields read below.
            // Without it, a fresh process would test default values.
            AppPrefs.getInstance(context).loadPreferences();

            if (AppPrefs.showIndicator && !AppPrefs.exited) {
                BGService.startMonitorService(context);
            }
        }
        catch (Exception e) {
            //do nothing
        }
    }
}
