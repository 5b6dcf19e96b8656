/*
 * Shows the per-app orientation profiles stored through AppsDatabaseHelper and lets the user add
 * profiles, delete them and pick each one's orientation. onCreate refreshes settings, loads the
 * orientation names and registers an observer on the system auto-rotate setting, then builds the
 * list, the mode buttons and the quota text. Rows flow from the database into the profiles field,
 * which ProfileAdapter renders. Each change is written to the database, and then reload re-reads
 * every row and notifies the adapter. The deleting flag switches rows between mode icons and
 * delete buttons, and the adding flag blocks a second add dialog until it is cleared.
 */
package info.selmevia.force.rotation;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ProfileListActivity extends ConsentAdActivity
{
    /**
     * Set in onCreate and set to null in onDestroy, so it holds the most recently created instance
     * or null.
     */
    public static ProfileListActivity instance = null;
    private Context self = this;

    /**
     * Replaced as a whole by reloadProfiles rather than edited in place; ProfileAdapter reads this
     * field directly, so the new list is shown after notifyDataSetChanged.
     */
    private List<AppRecord> profiles = new ArrayList<AppRecord>();
    private ListView listView;
    private ProfileAdapter adapter;
    private ImageView addModeButton;
    private ImageView deleteModeButton;
    private ImageView okModeButton;
    /**
     * True while an add dialog is open, which blocks a second one; the save listener clears it,
     * and so does the branch that shows the upgrade dialog instead.
     */
    public boolean adding = false;
    /**
     * While true, rows show delete buttons in place of mode icons, and choices made in the
     * orientation dialog are not saved.
     */
    private boolean deleting = false;
    private SettingsObserver settingsObserver;
    private ContentResolver contentResolver;
    /**
     * Loaded in init from orientation_array; the array index is the orientationNum stored per
     * profile, with 0 meaning follow the system.
     */
    private String[] orientationNames = null;
    private TextView quotaText;

    private void setupViews()
    {
        setContentView(R.layout.activity_profile_list_inner);
        setupListView();
        setupModeButtons();
        // Must run after setContentView, because it looks up tvFreeQuota in the inflated layout.
        updateQuotaText();
    }

    private void reloadProfiles()
    {
        if (this.profiles != null)
        {
            AppsDatabaseHelper db = new AppsDatabaseHelper(this.self);
            // Re-reads every row from scratch, so the list matches the database after any add,
            // delete or update.
            this.profiles = db.getAllApps();
            db.close();
        }
    }

    private void refreshList()
    {
        if (this.adapter != null)
        {
            this.adapter.notifyDataSetChanged();
        }
    }

    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(this.self.getString(R.string.apps_list));
        }
    }

    private void setupListView()
    {
        reloadProfiles();
        this.listView = findViewById(R.id.lvApps);

        // add footer
        LayoutInflater layoutInflater = LayoutInflater.from(this.self);
        View addFreeFooter = layoutInflater.inflate(R.layout.dummy_footer, null);
        // The footer is not selectable, and the adapter's getCount leaves it out, so a click
        // position equal to profiles.size() refers to the footer.
        this.listView.addFooterView(addFreeFooter, null, false);

        this.adapter = new ProfileAdapter(this.self, R.layout.apps_list_row_inner);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                onProfileClicked(i);
            }
        });
    }

    private void setupModeButtons()
    {
        this.addModeButton = findViewById(R.id.btnAddMode);
        this.deleteModeButton = findViewById(R.id.btnDeleteMode);
        this.okModeButton = findViewById(R.id.btnOkMode);

        addModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Adding is only possible while the indicator is enabled; otherwise the rows are
                // drawn greyed out as well.
                if (AppPrefs.showIndicator)
                {
                    if (adding == false)
                    {
                        adding = true;

                        AppsDatabaseHelper db = new AppsDatabaseHelper(self);
                        // The current row count is read before the dialog is shown and decides
                        // whether the free limit is reached.
                        int count = db.getAppCount();
                        db.close();

                        final AppSelectDialogFragment dialog = AppSelectDialogFragment.newInstance(getString(R.string.add_dialog_title));
                        dialog.setSaveListener(new AppSelectDialogFragment.OnSelectionSavedListener() {
                            @Override
                            public void onSelectionSaved(boolean isSaved, long id)
                            {
                                ProfileListActivity activity = ProfileListActivity.this;
                                if (activity != null)
                                {
                                    // Runs whether or not anything was saved, so the list is
                                    // refreshed and adding is always released when the listener
                                    // fires.
                                    activity.reload();
                                    activity.adding = false;

                                    // For a newly saved row, the list scrolls to the end and the
                                    // orientation dialog opens for that row.
                                    if (isSaved && id != -1)
                                    {
                                        activity.scrollToBottom();
                                        activity.selectProfileById(id);
                                    }
                                }
                            }
                        });

                        // Either purchase skips the limit. Otherwise, with trialLimit 3, a count
                        // of 4 still opens the dialog and a count of 5 shows the upgrade dialog.
                        if (AppPrefs.fullAppPurchased || AppPrefs.removeAdPurchased)
                        {
                            dialog.show(getSupportFragmentManager(), "dialog");
                        }
                        else if (count > MainActivity.trialLimit + 1)
                        {
                            showUpgradeDialog();
                            // No save listener will fire on this path, so adding is cleared here.
                            adding = false;
                        }
                        else
                        {
                            dialog.show(getSupportFragmentManager(), "dialog");
                        }
                    }
                }
            }
        });

        okModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Leaving delete mode brings back the add and delete buttons, and the redraw hides
                // the row delete buttons again.
                deleting = false;
                addModeButton.setVisibility(View.VISIBLE);
                deleteModeButton.setVisibility(View.VISIBLE);
                okModeButton.setVisibility(View.GONE);
                refreshList();
            }
        });
        deleteModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (AppPrefs.showIndicator)
                {
                    deleting = true;
                    addModeButton.setVisibility(View.GONE);
                    deleteModeButton.setVisibility(View.GONE);
                    okModeButton.setVisibility(View.VISIBLE);
                    refreshList();
                }
            }
        });
    }

    private void showAdIfNeeded()
    {
        // Consent is only checked after the GDPR flow has been started elsewhere.
        if (GdprConsentManager.gdprFlowStarted)
        {
            checkConsent(this,
                    null,
                    null,
                    null,
                    false,
                    true);
        }
    }

    private void updateQuotaText()
    {
        try
        {
            quotaText = findViewById(R.id.tvFreeQuota);

            // Only the full purchase hides the quota text; in every other case it shows trialLimit
            // through the free_app_quota string.
            if (AppPrefs.fullAppPurchased)
            {
                if (quotaText != null)
                {
                    quotaText.setVisibility(View.GONE);
                }
            }
            else
            {
                if (quotaText != null)
                {
                    quotaText.setText(getString(R.string.free_app_quota, MainActivity.trialLimit));
                    quotaText.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    class ProfileAdapter extends ArrayAdapter<AppRecord>
    {
        Context context;
        int layoutResourceId;

        public ProfileAdapter(Context context, int layoutResourceId)
        {
            // The list passed to super is only the initial one; getCount and getView below read
            // the outer profiles field, so they follow each reload.
            super(context, layoutResourceId, profiles);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public int getCount()
        {
            // A null list shows zero rows.
            if (profiles == null)
            {
                return 0;
            }
            else
            {
                return profiles.size();
            }
        }

        @Override
        public View getView(int position, View row, ViewGroup parent)
        {
            View view = row;
            ProfileRowHolder holder = null;

            // A new row view caches its child views in a ProfileRowHolder tag, and recycled rows
            // reuse it.
            if(view == null)
            {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view =  inflater.inflate(this.layoutResourceId, null);

                holder = new ProfileRowHolder(view);
                view.setTag(holder);
            }
            else
            {
                holder = (ProfileRowHolder)view.getTag();
            }

            final AppRecord app = profiles.get(position);
            // The row with packageName default_profile is the built-in profile: it gets a fixed
            // name and icon and can't be deleted.
            boolean isDefaultProfile = app.packageName.equals("default_profile");

            if (isDefaultProfile)
            {
                holder.nameView.setText(this.context.getString(R.string.default_profile));
                holder.iconView.setImageResource(R.mipmap.ic_default_app);
                holder.iconView.setColorFilter(Color.BLACK);
            }
            else
            {
                // Installed apps show their label and icon; apps that are no longer installed show
                // the raw package name with a grey default icon.
                if (BGService.isPackageInstalled(this.context, app.packageName))
                {
                    String appName = AppUtils.getAppLabel(app.packageName, this.context);
                    holder.nameView.setText(app.packageName);
                    Drawable appIcon = AppUtils.getAppIcon(app.packageName, this.context);
                    holder.iconView.setImageDrawable(appIcon);
                    holder.iconView.setColorFilter(Color.TRANSPARENT);
                    holder.nameView.setText(appName);
                }
                else
                {
                    holder.nameView.setText(app.packageName);
                    holder.iconView.setImageResource(R.mipmap.ic_default_app);
                    holder.iconView.setColorFilter(Color.GRAY);
                }
            }

            // The package name is carried on the button tag, so confirmDelete and deleteProfile
            // read it from the clicked view rather than from a position.
            holder.deleteButton.setTag(app.packageName);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    confirmDelete(view);
                }
            });

            holder.packageName = app.packageName;

            // orientationNum is stored as a long and narrowed here for the lookup in
            // bindOrientationRow.
            bindOrientationRow(this.context, holder, (int)app.orientationNum);

            // A disabled indicator greys out every row to match the disabled add and delete
            // buttons.
            if (AppPrefs.showIndicator)
            {
                holder.rootLayout.setBackgroundColor(Color.TRANSPARENT);
                holder.nameView.setTextColor(Color.BLACK);
            }
            else
            {
                holder.rootLayout.setBackgroundColor(Color.parseColor("#EEEEEE"));
                holder.nameView.setTextColor(Color.GRAY);
            }

            if (deleting)
            {
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.modeIconView.setVisibility(View.GONE);
                if (isDefaultProfile)
                {
                    holder.deleteButton.setEnabled(false);
                }
                else
                {
                    holder.deleteButton.setEnabled(true);
                }
            }
            else
            {
                holder.deleteButton.setVisibility(View.GONE);
                holder.modeIconView.setVisibility(View.VISIBLE);
                // Row views are recycled, so the button is re-enabled here in case this view last
                // showed the default profile.
                holder.deleteButton.setEnabled(true);
            }

            return view;
        }

        /**
         * Builds the confirmation text from the delete_confirm string plus the app label, or the
         * package name if the app is gone; only the OK button acts.
         */
        private void confirmDelete(final View view)
        {
            if (this.context != null)
            {
                if (view != null)
                {
                    final String packageName = (String) view.getTag();

                    if (packageName != null)
                    {
                        String title = this.context.getString(R.string.delete);
                        String msg = this.context.getString(R.string.delete_confirm);

                        if (BGService.isPackageInstalled(this.context, packageName))
                        {
                            msg += "\n\n" + AppUtils.getAppLabel(packageName, this.context);
                        }
                        else
                        {
                            msg += "\n\n" + packageName;
                        }

                        String leftBtnText = this.context.getString(R.string.ok);
                        String rightBtnText = this.context.getString(R.string.cancel);

                        DialogInterface.OnClickListener yesBtnOnClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                deleteProfile(view);
                            }
                        };

                        DialogInterface.OnClickListener noBtnOnClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {

                            }
                        };

                        AppUtils.showTwoButtonDialog(this.context, title, msg, leftBtnText, rightBtnText, yesBtnOnClickListener, noBtnOnClickListener);
                    }
                }
            }
        }

        /**
         * Looks up the row by package name; if no row exists, nothing is deleted but the list is
         * still reloaded. Errors are printed and the list is left as it was.
         */
        private void deleteProfile(View view)
        {
            final String packageName = (String) view.getTag();

            if (packageName != null)
            {
                try
                {
                    AppsDatabaseHelper db = new AppsDatabaseHelper(this.context);
                    AppRecord profile = db.getAppByPackage(packageName);
                    if (profile != null)
                    {
                        db.deleteApp(profile);
                    }
                    db.close();

                    reload();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }


    static class LabelIconHolder
    {
        TextView label;
        ImageView icon;
    }

    /**
     * Caches a row's child views so getView can avoid repeated findViewById calls on recycled
     * rows.
     */
    static class ProfileRowHolder
    {
        public TextView nameView;
        public TextView descView;
        public ImageView iconView;
        public ImageView modeIconView;
        public String packageName = "";
        public Button deleteButton;
        public LinearLayout rootLayout;

        public ProfileRowHolder(View row)
        {
            nameView = row.findViewById(R.id.tvAppName);
            descView = row.findViewById(R.id.tvAppDesc);
            iconView = row.findViewById(R.id.image);
            modeIconView = row.findViewById(R.id.image2);
            deleteButton = row.findViewById(R.id.btnDelete);
            rootLayout = row.findViewById(R.id.rootLayout);
        }
    }

    /**
     * A value of 0 shows whether system auto-rotate is on, which SettingsObserver keeps current.
     * Values 1 to 6 pick the matching name and icon, so 4 gives orientationNames[4] with the
     * landscape icon. Any other value falls back to orientationNames[0] with the portrait icon.
     */
    private void bindOrientationRow(final Context context, final ProfileRowHolder holder, int orientationNum)
    {
        if (orientationNum == 0)
        {
            if (context != null)
            {
                if (AppUtils.isAutoRotationOn(context))
                {
                    holder.descView.setText(context.getString(R.string.system_autorotate_on));
                }
                else
                {
                    holder.descView.setText(context.getString(R.string.system_autorotate_off));
                }
                holder.descView.setVisibility(View.VISIBLE);

                holder.modeIconView.setImageResource(R.drawable.ic_rotate_default);
            }
        }
        else
        {
            // Fallback for values outside 1 to 6.
            String s = this.orientationNames[0];
            int icon = R.drawable.ic_rotate_portrait;

            if (orientationNum == 1)
            {
                s = this.orientationNames[1];
            }
            else if (orientationNum == 2)
            {
                s = this.orientationNames[2];
                icon = R.drawable.ic_rotate_portrait_rev;
            }
            else if (orientationNum == 3)
            {
                s = this.orientationNames[3];
                icon = R.drawable.ic_rotate_portrait_sensor;
            }
            else if (orientationNum == 4)
            {
                s = this.orientationNames[4];
                icon = R.drawable.ic_rotate_landscape;
            }
            else if (orientationNum == 5)
            {
                s = this.orientationNames[5];
                icon = R.drawable.ic_rotate_landscape_rev;
            }
            else if (orientationNum == 6)
            {
                s = this.orientationNames[6];
                icon = R.drawable.ic_rotate_landscape_sensor;
            }

            holder.modeIconView.setImageResource(icon);
            holder.descView.setText(s);
            holder.descView.setVisibility(View.VISIBLE);
        }
    }

    private void registerRotationObserver()
    {
        try
        {
            this.settingsObserver = new SettingsObserver();

            this.contentResolver = getContentResolver();
            // Watches only the auto-rotate setting, which is what the text of rows with
            // orientation 0 depends on.
            this.contentResolver.registerContentObserver(Settings.System.getUriFor(Settings.System
                    .ACCELEROMETER_ROTATION), false, this.settingsObserver);

            // Called once right away, so rows drawn before registration are redrawn.
            this.settingsObserver.onChange(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private class SettingsObserver extends ContentObserver
    {
        public SettingsObserver()
        {
            // The handler binds to the looper of the creating thread; it is created from onCreate,
            // so onChange runs on the UI thread.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange)
        {
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void onProfileClicked(int position)
    {
        // A position equal to the row count is the footer and is ignored.
        boolean isFooter = (position == this.profiles.size()) ? true : false;

        if (isFooter)
        {
            // do nothing
        }
        else
        {
            AppRecord app = this.profiles.get(position);
            if (app != null)
            {
                showOrientationDialog(app, position);
            }
        }
    }

    /**
     * Used after an add to open the orientation dialog for the new row; if no row has the id,
     * position stays 0 and the first row's dialog opens.
     */
    private void selectProfileById(long id)
    {
        if (this.profiles != null)
        {
            int position = 0;

            for (int i = 0; i != this.profiles.size(); i++)
            {
                AppRecord app = this.profiles.get(i);
                if (app.id == id)
                {
                    position = i;
                    break;
                }
            }

            onProfileClicked(position);
        }
    }

    /**
     * Lists the orientation choices in the dialog, pairing each index with the same icon that
     * bindOrientationRow uses and highlighting the current choice.
     */
    public class OrientationAdapter extends ArrayAdapter
    {
        private String[] items = null;
        private long selectedIndex = 0;
        private LayoutInflater inflater = getLayoutInflater();
        private final int layoutRes;

        public OrientationAdapter(Context context, int textViewResourceId, String[] items, long selectedIndex)
        {
            super(context, textViewResourceId, items);
            layoutRes = textViewResourceId;
            this.items = items;
            this.selectedIndex = selectedIndex;
        }

        /**
         * The view holder pattern is the same as in ProfileAdapter. showLabel false hides the
         * text, leaving only the icon.
         */
        public View getRowView(int position, View row, ViewGroup parent, boolean showLabel)
        {
            View view = row;

            HomeFragment.OrientationSpinnerHolder holder;

            if(view == null)
            {
                view =  inflater.inflate(layoutRes, null);

                holder = new HomeFragment.OrientationSpinnerHolder();
                holder.text = view.findViewById(R.id.text);
                holder.image = view.findViewById(R.id.image);
                view.setTag(holder);
            }
            else
            {
                holder = (HomeFragment.OrientationSpinnerHolder)view.getTag();
            }

            String s = items[position];

            holder.text.setText(s);
            holder.text.setTextColor(Color.BLACK);

            // Index 0 is the system default icon, and indexes past 6 fall back to it as well.
            if (position == 0)
            {
                holder.image.setImageResource(R.drawable.ic_rotate_default);
            }
            else if (position == 1)
            {
                holder.image.setImageResource(R.drawable.ic_rotate_portrait);
            }
            else if (position == 2)
            {
                holder.image.setImageResource(R.drawable.ic_rotate_portrait_rev);
            }
            else if (position == 3)
            {
                holder.image.setImageResource(R.drawable.ic_rotate_portrait_sensor);
            }
            else if (position == 4)
            {
                holder.image.setImageResource(R.drawable.ic_rotate_landscape);
            }
            else if (position == 5)
            {
                holder.image.setImageResource(R.drawable.ic_rotate_landscape_rev);
            }
            else if (position == 6)
            {
                holder.image.setImageResource(R.drawable.ic_rotate_landscape_sensor);
            }
            else
            {
                holder.image.setImageResource(R.drawable.ic_rotate_default);
            }

            // Compares the stored long orientationNum with the row index, so the profile's current
            // orientation is drawn in blue.
            if (selectedIndex == position)
            {
                holder.text.setTextColor(Color.BLUE);
            }
            else
            {
                holder.text.setTextColor(Color.BLACK);
            }


            if (showLabel)
            {
                holder.text.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.text.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent)
        {
            // Rows in the dialog list always show their label.
            return getRowView(position, row, parent, true);
        }

    }


    /**
     * Inflates a custom dialog with the app's name and icon over the orientation list. Tapping an
     * item stores its index as the profile's orientationNum, then closes the dialog.
     */
    private void showOrientationDialog(final AppRecord profile, final int position)
    {
        if (profile != null)
        {
            View dialogView = LayoutInflater.from(this.self).inflate(R.layout.apps_select_mode_dialog_inner, null);
            final ListView lv = dialogView.findViewById(R.id.lvOrientation);

            Toolbar toolbar = dialogView.findViewById(R.id.toolbar);
            final TextView appName = dialogView.findViewById(R.id.tvAppName);
            ImageView logo = dialogView.findViewById(R.id.logo);

            // If the label or icon lookup throws, the error is printed and the dialog still opens
            // without them.
            try
            {
                if (profile.packageName.equals("default_profile"))
                {
                    String name = getString(R.string.default_profile);
                    logo.setImageResource(R.drawable.ic_other_apps_large);
                    logo.setColorFilter(Color.WHITE);
                    appName.setText(name);
                }
                else
                {
                    String name = AppUtils.getAppLabel(profile.packageName, this.self);
                    logo.setImageDrawable(AppUtils.getAppIcon(profile.packageName, this.self));
                    appName.setText(name);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(this.self);
            builder.setView(dialogView);
            builder.setCancelable(true);

            final AlertDialog dialog = builder.show();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                }
            });

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                {
                    // In delete mode, a tap only closes the dialog and saves nothing.
                    if (deleting == false)
                    {
                        if (profile != null)
                        {
                            String targetPackageName = profile.packageName;

                            AppsDatabaseHelper db = new AppsDatabaseHelper(self);
                            // The row is fetched fresh by package name, so the update acts on the
                            // current database record and not on the object the dialog was opened
                            // with.
                            AppRecord profile = db.getAppByPackage(targetPackageName);
                            if (profile != null)
                            {
                                // The tapped list index becomes the stored value, so
                                // orientation_array order must match the values bindOrientationRow
                                // expects.
                                profile.orientationNum = i;
                                db.updateApp(profile);
                            }
                            db.close();
                            // Reloading replaces the AppRecord objects, so the list is rebuilt from
                            // the database.
                            reloadProfiles();
                            refreshList();
                        }
                    }

                    // Runs whether or not anything was saved.
                    dialog.dismiss();
                }
            });

            // The record's current orientationNum is passed in as the highlighted index.
            OrientationAdapter orientationAdapter = new OrientationAdapter(this, R.layout.orientation_spinner_view, this.orientationNames, profile.orientationNum);
            lv.setAdapter(orientationAdapter);
        }
    }


    /**
     * Offers the upgrade screen when the free row limit is reached; cancel does nothing.
     */
    private void showUpgradeDialog()
    {
        String title = self.getString(R.string.buy);
        String msg = self.getString(R.string.upgrade_unlock_record_limit);
        String leftBtnText = self.getString(R.string.ok);
        String rightBtnText = self.getString(R.string.cancel);

        DialogInterface.OnClickListener yesBtnOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                if (self != null)
                {
                    Intent intent = new Intent();
                    intent.setClass(self, UpgradeActivity.class);
                    startActivityWithLog(ProfileListActivity.this, intent);
                }
            }
        };

        DialogInterface.OnClickListener noBtnOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {

            }
        };

        AppUtils.showTwoButtonDialog(self, title, msg, leftBtnText, rightBtnText, yesBtnOnClickListener, noBtnOnClickListener);
    }

    private void init()
    {
        // Must run before the rows are bound, because bindOrientationRow indexes this array.
        this.orientationNames = getResources().getStringArray(R.array.orientation_array);

        registerRotationObserver();
    }

    public void reload()
    {
        reloadProfiles();
        refreshList();
    }

    /**
     * Posted so the selection is applied after the list has processed the reloaded data; count
     * minus one is the last profile, because the footer is not counted.
     */
    public void scrollToBottom()
    {
        if (this.listView != null)
        {
            this.listView.post(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        ProfileListActivity.this.listView.setSelection(adapter.getCount() - 1);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs before the views are built, since binding reads AppPrefs flags.
        AppUtils.refreshSettingsForActivity(this.self, this);

        instance = this;

        // init has to come before setupViews, so the orientation names exist when the first rows
        // are bound.
        init();
        setupViews();
        setupActionBar();

        EdgeToEdgeHelper.applyEdgeToEdge(this);

        showAdIfNeeded();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops rotation callbacks from reaching an adapter whose activity is gone.
        getContentResolver().unregisterContentObserver(this.settingsObserver);
        instance = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The home button was enabled as Up in setupActionBar; it just closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Writes a log line, then starts the activity; a null intent is ignored after logging.
     */
    static void startActivityWithLog(Context context, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;

        context.startActivity(intent);
    }

}
