/*
 * Starts the ad SDK once age verification permits it, and exposes two static flags that other code
 * polls. initSdk posts its work to the main looper, so the age flags are read after the current
 * callback has returned. sdkInitialized is set as soon as initialize returns, while initFinished
 * waits for the SDK's own callback; the gap between them means the SDK is started but not yet
 * ready. muteSdk stands apart and only logs a failure.
 */
package info.selmevia.force.rotation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;

import info.selmevia.age.AgeVerification;

/**
 * Starts the AppLovin SDK that ConsentAdActivity's ad views need. InitWaiter waits while
 * sdkInitialized is set and initFinished is not.
 */
public class AdSdkHelper {

    /**
     * Set once initialize has been called.
     */
    public static boolean sdkInitialized = false;
    /**
     * Set by the SDK's completion callback.
     */
    public static boolean initFinished = false;

    /**
     * Starts the SDK once, and only after the age check, unless it blocked access or removed ads.
     * App.onCreate calls this before any check, so that call starts nothing. AgeVerification runs
     * its callback just before it sets ageCheckDone, so the flags are read one turn of the main
     * loop later. The SDK key is the applovin_sdk_key meta-data of the manifest.
     */
    public static void initSdk(Context context) {
        // The posted runnable runs later, so it holds the application context rather than a screen
        // that may already be finishing.
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // sdkInitialized is set only after initialize returns without throwing, so an
                // attempt that fails in the try block leaves it false and a later call tries
                // again.
                if (sdkInitialized || !AgeVerification.ageCheckDone || AgeVerification.accessBlocked || AgeVerification.adsRemoved) {
                    return;
                }
                try {
                    // When the manifest has no meta-data, metaData is null and this throws a
                    // NullPointerException; the catch only logs it and the SDK stays unstarted.
                    String sdkKey = appContext.getPackageManager()
                            .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA)
                            .metaData.getString("applovin_sdk_key");

                    // The configuration is stored on App as well as passed to initialize, so other
                    // code can read the same object.
                    App.applovinConfig = AppLovinSdkInitializationConfiguration.builder(sdkKey, appContext)
                            .setMediationProvider(AppLovinMediationProvider.MAX)
                            .build();

                    AppLovinSdk.getInstance(appContext).initialize(App.applovinConfig, new AppLovinSdk.SdkInitializationListener() {
                        @Override
                        public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                            // This can fire well after initSdk has returned; until then only
                            // sdkInitialized is true.
                            initFinished = true;
                        }
                    });
                    // Set before the completion callback, so a second initSdk call while the SDK
                    // is still starting returns at the guard instead of calling initialize again.
                    sdkInitialized = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Any exception from the SDK is logged, and the mute setting is then left as it was.
     */
    public static void muteSdk(Context context) {
        try {
            AppLovinSdk.getInstance(context).getSettings().setMuted(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
