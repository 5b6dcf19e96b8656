package info.selmevia.force.rotation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class AboutActivity extends AppCompatActivity {

    /**
     * Holds this activity, used for resource lookups and as the context passed to the AppUtils
     * click helpers.
     */
    private Context context = this;

    /**
     * Number passed to AppUtils.setInfoClick together with the license text.
     */
    private static final int id_license_text = 13;
    private TextView versionNameView, licenseView, privacyView, copyrightView;
    private String versionName = "";

    private void initViews() {
        setContentView(R.layout.activity_about);

        String deviceInfo = AppUtils.buildDeviceInfo(this);

        versionNameView = findViewById(R.id.tvVersionName);
        // Reads versionName, so loadVersionName must run first; if the lookup failed, the view
        // starts with an empty line followed by the device info.
        versionNameView.setText(versionName + "\n" + deviceInfo);
        licenseView = findViewById(R.id.tvLicense);
        privacyView = findViewById(R.id.tvPrivacyPolicy);
        copyrightView = findViewById(R.id.tvBy);

        String copyright = getString(R.string.copyright_notice, Calendar.getInstance().get(Calendar.YEAR));
        copyrightView.setText(copyright);

        // The whole license is read once here and handed to the click handler, so a click shows
        // this text rather than reading the asset again.
        String text = readLicenseText();
        AppUtils.underlineText(licenseView);
        AppUtils.setInfoClick(this.licenseView, context.getString(R.string.component_license), text, context, id_license_text);

        String url = context.getString(R.string.privacy_policy_url);
        AppUtils.setLinkClick(privacyView, url, context);
    }

    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(context.getString(R.string.about));
    }

    private void loadVersionName() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Any failure in the lookup falls into the catch below, which leaves versionName
            // empty.
            versionName = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = "";
        }
    }

    /**
     * Copies the asset one byte at a time into a buffer and decodes it with the platform default
     * charset. It returns an empty string if the asset cannot be opened, and whatever was read so
     * far if reading fails partway.
     */
    private String readLicenseText() {

        String name = "license.txt";
        String text = "";
        try {
            ByteArrayOutputStream outputStream;
            InputStream in = context.getAssets().open(name);

            outputStream = new ByteArrayOutputStream();
            try {
                // read() returns -1 at end of stream, which ends the loop.
                for (int ch = in.read(); ch != -1; ch = in.read())
                    outputStream.write(ch);
                in.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

            text = outputStream.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.refreshSettingsForActivity(context, this);

        // Must come before initViews, which writes versionName into the text view.
        loadVersionName();

        initViews();
        setupToolbar();
        EdgeToEdgeHelper.applyEdgeToEdge(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow arrives as android.R.id.home; returning true marks the press as handled.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
