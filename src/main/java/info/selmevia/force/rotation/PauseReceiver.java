package info.selmevia.force.rotation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PauseReceiver extends BroadcastReceiver 
{
	/**
	 * When pausing, the overlay is rebuilt and monitoring switched off first. The last call then
	 * sets monitoring from AppPrefs.showIndicator as read after the store above.
	 */
	public void setPaused(Context context, boolean isPause)
	{
		AppPrefs.getInstance(context).setShowIndicator(isPause);
    	
    	BGService tis = BGService.instance;
        if (tis != null && isPause)
        {
        	tis.recreateOverlay();
        	BGService.setMonitoringEnabled(false, context); 
        }
          	        
    	BGService.setMonitoringEnabled(AppPrefs.showIndicator, context); 
	}
	
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	if (context == null)
    		return;
    	
    	// if is MainActivity's exit, then don't execute the following
    	if(AppPrefs.exited)
    		return;
    	
    	// Open activities are closed before resuming and re-posting the service notification.
    	AppUtils.finishActivities();
    	
        setPaused(context, false);

        BGService.showServiceNotification(context);           
    }

}
