/*
 * reset must run in each test's setup before any activity is built. It nulls the private AppPrefs
 * singleton through reflection so that the next getInstance builds it again. It also stops
 * BGService monitoring before restoring its flags. installedAgo back-dates this app's first
 * install time in the shadow package manager, and prefs exposes the default preferences so tests
 * can check what was stored.
 */
package info.selmevia.force.rotation;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

import info.selmevia.age.AgeVerification;

import static org.robolectric.Shadows.shadowOf;

/** Static state that leaks between Robolectric tests, put back to a fresh install's. */
final class ScreenState {
    /**
     * One day in milliseconds, for use with installedAgo.
     */
    static final long DAY = 24L * 3600 * 1000;

    static void reset() throws Exception {
        // The field is private, so it can only be cleared through reflection.
        Field f = AppPrefs.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        AppPrefs.firstLaunch = true;
        AppPrefs.askRate = true;
        AppPrefs.askSpecial = true;
        AppPrefs.showIndicator = true;
        AppPrefs.autoStart = true;
        AppPrefs.exited = false;
        AppPrefs.fullAppPurchased = false;
        AppPrefs.removeAdPurchased = false;
        AppPrefs.birthdateTimestamp = Long.MAX_VALUE;
        AgeVerification.ageCheckDone = false;
        AgeVerification.accessGranted = false;
        AgeVerification.accessBlocked = false;
        AgeVerification.adsRemoved = false;
        // Monitoring is stopped first, then the monitoring flag and the instance are set back.
        BGService.stopMonitoring();
        BGService.monitoring = true;
        BGService.instance = null;
        MainActivity.instance = null;
        MainActivity.trialLimit = 3;
        HomeFragment.instance = null;
    }

    static void installedAgo(Context context, long millis) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - millis;
    }

    static SharedPreferences prefs(Context context) {
        return AppPrefs.getDefaultPrefs(context);
    }
}
