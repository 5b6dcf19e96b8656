/*
 * Polls for the permission to draw over other apps and, once it is granted, starts BGService and
 * stops itself. onCreate stores the static context and publishes the service in
 * App.permissionService. On Android 6 and above, if the permission is still missing, startLoop
 * runs a worker thread that posts MSG_CHECK to a main-looper handler every 1.5 seconds. When the
 * handler sees the permission, it cancels the overlay notification, starts BGService and sets
 * stopRequested. The loop then exits and posts MSG_STOP, so the handler calls stopSelf through
 * App.permissionService. On Android O and above, start never launches the service.
 */
package info.selmevia.force.rotation;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class PermissionService6 extends Service
{
	public static Context appContext;
	protected static final int MSG_CHECK = 0;
	protected static final int MSG_STOP = 1;
	/**
	 * Written by the handler on the main thread and read by the worker thread, so it is volatile;
	 * once true, the next pass of the loop ends it.
	 */
	private static volatile boolean stopRequested = false;
	private static Thread workerThread;

	public static Handler handler = new Handler(Looper.getMainLooper())
	{
		private void checkAndStartService()
		{
			if (appContext != null)
			{
				if (AppUtils.canDrawOverlays(appContext))
				{
					BGService.cancelOverlayNotification(appContext);
					Intent intent = new Intent();
					intent.setClass(appContext, BGService.class);
					BGService.startServiceCompat(appContext, intent);
					// Stops further polling; the worker's final MSG_STOP then stops this service.
					stopRequested = true;
				}
			}
		}

		private void stopService()
		{
			if (App.permissionService != null)
			{
				// Goes through the static reference set in onCreate, so it stops whichever
				// instance registered last.
				App.permissionService.stopSelf();
			}
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch (msg.what)
			{
				case MSG_CHECK:
				{
					checkAndStartService();
					break;
				}
				case MSG_STOP:
				{
					stopService();
					break;
				}
			}
		}
	};

	public static void start(Context ctx)
	{
		try
		{
			Intent intent = new Intent();
			intent.setClass(ctx, PermissionService6.class);
			// On O and above no start call is made, so this method has no effect there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				/* not support for Android O and above */
			}
			else
			{
				ctx.startService(intent);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private void startLoop()
	{
		// An interrupt ends the earlier loop without MSG_STOP; a loop that sees stopRequested posts it.
		stopLoop();

		workerThread = new Thread(new Runnable() {
			@Override
			public void run()
			{
				while (!stopRequested)
				{
					handler.sendEmptyMessage(MSG_CHECK);

					try
					{
						// The check runs on the main thread through the handler; this thread only
						// paces the checks at 1.5-second intervals.
						Thread.sleep(1500);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
						return;
					}
				}
				handler.sendEmptyMessage(MSG_STOP);
			}
		});

		workerThread.start();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		appContext = this;
		// Reset so that a re-created service polls again after an earlier run set the flag.
		stopRequested = false;

		App.permissionService = this;

		Log.d("force_orientation", "Permission Service 6 started");

		if (AppUtils.isAndroid6OrAbove())
		{
			if (!AppUtils.canDrawOverlays(appContext))
			{
				startLoop();
			}
			else
			{
				// The permission is already granted, so there is nothing to wait for.
				stopSelf();
			}
		}
		else
		{
			stopSelf();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Asks the system to re-create the service if it is killed; onCreate then decides again
		// whether polling is needed.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Interrupts the sleeping worker, which returns without posting MSG_STOP.
		stopLoop();

		Log.d("force_orientation", "stop permissionService6");
	}

	public static void stopLoop()
	{
		try
		{
			if (workerThread != null)
			{
				workerThread.interrupt();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
