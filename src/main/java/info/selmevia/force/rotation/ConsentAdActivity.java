/*
 * Abstract base activity that ties age verification, GDPR consent and AppLovin banner or MREC ads
 * together. A subclass calls checkConsent, which either runs the granted callback at once or
 * stores the callbacks and asks the GDPR library. The library answers through onConsentInfoUpdate,
 * which is forwarded to GdprConsentManager, or through onConsentNeedsToBeRequested, which shows
 * the dialog. loadAdIntoLayout reads the static flags in GdprConsentManager, AppPrefs and
 * AgeVerification to decide whether to build an ad, hide the host layout or do nothing. The ad
 * view is paused, resumed and destroyed with the activity lifecycle.
 */
package info.selmevia.force.rotation;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.applovin.adview.AppLovinAdView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdkUtils;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.GDPRSetup;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

import info.selmevia.age.AgeVerification;

public abstract class ConsentAdActivity extends AppCompatActivity implements GDPR.IGDPRCallback {
    /**
     * Callbacks saved by checkConsent so the later onConsentInfoUpdate can pass them on. Each new
     * check overwrites them.
     */
    private Runnable grantedAction;
    private Runnable deniedAction;
    private Runnable afterHandlingAction;
    /**
     * Also saved by checkConsent for onConsentInfoUpdate. showConsentDialog starts true and isInit
     * starts false until a check stores other values.
     */
    private boolean showConsentDialog = true;
    private boolean isInit = false;
    /**
     * Each flag is set once the options menu is found to contain its item and is never cleared.
     * onOptionsItemSelected acts only when one of them is set.
     */
    private boolean hasDebugItem = false;
    private boolean hasConsentItem = false;

    /**
     * Built in checkConsent and read by both GDPR callbacks, so those callbacks depend on
     * checkConsent having run first.
     */
    private GDPRSetup consentSetup;

    /**
     * Holds the most recently created MAX view, which pauseAds, resumeAds and destroyAds act on.
     */
    private MaxAdView maxAdView;
    private AppLovinAdView appLovinAdView;

    /**
     * Used outside the EEA, and inside it when personal consent was given. Marks the user as
     * do-not-sell, then builds the ad view when InitWaiter runs the callback. Returns early unless
     * the age check is done and access is neither blocked nor ads removed.
     */
    private void setupAdsDoNotSell(Context context, RelativeLayout parentLayout, boolean mrec) {
        if (!AgeVerification.ageCheckDone || AgeVerification.accessBlocked || AgeVerification.adsRemoved) {
            return;
        }

        AppLovinPrivacySettings.setDoNotSell(true, context);

        InitWaiter.waitForInitThenRun(this, () -> {
            createAdView(context, mrec, parentLayout);
        });
    }

    /**
     * Used inside the EEA when consent was refused rather than left pending. Records no user
     * consent and builds a banner when InitWaiter runs the callback. Also returns if the activity
     * is finishing.
     */
    private void loadAdWithoutConsent(Context context, RelativeLayout parentLayout) {
        if (isFinishing() || !AgeVerification.ageCheckDone || AgeVerification.accessBlocked || AgeVerification.adsRemoved) {
            return;
        }

        AppLovinPrivacySettings.setHasUserConsent(false, context);

        InitWaiter.waitForInitThenRun(this, () -> {
            createAdView(context, false, parentLayout);
        });
    }

    /**
     * Called when an ad is displayed, so the tvAdText label disappears. Layouts without that view
     * are left alone.
     */
    private void hideAdText() {
        try {
            TextView tvAdText = findViewById(R.id.tvAdText);
            if (tvAdText != null) {
                tvAdText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops refresh before destroying the MAX view. Exceptions are swallowed so teardown carries
     * on.
     */
    private void destroyAds() {
        try {
            if (maxAdView != null) {
                maxAdView.stopAutoRefresh();
                maxAdView.destroy();
            }

            if (appLovinAdView != null) {
                appLovinAdView.destroy();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Paired with resumeAds through onPause and onResume. Both do nothing for views that were
     * never created.
     */
    private void pauseAds() {
        try {
            if (maxAdView != null) {
                maxAdView.stopAutoRefresh();
            }

            if (appLovinAdView != null) {
                appLovinAdView.pause();
            }
        } catch (Exception e) {
        }
    }

    private void resumeAds() {
        try {
            if (maxAdView != null) {
                maxAdView.startAutoRefresh();
            }

            if (appLovinAdView != null) {
                appLovinAdView.resume();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs its checks in order. Before the age check is done, nothing happens. When access is
     * granted, onAccessGranted runs at once, without the GDPR library and without storing
     * callbacks. Blocked access or removed ads return silently. Otherwise the arguments are stored
     * before checkIfNeedsToBeShown, because the library answers through the callbacks below, which
     * read them.
     */
    protected void checkConsent(Context context, Runnable onAccessGranted, Runnable onAccessDenied, Runnable onAfterHandling,
                                boolean showConsentDialog, boolean isInit) {
        try {
            //we skip the user location check if AgeVerification.ageCheckDone is not yet set
            if (!AgeVerification.ageCheckDone) {
                return;
            }
            if (AgeVerification.accessGranted) {
                if (onAccessGranted != null) {
                    onAccessGranted.run();
                }
                return;
            }
            if (AgeVerification.accessBlocked || AgeVerification.adsRemoved) {
                return;
            }
            Log.d("force_orientation", "*** STATE check...");
            this.grantedAction = onAccessGranted;
            this.deniedAction = onAccessDenied;
            this.afterHandlingAction = onAfterHandling;
            this.showConsentDialog = showConsentDialog;
            this.isInit = isInit;
            GDPR.getInstance().init(this);
            consentSetup = GdprConsentManager.buildGdprSetup(
                    context.getString(R.string.privacy_policy_url)
            );
            GDPR.getInstance().checkIfNeedsToBeShown(this, consentSetup);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("force_orientation", "*** ERR: " + e.getMessage());
        }
    }

    @Override
    public void onConsentInfoUpdate(GDPRConsentState gdprConsentState, boolean isNewState) {
        // Forwards the library's result together with the callbacks, setup and options stored by
        // the latest checkConsent.
        GdprConsentManager.handleConsentState(gdprConsentState,
                isNewState,
                this,
                consentSetup,
                this,
                this.grantedAction,
                this.deniedAction,
                this.afterHandlingAction,
                this.showConsentDialog,
                this.isInit);
    }

    @Override
    public void onConsentNeedsToBeRequested(GDPRPreperationData data) {
        // The dialog is skipped on a finishing activity. App.consentDialogShown is set just before the
        // dialog is shown.
        if (!isFinishing()) {
            App.consentDialogShown = true;
            GDPR.getInstance().showDialog(this, consentSetup, data.getLocation());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Records whether the inflated menu has the debugger and consent items before the default
        // handling runs.
        checkMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyAds();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // Handle item selection
        if (hasDebugItem || hasConsentItem) {
            final int itemId = item.getItemId();
            if (itemId == R.id.update_consent) {
                // Clears stored consent and reruns the check with no callbacks, the consent dialog
                // allowed and isInit false.
                resetConsent();
            } else if (itemId == R.id.action_debugger) {
                openDebugger();
            }
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseAds();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on each menu preparation, so the consent item can appear once the GDPR flow has a
        // location.
        updateConsentMenuItem(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeAds();
    }

    private void openDebugger() {
    }

    /**
     * A null menu or missing items leave both flags unchanged, since they are only ever set to
     * true.
     */
    public void checkMenuItems(Menu menu) {
        if (menu != null) {
            final MenuItem miDebugger = menu.findItem(R.id.action_debugger);
            final MenuItem miConsent = menu.findItem(R.id.update_consent);

            if (miDebugger != null) {
                hasDebugItem = true;
            }
            if (miConsent != null) {
                hasConsentItem = true;
            }
        }

    }

    /**
     * Shows the consent item only when the menu had it, the GDPR flow has started and the stored
     * location is IN_EAA_OR_UNKNOWN or UNDEFINED. The method never hides the item, so in every
     * other case its visibility is left as it was.
     */
    public void updateConsentMenuItem(Menu menu) {
        if (hasConsentItem) {
            if (GdprConsentManager.gdprFlowStarted && menu != null) {
                try {
                    final GDPRConsentState currentState = GDPR.getInstance().getConsentState();
                    if (currentState != null) {
                        final GDPRLocation currentLocation = currentState.getLocation();
                        if (currentLocation != null) {
                            if (currentLocation == GDPRLocation.IN_EAA_OR_UNKNOWN || currentLocation == GDPRLocation.UNDEFINED) {
                                final MenuItem miConsent = menu.findItem(R.id.update_consent);
                                if (miConsent != null) {
                                    miConsent.setVisible(true);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Makes the host layout visible first, then decides whether an ad may load. For example,
     * outside the EEA with a birthdate record, canAd is AgeGate.isAgeAllowed() alone, ignoring
     * consent status and network. When no birthdate rule applies, ads need a network connection
     * plus either a started GDPR flow with nothing pending or granted access. A null context, a
     * finishing activity or a missing layout returns before anything changes.
     */
    public void loadAdIntoLayout(Context context, int adHostLayoutId) {
        if (context == null || isFinishing()) {
            return;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        RelativeLayout adHostLayout = findViewById(adHostLayoutId);
        if (adHostLayout != null) {
            adHostLayout.setVisibility(View.VISIBLE);
        } else {
            return;
        }


        // True once the GDPR flow has started with no consent pending, or when age verification
        // granted access.
        boolean hasGdprStatus = (GdprConsentManager.gdprFlowStarted && !GdprConsentManager.personalConsentPending) || AgeVerification.accessGranted;
        boolean hasInternet = AppUtils.isNetworkConnectedOrConnecting(context);
        boolean canAd = hasGdprStatus && hasInternet;
        // A recorded birthdate decides on its own whether ads may be shown
        if (AppPrefs.outsideEea) {
            if (AppPrefs.hasBirthdateRecord()) {
                canAd = AgeGate.isAgeAllowed();
            }
        } else {
            // Inside the EEA, a set birthdate overrides the result only when personal consent was
            // not given. With consent, the GDPR and network result stands.
            if (!GdprConsentManager.personalConsentGiven) {
                if (AppPrefs.isBirthdateSet()) {
                    canAd = AgeGate.isAgeAllowed();
                }
            }
        }

        // Undoes the visibility set above when no ad may be shown.
        if (!canAd) {
            hideAdLayout(adHostLayoutId);
        } else {
            // The consent value sent to AppLovin follows personalConsentGiven and is set before
            // any ad view is built.
            if (GdprConsentManager.personalConsentGiven) {
                AppLovinPrivacySettings.setHasUserConsent(true, context);
            } else {
                AppLovinPrivacySettings.setHasUserConsent(false, context);
            }

            if (AppPrefs.outsideEea) {
                setupAdsDoNotSell(context, adHostLayout, false);
            } else {
                // While consent is still pending inside the EEA, neither branch runs and the
                // layout keeps the visibility set above.
                if (GdprConsentManager.personalConsentGiven) {
                    setupAdsDoNotSell(context, adHostLayout, false);
                } else if (!GdprConsentManager.personalConsentPending) {
                    loadAdWithoutConsent(context, adHostLayout);
                }
            }
        }


    }

    public void resetConsent() {
        GDPR.getInstance().resetConsent();
        checkConsent(this, null, null, null, true, false);
    }

    /**
     * Builds either a 300 x 250 dp MREC or a full-width 50 dp banner, converting dp to pixels for
     * the current density. Mutes the ad SDK and sets do-not-sell on every creation, loads the ad,
     * then adds the view to the host layout. Errors are printed and leave the layout without an
     * ad.
     */
    private void createAdView(Context context, boolean mrec, RelativeLayout parentLayout) {
        if (context == null) {
            return;
        }

        try {
            AdSdkHelper.muteSdk(context);

            AppLovinPrivacySettings.setDoNotSell(true, context);

            if (mrec) {
                maxAdView = new MaxAdView("YOUR_MREC_AD_UNIT_ID", MaxAdFormat.MREC, context);
                // mrec: 300 dp x 250 dp
                int width = AppLovinSdkUtils.dpToPx(context, 300);
                int height = AppLovinSdkUtils.dpToPx(context, 250);
                maxAdView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
            } else {
                // or banner
                maxAdView = new MaxAdView("YOUR_BANNER_AD_UNIT_ID", MaxAdFormat.BANNER, context);
                int height = AppLovinSdkUtils.dpToPx(context, 50);
                // banner: 50 dp high (show in match_parent)
                maxAdView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            }

            // An alpha of 00 makes the view's background fully transparent.
            maxAdView.setBackgroundColor(Color.parseColor("#00ffffff"));

            // Only onAdDisplayed acts, hiding the label. Load and display failures leave the
            // layout as it is.
            maxAdView.setListener(new MaxAdViewAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    hideAdText();
                }

                @Override
                public void onAdExpanded(MaxAd ad) {
                }

                @Override
                public void onAdCollapsed(MaxAd ad) {
                }
            });

            maxAdView.loadAd();

            parentLayout.addView(maxAdView);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * In portrait the layout becomes GONE. In landscape with a network it becomes INVISIBLE and
     * keeps its space, and without a network it also becomes GONE.
     */
    public void hideAdLayout(int adHostLayoutId) {
        try {
            RelativeLayout adHostLayout = findViewById(adHostLayoutId);
            if (adHostLayout != null) {
                if (AppUtils.isPortrait(this)) {
                    adHostLayout.setVisibility(View.GONE);
                } else {
                    if (AppUtils.isNetworkConnectedOrConnecting(this)) {
                        adHostLayout.setVisibility(View.INVISIBLE);
                    } else {
                        adHostLayout.setVisibility(View.GONE);
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
