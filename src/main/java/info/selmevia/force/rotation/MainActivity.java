/*
 * Hosts the home screen: onCreate adds HomeFragment once and then decides whether to show the
 * banner. The static instance and isForeground let other classes reach the live screen and know
 * whether it is visible. onDestroy clears instance only while it still points at this object, so a
 * newer screen's reference survives when an older screen is torn down. Menu items map to screens
 * that start through startActivityWithLog.
 */
package info.selmevia.force.rotation;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import info.selmevia.age.AgeVerification;

/**
 * The main screen: it shows HomeFragment, a banner, and the menu that leads to settings, about
 * and the store. BillingRateActivity's onCreate already registers it with
 * AppUtils.refreshSettingsForActivity.
 */
public class MainActivity extends BillingRateActivity {

    public static MainActivity instance = null;
    /**
     * True between onResume and onPause. BGService then takes this app as the foreground app.
     */
    public static boolean isForeground = false;
    /**
     * Number of app records allowed without a purchase.
     */
    public static int trialLimit = 3;

    /**
     * Set once the user has touched this screen.
     */
    public boolean userInteracted = false;

    /**
     * As AppPreferenceActivity.loadAds, the layout is hidden when offline, when either purchase
     * is owned, when a birthdate is set and the user is not a minor, or when age verification
     * removed ads. Unlike there, the consent check runs even before the GDPR flow has started:
     * a launch that skips PermissionCheckActivity starts it here.
     */
    private void loadAds() {
        // Any one of these conditions is enough to hide the banner, and the network check comes
        // first.
        if (!AppUtils.isNetworkConnectedOrConnecting(this)
                || AppPrefs.fullAppPurchased || AppPrefs.removeAdPurchased
                || (AppPrefs.isBirthdateSet() && !AgeGate.isMinor())
                || AgeVerification.adsRemoved) {
            hideAdLayout(R.id.adRelativeLayout);
            return;
        }

        // The first runnable loads the banner once consent allows it; the second does nothing, so
        // the layout stays as it is when consent is not given.
        checkConsent(this, new Runnable() {
            public void run() {
                loadAdIntoLayout(MainActivity.this, R.id.adRelativeLayout);
            }
        }, new Runnable() {
            public void run() {
            }
        }, null, false, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set right after super.onCreate, so other classes can reach this screen before its layout
        // is inflated.
        instance = this;

        setContentView(R.layout.activity_main);
        EdgeToEdgeHelper.applyEdgeToEdge(this);

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, HomeFragment.newInstance())
                    .commit();
        }

        loadAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BGService reads this flag, so it must become false again in onPause.
        isForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        userInteracted = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The three menu ids each map to one screen class; an unknown id leaves screen null and
        // falls through to the superclass.
        Class<?> screen = null;
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            screen = AppPreferenceActivity.class;
        } else if (id == R.id.action_about) {
            screen = AboutActivity.class;
        } else if (id == R.id.action_store) {
            screen = UpgradeActivity.class;
        }

        if (screen != null) {
            startActivityWithLog(this, new Intent(this, screen));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
