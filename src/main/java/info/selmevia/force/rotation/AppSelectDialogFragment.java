/*
 * Builds a picker of launchable apps that are not yet in the app database, and inserts the app the
 * user taps. onCreateDialog loads the list once and shares it between the adapter and the click
 * handler. saveApp writes the record through AppsDatabaseHelper and reports the result, and
 * onDismiss reports a cancel. Because a tap is followed by a dismiss, the reported flag makes sure
 * the listener hears exactly one outcome per dialog. The listener is a plain field, so a recreated
 * fragment has none until setSaveListener is called again.
 */
package info.selmevia.force.rotation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Lists the installed launchable apps that have no record yet. Picking one stores it with the
 * default orientation and reports (true, new id); closing without a pick reports (false, -1).
 */
public class AppSelectDialogFragment extends DialogFragment {

    /**
     * isSaved is false, with id -1, both on a cancel and on a failed insert.
     */
    public interface OnSelectionSavedListener {
        void onSelectionSaved(boolean isSaved, long id);
    }

    private OnSelectionSavedListener saveListener = null;
    /**
     * Set once the listener has been told, so the dismiss that follows a pick reports nothing.
     */
    private boolean reported = false;

    /**
     * The title goes into the arguments so it survives recreation, and onCreateDialog reads it
     * back with requireArguments.
     */
    public static AppSelectDialogFragment newInstance(String title) {
        AppSelectDialogFragment fragment = new AppSelectDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    public void setSaveListener(OnSelectionSavedListener listener) {
        saveListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireActivity throws when the fragment is not attached.
        final Context context = requireActivity();
        final List<AppItem> items = loadApps(context);

        // The adapter and the click handler use the same list, so which indexes straight into
        // items.
        return new AlertDialog.Builder(context)
                .setTitle(requireArguments().getString("title"))
                .setAdapter(new AppItemAdapter(context, items), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap on a list item also dismisses the AlertDialog, so saveApp reports
                        // first and the report in onDismiss is then ignored.
                        saveApp(context, items.get(which));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // On the tap path reported is already true, so nothing is sent; a cancel, a back press or
        // an outside touch reports (false, -1).
        report(false, -1);
    }

    /**
     * An app with several launcher entries is listed once. Icons are loaded when a row is shown.
     */
    private static List<AppItem> loadApps(Context context) {
        // The database is opened only to read the stored package names, and is closed before the
        // package query.
        AppsDatabaseHelper db = new AppsDatabaseHelper(context);
        List<AppRecord> records = db.getAllApps();
        db.close();

        HashSet<String> listed = new HashSet<String>();
        for (AppRecord record : records) {
            listed.add(record.packageName);
        }

        PackageManager pm = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);

        List<AppItem> items = new ArrayList<AppItem>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            // HashSet.add returns false both for packages already stored and for packages listed
            // once already. For example, a package with two launcher activities gets only one row.
            if (listed.add(info.activityInfo.packageName)) {
                AppItem item = new AppItem();
                item.packageName = info.activityInfo.packageName;
                // The label is loaded at once because the sort needs it; the icon is left for the
                // adapter to load.
                item.title = info.activityInfo.applicationInfo.loadLabel(pm).toString();
                items.add(item);
            }
        }

        // The sort ignores case, so "alpha" comes before "Beta".
        Collections.sort(items, (a, b) -> a.title.compareToIgnoreCase(b.title));
        return items;
    }

    /**
     * Stored as ensureDefaultProfile stores the default row: orientation 0, enabled, empty tags
     * and xml.
     */
    private void saveApp(Context context, AppItem item) {
        AppRecord record = new AppRecord();
        record.setPackageName(item.packageName);
        record.setOrientationNum(0L);
        record.setEnableNum(1L);
        record.setTag1("");
        record.setTag2("");
        record.setTag3("");
        record.setXml("");

        AppsDatabaseHelper db = new AppsDatabaseHelper(context);
        // insertApp returning -1 leads to report(false, -1).
        long id = db.insertApp(record);
        db.close();

        report(id != -1, id);
    }

    private void report(boolean isSaved, long id) {
        // reported becomes true even without a listener, so a listener attached afterwards hears
        // nothing from this dialog.
        if (!reported && saveListener != null) {
            saveListener.onSelectionSaved(isSaved, id);
        }
        reported = true;
    }

    static class AppItemAdapter extends ArrayAdapter<AppItem> {

        public AppItemAdapter(Context context, List<AppItem> items) {
            super(context, R.layout.app_select_row, items);
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            // A recycled row is reused, and only a new row is inflated.
            if (rowView == null) {
                rowView = View.inflate(getContext(), R.layout.app_select_row, null);
            }

            AppItem item = getItem(position);
            // The icon is cached on the item, so scrolling back to a row does not query
            // PackageManager again.
            if (item.icon == null) {
                item.icon = AppUtils.getAppIcon(item.packageName, getContext());
            }
            ((ImageView) rowView.findViewById(R.id.image)).setImageDrawable(item.icon);
            ((TextView) rowView.findViewById(R.id.tvName)).setText(item.title);

            return rowView;
        }
    }
}
