// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), which cannot be had here.
// Written from the app's callers (ConsentAdActivity, GdprConsentManager); only the members they use.
package com.michaelflisar.gdprdialog;

/** A consent answer together with the location it was given in. */
public class GDPRConsentState {
    private final GDPRConsent consent;
    private final GDPRLocation location;

    public GDPRConsentState(GDPRConsent consent, GDPRLocation location) {
        this.consent = consent;
        this.location = location;
    }

    public GDPRConsent getConsent() {
        return consent;
    }

    public GDPRLocation getLocation() {
        return location;
    }
}
