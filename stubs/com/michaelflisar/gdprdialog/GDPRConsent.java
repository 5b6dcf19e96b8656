// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), which cannot be had here.
// Written from the app's callers (ConsentAdActivity, GdprConsentManager); only the members they use.
package com.michaelflisar.gdprdialog;

/** The user's answer. AUTOMATIC_PERSONAL_CONSENT is given without asking, outside the EEA. */
public enum GDPRConsent {
    NO_CONSENT,
    NON_PERSONAL_CONSENT_ONLY,
    PERSONAL_CONSENT,
    AUTOMATIC_PERSONAL_CONSENT
}
