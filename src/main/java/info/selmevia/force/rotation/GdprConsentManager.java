/*
 * Turns the consent answer from the GDPR dialog library into the app's own state and the AppLovin
 * consent flag, then runs the caller's callbacks. handleConsentState is the entry point: it sets
 * three static flags shared across the class, records in AppPrefs whether consent came
 * automatically, tells AppLovin whether personal consent holds, and may go through the age gate
 * before running onConsentGranted. isAdsAllowed and checkConsentBeforeAction read those same flags
 * later, so their answers depend on handleConsentState having run first.
 */
package info.selmevia.force.rotation;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsent;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRDefinitions;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.GDPRLocationCheck;
import com.michaelflisar.gdprdialog.GDPRSetup;

import info.selmevia.age.AgeVerification;

/**
 * Centralizes GDPR consent logic, branching on {@link GDPRConsentState}.
 */
public class GdprConsentManager {

    /**
     * Set by the first handleConsentState call that has a context, and never cleared here; while
     * it is false, isAdsAllowed ignores personalConsentPending.
     */
    public static boolean gdprFlowStarted = false;
    /**
     * checkConsentBeforeAction reads it to choose between personal and non-personal granting when
     * AppPrefs.outsideEea is false.
     */
    public static boolean personalConsentGiven = false;
    /**
     * Starts true, turns false on any consent answer and back to true on NO_CONSENT.
     */
    public static boolean personalConsentPending = true;

    /**
     * When initializing, AppLovin's flag is left untouched: if there is no birthdate record the
     * age gate gets both callbacks, otherwise onConsentGranted runs, then onAfterHandling. When
     * not initializing, personal consent is set in AppLovin before the same two callbacks run.
     * Either way onAfterHandling is handed on or run here, so callers must not run it again.
     */
    private static void handleAutomaticConsent(Context appCtx, boolean initializing, Runnable onConsentGranted, Runnable onAfterHandling) {
        if (initializing) {
            AppPrefs.getInstance(appCtx).loadPreferences();
            boolean hasRecord = AppPrefs.hasBirthdateRecord();
            if (!hasRecord) {
                AgeGate.showAgeGateDialog(appCtx, onConsentGranted, onAfterHandling, true);
            } else {
                if (onConsentGranted != null) {
                    onConsentGranted.run();
                }
                runSafely(onAfterHandling);
            }
        } else {
            personalConsentGiven = true;
            personalConsentPending = false;
            grantPersonalConsent(appCtx, onConsentGranted);
            runSafely(onAfterHandling);
        }
    }

    /**
     * Before any consent answer the flow flag is false, so this equals
     * !AgeVerification.accessGranted; after PERSONAL_CONSENT the flow has started and nothing is
     * pending, so it returns false. Any exception gives false.
     */
    public static boolean isAdsAllowed() {
        try {
            return (!GdprConsentManager.gdprFlowStarted || GdprConsentManager.personalConsentPending) &&
                    !AgeVerification.accessGranted;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static void runSafely(Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    /**
     * Sets the dialog up for the AppLovin and AdMob networks: refusing consent is allowed, a paid
     * version is offered, a choice is forced in a bottom sheet, and location is checked with
     * fallbacks.
     */
    public static GDPRSetup buildGdprSetup(String privacyPolicyUrl) {
        return new GDPRSetup(GDPRDefinitions.APPLOVIN, GDPRDefinitions.ADMOB)
                .withPrivacyPolicy(privacyPolicyUrl)
                .withAllowNoConsent(true)
                .withPaidVersion(true)
                .withCustomDialogTheme(R.style.AppThemeForGdprBottomSheet)
                .withExplicitAgeConfirmation(false)
                .withExplicitNonPersonalisedConfirmation(true)
                .withCheckRequestLocation(GDPRLocationCheck.DEFAULT_WITH_FALLBACKS)
                .withBottomSheet(true)
                .withForceSelection(true)
                .withShortQuestion(true)
                .withNoToolbarTheme(false)
                .withShowPaidOrFreeInfoText(false);
    }

    /**
     * Clears AppLovin consent only when a context exists, but runs onConsentDenied in either case.
     */
    private static void denyPersonalConsent(Context appCtx, Runnable onConsentDenied) {
        if (appCtx != null) {
            AppLovinPrivacySettings.setHasUserConsent(false, appCtx);
        }
        if (onConsentDenied != null) {
            onConsentDenied.run();
        }
    }

    /**
     * Returns at once, without even marking the flow as started, when appCtx is null. The two
     * branches match except on NO_CONSENT, where a new state runs onAfterHandling and an existing
     * one does not and may show the dialog. Values that reach default only mark the flow as
     * started.
     */
    public static <T extends AppCompatActivity & GDPR.IGDPRCallback> void handleConsentState(GDPRConsentState consentState, boolean isNewState, Context appCtx, GDPRSetup gdprSetup, T activity, Runnable onConsentGranted, Runnable onConsentDenied, Runnable onAfterHandling, boolean isShowDialog, boolean initializing) {
        if (appCtx == null) {
            return;
        }
        gdprFlowStarted = true;
        // For a new state, NO_CONSENT opens the upgrade page instead of offering the dialog again.
        if (isNewState) {
            switch (consentState.getConsent()) {
                case AUTOMATIC_PERSONAL_CONSENT: {
                    // true stores AppPrefs outsideEea as set; every other answer stores it as
                    // cleared.
                    setConsentFlag(activity, true);
                    personalConsentGiven = true;
                    personalConsentPending = false;
                    // break rather than return, since handleAutomaticConsent already deals with
                    // onAfterHandling.
                    handleAutomaticConsent(appCtx, initializing, onConsentGranted, onAfterHandling);
                    break;
                }
                case PERSONAL_CONSENT: {
                    setConsentFlag(activity, false);
                    personalConsentGiven = true;
                    personalConsentPending = false;
                    grantPersonalConsent(appCtx, onConsentGranted);
                    runSafely(onAfterHandling);
                    return;
                }
                case NON_PERSONAL_CONSENT_ONLY: {
                    setConsentFlag(activity, false);
                    personalConsentGiven = false;
                    personalConsentPending = false;
                    grantNonPersonalConsent(appCtx, onConsentGranted, false);
                    runSafely(onAfterHandling);
                    return;
                }
                case NO_CONSENT: {
                    setConsentFlag(activity, false);
                    personalConsentGiven = false;
                    // With pending back to true, isAdsAllowed turns true again unless age access
                    // is granted, and checkConsentBeforeAction grants nothing.
                    personalConsentPending = true;
                    denyPersonalConsent(appCtx, onConsentDenied);
                    AppUtils.openUpgradePage(appCtx);
                    runSafely(onAfterHandling);
                    return;
                }
                default:
                    break;
            }
        } else {
            switch (consentState.getConsent()) {
                case AUTOMATIC_PERSONAL_CONSENT: {
                    setConsentFlag(activity, true);
                    personalConsentGiven = true;
                    personalConsentPending = false;
                    handleAutomaticConsent(appCtx, initializing, onConsentGranted, onAfterHandling);
                    break;
                }
                case PERSONAL_CONSENT: {
                    setConsentFlag(activity, false);
                    personalConsentGiven = true;
                    personalConsentPending = false;
                    grantPersonalConsent(appCtx, onConsentGranted);
                    runSafely(onAfterHandling);
                    return;
                }
                case NON_PERSONAL_CONSENT_ONLY: {
                    setConsentFlag(activity, false);
                    personalConsentGiven = false;
                    personalConsentPending = false;
                    grantNonPersonalConsent(appCtx, onConsentGranted, false);
                    runSafely(onAfterHandling);
                    return;
                }
                case NO_CONSENT: {
                    setConsentFlag(activity, false);
                    personalConsentGiven = false;
                    personalConsentPending = true;
                    denyPersonalConsent(appCtx, onConsentDenied);
                    // Without isShowDialog only the denial happens; onAfterHandling is not run on
                    // this path.
                    if (isShowDialog) {
                        showGdprDialog(consentState, isNewState, gdprSetup, activity);
                    }
                    break;
                }
                default:
                    break;
            }
        }

    }

    /**
     * The flag written here is the AppPrefs.outsideEea that checkConsentBeforeAction reads later.
     */
    private static <T extends AppCompatActivity & GDPR.IGDPRCallback> void setConsentFlag(T activity, boolean isAutomatic) {
        AppPrefs prefs = AppPrefs.getInstance(activity);
        prefs.setOutsideEea(isAutomatic);
    }

    /**
     * Unlike denyPersonalConsent, a null context skips the callback as well.
     */
    private static void grantPersonalConsent(Context appCtx, Runnable onConsentGranted) {
        if (appCtx != null) {
            AppLovinPrivacySettings.setHasUserConsent(true, appCtx);
            if (onConsentGranted != null) {
                onConsentGranted.run();
            }
        }
    }

    private static void revokeConsent(Context appCtx) {
        if (appCtx != null) {
            AppLovinPrivacySettings.setHasUserConsent(false, appCtx);
        }
    }

    /**
     * Clears personal consent in AppLovin and reloads prefs. It then either opens the age gate
     * with no after-callback when no birthdate is set, or runs onConsentGranted. It checks
     * isBirthdateSet, while the automatic path checks hasBirthdateRecord.
     */
    private static void grantNonPersonalConsent(Context appCtx, Runnable onConsentGranted, boolean outsideEea) {
        if (appCtx != null) {
            revokeConsent(appCtx);
            AppPrefs.getInstance(appCtx).loadPreferences();
            boolean isBirthdateSet = AppPrefs.isBirthdateSet();
            if (!isBirthdateSet) {
                AgeGate.showAgeGateDialog(appCtx, onConsentGranted, null, outsideEea);
            } else if (onConsentGranted != null) {
                onConsentGranted.run();
            }
        }
    }

    /**
     * A null callback gives true and an allowed-ads state gives false. Otherwise the user counts
     * as a minor unless AgeGate.isMinor says not, and that is asked only outside the EEA with a
     * birthdate record, or inside without personal consent and with a birthdate set; an adult gets
     * false. For a minor, consent is granted and true returned. Example: inside the EEA after
     * NO_CONSENT with age access granted, pending is true, so no grant runs, yet true comes back.
     */
    public static boolean checkConsentBeforeAction(Context appCtx, Runnable onConsentGranted) {
        if (onConsentGranted == null) {
            return true;
        }
        if (isAdsAllowed()) {
            return false;
        }
        boolean isMinor = true;
        if (AppPrefs.outsideEea && AppPrefs.hasBirthdateRecord()) {
            isMinor = AgeGate.isMinor();
        }
        if (!AppPrefs.outsideEea && !personalConsentGiven && AppPrefs.isBirthdateSet()) {
            isMinor = AgeGate.isMinor();
        }
        if (!isMinor) {
            return false;
        }

        if (AppPrefs.outsideEea) {
            grantPersonalConsent(appCtx, onConsentGranted);
        } else if (personalConsentGiven) {
            grantPersonalConsent(appCtx, onConsentGranted);
        } else if (!personalConsentPending) {
            grantNonPersonalConsent(appCtx, onConsentGranted, false);
        }
        return true;
    }

    private void noOp() {
        // no op
    }

    /**
     * Any exception from the dialog library is printed and kept from reaching handleConsentState.
     */
    private static <T extends AppCompatActivity & GDPR.IGDPRCallback> void showGdprDialog(GDPRConsentState consentState,
                                                                                         boolean isNewState,
                                                                                         GDPRSetup gdprSetup,
                                                                                         T activity) {
        try {
            // Opens only for NO_CONSENT that is not a new state, and only on an activity that is
            // not finishing.
            if (!isNewState && consentState.getConsent() == GDPRConsent.NO_CONSENT) {
                if (activity != null && !activity.isFinishing()) {
                    // Set before showDialog, so it stays set even if showDialog throws.
                    App.consentDialogShown = true;
                    GDPR.getInstance().showDialog(activity, gdprSetup, GDPRLocation.IN_EAA_OR_UNKNOWN);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
