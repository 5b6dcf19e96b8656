/*
 * Robolectric tests for BGService, the foreground service that watches which app is in front and
 * forces a screen orientation through a tiny overlay window. Usage events go in through
 * ShadowUsageStatsManager, and profiles are written with AppsDatabaseHelper. The last view in the
 * shadow WindowManager is taken as the overlay. Monitoring runs on a real thread, so tests poll
 * with await while draining the main looper. BGService and AppPrefs keep state in static fields,
 * so setUp clears them by reflection and the After method stops the thread.
 */
package info.selmevia.force.rotation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import info.selmevia.age.AgeVerification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BGServiceTest {
    private static final String GAME = "com.example.game";
    private Application app;
    private NotificationManager nm;
    private WindowManager wm;
    private ServiceController<BGService> controller;

    /**
     * Writes a static field by name through reflection, private ones included, so cached
     * singletons and services can be cleared between tests.
     */
    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Before
    public void setUp() throws Exception {
        // Stops any thread a previous test left running before the static fields are cleared under
        // it.
        stopMonitorThread();
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        wm = app.getSystemService(WindowManager.class);
        // Nulling the AppPrefs singleton makes the next getInstance build a new one.
        setStatic(AppPrefs.class, "instance", null);
        AppPrefs.showIndicator = true;
        AppPrefs.exited = false;
        AppPrefs.autoStart = true;
        AppPrefs.firstLaunch = true;
        AgeVerification.ageCheckDone = false;
        MainActivity.isForeground = false;
        MainActivity.instance = null;
        // Cached system services, the overlay and its params, and the last notification are
        // cleared, so each test starts without them.
        for (String f : new String[]{"notificationManager", "usageStatsManager", "packageManager",
                "activityManager", "windowManager", "overlayLayout", "overlayParams", "currentNotification"}) {
            setStatic(BGService.class, f, null);
        }
        setStatic(BGService.class, "lastForegroundPackage", "");
        setStatic(BGService.class, "stopRequested", false);
        BGService.monitorThread = null;
        BGService.monitoring = true;
        BGService.hasUsageAccess = false;
        BGService.resetState();
        // Overlay permission and the usage-access app op are granted by default, and single tests
        // turn them off.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    @After
    public void stopMonitorThread() throws Exception {
        // The thread is read before stopping, since stopping may clear the field. It is then
        // joined for up to 3 s so it cannot touch the next test's state.
        Thread t = BGService.monitorThread;
        BGService.stopMonitoring();
        if (t != null) {
            t.join(3000);
        }
    }

    private BGService start() {
        // create, then startCommand with flags 0 and start id 1, as for a first start.
        controller = Robolectric.buildService(BGService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /**
     * Inserts, or updates, an enabled profile for pkg with empty text columns.
     */
    private void store(String pkg, long orientation) {
        AppsDatabaseHelper db = new AppsDatabaseHelper(app);
        AppRecord r = db.getAppByPackage(pkg);
        if (r == null) {
            r = new AppRecord();
            r.setPackageName(pkg);
            r.setEnableNum(1);
            r.setTag1("");
            r.setTag2("");
            r.setTag3("");
            r.setXml("");
            r.setOrientationNum(orientation);
            db.insertApp(r);
        } else {
            r.setOrientationNum(orientation);
            db.updateApp(r);
        }
        db.close();
    }

    /**
     * Adds a MOVE_TO_FOREGROUND event for pkg and cls stamped ago ms in the past. Tests give
     * earlier events larger values, so the last one added is also the newest.
     */
    private void foreground(String pkg, String cls, long ago) {
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(cls)
                        .setTimeStamp(System.currentTimeMillis() - ago)
                        .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    }

    private View overlay() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The newest added view is the overlay, or null when nothing was ever added.
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private boolean forced(int orientation) {
        View v = overlay();
        // Forced means the overlay is attached (it has a parent) and its screenOrientation
        // matches.
        return v != null && v.getParent() != null
                && ((WindowManager.LayoutParams) v.getLayoutParams()).screenOrientation == orientation;
    }

    private boolean detached() {
        View v = overlay();
        // Detached means an overlay was added at some point but has no parent now.
        return v != null && v.getParent() == null;
    }

    private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 rounds of 50 ms, about 10 s, before the final assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String[] actionTitles(Notification n) {
        String[] titles = new String[n.actions.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = n.actions[i].title.toString();
        }
        return titles;
    }

    @Test
    public void startPostsNotificationAndForcesForegroundAppProfile() throws Exception {
        controller = Robolectric.buildService(BGService.class,
                new Intent().putExtra("startbyuser", true)).create().startCommand(0, 1);
        BGService service = controller.get();
        idle();

        Notification n = shadowOf(nm).getNotification(BGService.NOTIFICATION_ID);
        assertEquals("Orientation control is on", n.extras.getString(Notification.EXTRA_TITLE));
        assertArrayEquals(new String[]{"Pause", "Quit"}, actionTitles(n));
        assertEquals(BGService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The overlay is one pixel wide.
        assertEquals(1, ((WindowManager.LayoutParams) overlay().getLayoutParams()).width);

        // A profile stored as 5 must force SCREEN_ORIENTATION_REVERSE_LANDSCAPE, as the await
        // shows.
        store(GAME, 5);
        foreground(GAME, GAME + ".Main", 10);
        await(() -> forced(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE));
    }

    @Test
    public void otherAppsGetDefaultProfileAndUnforcedNumbersDetachOverlay() throws Exception {
        start();
        idle();
        // The default profile, stored as 1, applies to any package without a row of its own.
        store(AppPrefs.DEFAULT_PROFILE, 1);
        store(GAME, 6);
        store("com.example.video", 7);
        store("com.estrongs.android.pop", 2);

        foreground("com.example.other", "com.example.other.Main", 50);
        await(() -> forced(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        // profileFallback records that the default profile was the one used.
        assertTrue(BGService.profileFallback);

        foreground(GAME, GAME + ".Main", 40);
        // The game's own profile, 6, replaces the default with SENSOR_LANDSCAPE once its newer
        // event arrives.
        await(() -> forced(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE));

        foreground("com.example.video", "com.example.video.Main", 30);
        foreground("com.estrongs.android.pop", "com.estrongs.android.pop.app.InstallMonitorActivity", 20);
        // After these three newer events, the overlay must end up detached rather than forcing any
        // orientation.
        foreground(GAME, null, 10);
        await(this::detached);
    }

    @Test
    public void screenOffStopsMonitoringAndRestoresScreenOnResumes() throws Exception {
        start();
        store(GAME, 4);
        foreground(GAME, GAME + ".Main", 10);
        await(() -> forced(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));

        // Screen off stops the thread and removes the overlay, and screen on below restarts
        // monitoring and forces the same profile again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(BGService.monitoring);
        assertNull(BGService.monitorThread);
        assertTrue(detached());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(BGService.monitoring);
        assertTrue(BGService.monitorThread.isAlive());
        await(() -> forced(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));

        // The monitor thread itself finds the screen off: the overlay still comes off.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        await(this::detached);
        assertFalse(BGService.monitoring);
    }

    @Test
    public void firstStartWithoutUsageAccessAndIndicatorOffStillEntersForeground() {
        // Usage access is denied and the indicator is stored off, yet the service must still call
        // startForeground with a notification whose text asks for usage access.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppPrefs.KEY_INDICATOR, false).commit();
        BGService service = start();
        assertEquals(BGService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.require_usage_access_permission), shadowOf(nm)
                .getNotification(BGService.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pauseAndResumeActionsSwitchMonitoring() throws Exception {
        start();
        idle();
        // Action 0 is Pause. It stores the indicator off, stops the thread and replaces the
        // notification with a paused title and a Resume action.
        shadowOf(nm).getNotification(BGService.NOTIFICATION_ID).actions[0].actionIntent.send();
        idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(AppPrefs.KEY_INDICATOR, true));
        assertFalse(BGService.monitoring);
        assertNull(BGService.monitorThread);
        Notification paused = shadowOf(nm).getNotification(BGService.NOTIFICATION_ID);
        assertEquals("Orientation control is paused", paused.extras.getString(Notification.EXTRA_TITLE));
        assertArrayEquals(new String[]{"Resume", "Quit"}, actionTitles(paused));

        // Action 0 is now Resume, which undoes each of those changes.
        paused.actions[0].actionIntent.send();
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(AppPrefs.KEY_INDICATOR, false));
        assertTrue(BGService.monitoring);
        assertTrue(BGService.monitorThread.isAlive());
        assertArrayEquals(new String[]{"Pause", "Quit"},
                actionTitles(shadowOf(nm).getNotification(BGService.NOTIFICATION_ID)));
    }

    @Test
    public void quitActionStopsServiceAndLaterPauseIsIgnored() throws Exception {
        start();
        store(GAME, 1);
        foreground(GAME, GAME + ".Main", 10);
        await(() -> forced(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        Notification n = shadowOf(nm).getNotification(BGService.NOTIFICATION_ID);
        // Action 1 is Quit, which starts QuitActivity.
        n.actions[1].actionIntent.send();
        Intent quit = shadowOf(app).getNextStartedActivity();
        assertEquals(QuitActivity.class.getName(), quit.getComponent().getClassName());

        // Only create is needed, because QuitActivity does all its work and finishes inside
        // onCreate.
        QuitActivity activity = Robolectric.buildActivity(QuitActivity.class, quit).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(BGService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(nm).getNotification(BGService.NOTIFICATION_ID));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(AppPrefs.KEY_EXIT, false));
        controller.destroy();
        // A new app with a profile coming to the front after quitting must not re-attach the
        // overlay. The sleep gives any remaining thread time to act.
        store("com.example.video", 4);
        foreground("com.example.video", "com.example.video.Main", 5);
        Thread.sleep(500);
        idle();
        assertTrue(detached());

        // Pressing Pause on the old notification after quitting leaves monitoring off and does not
        // store the indicator as off.
        n.actions[0].actionIntent.send();
        idle();
        assertFalse(BGService.monitoring);
        assertTrue(AppPrefs.showIndicator);
    }

    @Test
    public void bootStartsServiceOnlyWithAutoStartAndIndicator() {
        // Rows are {autoStart, indicator}, and only both true starts BGService on boot.
        boolean[][] cases = {{true, true}, {false, true}, {true, false}};
        for (boolean[] c : cases) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean(AppPrefs.KEY_AUTO_START, c[0]).putBoolean(AppPrefs.KEY_INDICATOR, c[1]).commit();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (c[0] && c[1]) {
                assertEquals(BGService.class.getName(), started.getComponent().getClassName());
            } else {
                assertNull(started);
            }
        }
    }

    @Test
    public void withoutOverlayPermissionPostsPermissionAlertOnly() {
        // Without overlay permission, create only posts the separate overlay alert, whose tap
        // broadcasts to PermissionReceiver. No overlay is added and no thread starts.
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildService(BGService.class).create();
        idle();

        Notification alert = shadowOf(nm).getNotification(BGService.OVERLAY_NOTIFICATION_ID);
        assertEquals("Please allow Force Rotation to display over other apps.",
                alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PermissionReceiver.class.getName(),
                shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(alert.contentIntent).isBroadcast());
        assertNull(overlay());
        assertNull(BGService.monitorThread);
    }
}
