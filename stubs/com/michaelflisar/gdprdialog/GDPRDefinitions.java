// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), which cannot be had here.
// Written from the app's callers (ConsentAdActivity, GdprConsentManager); only the members they use.
package com.michaelflisar.gdprdialog;

/** The ad networks a setup can name; the dialog lists them as the partners that use the data. */
public enum GDPRDefinitions {
    APPLOVIN("AppLovin"),
    ADMOB("AdMob");

    final String label;

    GDPRDefinitions(String label) {
        this.label = label;
    }
}
