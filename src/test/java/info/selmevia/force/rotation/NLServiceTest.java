/*
 * Robolectric tests of NLService, a notification listener that snoozes certain notifications
 * posted by the "android" package. A custom shadow replaces
 * NotificationListenerService.snoozeNotification and records each call as key@duration. sbn builds
 * StatusBarNotifications with a chosen package, channel and optional foregroundApps extra. The
 * tests post notifications or connect the listener, then compare the recorded list.
 */
package info.selmevia.force.rotation;

import static org.junit.Assert.*;

import android.app.Notification;
import android.os.Bundle;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NLServiceTest.SnoozeRecorder.class)
public class NLServiceTest {
    /**
     * The channel id used for the alert-window notice that names this app's package.
     */
    private static final String ALERT_WINDOW = "com.android.server.wm.AlertWindowNotification - info.selmevia.force.rotation";

    /** Records what the listener hands to the platform's snoozeNotification. */
    @Implements(NotificationListenerService.class)
    public static class SnoozeRecorder extends ShadowNotificationListenerService {
        /**
         * The list is static and shared by every shadow instance, so setUp clears it and each test
         * sees only its own calls.
         */
        static final List<String> snoozed = new ArrayList<>();

        @Implementation
        protected void snoozeNotification(String key, long durationMs) {
            snoozed.add(key + "@" + durationMs);
        }
    }

    private NLService service;
    /**
     * Incremented in sbn so each notification gets its own id and therefore its own key.
     */
    private int id;

    @Before
    public void setUp() {
        SnoozeRecorder.snoozed.clear();
        service = Robolectric.buildService(NLService.class).create().get();
    }

    private StatusBarNotification sbn(String pkg, String channel, String[] foregroundApps) {
        Bundle extras = new Bundle();
        // A null array leaves the extra absent, which differs from an empty array.
        if (foregroundApps != null) {
            extras.putStringArray("android.foregroundApps", foregroundApps);
        }
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), channel)
                .setSmallIcon(android.R.drawable.stat_notify_error).setExtras(extras).build();
        // Posted under this process's uid and user, with a null tag and a post time of 0.
        return new StatusBarNotification(pkg, pkg, ++id, null, Process.myUid(), 0, n,
                Process.myUserHandle(), null, 0);
    }

    @Test
    public void snoozesAlertWindowNoticeForAnHour() {
        StatusBarNotification notice = sbn("android", ALERT_WINDOW, null);
        service.onNotificationPosted(notice);
        // 3600000 ms is one hour.
        assertEquals(List.of(notice.getKey() + "@3600000"), SnoozeRecorder.snoozed);
    }

    @Test
    public void snoozesForegroundServiceSummaryOnlyWhenItListsApps() {
        StatusBarNotification summary = sbn("android", "FOREGROUND_SERVICE", new String[]{"info.selmevia.force.rotation"});
        service.onNotificationPosted(summary);
        service.onNotificationPosted(sbn("android", "FOREGROUND_SERVICE", new String[0]));
        service.onNotificationPosted(sbn("android", "FOREGROUND_SERVICE", null));
        // Only the summary that lists an app is snoozed; the empty array and the missing extra are
        // both ignored.
        assertEquals(List.of(summary.getKey() + "@3600000"), SnoozeRecorder.snoozed);
    }

    @Test
    public void leavesOtherChannelsAndPackagesAlone() {
        // Another channel, a null channel, and the alert-window channel from another package all
        // cause no snooze, so both package and channel must match.
        service.onNotificationPosted(sbn("android", "DEVELOPER", null));
        service.onNotificationPosted(sbn("android", null, null));
        service.onNotificationPosted(sbn("com.example.chat", ALERT_WINDOW, null));
        assertTrue(SnoozeRecorder.snoozed.isEmpty());
    }

    @Test
    public void snoozesNoticeAlreadyShowingWhenConnected() {
        StatusBarNotification notice = sbn("android", ALERT_WINDOW, null);
        ((SnoozeRecorder) Shadow.extract(service)).addActiveNotification(notice);
        service.onListenerConnected();
        assertEquals(List.of(notice.getKey() + "@3600000"), SnoozeRecorder.snoozed);
    }
}
