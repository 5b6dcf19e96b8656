/*
 * Shows a numbered list of the overlay, usage-access and, in some cases, notification-listener
 * grants, and enables the go button once every active (required) entry is granted. Tapping a row
 * opens the matching system settings screen and starts a watcher in BGService or NLService that
 * brings this screen back once the grant appears. Each onResume then recomputes the button state
 * and redraws the rows from live checks. If every entry is already granted when the list is built,
 * the activity starts the monitor service and jumps straight to MainActivity. Cancel marks the app
 * exited, stops the service and ends the process.
 */
package info.selmevia.force.rotation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class PermissionCheckActivity extends ConsentAdActivity 
{
	/**
	 * The same object as this, kept as a field so anonymous listeners can pass an activity
	 * context.
	 */
	public Context activityContext = this;
	private Button cancelButton, goMainButton;
	private Button privacyPolicyButton;
	private View listHeaderView;
	private TextView emptyView;
	private View footerView;
	private ListView listView;
	
	private PermissionAdapter adapter;
	
	/**
	 * Backing list shared by the adapter and both grant checks. It is built once and never
	 * cleared, so a list index maps straight to an entry after the header offset is removed.
	 */
	private List<PrefsData> permissions = new ArrayList<PrefsData>();
	
	private PrefsData usageAccessPermission;
	private PrefsData notificationPermission;
	private PrefsData overlayPermission;
	private PrefsData pendingPermission;
	private static final int REQUEST_CODE = 10;

	private boolean unusedFlag = false;

	/**
	 * Set when the overlay settings screen is opened from here; refreshOverlayWarning acts only
	 * after that.
	 */
	private boolean overlayRequested = false;
	/**
	 * Once true it stays true, and the overlay row then shows the restart warning in place of its
	 * tag.
	 */
	private boolean overlayChanged = false;

	/**
	 * When false, the notification-access row is never added.
	 */
	private boolean showNotificationAccess = true;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		// Preferences are loaded and other tracked activities finished before the list is built.
		// Building the list can already start MainActivity and finish this screen when everything
		// is granted. Edge-to-edge is applied after the content view is set, and the consent check
		// runs last.
		super.onCreate(savedInstanceState);
		
		AppPrefs appPref = AppPrefs.getInstance(this);  
		appPref.loadPreferences();
		
		AppUtils.finishActivities();
						
		this.initLayout();
		EdgeToEdgeHelper.applyEdgeToEdge(this);
		this.initSetup();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
		
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Returning from a settings screen lands here, so the button state and every row's check
		// icon are recomputed from live grant checks.
		this.updateGoButton();
		this.refreshOverlayWarning();
	}
		
	private void exitApp(Context context)
	{
		try
		{		
			//cancel the notification
			if(context != null)
			{
				AppPrefs appPref = AppPrefs.getInstance(context);  
				// Stored before exiting so receivers that check exited return early.
				appPref.setExited(true);						
				// The service is stopped and its notification cancelled before System.exit(-1),
				// since nothing after that call runs. finish is called even when context is null.
				BGService.stopServiceNow(context);
				BGService.cancelNotification(context);
				AppUtils.finishActivities();	
			}
			this.finish();
			System.exit(-1);		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void initLayout()
	{
		this.setContentView(R.layout.activity_permission_check);
		
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_launcher);
		}			
			
		this.bindViews();				
	}
			
	private void initSetup()
	{
		this.checkConsent(this, null, null, null, true, true);
	}
					
	private void startMainActivity()
	{
		try 
		{
			// Starts the monitor service before opening MainActivity, then finishes this screen so
			// Back does not return to it. Both the go button and the automatic path in
			// buildPermissionList lead here.
			BGService.startMonitorService(activityContext);								
			
			Intent intent = new Intent();
			intent.setClass(activityContext, MainActivity.class);				
			startActivitySafely(this, intent);
			
			this.finish();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}				
	}

	private void enableGoButton()
	{
		if (goMainButton != null)
			goMainButton.setEnabled(true);
	}

	private void bindViews()
	{
		// The list is built before the views are looked up. When all grants are present,
		// startMainActivity runs and finishes the activity before the adapter exists, yet the rest
		// of setup still runs on the finishing activity.
		this.buildPermissionList();
		
		privacyPolicyButton = this.findViewById(R.id.btnPrivacyPolicy);
		goMainButton = this.findViewById(R.id.btnGoMainActivity);
		cancelButton = this.findViewById(R.id.btnCancel);
		emptyView = this.findViewById(R.id.emptyView);		
		listView = this.findViewById(R.id.lvPermission);
		listView.setEmptyView(emptyView);
		
		LayoutInflater inflater = LayoutInflater.from(activityContext);
		listHeaderView = inflater.inflate(R.layout.permission_check_row_header, null);
		// The header occupies list position 0, which is why item clicks subtract the header count.
		listView.addHeaderView(listHeaderView);	
		
		footerView = inflater.inflate(R.layout.dummy_footer, null);
		// Added as not selectable, so taps on the footer never reach the item listener.
		listView.addFooterView(footerView, null, false);

		privacyPolicyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{					
					Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(activityContext.getString(R.string.privacy_policy_url)));
					startActivitySafely(activityContext, myWebLink);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				exitApp(PermissionCheckActivity.this);				
			}
		});
		
		goMainButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				startMainActivity();
			}
		});

		adapter = new PermissionAdapter(activityContext, R.layout.permission_list_row);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id)
			{
				try
				{
					// Example: with one header, tapping position 2 gives index 1, the usage-access
					// entry. A tap on the header gives -1, and the exception from get is caught
					// below.
					position -= listView.getHeaderViewsCount();

					PrefsData permission = permissions.get(position);

					if (permission.key.equals("overlay"))
					{
						// Settings open only while overlay is not granted; tapping a row that is
						// already granted just refreshes the list.
						if (!AppUtils.canDrawOverlays(activityContext))
						{
							// request the overlay-permission (API 23+)
							Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" +
									getPackageName()));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivitySafely(PermissionCheckActivity.this, intent);

							// Lets refreshOverlayWarning detect a return from settings without the
							// grant.
							overlayRequested = true;
							BGService.waitForOverlayThenOpenCheck(getApplicationContext());
						}

					}
					else if (permission.key.equals("notificationAccess"))
					{
						NLService.openNotificationListenerSettings(activityContext);
						// The poller gets the application context, which outlives this screen. On
						// success it brings PermissionCheckActivity back.
						NLService.showPermissionCheckWhenConnected(getApplicationContext());
					}
					else if (permission.key.equals("usageAccess"))
					{
						// open usage access
						Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
						startActivitySafely(PermissionCheckActivity.this, intent);

						BGService.waitForUsageAccessThenOpenCheck(getApplicationContext());	
					}

					// Recomputes the button right away, without waiting for onResume.
					updateGoButton();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		});

	}
	
	/**
	 * Enables the button only when areRequiredGranted passes, so an inactive row such as
	 * notification access never blocks it. It then redraws the rows so their icons match the
	 * current grants.
	 */
	private void updateGoButton()
	{
		
		if (permissions != null)
		{
			if (areRequiredGranted())
				goMainButton.setEnabled(true);
			else
				goMainButton.setEnabled(false);				
		}
		
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs only after an overlay request. If overlay is still not granted on return, it raises the
	 * warning flag; a later grant does not clear it.
	 */
	private void refreshOverlayWarning()
	{
		if (this.overlayRequested)
		{
			if (!AppUtils.canDrawOverlays(this))
			{
				overlayChanged = true;

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

		}

	}

	/**
	 * Builds entries only when the list is empty, so repeated calls keep a single copy. Overlay
	 * and usage access are active (required). The notification entry is inactive and carries a
	 * preview image. It is added when AppUtils reports at least O and not isAndroid10, or whenever
	 * access is already enabled, whatever those version checks say.
	 */
	private void buildPermissionList()
	{
		if (this.permissions.size() == 0)
		{
			// overlay
			overlayPermission = new PrefsData();
			overlayPermission.key = "overlay";
			overlayPermission.title = getString(R.string.draw_overlay);
			overlayPermission.description = getString(R.string.draw_overlay_permission_request);
			overlayPermission.enabled = false;
			overlayPermission.active = true;
			overlayPermission.preview1ResId = 0;
			this.permissions.add(overlayPermission);

			// usage access
			usageAccessPermission = new PrefsData();
			usageAccessPermission.key = "usageAccess";
			usageAccessPermission.title = getString(R.string.usage_access);
			usageAccessPermission.description = getString(R.string.usage_access_desc);
			usageAccessPermission.enabled = false;
			usageAccessPermission.active = true;
			usageAccessPermission.preview1ResId = 0;
			this.permissions.add(usageAccessPermission);
			
			// notification
			if (this.showNotificationAccess)
			{
				boolean hasNotificationAccess = false;
				hasNotificationAccess = NLService.isNotificationListenerEnabled(activityContext);

				if ((AppUtils.isAndroidOAtLeast() && !AppUtils.isAndroid10()) || hasNotificationAccess)
				{
					notificationPermission = new PrefsData();
					notificationPermission.key = "notificationAccess";
					notificationPermission.title = getString(R.string.notification_access);
					notificationPermission.description = getString(R.string.notification_access_desc);
					notificationPermission.enabled = false;
					notificationPermission.active = false;
					// preview1ResId carries a drawable id shown as preview1 in the row; 0 hides it.
					notificationPermission.preview1ResId = R.drawable.hide_notification_preview;
					this.permissions.add(notificationPermission);				
				}
			}
		}
		
		// Checks every entry, active or not, so a notification row without access keeps the user
		// on this screen even though the button may be enabled.
		if(hasAllPermissions())
		{
			// if all permissions are already granted, start main activity
			startMainActivity();						
		}
	}
	
	/**
	 * Checks only active entries; an empty list counts as granted. An unknown key counts as not
	 * granted.
	 */
	private boolean areRequiredGranted()
	{
		if(permissions == null)
			return false;
				
		if(permissions.size() > 0)
		{
			// Stops at the first active entry whose live check fails. Example: with overlay
			// granted but usage access not, it returns false at index 1.
			for(int i=0; i != permissions.size(); i++)
			{
				PrefsData permission = permissions.get(i);
				if(permission.active)
				{
					boolean permissionGranted = false;
					if (permission.key.equals("overlay"))
					{
						permissionGranted = AppUtils.canDrawOverlays(activityContext);
					}
					else if (permission.key.equals("notificationAccess"))
					{
						permissionGranted = NLService.isNotificationListenerEnabled(activityContext);
					}
					else if (permission.key.equals("usageAccess"))
					{
						permissionGranted = AppUtils.hasUsageStatsPermission(activityContext);
					}
					
					if(!permissionGranted)
					{
						// required permission has NOT been granted
						return false;
					}					
				}
			}
		}
		
		// all permissions/empty permission are granted
		return true;
	}
	
	/**
	 * Runs the same live checks as areRequiredGranted but over every entry, whatever its active
	 * flag. This check decides the automatic jump, while areRequiredGranted drives the button. An
	 * empty list passes, a null list fails, and an unknown key fails.
	 */
	private boolean hasAllPermissions()
	{
		if(permissions == null)
			return false;
				
		if(permissions.size() > 0)
		{
			for(int i=0; i != permissions.size(); i++)
			{
				PrefsData permission = permissions.get(i);
				boolean permissionGranted = false;
				if (permission.key.equals("overlay"))
				{
					permissionGranted = AppUtils.canDrawOverlays(activityContext);
				}
				else if (permission.key.equals("notificationAccess"))
				{
					permissionGranted = NLService.isNotificationListenerEnabled(activityContext);
				}
				else if (permission.key.equals("usageAccess"))
				{
					permissionGranted = AppUtils.hasUsageStatsPermission(activityContext);
				}
				
				if(!permissionGranted)
				{
					// permission has NOT been granted
					return false;
				}					
			}
		}
		
		// all permissions/empty permission are granted
		return true;
	}

	/**
	 * getCount and getView read the outer permissions field directly, and every row draw re-runs
	 * the grant checks.
	 */
	class PermissionAdapter extends ArrayAdapter<PrefsData>
	{
		Context 		context; 
		int       		rowLayout; 
	
		public PermissionAdapter(Context context, int rowLayout)
		{
			super(context, rowLayout, PermissionCheckActivity.this.permissions);
			this.context = context; 
			this.rowLayout = rowLayout;
		}
		
		@Override
		public int getCount()
		{
			if(permissions == null)
				return 0;
			
			return permissions.size();
		}	
				
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{	
			ViewHolder vh; 
					
			if(convertView == null)
			{
				convertView = View.inflate(getContext(), rowLayout, null);
				
				vh = new ViewHolder(convertView);
				convertView.setTag(vh);
			}
			else
			{
				vh = (ViewHolder) convertView.getTag();
			}	
			
			PrefsData item = permissions.get(position);
			// Rows are numbered from 1, so index 0 shows "1".
			int realPosition = position+1;
	        String summary = item.description;
	        boolean isChecked = false;
	        
	        vh.numberLabel.setText("" + realPosition);
	        vh.title.setText(item.title);
	        vh.description.setText(item.description);
			if (item.key.equals("overlay"))
			{
				isChecked = AppUtils.canDrawOverlays(context);
			}
			else if (item.key.equals("notificationAccess"))
			{
				isChecked = NLService.isNotificationListenerEnabled(context);
			}
			else if (item.key.equals("usageAccess"))
			{
				isChecked = AppUtils.hasUsageStatsPermission(context);
				// Side effect: every draw of the usage row stores the usage-access result in
				// BGService.isEnabled.
				BGService.isEnabled = isChecked;
			}
			
	        // These are the defaults for a row that is not granted; the isChecked branch below
	        // overrides them, hiding the tag and both previews.
	        vh.description.setText(summary);
			vh.description.setTextColor(Color.LTGRAY);
			vh.icon.setImageResource(R.drawable.ic_permission_check_next);
			vh.description2.setVisibility(View.VISIBLE);
			
			if (item.preview1ResId > 0)
			{
				vh.preview1.setImageResource(item.preview1ResId);
				vh.preview1.setVisibility(View.VISIBLE);
			}
			else
				vh.preview1.setVisibility(View.GONE);
			
			if (item.preview2ResId > 0)
			{
				vh.preview2.setImageResource(item.preview2ResId);
				vh.preview2.setVisibility(View.VISIBLE);
			}
			else
				vh.preview2.setVisibility(View.GONE);

			if (isChecked)
			{
				vh.icon.setImageResource(R.drawable.ic_permission_check_ok);
				vh.description2.setVisibility(View.GONE);
				vh.preview1.setVisibility(View.GONE);
				vh.preview2.setVisibility(View.GONE);

				vh.description.setTextColor(Color.LTGRAY);
			}

			// Tag priority: active means required, then the key decides optional or recommended.
			if (item.active)
			{
				vh.description2.setText(context.getString(R.string.required));
				vh.description2.setTextColor(Color.RED);
			}
			else if (item.key.equals("locationAccess"))
			{
				vh.description2.setText(context.getString(R.string.optional));
				vh.description2.setTextColor(Color.parseColor("#0288D1"));
			}
			else if (item.key.equals("notificationAccess"))
			{
				if (CompatHelper.isXiaomi())
				{
					vh.description2.setText(context.getString(R.string.recommended));
					vh.description2.setTextColor(Color.RED);					
				}
				else
				{
					vh.description2.setText(context.getString(R.string.optional_recommended));
					vh.description2.setTextColor(Color.BLUE);										
				}
			}
			else
			{
				vh.description2.setText(context.getString(R.string.optional_recommended));
				vh.description2.setTextColor(Color.BLUE);
			}	
			
			// Applied last, so the restart warning replaces any tag set above. If the overlay has
			// since been granted, the tag line stays hidden anyway.
			if (overlayChanged && item.key.equals("overlay"))
			{
				vh.description2.setText(context.getString(R.string.restart_overlay_warning));
				vh.description2.setTextColor(Color.RED);
			}

			return convertView;
		}
		
	}
	
	/**
	 * Holds a row's subviews, found once per inflated row and stored as that view's tag so
	 * recycled rows skip the lookups.
	 */
	static class ViewHolder 
	{
		public TextView title;
		public TextView numberLabel;
		public TextView description;
		public TextView description2;
		public ImageView icon;
		public ImageView preview1;
		public ImageView preview2;
		
		public ViewHolder(View v)
		{
			this.title = v.findViewById(R.id.tvTitle);
			this.description = v.findViewById(R.id.tvDescription);
			this.description2 = v.findViewById(R.id.tvDescription2);
			this.numberLabel = v.findViewById(R.id.tvNumber);
			this.icon = v.findViewById(R.id.image);
			this.preview1 = v.findViewById(R.id.preview1);
			this.preview2 = v.findViewById(R.id.preview2);
		}
	}

	/**
	 * Behaves like NLService.startActivitySafely: it logs, ignores a null intent and does not
	 * check the context.
	 */
	public static void startActivitySafely(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		context.startActivity(intent);
	}

}
