/*
 * Checks runtime permissions and steers the user toward granting them. The two request methods run
 * the callback when every permission is granted. Otherwise they ask ActivityCompat whether a
 * rationale should be shown for the first permission, and pick one of two dialogs: one whose Grant
 * button requests the permissions again, or one whose Grant button opens the app's details page in
 * system settings. The exit variants use a non-cancelable dialog whose Cancel finishes the
 * activity, while in the plain variants Cancel only closes the dialog. Request results arrive in
 * the activity's onRequestPermissionsResult for requestCode.
 */
package info.selmevia.force.rotation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.safedk.android.utils.Logger;

public class PermissionUtils {

    /**
     * Builds an intent for this package's details page in system settings. A null context does
     * nothing, and failures are only logged.
     */
    public static void openAppSettings(Context context) {
        try {
            if (context != null) {
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.fromParts("package", context.getPackageName(), null));

                startActivitySafely(context, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when each listed permission is granted. It also returns true without any check
     * when the context or the array is null, and for an empty array.
     */
    public static boolean hasAllPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (PermissionChecker.checkSelfPermission(context, permission)
                        != PermissionChecker.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs runnable when everything is granted. Otherwise, when no rationale is advised for
     * permissions[0], which is the case before a first request and after a permanent denial, it
     * offers settings. If a rationale is advised, it shows a dialog that requests again with
     * requestCode. Only the first permission decides the branch.
     */
    public static void requestOrShowSettingsDialog(Activity activity, Runnable runnable, String message, int requestCode, String... permissions) {
        if (activity != null) {
            if (hasAllPermissions(activity, permissions)) {
                if (runnable != null)
                    runnable.run();
            } else {
                boolean goToSettings = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0]);
                if (goToSettings) {
                    showGoToSettingsDialog(activity, message);
                } else {
                    showRationaleDialog(activity, message, permissions, requestCode);
                }
            }
        }
    }

    /**
     * Same decision as requestOrShowSettingsDialog, but both dialogs block back-dismissal and
     * finish the activity on Cancel.
     */
    public static void requestOrExitDialog(Activity activity, Runnable runnable, String message, int requestCode, String... permissions) {
        if (activity != null) {
            if (hasAllPermissions(activity, permissions)) {
                if (runnable != null)
                    runnable.run();
            } else {
                boolean goToSettings = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0]);
                if (goToSettings) {
                    showExitOnDenyDialog(activity, message);
                } else {
                    showRationaleExitDialog(activity, message, permissions, requestCode);

                }
            }
        }
    }

    /**
     * Grant runs the supplied listener. Cancel has an empty listener, so it only closes the
     * dialog. The dialog stays cancelable by back press or outside touch.
     */
    public static void showSettingsDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        if (context != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(context.getString(R.string.grant), listener)
                    .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            alertDialog.show();
        }
    }

    /**
     * Not cancelable, so the user must pick a button. Cancel finishes the activity, and the
     * supplied listener is attached only to Grant.
     */
    public static void showExitDialog(Activity activity, String message, DialogInterface.OnClickListener listener) {
        if (activity != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(activity.getString(R.string.grant), listener)
                    .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    })
                    .setCancelable(false)
                    .create();
            alertDialog.show();
        }
    }

    /**
     * Grant opens the app's settings page through openAppSettings.
     */
    public static void showGoToSettingsDialog(final Context context, String message) {
        if (context != null) {
            showSettingsDialog(context, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            openAppSettings(context);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Do nothing
                            break;
                    }
                }
            });
        }
    }

    /**
     * Grant opens the app's settings page. Cancel closes the activity through showExitDialog.
     */
    public static void showExitOnDenyDialog(final Activity activity, String message) {
        if (activity != null) {
            showExitDialog(activity, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            openAppSettings(activity);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            if (activity != null) {
                                activity.finish();
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Grant re-issues the system permission request with the same array and requestCode.
     * Exceptions while building or showing the dialog are logged.
     */
    public static void showRationaleDialog(final Activity activity, String message, final String[] permissions, final int requestCode) {
        if (activity != null) {
            try {
                showSettingsDialog(activity, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Do nothing
                                break;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Like showRationaleDialog, but uses the non-cancelable dialog whose Cancel finishes the
     * activity.
     */
    public static void showRationaleExitDialog(final Activity activity, String message, final String[] permissions, final int requestCode) {
        if (activity != null) {
            try {
                showExitDialog(activity, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                if (activity != null) {
                                    activity.finish();
                                }
                                break;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns silently for a null intent. Otherwise it logs a fixed debug line and starts the
     * activity with the given context.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        context.startActivity(intent);
    }
}
