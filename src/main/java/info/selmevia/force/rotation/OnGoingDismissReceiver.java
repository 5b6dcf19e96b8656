/*
 * While BGService is running on Android 14, reloads preferences and, unless the app has exited,
 * reposts the service notification when showIndicator is set.
 */
package info.selmevia.force.rotation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnGoingDismissReceiver extends BroadcastReceiver 
{
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try
		{			
			if(BGService.isRunning && AppUtils.isAndroid14())
			{
				AppPrefs.getInstance(context).loadPreferences();				
				
				if(AppPrefs.exited)
					return;
								
				if(AppPrefs.showIndicator)
				{
					BGService.showServiceNotification(context);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

}
