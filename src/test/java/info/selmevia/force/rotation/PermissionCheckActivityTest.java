/*
 * Drives PermissionCheckActivity under Robolectric. Shadows set the overlay and usage-access
 * grants, and the tests read back list rows, button states and started intents. Every test starts
 * with neither grant and an empty notification-listener setting. Tests that change a grant
 * mid-test replay pause and resume through the controller, because they expect the screen to check
 * the grants again on resume. The row, text and icon helpers reach rows through the adapter past
 * the header, so row index 0 is always the first permission.
 */
package info.selmevia.force.rotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;



@RunWith(RobolectricTestRunner.class)
public class PermissionCheckActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Consent is not part of this screen's job: with ageCheckDone false, checkConsent returns at once.
        ScreenState.reset();
        // Drains the main looper so that nothing queued before the test can run during it.
        shadowOf(Looper.getMainLooper()).idle();
        // The settings-screen pollers would run for minutes; their tasks are dropped.
        ShadowPausedAsyncTask.overrideExecutor(r -> { });
        // Both grants start denied. Tests that need a grant call grant again, before building the
        // activity if the grant must be seen at creation.
        grant(false, false);
        // NotificationManagerCompat keeps the last listener list it read until the setting changes.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
    }

    /**
     * Overlay permission goes through ShadowSettings. Usage access is an app-op mode for this uid
     * and package, where MODE_IGNORED is an explicit denial.
     */
    private void grant(boolean overlay, boolean usage) {
        ShadowSettings.setCanDrawOverlays(overlay);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                usage ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /**
     * Adapter positions count the header views, so the header count is added. Passing null as the
     * view to reuse makes the adapter build the row from its current data.
     */
    private static View row(ListView list, int index) {
        return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so rows are
        // compared against R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void missingPermissionsListedThenGoOpensMainOnceGranted() {
        ActivityController<PermissionCheckActivity> c = Robolectric.buildActivity(PermissionCheckActivity.class).setup();
        PermissionCheckActivity a = c.get();
        ListView list = a.findViewById(R.id.lvPermission);
        Button go = a.findViewById(R.id.btnGoMainActivity);

        assertFalse(a.isFinishing());
        // Header and footer are subtracted, which leaves two rows: overlay and usage access.
        // Notification access is absent because it is not granted.
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        View overlay = row(list, 0);
        assertEquals("1", text(overlay, R.id.tvNumber));
        assertEquals(a.getString(R.string.draw_overlay), text(overlay, R.id.tvTitle));
        assertEquals(a.getString(R.string.required), text(overlay, R.id.tvDescription2));
        // A denied row shows the "next" icon. A granted row switches to the "ok" icon.
        assertEquals(R.drawable.ic_permission_check_next, icon(overlay));
        assertEquals(a.getString(R.string.usage_access), text(row(list, 1), R.id.tvTitle));
        assertFalse(go.isEnabled());
        assertTrue(((Button) a.findViewById(R.id.btnCancel)).isEnabled());

        grant(true, false);
        // The grant change is only expected to show after a pause and resume.
        c.pause().resume();
        // Overlay alone does not enable the button; every required permission must be granted.
        assertFalse(go.isEnabled());
        assertEquals(R.drawable.ic_permission_check_ok, icon(row(list, 0)));
        // Once a row is granted, its "required" label is hidden.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.tvDescription2).getVisibility());
        assertEquals(R.drawable.ic_permission_check_next, icon(row(list, 1)));

        grant(true, true);
        c.pause().resume();
        assertTrue(go.isEnabled());
        assertEquals(R.drawable.ic_permission_check_ok, icon(row(list, 1)));

        go.performClick();
        // Go is expected to start BGService, then MainActivity, and then finish this screen.
        assertEquals(BGService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void rowTapOpensItsSettingsScreen() {
        ActivityController<PermissionCheckActivity> c = Robolectric.buildActivity(PermissionCheckActivity.class).setup();
        PermissionCheckActivity a = c.get();
        ListView list = a.findViewById(R.id.lvPermission);
        int h = list.getHeaderViewsCount();

        // Position h is the first permission row. The id argument is only passed along to the
        // listener.
        list.performItemClick(row(list, 0), h, 0);
        Intent overlay = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay settings screen is aimed at this package through a package: URI.
        assertEquals("package:" + a.getPackageName(), overlay.getDataString());

        list.performItemClick(row(list, 1), h + 1, 1);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // Back from the overlay screen without the grant: the row warns to restart.
        c.pause().resume();
        assertEquals(a.getString(R.string.restart_overlay_warning), text(row(list, 0), R.id.tvDescription2));

        // A granted overlay row opens nothing; the header opens nothing either.
        grant(true, false);
        list.performItemClick(row(list, 0), h, 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // getNextStartedActivity removes what it returns. The two intents were already taken at
        // 116 and 121, so null here proves that neither click at 129 or 130 started anything.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void allGrantedSkipsToMain() {
        // Both grants are set before the activity is built, so it must finish during setup itself.
        grant(true, true);
        PermissionCheckActivity a = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationAccessIsListedOnlyOnceGranted() {
        grant(false, true);
        // The secure setting holds package/class component names. This line marks NLService as an
        // enabled listener.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NLService.class.getName());
        PermissionCheckActivity a = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        ListView list = a.findViewById(R.id.lvPermission);
        // Index 2 is the third permission row, numbered "3", which exists only because the
        // listener is enabled.
        View n = row(list, 2);
        assertEquals("3", text(n, R.id.tvNumber));
        assertEquals(a.getString(R.string.notification_access), text(n, R.id.tvTitle));
        assertEquals(a.getString(R.string.optional_recommended), text(n, R.id.tvDescription2));
        assertEquals(R.drawable.ic_permission_check_ok, icon(n));
        // Overlay is still denied, and optional notification access cannot enable the button.
        assertFalse(((Button) a.findViewById(R.id.btnGoMainActivity)).isEnabled());
    }
}
