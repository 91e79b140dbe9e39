/*
 * Shows a date picker dialog bound to a text field and writes the chosen date back into it.
 * showDatePicker hides the keyboard, hands the field, an optional earliest date and an optional
 * listener to a new DatePickerFragment, and then shows it unless the activity is finishing. The
 * fragment starts the dialog at the date parsed from the field's text, or at today when the field
 * is empty. On selection it formats the date, notifies the listener, and sets the field unless the
 * field already shows that date. setup must run before the fragment is shown, because
 * onCreateDialog reads the field.
 */
package in.android.vcredit.ui.custom;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.DialogThemeHelper;
import in.android.vcredit.util.ShareHelper;

import java.util.Calendar;
import java.util.Date;

public class DatePickers {
    public interface OnDateSelectedListener {
        void onDateSelected(String formattedDate);
    }

    /**
     * Overload with no earliest date and no listener, so the only effect of a selection is the
     * field update.
     */
    public static void showDatePicker(androidx.appcompat.app.AppCompatActivity activity, View dateField) {
        showDatePicker(activity,dateField,null,null);
    }

    public static void showDatePicker(androidx.appcompat.app.AppCompatActivity activity, View dateField, Calendar minCalendar, OnDateSelectedListener listener) {
        DatePickerFragment fragment = new DatePickerFragment();
        ShareHelper.hideKeyboard(activity);
        // The cast requires dateField to be an EditText; any other View throws ClassCastException
        // here, before anything is shown.
        fragment.setup((EditText) dateField, minCalendar, listener);

        if (!activity.isFinishing()) {
            fragment.show(activity.getSupportFragmentManager(), "datePicker");
        }
    }

    public static class DatePickerFragment extends androidx.fragment.app.DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        /**
         * These are plain references passed to setup and are not written to the saved state, which
         * is why a recreated fragment finds dateField null in onCreate.
         */
        private EditText dateField;
        private Calendar minDate;
        private OnDateSelectedListener listener;

        public void setup(EditText dateField, Calendar minCalendar, OnDateSelectedListener listener) {
            this.dateField = dateField;
            this.minDate = minCalendar;
            this.listener = listener;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A picker that the system recreates has no field to fill, so it closes unshown.
            if (dateField == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker, unless the field holds one
            final Calendar c = Calendar.getInstance();
            String date = dateField.getText().toString();
            if (!TextUtils.isEmpty(date)) {
                // Every letter and space is stripped so that only digits and separators reach
                // DateUtils.parseDate; onDateSet strips the field the same way before its
                // comparison.
                date = date.replaceAll("[a-zA-Z ]", "");
                Date curDate = DateUtils.parseDate(date);
                c.setTime(curDate);
            }
            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, which is the form DatePickerDialog takes here and
            // hands back in onDateSet.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(DialogThemeHelper.wrapContextForDialog(getActivity()), this, year, month, day);

            if (minDate != null) {
                long time = minDate.getTimeInMillis();
                // setMinDate takes epoch milliseconds, and the picker disables days before that
                // instant.
                dialog.getDatePicker().setMinDate(time);
            }

            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            try {
                String formattedDate = DateUtils.formatDate(year, month, day);

                if (listener != null) {
                    // The listener is called before the comparison below, so it fires even when
                    // the field already shows the picked date.
                    listener.onDateSelected(formattedDate);
                }

                String formattedCompareDate = dateField.getText().toString();
                if (!TextUtils.isEmpty(formattedCompareDate)) {
                    formattedCompareDate = formattedCompareDate.replaceAll("[a-zA-Z ]", "");
                    // If the stripped field text equals the new formatted date, ignoring case,
                    // setText is skipped and the field keeps its current text.
                    if (formattedCompareDate.equalsIgnoreCase(formattedDate))
                        return;
                }
                dateField.setText(formattedDate);
            } catch (Exception e) {
                // Any exception from formatting or from updating the field is reported and
                // swallowed, so the field is left as it was.
                CrashReporter.recordException(e);
            }
        }
    }
}
