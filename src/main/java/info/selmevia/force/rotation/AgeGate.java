/*
 * Collects a birthdate in a non-cancelable bottom-sheet dialog, validates it, saves it as a
 * timestamp through AppPrefs, and answers age questions from that stored value. Text watchers and
 * key listeners move focus between the month, day and year fields, and the keyboard Done action
 * and the OK button both go through validateInputs, which calls isValidBirthdate. On success the
 * OK handler saves the local-midnight timestamp with the EEA flag, runs the caller's callbacks and
 * dismisses. The age queries read AppPrefs.birthdateTimestamp, where Long.MAX_VALUE means nothing
 * is stored, so they need AppPrefs loaded or saved first.
 */
package info.selmevia.force.rotation;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AgeGate {

    //True if the stored birthdate is older than the minimum age.
    public static boolean isAdult() {
        // The minimum comes from getMinimumAge, which is 18. With no stored birthdate
        // isOlderThanYears returns false, so this does too.
        return isOlderThanYears(getMinimumAge());
    }

    // Where a stored birthdate decides on ads, they are allowed only above the minimum age.
    public static boolean isAgeAllowed() {
        // Delegates entirely to isAdult, so it shares the same 18-year threshold of 365-day years.
        return isAdult();
    }

    // Without a stored birthdate the user counts as a minor.
    public static boolean isMinor() {
        return !isAdult();
    }

    /**
     * Returns true only for a real calendar date that is strictly before today, not in the current
     * year, and between 1095 and 70000 days before now. The parseInt calls below need digit-only
     * strings, and validateInputs only calls this after a digits-only check.
     */
    private static boolean isValidBirthdate(String day, String month, String year) {
        // Any empty part fails at once, before parsing.
        if (TextUtils.isEmpty(day) || TextUtils.isEmpty(month) || TextUtils.isEmpty(year)) {
            return false;
        }

        // Non-lenient parsing makes an impossible date such as 02/30/1990 throw ParseException
        // instead of rolling over into March. Locale.US keeps the parse independent of the device
        // locale.
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        df.setLenient(false);

        try {
            // The parsed Date is discarded, because the call only serves as the validity check.
            df.parse(AppUtils.padTwoDigits(month) + "/" + AppUtils.padTwoDigits(day) + "/" + year);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

        int dayInt = Integer.parseInt(day);
        int monthInt = Integer.parseInt(month);
        int yearInt = Integer.parseInt(year);

        //check real world year
        Calendar today = Calendar.getInstance();
        // Truncating today to local midnight means a birthdate equal to today does not compare as
        // after it, so only later dates fail the future check.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        int todayYear = today.get(Calendar.YEAR);
        int todayMonth = today.get(Calendar.MONTH);
        int todayDay = today.get(Calendar.DATE);

        // Any date in the current calendar year is rejected, even one months back, for example
        // January of this year typed in December.
        if (yearInt == todayYear) {
            return false;
        }

        if (monthInt > 12) {
            return false;
        }

        // Birthdate at local midnight, matching today's truncation so that after() compares date
        // against date.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, yearInt);
        cal.set(Calendar.MONTH, monthInt - 1);
        cal.set(Calendar.DATE, dayInt);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        if (cal.after(today)) {
            return false;
        }

        // Measured against the untruncated current time, then floored to whole days by
        // daysBetween.
        long diff = daysBetween(cal, Calendar.getInstance());

        // Rejects anything under 1095 days, which is three 365-day years. For example, a birthdate
        // two years back gives about 730 days and fails.
        if (diff < (365 * 3)) {
            return false;
        }

        // 70000 days is about 191 years (70000 / 365 ≈ 191.8), so birth years roughly two
        // centuries back fail.
        if (diff > 70000) {
            return false;
        }

        return true;
    }

    /**
     * Returns true only when a birthdate is stored and more than 365 × years whole days have
     * passed since it. With years = 18 the bar is 6570 days. Because leap days are not counted,
     * that bar is crossed a few days before the 18th calendar birthday.
     */
    public static boolean isOlderThanYears(int years) {
        // Long.MAX_VALUE is the unset marker, so without a stored birthdate the method falls
        // through to false.
        if (AppPrefs.birthdateTimestamp != Long.MAX_VALUE) {
            Calendar today = Calendar.getInstance();

            Calendar user = Calendar.getInstance();
            user.setTimeInMillis(AppPrefs.birthdateTimestamp);

            long diff = daysBetween(user, today);

            // The comparison is strictly greater, so exactly 6570 days at years = 18 still returns
            // false.
            if (diff > (365 * years)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gives whole days between the two instants regardless of argument order, since the difference
     * is made absolute before conversion. toDays truncates, so 36 hours gives 1 and 23 hours gives
     * 0.
     */
    public static long daysBetween(Calendar date1, Calendar date2) {

        long diff = date2.getTimeInMillis() - date1.getTimeInMillis();

        long days = TimeUnit.MILLISECONDS.toDays(
                Math.abs(diff));

        return (days);
    }

    /**
     * Age is days divided by 365, so 7300 days gives 20.0. It returns -999 as a marker when no
     * birthdate is stored, so callers must test for that before comparing ages.
     */
    public static float getAgeInYears() {
        if (AppPrefs.birthdateTimestamp != Long.MAX_VALUE) {

            Calendar today = Calendar.getInstance();

            Calendar user = Calendar.getInstance();
            user.setTimeInMillis(AppPrefs.birthdateTimestamp);

            long diff = daysBetween(user, today);

            return (float) diff / 365.0f;
        }

        return -999;
    }

    /**
     * Single source of the age threshold used by isAdult.
     */
    private static int getMinimumAge() {
        return 18;
    }

    /**
     * Starts from the current instant, zeroes the time of day and overwrites day, month and year
     * with the parsed values. The result is local midnight of the birthdate in the device time
     * zone. The strings must be digits, because parseInt throws otherwise, and the OK handler's
     * catch absorbs that.
     */
    private static Calendar buildBirthdateCalendar(String day, String month, String year) {

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.DATE, Integer.parseInt(day));
        cal.set(Calendar.MONTH, Integer.parseInt(month) - 1);
        cal.set(Calendar.YEAR, Integer.parseInt(year));

        return cal;
    }

    /**
     * Returns the raw, untrimmed text. It returns "" when the field or its text is null or reading
     * it throws, and validateInputs tests emptiness against that.
     */
    private static String getTextOrEmpty(TextInputEditText editText) {
        try {
            if (editText != null && editText.getText() != null) {
                return editText.getText().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Persists both values through the AppPrefs singleton, which also updates its static mirrors.
     * A null context skips saving, and any exception is only logged, so the dialog still dismisses
     * afterwards.
     */
    private static void saveAgeGateResult(Context context, long timestamp, boolean outsideEea) {
        try {
            if (context != null) {
                AppPrefs.getInstance(context).setBirthdateTimestamp(timestamp);
                AppPrefs.getInstance(context).setOutsideEea(outsideEea);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After a successful save, runnable then runnableDismiss run, in that order, only when context
     * is an AppCompatActivity that is not finishing. outsideEea is stored unchanged alongside the
     * birthdate. If any of the five required views is missing, no listeners are attached but the
     * dialog is still shown, and the OK button then does nothing.
     */
    public static void showAgeGateDialog(Context context, Runnable runnable, Runnable runnableDismiss, boolean outsideEea) {

        if (context != null) {
            AgeGateDialog bottomSheetDialog = new AgeGateDialog(context, R.style.BottomSheetDialog);
            bottomSheetDialog.setContentView(R.layout.bottom_sheet_age_gate_dialog);
            // Back presses and outside touches do not dismiss it, so the OK path below is what
            // closes it.
            bottomSheetDialog.setCancelable(false);
            Toolbar toolbar = bottomSheetDialog.findViewById(R.id.toolbar);
            Button btnOk = bottomSheetDialog.findViewById(R.id.btnAgeOk);
            TextInputEditText txtMonth = bottomSheetDialog.findViewById(R.id.txtMonth);
            TextInputEditText txtDay = bottomSheetDialog.findViewById(R.id.txtDay);
            TextInputEditText txtYear = bottomSheetDialog.findViewById(R.id.txtYear);
            TextView tvErrorMessage = bottomSheetDialog.findViewById(R.id.tvErrorMessage);
            // Holds the last seen text for the month and day fields, so each watcher can tell a
            // deletion (shorter than before) from typing. The year field has no watcher and so
            // needs no entry.
            final Hashtable<String, String> previousTexts = new Hashtable<>();
            previousTexts.put("txtMonth", "");
            previousTexts.put("txtDay", "");
            // Shared flag read by both text watchers. The Done handler raises it while filling
            // defaults, so those programmatic setText calls do not move focus.
            FlagHolder flagHolder = new FlagHolder();

            if (txtDay != null && txtMonth != null && txtYear != null && tvErrorMessage != null && btnOk != null) {

                txtMonth.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        try {

                            // Skips auto-advance for programmatic edits, and also leaves
                            // previousTexts unchanged for them.
                            if (flagHolder.ignoreTextChanges) {
                                return;
                            }

                            String preText = previousTexts.get("txtMonth");
                            if (preText == null) {
                                preText = "";
                            }

                            String text = s.toString();

                            // A shorter text means a deletion. It is recorded but never moves
                            // focus, so the user can erase within this field.
                            if (preText.length() > text.length()) {
                                //backspace, skip
                                previousTexts.put("txtMonth", s.toString());
                                return;
                            }

                            // Two characters complete a month, so focus jumps to the day field.
                            if (text.length() == 2) {
                                txtDay.requestFocus();
                            } else if (text.length() == 1) {
                                //jump to another if month > 1
                                boolean isDigits = TextUtils.isDigitsOnly(s);
                                if (isDigits) {
                                    int monthInt = Integer.parseInt(s.toString());
                                    // A single digit 2 to 9 cannot begin a two-digit month, so "3"
                                    // jumps to day at once. "1" waits for 10 to 12, and "0" waits
                                    // for 01 to 09.
                                    if (monthInt > 1) {
                                        txtDay.requestFocus();
                                    }
                                }
                            }
                            previousTexts.put("txtMonth", s.toString());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                txtDay.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        try {

                            if (flagHolder.ignoreTextChanges) {
                                return;
                            }

                            String preText = previousTexts.get("txtDay");
                            if (preText == null) {
                                preText = "";
                            }

                            String text = s.toString();

                            if (preText.length() > text.length()) {
                                //backspace, skip
                                previousTexts.put("txtDay", s.toString());
                                return;
                            }

                            // Same scheme as the month watcher: two characters complete the day.
                            if (s.length() == 2) {
                                txtYear.requestFocus();
                            } else if (s.length() == 1) {
                                boolean isDigits = TextUtils.isDigitsOnly(s);
                                if (isDigits) {
                                    int dayInt = Integer.parseInt(s.toString());
                                    // A single digit 4 to 9 cannot start a valid two-digit day, so
                                    // "4" jumps to year while "1" to "3" wait for a second digit.
                                    if (dayInt > 3) {
                                        txtYear.requestFocus();
                                    }
                                }
                            }
                            previousTexts.put("txtDay", s.toString());


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // Handles the keyboard Done key on the year field. When a year exists it fills an
                // empty day and month with "01", widens two-digit years, then validates to show
                // any error. Returning false leaves the event unconsumed, so the default Done
                // handling still runs.
                txtYear.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        tvErrorMessage.setVisibility(View.GONE);
                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            try {
                                String dayStr = txtDay.getText().toString().trim();
                                String monthStr = txtMonth.getText().toString().trim();
                                String yearStr = v.getText().toString().trim();

                                if (!TextUtils.isEmpty(yearStr)) {

                                    // Guards the two setText calls below so the watchers neither
                                    // jump focus nor record them as typing.
                                    flagHolder.ignoreTextChanges = true;
                                    if (TextUtils.isEmpty(dayStr)) {
                                        txtDay.setText("01");
                                    }

                                    if (TextUtils.isEmpty(monthStr)) {
                                        txtMonth.setText("01");
                                    }

                                    flagHolder.ignoreTextChanges = false;
                                }

                                // Widens short years. Values 50 to 99 become 19xx, so "85" becomes
                                // "1985". Values 0 to 14 become 2000 plus the value, so "7" or
                                // "07" becomes "2007". Values 15 to 49 and three-digit years are
                                // left as typed, and then fail the four-character year check in
                                // validateInputs.
                                if (TextUtils.isDigitsOnly(yearStr) && yearStr.length() > 0) {
                                    int yearInt = Integer.parseInt(yearStr);
                                    if (yearInt >= 50 && yearInt < 100) {
                                        txtYear.setText("19" + yearStr);
                                        txtYear.setSelection(txtYear.getText().length());
                                        btnOk.requestFocus();
                                    } else if (yearInt >= 0 && yearInt < 15) {
                                        yearInt = 2000 + yearInt;
                                        txtYear.setText(yearInt + "");
                                        txtYear.setSelection(txtYear.getText().length());
                                        btnOk.requestFocus();
                                    }
                                }

                                // Runs only for the Done action, and its result is ignored.
                                // Nothing is saved here; the user still has to press OK.
                                validateInputs(context, tvErrorMessage, txtMonth, txtDay, txtYear);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return false;
                    }
                });

                // Delete on an already empty day field moves focus back to month and consumes the
                // key. A delete with text present falls through to normal editing.
                txtDay.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_DEL
                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (TextUtils.isEmpty(txtDay.getText())) {
                                txtMonth.requestFocus();
                                return true;
                            }
                        }
                        return false;
                    }
                });

                // Same back-navigation, from an empty year field to the day field.
                txtYear.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_DEL
                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (TextUtils.isEmpty(txtYear.getText())) {
                                txtDay.requestFocus();
                                return true;
                            }
                        }
                        return false;
                    }
                });

                // Saves only when validateInputs returns true. Any exception, including a parseInt
                // failure, is logged and leaves the dialog open.
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            // The toolbar is hidden in landscape and shown in portrait,
                            // re-evaluated on each press.
                            if (AppUtils.isPortrait(context) == false) {
                                toolbar.setVisibility(View.GONE);
                            } else {
                                toolbar.setVisibility(View.VISIBLE);
                            }

                            tvErrorMessage.setVisibility(View.GONE);

                            if (validateInputs(context, tvErrorMessage, txtMonth, txtDay, txtYear)) {
                                //success

                                long timestamp = buildBirthdateCalendar(txtDay.getText().toString().trim(),
                                        txtMonth.getText().toString().trim(), txtYear.getText().toString().trim()).getTimeInMillis();

                                //save result
                                saveAgeGateResult(context, timestamp, outsideEea);

                                // Callbacks are skipped for a non-AppCompatActivity context or a
                                // finishing activity. The birthdate is already saved at this
                                // point, and the dialog still dismisses.
                                if (context != null && context instanceof AppCompatActivity && ((AppCompatActivity)context).isFinishing() == false) {
                                    if (runnable != null) {
                                        runnable.run();
                                    }

                                    if (runnableDismiss != null) {
                                        runnableDismiss.run();
                                    }
                                }

                                bottomSheetDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            bottomSheetDialog.show();
        }
    }

    /**
     * Returns true only when day, month and year are all digits, the year has at least four
     * characters, and isValidBirthdate accepts them. Every other path shows a message or moves
     * focus and returns false, as do missing views and any exception. Text is read untrimmed, so a
     * stray space fails the digit check.
     */
    private static boolean validateInputs(Context context, TextView tvErrorMessage, TextInputEditText txtMonth, TextInputEditText txtDay, TextInputEditText txtYear) {

        if (tvErrorMessage != null && txtDay != null && txtMonth != null && txtYear != null) {
            try {

                tvErrorMessage.setVisibility(View.GONE);

                String yyyy = getTextOrEmpty(txtYear);
                String mm = getTextOrEmpty(txtMonth);
                String dd = getTextOrEmpty(txtDay);

                // When all three fields are empty, no error text appears. Instead focus goes to
                // month, and the keyboard is toggled 300 ms later on the main looper once the
                // activity is confirmed not finishing.
                if (dd.length() == 0 && mm.length() == 0 && yyyy.length() == 0) {

                    txtMonth.requestFocus();
                    //show keyboard
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                if (context instanceof Activity && ((Activity) context).isFinishing() == false) {
                                    AppUtils.toggleKeyboard(context);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 300);
                } else if (dd.length() != 0 && mm.length() != 0) {
                    // Day and month are filled but the year is short, for example "199". The year
                    // text is selected for retyping and the year-specific message is shown.
                    if (yyyy.length() < 4) {
                        txtYear.selectAll();
                        tvErrorMessage.setVisibility(View.VISIBLE);
                        tvErrorMessage.setText(context.getString(R.string.year_error));
                    } else if (TextUtils.isDigitsOnly(mm)
                            && TextUtils.isDigitsOnly(dd)
                            && TextUtils.isDigitsOnly(yyyy)) {
                        // This is the only path on which the method can return true.
                        boolean valid = isValidBirthdate(dd, mm, yyyy);
                        if (valid == false) {
                            tvErrorMessage.setVisibility(View.VISIBLE);
                            tvErrorMessage.setText(context.getString(R.string.please_enter_your_real_birthday));
                        } else {
                            //reset error message
                            tvErrorMessage.setVisibility(View.GONE);
                            return true;
                        }
                    } else {
                        if (yyyy.length() < 4) {
                            tvErrorMessage.setVisibility(View.VISIBLE);
                            tvErrorMessage.setText(context.getString(R.string.please_enter_valid_date));
                        }
                    }
                } else {
                    // Reached when day or month is empty while another field is filled, for
                    // example only a year typed. It shows the generic invalid-date message.
                    tvErrorMessage.setVisibility(View.VISIBLE);
                    tvErrorMessage.setText(context.getString(R.string.please_enter_valid_date));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

}
