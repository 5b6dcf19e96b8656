package info.selmevia.force.rotation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PauseReceiver extends BroadcastReceiver 
{
	/**
	 * When enabling, the overlay is rebuilt and monitoring switched off first. The last call then
	 * sets monitoring from AppPrefs.showIndicator as read after the store above.
	 */
	public void setEnabled(Context context, boolean enabled)
	{
		AppPrefs.getInstance(context).setShowIndicator(enabled);
    	
    	BGService service = BGService.instance;
        if (service != null && enabled)
        {
        	service.recreateOverlay();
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
    	
        setEnabled(context, false);

        BGService.showServiceNotification(context);           
    }

}
