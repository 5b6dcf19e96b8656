/*
 * Robolectric tests of MainActivity and its home fragment: the enable switch, the menu, the
 * free-quota label and the rate prompt. setUp resets ScreenState and records the install as
 * happening just now, so the rate prompt stays away unless a test moves the install time back.
 * tearDown stops BGService monitoring, whose static state the switch test turns on. Results are
 * read from preferences through ScreenState.prefs or from the activity shadow's next started
 * intent.
 */
package info.selmevia.force.rotation;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        ScreenState.reset();
        app = RuntimeEnvironment.getApplication();
        // An install age of zero keeps the rate dialog from opening in tests that are not about
        // it.
        ScreenState.installedAgo(app, 0);
    }

    @After
    public void tearDown() {
        // Monitoring and its thread are static on BGService, so they are stopped after every test.
        BGService.stopMonitoring();
    }

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String startedClass(MainActivity a) {
        // Pops the next started intent and returns its class name; this throws
        // NullPointerException if nothing was started.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void homeSwitchStoresIndicatorAndSwitchesMonitoringAndAppsButtonOpensProfiles() {
        MainActivity a = open();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        SwitchCompat sw = a.findViewById(R.id.enableSwitch);
        View apps = a.findViewById(R.id.btnApps);
        // The switch starts checked. One click stores the indicator off, stops monitoring and
        // disables the apps button; a second click reverses all three and creates the monitor
        // thread.
        assertTrue(sw.isChecked());

        sw.performClick();
        assertFalse(ScreenState.prefs(app).getBoolean(AppPrefs.KEY_INDICATOR, true));
        assertFalse(BGService.monitoring);
        assertFalse(apps.isEnabled());

        sw.performClick();
        assertTrue(ScreenState.prefs(app).getBoolean(AppPrefs.KEY_INDICATOR, false));
        assertTrue(BGService.monitoring);
        assertNotNull(BGService.monitorThread);
        assertTrue(apps.isEnabled());

        apps.performClick();
        // With monitoring on, the apps button opens ProfileListActivity.
        assertEquals(ProfileListActivity.class.getName(), startedClass(a));
    }

    @Test
    public void homeViewRecreatedKeepsOneRotationObserver() {
        MainActivity a = open();
        Fragment home = a.getSupportFragmentManager().findFragmentById(R.id.container);
        // Detaching and attaching the fragment destroys and recreates its view.
        a.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(home).commitNow();
        Uri rotation = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
        // A count of one shows the recreated view did not leave a second rotation observer
        // registered.
        assertEquals(1, shadowOf(a.getContentResolver()).getContentObservers(rotation).size());
    }

    @Test
    public void indicatorOffSurvivesRestart() {
        ((SwitchCompat) open().findViewById(R.id.enableSwitch)).performClick();
        // The field is set back to true, so the switch can show off on reopening only by reading
        // the stored preference.
        AppPrefs.showIndicator = true;
        MainActivity again = open();
        assertFalse(((SwitchCompat) again.findViewById(R.id.enableSwitch)).isChecked());
        assertFalse(again.findViewById(R.id.btnApps).isEnabled());
    }

    @Test
    public void menuOpensSettingsAboutAndStore() {
        MainActivity a = open();
        // Each menu click starts one activity, which startedClass pops in order.
        shadowOf(a).clickMenuItem(R.id.action_settings);
        assertEquals(AppPreferenceActivity.class.getName(), startedClass(a));
        shadowOf(a).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), startedClass(a));
        shadowOf(a).clickMenuItem(R.id.action_store);
        assertEquals(UpgradeActivity.class.getName(), startedClass(a));
    }

    @Test
    public void freeQuotaShowsTrialLimitUntilFullAppBought() {
        TextView quota = open().findViewById(R.id.tvFreeQuota);
        assertEquals(View.VISIBLE, quota.getVisibility());
        // The free version shows the quota text formatted with 3.
        assertEquals(app.getString(R.string.free_app_quota, 3), quota.getText().toString());

        // Once KEY_FULL_APP is stored as true, the next open hides the quota.
        ScreenState.prefs(app).edit().putBoolean(AppPrefs.KEY_FULL_APP, true).commit();
        assertEquals(View.GONE, open().findViewById(R.id.tvFreeQuota).getVisibility());
    }

    /**
     * The latest dialog must be an AlertDialog showing the do_you_rate message; the cast fails
     * otherwise.
     */
    private AlertDialog rateDialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.do_you_rate),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        return d;
    }

    @Test
    public void rateAfterSevenDaysOpensStoreAndClearsAskRate() {
        // Seven days plus one hour (3600_000 ms) is just past the threshold. The last test uses
        // seven days minus one hour to show nothing appears just before it.
        ScreenState.installedAgo(app, 7 * ScreenState.DAY + 3600_000);
        MainActivity a = open();
        rateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent market = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The positive answer opens a market: URI for the app's own package and stores
        // KEY_ASK_RATE as false.
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertFalse(ScreenState.prefs(app).getBoolean(AppPrefs.KEY_ASK_RATE, true));
    }

    @Test
    public void rateNoClearsAskRateAndOpensNothing() {
        ScreenState.installedAgo(app, 30 * ScreenState.DAY);
        MainActivity a = open();
        rateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The negative answer starts nothing but still stores KEY_ASK_RATE as false.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(ScreenState.prefs(app).getBoolean(AppPrefs.KEY_ASK_RATE, true));
    }

    @Test
    public void noRatePromptBeforeSevenDaysNorOnceAnswered() {
        ScreenState.installedAgo(app, 7 * ScreenState.DAY - 3600_000);
        open();
        assertNull(ShadowDialog.getLatestDialog());

        ScreenState.installedAgo(app, 30 * ScreenState.DAY);
        // Even thirty days after install, a stored false KEY_ASK_RATE keeps the dialog away.
        ScreenState.prefs(app).edit().putBoolean(AppPrefs.KEY_ASK_RATE, false).commit();
        open();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
