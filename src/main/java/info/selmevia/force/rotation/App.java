/*
 * On process start it clears consentDialogShown, starts the ad SDK with the application context
 * and, on Android O or later, restarts the notification service. Its static fields are shared
 * across the whole process.
 */
package info.selmevia.force.rotation;

import android.app.Application;

import com.applovin.sdk.AppLovinSdkInitializationConfiguration;

public class App extends Application {

    public static PermissionService6 permissionService;
    public static boolean consentDialogShown = false;
    public static AppLovinSdkInitializationConfiguration applovinConfig;

    @Override
    public void onCreate() {
        super.onCreate();

        consentDialogShown = false;
        AdSdkHelper.initSdk(this);

        if (AppUtils.isAndroidOAtLeast()) {
            NLService.restartNotificationService(this);
        }
    }
}
