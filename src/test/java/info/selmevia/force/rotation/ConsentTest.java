/*
 * Robolectric tests of the ad-consent flow that PermissionCheckActivity runs. Each test sets the
 * SIM country, builds the activity and clicks a labelled button in the latest shown dialog. It
 * then checks the static flags on GdprConsentManager, the stored EEA preference, and which dialogs
 * or activities followed. The flags and AppPrefs.outsideEea are static and outlive a single test,
 * so setUp restores them before every test. The package-visible static helpers hold that reset and
 * the dialog-clicking logic.
 */
package info.selmevia.force.rotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import info.selmevia.age.AgeVerification;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetState();
    }

    static void resetState() throws Exception {
        // App.onCreate's AdSdkHelper.initSdk reads the flags on the first idle: it must start nothing.
        ScreenState.reset();
        // The idle comes before the assignments below, so the first-idle read has already happened
        // when this test's own values are set.
        shadowOf(Looper.getMainLooper()).idle();
        // The flow overwrites outsideEea from the SIM country; the first test shows it turning
        // false for "de".
        AppPrefs.outsideEea = true;
        AgeVerification.ageCheckDone = true;
        resetFlags();
    }

    /**
     * Puts the consent state back to not started, not given and pending without touching stored
     * preferences. A later check() therefore shows what the flow derives from what was saved.
     */
    static void resetFlags() {
        GdprConsentManager.gdprFlowStarted = false;
        GdprConsentManager.personalConsentGiven = false;
        GdprConsentManager.personalConsentPending = true;
    }

    /**
     * The SIM country ISO is the only region input these tests set.
     */
    static void country(String iso) {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimCountryIso(iso);
    }

    /**
     * setup() runs create, start and resume, so the consent decision and any dialog happen inside
     * this call.
     */
    private PermissionCheckActivity check() {
        return Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
    }

    /**
     * Depth-first search for the first Button whose text equals the label exactly. It returns null
     * when nothing matches, so pick throws NullPointerException on a wrong label.
     */
    private static Button find(View v, String label) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(label)) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), label);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Asserts that the latest dialog is showing and is not the age gate, then clicks. The looper
     * is idled afterwards so click handlers posted to it run before the caller asserts. The dialog
     * is returned for later isShowing checks.
     */
    static Dialog pick(String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertFalse(d instanceof AgeGateDialog);
        find(d.getWindow().getDecorView(), label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /**
     * Also requires gdprFlowStarted, so it only fits after a flow has run.
     */
    private static void assertFlags(boolean given, boolean pending) {
        assertTrue(GdprConsentManager.gdprFlowStarted);
        assertEquals(given, GdprConsentManager.personalConsentGiven);
        assertEquals(pending, GdprConsentManager.personalConsentPending);
    }

    /**
     * Stores a birthdate yearsAgo years before now; with 30, the later flows open no age gate.
     */
    static void storeBirthdate(int yearsAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -yearsAgo);
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).setBirthdateTimestamp(c.getTimeInMillis());
    }

    @Test
    public void inEeaTheDialogAsksAndThePickIsRemembered() {
        country("de");
        // In "de" the consent dialog appears, and the flow counts as started only once a button is
        // picked.
        check();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(GdprConsentManager.gdprFlowStarted);

        Dialog d = pick("Yes, show personalised ads");
        assertFalse(d.isShowing());
        assertFlags(true, false);
        assertFalse(AppPrefs.outsideEea);
        assertFalse(AppPrefs.getInstance(app).isOutsideEea());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // The second check reads the remembered choice: no new dialog is shown, and the flags
        // return as given and not pending.
        resetFlags();
        PermissionCheckActivity again = check();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFlags(true, false);

        // resetConsent shows the consent dialog again, so two dialogs have now been shown.
        again.resetConsent();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void nonPersonalPickOpensTheAgeGateOnlyWithoutBirthdate() {
        country("fr");
        PermissionCheckActivity a = check();
        // A non-personalised pick leaves given and pending both false and opens the age gate,
        // because no birthdate is stored yet.
        pick("Show non-personalised ads");
        assertFlags(false, false);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AgeGateDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Clearing the shown list means the count below covers only resetConsent onward: one
        // dialog means the consent dialog and no age gate.
        ShadowDialog.reset();
        storeBirthdate(30);
        a.resetConsent();
        pick("Show non-personalised ads");
        assertFlags(false, false);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void noConsentOpensTheStoreThenAsksAgainOnTheNextCheck() {
        country("it");
        PermissionCheckActivity a = check();
        // Refusing leaves pending true and starts UpgradeActivity.
        pick("No, get the paid version");
        assertFlags(false, true);
        assertEquals(UpgradeActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        resetFlags();
        // Nothing was remembered as decided, so this check shows the consent dialog again, the
        // second one shown.
        check();
        assertFlags(false, true);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void outsideEeaConsentIsAutomaticAndAsksOnlyForTheBirthdate() {
        country("us");
        // For "us", consent is given without a consent dialog, outside-EEA is stored, and the only
        // dialog is the age gate.
        check();
        assertFlags(true, false);
        assertTrue(AppPrefs.getInstance(app).isOutsideEea());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AgeGateDialog);

        ShadowDialog.reset();
        resetFlags();
        storeBirthdate(30);
        // With a birthdate stored, the check shows no dialog at all.
        check();
        assertFlags(true, false);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }
}
