/*
 * Runs the quit sequence when the notification's Quit action opens this activity, then finishes at
 * once, so no window of its own stays on screen.
 */
package info.selmevia.force.rotation;

import android.app.Activity;
import android.os.Bundle;

/**
 * The Quit action of the service notification. It exits as PermissionCheckActivity.exitApp does,
 * but leaves the process running, so it takes the overlay away itself to end the forced orientation.
 */
public class QuitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All steps share one try, so an exception stops the remaining steps, but finish() below
        // still runs.
        try {
            // Stored before exiting so receivers that check exited return early.
            AppPrefs.getInstance(this).setExited(true);
            BGService.stopServiceNow(this);
            BGService.cancelNotification(this);
            // Open activities are closed before the monitor stops and the overlay comes off.
            AppUtils.finishActivities();
            BGService.stopMonitoring();
            // This runs after stopMonitoring. BGServiceTest checks that an app brought to the
            // front after quitting leaves the overlay detached.
            BGService.removeOverlay();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
