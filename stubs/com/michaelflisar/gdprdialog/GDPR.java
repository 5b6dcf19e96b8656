// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), which cannot be had here.
// Written from the app's callers (ConsentAdActivity, GdprConsentManager); only the members they use.
package com.michaelflisar.gdprdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Finds the user's location, keeps the consent answer and the location in SharedPreferences, and asks
 * for consent in a dialog.
 */
public class GDPR {

    public interface IGDPRCallback {
        /** isNewState is true for an answer just given or decided, false for one read back from storage. */
        void onConsentInfoUpdate(GDPRConsentState consentState, boolean isNewState);

        void onConsentNeedsToBeRequested(GDPRPreperationData data);
    }

    private static final String PREFS = "gdpr_consent";
    private static final String KEY_CONSENT = "consent";
    private static final String KEY_LOCATION = "location";

    // EEA: the EU members, Iceland, Liechtenstein and Norway.
    private static final Set<String> EEA = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO"));

    private static GDPR instance;

    private Context context;
    private SharedPreferences prefs;

    public static synchronized GDPR getInstance() {
        if (instance == null) {
            instance = new GDPR();
        }
        return instance;
    }

    public void init(Context ctx) {
        context = ctx.getApplicationContext();
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored answer and its location, or null while no answer is stored. */
    public GDPRConsentState getConsentState() {
        String consent = prefs.getString(KEY_CONSENT, null);
        if (consent == null) {
            return null;
        }
        return new GDPRConsentState(GDPRConsent.valueOf(consent),
                GDPRLocation.valueOf(prefs.getString(KEY_LOCATION, GDPRLocation.UNDEFINED.name())));
    }

    /**
     * A stored answer is handed back as it is. Otherwise, outside the EEA consent is given
     * automatically (and stored); in the EEA or with no country found, the caller is told to ask.
     */
    public void checkIfNeedsToBeShown(IGDPRCallback callback, GDPRSetup setup) {
        GDPRConsentState stored = getConsentState();
        if (stored != null) {
            callback.onConsentInfoUpdate(stored, false);
            return;
        }
        GDPRLocation location = findLocation();
        if (location == GDPRLocation.NOT_IN_EAA) {
            GDPRConsentState state = new GDPRConsentState(GDPRConsent.AUTOMATIC_PERSONAL_CONSENT, location);
            store(state);
            callback.onConsentInfoUpdate(state, true);
        } else {
            callback.onConsentNeedsToBeRequested(new GDPRPreperationData(location));
        }
    }

    /** Shows the answers the setup allows; the one picked is stored and passed to the activity. */
    public <T extends AppCompatActivity & IGDPRCallback> void showDialog(T activity, GDPRSetup setup, GDPRLocation location) {
        Dialog dialog = setup.bottomSheet
                ? new BottomSheetDialog(activity, setup.customDialogTheme)
                : new AppCompatDialog(activity, setup.customDialogTheme);
        dialog.setCancelable(!setup.forceSelection);

        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        List<String> partners = new ArrayList<>();
        for (GDPRDefinitions network : setup.networks) {
            partners.add(network.label);
        }
        StringBuilder text = new StringBuilder(setup.shortQuestion
                ? "May we use your data to show you personalised ads?"
                : "We care about your privacy. May we use your data and your device's advertising ID to show you ads that suit your interests?");
        text.append("\n\nOur ad partners: ").append(TextUtils.join(", ", partners)).append('.');
        if (setup.showPaidOrFreeInfoText) {
            text.append(setup.paidVersion
                    ? "\n\nThe ads keep this app free; a paid version without ads is available."
                    : "\n\nThe ads keep this app free.");
        }
        if (setup.explicitAgeConfirmation) {
            text.append("\n\nBy agreeing you confirm that you are at least 16 years old.");
        }
        TextView message = new TextView(activity);
        message.setText(text);
        layout.addView(message);

        if (setup.privacyPolicyUrl != null) {
            TextView policy = new TextView(activity);
            policy.setPadding(0, pad, 0, pad);
            policy.setAutoLinkMask(Linkify.WEB_URLS);
            policy.setText("Privacy policy: " + setup.privacyPolicyUrl);
            layout.addView(policy);
        }

        addChoice(layout, dialog, activity, location, GDPRConsent.PERSONAL_CONSENT, "Yes, show personalised ads");
        if (setup.explicitNonPersonalisedConfirmation) {
            addChoice(layout, dialog, activity, location, GDPRConsent.NON_PERSONAL_CONSENT_ONLY, "Show non-personalised ads");
        }
        if (setup.allowNoConsent) {
            addChoice(layout, dialog, activity, location, GDPRConsent.NO_CONSENT,
                    setup.paidVersion ? "No, get the paid version" : "No, I do not agree");
        }

        dialog.setContentView(layout);
        dialog.show();
    }

    /** Forgets the stored answer, so the next check asks again. */
    public void resetConsent() {
        prefs.edit().remove(KEY_CONSENT).remove(KEY_LOCATION).apply();
    }

    private void addChoice(LinearLayout layout, Dialog dialog, IGDPRCallback callback, GDPRLocation location,
                           GDPRConsent consent, String label) {
        Button button = new Button(layout.getContext());
        button.setText(label);
        button.setOnClickListener(v -> {
            dialog.dismiss();
            GDPRConsentState state = new GDPRConsentState(consent, location);
            store(state);
            callback.onConsentInfoUpdate(state, true);
        });
        layout.addView(button);
    }

    private void store(GDPRConsentState state) {
        prefs.edit()
                .putString(KEY_CONSENT, state.getConsent().name())
                .putString(KEY_LOCATION, state.getLocation().name())
                .apply();
    }

    /** SIM country, else network country, else the locale's country. */
    private GDPRLocation findLocation() {
        String country = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            country = tm.getSimCountryIso();
            if (TextUtils.isEmpty(country)) {
                country = tm.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        if (TextUtils.isEmpty(country)) {
            return GDPRLocation.UNDEFINED;
        }
        return EEA.contains(country.toUpperCase(Locale.ROOT)) ? GDPRLocation.IN_EAA_OR_UNKNOWN : GDPRLocation.NOT_IN_EAA;
    }
}
