/*
 * Builds the main settings screen. It holds an enable switch, device-specific battery and
 * autostart warnings, notification-permission banners, a points summary and a per-app orientation
 * list stored through AppsDatabaseHelper. onCreateView runs setup in a fixed order: it stores the
 * activity as context, loads the orientation labels and registers a ContentObserver on the system
 * auto-rotate setting, inflates the layout, wires each view, then syncs everything with
 * updateEnableState. Much state is shared through statics that are read on every refresh, chiefly
 * AppPrefs.showIndicator, which gates the switch, the Apps button, the orientation rows and the
 * Android 8 banner. onResume and the permission callback re-read the points and the
 * post-notification permission, and onDestroy removes the rotation observer.
 */
package info.selmevia.force.rotation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {
    /**
     * Matched in onRequestPermissionsResult so that only the POST_NOTIFICATIONS request triggers a
     * banner refresh.
     */
    private static final int POST_NOTIFICATION_REQUEST_CODE = 1001;
    /**
     * Set to the current fragment in initFragmentState each time a view is created, giving a
     * static handle to it.
     */
    public static HomeFragment instance = null;
    /**
     * Static resource ids for this screen's title and icon, readable without an instance.
     */
    public static int titleResId = R.string.config;
    public static int iconResId = R.drawable.ic_action_config;
    /**
     * Holds the host activity, assigned at the start of onCreateView; click handlers and adapters
     * read it, so most setup must run after that assignment.
     */
    public Context context = null;
    private View rootView = null;
    private Button appsButton;
    private LinearLayout android8WarningLayout;
    private TextView android8WarningText;
    private ImageView android8WarningIcon;
    private LinearLayout android13WarningLayout;
    private boolean initialized = false;
    /**
     * Records that the runtime POST_NOTIFICATIONS request has been made at least once; the Android
     * 13 banner click needs it to tell a first request from a permanent denial.
     */
    private boolean postNotificationRequested = false;
    /**
     * When true, profile rows swap their orientation spinner for a delete button and spinner
     * selections stop being saved.
     */
    private boolean deleteMode = false;
    /**
     * Labels from R.array.orientation_array, loaded before the layout is inflated so every spinner
     * built in ProfileAdapter.getView has its options; their positions map to the icons chosen in
     * OrientationSpinnerAdapter.
     */
    private String[] orientationOptions = null;
    private View unusedView = null;
    private TextView pointSummaryText = null;
    private ScrollView scrollView = null;
    private LinearLayout extraWarningLayout = null;
    private TextView extraWarningText = null;
    private ImageView extraWarningIcon = null;
    /**
     * Starts as an empty list so getCount and reloadProfiles can run before the first database
     * load; reloadProfiles replaces it with a new list rather than filling it.
     */
    private List<AppRecord> profiles = new ArrayList<>();
    private TextView freeQuotaText = null;
    private SwitchCompat enableSwitch;
    /**
     * The notification-access dialog last shown, kept so a new one can dismiss it first.
     */
    private AlertDialog currentDialog = null;
    private LinearLayout innerLayout;
    private LinearLayout buttonLayout;
    private ContentResolver contentResolver;
    /**
     * Registered on the auto-rotate setting while the fragment lives; null when not registered.
     */
    private RotationObserver rotationObserver;
    private ProgressDialog progressDialog;

    /**
     * Attaches an empty arguments Bundle, so getArguments returns a Bundle rather than null.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void onStartEmpty() {

    }

    private void onInit() {

    }

    public void onEmptyHook() {

    }

    public void onEmptyUpdate() {

    }

    private void onProfilesChanged() {

    }

    /**
     * Decides which single warning row, if any, this device shows and what tapping it opens. On a
     * Sony device, sony is true and showGeneric is false, so the row stays visible with the Sony
     * text and a tap opens the extra-warning dialog without autostart rows. On a Google device,
     * every flag that keeps the row visible is false, so it is hidden.
     */
    private void setupExtraWarning() {
        // extra warning
        boolean xiaomi = CompatHelper.isXiaomi();
        boolean huawei = CompatHelper.isHuawei();
        boolean google = AppUtils.isGoogleDevice();
        boolean sony = AppUtils.isSony();
        boolean samsungDevice = AppUtils.isSamsung();
        // samsung means a Samsung device that also needs the battery warning; samsungDevice alone
        // is any Samsung device.
        boolean samsung = samsungDevice && AppUtils.needsBatteryWarning();
        // The generic warning applies only to devices that are not Xiaomi, Google, Huawei or Sony.
        // On Samsung it is replaced below: a Samsung device with no battery warning needed gets
        // showGeneric = true and the generic text, and one that needs it gets showGeneric = false
        // and the Samsung text.
        boolean showGeneric = !xiaomi;
        if (google) showGeneric = false;
        if (huawei) showGeneric = false;
        if (sony) showGeneric = false;
        if (samsungDevice) {
            // on Samsung the generic warning shows only when the Samsung one does not
            showGeneric = !samsung;
        }

        extraWarningLayout = rootView.findViewById(R.id.extraWarningLayout);
        extraWarningText = rootView.findViewById(R.id.tvExtraWarning);
        extraWarningIcon = rootView.findViewById(R.id.ivExtraWarning);
        TextView noteTextView = rootView.findViewById(R.id.tvExtraWarningNote);

        // Only Xiaomi devices that need the battery warning get the bold red text and the extra
        // note; other Xiaomi devices keep the default style.
        if (xiaomi && AppUtils.needsBatteryWarning()) {
            extraWarningText.setTypeface(null, Typeface.BOLD);
            extraWarningText.setTextColor(Color.parseColor("#ff2200"));
            noteTextView.setVisibility(View.VISIBLE);
        }

        // These three brands get the ic_row_next_2 arrow, and each is handled by its own branch in
        // the click handler below.
        if (xiaomi || huawei || samsung) {
            extraWarningIcon.setImageResource(R.drawable.ic_row_next_2);
        }

        // Copied into a final local so the anonymous listener can capture it, since showGeneric is
        // reassigned above.
        final boolean generic = showGeneric;
        extraWarningText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branches are checked in order, so a device matching several flags takes the
                // first. Xiaomi and Huawei open the special-permission list, a Samsung needing the
                // battery warning opens the battery dialog, and anything else except Google opens
                // the extra-warning dialog. A Google device does nothing on tap.
                if (xiaomi) {
                    showSpecialPermissionDialog();
                } else if (huawei) {
                    showSpecialPermissionDialog();
                } else if (samsung) {
                    showSamsungBatteryDialog();
                } else if (!google) {
                    showExtraWarningDialog(context, xiaomi, google, huawei, sony, generic);
                }
            }
        });
        // The icon and the whole row forward to the text's click handler, so all three share one
        // dispatch.
        extraWarningIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                extraWarningText.performClick();
            }
        });
        extraWarningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                extraWarningText.performClick();
            }
        });

        // Returns before setting any text, so the listeners above stay attached to a hidden row;
        // on a Google device, for example, all five values are false here.
        if (!xiaomi && !huawei && !sony && !samsung && !showGeneric) {
            extraWarningLayout.setVisibility(View.GONE);
            return;
        }
        extraWarningLayout.setVisibility(View.VISIBLE);

        // Starts from the generic text and overrides it in the same brand order as the click
        // handler, so the text shown matches the dialog opened; a Samsung needing the battery
        // warning ends on attention_samsung.
        String warnMess = context.getString(R.string.attention_ge);
        if (xiaomi) {
            warnMess = context.getString(R.string.attention_mi);
        } else if (huawei) {
            warnMess = context.getString(R.string.attention_hw);
        } else if (sony) {
            warnMess = context.getString(R.string.attention_sy);
        } else if (samsung) {
            warnMess = context.getString(R.string.attention_samsung);
        }
        extraWarningText.setText(warnMess);
    }

    /**
     * Shows the inner layout and hides the button layout, then wires the Apps button to open
     * ProfileListActivity; the launch is skipped while context is null.
     */
    private void setupAppsButton() {
        buttonLayout = rootView.findViewById(R.id.buttonLayout);
        innerLayout = rootView.findViewById(R.id.innerLayout);
        innerLayout.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.GONE);

        // Setup Apps button
        appsButton = rootView.findViewById(R.id.btnApps);
        appsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (context != null) {
                    Intent intent = new Intent();
                    intent.setClass(context, ProfileListActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * A tap reaches checkNotificationAccess only when the indicator is enabled and the device runs
     * Android 8 or later. With the indicator off it shows a toast asking to enable it first, and
     * with the indicator on below Android 8 it does nothing.
     */
    private void setupAndroid8Warning() {
        // Android 8
        android8WarningText = rootView.findViewById(R.id.tvAndroid8Warning);
        android8WarningLayout = rootView.findViewById(R.id.android8WarningLayout);
        android8WarningIcon = rootView.findViewById(R.id.ivAndroid8ExtraWarning);
        android8WarningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppPrefs.showIndicator) {
                    if (AppUtils.isAndroidOAtLeast()) {
                        checkNotificationAccess();
                    }
                } else {
                    Toast.makeText(context, getString(R.string.enable_indicator_first)
                            , Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Guarded on rootView because it looks views up in it; if the banner view is missing, only the
     * click wiring is skipped and updateAndroid13Warning still runs.
     */
    private void setupAndroid13Warning() {
        if (rootView == null) return;

        android13WarningLayout = rootView.findViewById(R.id.android13PostNotificationWarningLayout);

        if (android13WarningLayout != null) {
            android13WarningLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Everything is re-checked at tap time, since the permission and the
                    // fragment's attachment can change after setup.
                    if (!AppUtils.isAndroid13OrAbove()) return;

                    FragmentActivity activity = getActivity();
                    if (activity == null) return;
                    if (!isAdded()) return;

                    // Already granted, for instance from system settings, means the banner is
                    // stale, so it is refreshed instead of asking again.
                    if (AppUtils.hasPostNotificationPermission(context)) {
                        updateAndroid13Warning();
                        return;
                    }

                    // shouldShowRequestPermissionRationale is false both before the first request
                    // and after a denial with don't-ask-again. The flag separates the two, so only
                    // the second case goes to the app's notification settings, where the system
                    // prompt would no longer appear.
                    if (postNotificationRequested
                            && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                        AppUtils.openNotificationSettings(activity);
                        return;
                    }

                    // The flag is set before the call and cleared if requestPermissions throws, so
                    // a failed request does not send the next tap straight to settings.
                    try {
                        postNotificationRequested = true;
                        requestPermissions(
                                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                POST_NOTIFICATION_REQUEST_CODE);
                    } catch (Exception e) {
                        postNotificationRequested = false;
                        e.printStackTrace();
                    }
                }
            });
        }

        // Sets the banner's initial visibility whether or not the layout was found.
        updateAndroid13Warning();
    }

    /**
     * Looks up the shared views and wires the enable switch, then the Android 8 banner, the
     * Android 13 banner and the Apps button.
     */
    private void setupViews() {
        freeQuotaText = rootView.findViewById(R.id.tvFreeQuota);
        scrollView = rootView.findViewById(R.id.scrollView);
        // point
        pointSummaryText = rootView.findViewById(R.id.tvPointSummary);

        // enableSwitch ====================================================
        enableSwitch = rootView.findViewById(R.id.enableSwitch);
        // Runs on every real change, from the user or from updateEnableState calling setChecked;
        // it stores the value, restarts monitoring and refreshes the dependent views.
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Casts the host to MainActivity, so this fragment expects that host; the
                    // toast appears only when its userInteracted is true.
                    if (((MainActivity) getActivity()).userInteracted) {
                        try {
                            Toast.makeText(context, R.string.app_enabled, Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                try {
                    AppPrefs pref = AppPrefs.getInstance(context);
                    pref.setShowIndicator(isChecked);

                    // When turning on with the service running, the overlay is recreated and
                    // monitoring is switched off here, so the call below turns it back on from a
                    // fresh state.
                    if (BGService.instance != null) {
                        if (isChecked) {
                            BGService.instance.recreateOverlay();
                            BGService.setMonitoringEnabled(false, context);
                        }
                    }

                    // Reads the static AppPrefs.showIndicator rather than isChecked, so the stored
                    // value decides the final monitoring state.
                    BGService.setMonitoringEnabled(AppPrefs.showIndicator, context);
                    updateEnableState();
                    onProfilesChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        setupAndroid8Warning();
        setupAndroid13Warning();
        setupAppsButton();
    }

    /**
     * Runs before the layout is inflated, so the orientation labels and the static instance exist
     * before any view code. The observer is registered against the activity's ContentResolver.
     */
    private void initFragmentState() {
        orientationOptions = getResources().getStringArray(R.array.orientation_array);
        instance = this;
        registerRotationObserver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onInit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Stored first because every step below reads context. setupViews must assign enableSwitch
        // before updateEnableState calls setChecked on it. setupExtraWarning needs rootView from
        // the inflate.
        context = getActivity();
        initFragmentState();
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        setupViews();
        setupExtraWarning();
        updateEnableState();
        maybeShowSpecialPermission();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters in onDestroy rather than onDestroyView, so the observer lives as long as the
        // fragment; registerRotationObserver also unregisters first when a new view is created.
        unregisterRotationObserver();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result for the notification request, granted or denied, just re-reads the permission
        // and updates the banner; grantResults itself is not inspected.
        if (requestCode == POST_NOTIFICATION_REQUEST_CODE) {
            updateAndroid13Warning();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on each resume because the points and the notification permission may change
        // while another screen or the system settings is in front.
        updatePointSummary();
        updateAndroid13Warning();
    }

    /**
     * Caches the two views of an orientation row so recycled rows skip findViewById.
     */
    static class OrientationSpinnerHolder {
        TextView text;
        ImageView image;
    }

    /**
     * With rewardedPoints 5, the row shows the you_have plural for 5 and becomes visible; with 0
     * or a negative value it is cleared and hidden. Nothing happens until setupViews has found the
     * view.
     */
    private void updatePointSummary() {
        if (pointSummaryText != null) {
            int points = AppPrefs.rewardedPoints;
            if (points > 0) {
                String text = AppUtils.getQuantityString(context, R.plurals.you_have, points);
                pointSummaryText.setText(text);
                pointSummaryText.setVisibility(View.VISIBLE);
            } else {
                pointSummaryText.setText("");
                pointSummaryText.setVisibility(View.GONE);
            }
        }
    }

    // load from DB
    private void reloadProfiles() {
        // With a non-null list, the field is replaced by a fresh list read from the database, and
        // the helper is closed right after reading.
        if (profiles == null) {
            return;
        }
        AppsDatabaseHelper helper = new AppsDatabaseHelper(context);
        profiles = helper.getAllApps();
        helper.close();
    }

    /**
     * Reloads from the database and then calls onProfilesChanged; deleteProfile uses this after
     * removing a record.
     */
    public void refreshProfiles() {
        reloadProfiles();

        onProfilesChanged();
    }

    /**
     * Posting defers the scroll until pending layout has run, so fullScroll sees the final content
     * height; the field is re-checked inside the runnable.
     */
    public void scrollToBottom() {
        if (scrollView == null) return;
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                if (scrollView != null) {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }
        });
    }

    /**
     * Same as scrollToBottom but scrolls to the top.
     */
    public void scrollToTop() {
        if (scrollView == null) return;
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                if (scrollView != null) {
                    scrollView.fullScroll(View.FOCUS_UP);
                }
            }
        });
    }

    /**
     * The inflater field is taken from getActivity() when the adapter is built, so it must be
     * constructed while the fragment is attached to an activity.
     */
    public class OrientationSpinnerAdapter extends ArrayAdapter {
        private LayoutInflater inflater = getActivity().getLayoutInflater();
        private String[] options = null;
        private final int layoutId;

        public OrientationSpinnerAdapter(Context context, int aLayoutId, String[] opts) {
            super(context, aLayoutId, opts);

            layoutId = aLayoutId;
            options = opts;
        }

        /**
         * Shared by the collapsed spinner and its drop-down, which differ only in label
         * visibility. Positions 0 to 6 map to fixed icons in the order of the orientation array,
         * and any higher position falls back to the default icon. At position 4 the row shows
         * ic_rotate_landscape, with its label visible only in the drop-down.
         */
        public View getRowView(int position, View aRowView, ViewGroup parent, boolean isDropDown) {
            OrientationSpinnerHolder holder;
            View rowView = aRowView;

            // New rows are inflated without a parent and tagged with their holder, so recycled
            // rows reuse the looked-up views.
            if (rowView == null) {
                rowView = inflater.inflate(layoutId, null);

                holder = new OrientationSpinnerHolder();
                holder.text = rowView.findViewById(R.id.text);
                holder.image = rowView.findViewById(R.id.image);
                rowView.setTag(holder);
            } else {
                holder = (OrientationSpinnerHolder) rowView.getTag();
            }

            String text = options[position];
            holder.text.setText(text);
            if (position == 0) {
                // default
                holder.image.setImageResource(R.drawable.ic_rotate_default);
            } else if (position == 1) {
                // portrait
                holder.image.setImageResource(R.drawable.ic_rotate_portrait);
            } else if (position == 2) {
                // reverse portrait
                holder.image.setImageResource(R.drawable.ic_rotate_portrait_rev);
            } else if (position == 3) {
                // sensor portrait
                holder.image.setImageResource(R.drawable.ic_rotate_portrait_sensor);
            } else if (position == 4) {
                // landscape
                holder.image.setImageResource(R.drawable.ic_rotate_landscape);
            } else if (position == 5) {
                // reverse landscape
                holder.image.setImageResource(R.drawable.ic_rotate_landscape_rev);
            } else if (position == 6) {
                // sensor landscape
                holder.image.setImageResource(R.drawable.ic_rotate_landscape_sensor);
            } else {
                holder.image.setImageResource(R.drawable.ic_rotate_default);
            }

            // The collapsed spinner shows only the icon; the drop-down list shows icon and label.
            if (isDropDown) {
                holder.text.setVisibility(View.VISIBLE);
            } else {
                holder.text.setVisibility(View.GONE);
            }

            return rowView;
        }

        @Override
        public View getDropDownView(int position, View aRowView, ViewGroup parent) {
            return getRowView(position, aRowView, parent, true);
        }

        @Override
        public View getView(int position, View aRowView, ViewGroup parent) {
            return getRowView(position, aRowView, parent, false);
        }
    }

    /**
     * Lists the profiles with an orientation spinner per app. getCount and getView read the
     * fragment's profiles field, not the list given to the super constructor, so after
     * reloadProfiles swaps in a new list the rows follow it.
     */
    class ProfileAdapter extends ArrayAdapter<AppRecord> {
        Context context;
        int layoutId;

        public ProfileAdapter(Context context, int aLayoutId) {
            super(context, aLayoutId, profiles);
            this.context = context;
            layoutId = aLayoutId;
        }

        @Override
        public int getCount() {
            // Returns 0 for a null list, so the list view shows no rows.
            if (profiles == null) {
                return 0;
            }
            return profiles.size();
        }

        /**
         * The package name comes from the delete button's tag, set in getView. The confirmation
         * shows the app's label if the package is still installed and the raw package name
         * otherwise; only OK deletes.
         */
        private void showDeleteConfirm(final View anchorView) {
            if (context == null || anchorView == null) return;
            final String packageName = (String) anchorView.getTag();
            if (packageName == null) return;

            String title = context.getString(R.string.delete);
            String message = context.getString(R.string.delete_confirm);
            if (BGService.isPackageInstalled(context, packageName)) {
                message = message + "\n\n" + AppUtils.getAppLabel(packageName, context);
            } else {
                message = message + "\n\n" + packageName;
            }
            String positiveText = context.getString(R.string.ok);
            String negativeText = context.getString(R.string.cancel);
            DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteProfile(anchorView);
                }
            };
            DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            AppUtils.showTwoButtonDialog(context, title, message, positiveText, negativeText, onOk, onCancel);
        }

        /**
         * Only index 0, the default orientation, shows the system auto-rotate state under the app
         * name; other choices clear and hide the line. With index 0 and system auto-rotate off,
         * the row shows system_autorotate_off.
         */
        private void updateAutoRotateLabel(Context context
                , ProfileHolder holder, int selectedIndex) {
            if (selectedIndex == 0) {
                if (context != null) {
                    if (AppUtils.isAutoRotationOn(context)) {
                        holder.descText.setText(context.getString(R.string.system_autorotate_on));
                    } else {
                        holder.descText.setText(context.getString(R.string.system_autorotate_off));
                    }
                    holder.descText.setVisibility(View.VISIBLE);
                }
            } else {
                holder.descText.setText("");
                holder.descText.setVisibility(View.GONE);
            }
        }

        /**
         * Binds one profile row: name and icon, delete tag, a new spinner adapter, the saved
         * orientation, and enabled or disabled styling from AppPrefs.showIndicator.
         */
        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            ProfileHolder holder = null;
            if (rowView == null) {
                rowView = View.inflate(getContext(), layoutId, null);
                holder = new ProfileHolder(rowView);
                rowView.setTag(holder);
            } else {
                holder = (ProfileHolder) rowView.getTag();
            }

            AppRecord profile = profiles.get(position);

            // default app
            boolean defaultApp = false;
            // The record with package "default_profile" is the default entry; it gets a fixed name
            // and icon and its delete button is disabled.
            if (profile.packageName.equals("default_profile")) {
                defaultApp = true;
            }

            if (defaultApp) {
                holder.nameText.setText(context.getString(R.string.default_profile));
                holder.iconImage.setImageResource(R.mipmap.ic_default_app);
                holder.iconImage.setColorFilter(Color.BLACK);
            } else {
                // check if installed
                if (BGService.isPackageInstalled(context, profile.packageName)) {
                    String appName = AppUtils.getAppLabel(profile.packageName, context);
                    holder.nameText.setText(profile.packageName);
                    Drawable appIcon = AppUtils.getAppIcon(profile.packageName, context);
                    holder.iconImage.setImageDrawable(appIcon);
                    holder.iconImage.setColorFilter(Color.TRANSPARENT);
                    holder.nameText.setText(appName);
                } else {
                    holder.nameText.setText(profile.packageName);
                    holder.iconImage.setImageResource(R.mipmap.ic_default_app);
                    holder.iconImage.setColorFilter(Color.GRAY);
                }
            }

            View.OnClickListener deleteClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeleteConfirm(view);
                }
            };

            // The tag carries the package name to showDeleteConfirm and deleteProfile, since the
            // listener receives only the clicked view.
            holder.deleteButton.setTag(profile.packageName);
            holder.deleteButton.setOnClickListener(deleteClick);

            OrientationSpinnerAdapter spinnerAdapter = new OrientationSpinnerAdapter(
                    getActivity()
                    , R.layout.orientation_spinner_view, orientationOptions);
            // profileKey and the spinner's tag let the listener find the row's current package
            // through the spinner, which stays right when a row is recycled for another profile.
            holder.profileKey = profile.packageName;
            holder.orientationSpinner.setAdapter(spinnerAdapter);
            holder.orientationSpinner.setTag(holder);
            // The stored orientation number is cast to an int spinner position, set without
            // animation, and the description line is synced to the same index.
            holder.orientationSpinner.setSelection((int) profile.orientationNum, false);
            updateAutoRotateLabel(context, holder, (int) profile.orientationNum);
            holder.orientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

                @Override
                public void onItemSelected(AdapterView<?> spinner, View selView, int index, long id) {
                    try {
                        // In delete mode, selections are ignored. Otherwise the record is fetched
                        // by package, its orientationNum set to the chosen index and written back.
                        // Every in-memory entry with that package then gets the same value, so
                        // later binds show it without reloading.
                        if (!deleteMode) {
                            ProfileHolder holder = (ProfileHolder) spinner.getTag();
                            String key = holder.profileKey;
                            // save to DB
                            AppsDatabaseHelper helper = new AppsDatabaseHelper(context);
                            AppRecord profile = helper.getAppByPackage(key);
                            if (profile != null) {
                                profile.orientationNum = index;
                                helper.updateApp(profile);
                            }
                            helper.close();

                            // reflect to memory
                            for (int i = 0; i != profiles.size(); ++i) {
                                if (profiles.get(i).packageName.equals(key)) {
                                    profiles.get(i).orientationNum = index;
                                }
                            }

                            updateAutoRotateLabel(context, holder, index);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // With the indicator off, spinners are disabled and rows are shaded grey with grey
            // names; the row click below also returns early in that state.
            holder.orientationSpinner.setEnabled(AppPrefs.showIndicator);
            if (AppPrefs.showIndicator) {
                holder.rootLayout.setBackgroundColor(Color.TRANSPARENT);
                holder.nameText.setTextColor(Color.BLACK);
            } else {
                holder.rootLayout.setBackgroundColor(Color.parseColor("#EEEEEE"));
                holder.nameText.setTextColor(Color.GRAY);
            }

            // Tapping anywhere on the row opens its spinner, except when the indicator is off or
            // delete mode is on.
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!AppPrefs.showIndicator) return;
                    if (deleteMode) return;

                    Spinner spinner = view.findViewById(
                            R.id.spinnerOrientation);
                    if (spinner != null) {
                        spinner.performClick();
                    }
                }
            });

            // Delete mode hides the spinner and shows the delete button, disabled for the default
            // profile. Normal mode re-enables the button, so a recycled default row does not leave
            // it disabled.
            if (deleteMode) {
                holder.orientationSpinner.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.VISIBLE);
                if (defaultApp) {
                    // default app
                    holder.deleteButton.setEnabled(false);
                } else {
                    holder.deleteButton.setEnabled(true);
                }
            } else {
                holder.orientationSpinner.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.deleteButton.setEnabled(true); // restore
            }
            return rowView;
        }

        /**
         * Deletes the database record for the tagged package if it exists, then reloads the list;
         * if any step throws, the exception is printed and the remaining steps are skipped.
         */
        private void deleteProfile(View anchorView) {
            String packageName = (String) anchorView.getTag();
            // delete from database
            if (packageName != null) {
                try {
                    AppsDatabaseHelper helper = new AppsDatabaseHelper(context);
                    AppRecord profile = helper.getAppByPackage(packageName);
                    if (profile != null) {
                        helper.deleteApp(profile);
                    }
                    helper.close();
                    refreshProfiles();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks up a profile row's views once; profileKey starts empty and is set to the row's package
     * in getView.
     */
    static class ProfileHolder {
        public LinearLayout rootLayout;
        public TextView nameText;
        public TextView descText;
        public ImageView iconImage;
        public Spinner orientationSpinner;
        public Button deleteButton;
        public String profileKey = "";

        public ProfileHolder(View rowView) {
            nameText = rowView.findViewById(R.id.tvAppName);
            descText = rowView.findViewById(R.id.tvAppDesc);
            iconImage = rowView.findViewById(R.id.image);
            orientationSpinner = rowView.findViewById(R.id.spinnerOrientation);
            deleteButton = rowView.findViewById(R.id.btnDelete);
            rootLayout = rowView.findViewById(R.id.rootLayout);
        }
    }

    /**
     * Shows a one-button message with the Samsung title and the unrestricted-battery text; OK only
     * closes it. The 16 is the same text size the other dialogs here pass.
     */
    private void showSamsungBatteryDialog() {
        DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        String title = getString(R.string.attention_samsung);
        String text = getString(R.string.samsung_battery_unrestricted);

        String okText = getString(R.string.ok);

        AppUtils.showMessageDialog(context, title, text, okText, onOk, 16);
    }

    /**
     * Title and body follow the same brand order as the warning text. Sony reuses the Xiaomi
     * long-running text and hides the autostart pair, and the generic case uses the _ge texts.
     * With no flag set and generic false, all four texts stay empty.
     */
    private void showExtraWarningDialog(Context context, boolean xiaomi, boolean google,
                                        boolean huawei, boolean sony, boolean generic) {
        if (context == null) {
            return;
        }

        DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        String title = context.getString(R.string.attention_ge);
        if (xiaomi) {
            title = context.getString(R.string.attention_mi);
        } else if (huawei) {
            title = context.getString(R.string.attention_hw);
        } else if (sony) {
            title = context.getString(R.string.attention_sy);
        }

        // Inflated without a parent because the view is handed to a dialog; all four sections
        // start visible and only the Sony branch hides two.
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams")
        View holderView = inflater.inflate(R.layout.extra_warning_dialog, null);

        TextView lrTitle = holderView.findViewById(R.id.tvLongRunningTitle);
        TextView lrContent = holderView.findViewById(R.id.tvLongRunningContent);
        TextView asTitle = holderView.findViewById(R.id.tvAutoStartTitle);
        TextView asContent = holderView.findViewById(R.id.tvAutoStartContent);
        lrTitle.setVisibility(View.VISIBLE);
        lrContent.setVisibility(View.VISIBLE);
        asTitle.setVisibility(View.VISIBLE);
        asContent.setVisibility(View.VISIBLE);

        String lrTitleStr = "";
        String lrContentStr = "";
        String asTitleStr = "";
        String asContentStr = "";

        if (xiaomi) {
            lrTitleStr = context.getString(R.string.long_running_warning_title);
            lrContentStr = context.getString(R.string.long_running_warning_mi);
            asTitleStr = context.getString(R.string.autostart_title);
            asContentStr = context.getString(R.string.autostart_warning_mi);
        } else if (huawei) {
            lrTitleStr = context.getString(R.string.long_running_warning_title);
            lrContentStr = context.getString(R.string.long_running_warning_hw);
            asTitleStr = context.getString(R.string.autostart_title);
            asContentStr = context.getString(R.string.autostart_warning_hw);
        } else if (sony) {
            lrTitleStr = context.getString(R.string.long_running_warning_title);
            lrContentStr = context.getString(R.string.long_running_warning_mi);
            asTitleStr = asContentStr = "";
            asTitle.setVisibility(View.GONE);
            asContent.setVisibility(View.GONE);
        } else if (generic) {
            lrTitleStr = context.getString(R.string.long_running_warning_title);
            lrContentStr = context.getString(R.string.long_running_warning_ge);
            asTitleStr = context.getString(R.string.autostart_title);
            asContentStr = context.getString(R.string.autostart_warning_ge);
        }
        lrTitle.setText(lrTitleStr);
        lrContent.setText(lrContentStr);
        asTitle.setText(asTitleStr);
        asContent.setText(asContentStr);

        String okText = context.getString(R.string.ok);

        AppUtils.showViewDialog(context, title, okText, onOk, 16, holderView);
    }

    /**
     * Both branches open the notification-listener settings; when access is not yet enabled,
     * NLService.showMainActivityWhenConnected is called first.
     */
    private void requestNotificationAccess() {
        if (context == null) {
            return;
        }

        if (!NLService.isNotificationListenerEnabled(context)) {
            NLService.showMainActivityWhenConnected(context);

            NLService.openNotificationListenerSettings(context);
        } else {
            NLService.openNotificationListenerSettings(context);
        }
    }

    /**
     * Dismisses any open access dialog first, so repeated taps leave at most one on screen, and
     * keeps the new one in currentDialog. OK leads to requestNotificationAccess and Cancel just
     * closes.
     */
    private void showAccessNotificationDialog() {
        if (context == null) {
            return;
        }
        try {
            dismissCurrentDialog();

            final DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestNotificationAccess();
                }
            };

            DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };

            String dialogTitle = getString(R.string.require_notification_access);
            getString(R.string.require_notification_access_permission);
            String okStr = getString(R.string.next_page);
            String cancelStr = getString(R.string.cancel);

            View accOptView = LayoutInflater.from(context).inflate(
                    R.layout.access_notification_holder, null);
            int textSize = 16;
            currentDialog = AppUtils.showConfirmViewDialog(context, dialogTitle, okStr, cancelStr,
                    onOk, onCancel, textSize, accOptView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Syncs the views with the stored settings. The Android 8 banner is visible only on Android 8
     * or later with the indicator on, listener access not yet enabled and
     * shouldHideNotificationAccessWarning false. The free-quota line shows trialLimit unless the
     * full app is purchased.
     */
    private void updateEnableState() {
        try {
            // setChecked calls the switch listener only when the value changes, so this does not
            // loop back when the switch already matches.
            enableSwitch.setChecked(AppPrefs.showIndicator);
            if (appsButton != null) {
                appsButton.setEnabled(AppPrefs.showIndicator);
            }
            if (AppUtils.isAndroidOAtLeast()) {
                if (android8WarningLayout != null) {
                    if (AppPrefs.showIndicator) {
                        android8WarningLayout.setVisibility(View.VISIBLE);
                    } else {
                        android8WarningLayout.setVisibility(View.GONE);
                    }
                    if (NLService.isNotificationListenerEnabled(context)) {
                        android8WarningLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                if (android8WarningLayout != null) {
                    android8WarningLayout.setVisibility(View.GONE);
                }
            }

            if (AppUtils.shouldHideNotificationAccessWarning()) {
                if (android8WarningLayout != null) {
                    android8WarningLayout.setVisibility(View.GONE);
                }
            }

            if (AppPrefs.fullAppPurchased) {
                if (freeQuotaText != null) {
                    freeQuotaText.setVisibility(View.GONE);
                }
            } else {
                if (freeQuotaText != null) {
                    freeQuotaText.setText(getString(R.string.free_app_quota
                            , MainActivity.trialLimit));
                    freeQuotaText.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dismisses the last access dialog if it is still on screen; the reference is kept, so a later
     * call on a closed dialog does nothing.
     */
    private void dismissCurrentDialog() {
        if (currentDialog == null) {
            return;
        }
        if (currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }

    /**
     * Returns false after showing the access dialog on Android 8 or later, and true on older
     * versions; an exception from the version check also yields true.
     */
    public boolean checkNotificationAccess() {
        try {
            if (AppUtils.isAndroidOAtLeast()) {
                showAccessNotificationDialog();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Shows a title and an optional subtitle per special-permission entry; the list passed in is
     * kept as items and read by getCount and getView.
     */
    class SpecialPermissionAdapter extends ArrayAdapter<TextRecord> {
        int layoutId;
        private Context context;
        private ArrayList<TextRecord> items = new ArrayList<>();

        public SpecialPermissionAdapter(Context context, int aLayoutId
                , ArrayList<TextRecord> anItems) {
            super(context, aLayoutId, anItems);

            this.context = context;
            layoutId = aLayoutId;
            items = anItems;
        }

        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            SpecialPermissionHolder holder = null;
            if (rowView == null) {
                rowView = View.inflate(getContext(), layoutId, null);
                holder = new SpecialPermissionHolder(rowView);
                rowView.setTag(holder);
            } else {
                holder = (SpecialPermissionHolder) rowView.getTag();
            }

            TextRecord item = items.get(position);
            holder.nameText.setText(item.title);

            // An empty subtitle hides the second line, so single-line entries leave no blank gap.
            if (!item.subtitle.equals("")) {
                holder.subtitleText.setText(item.subtitle);
                holder.subtitleText.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleText.setText("");
                holder.subtitleText.setVisibility(View.GONE);
            }

            return rowView;
        }
    }

    /**
     * Runs only on Huawei or Xiaomi, and at most once. The dialog opens if askSpecial is still set
     * and the app was installed 0 to 100 seconds ago, then askSpecial is cleared. At 42 seconds it
     * shows; at 101 seconds or with a negative reading it does not, and the flag stays set.
     */
    private void maybeShowSpecialPermission() {
        if (!CompatHelper.isHuawei() && !CompatHelper.isXiaomi()) return;
        long installedSecond = AppUtils.getSecondsSinceInstall(context);
        if (AppPrefs.askSpecial
                && installedSecond >= 0 && installedSecond <= 100) {
            showSpecialPermissionDialog();
            AppPrefs pref = AppPrefs.getInstance(context);
            pref.setAskSpecial(false);
        }
    }

    /**
     * Looks up the three views of a special-permission row once, when the row is first inflated.
     */
    static class SpecialPermissionHolder {
        public TextView nameText;
        public TextView subtitleText;
        public ImageView iconImage;

        public SpecialPermissionHolder(View rowView) {
            nameText = rowView.findViewById(R.id.tvName);
            subtitleText = rowView.findViewById(R.id.tvSubTitle);
            iconImage = rowView.findViewById(R.id.image);
        }
    }

    /**
     * Builds a list of brand-specific settings shortcuts inside a non-cancelable dialog. Xiaomi
     * gets autostart and protected-process entries with subtitles; Huawei gets autostart and,
     * below Android 13, protected process. On other brands the list is empty. Any exception is
     * printed and no dialog appears.
     */
    private void showSpecialPermissionDialog() {
        try {
            // Final because the item-click listener reads it by position.
            final ArrayList<TextRecord> items = new ArrayList<TextRecord>();
            String title = getString(R.string.special_permission);
            // Xiaomi is checked first, so a device reported as both gets the Xiaomi list.
            if (CompatHelper.isXiaomi()) {
                String brand = getString(R.string.brand_xiaomi);
                title = title + " (" + brand + ")";
                TextRecord item = null;

                // auto start
                item = new TextRecord();
                item.title = getString(R.string.special_autostart);
                item.type = "autostart";
                item.brand = "xiaomi";
                item.subtitle = getString(R.string.special_autostart_subtitle_xiaomi);
                items.add(item);

                // protected
                item = new TextRecord();
                item.title = getString(R.string.special_protected_process);
                item.type = "protected";
                item.brand = "xiaomi";
                item.subtitle = getString(R.string.special_protected_subtitle_xiaomi);
                items.add(item);
            } else if (CompatHelper.isHuawei()) {
                String brand = getString(R.string.brand_huawei);
                title = title + " (" + brand + ")";
                TextRecord item = null;

                // auto start
                item = new TextRecord();
                item.title = getString(R.string.special_autostart);
                item.type = "autostart";
                item.brand = "huawei";
                items.add(item);

                // protected
                if (!AppUtils.isAndroid13OrAbove()) {
                    item = new TextRecord();
                    item.title = getString(R.string.special_protected_process);
                    item.type = "protected";
                    item.brand = "huawei";
                    items.add(item);
                }
            }

            @SuppressLint("InflateParams")
            View holderView = LayoutInflater.from(context)
                    .inflate(R.layout.special_permission_dialog
                            , null);
            ListView listView = holderView.findViewById(R.id.lvPermission);
            TextView emptyView = holderView.findViewById(R.id.emptyView);
            // The empty text replaces the list when the adapter has no items.
            listView.setEmptyView(emptyView);
            ListAdapter listAdapter = new SpecialPermissionAdapter(
                    context, R.layout.special_permission_list_row, items);
            listView.setAdapter(listAdapter);
            // Each tap dispatches on the record's brand and type strings, the values assigned when
            // the list was built, to open the matching settings screen.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position
                        , long id) {
                    try {
                        TextRecord item = items.get(position);
                        // xiaomi
                        if (item.brand.equals("xiaomi")) {
                            if (item.type.equals("autostart")) {
                                AutoStartSettings.open(context);
                            } else if (item.type.equals("protected")) {
                                ProtectedAppsSettings.open(context);
                            } else if (item.type.equals("system")) {
                                BGService.openAppDetails(context, context.getPackageName());
                            } else if (item.type.equals("wifi")) {
                                BGService.openAppDetails(context, context.getPackageName());
                            }
                        } else if (item.brand.equals("huawei")) {
                            if (item.type.equals("autostart")) {
                                AutoStartSettings.open(context);
                            } else if (item.type.equals("protected")) {
                                ProtectedAppsSettings.open(context);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            String positiveText = context.getString(R.string.ok);
            String negativeText = context.getString(R.string.cancel);
            DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            int textSize = 16;
            {
                // Built directly so setCancelable(false) can be applied: the user must press OK,
                // which only closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setView(holderView);
                builder.setCancelable(false);
                builder.setPositiveButton(positiveText, onOk);
                // The dialog uses a custom view, so the standard message view may be absent.
                AppUtils.setMessageTextSize(builder.show(), textSize);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The layout is looked up again on each call, so this works even before setupAndroid13Warning
     * has stored it. On Android 13 or above, a granted permission hides the banner and notifies
     * BGService.onNotificationPermissionGranted, while a missing one shows it. Older versions
     * always hide it.
     */
    private void updateAndroid13Warning() {
        if (rootView == null) return;
        if ((android13WarningLayout = rootView.findViewById(R.id.android13PostNotificationWarningLayout)) == null) return;

        if (AppUtils.isAndroid13OrAbove()) {
            if (AppUtils.hasPostNotificationPermission(context)) {
                android13WarningLayout.setVisibility(View.GONE);
                BGService.onNotificationPermissionGranted(context);
            } else {
                android13WarningLayout.setVisibility(View.VISIBLE);
            }
        } else {
            android13WarningLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Registers for the ACCELEROMETER_ROTATION setting only, without descendant URIs, then calls
     * onChange once so the current state is handled right away. The Handler is created on the
     * calling thread, the main thread in onCreateView, so callbacks arrive there.
     */
    private void registerRotationObserver() {
        // A view recreated without onDestroy would otherwise leave the earlier observer registered.
        unregisterRotationObserver();
        try {
            rotationObserver = new RotationObserver();
            contentResolver = getActivity().getContentResolver();
            contentResolver.registerContentObserver(Settings.System.getUriFor(
                            Settings.System.ACCELEROMETER_ROTATION),
                    false, rotationObserver);
            rotationObserver.onChange(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reaches the resolver through getActivity(); any exception, including one from a missing
     * activity, is printed, and the field is cleared only after a successful unregister.
     */
    private void unregisterRotationObserver() {
        try {
            if (rotationObserver != null) {
                getActivity().getContentResolver().unregisterContentObserver(rotationObserver);
                rotationObserver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives changes to the auto-rotate setting, delivered through the Handler given to super,
     * and the initial call from registerRotationObserver.
     */
    private class RotationObserver extends ContentObserver {
        public RotationObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
        }
    }
}
