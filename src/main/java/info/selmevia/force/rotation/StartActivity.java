/*
 * Acts as a launcher with no screen of its own. onCreate clears the stored exit flag, then starts
 * BGService if canStartService passes, or opens PermissionCheckActivity if it does not, and
 * finishes at once.
 */
package info.selmevia.force.rotation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.safedk.android.utils.Logger;

public class StartActivity extends Activity {
	private SharedPreferences prefs;
	public static boolean isStarted = false;
	
	/**
	 * Returns true without any check for a null context or below Android 5. Otherwise it requires
	 * overlay and usage-stats access, and from Android O on also an enabled notification listener.
	 * Any exception thrown during the checks yields false.
	 */
	public static boolean canStartService(Context mainActivityContext) {
		try {
			if (mainActivityContext == null) {
				return true;
			}
			
			if (!AppUtils.isAndroid5OrAbove()) {
				return true;
			}
			
			boolean isOverlayPermissionOK = AppUtils.canDrawOverlays(mainActivityContext);
			
			// The listener state is read on every version but only counts on Android O and later.
			boolean isNotifyPermissionOK = NLService.isNotificationListenerEnabled(mainActivityContext);
			
			boolean isUsagePermissionOK = AppUtils.hasUsageStatsPermission(mainActivityContext);
			
			if (!isOverlayPermissionOK) {
				return false;
			} else if(!isUsagePermissionOK) {
				return false;
			} else if (AppUtils.isAndroidOAtLeast() && !isNotifyPermissionOK) {
				return false;
			}
			
			return true;
		} catch(Exception e) {}
		return false;
	}
	
	private void launchService() {
		// Static, so any class in the process can see that a launch was attempted.
		isStarted = true;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("sp_exit", false);
		// commit writes synchronously, so "sp_exit" is already false in storage when the service
		// or permission screen is started below.
		editor.commit();
		
		if (canStartService(this)) {
			Intent svc = new Intent();
			svc.putExtra("startbyuser", true);
			svc.setClass(this, BGService.class);
			BGService.startServiceCompat(this, svc);	
		} else {
			Intent intent = new Intent();
			intent.setClass(this, PermissionCheckActivity.class);
			
			StartActivity.startActivitySafely(StartActivity.this, intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		launchService();
		
		// Finishing right after the launch request keeps this activity from ever staying on screen
		// or on the back stack.
		finish();
	}
	
	/**
	 * Logs a fixed trace line, then starts the intent. A null intent is silently ignored, but the
	 * context must be non-null.
	 */
	public static void startActivitySafely(Context mainActivityContext, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		
		mainActivityContext.startActivity(intent);
	}
}
