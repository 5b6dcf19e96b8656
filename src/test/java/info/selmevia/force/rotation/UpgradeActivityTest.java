/*
 * Checks the purchase screen without a Play Store, and checks restorePurchases against a fake
 * billing client. restorePurchases is called directly as a static method with Client, whose
 * queryPurchasesAsync answers synchronously. Its effects can therefore be asserted right after the
 * call, with no looper idling. Every test starts unpaid through ScreenState.reset. grantBoth sets
 * both entitlements so a test can see whether they are revoked or kept.
 */
package info.selmevia.force.rotation;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        ScreenState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Checks both static flags and both stored preference keys. The default is !stored so that a
     * missing key fails the check: with stored true, an absent key reads false.
     */
    private void assertEntitlements(boolean stored) {
        assertEquals(stored, AppPrefs.fullAppPurchased);
        assertEquals(stored, AppPrefs.removeAdPurchased);
        assertEquals(stored, ScreenState.prefs(app).getBoolean(AppPrefs.KEY_FULL_APP, !stored));
        assertEquals(stored, ScreenState.prefs(app).getBoolean(AppPrefs.KEY_REMOVE_AD, !stored));
    }

    @Test
    public void storeWithoutPlayStoreShowsNoProductsAndStaysUnpaid() {
        UpgradeActivity a = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Under Robolectric the billing service is unavailable, so the empty view shows this
        // message and the product list stays empty.
        assertEquals("Google Play Service is unavailable (invalid).",
                ((TextView) a.findViewById(R.id.emptyView)).getText().toString());
        assertEquals(0, ((ListView) a.findViewById(R.id.lvProduct)).getAdapter().getCount());
        assertFalse(AppPrefs.fullAppPurchased || AppPrefs.removeAdPurchased);
        assertFalse(AppPrefs.getInstance(app).isFullAppPurchased() || AppPrefs.getInstance(app).isRemoveAdPurchased());
        // The store-open time is recorded even when the store cannot be reached.
        assertTrue(ScreenState.prefs(app).getLong(AppPrefs.KEY_LAST_STORE_OPEN, 0) > 0);
    }

    /**
     * Builds a purchase from fixed JSON with the purchase token derived from the product id. The
     * test name and its asserts show restorePurchases is expected to treat these as unverifiable.
     */
    private static Purchase purchase(String product) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"info.selmevia.force.rotation\",\"productId\":\""
                + product + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"t-" + product
                + "\",\"acknowledged\":false}", "c2lnbmF0dXJl");
    }

    private void grantBoth() {
        AppPrefs.getInstance(app).setFullAppPurchased(true);
        AppPrefs.getInstance(app).setRemoveAdPurchased(true);
    }

    @Test
    public void restoreRevokesWhatUnverifiablePurchasesClaim() throws Exception {
        grantBoth();
        ProductItem item = new ProductItem();
        item.price = UpgradeActivity.allFeatureProduct;
        Client client = new Client(BillingClient.BillingResponseCode.OK,
                purchase(UpgradeActivity.allFeatureProduct), purchase(UpgradeActivity.removeAdProduct));

        // The client reports both products, yet both entitlements are expected to be revoked,
        // since the purchases cannot be verified.
        UpgradeActivity.restorePurchases(app, client, new ArrayList<>(Arrays.asList(item)));

        assertEntitlements(false);
        assertFalse(item.purchased);
        // Neither acknowledgePurchase nor consumeAsync may be called for purchases that fail
        // verification.
        assertEquals(0, client.acknowledged);
    }

    @Test
    public void failedPurchaseQueryRevokesNothing() throws Exception {
        grantBoth();
        // A failed query must not revoke anything, and a null item list is accepted on this path.
        UpgradeActivity.restorePurchases(app,
                new Client(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE), null);
        assertEntitlements(true);
    }

    /** Answers queryPurchasesAsync with a fixed result; nothing else is used by restorePurchases. */
    static class Client extends BillingClient {
        final int code;
        final List<Purchase> purchases;
        /**
         * Counts calls to acknowledgePurchase and consumeAsync together.
         */
        int acknowledged;

        Client(int code, Purchase... purchases) {
            this.code = code;
            this.purchases = Arrays.asList(purchases);
        }

        @Override public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) {
            // Calls the listener at once on the calling thread, with the fixed code and purchases.
            l.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(code).build(), purchases);
        }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { acknowledged++; }
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { acknowledged++; }
        /**
         * Reports itself connected and ready, so any readiness check passes without
         * startConnection.
         */
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public boolean isReady() { return true; }
        @Override public BillingResult isFeatureSupported(String s) { return null; }
        @Override public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) { return null; }
        @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { return null; }
        @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { return null; }
        @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return null; }
        @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { }
        @Override public void createBillingProgramReportingDetailsAsync(BillingProgramReportingDetailsParams p, BillingProgramReportingDetailsListener l) { }
        @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { }
        @Override public void endConnection() { }
        @Override public void getBillingChoiceInfoAsync(GetBillingChoiceInfoParams p, BillingChoiceInfoResponseListener l) { }
        @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { }
        @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { }
        @Override public void isBillingProgramAvailableAsync(int i, BillingProgramAvailabilityListener l) { }
        @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { }
        @Override public void launchExternalLink(Activity a, LaunchExternalLinkParams p, LaunchExternalLinkResponseListener l) { }
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) { }
        @Override public void showBillingProgramInformationDialog(Activity a, BillingProgramInformationDialogParams p, BillingProgramInformationDialogListener l) { }
        @Override public void startConnection(BillingClientStateListener l) { }
    }
}
