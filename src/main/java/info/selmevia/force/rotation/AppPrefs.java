/*
 * Keeps app settings in the default SharedPreferences and mirrors them in public static fields
 * that other code reads directly. Each setter commits its key and then updates the matching
 * static. Each getter reads the stored value with the current static as fallback, so a missing key
 * yields the field's initial value. loadPreferences copies stored values into the statics, sets
 * locale flags, and on first launch seeds a default profile row. Instance methods depend on
 * getInstance having stored the application context. Fields with no key, such as the colors and
 * counters, live only in memory.
 */
package info.selmevia.force.rotation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

public class AppPrefs {

    /**
     * Lazily created single instance. appContext is static as well and is set by the constructor.
     */
    private static AppPrefs instance = null;
    /**
     * Holds the application context rather than the caller's, so the static reference does not
     * hold on to an activity.
     */
    private static Context appContext;
    private SharedPreferences prefs;

    public static boolean pendingRestart = false;

    public static String pendingTitle = "";
    public static String pendingMessage = "";

    public static String colorPrimary = "#ffffff";
    public static String colorSecondary = "#ffffff";
    public static String colorTertiary = "#ffffff";
    public static String colorQuaternary = "#ffffff";
    public static int bannerSlotA = 0;
    public static boolean showBanner = true;

    public static boolean firstLaunch = true;
    public static boolean askRate = true;
    public static boolean askSpecial = true;
    public static boolean exited = false;
    public static boolean showIndicator = true;
    public static boolean autoStart = true;
    public static boolean showRateHint = true;

    public static String currentLabel = "";

    public static int currentAlphaIndex = 0;
    public static int lastViewPageNum = 0;

    public static boolean removeAdPurchased = false;
    public static boolean fullAppPurchased = false;

    public static int sessionCountA = 0;
    public static int sessionCountB = 0;
    public static int sessionCountC = 0;
    public static int sessionCountD = 0;

    public static final String DEFAULT_PROFILE = "default_profile";

    public static boolean moduleConfigEnabled = true;

    public static int clickCount = 0;
    public static int gridCount = 0;

    public static int pageSize = 1;

    public static int gridColumns = 8;
    public static int gridRows = 8;

    public static long lastStoreOpenTime = 0;
    public static int rewardedPoints = 0;

    /**
     * Defaults to true until loaded or saved. AgeGate writes it together with the birthdate.
     */
    public static boolean outsideEea = true;
    /**
     * Long.MAX_VALUE marks that no birthdate is stored. The age checks in AgeGate and the two
     * methods below all test for it.
     */
    public static long birthdateTimestamp = Long.MAX_VALUE;
    //timestamp of birthday

    public static String KEY_FIRST_LAUNCH = "sp_first_launch";
    /**
     * Preference key strings. Renaming one orphans any value already stored under the old name.
     */
    public static String KEY_REMOVE_AD = "sp_buy_remove_ad";
    public static String KEY_FULL_APP = "sp_buy_full_app";
    public static String KEY_ASK_RATE = "sp_ask_rate";
    public static String KEY_EXIT = "sp_exit";
    public static String KEY_INDICATOR = "sp_indicator";
    public static String KEY_AUTO_START = "sp_auto_start";
    public static String KEY_USE_STATUS_BAR = "sp_use_status_bar";

    public static String KEY_ALPHA_INDEX = "sp_current_alpha_index";
    public static String KEY_MODULE_CONFIG = "sp_module_config";
    public static String KEY_LAST_VIEW_PAGE = "sp_last_view_page_num";
    public static String KEY_LAST_STORE_OPEN = "sp_last_time_open_store_time_num";
    public static String KEY_REWARDED_POINTS = "sp_rewarded_point_num";
    public static String KEY_ASK_SPECIAL = "sp_ask_special";
    public static String KEY_OUTSIDE_EEA = "sp_outside_eea";

    public static String KEY_BIRTHDATE_TIMESTAMP = "sp_age_check_birthdate_timestamp_num";

    // locale
    public static boolean localeDefault = true;
    /**
     * After detectLocaleFlags exactly one of these four flags is true, and default is set for any
     * language other than the three listed.
     */
    public static boolean localeChinese = false;
    public static boolean localeJapanese = false;
    public static boolean localeRussian = false;

    /**
     * This and hasBirthdateRecord give the same answer from the in-memory field. They reflect the
     * store only after loadPreferences or setBirthdateTimestamp has run.
     */
    public static boolean isBirthdateSet() {
        return birthdateTimestamp != Long.MAX_VALUE;
    }

    public static boolean hasBirthdateRecord() {
        return birthdateTimestamp != Long.MAX_VALUE;
    }

    /**
     * Inserts one placeholder record named DEFAULT_PROFILE only when the table is empty, so
     * repeated calls add nothing. The helper is closed afterwards. It uses the static appContext,
     * so the singleton must already exist.
     */
    private void ensureDefaultProfile() {
        // Check if default profile exists, if not create one.
        AppsDatabaseHelper profileDatabase = new AppsDatabaseHelper(appContext);
        if (profileDatabase.getAppCount() == 0) {
            AppRecord profile = new AppRecord();
            profile.setPackageName(DEFAULT_PROFILE);
            profile.setOrientationNum(0L);
            profile.setEnableNum(1L);
            profile.setTag1("");
            profile.setTag2("");
            profile.setTag3("");
            profile.setXml("");
            profileDatabase.insertApp(profile);
        }
        profileDatabase.close();
    }

    /**
     * Compares the configuration locale's language code with "zh", "ja" and "ru" and sets exactly
     * one flag. Any other language, or an exception such as one from a null context, falls back to
     * the default flag.
     */
    public static void detectLocaleFlags(Context context) {
        try {
            Locale current = context.getResources().getConfiguration().locale;

            if (current.getLanguage().toString().equals("zh")) {
                localeDefault = false;
                localeChinese = true;
                localeJapanese = false;
                localeRussian = false;
            } else if (current.getLanguage().toString().equals("ja")) {
                localeDefault = false;
                localeChinese = false;
                localeJapanese = true;
                localeRussian = false;
            } else if (current.getLanguage().toString().equals("ru")) {
                localeDefault = false;
                localeChinese = false;
                localeJapanese = false;
                localeRussian = true;
            } else {
                localeDefault = true;
                localeChinese = false;
                localeJapanese = false;
                localeRussian = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            localeDefault = true;
            localeChinese = false;
            localeJapanese = false;
            localeRussian = false;
        }
    }

    /**
     * The application context goes into a static field that outlives any one activity. The
     * caller's context is still used to open the preferences.
     */
    private AppPrefs(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = getDefaultPrefs(context);
    }

    /**
     * Creates the instance on the first call only. Later calls return it and ignore their context
     * argument.
     */
    public static AppPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    public static SharedPreferences getDefaultPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * This and the three helpers below each write one value with commit(), which writes
     * synchronously on the calling thread. Its success flag is ignored.
     */
    public static void saveBoolean(Context context, String name, boolean value) {

        SharedPreferences sp = getDefaultPrefs(context);

        sp.edit().putBoolean(name, value).commit();
    }

    public static void saveInt(Context context, String name, int value) {

        SharedPreferences sp = getDefaultPrefs(context);

        sp.edit().putInt(name, value).commit();
    }

    public static void saveLong(Context context, String name, long value) {

        SharedPreferences sp = getDefaultPrefs(context);

        sp.edit().putLong(name, value).commit();
    }

    public static void saveString(Context context, String name, String value) {

        SharedPreferences sp = getDefaultPrefs(context);

        sp.edit().putString(name, value).commit();
    }

    //set

    public void setBirthdateTimestamp(long value) {
        // Persists first, then mirrors the value in the static field that AgeGate reads. Every
        // setter below follows the same order.
        saveLong(appContext, KEY_BIRTHDATE_TIMESTAMP, value);
        birthdateTimestamp = value;
    }

    public void setAskRate(boolean value) {
        saveBoolean(appContext, KEY_ASK_RATE, value);
        askRate = value;
    }

    public void setAskSpecial(boolean value) {
        saveBoolean(appContext, KEY_ASK_SPECIAL, value);
        askSpecial = value;
    }

    public void setAutoStart(boolean value) {
        saveBoolean(appContext, KEY_AUTO_START, value);
        autoStart = value;
    }

    public void setFullAppPurchased(boolean value) {
        saveBoolean(appContext, KEY_FULL_APP, value);
        fullAppPurchased = value;
    }

    public void setRemoveAdPurchased(boolean value) {
        saveBoolean(appContext, KEY_REMOVE_AD, value);
        removeAdPurchased = value;
    }

    public void setCurrentAlphaIndex(int value) {
        saveInt(appContext, KEY_ALPHA_INDEX, value);
        currentAlphaIndex = value;
    }

    public void setExited(boolean value) {
        saveBoolean(appContext, KEY_EXIT, value);
        exited = value;
    }

    public void setFirstLaunch(boolean value) {
        saveBoolean(appContext, KEY_FIRST_LAUNCH, value);
        firstLaunch = value;
    }

    public void setShowIndicator(boolean value) {
        saveBoolean(appContext, KEY_INDICATOR, value);
        showIndicator = value;
    }

    public void setLastStoreOpenTime(long value) {
        saveLong(appContext, KEY_LAST_STORE_OPEN, value);
        lastStoreOpenTime = value;
    }

    public void setLastViewPageNum(int value) {
        saveInt(appContext, KEY_LAST_VIEW_PAGE, value);
        lastViewPageNum = value;
    }

    public void setModuleConfigEnabled(boolean value) {
        saveBoolean(appContext, KEY_MODULE_CONFIG, value);
        moduleConfigEnabled = value;
    }

    public void setOutsideEea(boolean value) {
        saveBoolean(appContext, KEY_OUTSIDE_EEA, value);
        outsideEea = value;
    }

    public void setRewardedPoints(int value) {
        saveInt(appContext, KEY_REWARDED_POINTS, value);
        rewardedPoints = value;
    }

    //get

    public long getBirthdateTimestamp() {
        // When the key is absent this falls back to the current static, which stays Long.MAX_VALUE
        // until a value is saved.
        return prefs.getLong(KEY_BIRTHDATE_TIMESTAMP, birthdateTimestamp);
    }

    public boolean isAskRate() {
        return prefs.getBoolean(KEY_ASK_RATE, askRate);
    }

    public boolean isAskSpecial() {
        return prefs.getBoolean(KEY_ASK_SPECIAL, askSpecial);
    }

    public boolean isAutoStart() {
        return prefs.getBoolean(KEY_AUTO_START, autoStart);
    }

    public boolean isFullAppPurchased() {
        return prefs.getBoolean(KEY_FULL_APP, fullAppPurchased);
    }

    public boolean isRemoveAdPurchased() {
        return prefs.getBoolean(KEY_REMOVE_AD, removeAdPurchased);
    }

    public int getCurrentAlphaIndex() {
        return prefs.getInt(KEY_ALPHA_INDEX, currentAlphaIndex);
    }

    public boolean isExited() {
        return prefs.getBoolean(KEY_EXIT, exited);
    }

    public boolean isFirstLaunch() {
        return prefs.getBoolean(KEY_FIRST_LAUNCH, firstLaunch);
    }

    public boolean isShowIndicator() {
        return prefs.getBoolean(KEY_INDICATOR, showIndicator);
    }

    public long getLastStoreOpenTime() {
        return prefs.getLong(KEY_LAST_STORE_OPEN, lastStoreOpenTime);
    }

    public int getLastViewPageNum() {
        return prefs.getInt(KEY_LAST_VIEW_PAGE, lastViewPageNum);
    }

    public boolean isModuleConfigEnabled() {
        return prefs.getBoolean(KEY_MODULE_CONFIG, moduleConfigEnabled);
    }

    public boolean isOutsideEea() {
        return prefs.getBoolean(KEY_OUTSIDE_EEA, outsideEea);
    }

    public int getRewardedPoints() {
        return prefs.getInt(KEY_REWARDED_POINTS, rewardedPoints);
    }

    /**
     * Overwrites each persisted static with its stored value, falling back to the field's current
     * value for missing keys. Code that reads the statics sees stored values only after this runs.
     */
    public void loadPreferences() {
        firstLaunch = this.isFirstLaunch();
        askRate = this.isAskRate();
        askSpecial = this.isAskSpecial();
        exited = this.isExited();
        showIndicator = this.isShowIndicator();
        autoStart = this.isAutoStart();
        currentAlphaIndex = this.getCurrentAlphaIndex();
        moduleConfigEnabled = this.isModuleConfigEnabled();
        lastViewPageNum = this.getLastViewPageNum();
        lastStoreOpenTime = this.getLastStoreOpenTime();
        rewardedPoints = this.getRewardedPoints();
        outsideEea = this.isOutsideEea();
        birthdateTimestamp = this.getBirthdateTimestamp();
        removeAdPurchased = this.isRemoveAdPurchased();
        fullAppPurchased = this.isFullAppPurchased();

        // Locale flags are recomputed on every load from the current configuration and are never
        // stored.
        detectLocaleFlags(appContext);

        //For first launch only
        if (firstLaunch) {
            // Seeds the default profile before the flag is cleared and persisted. If the sequence
            // repeats, ensureDefaultProfile adds no second row while the table is non-empty.
            ensureDefaultProfile();

            //update first launch status
            AppPrefs.getInstance(appContext).setFirstLaunch(false);
        }
    }

}
