/*
 * Base screen for report lists that filter by a date range and can export to PDF. Subclasses
 * supply the report type, title, empty-message text, preview value and whether only one date is
 * used. initViews shows the view model's current date text in the two fields, opens a date picker
 * on tap, and forwards every text change to setFromDate or setToDate, which reload the data. The
 * PDF icon, placed in the reminder icon slot, starts PdfPreviewActivity with the report type and
 * dates as extras and hands getPdfPreviewValue over through SharedStringHolder.
 */
package in.android.vcredit.ui.reports.filter;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.e.SharedStringHolder;
import in.android.vcredit.constants.ReportType;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.ui.e.g.SearchableListActivity;
import in.android.vcredit.ui.custom.DatePickers;
import in.android.vcredit.ui.party.partyDetails.PdfPreviewActivity;

import java.util.List;

public abstract class ReportFilterBaseActivity<T, D extends ReportFilterViewModel<T>>
        extends SearchableListActivity<T, D> {

    /**
     * Either field can be null when the subclass layout lacks it, which is why initViews checks
     * each one before wiring it.
     */
    private EditText fromDateField, toDateField;

    /**
     * Empty hook that subclasses may override.
     */
    protected void updateFilterVisibility() {
    }

    @Override
    protected boolean hasNavigationDrawer() {
        return false;
    }

    // Value stored for the PDF preview screen
    protected abstract String getPdfPreviewValue();

    /**
     * Used both for ReportType.fromId in analytics and as the "extra_report_type" extra.
     */
    protected abstract int getReportType();

    protected abstract String getReportTitle();

    /**
     * When true, a from-date change also sets the view model's toDate, and the PDF intent sends ""
     * as the to-date.
     */
    protected abstract boolean isSingleDate();

    @Override
    protected void initViews() {
        super.initViews();

        fromDateField = findViewById(R.id.etFromDate);
        toDateField = findViewById(R.id.etToDate);
        // Sends PDF icon taps to this activity's onClick, where the ivReminderIcon case handles
        // them.
        reminderIcon.setOnClickListener(this);
        if (fromDateField != null) {
            // The text is filled in before the watcher is attached, so showing the stored date
            // does not call setFromDate and trigger an extra refresh.
            fromDateField.setText(viewModel.getFromDateText().getValue());
            fromDateField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DatePickers.showDatePicker(ReportFilterBaseActivity.this, fromDateField);
                }
            });
            fromDateField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // No-op
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // No-op
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The single-date flag is passed on every change so the view model can mirror
                    // the date into toDate.
                    viewModel.setFromDate(editable.toString(), isSingleDate());
                }
            });
        }
        if (toDateField != null) {
            // As with the from-date field, setting the text first keeps the initial fill from
            // calling setToDate.
            toDateField.setText(viewModel.getToDateText().getValue());
            toDateField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DatePickers.showDatePicker(ReportFilterBaseActivity.this, toDateField);
                }
            });
            toDateField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // No-op
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // No-op
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    viewModel.setToDate(editable.toString());
                }
            });
        }

    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden for every click, including those passed to super.onClick.
        ShareHelper.hideKeyboard(this);
        switch (view.getId()) {
            case R.id.ivReminderIcon:
                AnalyticsTracker.trackEventValue("REPORT_BUTTON_CLICKED_PDF",
                        ReportType.fromId(getReportType()).getName(false));
                Intent intent = new Intent(this, PdfPreviewActivity.class);
                intent.putExtra("extra_report_type", getReportType());
                intent.putExtra("extra_from_date",
                        viewModel.getFromDateText().getValue());
                intent.putExtra("extra_to_date",
                        isSingleDate() ? "" : viewModel.getToDateText().getValue());
                // The preview value is stored before startActivity so the preview screen can read
                // it on start instead of getting it through the intent.
                SharedStringHolder.setStoredValue(getPdfPreviewValue());
                startActivity(intent);
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getReportTitle());
        setShareVisible(false);
        // The PDF icon takes the reminder icon slot, and initViews attaches its click handler.
        setReminderIcon(true, R.drawable.ic_pdf);
        setLanguageSelectorVisible(false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void readIntentExtras() {
    }

    @Override
    protected int getSortLayoutId() {
        return R.layout.layout_report_filter_option;
    }

    @Override
    protected void onItemsLoaded(List<T> list) {
        if (list != null &&
                list.size() > 0) {
            // The adapter receives the list together with the empty-state text, built by
            // formatting the subclass's empty-message string into ERROR_NOT_EXISTS.
            adapter.updateItems(list, getString(R.string.ERROR_NOT_EXISTS,
                    getString(getEmptyMessageId())));

        } else {
            adapter.updateItems(list, getString(R.string.ERROR_NOT_EXISTS,
                    getString(getEmptyMessageId())));
        }
    }
}
