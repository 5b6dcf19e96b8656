/*
 * Settings activity that hosts a PreferenceFragment inflated from pref_main and can show a banner
 * ad. A listener on the default shared preferences sets settingsChanged, and finish reports this
 * to the caller as RESULT_OK or RESULT_CANCELED. onPause reloads AppPrefs so edits reach the rest
 * of the app. onCreate stores the activity in the static appContext before creating the fragment,
 * because both the fragment and loadAds read it. The fragment finishes the host if appContext is
 * still null.
 */
package info.selmevia.force.rotation;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.applovin.adview.AppLovinAdView;
import com.applovin.mediation.ads.MaxAdView;

import info.selmevia.age.AgeVerification;

public class AppPreferenceActivity extends ConsentAdActivity {

    /**
     * Static so the nested static SettingsFragment can reach it.
     */
    private static Context appContext = null;
    private SharedPreferences prefs = null;
    private OnSharedPreferenceChangeListener prefsListener = null;
    /**
     * Set by prefsListener on any key change; nothing in this class sets it back to false.
     */
    private boolean settingsChanged = false;

    private MaxAdView maxAdView2;
    private AppLovinAdView appLovinAdView2;

    private void initPreferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        // Any write to the default preferences while registered sets the flag, including writes
        // made outside this screen.
        prefsListener = new OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                settingsChanged = true;
            }
        };

        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    private void setupActionBar() {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            setTitle(appContext.getString(R.string.action_settings));
        }
    }

    /**
     * Runs a chain of checks, each returning early: no network, a purchase, an adult with a set
     * birthdate, ads removed by age verification, and finally neither the GDPR flow started nor
     * age access granted. The first four hide the ad layout. Only when every check passes does
     * checkConsent load the banner.
     */
    public void loadAds() {
        if (!AppUtils.isNetworkConnectedOrConnecting(appContext)) {
            hideAdLayout(R.id.adRelativeLayout);

            return;
        } else {
            if (AppPrefs.fullAppPurchased || AppPrefs.removeAdPurchased) {
                hideAdLayout(R.id.adRelativeLayout);
                return;
            }

            // Example: birthdate set and isMinor false hides ads; a minor, or a user without a
            // birthdate, falls through to the next check.
            if (AppPrefs.isBirthdateSet() && !AgeGate.isMinor()) {
                hideAdLayout(R.id.adRelativeLayout);
                return;
            }

            if (AgeVerification.adsRemoved) {
                hideAdLayout(R.id.adRelativeLayout);
                return;
            }

            // In this case the method returns without loading an ad.
            if (
                !GdprConsentManager.gdprFlowStarted &&
                !AgeVerification.accessGranted
            ) {
                if (AgeVerification.adsRemoved) {
                    hideAdLayout(R.id.adRelativeLayout);
                }

                return;
            }

            // The first runnable loads the banner into adRelativeLayout and the second does
            // nothing; the remaining arguments are passed to checkConsent as they are.
            checkConsent(this, new Runnable() {
                public void run() {
                    loadAdIntoLayout(AppPreferenceActivity.this, R.id.adRelativeLayout);
                }
            }, new Runnable() {
                public void run() {
                }
            }, null, false, true);
        }
    }

    @Override
    public void finish() {
        // The caller sees RESULT_OK if any preference changed while this activity existed.
        if (settingsChanged) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before initPreferences, setupActionBar and the fragment, which all read it.
        appContext = this;
        AppUtils.refreshSettingsForActivity(this, this);

        setContentView(R.layout.activity_pref);

        initPreferences();
        setupActionBar();
        EdgeToEdgeHelper.applyEdgeToEdge(this);

        FragmentManager mFragmentManager = getFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();

        SettingsFragment mPrefsFragment = new SettingsFragment();
        // Gives the fragment a reference back to this activity so a preference click can call
        // resetConsent.
        mPrefsFragment.activity = this;
        mFragmentTransaction.replace(R.id.content, mPrefsFragment);
        mFragmentTransaction.commit();

        // Runs after setContentView because it looks up R.id.adRelativeLayout in this layout.
        loadAds();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // No return here, so the item also goes to the superclass handler after finish has set
            // the result.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reloads the saved values into AppPrefs on every pause, so edits made here take effect
        // elsewhere.
        AppPrefs.getInstance(appContext).loadPreferences();
    }

    public static class SettingsFragment extends PreferenceFragment {
        public AppPreferenceActivity activity = null;
        private SharedPreferences prefs = null;
        private OnSharedPreferenceChangeListener prefsListener = null;

        /**
         * Registers a listener of its own, separate from the activity's, whose callback does
         * nothing.
         */
        private void registerPrefsListener() {
            if (appContext != null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

                prefsListener = new OnSharedPreferenceChangeListener() {
                    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    }
                };

                prefs.registerOnSharedPreferenceChangeListener(prefsListener);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                // A null appContext finishes the host and returns before any preferences are
                // inflated.
                if (appContext == null) {
                    if (getActivity() != null) getActivity().finish();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With readAgain false, the XML defaults are written only if defaults have not been
            // applied before, so values the user already saved are kept.
            PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_main, false);

            addPreferencesFromResource(R.xml.pref_main);

            registerPrefsListener();
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            String key = preference.getKey();
            if (key != null) {
                // The consent key resets consent on the host activity; normal tree handling still
                // follows.
                if (key.equals("sp_consent_update")) {
                    activity.resetConsent();
                }
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        /**
         * On non-tablets, it adds a category with one item per entry in otherFunctionPackageArray
         * and skips this app's own package. Each item opens that package's store page. In all
         * cases it removes chineseCategory if the screen has it.
         */
        private void addRelatedApps() {
            //other related functions
            if (AppUtils.isTablet(appContext)) {
            } else {
                String[] itemDescArray = appContext.getResources().getStringArray(R.array.otherFunctionDescArray);
                String[] itemNameArray = appContext.getResources().getStringArray(R.array.otherFunctionNameArray);
                String[] itemPackageArray = appContext.getResources().getStringArray(R.array.otherFunctionPackageArray);

                PreferenceCategory relatedCategory = new PreferenceCategory(appContext);
                relatedCategory.setTitle(appContext.getString(R.string.related_function));
                getPreferenceScreen().addPreference(relatedCategory);

                String ownPackageName = appContext.getPackageName();
                // The three arrays are read at the same index i, so the name and description
                // arrays must be at least as long as the package array.
                for (int i = 0; i != itemPackageArray.length; ++i) {
                    final String pkgName = itemPackageArray[i];
                    if (pkgName.equals(ownPackageName)) {
                        continue;
                    }

                    Preference appItem = new Preference(appContext);
                    appItem.setKey(pkgName);
                    appItem.setTitle(itemNameArray[i]);
                    appItem.setSummary(itemDescArray[i]);

                    appItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            // Opens the store listing through the market scheme; if no app can
                            // handle it, the exception is ignored and nothing opens.
                            Uri uri = Uri.parse("market://details?id=" + pkgName);
                            Intent gotoMarket = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(gotoMarket);
                            } catch (ActivityNotFoundException e) {
                            }

                            return false;
                        }
                    });

                    relatedCategory.addPreference(appItem);
                }
            }

            try {
                PreferenceScreen screen = getPreferenceScreen();
                PreferenceCategory chineseCategory = (PreferenceCategory) screen.findPreference("chineseCategory");
                if (chineseCategory != null) {
                    getPreferenceScreen().removePreference(chineseCategory);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
