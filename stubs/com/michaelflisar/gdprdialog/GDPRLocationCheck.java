// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), which cannot be had here.
// Written from the app's callers (ConsentAdActivity, GdprConsentManager); only the members they use.
package com.michaelflisar.gdprdialog;

/** How the location is found. The one way known here: SIM country, then network country, then the locale's country. */
public enum GDPRLocationCheck {
    DEFAULT_WITH_FALLBACKS
}
