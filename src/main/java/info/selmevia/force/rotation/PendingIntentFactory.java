/*
 * Wraps PendingIntent creation for activities, broadcasts and services. On Android 12 (API 31) and
 * later, each method ORs FLAG_IMMUTABLE into the caller's flags. On earlier versions the flags
 * pass through unchanged. Callers therefore get the same kind of PendingIntent on every version,
 * apart from that one bit.
 */
package info.selmevia.force.rotation;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PendingIntentFactory {

    // Android 12+ requires a mutability flag, so FLAG_IMMUTABLE is added there
    public static PendingIntent getActivityIntent(final Context context,
                                                  final int reqCode,
                                                  final Intent intent,
                                                  final int flags) {
        // For example, FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE here, so
        // code that sends the PendingIntent cannot fill in the wrapped intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The trailing null is the options Bundle, so no launch options are attached on either
            // branch.
            return PendingIntent.getActivity(context,
                    reqCode,
                    intent,
                    flags | PendingIntent.FLAG_IMMUTABLE,
                    null);
        } else {
            return PendingIntent.getActivity(context,
                    reqCode,
                    intent,
                    flags,
                    null);
        }
    }

    /**
     * Uses the same version split as getActivityIntent, for intents delivered as broadcasts.
     */
    public static PendingIntent getBroadcastIntent(final Context context,
                                                   final int reqCode,
                                                   final Intent intent,
                                                   final int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(context,
                    reqCode,
                    intent,
                    flags | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getBroadcast(context,
                    reqCode,
                    intent,
                    flags);
        }
    }

    /**
     * Uses the same split again, for intents that start a service.
     */
    public static PendingIntent getServiceIntent(final Context context,
                                                 final int reqCode,
                                                 final Intent intent,
                                                 final int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getService(context,
                    reqCode,
                    intent,
                    flags | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getService(context,
                    reqCode,
                    intent,
                    flags);
        }
    }

}
