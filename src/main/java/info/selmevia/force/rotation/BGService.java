/*
 * Forces a screen orientation per foreground app from a foreground service. A 1x1 window that
 * ignores touches asks the system to rotate through its LayoutParams.screenOrientation, and taking
 * that window down returns control to the sensor. A polling thread reads the newest
 * MOVE_TO_FOREGROUND usage event about every 1.1 s while the screen is on and posts the package to
 * messageHandler on the main looper. The handler looks up that package's AppRecord, or the
 * "default_profile" record, maps its number with mapOrientation and passes the result to
 * applyScreenOrientation. State is static and shared by the thread, the handler and the helpers,
 * so onCreate must run createOverlay before any orientation can take effect. The remaining code
 * builds the ongoing and permission notifications, schedules a periodic restart job, and starts or
 * stops the service, waits for permission grants or opens settings screens.
 */
package info.selmevia.force.rotation;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

public class BGService extends Service {
    /**
     * windowManager, overlayParams and overlayLayout together describe the one overlay window.
     * createOverlay sets all three. removeOverlay nulls overlayLayout, after which
     * applyScreenOrientation does nothing until the overlay is created again.
     */
    private static WindowManager windowManager;
    private static android.view.WindowManager.LayoutParams overlayParams;
    private static LinearLayout overlayLayout;
    /**
     * Fixed JobScheduler id. scheduleRestartJob cancels it before scheduling, so at most one
     * restart job is pending.
     */
    private static final int RESTART_JOB_ID = 11101;
    /**
     * The service notification and the usage-access request both post under this id, so posting
     * one replaces the other. handleStartIntent passes whichever was built last to
     * startForeground.
     */
    public static final int NOTIFICATION_ID = 1234;
    /**
     * A separate id keeps the draw-over-apps alert beside the service notification, and
     * cancelOverlayNotification removes only that alert.
     */
    public static final int OVERLAY_NOTIFICATION_ID = 12345;
    /**
     * Each tick sleeps this long before it reads the foreground app, so an app switch is acted on
     * roughly 1.1 s later at most, plus the handler's database lookup.
     */
    private static final int POLL_INTERVAL_MS = 1100;
    /**
     * These three values are the message codes messageHandler switches on.
     */
    private static final int MSG_UPDATE_PROFILE = 1;
    private static final int MSG_SHOW_NOTIFICATION = 2;
    private static final int MSG_STOP_MONITOR = 3;
    public static boolean isRunning;
    private static NotificationManager notificationManager;
    private static ActivityManager activityManager;
    private static UsageStatsManager usageStatsManager;
    /**
     * The package getForegroundPackage returned last time. It is returned again when the last
     * minute holds no usable event.
     */
    private static String lastForegroundPackage = "";
    private static PackageManager packageManager;
    public static boolean hasUsageAccess;
    private static Notification currentNotification;
    public static int tickCount;
    public static boolean isEnabled;
    public static Thread monitorThread;
    private static Date lastPermissionNotifyTime;
    /**
     * Filled by isPackageInstalled and never pruned in this class, so a later install or removal
     * is not seen while the process lives.
     */
    private static Hashtable<String, Boolean> packageInstalledCache = new Hashtable<String, Boolean>();
    public static int dpi = 96;
    private static DecimalFormat decimalFormat = new DecimalFormat("0.#");
    public static BGService instance = null;
    public static Context appContext = null;
    /**
     * monitoring keeps the poll loop running. stopRequested lets an interrupted thread tell a
     * requested stop from an unexpected one; on an unexpected one it starts a new thread.
     */
    public static boolean monitoring = true;
    private static boolean stopRequested = false;
    public static boolean threadFinished = false;
    public static boolean isMiuiDevice = false;
    public static boolean miuiNotificationIcon = false;
    /**
     * These four flags are computed once when the class loads, from the AppUtils version checks,
     * and do not change afterwards.
     */
    private static boolean needsUsageAccess = AppUtils.isAndroid5OrAbove();
    private static boolean overlayPermissionPending = AppUtils.isAndroid6OrAbove();
    private static boolean compactNotification = AppUtils.isAndroidOAtLeast();
    private static boolean persistentService = AppUtils.isAndroidOAtLeast();
    /**
     * The package the last MSG_UPDATE_PROFILE acted on. The handler ignores a repeat of it, so the
     * database is read only when the foreground app changes or resetState clears this field.
     */
    private static String lastPackageName = "";
    public static boolean profileFallback = false;
    /**
     * The cached "default_profile" record used as the fallback for apps without their own record.
     * resolveProfile decides when to reuse it, and resetState drops it.
     */
    public static AppRecord currentProfile = null;
    /**
     * Bound to the main looper, so profile lookups, overlay changes and notification rebuilds run
     * on the UI thread even though the monitor thread sends most of the messages.
     */
    public static Handler messageHandler = new Handler(Looper.getMainLooper()) {
        private StringHolder lastHolder;
        private String lastPackage = "";

        // A null helper gives null and leaves the cache alone. A null result from the database is
        // stored as well, which keeps the cache empty, so the next call reads again until a
        // default record exists.
        private AppRecord resolveProfile(AppsDatabaseHelper appsDBHelper) {
            if (appsDBHelper == null) {
                return null;
            }
            // reuse the cached default profile unless MainActivity is in front
            if (!MainActivity.isForeground && currentProfile != null) {
                return currentProfile;
            }
            currentProfile = appsDBHelper.getAppByPackage("default_profile");
            return currentProfile;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_PROFILE:
                    // A message without obj is dropped, and lastHolder keeps the previous holder.
                    if (msg.obj != null) {
                        lastHolder = (StringHolder) msg.obj;
                        if (appContext != null) {
                            // With the indicator off, every update message only removes the
                            // overlay, and lastPackageName stays as it was.
                            if(AppPrefs.showIndicator) {
                                // skip empty and consecutive identical packages
                                if (!lastHolder.text.equals("") && !lastHolder.text.equals(BGService.lastPackageName)) {
                                    // A helper is opened for each changed package and closed at
                                    // the end of this block, so no connection is kept between
                                    // ticks.
                                    AppsDatabaseHelper appsDBHelper =
                                            new AppsDatabaseHelper(appContext);
                                    AppRecord app = null;
                                    // Example: for "com.example.game" with no record,
                                    // getAppByPackage returns null and the default record is used,
                                    // with profileFallback set to true. In this class only
                                    // resetState sets that flag back to false.
                                    boolean isDefaultProfile = "default_profile"
                                            .equals(lastHolder.text);
                                    if (isDefaultProfile) {
                                        app = resolveProfile(appsDBHelper);
                                        profileFallback = true;
                                    } else {
                                        app = appsDBHelper.getAppByPackage(lastHolder.text);
                                        if (app == null) {
                                            app = resolveProfile(appsDBHelper);
                                            profileFallback = true;
                                        }
                                    }
                                    if (null != app) {
                                        // Example: orientation number 4 maps to
                                        // SCREEN_ORIENTATION_LANDSCAPE, which adds or updates the
                                        // overlay. 0, or any number outside 1 to 6, maps to
                                        // FULL_SENSOR, which removes it.
                                        int oriNum = (int) app.getOrientationNum();
                                        oriNum = BGService.mapOrientation(oriNum);
                                        BGService.applyScreenOrientation(appContext, oriNum);
                                        BGService.setLastPackageName(lastHolder.text);
                                    } else {
                                        // No record exists, not even the default one. The sensor
                                        // default is applied, which takes the overlay down. The
                                        // package is still stored, so the next tick in the same
                                        // app skips the lookup.
                                        BGService.applyScreenOrientation(appContext, BGService.mapOrientation(0));
                                        BGService.setLastPackageName(lastHolder.text);
                                    }
                                    appsDBHelper.close();
                                }
                            } else {
                                // remove view
                                BGService.hideOverlay();
                            }
                        }
                        // Unlike lastPackageName, this records every package received, including
                        // empty strings and repeats.
                        lastPackage = lastHolder.text;
                    }
                    break;
                // createOverlay posts this once the overlay is added. It rebuilds the service
                // notification so that its Pause or Resume button matches AppPrefs.showIndicator.
                case MSG_SHOW_NOTIFICATION:
                    if (!AppPrefs.showIndicator) {
                        hideOverlay();
                    }
                    BGService.showServiceNotification(appContext);
                    break;
                // Stops polling on the main thread. The overlay is hidden and the notification
                // rebuilt only if a monitor thread was running.
                case MSG_STOP_MONITOR:
                    BGService.setMonitoringEnabled(false, appContext);
                    break;
            }
        }
    };
    /**
     * Set by registerScreenReceivers and released by unregisterReceivers in onDestroy.
     */
    private IntentFilter screenOnFilter;
    private IntentFilter screenOffFilter;
    private ScreenReceiver screenReceiver;
    private HomeKeyEventBroadCastReceiver homeKeyReceiver;
    private IntentFilter connectivityFilter;
    /**
     * Taken from the "startbyuser" extra of the latest start intent. It is false for a null
     * intent, which is what a START_STICKY restart delivers.
     */
    public boolean startedByUser = false;

    /**
     * Acts only when refreshSettings has set miuiNotificationIcon. It puts a new MiuiNotification
     * object, with customizedIcon set to true, into the notification's extraNotification field by
     * reflection. Any Exception or Error is swallowed, and the notification is then posted
     * unchanged.
     */
    private static void applyMiuiNotificationIcon(Notification notification) {
        try {
            if (notification == null) {
                return;
            }
            if (miuiNotificationIcon) {
                Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
                Object miuiNotification = miuiNotificationClass.newInstance();
                Field customizedIconField = miuiNotification.getClass().getDeclaredField("customizedIcon");
                customizedIconField.setAccessible(true);
                customizedIconField.set(miuiNotification, true);
                Field extraNotificationField = notification.getClass().getField("extraNotification");
                extraNotificationField.setAccessible(true);
                extraNotificationField.set(notification, miuiNotification);
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    /**
     * Has no body, so the calls from onCreate and onConfigurationChanged have no effect.
     */
    public static void prepareOverlay(Context c) {
    }

    /**
     * Expects a value that has already been through mapOrientation, and returns at once until
     * createOverlay has set overlayLayout. With draw-over-apps permission, the sensor default
     * removes the overlay and any other value shows it with that orientation. Without the
     * permission, the default only cancels the alert and stops App.permissionService, while a
     * forced value raises the alert and starts PermissionService6.
     */
    public static void applyScreenOrientation(Context context, int orientation) {
        try {
            if (overlayLayout == null || context == null) {
                return;
            }
            if (AppUtils.canDrawOverlays(context)) {
                int defaultOrientation = BGService.mapOrientation(0);
                if (defaultOrientation == orientation) {
                    hideOverlay();
                    Log.d("force_orientation", "*** ORIENTATION update (use system value), just remove it is okay.");
                } else {
                    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    // Changing the field alone changes nothing on screen. The window takes the new
                    // orientation only through addView or updateViewLayout below.
                    overlayParams.screenOrientation = orientation;
                    // addView throws while overlayLayout is already attached, and that is caught
                    // here. updateViewLayout then pushes the new screenOrientation to the existing
                    // window. After hideOverlay, addView succeeds instead, and updateViewLayout
                    // applies the same params again.
                    try {
                        windowManager.addView(overlayLayout, overlayParams);
                        onOverlayShown();
                    } catch (Exception e) {
                    }
                    windowManager.updateViewLayout(overlayLayout, overlayParams);
                }
            } else {
                int defaultOrientation = BGService.mapOrientation(0);
                if (defaultOrientation == orientation) {
                    cancelOverlayNotification(context);
                    stopAppService(context);
                } else {
                    showOverlayPermissionAlert(context, false);
                    requestPermissionService(context);
                }
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }
    /**
     * On Android 12 and later, touches pass through a non-touchable overlay from another app only
     * if its alpha is at most the system's maximum obscuring opacity. This returns that limit, and
     * applyOverlayAlpha uses it. Before API 31, or on failure, it returns 0.8f.
     */
    private static float getTouchOpacity(Context ctx) {
        try {
            if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                InputManager inputManager = (InputManager) ctx.getSystemService(Context.INPUT_SERVICE);
                if (inputManager != null) {
                    return inputManager.getMaximumObscuringOpacityForTouch();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0.8f;
    }
    /**
     * Maps the stored orientation numbers 1 to 6 onto ActivityInfo constants. Example: 2 gives
     * SCREEN_ORIENTATION_REVERSE_PORTRAIT and 6 gives SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
     */
    public static int mapOrientation(int orientation) {
        int result;
        switch (orientation) {
            case 1: {
                result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            }
            case 2: {
                result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            }
            case 3: {
                result = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                break;
            }
            case 4: {
                result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            }
            case 5: {
                result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            }
            case 6: {
                result = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                break;
            }
            // 0, negative numbers and anything above 6 land here. Callers compare a value with
            // mapOrientation(0) to mean that no orientation is forced.
            default: {
                result = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
                break;
            }
        }
        return result;
    }
    /**
     * On API 26 and later, apps can add overlays only with TYPE_APPLICATION_OVERLAY. Older
     * releases use TYPE_SYSTEM_ALERT.
     */
    private static int getOverlayWindowType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }
    @SuppressLint("NewApi")
    public static String getForegroundPackage(Context context) {
        if (MainActivity.isForeground && MainActivity.instance != null) {
            lastForegroundPackage = context.getPackageName();
            return context.getPackageName();
        }
        if (usageStatsManager == null) {
            usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        }

        long endTime = System.currentTimeMillis();
        // Only events from the last 60 s are read, which keeps the query small. Older switches are
        // covered by lastForegroundPackage.
        long beginTime = endTime - (1000 * 60);
        final List<UsageEvents.Event> events = new ArrayList<UsageEvents.Event>();
        UsageEvents usageEvents = usageStatsManager.queryEvents(beginTime, endTime);
        if (usageEvents != null) {
            while (usageEvents.hasNextEvent()) {
                UsageEvents.Event event = new UsageEvents.Event();
                usageEvents.getNextEvent(event);
                int eventType = event.getEventType();
                String className = event.getClassName();
                // Only MOVE_TO_FOREGROUND events with a class name count. Events for the one class
                // named here are skipped, so that activity is never reported as the foreground
                // app.
                if (UsageEvents.Event.MOVE_TO_FOREGROUND == eventType && className != null && !className.equals("com.estrongs.android.pop.app.InstallMonitorActivity")) {
                    events.add(event);
                }
            }
        }
        // No usable event in the last minute, for example when the user has stayed in one app
        // longer than that. The previous answer is reused.
        if (events.size() == 0) {
            return lastForegroundPackage;
        }
        // The map is keyed by timestamp, so lastKey() is the newest event. Of two events with the
        // same time, the one read later wins. Example: com.a at now minus 50 s and com.b at now
        // minus 5 s gives com.b.
        TreeMap<Long, UsageEvents.Event> sortedMap = new TreeMap<Long, UsageEvents.Event>();
        for (UsageEvents.Event event : events) {
            long timeStamp = event.getTimeStamp();
            // Events stamped after endTime are dropped. If all of them are, the result is "" and
            // that empty string is cached; the handler ignores it.
            if (timeStamp > endTime) {
                continue;
            }
            sortedMap.put(timeStamp, event);
        }
        String foregroundAppPackageName = "";
        if (!sortedMap.isEmpty()) {
            UsageEvents.Event event = sortedMap.get(sortedMap.lastKey());
            foregroundAppPackageName = event.getPackageName();
        }
        lastForegroundPackage = foregroundAppPackageName;
        return foregroundAppPackageName;
    }
    @SuppressLint("NewApi")
    private static String getPermissionLabel(Context c, PermissionInfo info, boolean showGroup) {
        if (showGroup) {
            return getPermissionGroupLabel(c, info, showGroup);
        } else {
            return getPermissionGroupLabel(c, info, showGroup);
        }
    }
    @SuppressLint("NewApi")
    private static String getPermissionLabelExtended(Context c, PermissionInfo info) {
        try {
            if (info != null && info.group != null && info.group.contains("android.permission-group.")) {
                String groupStr = info.group.replace("android.permission-group.", "");
                if (info.name.contains("CAMERA")) {
                    return c.getString(R.string.camera);
                } else if (info.name.contains("RECORD_AUDIO")) {
                    return c.getString(R.string.microphone);
                } else if (info.name.contains("SMS")) {
                    return c.getString(R.string.sms);
                } else if (info.name.contains("CONTACTS")) {
                    return c.getString(R.string.contacts);
                } else if (info.name.contains("EXTERNAL_STORAGE")) {
                    return c.getString(R.string.storage);
                } else if (info.name.contains("CALENDAR")) {
                    return c.getString(R.string.calendar);
                }
                else if (groupStr.contains("CALENDAR")) {
                    return c.getString(R.string.calendar);
                } else if (groupStr.contains("CAMERA")) {
                    return c.getString(R.string.camera);
                } else if (groupStr.contains("CONTACTS")) {
                    return c.getString(R.string.contacts);
                } else if (groupStr.contains("LOCATION")) {
                    return c.getString(R.string.location);
                } else if (groupStr.contains("MICROPHONE")) {
                    return c.getString(R.string.microphone);
                } else if (groupStr.contains("PHONE")) {
                    return c.getString(R.string.phone);
                } else if (groupStr.contains("SENSORS")) {
                    return c.getString(R.string.sensors);
                } else if (groupStr.contains("SMS")) {
                    return c.getString(R.string.sms);
                } else if (groupStr.contains("STORAGE")) {
                    return c.getString(R.string.storage);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    @SuppressLint("NewApi")
    private static String getPermissionGroupLabel(Context c, PermissionInfo info, boolean showGroup) {
        try {
            if (info != null && info.group != null && info.group.contains("android.permission-group.")) {
                String groupStr = info.group.replace("android.permission-group.", "");
                if (groupStr.contains("CALENDAR")) {
                    return c.getString(R.string.calendar);
                } else if (groupStr.contains("CAMERA")) {
                    return c.getString(R.string.camera);
                } else if (groupStr.contains("CONTACTS")) {
                    return c.getString(R.string.contacts);
                } else if (groupStr.contains("LOCATION")) {
                    return c.getString(R.string.location);
                } else if (groupStr.contains("MICROPHONE")) {
                    return c.getString(R.string.microphone);
                } else if (groupStr.contains("PHONE")) {
                    return c.getString(R.string.phone);
                } else if (groupStr.contains("SENSORS")) {
                    return c.getString(R.string.sensors);
                } else if (groupStr.contains("SMS")) {
                    return c.getString(R.string.sms);
                } else if (groupStr.contains("STORAGE")) {
                    return c.getString(R.string.storage);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Draws the drawable at its intrinsic size into an ARGB_4444 bitmap. Only OutOfMemoryError is
     * caught, and it gives null. Other failures, such as a drawable without an intrinsic size,
     * propagate to the caller.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
        }
        return null;
    }
    /**
     * Runs for every onStartCommand. Exceptions are logged so that a failed start step does not
     * crash the service.
     */
    private void handleStartIntent(Intent intent) {
        try {
            if (intent == null) {
                startedByUser = false;
            } else {
                startedByUser = intent.getBooleanExtra("startbyuser", false);
            }
            isRunning = true;
            // This builds currentNotification first because startForeground below needs it. After
            // startForegroundService, the service must call startForeground within a short time or
            // the system stops it.
            showServiceNotification(appContext);
            try {
                if (currentNotification != null) {
                    // startForeground compat
                    if (AppUtils.isAndroid14()) {
                        ServiceCompat.startForeground(this, NOTIFICATION_ID, currentNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                    } else {
                        startForeground(NOTIFICATION_ID, currentNotification);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (startedByUser) {
                // show MainActivity
                Intent startIntent = new Intent();
                // A service is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed. CLEAR_TOP
                // brings an existing MainActivity forward instead of stacking another copy.
                startIntent.setClass(this, MainActivity.class);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads device flags and caches system services on first use. hasUsageAccess is refreshed from
     * the usage-access check on every call.
     */
    private void refreshSettings() {
        if (appContext != null) {
            isMiuiDevice = CompatHelper.isXiaomi();
            miuiNotificationIcon = BGService.isMiuiNotificationSupported();
            dpi = AppUtils.getDensityDpi(appContext);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
            hasUsageAccess = AppUtils.hasUsageStatsPermission(appContext);
            if (notificationManager == null) {
                notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (packageManager == null) {
                packageManager = appContext.getPackageManager();
            }
            if (activityManager == null) {
                activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            }
        }
    }
    private void initState() {
    }
    /**
     * Replaces any running monitor thread with a new one that polls until monitoring is cleared or
     * AppPrefs.exited is true. The thread only reads state and sends messages; all overlay work
     * happens on the main looper through messageHandler.
     */
    private static void startMonitorThread(final Context context) {
        // avoid duplicated thread
        if (monitorThread != null) {
            monitorThread.interrupt();
            monitorThread = null;
        }
        monitorThread = new Thread() {
            @Override
            public void run() {
                super.run();
                // Each new thread counts from zero.
                tickCount = 0;
                try {
                    // The loop also ends once AppPrefs.exited turns true, not only when
                    // monitoring is cleared.
                    while (monitoring && (!AppPrefs.exited)) {
                        tickCount++;
                        // This keeps the counter bounded. At 1.1 s per tick, 99999999 ticks is
                        // about three and a half years.
                        if (tickCount > 99999999) {
                            tickCount = 0;
                        }
                        // GC cycle
                        if (tickCount % 30 == 0) {
                            System.gc();
                        }
                        // The sleep comes first, so the first read happens about 1.1 s after
                        // start. An interrupt during the sleep lands in the InterruptedException
                        // handler below.
                        Thread.sleep(POLL_INTERVAL_MS);
                        // create a message object
                        StringHolder strHolder = new StringHolder();
                        if (AppUtils.isScreenOn(context)) {
                            String foregroundPackage = getForegroundPackage(context);
                            strHolder.text = foregroundPackage;
                            Message message = new Message();
                            message.obj = strHolder;
                            message.what = MSG_UPDATE_PROFILE;
                            messageHandler.sendMessage(message);
                        } else {
                            // long sleep: stop monitoring and restore the default orientation
                            Log.d("force_orientation", "LONG SLEEP...");
                            // Called from this thread, this sets monitoring to false and clears
                            // monitorThread. The loop then exits at its next check instead of
                            // through the handler below, and the default orientation is restored
                            // on the main looper.
                            setMonitoringWithRestore(false, context);
                        }
                    }
                }
                catch (InterruptedException e) {
                    Log.d("force_orientation", "Thread stopped (INT USER) -------------------------");
                    // A requested stop just clears the flag so the next interrupt is judged
                    // afresh.
                    if (stopRequested) {
                        stopRequested = false;
                    } else {
                        // interrupted without a stop request: restart the thread
                        e.printStackTrace();
                        stopRequested = false;
                        restartMonitor();
                    }
                }
                catch (Exception e) {
                    Log.d("force_orientation", "Thread stopped (EX) -------------------------");
                    e.printStackTrace();
                }
                // Set however the loop ends, including after a replacement thread has been
                // started.
                threadFinished = true;
            }
        };
        monitorThread.start();
    }

    /**
     * Adds no FLAG_ACTIVITY_NEW_TASK, and any failure to open the screen is swallowed.
     */
    public static void openLocationSettings(Context context) {
        if (context != null) {
            try {
                context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds the ongoing service notification and posts it under NOTIFICATION_ID. It posts the
     * usage-access request instead while that access is missing, and it also stores the result in
     * currentNotification for startForeground.
     */
    public static void showServiceNotification(Context context) {
        if (context == null) {
            return;
        }
        Intent intent;
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // The usage-access check below runs only while AppUtils.alwaysTrue() returns true.
        if (AppUtils.alwaysTrue()) {
            // hasUsageAccess holds the usage-access check result here. Once true, this method does
            // not check it again.
            if (!hasUsageAccess) {
                hasUsageAccess = AppUtils.hasUsageStatsPermission(context);
                if (!hasUsageAccess) {
                    // The request notification takes NOTIFICATION_ID instead, and nothing below
                    // runs.
                    showUsageAccessNotification(context);
                    return;
                }
            }
        }

        // Creates an explicit intent for an Activity in your app
        if (AppUtils.isAndroid5OrAbove()) {
            // Tapping opens PermissionCheckActivity when AppUtils.isAndroid5OrAbove() is true, and
            // MainActivity otherwise.
            intent = new Intent(context, PermissionCheckActivity.class);
        } else {
            intent = new Intent(context, MainActivity.class);
        }

        // A unique action per call makes this intent unequal to earlier ones, so
        // FLAG_UPDATE_CURRENT creates a new PendingIntent instead of rewriting an older one.
        intent.setAction(System.currentTimeMillis() + "");
        PendingIntent resultPendingIntent = PendingIntentFactory.getActivityIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // On API 26 and later, applyQuietChannel replaces the channel given here with the min
        // channel.
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, AppUtils.getDefaultChannelId());
        builder.setSmallIcon(R.drawable.ic_notify_clear)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(resultPendingIntent)
                .setWhen(0);

        // On Android 14 users can swipe away ongoing notifications, so a delete intent is attached
        // there.
        attachDismissIntent(context, builder);

        String shortMsg = context.getString(R.string.net_monitor_running);
        if(!AppPrefs.showIndicator) {
            shortMsg = context.getString(R.string.disabled);
        }
        // On API 26 and later the status text alone is the title. Older releases show the app name
        // with the status below it.
        if (AppUtils.isAndroidOAtLeast()) {
            builder.setContentTitle(shortMsg);
        } else {
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(shortMsg);
        }

        // pause / resume and quit buttons
        Intent intentPause = new Intent(context, PauseReceiver.class);
        Intent intentResume = new Intent(context, ResumeReceiver.class);
        Intent intentQuit = new Intent(context, QuitActivity.class);
        PendingIntent buttonIntentPause = PendingIntentFactory.getBroadcastIntent(context, 1001, intentPause, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent buttonIntentResume = PendingIntentFactory.getBroadcastIntent(context, 1002, intentResume, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent buttonIntentQuit = PendingIntentFactory.getActivityIntent(context, 1003, intentQuit, PendingIntent.FLAG_UPDATE_CURRENT);
        androidx.core.app.NotificationCompat.Action actionPause = new androidx.core.app.NotificationCompat.Action.Builder(0, context.getString(R.string.pause), buttonIntentPause).build();
        androidx.core.app.NotificationCompat.Action actionResume = new androidx.core.app.NotificationCompat.Action.Builder(0, context.getString(R.string.resume), buttonIntentResume).build();
        androidx.core.app.NotificationCompat.Action actionQuit = new androidx.core.app.NotificationCompat.Action.Builder(0, context.getString(R.string.quit_app), buttonIntentQuit).build();

        // Exactly one of Pause and Resume is shown, chosen by AppPrefs.showIndicator. Quit is
        // always present.
        if(AppPrefs.showIndicator) {
            builder.addAction(actionPause);
        } else {
            builder.addAction(actionResume);
        }
        builder.addAction(actionQuit);

        applyQuietChannel(builder);
        applyNotificationStyle(context, builder);
        // VISIBILITY_SECRET keeps the notification off a secure lock screen.
        builder.setVisibility(Notification.VISIBILITY_SECRET);
        currentNotification = builder.build();
        applyMiuiNotificationIcon(currentNotification);
        // Also kept in currentNotification, so handleStartIntent can pass the same object to
        // startForeground.
        notificationManager.notify(NOTIFICATION_ID, currentNotification);
    }

    /**
     * With the indicator off, cancels the service notification instead of asking for usage access,
     * unless none was built yet: handleStartIntent needs one for startForeground.
     */
    private static void showUsageAccessNotification(Context context) {
        if (context == null) {
            return;
        }
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }
        if(AppPrefs.showIndicator || currentNotification == null) {
            // Creates an explicit intent for an Activity in your app
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction(System.currentTimeMillis() + "");
            PendingIntent resultPendingIntent = PendingIntentFactory.getActivityIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Unlike the service notification, this request uses the ic_notify icon, always opens
            // MainActivity, and has no action buttons.
            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, AppUtils.getMinChannelId())
                    .setSmallIcon(R.drawable.ic_notify)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(resultPendingIntent)
                    .setContentTitle(context.getString(R.string.permission_request))
                    .setContentText(context.getString(R.string.require_usage_access_permission));
            applyQuietChannel(builder);
            applyNotificationStyle(context, builder);
            currentNotification = builder.build();
            applyMiuiNotificationIcon(currentNotification);
            notificationManager.notify(NOTIFICATION_ID, currentNotification);
        } else {
            if(notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
        }
    }

    /**
     * Does nothing unless AppUtils.isAndroid14() is true. The delete intent then sends a broadcast
     * to OnGoingDismissReceiver when the user dismisses the notification.
     */
    private static void attachDismissIntent(Context context, androidx.core.app.NotificationCompat.Builder builder) {
        if (AppUtils.isAndroid14()) {
            Intent intentDismiss = new Intent();
            intentDismiss.setClass(context, OnGoingDismissReceiver.class);
            builder.setDeleteIntent(PendingIntentFactory.getBroadcastIntent(context, 0, intentDismiss, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    @SuppressLint("NewApi")
    public static void showOverlayPermissionNotification(Context context, boolean enableDelay) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Intent intent = new Intent();
        intent.setClass(context, PermissionReceiver.class);
        PendingIntent resultPendingIntent = PendingIntentFactory.getBroadcastIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = context.getString(R.string.app_name);
        String content = context.getString(R.string.please_grant_permission_draw_over_apps);

        android.app.Notification.Builder builder = new android.app.Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_stat_permission_warning)
                .setTicker(context.getString(R.string.app_name))
                .setWhen(0)
                .setColor(Color.RED)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH);

        Calendar now = Calendar.getInstance();
        // Example: on the first call the stamp is moved back to the year 2000, which is far more
        // than 1800 s ago, so vibration is set and the stamp becomes now. A call ten minutes later
        // is within 1800 s and stays silent. With enableDelay false, neither vibration nor the
        // stamp is ever set.
        if (lastPermissionNotifyTime == null) {
            resetPermissionNotifyTime();
        }
        // vibrate at most once per 30 minutes
        if (enableDelay && (!AppUtils.isWithinSeconds(now.getTime(), lastPermissionNotifyTime, 60 * 30))) {
            builder.setVibrate(new long[]{});
            lastPermissionNotifyTime = Calendar.getInstance().getTime();
        }
        builder.addAction(0, context.getString(R.string.ok), resultPendingIntent);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(resultPendingIntent);

        // minimal notification
        if (AppUtils.isAndroidOAtLeast()) {
            // From API 26, channel importance replaces per-notification priority. The message
            // moves into the title so the collapsed row shows it.
            builder.setPriority(Notification.PRIORITY_MIN);
            builder.setContentTitle(content);
            builder.setContentText(null);
        }

        // persistentService is true only from API 26, where the platform does not post a
        // notification without a channel.
        if (persistentService) {
            builder.setChannelId(AppUtils.getDefaultChannelId());
        }

        Notification notification = builder.build();
        applyMiuiNotificationIcon(notification);
        notificationManager.notify(OVERLAY_NOTIFICATION_ID, notification);
    }

    /**
     * Removes any existing overlay and adds a fresh 1x1 transparent window that can neither be
     * focused nor touched, anchored at the top left. The window keeps the default
     * screenOrientation, UNSPECIFIED, so it forces nothing until applyScreenOrientation sets a
     * value.
     */
    private static void createOverlay(Context context) {
        if (context == null) {
            return;
        }
        try {
            // delete if existed
            if (windowManager != null && overlayLayout != null) {
                windowManager.removeViewImmediate(overlayLayout);
                overlayLayout = null;
                onOverlayRemoved();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        overlayParams = null;
        overlayParams = new WindowManager.LayoutParams();
        overlayParams.type = getOverlayWindowType();
        overlayParams.format = PixelFormat.TRANSPARENT;
        // Without these flags the window would take focus or touches from the app underneath.
        overlayParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        setTopLeftGravity(overlayParams);
        overlayParams.width = 1;
        overlayParams.height = 1;
        // The view is built on appContext, not on the context argument.
        overlayLayout = new LinearLayout(appContext);
        // This is not guarded: a failure such as missing overlay permission propagates to the
        // caller, which in onCreate is the service start.
        windowManager.addView(overlayLayout, overlayParams);
        onOverlayShown();
        applyOverlayAlpha();
        refreshOverlay(context);
        // The message is posted rather than handled directly, so the notification is rebuilt on
        // the main looper after the current work has finished.
        Message message = new Message();
        message.what = MSG_SHOW_NOTIFICATION;
        messageHandler.sendMessage(message);
    }
    /**
     * Does nothing unless AppUtils.isAndroid12() is true. It sets the window alpha to the maximum
     * obscuring opacity so that touches still reach the apps below the overlay. Failures are
     * logged and ignored.
     */
    private static void applyOverlayAlpha() {
        try {
            if (AppUtils.isAndroid12()) {
                float opacity = BGService.getTouchOpacity(appContext);
                if (overlayLayout != null) {
                    overlayLayout.setVisibility(View.VISIBLE);
                    if (windowManager != null && overlayParams != null) {
                        overlayParams.alpha = opacity;
                        windowManager.updateViewLayout(overlayLayout, overlayParams);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Needs packageManager, which refreshSettings sets, as well as a context. It creates the
     * overlay on first use and shows it if it was GONE. strHolder is not read.
     */
    private static void ensureOverlayVisible(Context context, StringHolder strHolder) {
        if (context != null && packageManager != null) {
            if (overlayLayout == null) {
                createOverlay(context);
            }
            if (overlayLayout.getVisibility() == View.GONE) {
                overlayLayout.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Redraws and shows the overlay view. Nothing happens before createOverlay has set
     * overlayLayout.
     */
    public static void refreshOverlay(Context context) {
        if (context != null && overlayLayout != null) {
            overlayLayout.invalidate();
            overlayLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Keeps a single periodic Restart4Android8JobService job by cancelling RESTART_JOB_ID first.
     * The period is 30 min when AppUtils.isAndroid16() is true, else 15 min, the platform
     * minimum. Backoff starts at 60 s with policy 0, which is linear. The job does not survive a
     * reboot.
     */
    private static void scheduleRestartJob(Context context) {
        try {
            if (context != null && persistentService && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.cancel(RESTART_JOB_ID);
                JobInfo.Builder builder = new JobInfo.Builder(RESTART_JOB_ID, new ComponentName(context, Restart4Android8JobService.class));
                builder.setBackoffCriteria(1000 * 60, JobInfo.BACKOFF_POLICY_LINEAR);
                if (AppUtils.isAndroid16()) {
                    builder.setPeriodic(1000 * 60 * 30);
                } else {
                    builder.setPeriodic(1000 * 60 * 15);
                }
                builder.setRequiresCharging(false);
                builder.setPersisted(false);
                jobScheduler.schedule(builder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Registers screenReceiver for screen on and off with two filters. These are system
     * broadcasts, which still reach a receiver that is not exported.
     */
    private void registerScreenReceivers() {
        // registers the ability to detect screen on/off
        this.screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        this.screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        this.screenReceiver = new ScreenReceiver();
        ContextCompat.registerReceiver(this, this.screenReceiver, this.screenOnFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, this.screenReceiver, this.screenOffFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        this.connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    }
    /**
     * Unlike hideOverlay, this also drops overlayLayout, so applyScreenOrientation does nothing
     * until the overlay is created again. It is not wrapped in try, so a removal failure reaches
     * the caller.
     */
    public static void removeOverlay() {
        if (windowManager != null && overlayLayout != null) {
            windowManager.removeViewImmediate(overlayLayout);
            overlayLayout = null;
            onOverlayRemoved();
        }
    }
    /**
     * Caches the first answer for each package. A lookup that fails for any reason other than
     * NameNotFoundException counts as installed. packageName must not be null, because Hashtable
     * rejects null keys.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (!packageInstalledCache.containsKey(packageName)) {
            PackageManager pm = context.getPackageManager();
            boolean installed = false;
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            } catch (Exception ignoreEx) {
                installed = true;
            }
            packageInstalledCache.put(packageName, installed);
            return installed;
        } else {
            return packageInstalledCache.get(packageName);
        }
    }
    private static void onOverlayRemoved() {}
    /**
     * True when some activity handles ACTION_POWER_USAGE_SUMMARY. openPowerUsageSettings can call
     * this first to avoid a failed launch.
     */
    public static boolean hasPowerUsageScreen(Context c) {
        Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        return (c.getPackageManager().resolveActivity(intent, 0) != null);
    }
    /**
     * Takes the window off screen but keeps overlayLayout. applyScreenOrientation can then add the
     * same view again when a forced orientation returns.
     */
    private static void hideOverlay() {
        try {
            if (windowManager != null && overlayLayout != null) {
                windowManager.removeViewImmediate(overlayLayout);
                onOverlayRemoved();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Probes the same reflection path applyMiuiNotificationIcon uses. Returns true only if every
     * step succeeds on a device CompatHelper.isXiaomi() flags.
     */
    private static boolean isMiuiNotificationSupported() {
        try {
            if (CompatHelper.isXiaomi()) {
                Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
                Object miuiNotification = miuiNotificationClass.newInstance();
                Field field = miuiNotification.getClass().getDeclaredField("customizedIcon");
                field.setAccessible(true);
                field.set(miuiNotification, true);
                return true;
            }
        } catch (Exception ignore) {
        } catch (Error ignore) {
        }
        return false;
    }
    /**
     * After this, the next update message reapplies the profile even for the same package, and the
     * default record is read from the database again.
     */
    public static void resetState() {
        lastPackageName = "";
        profileFallback = false;
        currentProfile = null;
    }
    public static boolean isContextReady() {
        if (appContext != null) {
            return true;
        }
        return false;
    }
    /**
     * Only the year is changed, which puts the stamp far enough in the past that the next call
     * with enableDelay true vibrates.
     */
    private static void resetPermissionNotifyTime() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, 2000);
        lastPermissionNotifyTime = c.getTime();
    }
    /**
     * Starts the replacement thread with appContext, not with the context the stopped thread had.
     */
    private static void restartMonitor() {
        Log.d("force_orientation", "Thread Restarted (Program) *******");
        startMonitorThread(appContext);
    }
    /**
     * Sends the same message the monitor thread sends, but at once. The handler still skips a
     * package equal to lastPackageName, so resetState() must run first to reapply the same
     * profile.
     */
    public static void forceUpdate(Context context) {
        String foregroundPackage = "";
        // A null context falls back to appContext. If both are null, nothing is sent.
        if (context == null) {
            context = appContext;
        }
        if (context != null) {
            foregroundPackage = getForegroundPackage(context);
            StringHolder strHolder = new StringHolder();
            strHolder.text = foregroundPackage;
            Message message = new Message();
            message.obj = strHolder;
            message.what = MSG_UPDATE_PROFILE;
            messageHandler.sendMessage(message);
            Log.d("force_orientation", "************* Special update " + foregroundPackage);
        }
    }
    /**
     * Returns the value just stored.
     */
    static String setLastPackageName(String packageName) {
        lastPackageName = packageName;
        return lastPackageName;
    }
    /**
     * Reapplies top-left gravity to the live window. It needs createOverlay to have run, which
     * recreateOverlay ensures.
     */
    private void updateOverlayLayout() {
        if (windowManager != null && overlayLayout != null && overlayParams != null) {
            setTopLeftGravity(overlayParams);
            windowManager.updateViewLayout(overlayLayout, overlayParams);
        }
    }
    /**
     * Sets minimum priority and a zero timestamp on a platform builder. If either call throws, the
     * priority becomes PRIORITY_MAX instead.
     */
    private static void setMinimalNotification(Notification.Builder builder) {
        try {
            builder.setPriority(Notification.PRIORITY_MIN);
            builder.setWhen(0);
        } catch (Exception e) {
            builder.setPriority(Notification.PRIORITY_MAX);
        }
    }
    /**
     * Minimum priority for older releases, and on API 26 and later the min channel, whose
     * importance the platform applies instead of the priority.
     */
    private static void applyQuietChannel(androidx.core.app.NotificationCompat.Builder builder) {
        if (builder == null) {
            return;
        }
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(AppUtils.getMinChannelId());
        }
    }
    /**
     * context is not read. The only effect is another applyQuietChannel on the same builder.
     */
    private static void applyNotificationStyle(Context context, androidx.core.app.NotificationCompat.Builder builder) {
        if (builder == null) {
            return;
        }
        applyQuietChannel(builder);
    }
    private static void onOverlayShown() {}
    /**
     * The opposite of applyQuietChannel: maximum priority, a zero timestamp and, on API 26 and
     * later, the default channel.
     */
    private static void applyDefaultPriority(androidx.core.app.NotificationCompat.Builder builder) {
        try {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setWhen(0);
        } catch (Exception e) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(AppUtils.getDefaultChannelId());
        }
    }
    /**
     * Without draw-over-apps permission, raises the alert and starts the permission service when
     * AppUtils.isAndroid6OrAbove(). The service stops itself only below Android 8.
     */
    private void handleNoOverlayPermission() {
        if (AppUtils.isAndroid6OrAbove()) {
            showOverlayPermissionNotification(appContext, true);
            // start permission service
            requestPermissionService(appContext);
        }
        if (!AppUtils.isAndroidOAtLeast()) {
            stopSelf();
        }
    }
    public static void setTopLeftGravity(WindowManager.LayoutParams params) {
        if (params != null) {
            params.gravity = Gravity.TOP | Gravity.LEFT;
        }
    }
    /**
     * context must not be null while notificationManager has not been cached yet.
     */
    public static void cancelNotification(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.cancel(NOTIFICATION_ID);
    }
    /**
     * Android 13 and later drop a notification posted before the permission was granted, so the
     * service notification is posted again while the service runs.
     */
    public static void onNotificationPermissionGranted(Context context) {
        if (instance != null) {
            showServiceNotification(context);
        }
    }

    /**
     * The compat-builder version of showOverlayPermissionNotification, with a Grant button. Its
     * default channel is kept, unlike the service notification's. Both methods read and stamp the
     * same lastPermissionNotifyTime, so vibration is limited across them together.
     */
    public static void showOverlayPermissionAlert(Context context, boolean enableDelay) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Intent intent = new Intent();
        intent.setClass(context, PermissionReceiver.class);
        PendingIntent resultPendingIntent = PendingIntentFactory.getBroadcastIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = context.getString(R.string.app_name);
        String content = context.getString(R.string.please_grant_permission_draw_over_apps);
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, AppUtils.getDefaultChannelId());
        builder.setSmallIcon(R.drawable.ic_stat_permission_warning)
                .setTicker(context.getString(R.string.app_name))
                .setWhen(0)
                .setColor(Color.RED)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH);
        Calendar now = Calendar.getInstance();
        if (lastPermissionNotifyTime == null) {
            resetPermissionNotifyTime();
        }
        if (enableDelay && (!AppUtils.isWithinSeconds(now.getTime(), lastPermissionNotifyTime, 60 * 30))) {
            builder.setVibrate(new long[]{});
            lastPermissionNotifyTime = Calendar.getInstance().getTime();
        }
        builder.addAction(0, context.getString(R.string.grant), resultPendingIntent);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(resultPendingIntent);
        if (AppUtils.isAndroidOAtLeast()) {
            builder.setContentTitle(content);
            builder.setContentText(null);
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        }
        Notification notification = builder.build();
        applyMiuiNotificationIcon(notification);
        notificationManager.notify(OVERLAY_NOTIFICATION_ID, notification);
    }

    /**
     * Resetting the stamp makes the next alert vibrate again, even if it comes within 30 minutes
     * of the last one.
     */
    public static void cancelOverlayNotification(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.cancel(OVERLAY_NOTIFICATION_ID);
        resetPermissionNotifyTime();
    }
    /**
     * On API 26 and later this uses startForegroundService, which obliges handleStartIntent to
     * call startForeground soon after. Failures are logged only.
     */
    public static void startMonitorService(Context context) {
        try {
            if (context != null) {
                Intent intent = new Intent();
                intent.setClass(context, BGService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void warmUp(Context context) {}

    /**
     * The same version switch as startMonitorService, but with a caller-built intent. A null
     * context returns at once.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only writes a log line.
     */
    public static void clearGeneralCache() {
        Log.d("force_orientation", "*** Clear General Cache...");
    }
    public static void releaseResources() {
    }
    /**
     * Starts PermissionService6 when the context is not null.
     */
    public static void requestPermissionService(Context c) {
        if (c != null) {
            PermissionService6.start(c);
        }
    }
    /**
     * The "package:" URI opens the draw-over-apps page for that package directly. Failures are
     * swallowed.
     */
    public static void openOverlaySettings(Context c, String packageName) {
        try {
            if (c != null) {
                c.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName)));
            }
        } catch (Exception e) {
        }
    }
    /**
     * Polls the usage-access check on a background thread and opens MainActivity on the main
     * thread once it is granted. Retries stop once the count passes 120, which is 121 sleeps of
     * 800 ms, about 97 s. Nothing opens if access is still missing then, or if appContext is null.
     */
    public static void waitForUsageAccessThenOpenMain() {
        try {
            if (appContext != null) {
                new AsyncTask<Integer, Void, Void>() {
                    public boolean granted = false;
                    public int retries = 0;
                    @Override
                    protected Void doInBackground(Integer... voids) {
                        boolean isLooping = true;
                        while (isLooping) {
                            try {
                                granted = AppUtils.hasUsageStatsPermission(appContext);
                                if (!granted) {
                                    Thread.sleep(800);
                                    if (!((++retries) > 120)) {
                                        continue;
                                    }
                                }
                                isLooping = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                                // An exception ends the polling, and the last result of the check
                                // decides what onPostExecute does.
                                break;
                            }
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        try {
                            if (granted) {
                                if (appContext != null) {
                                    Intent intent = new Intent();
                                    intent.setClass(appContext, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    appContext.startActivity(intent);
                                }
                                System.gc();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("force_orientation", "***** Cannot show MainActivity (i)... " + e.getMessage());
                        }
                    }
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }
                }.execute(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("force_orientation", "***** Cannot show MainActivity... " + e.getMessage());
        }
    }
    public static void openAppDetails(Context c, String packageName) {
        try {
            if (c != null && packageName != null && !packageName.equals("")) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Like waitForUsageAccessThenOpenMain, but it polls canDrawOverlays every 300 ms and opens
     * PermissionCheckActivity. The limit 1000 * 60 / 300 * 10 is 60000 / 300 = 200, times 10 =
     * 2000 retries, which is 2001 sleeps or about 10 minutes.
     */
    public static void waitForOverlayThenOpenCheck(Context c) {
        try {
            if (c != null) {
                new AsyncTask<Integer, Void, Void>() {
                    public boolean granted = false;
                    public int retries = 0;
                    @Override
                    protected Void doInBackground(Integer... voids) {
                        boolean isLooping = true;
                        while (isLooping) {
                            try {
                                granted = AppUtils.canDrawOverlays(c);
                                Log.d("force_orientation", "*** checking..." + granted);
                                if (!granted) {
                                    Thread.sleep(300);
                                    if (!((++retries) > (1000 * 60 / 300 * 10))) {
                                        continue;
                                    }
                                }
                                isLooping = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        try {
                            if (granted) {
                                if (c != null) {
                                    Intent intent = new Intent();
                                    intent.setClass(c, PermissionCheckActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    c.startActivity(intent);
                                }
                                System.gc();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("force_orientation", "***** Cannot show MainActivity (i)... " + e.getMessage());
                        }
                    }
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        Log.d("force_orientation", "*** startReturnMainActivityLogic_canDrawOverlay..." + granted);
                    }
                }.execute(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("force_orientation", "***** Cannot show MainActivity... " + e.getMessage());
        }
    }
    public static void openPowerUsageSettings(Context c) {
        try {
            if (c != null) {
                Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                c.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Same as waitForUsageAccessThenOpenMain, but checks with the given context and opens
     * PermissionCheckActivity.
     */
    public static void waitForUsageAccessThenOpenCheck(Context c) {
        try {
            if (c != null) {
                new AsyncTask<Integer, Void, Void>() {
                    public boolean granted = false;
                    public int retries = 0;
                    @Override
                    protected Void doInBackground(Integer... voids) {
                        boolean isLooping = true;
                        while (isLooping) {
                            try {
                                granted = AppUtils.hasUsageStatsPermission(c);
                                if (!granted) {
                                    // The timing is the same as in waitForUsageAccessThenOpenMain:
                                    // up to 121 sleeps of 800 ms.
                                    Thread.sleep(800);
                                    if (!((++retries) > 120)) {
                                        continue;
                                    }
                                }
                                isLooping = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        try {
                            if (granted) {
                                if (c != null) {
                                    Intent intent = new Intent();
                                    intent.setClass(c, PermissionCheckActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    c.startActivity(intent);
                                }
                                System.gc();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("force_orientation", "***** Cannot show MainActivity (i)... " + e.getMessage());
                        }
                    }
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }
                }.execute(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("force_orientation", "***** Cannot show MainActivity... " + e.getMessage());
        }
    }
    /**
     * With the store app installed, this tries its market URI and falls back to the web page if no
     * activity handles that URI. Without the store app it goes straight to the web page. Other
     * failures are swallowed.
     */
    public static void openStorePage(Context ctx, String packageName) {
        try {
            if (ctx != null) {
                if (AppUtils.isPlayStoreInstalled(ctx)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Stops the service only on API 26 and later. On older releases the call has no effect.
     */
    public static void stopMonitorService(Context context) {
        try {
            if (context != null) {
                Intent intent = new Intent();
                intent.setClass(context, BGService.class);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    context.stopService(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Opens a share chooser with the app's label as the subject and its store web page as the
     * text.
     */
    public static void shareApp(Context context, String packageName) {
        if (context != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String appLabel = AppUtils.getAppLabel(packageName, context);
            String appUrl = "https://play.google.com/store/apps/details?id=" + packageName;
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, appLabel);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, appUrl);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
        }
    }
    /**
     * Asks the system to stop the service on any release. Failures are logged.
     */
    public static void stopServiceNow(Context context) {
        try {
            if (context != null) {
                Intent intent = new Intent();
                intent.setClass(context, BGService.class);
                context.stopService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void openUsageAccessSettings(Context context) {
        try {
            if (context != null) {
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Uses the running instance's stopSelf when one exists, and falls back to stopService through
     * the context.
     */
    public static void stopServiceSafely(Context context) {
        if (instance != null) {
            instance.stopSelf();
        } else if (context != null) {
            stopServiceNow(context);
        }
    }
    /**
     * Opens the system uninstall screen and asks it to return a result. Empty or null names are
     * ignored, and other failures are swallowed.
     */
    public static void uninstallPackage(Context context, String packageName) {
        try {
            if (packageName != null && !packageName.equals("")) {
                final Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                intent.setData(Uri.parse("package:" + packageName));
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Stops App.permissionService if it is set. applyScreenOrientation calls this when no
     * orientation is forced and overlay permission is missing.
     */
    private static void stopAppService(Context context) {
        try {
            if (App.permissionService != null) {
                App.permissionService.stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Disabling clears monitoring even when no thread runs, but rebuilds the notification and
     * hides the overlay only when a thread existed. Enabling starts a thread only when monitoring
     * is false and none exists, so a second enable call has no effect.
     */
    public static void setMonitoringEnabled(boolean newState, Context context) {
        if (newState == false) {
            // disable
            monitoring = false;
            if (monitorThread != null) {
                stopRequested = true;
                monitorThread.interrupt();
                monitorThread = null;
                // update notification
                showServiceNotification(context);
                hideOverlay();
            }
        } else {
            // enable
            if (monitoring == false && monitorThread == null) {
                // start new
                monitoring = true;
                startMonitorThread(context);
                // update notification
                showServiceNotification(context);
            }
        }
    }
    /**
     * Stops the thread like setMonitoringEnabled(false), but leaves the notification and the
     * overlay as they are.
     */
    public static void stopMonitoring() {
        monitoring = false;
        if (monitorThread != null) {
            stopRequested = true;
            monitorThread.interrupt();
            monitorThread = null;
        }
    }
    /**
     * Like setMonitoringEnabled, but it does not rebuild the notification. On disable it applies
     * the sensor default instead of calling hideOverlay. With overlay permission that removes the
     * window; without it, it cancels the alert and stops the permission service.
     */
    public static void setMonitoringWithRestore(boolean newState, Context context) {
        if (newState == false) {
            // disable
            monitoring = false;
            if (monitorThread != null) {
                stopRequested = true;
                monitorThread.interrupt();
                monitorThread = null;
                // restore default orientation on the main looper, which owns the overlay
                messageHandler.post(() -> applyScreenOrientation(context, mapOrientation(0)));
            }
        } else {
            // enable
            if (monitoring == false && monitorThread == null) {
                // start new
                monitoring = true;
                startMonitorThread(context);
            }
        }
    }
    //////////////////////// ---------------------------------- SYSTEM -----------------------------
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (appContext != null) {
            prepareOverlay(appContext);
            refreshSettings();
            dpi = AppUtils.getDensityDpi(appContext);
            // update notification
            showServiceNotification(appContext);
            clearGeneralCache();
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("force_orientation", "***** RESTARTED BY SYSTEM ******");
        isRunning = true;
        appContext = this;
        AppUtils.createNotificationChannels(this);
        instance = this;
        AppPrefs.getInstance(appContext).loadPreferences();
        initState();
        refreshSettings();
        // Without overlay permission, no receivers, overlay, thread or restart job are set up, and
        // only the permission path runs.
        if (AppUtils.canDrawOverlays(appContext)) {
            registerScreenReceivers();
            recreateOverlay();
            prepareOverlay(appContext);
            startMonitorThread(appContext);
            showServiceNotification(appContext);
            if (persistentService) {
                scheduleRestartJob(appContext);
            }
        } else {
            Log.d("force_orientation", "Service onCreate, cannot draw overlay");
            handleNoOverlayPermission();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        resetState();
        instance = null;
        stopRequested = true;
        if (monitorThread != null) {
            monitorThread.interrupt();
        }
        unregisterReceivers();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStartIntent(intent);
        return START_STICKY;
    }
    /**
     * Builds the overlay with appContext and then reapplies its gravity.
     */
    public void recreateOverlay() {
        createOverlay(appContext);
        updateOverlayLayout();
    }
    /**
     * One unregisterReceiver call removes screenReceiver from both of its screen filters. Errors,
     * such as a receiver that was never registered, are logged, and the field is still cleared.
     */
    private void unregisterReceivers() {
        try {
            if (screenReceiver != null) {
                unregisterReceiver(screenReceiver);
            }
            screenReceiver = null;
            if (homeKeyReceiver != null) {
                unregisterReceiver(homeKeyReceiver);
            }
            homeKeyReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
