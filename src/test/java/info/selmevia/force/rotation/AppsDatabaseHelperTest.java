/*
 * Tests AppsDatabaseHelper's store of per-package AppRecord profiles: insert, lookup by id and by
 * package, update, delete and count. It also covers ids that do not exist and the default profile
 * that AppPrefs.loadPreferences adds on first launch.
 */
package info.selmevia.force.rotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsDatabaseHelperTest {

    private Application app;
    private AppsDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reset runs before the helper opens the database, and the tests expect zero rows at
        // start.
        ScreenState.reset();
        db = new AppsDatabaseHelper(app);
    }

    /**
     * Fills every column with fixed values so an insert never meets a null; only the package and
     * the orientation vary.
     */
    private static AppRecord record(String pkg, long orientation) {
        AppRecord r = new AppRecord();
        r.setPackageName(pkg);
        r.setOrientationNum(orientation);
        r.setEnableNum(1L);
        r.setTag1("a");
        r.setTag2("b");
        r.setTag3("c");
        r.setXml("<x/>");
        return r;
    }

    @Test
    public void storesReadsUpdatesAndDeletesAProfile() {
        long id = db.insertApp(record("com.example.maps", 4));
        db.insertApp(record("com.example.mail", 1));
        assertEquals(2, db.getAppCount());

        // insertApp returns a long while lookups take an int id, hence the casts.
        AppRecord byId = db.getAppById((int) id);
        assertEquals("com.example.maps", byId.packageName);
        assertEquals(4, byId.orientationNum);
        assertEquals("<x/>", byId.getXml());

        AppRecord byPackage = db.getAppByPackage("com.example.maps");
        assertEquals(id, byPackage.id);
        byPackage.setOrientationNum(6);
        // updateApp returns the number of rows changed, one here.
        assertEquals(1, db.updateApp(byPackage));
        AppRecord updated = db.getAppById((int) id);
        assertEquals(6, updated.orientationNum);
        // An update keeps the creation date it had.
        assertEquals(byId.getCreateDate(), updated.getCreateDate());
        // The other package's row stays untouched.
        assertEquals(1, db.getAppByPackage("com.example.mail").orientationNum);

        db.deleteApp(updated);
        assertEquals(1, db.getAppCount());
        assertNull(db.getAppById((int) id));
        assertNull(db.getAppByPackage("com.example.maps"));
        assertEquals("com.example.mail", db.getAllApps().get(0).packageName);
    }

    @Test
    public void absentRowsAndIdsChangeNothing() {
        assertEquals(0, db.getAppCount());
        assertEquals(0, db.getAllApps().size());

        AppRecord given = record("com.example.maps", 2);
        // Insert ignores an id set on the record and the database assigns its own, so 77 finds
        // nothing.
        given.setId(77);
        long id = db.insertApp(given);
        assertNull(db.getAppById(77));
        assertEquals(id, db.getAllApps().get(0).id);

        AppRecord ghost = record("com.example.ghost", 3);
        ghost.setId(999);
        // Updating a missing id changes 0 rows, and deleting it removes nothing.
        assertEquals(0, db.updateApp(ghost));
        db.deleteApp(ghost);
        assertEquals(1, db.getAppCount());
        assertNull(db.getAppByPackage("com.example.ghost"));
    }

    @Test
    public void firstLaunchAddsTheDefaultProfileOnce() {
        // Calling loadPreferences twice shows the default profile is added only once and that
        // first launch is cleared afterwards.
        AppPrefs.getInstance(app).loadPreferences();
        AppPrefs.getInstance(app).loadPreferences();

        assertEquals(1, db.getAppCount());
        AppRecord def = db.getAppByPackage(AppPrefs.DEFAULT_PROFILE);
        // The default profile starts with orientation 0 and enabled.
        assertEquals(0, def.orientationNum);
        assertEquals(1, def.getEnableNum());
        assertEquals(false, AppPrefs.getInstance(app).isFirstLaunch());
    }

    @Test
    public void firstLaunchKeepsExistingProfilesWithoutDefault() {
        db.insertApp(record("com.example.maps", 4));

        // With a profile already stored, first launch adds no default.
        AppPrefs.getInstance(app).loadPreferences();

        assertEquals(1, db.getAppCount());
        assertNull(db.getAppByPackage(AppPrefs.DEFAULT_PROFILE));
    }
}
