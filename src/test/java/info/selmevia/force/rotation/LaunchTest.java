/*
 * Robolectric tests that follow the app's start-up chain and check the region test the age check
 * uses. launch() builds the launcher activity and prints its visible texts. It then keeps taking
 * the next activity or service the app queued, building each one, until nothing more is queued.
 * setUp pins the default locale and time zone to Germany and Berlin and clears AgeVerification's
 * static flags. tearDown destroys the built services and restores the process-wide locale and
 * zone.
 */
package info.selmevia.force.rotation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import info.selmevia.age.AgeRegionDetector;
import info.selmevia.age.AgeVerification;

/** `mvn -q test -Dtest=LaunchTest` starts the app and prints each screen it opens with its visible texts. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The locale and time zone are captured at construction so tearDown can restore the JVM-wide
     * defaults that setUp and the tests change.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Services built by launch, kept so tearDown can destroy them.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() {
        Locale.setDefault(Locale.GERMANY);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // The chained assignment clears all three static flags, so the age check starts from
        // scratch in each test.
        AgeVerification.ageCheckDone = AgeVerification.accessBlocked = AgeVerification.adsRemoved = false;
    }

    @After
    public void tearDown() {
        for (ServiceController<?> s : services) s.destroy();
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    /** Starts the manifest's launcher and follows the activities and services it starts; returns their classes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<Class<?>> launch() throws Exception {
        List<Class<?>> opened = new ArrayList<>();
        // The launcher intent comes from the manifest; the loop ends when the last component
        // queued nothing.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (next != null) {
            // A raw Class is used because the component is known only at run time, hence the
            // suppressed warnings.
            Class cls = Class.forName(next.getComponent().getClassName());
            opened.add(cls);
            if (Service.class.isAssignableFrom(cls)) {
                // The service gets create plus one startCommand with flags 0 and start id 1.
                // Anything it starts is picked up by the queries below.
                services.add(Robolectric.buildService(cls, next).create().startCommand(0, 1));
                System.out.println("== " + cls.getSimpleName());
            } else {
                View root = ((android.app.Activity) Robolectric.buildActivity(cls, next).setup().get()).getWindow().getDecorView();
                // Idling runs work posted during setup, so its texts and any activity it starts
                // are captured.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("== " + cls.getSimpleName() + texts(root));
            }
            // A queued activity is always taken before a queued service.
            next = shadowOf(app).getNextStartedActivity();
            if (next == null) next = shadowOf(app).getNextStartedService();
        }
        return opened;
    }

    /**
     * Collects the text of visible non-empty TextViews depth-first, each on a new indented line.
     * Button extends TextView, so button labels are included. A view that is not VISIBLE hides its
     * whole subtree.
     */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        String s = v instanceof TextView && ((TextView) v).length() > 0 ? "\n   " + ((TextView) v).getText() : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    @Test
    public void launchWithoutPermissionsAsksForThem() throws Exception {
        // Without overlay, usage-stats or notification-listener access, the chain stops at
        // PermissionCheckActivity, after the age check has been marked done.
        assertEquals(List.of(AgeActivity.class, StartActivity.class, PermissionCheckActivity.class), launch());
        assertTrue(AgeVerification.ageCheckDone);
    }

    @Test
    public void launchWithPermissionsStartsTheServiceWhichOpensMain() throws Exception {
        // These three grants cover overlays, the usage-stats app op and the notification listener.
        // With them, StartActivity starts BGService, which then opens MainActivity.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NLService.class.getName());
        assertEquals(List.of(AgeActivity.class, StartActivity.class, BGService.class, MainActivity.class), launch());
    }

    @Test
    public void networkSimZoneOrLocaleEachMarkUsOrBrazil() {
        ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
        // With setUp's Germany and Berlin defaults, the result is false.
        assertFalse(AgeRegionDetector.isUsOrBrazil(app));
        // An upper-case network ISO and a lower-case SIM ISO each count.
        tm.setNetworkCountryIso("US");
        assertTrue(AgeRegionDetector.isUsOrBrazil(app));
        tm.setNetworkCountryIso("");
        tm.setSimCountryIso("br");
        assertTrue(AgeRegionDetector.isUsOrBrazil(app));
        tm.setSimCountryIso("");
        // With both ISOs cleared, the US/Eastern zone gives false while America/Sao_Paulo gives
        // true.
        TimeZone.setDefault(TimeZone.getTimeZone("US/Eastern"));
        assertFalse(AgeRegionDetector.isUsOrBrazil(app));
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        assertTrue(AgeRegionDetector.isUsOrBrazil(app));
        TimeZone.setDefault(zone);
        // With the zone restored, Locale.US alone gives true.
        Locale.setDefault(Locale.US);
        assertTrue(AgeRegionDetector.isUsOrBrazil(app));
    }
}
