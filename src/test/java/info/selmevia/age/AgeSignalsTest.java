/*
 * Robolectric tests for AgeVerification.checkAge, with the Play age signals manager replaced by
 * FakeFactory, which returns the project's fake for whatever AgeSignalsTestConfig.ageStatus holds.
 * Each test picks a status, runs checkAge on an AgeActivity and drains the main looper. It then
 * checks the four static access flags, ageCheckDone, two callback counters, and the activity's
 * message and OK button. All of this state is static and shared between tests, so setUp and
 * tearDown put it back.
 */
package info.selmevia.age;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import info.selmevia.age.AgeSignalsTestConfig.AgeStatus;
import info.selmevia.force.rotation.AdSdkHelper;
import info.selmevia.force.rotation.AgeActivity;
import info.selmevia.force.rotation.GdprConsentManager;
import info.selmevia.force.rotation.R;

/**
 * The class-level Config installs FakeFactory for every test, so no real Play service call is
 * made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AgeSignalsTest.FakeFactory.class)
public class AgeSignalsTest {
    /** Hands checkAge the project's own fake manager for AgeSignalsTestConfig.ageStatus. */
    @Implements(AgeSignalsManagerFactory.class)
    public static class FakeFactory {
        @Implementation
        public static AgeSignalsManager create(Context context) {
            return AgeSignalsTestConfig.createFakeManager();
        }
    }

    /**
     * Saved in setUp and restored in tearDown, because AdSdkHelper.sdkInitialized is static and
     * other test classes read it.
     */
    private boolean sdkInitialized;
    /**
     * Count how often checkAge ran its first (verified) and its second (after) callback. check
     * sets both back to 0 before each run.
     */
    private int verified, after;

    @Before
    public void setUp() {
        sdkInitialized = AdSdkHelper.sdkInitialized;
        AdSdkHelper.sdkInitialized = true; // keeps AppLovin's slow start out of these tests
        AgeSignalsTestConfig.ageGateEnabled = true;
        // Sets the SIM country to us so that the tests take the country branch their names
        // describe.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        // Clears all four flags and ageCheckDone so no result from an earlier test leaks into this
        // one.
        setFlags(false);
        AgeVerification.ageCheckDone = false;
    }

    @After
    public void tearDown() {
        AdSdkHelper.sdkInitialized = sdkInitialized;
        // Restores ADULT as the fake's status for tests that do not set their own.
        AgeSignalsTestConfig.ageStatus = AgeStatus.ADULT;
    }

    private static void setFlags(boolean on) {
        // The chained assignment gives all four static flags the same value.
        AgeVerification.accessGranted = AgeVerification.ageChecked = AgeVerification.adsRemoved = AgeVerification.accessBlocked = on;
    }

    private static void assertFlags(boolean granted, boolean checked, boolean noAds, boolean blocked) {
        assertEquals(granted, AgeVerification.accessGranted);
        assertEquals(checked, AgeVerification.ageChecked);
        assertEquals(noAds, AgeVerification.adsRemoved);
        assertEquals(blocked, AgeVerification.accessBlocked);
        // Every helper call also requires that checkAge marked the check done, whatever the
        // verdict was.
        assertTrue(AgeVerification.ageCheckDone);
    }

    /** Runs checkAge for status on an AgeActivity whose own check passed through (no signals shared). */
    private Activity check(AgeStatus status, boolean presetFlags) {
        // With NOT_SHARED while the activity is built, AgeActivity's own check falls through, so
        // only the explicit checkAge call below decides the result under test.
        AgeSignalsTestConfig.ageStatus = AgeStatus.NOT_SHARED;
        Activity a = Robolectric.buildActivity(AgeActivity.class).setup().get();
        AgeSignalsTestConfig.ageStatus = status;
        // Flags and ageCheckDone are set after building, because the activity's own check already
        // changed them.
        setFlags(presetFlags);
        AgeVerification.ageCheckDone = false;
        verified = after = 0;
        AgeVerification.checkAge(a, () -> verified++, () -> after++);
        // Draining the main looper lets results the fake manager posted run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String message(Activity a) {
        return ((TextView) a.findViewById(R.id.tvMessage)).getText().toString();
    }

    private static int okVisibility(Activity a) {
        return a.findViewById(R.id.btnOK).getVisibility();
    }

    @Test
    public void deniedUsTeenIsStoppedOnTheAgeScreen() {
        // Here DENIED is set before building, so the check run by AgeActivity itself is the one
        // under test.
        AgeSignalsTestConfig.ageStatus = AgeStatus.DENIED;
        Activity a = Robolectric.buildActivity(AgeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.play_age_supervised_denied), message(a));
        assertEquals(View.VISIBLE, okVisibility(a));
        // No next started activity shows the user stayed on the age screen.
        assertNull(shadowOf(a).getNextStartedActivity());
        // A denied status leaves access off, marks the age checked, removes ads and blocks.
        assertFlags(false, true, true, true);
    }

    @Test
    public void pendingAndUnverifiableAreBlockedWithTheirMessage() {
        // Each row pairs a status with the string resource the screen must show for it.
        Object[][] cases = {
                {AgeStatus.PENDING, R.string.play_age_supervised_pending},
                {AgeStatus.VERIFICATION_REQUIRED, R.string.play_age_not_verified_google_play_resolve}};
        for (Object[] c : cases) {
            Activity a = check((AgeStatus) c[0], false);
            // The status name is the assertion message, so a failure names its case.
            assertEquals(c[0].toString(), a.getString((Integer) c[1]), message(a));
            assertEquals(View.VISIBLE, okVisibility(a));
            // Neither callback runs when access is blocked.
            assertEquals(0, verified + after);
            assertFlags(false, true, true, true);
        }
    }

    @Test
    public void verifiedAdultGetsFullAccessAndBothCallbacks() {
        // Pending starts true so that the assertion below shows the adult path clears it. Given
        // starts false and must stay false.
        GdprConsentManager.personalConsentGiven = false;
        GdprConsentManager.personalConsentPending = true;
        Activity a = check(AgeStatus.ADULT, false);
        assertFlags(true, true, false, false);
        assertFalse(GdprConsentManager.personalConsentGiven);
        assertFalse(GdprConsentManager.personalConsentPending);
        assertEquals(1, verified);
        assertEquals(1, after);
        // The OK button is GONE on success, while the blocked cases leave it VISIBLE.
        assertEquals(View.GONE, okVisibility(a));
    }

    @Test
    public void supervisedTeenKeepsAccessWithoutAdsAndOnlyTheAfterCallback() {
        Activity a = check(AgeStatus.MINOR, false);
        // A minor keeps the app with ads removed but is not granted full access, so only the after
        // callback runs.
        assertFlags(false, true, true, false);
        assertEquals(0, verified);
        assertEquals(1, after);
        assertEquals(View.GONE, okVisibility(a));
    }

    @Test
    public void noSignalsOrErrorsResetTheFlagsAndFallBackToTheOldPath() {
        // None of these outcomes carries a usable age. Flags are preset to true to prove that
        // checkAge clears all of them.
        for (AgeStatus s : new AgeStatus[] {AgeStatus.NOT_SHARED, AgeStatus.NO_AGE, AgeStatus.ACCESS_ERROR, AgeStatus.CHECK_ERROR}) {
            Activity a = check(s, true);
            assertFlags(false, false, false, false);
            assertEquals(s.toString(), 1, verified);
            assertEquals(s.toString(), 1, after);
            // The screen keeps its loading text, because no verdict is shown for these outcomes.
            assertEquals(a.getString(R.string.loading), message(a));
        }
    }
}
