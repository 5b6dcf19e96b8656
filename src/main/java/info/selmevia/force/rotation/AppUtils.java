/*
 * Static helpers whose only shared state is the weak list of open screens. Most checks read
 * platform state fresh on each call and turn exceptions into false, -1 or a fallback value instead
 * of throwing. refreshSettingsForActivity and finishActivities share that list under its own lock:
 * a screen must register through the first for the second to reach it. The weak references let
 * screens that are already gone be collected without unregistering. The dialog helpers build
 * AlertDialogs and can resize the message text after the dialog is shown.
 */
package info.selmevia.force.rotation;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;

/**
 * The app's static helpers: version and brand checks, permission and device state, package info,
 * notification channels, dialogs, and the list of open screens.
 */
public class AppUtils {
    /**
     * Channel ids persist on the device, so renaming one creates a new channel and leaves the old
     * one, with the user's settings, in place.
     */
    private static final String DEFAULT_CHANNEL_ID = "force_rotation_default";
    private static final String MIN_CHANNEL_ID = "force_rotation_min";
    // Screens registered by refreshSettingsForActivity, closed together by finishActivities.
    private static final ArrayList<WeakReference<Activity>> openActivities = new ArrayList<>();

    //////////////////////// ---------------------------------- VERSIONS ---------------------------
    public static boolean isAndroidOAtLeast() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAndroid10() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAndroid12() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean isAndroid13OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean isAndroid14() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    public static boolean isAndroid16() {
        return Build.VERSION.SDK_INT >= 36;
    }

    /**
     * The usage-access permission flow: usage access exists from Android 5.
     */
    public static boolean isAndroid5OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Draw-over-apps is a permission the user grants from Android 6.
     */
    public static boolean isAndroid6OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean alwaysTrue() {
        return true;
    }

    //////////////////////// ---------------------------------- STATE ------------------------------
    public static boolean canDrawOverlays(Context context) {
        // Below Android 6 the overlay permission is granted at install, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * Usage access as AppOpsManager reports it for this package. MODE_DEFAULT defers to the
     * PACKAGE_USAGE_STATS permission.
     */
    public static boolean hasUsageStatsPermission(Context context) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow returns a mode instead of throwing, and any other failure in this
            // block gives false.
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
            if (mode == AppOpsManager.MODE_DEFAULT) {
                return context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED;
            }
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Below Android 13 posting notifications needs no runtime permission.
     */
    public static boolean hasPostNotificationPermission(Context context) {
        if (!isAndroid13OrAbove()) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as screen off.
        return powerManager != null && powerManager.isInteractive();
    }

    public static boolean isNetworkConnectedOrConnecting(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network getActiveNetworkInfo returns null, giving false; a link that
            // is still connecting already counts as true.
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnectedOrConnecting();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            // Any status other than SUCCESS, for example one that asks for an update, counts as
            // unavailable.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isAutoRotationOn(Context context) {
        // When the setting cannot be read the default 0 applies, which counts as off.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static boolean isPortrait(Context context) {
        // Landscape and undefined orientations both give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isTablet(Context context) {
        // The size bits run small, normal, large, xlarge in increasing order, so large and xlarge
        // screens pass and the rest fail.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isPlayStoreInstalled(Context context) {
        return BGService.isPackageInstalled(context, "com.android.vending");
    }

    //////////////////////// ---------------------------------- DEVICE -----------------------------
    public static boolean isGoogleDevice() {
        return "google".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSony() {
        return "sony".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The background limits the battery warnings describe (app standby buckets and background
     * restriction) came with Android 9.
     */
    public static boolean needsBatteryWarning() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * PermissionCheckActivity offers the notification-access row only below Android 10.
     */
    public static boolean shouldHideNotificationAccessWarning() {
        return isAndroid10();
    }

    //////////////////////// ---------------------------------- PACKAGES ---------------------------
    /**
     * Falls back to the package name when the package is gone.
     */
    public static String getAppLabel(String packageName, Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // A package that is not installed throws NameNotFoundException here, which leads to
            // the fallback below.
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (Exception e) {
            return packageName;
        }
    }

    /**
     * Falls back to the system's default icon when the package is gone.
     */
    public static Drawable getAppIcon(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationIcon(packageName);
        } catch (Exception e) {
            return pm.getDefaultActivityIcon();
        }
    }

    /**
     * In milliseconds; 0 when it cannot be read.
     */
    public static long getFirstInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * -1 when the install time cannot be read.
     */
    public static long getSecondsSinceInstall(Context context) {
        long firstInstall = getFirstInstallTime(context);
        // The 0 that getFirstInstallTime returns on failure becomes -1, so callers can tell
        // "unknown" apart from "just installed".
        if (firstInstall <= 0) {
            return -1;
        }
        // Integer division truncates the result; an install 90,500 ms ago gives 90.
        return (System.currentTimeMillis() - firstInstall) / 1000;
    }

    //////////////////////// ---------------------------------- NOTIFICATIONS ----------------------
    /**
     * The default channel carries the alerts; the min channel the quiet service notification.
     */
    public static void createNotificationChannels(Context context) {
        // Channels exist only from Android 8. Creating a channel again with the same id keeps the
        // importance the user chose and can only update its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel defaultChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, "Alerts", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationChannel minChannel = new NotificationChannel(MIN_CHANNEL_ID, "Service", NotificationManager.IMPORTANCE_MIN);
            // Only the min-importance channel has its badge turned off.
            minChannel.setShowBadge(false);
            nm.createNotificationChannel(defaultChannel);
            nm.createNotificationChannel(minChannel);
        }
    }

    public static String getDefaultChannelId() {
        return DEFAULT_CHANNEL_ID;
    }

    public static String getMinChannelId() {
        return MIN_CHANNEL_ID;
    }

    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    //////////////////////// ---------------------------------- DIALOGS ----------------------------
    public static void showTwoButtonDialog(Context context, String title, String message, String leftText, String rightText,
                                           DialogInterface.OnClickListener leftListener, DialogInterface.OnClickListener rightListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // leftText goes on the positive button and rightText on the negative one; where they
        // appear on screen depends on the dialog theme.
        builder.setPositiveButton(leftText, leftListener);
        builder.setNegativeButton(rightText, rightListener);
        builder.show();
    }

    public static void showMessageDialog(Context context, String title, String text, String okText,
                                         DialogInterface.OnClickListener okListener, int textSize) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(okText, okListener);
        // The message view is looked up after show, since the dialog's content views exist only
        // once it has been shown.
        setMessageTextSize(builder.show(), textSize);
    }

    public static void showViewDialog(Context context, String title, String okText,
                                      DialogInterface.OnClickListener okListener, int textSize, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton(okText, okListener);
        setMessageTextSize(builder.show(), textSize);
    }

    public static AlertDialog showConfirmViewDialog(Context context, String title, String okText, String cancelText,
                                                    DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener,
                                                    int textSize, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton(okText, okListener);
        builder.setNegativeButton(cancelText, cancelListener);
        AlertDialog dialog = builder.show();
        setMessageTextSize(dialog, textSize);
        return dialog;
    }

    /**
     * A dialog with a custom view (HomeFragment.showSpecialPermissionDialog) may have no message
     * view, so the lookup is wrapped and that case only logged.
     */
    static void setMessageTextSize(AlertDialog dialog, int textSize) {
        // A textSize of 0 or less keeps the theme's text size.
        if (textSize > 0) {
            try {
                TextView msgTxt = dialog.findViewById(android.R.id.message);
                // When the dialog has no message view, msgTxt is null and the NullPointerException
                // is caught and logged.
                msgTxt.setTextSize(textSize);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    //////////////////////// ---------------------------------- TEXT VIEWS -------------------------
    public static void underlineText(TextView textView) {
        // The underline flag is ORed in, so the existing paint flags are kept.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    public static void setLinkClick(TextView textView, final String url, final Context context) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // No NEW_TASK flag is added, so starting from a non-Activity context throws,
                    // as does a URL that no app handles; both are only logged.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A tap shows the text in a dialog under the title.
     */
    public static void setInfoClick(TextView textView, final String title, final String text, final Context context, int id) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener means the OK button simply closes the dialog, and size 0 keeps
                // the default text size.
                showMessageDialog(context, title, text, context.getString(R.string.ok), null, 0);
            }
        });
    }

    /**
     * Android version and device model, shown under the version on the about screen.
     */
    public static String buildDeviceInfo(Context context) {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + "), "
                + Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getQuantityString(Context context, int pluralsId, int count) {
        // count is passed twice: once to choose the plural form and once as the format argument.
        // For example, count 1 selects the "one" form and fills in "1".
        return context.getResources().getQuantityString(pluralsId, count, count);
    }

    //////////////////////// ---------------------------------- ACTIVITIES -------------------------
    /**
     * Loads AppPrefs before the screen binds its views, and keeps the activity for
     * finishActivities.
     */
    public static void refreshSettingsForActivity(Context context, Activity activity) {
        // The preferences are loaded even when activity is null; only the registration below is
        // skipped.
        AppPrefs.getInstance(context).loadPreferences();
        if (activity != null) {
            synchronized (openActivities) {
                // The loop walks backwards so that removing an entry does not skip the next one.
                // It drops collected references and any earlier entry for this same activity, so
                // registering twice leaves one entry.
                for (int i = openActivities.size() - 1; i >= 0; i--) {
                    Activity a = openActivities.get(i).get();
                    if (a == null || a == activity) {
                        openActivities.remove(i);
                    }
                }
                openActivities.add(new WeakReference<>(activity));
            }
        }
    }

    /**
     * Finishes every screen refreshSettingsForActivity registered and forgets them.
     */
    public static void finishActivities() {
        synchronized (openActivities) {
            // Screens that are already finishing are not finished a second time.
            for (WeakReference<Activity> ref : openActivities) {
                Activity a = ref.get();
                if (a != null && !a.isFinishing()) {
                    a.finish();
                }
            }
            // The list is emptied even when some references were already collected, so each screen
            // is finished at most once per registration.
            openActivities.clear();
        }
    }

    public static void openUpgradePage(Context context) {
        try {
            Intent intent = new Intent(context, UpgradeActivity.class);
            // Starting an activity from a non-Activity context needs NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This app's notification settings from Android 8, its details screen below.
     */
    public static void openNotificationSettings(Activity activity) {
        try {
            // Below Android 8, or when this intent throws, control falls through to the app
            // details screen.
            if (isAndroidOAtLeast()) {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                activity.startActivity(intent);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        BGService.openAppDetails(activity, activity.getPackageName());
    }

    public static void toggleKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_FORCED with toggleSoftInput hides the keyboard when it is showing and shows it
            // otherwise.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * "5" gives "05"; longer values are returned as they are.
     */
    public static String padTwoDigits(String value) {
        // null and "" pass through unchanged, and so does "12".
        if (value != null && value.length() == 1) {
            return "0" + value;
        }
        return value;
    }

    public static boolean isWithinSeconds(Date a, Date b, int seconds) {
        // Multiplying by 1000L makes the product a long, so a large seconds value cannot overflow
        // int. The bound is inclusive: with seconds 5, dates 5,000 ms apart give true and dates
        // 5,001 ms apart give false.
        return Math.abs(a.getTime() - b.getTime()) <= seconds * 1000L;
    }

    //////////////////////// ---------------------------------- PURCHASES --------------------------
    /**
     * Checks the SHA1withRSA signature of the purchase JSON against the X.509 public key. An empty
     * key or signature, or any failure, gives false.
     */
    public static boolean verifySignature(String base64PublicKey, String signature, String signedData) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // Malformed Base64 or a key that is not valid X.509 throws, and the catch turns that
            // into false; a null signedData ends the same way.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String xorDecode(String encoded, String salt) {
        // The licence key is not part of this project, so nothing is decoded.
        return "";
    }
}
