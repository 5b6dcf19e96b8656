/*
 * Checks when MainActivity's ad host layout gets a banner and when it stays hidden. Each test
 * combines country, network state, stored birthdate, purchase and ad-removal flags with the choice
 * picked in the consent dialog. ConsentTest helpers set the country, birthdate and dialog choice.
 * A host with one child has no banner, and a loaded banner becomes child 1. SDK, consent and
 * preference state is static, so setUp resets it.
 */
package info.selmevia.force.rotation;

import static info.selmevia.force.rotation.ConsentTest.country;
import static info.selmevia.force.rotation.ConsentTest.pick;
import static info.selmevia.force.rotation.ConsentTest.storeBirthdate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.applovin.mediation.ads.MaxAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import info.selmevia.age.AgeVerification;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void setUp() throws Exception {
        // With both SDK flags false, each test starts uninitialized; only the first test waits for
        // a real initialization.
        AdSdkHelper.sdkInitialized = false;
        AdSdkHelper.initFinished = false;
        ConsentTest.resetState();
        AppPrefs.askRate = false;
        online(true);
    }

    private static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi NetworkInfo counts as online, and a null active network as offline.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static RelativeLayout host(MainActivity a) {
        return a.findViewById(R.id.adRelativeLayout);
    }

    private static void waitFor(BooleanSupplier done, long ms) {
        // Polls up to ms/50 rounds: each round advances the looper's clock by 50 ms and also
        // sleeps 50 ms, since SDK work may finish on other threads. For 60000 ms that is at most
        // 1200 rounds.
        for (long i = 0; i < ms / 50 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Builds a fresh MainActivity and asserts the host's visibility, that no banner child was
     * added, and that no dialog at all was shown.
     */
    private static void assertHiddenUnasked(int visibility) {
        MainActivity a = main();
        assertEquals(visibility, host(a).getVisibility());
        assertEquals(1, host(a).getChildCount());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void personalConsentInTheEeaLoadsTheBanner() {
        country("de");
        storeBirthdate(10);
        AdSdkHelper.initSdk(RuntimeEnvironment.getApplication());
        // Real SDK initialization can be slow, so the wait allows 60 s, and the assertion after it
        // turns a timeout into a failure.
        waitFor(() -> AdSdkHelper.initFinished, 60000);
        assertTrue(AdSdkHelper.initFinished);

        MainActivity a = main();
        // Picking personal consent is what leads to the banner load in the EEA.
        pick("Yes, show personalised ads");
        // Waits for a second child to appear in the host.
        waitFor(() -> host(a).getChildCount() > 1, 10000);
        assertEquals(View.VISIBLE, host(a).getVisibility());
        assertTrue(host(a).getChildAt(1) instanceof MaxAdView);
    }

    @Test
    public void offlinePurchasedRemovedOrAdultHideTheHostBeforeConsentIsAsked() {
        country("de");
        online(false);
        // Each cause is set, checked and undone before the next, so only one thing hides the host
        // at a time.
        assertHiddenUnasked(View.GONE);
        online(true);

        AgeVerification.adsRemoved = true;
        assertHiddenUnasked(View.GONE);
        AgeVerification.adsRemoved = false;

        storeBirthdate(30);
        assertHiddenUnasked(View.GONE);
        // A birthdate far in the future no longer counts as adult, which undoes the previous case.
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).setBirthdateTimestamp(Long.MAX_VALUE);

        // In landscape the host keeps its space while online.
        RuntimeEnvironment.setQualifiers("+land");
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).setFullAppPurchased(true);
        // With the purchase flag set in landscape, the host is INVISIBLE rather than GONE.
        assertHiddenUnasked(View.INVISIBLE);
    }

    @Test
    public void withoutConsentOrForAMinorWithoutPersonalConsentTheHostIsHidden() {
        country("de");
        storeBirthdate(10);
        MainActivity a = main();
        // Calling loadAdIntoLayout directly shows the host stays GONE while the consent dialog is
        // still unanswered.
        a.loadAdIntoLayout(a, R.id.adRelativeLayout);
        assertEquals(View.GONE, host(a).getVisibility());

        // Non-personal consent for a minor still leaves the host hidden, with no banner.
        pick("Show non-personalised ads");
        assertEquals(View.GONE, host(a).getVisibility());
        assertEquals(1, host(a).getChildCount());
    }

    @Test
    public void outsideTheEeaAMinorsBirthdateHidesTheHost() {
        country("us");
        storeBirthdate(10);
        MainActivity a = main();
        // Outside the EEA, personal consent counts as given without a dialog, yet the minor's
        // birthdate alone hides the host.
        assertTrue(GdprConsentManager.personalConsentGiven);
        assertEquals(View.GONE, host(a).getVisibility());
        assertEquals(1, host(a).getChildCount());
    }

    @Test
    public void aConsentGivenAfterTheConnectionDroppedHidesTheHost() {
        country("de");
        MainActivity a = main();
        // The network drops after the activity is built but before the pick, so the load decision
        // at consent time sees no connection.
        online(false);
        pick("Yes, show personalised ads");
        assertTrue(GdprConsentManager.personalConsentGiven);
        assertEquals(View.GONE, host(a).getVisibility());
        assertEquals(1, host(a).getChildCount());
    }
}
