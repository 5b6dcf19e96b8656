/*
 * Runs on top of the consent and ad base activity, adding a Play Billing connection and a prompt
 * asking the user to rate the app. onCreate refreshes settings, opens billing only when Google
 * Play services are available, then checks whether to show the rating prompt. onDestroy closes the
 * billing connection. Once the connection reports OK, the client is handed to
 * UpgradeActivity.restorePurchases. The rating prompt depends on AppPrefs.askRate and the install
 * age, and both dialog buttons call setAskRate(false).
 */
package info.selmevia.force.rotation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.safedk.android.utils.Logger;

import java.util.Calendar;

public class BillingRateActivity extends ConsentAdActivity {
    /**
     * Holds this activity as a Context, which is passed to the settings, prefs and dialog helpers.
     */
    private Context activity = this;

    private BillingClient billingClient = null;

    /**
     * Builds two calendars, one for now and one for the first install time, and passes them to
     * AgeGate.daysBetween. The dialog appears only when askRate is set and the result is at least
     * 7. A result of 6 shows nothing, while 7 or more shows the dialog.
     */
    private void checkRateEligibility() {
        long firstInstall = AppUtils.getFirstInstallTime(activity);

        Calendar today = Calendar.getInstance();
        Calendar installDate = Calendar.getInstance();
        installDate.setTimeInMillis(firstInstall);

        long daysSinceInstall = AgeGate.daysBetween(today, installDate);

        if (AppPrefs.askRate && daysSinceInstall >= 7) {
            showRateDialog();
        }
    }

    private void initBilling() {
        // The purchase listener does nothing, and pending one-time purchases are enabled.
        // restorePurchases is called only from the setup callback below.
        this.billingClient = BillingClient.newBuilder(this)
                .setListener((billingResult, list) -> {
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any response code other than OK leaves restorePurchases uncalled for this
                // activity instance.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    UpgradeActivity.restorePurchases(BillingRateActivity.this, billingClient, null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void showRateDialog() {
        if (activity == null) {
            return;
        }

        final String title = getString(R.string.rate);
        final String message = getString(R.string.do_you_rate);
        final String yesText = getString(R.string.yes);
        final String noText = getString(R.string.no);

        DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens this package's store details page through the market scheme. If no app
                // handles the intent, the exception is dropped and askRate is still set to false
                // below.
                final Uri uri = Uri.parse("market://details?id=" + getPackageName());
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivityWithLog(BillingRateActivity.this, intent);
                } catch (ActivityNotFoundException e) {
                }
                AppPrefs.getInstance(activity).setAskRate(false);
            }
        };
        DialogInterface.OnClickListener onNo = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppPrefs.getInstance(activity).setAskRate(false);
            }
        };

        AppUtils.showTwoButtonDialog(activity, title, message, yesText, noText, onYes, onNo);

    }

    /**
     * The null guard covers activities where billing was never started because Play services were
     * missing. Errors from endConnection are only printed.
     */
    private void endBillingConnection() {
        try {
            if (this.billingClient != null) {
                this.billingClient.endConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.refreshSettingsForActivity(activity, this);

        // Without Google Play services, billing is skipped and billingClient stays null.
        if (AppUtils.isGooglePlayServicesAvailable(this)) {
            initBilling();
        }

        checkRateEligibility();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        endBillingConnection();
    }

    public static void startActivityWithLog(Context context, Intent intent) {
        // Logs the call before the null check, so a null intent is logged but never started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);

    }

}
