/*
 * Drives AgeGate's birthdate sheet. It opens the sheet over an AboutActivity, types a month, day
 * and year, presses OK, and checks the error text, the stored birthdate and EEA flag, both
 * callbacks, and isAdult/isMinor. YEAR is the current year, so the tested ages move with the
 * clock.
 */
package info.selmevia.force.rotation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AgeGateTest {
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    private Activity host;
    private AgeGateDialog sheet;
    /**
     * Count the granted and dismissed callbacks passed to showAgeGateDialog.
     */
    private int granted, dismissed;

    @Before
    public void setUp() throws Exception {
        ScreenState.reset();
        // Sets the static flag's starting value. The valid-date test checks that the value passed
        // to open is the one stored.
        AppPrefs.outsideEea = true;
        host = Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private void open(boolean outsideEea) {
        AgeGate.showAgeGateDialog(host, () -> granted++, () -> dismissed++, outsideEea);
        // The sheet is the latest dialog Robolectric recorded, cast to AgeGateDialog so its fields
        // can be reached.
        sheet = (AgeGateDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
    }

    private TextView field(int id) {
        return sheet.findViewById(id);
    }

    /** Types the date, presses OK and returns the error shown, or null. */
    private String submit(String month, String day, String year) {
        field(R.id.txtMonth).setText(month);
        field(R.id.txtDay).setText(day);
        field(R.id.txtYear).setText(year);
        field(R.id.btnAgeOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView error = field(R.id.tvErrorMessage);
        // Returns null when the error view is not VISIBLE, so a hidden earlier message is never
        // reported.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    /**
     * Builds local midnight for a month counted from 1. Calendar months count from 0 and clear()
     * zeroes the time fields, so May 17 is set as month 4.
     */
    private static long midnight(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }

    @Test
    public void validDateStoresBirthdateAndEeaFlagAndRunsCallbacks() {
        open(false);
        // Someone 30 years old passes with no error. open(false) means the stored outside-EEA flag
        // must read false.
        assertNull(submit("5", "17", "" + (YEAR - 30)));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
        assertEquals(midnight(YEAR - 30, 5, 17), prefs.getLong(AppPrefs.KEY_BIRTHDATE_TIMESTAMP, 0));
        assertFalse(prefs.getBoolean(AppPrefs.KEY_OUTSIDE_EEA, true));
        assertEquals(1, granted);
        // On success both callbacks run once and the sheet closes.
        assertEquals(1, dismissed);
        assertFalse(sheet.isShowing());
        assertTrue(AgeGate.isAdult());
        assertFalse(AgeGate.isMinor());
    }

    @Test
    public void invalidDatesShowTheirMessageAndKeepTheSheet() {
        open(true);
        // All fields blank shows no error, but focus moves to the month field.
        assertNull(submit("", "", ""));
        assertTrue(field(R.id.txtMonth).hasFocus());
        String valid = host.getString(R.string.please_enter_valid_date);
        String year = host.getString(R.string.year_error);
        String real = host.getString(R.string.please_enter_your_real_birthday);
        // Each row holds month, day, year and the expected message. A missing day gets the generic
        // message and a three-digit year gets the year message. February 30, an age of two and the
        // year 1800 all get the real-birthday message.
        String[][] cases = {
                {"5", "", "1990", valid},
                {"5", "17", "199", year},
                {"02", "30", "1990", real},
                {"1", "1", "" + (YEAR - 2), real},
                {"1", "1", "1800", real}};
        for (String[] c : cases) {
            // The joined row text labels a failing case.
            assertEquals(String.join("/", c), c[3], submit(c[0], c[1], c[2]));
        }
        assertTrue(sheet.isShowing());
        assertEquals(0, granted + dismissed);
        // No invalid submission stores a birthdate.
        assertFalse(AppPrefs.isBirthdateSet());
    }

    @Test
    public void doneOnTheYearExpandsTwoDigitYearsFillsBlankDayAndMonthAndFocusStillAdvances() {
        open(true);
        TextView year = field(R.id.txtYear);
        // Done on the year expands 85 to 1985 and fills the blank month and day with 01.
        year.setText("85");
        year.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("01/01/1985", field(R.id.txtMonth).getText() + "/" + field(R.id.txtDay).getText() + "/" + year.getText());
        // A single 7 becomes 2007.
        year.setText("7");
        year.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("2007", year.getText().toString());
        // 30 is rejected with the year error, and nothing is granted.
        year.setText("30");
        year.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(host.getString(R.string.year_error), field(R.id.tvErrorMessage).getText().toString());
        assertEquals(0, granted);
        // Typing a month moves focus to the day, and typing a day moves it to the year.
        field(R.id.txtMonth).setText("3");
        assertTrue(field(R.id.txtDay).isFocused());
        field(R.id.txtDay).setText("4");
        assertTrue(year.isFocused());
    }

    @Test
    public void adultOnlyAfterEighteenYearsOfDays() {
        // Before any birthdate is stored, the user counts as a minor.
        assertTrue(AgeGate.isMinor());
        assertFalse(AgeGate.isAdult());
        open(true);
        assertNull(submit("1", "1", "" + (YEAR - 10)));
        assertTrue(AgeGate.isMinor());
        long now = System.currentTimeMillis();
        // Exactly 365 × 18 = 6570 days ago is still a minor; 6571 days is adult, so the cut-off is
        // counted in 365-day years.
        AppPrefs.birthdateTimestamp = now - TimeUnit.DAYS.toMillis(365 * 18);
        assertTrue(AgeGate.isMinor());
        AppPrefs.birthdateTimestamp = now - TimeUnit.DAYS.toMillis(365 * 18 + 1);
        assertTrue(AgeGate.isAdult());
        assertFalse(AgeGate.isMinor());
    }
}
