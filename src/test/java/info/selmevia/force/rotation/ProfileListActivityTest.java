/*
 * Tests ProfileListActivity, the list of per-app orientation records. install registers fake
 * launchable apps with the shadow package manager, while store and stored write and read records
 * through AppsDatabaseHelper, each opening and closing its own helper. Every click or open idles
 * the main looper afterwards, so dialogs, database writes and list refreshes settle before the
 * asserts run. Rows are found by their visible text rather than by position, using texts, which
 * walks a row's view tree. setUp resets the shared statics plus the GDPR flow flag, so no test
 * sees another's purchases, mode flags or consent progress.
 */
package info.selmevia.force.rotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;


import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ProfileListActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ScreenState.reset();
        // ScreenState.reset leaves this flag alone, so it is cleared here as well.
        GdprConsentManager.gdprFlowStarted = false;
    }

    /**
     * Each activity name becomes a component pkg.name with a MAIN/LAUNCHER filter. For example,
     * install("com.example.zeta", "zeta", "Main", "Second") gives one package two launcher
     * activities.
     */
    private void install(String pkg, String label, String... activities) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // A non-localized label is returned as-is by the package manager and becomes the title the
        // add dialog shows.
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        for (String a : activities) {
            ComponentName c = new ComponentName(pkg, pkg + "." + a);
            pm.addActivityIfNotPresent(c);
            pm.addIntentFilterForActivity(c, launcher);
        }
    }

    /**
     * Inserts an enabled record with the given orientation number straight into the database,
     * bypassing the UI, and returns the new row id.
     */
    private long store(String pkg, long orientation) {
        AppRecord r = new AppRecord();
        r.setPackageName(pkg);
        r.setOrientationNum(orientation);
        r.setEnableNum(1L);
        AppsDatabaseHelper db = new AppsDatabaseHelper(app);
        long id = db.insertApp(r);
        db.close();
        return id;
    }

    /**
     * Returns the record for a package; tests treat null as "no record stored".
     */
    private AppRecord stored(String pkg) {
        AppsDatabaseHelper db = new AppsDatabaseHelper(app);
        AppRecord r = db.getAppByPackage(pkg);
        db.close();
        return r;
    }

    private ProfileListActivity open() {
        // setup() runs create, start and resume. The idle afterwards lets anything the activity
        // posted during them run.
        ProfileListActivity activity = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks depth-first and keeps only VISIBLE TextViews, Buttons included since they are
     * TextViews. GONE or INVISIBLE text is skipped, so a row is matched only by what the user
     * would see.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Builds one list per adapter position; it is used for whole-list asserts and for the failure
     * messages below.
     */
    private static List<List<String>> rows(ListView lv) {
        List<List<String>> out = new ArrayList<>();
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            out.add(texts(a.getView(i, null, lv)));
        }
        return out;
    }

    /**
     * Returns the first row whose visible texts include the given string. If none does, it fails
     * and lists every row.
     */
    private static View row(ListView lv, String text) {
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, lv);
            if (texts(v).contains(text)) {
                return v;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(lv));
    }

    /**
     * Clicks through the ListView with the row's position and adapter id, as a user tap would,
     * then idles so the click's dialogs and writes finish.
     */
    private static void clickRow(ListView lv, String text) {
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, lv);
            if (texts(v).contains(text)) {
                lv.performItemClick(v, i, a.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(lv));
    }

    private static ListView profiles(ProfileListActivity a) {
        return a.findViewById(R.id.lvApps);
    }

    private static void click(ProfileListActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * The add dialog is a DialogFragment tagged "dialog"; null means it was never shown on this
     * activity.
     */
    private static AlertDialog addDialog(ProfileListActivity a) {
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    /**
     * This is the most recent dialog shown anywhere, even if it has since been dismissed.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void closingTheListUnregistersItsRotationObserver() {
        Uri rotation = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
        org.robolectric.android.controller.ActivityController<ProfileListActivity> c =
                Robolectric.buildActivity(ProfileListActivity.class).setup();
        // While the activity lives, exactly one observer watches the auto-rotate setting. destroy
        // must take it away again.
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(rotation).size());
        c.destroy();
        assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(rotation).size());
    }

    @Test
    public void addingAnAppStoresItAndItsPickedOrientation() {
        install("com.example.maps", "Maps", "Main");
        ProfileListActivity activity = open();
        // The first row is the default profile. Its subtitle reflects auto-rotate being off, which
        // is the setting Robolectric starts with here.
        assertEquals(List.of(List.of("All other apps", "Follows the system: auto-rotate is off")),
                rows(profiles(activity)).subList(0, 1));

        click(activity, R.id.btnAddMode);
        clickRow(addDialog(activity).getListView(), "Maps");

        AppRecord maps = stored("com.example.maps");
        // Picking an app stores it right away with orientation 0, before any orientation is
        // chosen.
        assertEquals(0, maps.orientationNum);
        AlertDialog picker = latest();
        assertEquals("Maps", ((TextView) picker.findViewById(R.id.tvAppName)).getText().toString());
        clickRow(picker.findViewById(R.id.lvOrientation), "Landscape");

        assertFalse(picker.isShowing());
        // Picking "Landscape" stores orientation number 4 and closes the picker.
        assertEquals(4, stored("com.example.maps").orientationNum);
        assertTrue(texts(row(profiles(activity), "Maps")).contains("Landscape"));
        // The adding flag is cleared once the picker has finished.
        assertFalse(activity.adding);
    }

    @Test
    public void addDialogListsEachUnstoredLaunchableAppOnceByTitle() {
        // zeta gets two launcher activities to check that it is still listed once, and it is
        // installed first to check that the dialog does not keep install order.
        install("com.example.zeta", "zeta", "Main", "Second");
        install("com.example.alpha", "Alpha", "Main");
        install("com.example.mail", "Mail", "Main");
        // Mail is already stored, so the dialog must leave it out.
        store("com.example.mail", 1);
        ProfileListActivity activity = open();

        click(activity, R.id.btnAddMode);
        List<String> titles = new ArrayList<>();
        for (List<String> r : rows(addDialog(activity).getListView())) {
            titles.add(r.get(0));
        }
        assertFalse(titles.contains("Mail"));
        assertEquals(1, titles.stream().filter("zeta"::equals).count());
        assertTrue(titles.indexOf("Alpha") < titles.indexOf("zeta"));

        addDialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling clears the adding flag and stores nothing, and a second tap opens the dialog
        // again, so the screen is not left stuck.
        assertFalse(activity.adding);
        assertNull(stored("com.example.alpha"));
        click(activity, R.id.btnAddMode);
        assertNotNull(addDialog(activity));
    }

    @Test
    public void fifthRecordShowsUpgradePromptUntilPurchased() {
        ProfileListActivity activity = open();
        TextView quota = activity.findViewById(R.id.tvFreeQuota);
        // The quota text is shown while neither purchase flag is set.
        assertEquals("Free version: up to 3 apps. Buy the full version for more.", quota.getText().toString());
        for (int i = 1; i <= 3; i++) {
            // Records are stored after the activity has opened, so the limit must be checked at
            // tap time rather than at load.
            store("com.example.app" + i, 0);
        }

        click(activity, R.id.btnAddMode);
        // With three stored records the add dialog still opens.
        AlertDialog add = addDialog(activity);
        assertNotNull(add);
        add.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        store("com.example.app4", 0);
        click(activity, R.id.btnAddMode);
        // With a fourth record, the tap shows the upgrade prompt in place of the add dialog and
        // does not leave adding set.
        assertNull(addDialog(activity));
        AlertDialog upgrade = latest();
        assertEquals(activity.getString(R.string.upgrade_unlock_record_limit), message(upgrade));
        assertFalse(activity.adding);
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(UpgradeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Setting removeAdPurchased alone is enough to lift the record limit.
        AppPrefs.removeAdPurchased = true;
        click(activity, R.id.btnAddMode);
        assertNotNull(addDialog(activity));
    }

    @Test
    public void fullPurchaseHidesTheQuota() {
        // The full-app flag is saved before the activity opens, so it is read during setup.
        AppPrefs.saveBoolean(app, AppPrefs.KEY_FULL_APP, true);
        ProfileListActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.tvFreeQuota).getVisibility());
    }

    @Test
    public void deleteModeDeletesConfirmedAppsButNeverTheDefault() {
        install("com.example.maps", "Maps", "Main");
        store(AppPrefs.DEFAULT_PROFILE, 0);
        store("com.example.maps", 5);
        ProfileListActivity activity = open();

        click(activity, R.id.btnDeleteMode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnOkMode).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnAddMode).getVisibility());
        // In delete mode the default row shows its delete button but keeps it disabled, so the
        // default record cannot be removed.
        View defaultDelete = row(profiles(activity), "All other apps").findViewById(R.id.btnDelete);
        assertEquals(View.VISIBLE, defaultDelete.getVisibility());
        assertFalse(defaultDelete.isEnabled());

        row(profiles(activity), "Maps").findViewById(R.id.btnDelete).performClick();
        idle();
        AlertDialog confirm = latest();
        assertEquals("Remove the orientation setting of this app?\n\nMaps", message(confirm));
        // Declining the confirmation leaves the record in the database.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(stored("com.example.maps"));

        row(profiles(activity), "Maps").findViewById(R.id.btnDelete).performClick();
        idle();
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(stored("com.example.maps"));
        // After the delete, the adapter is expected to hold two entries.
        assertEquals(1, profiles(activity).getAdapter().getCount() - 1);

        clickRow(profiles(activity), "All other apps");
        clickRow(latest().findViewById(R.id.lvOrientation), "Landscape");
        // In delete mode, picking an orientation on the default row still opens the picker but
        // leaves its stored orientation at 0.
        assertEquals(0, stored(AppPrefs.DEFAULT_PROFILE).orientationNum);

        click(activity, R.id.btnOkMode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnAddMode).getVisibility());
        // OK leaves delete mode, brings back the add button and hides the delete buttons again.
        assertEquals(View.GONE, row(profiles(activity), "All other apps").findViewById(R.id.btnDelete).getVisibility());
    }

    @Test
    public void indicatorOffGreysRowsAndIgnoresAddAndDelete() {
        // The indicator preference is saved before opening. With it off, rows are greyed, and both
        // the add and delete taps are ignored.
        AppPrefs.saveBoolean(app, AppPrefs.KEY_INDICATOR, false);
        ProfileListActivity activity = open();

        assertEquals(Color.GRAY, ((TextView) row(profiles(activity), "All other apps")
                .findViewById(R.id.tvAppName)).getCurrentTextColor());
        click(activity, R.id.btnAddMode);
        assertNull(addDialog(activity));
        click(activity, R.id.btnDeleteMode);
        assertEquals(View.GONE, activity.findViewById(R.id.btnOkMode).getVisibility());
    }
}
