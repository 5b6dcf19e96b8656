// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), which cannot be had here.
// Written from the app's callers (ConsentAdActivity, GdprConsentManager); only the members they use.
package com.michaelflisar.gdprdialog;

/** Where the user is: in the EEA (or the country could not be placed), outside it, or no country found. */
public enum GDPRLocation {
    UNDEFINED,
    IN_EAA_OR_UNKNOWN,
    NOT_IN_EAA
}
