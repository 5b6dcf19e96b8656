/*
 * Tests the AppPreferenceActivity settings screen. The list must show the auto-start checkbox and
 * the consent entry, and toggling a row writes both shared preferences and AppPrefs. The consent
 * entry must clear the stored choice and ask again. Closing with Up returns RESULT_OK only after a
 * change.
 */
package info.selmevia.force.rotation;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppPreferenceActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        ScreenState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Idling after setup lets the PreferenceFragment attach and its list render before the tests
     * look it up.
     */
    private ActivityController<AppPreferenceActivity> open() {
        ActivityController<AppPreferenceActivity> c = Robolectric.buildActivity(AppPreferenceActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private int closeWithUp(ActivityController<AppPreferenceActivity> c) {
        // Up is simulated through the home menu item. The activity then goes through pause, stop
        // and destroy, so its result is settled before it is read.
        shadowOf(c.get()).clickMenuItem(android.R.id.home);
        c.pause().stop().destroy();
        return shadowOf(c.get()).getResultCode();
    }

    @Test
    public void showsPrefMainAndReturnsOkAfterAChange() {
        ActivityController<AppPreferenceActivity> c = open();
        PreferenceFragment f = (PreferenceFragment) c.get().getFragmentManager().findFragmentById(R.id.content);
        CheckBoxPreference autoStart = (CheckBoxPreference) f.findPreference(AppPrefs.KEY_AUTO_START);
        assertTrue(autoStart.isChecked());
        assertNotNull(f.findPreference("sp_consent_update"));

        ((ListView) f.getView().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        assertFalse(ScreenState.prefs(app).getBoolean(AppPrefs.KEY_AUTO_START, true));

        assertEquals(Activity.RESULT_OK, closeWithUp(c));
        // The static AppPrefs.autoStart also shows the change once the activity has closed.
        assertFalse(AppPrefs.autoStart);
    }

    @Test
    public void consentEntryClearsTheChoiceAndAsksAgainInTheEea() throws Exception {
        ConsentTest.resetState();
        ConsentTest.country("de");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // In the EEA, building PermissionCheckActivity shows the consent dialog, which is then
        // answered with personal consent.
        Robolectric.buildActivity(PermissionCheckActivity.class).setup();
        ConsentTest.pick("Yes, show personalised ads");
        PreferenceFragment f = (PreferenceFragment) open().get().getFragmentManager().findFragmentById(R.id.content);

        ((ListView) f.getView().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        assertNull(GDPR.getInstance().getConsentState());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        ConsentTest.pick("Show non-personalised ads");
        assertEquals(GDPRConsent.NON_PERSONAL_CONSENT_ONLY, GDPR.getInstance().getConsentState().getConsent());
        // Answering with non-personal consent leaves personalConsentGiven false.
        assertFalse(GdprConsentManager.personalConsentGiven);
    }

    @Test
    public void returnsCanceledWhenNothingChanged() {
        // Only the second open's result is checked; the first open and close is discarded.
        closeWithUp(open());
        assertEquals(Activity.RESULT_CANCELED, closeWithUp(open()));
    }
}
