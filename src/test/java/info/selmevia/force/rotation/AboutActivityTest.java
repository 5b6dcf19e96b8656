package info.selmevia.force.rotation;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Scanner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Before
    public void setUp() throws Exception {
        // Clears state left by earlier tests before the activity is built.
        ScreenState.reset();
    }

    private String text(AboutActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsVersionCopyrightYearAndLicenseDialog() throws Exception {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version text is the literal version name, a newline, then AppUtils.buildDeviceInfo
        // for the same activity.
        assertEquals("1.0\n" + AppUtils.buildDeviceInfo(a), text(a, R.id.tvVersionName));
        // The year comes from the clock at test time, so this check stays valid in any year.
        assertTrue(text(a, R.id.tvBy).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        a.findViewById(R.id.tvLicense).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        String license;
        try (InputStream in = a.getAssets().open("license.txt")) {
            // The \A delimiter matches only the start of input, so next() returns the whole file
            // as one token.
            license = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // A length floor keeps an empty or cut-short asset from making the equality below pass.
        assertTrue(license.length() > 100);
        assertEquals(license, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
    }
}
