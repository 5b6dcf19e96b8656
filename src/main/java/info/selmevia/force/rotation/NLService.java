/*
 * Watches posted status-bar notifications and, on Android O and later, snoozes two kinds posted by
 * the "android" package for one hour each: those whose channel id starts with the alert-window
 * prefix, and FOREGROUND_SERVICE ones whose extras list at least one foreground app. When the
 * listener connects, the same handling runs over every notification already shown. Static helpers
 * let activities check whether this package is an enabled listener, open the listener settings,
 * restart the component, and poll in the background for access before launching an activity. A
 * successful poll sets the shared accessGranted flag, and serviceContext holds the running service
 * between onCreate and onUnbind.
 */
package info.selmevia.force.rotation;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.safedk.android.utils.Logger;

import java.util.Date;
import java.util.Set;

@SuppressLint("NewApi")
public class NLService extends NotificationListenerService 
{
	/**
	 * 3600000 = 1hr
	 */
	private static final long SNOOZE_DURATION_MS =  1 * 60 * 60 * 1000;  
	/**
	 * Set to true only by the two polling tasks once access is seen; nothing in this class sets it
	 * back to false.
	 */
	public static boolean accessGranted = false;
	/**
	 * Non-null only between onCreate and onUnbind, so static readers must check for null before
	 * use.
	 */
	public static Context serviceContext = null;
	    
	/**
	 * Replays the handling for notifications that were already showing when the listener
	 * connected, because onNotificationPosted only sees new posts. Any exception, including one
	 * thrown mid-loop, ends the whole pass and is printed rather than rethrown.
	 */
	private void processActiveNotifications()
	{
		try 
		{
			StatusBarNotification[] notifications = NLService.this.getActiveNotifications();
		    if (notifications != null)
		    {
		        for (int i=0; i!= notifications.length; i++)
		        {
		        	handleNotification(notifications[i]);
		        }
		    }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches by substring, so any enabled listener package whose name contains this app's package
	 * name counts, not only an exact match. The loop keeps going after a hit, which does not
	 * change the result. A null context returns false without querying the system.
	 */
	public static boolean isNotificationListenerEnabled(Context context) 
	{
		boolean enabled = false;
		if (context != null)
		{
	        Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(context);
	
	        for (String pkgName : packageNames)
	        {
	            if (pkgName.contains(context.getPackageName()))
	            {
	            	// found
	                enabled = true;
	            }
	        }
		}
		
		return enabled;
    }

	/**
	 * handle statusBar Notification
	 * @param sbn
	 */
	private void handleNotification(StatusBarNotification sbn) 
	{
		try 
		{
			// Below O nothing happens. Every notification from the "android" package goes to the
			// snooze check and is then recorded, whether or not the snooze filter matched, so each
			// system notification moves the trial start date to now.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
			{
				Notification n = sbn.getNotification();
				String packageName = sbn.getPackageName();
				if (n != null && packageName != null)
				{
					if (sbn.getPackageName().equals("android"))
					{
						snoozeSystemNotification(sbn);
						recordNotification(n, packageName);
					}
				}			
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
    
    /**
     * Logs the package, and on O and later the channel id as well, then marks TrialState active
     * with the current time as its start. Callers reach this once per system notification, so the
     * date follows the latest one seen.
     */
    private void recordNotification(Notification n, String packageName)
	{
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
	    	Log.d("force_orientation", "*** NLService: raiseNotification: " + packageName + " - " + n.getChannelId());    		
    	else	    		
	    	Log.d("force_orientation", "*** NLService: raiseNotification: " + packageName);
    	
    	TrialState.trialActive = true;
       	TrialState.trialStartDate = new Date();
	}
	
    /**
     * restart the notification listener by disabling and re-enabling its component (Android O and later)
     * @param ctx
     */
    public static void restartNotificationService(Context ctx)
    {
    	try
    	{
	    	// Below O the method does nothing at all.
	    	if (!AppUtils.isAndroidOAtLeast())
	    	{
	    		return;
	    	}
	    			
	    	if (ctx != null)
	    	{
		    	Log.d("force_orientation", "*** NLService restartNotificationService4Android8() called");
		    	 ComponentName componentName = new ComponentName(ctx, NLService.class);
		    	PackageManager pm = ctx.getPackageManager();
		    	// Disable must come before enable so the component ends up enabled. DONT_KILL_APP
		    	// keeps this process alive through both changes. Both Exception and Error are
		    	// caught, so a failure never reaches the caller.
		    	pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		    	pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);    	
	    	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	catch (Error e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * open notification permission list
     * @param activityContext
     */
    public static void openNotificationListenerSettings(Context activityContext) 
    {
    	// Without FLAG_ACTIVITY_NEW_TASK, starting from a non-activity context fails. Callers
    	// should therefore pass an activity, as the parameter name says.
    	if (activityContext != null)
    		startActivitySafely(activityContext, new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }
    
    /**
     * Repeats the null and "android" package checks so that it filters correctly when called on
     * its own. Any channel id that begins with the alert-window prefix matches. FOREGROUND_SERVICE
     * notifications are snoozed only when the string array under "android.foregroundApps" has at
     * least one entry; a missing key leaves them shown.
     */
    private void snoozeSystemNotification(StatusBarNotification sbn)
	{
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (sbn == null)
				return;
			
			Notification notification = sbn.getNotification();
			String packageName = sbn.getPackageName();
			
			if (notification == null || !packageName.equals("android"))
				return;

			String channelId = notification.getChannelId();
			if (channelId == null)
				return;
			
			if (channelId.startsWith("com.android.server.wm.AlertWindowNotification")) 
			{
				snoozeNotification(sbn.getKey(), SNOOZE_DURATION_MS);
				
				Log.d("force_orientation", "*** NLService: Snooze notification - " + packageName);					
			}
			else if (channelId.equals("FOREGROUND_SERVICE")) 
			{
				if (notification.extras != null)
				{
					if(notification.extras.containsKey("android.foregroundApps"))
					{
						String[] foregroundApps = notification.extras.getStringArray("android.foregroundApps");
					        
						if(foregroundApps.length > 0)
						{
						    snoozeNotification(sbn.getKey(), SNOOZE_DURATION_MS);
						    
						    Log.d("force_orientation", "*** NLService: Snooze notification - " + packageName);
						}
					}
				}
			}	
		}	
    }
	
    /**
     * Polls isNotificationListenerEnabled off the main thread every 800 ms so the user can switch
     * access on in settings in the meantime. The loop allows up to 181 failed checks, about 145
     * seconds of sleeping, before it gives up. On success, onPostExecute runs on the main thread,
     * sets accessGranted and brings MainActivity forward. NEW_TASK lets a non-activity context
     * start it, and CLEAR_TOP drops any activities above an existing MainActivity. A timeout or an
     * interrupted sleep starts nothing.
     */
    public static void showMainActivityWhenConnected(final Context context) 
    {
    	if(context != null)
	    {
			//after jump to settings, and then go back, show the app again
	    	try 
	    	{
				new AsyncTask<Integer, Void, Void>() 
				{	
					// Written in doInBackground and read in onPostExecute. AsyncTask runs the
					// latter after the former finishes, so it sees the last check's result.
					public boolean hasAccess = false;
					public int attempts = 0;
					
					@Override
					protected void onPreExecute() 
					{
						super.onPreExecute();
					}
					
					@Override
					protected Void doInBackground(Integer... params) 
					{
						boolean active = true;
						while (active)
						{	
							try
							{
								if (!(hasAccess = isNotificationListenerEnabled(context)))
								{
									Thread.sleep(800);
									// Example: with attempts at 180, the next failed check sleeps,
									// raises attempts to 181 and ends the loop with hasAccess
									// still false.
									if(++attempts > 180) {
										active = false;
									}
								} else
									active = false;
							}
							catch (Exception e)
							{
								e.printStackTrace();
								// Leaves the loop with hasAccess as set by the last check, so
								// onPostExecute starts nothing.
								break;
							}
						} //while
						return null;
					}				
					
					@Override
					protected void onPostExecute(Void v)
					{
						super.onPostExecute(v);
						try {
						if (hasAccess)
						{
							NLService.accessGranted = true;

							if (context != null)
							{
								Intent intent = new Intent();
								intent.setClass(context, MainActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivitySafely(context, intent);								
							}
							
							System.gc();
						}
						} catch (Exception e) {
							e.printStackTrace();
							Log.d("force_orientation", "***** Cannot show MainActivity (i)... " + e.getMessage());
						}
					}					
				}.execute(0);	    		
	    	} 
	    	catch (Exception e) 
	    	{
	    		e.printStackTrace();
	    		Log.d("force_orientation", "*** Cannot show MainActivity... " + e.getMessage());
			}
	    }    			
    }

    /**
     * Uses the same 800 ms polling with a 181-check limit as showMainActivityWhenConnected. On
     * success it returns to PermissionCheckActivity rather than MainActivity, so that screen can
     * redraw with the new grant.
     */
    public static void showPermissionCheckWhenConnected(final Context context) 
    {
    	if(context != null)
	    {
			//after jump to settings, and then go back, show the app again
	    	try 
	    	{
				new AsyncTask<Integer, Void, Void>() 
				{	
					public boolean hasAccess = false;
					public int attempts = 0;
					
					@Override
					protected void onPreExecute() 
					{
						super.onPreExecute();
					}
					
					@Override
					protected Void doInBackground(Integer... params) 
					{
						boolean active = true;
						while (active)
						{	
							try
							{
								if (!(hasAccess = isNotificationListenerEnabled(context)))
								{
									Thread.sleep(800);
									if(++attempts > 180) {
										active = false;
									}
								} else
									active = false;
							}
							catch (Exception e)
							{
								e.printStackTrace();
								break;
							}
						} //while
						return null;
					}				
					
					@Override
					protected void onPostExecute(Void v)
					{
						super.onPostExecute(v);
						try {
						if (hasAccess)
						{
							NLService.accessGranted = true;

							if (context != null)
							{
								Intent intent = new Intent();
								intent.setClass(context, PermissionCheckActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivitySafely(context, intent);								
							}
							
							System.gc();
						}
						} catch (Exception e) {
							e.printStackTrace();
							Log.d("force_orientation", "***** Cannot show MainActivity (i)... " + e.getMessage());
						}
					}					
				}.execute(0);	    		
	    	} 
	    	catch (Exception e) 
	    	{
	    		e.printStackTrace();
	    		Log.d("force_orientation", "*** Cannot show TrafficIndicatorActivity... " + e.getMessage());
			}
	    }    			
    }
        
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	Log.d("force_orientation", "*** NLService: onCreate");
    	// Publishes this instance for static readers; onUnbind clears it again.
    	NLService.serviceContext = this;
    }
    
    @Override
	public void onListenerConnected() 
    {
		super.onListenerConnected();
		
		// Applies the snooze handling to notifications posted before this listener connected.
		processActiveNotifications();
	}
    
    @Override
	public void onListenerDisconnected() 
    {
		super.onListenerDisconnected();
	}
    
    

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) 
    {
    	// Posts below O are ignored. Posts from packages containing "selmevia" are handled but not
    	// logged.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    	{
    		if (!sbn.getPackageName().contains("selmevia"))
    			Log.d("force_orientation", "*** NLService: onNotificationPosted -  " + sbn.getPackageName());
	        
	        handleNotification(sbn);
    	}
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) 
    {
    	Log.d("force_orientation", "*** NLService: onNotificationRemoved");
    }

    @Override
    public boolean onUnbind(Intent intent) 
    {
    	// Cleared before the superclass call, so readers stop seeing the service as soon as
    	// unbinding starts.
    	NLService.serviceContext = null;
    	Log.d("force_orientation", "*** NLService: onUnbind");
        return super.onUnbind(intent);
    }

	/**
	 * Logs the call, returns without starting anything when intent is null, and otherwise starts
	 * it on the given context. The context is not checked here, so callers guard it themselves.
	 */
	public static void startActivitySafely(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		context.startActivity(intent);
	}
}
