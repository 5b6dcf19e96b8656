// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), which cannot be had here.
// Written from the app's callers (ConsentAdActivity, GdprConsentManager); only the members they use.
package com.michaelflisar.gdprdialog;

/** What the consent dialog offers and how it looks. */
public class GDPRSetup {
    final GDPRDefinitions[] networks;
    String privacyPolicyUrl;
    boolean allowNoConsent;
    boolean paidVersion;
    int customDialogTheme;
    boolean explicitAgeConfirmation;
    boolean explicitNonPersonalisedConfirmation;
    boolean bottomSheet;
    boolean forceSelection;
    boolean shortQuestion;
    boolean showPaidOrFreeInfoText;

    /**
     * This stub only stores the networks here and the settings below in fields, and nothing in it
     * builds or shows a dialog from them, whereas in the library the consent dialog reads its
     * setup to choose its answers, texts and look.
     */
    public GDPRSetup(GDPRDefinitions... networks) {
        this.networks = networks;
    }

    public GDPRSetup withPrivacyPolicy(String privacyPolicyUrl) {
        this.privacyPolicyUrl = privacyPolicyUrl;
        return this;
    }

    /** Offers a "no consent" answer. */
    public GDPRSetup withAllowNoConsent(boolean allowNoConsent) {
        this.allowNoConsent = allowNoConsent;
        return this;
    }

    /** A paid version exists: the "no consent" answer points to it. */
    public GDPRSetup withPaidVersion(boolean paidVersion) {
        this.paidVersion = paidVersion;
        return this;
    }

    public GDPRSetup withCustomDialogTheme(int customDialogTheme) {
        this.customDialogTheme = customDialogTheme;
        return this;
    }

    /** Personal consent also confirms that the user is old enough. */
    public GDPRSetup withExplicitAgeConfirmation(boolean explicitAgeConfirmation) {
        this.explicitAgeConfirmation = explicitAgeConfirmation;
        return this;
    }

    /** Offers non-personalised ads as an answer of its own. */
    public GDPRSetup withExplicitNonPersonalisedConfirmation(boolean explicitNonPersonalisedConfirmation) {
        this.explicitNonPersonalisedConfirmation = explicitNonPersonalisedConfirmation;
        return this;
    }

    /** The one check known here (GDPRLocationCheck.DEFAULT_WITH_FALLBACKS) is always used. */
    public GDPRSetup withCheckRequestLocation(GDPRLocationCheck check) {
        return this;
    }

    public GDPRSetup withBottomSheet(boolean bottomSheet) {
        this.bottomSheet = bottomSheet;
        return this;
    }

    /** The dialog cannot be dismissed without an answer. */
    public GDPRSetup withForceSelection(boolean forceSelection) {
        this.forceSelection = forceSelection;
        return this;
    }

    public GDPRSetup withShortQuestion(boolean shortQuestion) {
        this.shortQuestion = shortQuestion;
        return this;
    }

    /** The plain dialog here has no toolbar, so this changes nothing. */
    public GDPRSetup withNoToolbarTheme(boolean noToolbarTheme) {
        return this;
    }

    /** Tells the user that the ads keep the app free. */
    public GDPRSetup withShowPaidOrFreeInfoText(boolean showPaidOrFreeInfoText) {
        this.showPaidOrFreeInfoText = showPaidOrFreeInfoText;
        return this;
    }
}
