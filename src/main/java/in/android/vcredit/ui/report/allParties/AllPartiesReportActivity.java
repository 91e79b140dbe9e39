/*
 * Shows every party's balance as of one date, filtered by a category chosen from a dropdown, and
 * exports the same data as a PDF. It takes an AllPartiesViewModel, fills an autocomplete with the
 * view model's party options, and hands a picked option to setPartyFilter. Whenever the totals
 * LiveData emits, the current items and the per-party balance map go to PartyAdapter. The PDF
 * preview builds HTML from the view model's totals and its receivable and payable lists, and the
 * selected option decides which of them are included.
 */
package in.android.vcredit.ui.report.allParties;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.db.model.Party;
import in.android.vcredit.ui.custom.DividerItemDecoration;
import in.android.vcredit.ui.reports.filter.ReportFilterBaseActivity;
import in.android.vcredit.ui.report.html.PartyReport;
import in.android.vcredit.ui.report.html.PrintStyles;
import in.android.vcredit.ui.report.html.SummaryHtml;
import in.android.vcredit.util.StringResources;
import in.android.vcredit.util.print.PdfPrintHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AllPartiesReportActivity extends ReportFilterBaseActivity<Party, AllPartiesViewModel> {
    private AutoCompleteTextView partyInput;

    @Override
    protected void initViewModel() {
        // Logged before the view model is fetched, so the event fires each time initViewModel
        // runs.
        AnalyticsTracker.trackSimpleEvent("REPORT_ALL_PARTIES_SCREEN_OPEN");
        viewModel = ViewModelProviders.of(this).get(AllPartiesViewModel.class);
    }

    @Override
    protected void initViews() {
        super.initViews();
        partyInput = findViewById(R.id.etParty);
        // The field shows the view model's current label, which starts as the all-parties label
        // set in the view model's constructor.
        partyInput.setText(viewModel.getSelectedParty().getValue());

        ArrayAdapter<String> autoAdapter = new ArrayAdapter<>(this,
                R.layout.view_auto_complete_adapter, viewModel.getPartyOptions());
        // A threshold of 0 together with the click listener opens the full option list on a tap,
        // with nothing typed.
        partyInput.setThreshold(0);
        partyInput.setAdapter(autoAdapter);
        partyInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                partyInput.showDropDown();
            }
        });
        partyInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Sends the label text itself; the view model compares it case-insensitively with
                // the to-receive and to-pay labels, and any other label lists all parties.
                viewModel.setPartyFilter(autoAdapter.getItem(position));
            }
        });
    }

    @Override
    protected DividerItemDecoration createItemDecoration() {
        DividerItemDecoration itemDecoration =
                new DividerItemDecoration(this, 1);
        itemDecoration.configure(ContextCompat.getColor(this, R.color.grey_shade_seven), 0, false);
        return itemDecoration;
    }

    @Override
    protected void setupChildViews() {
        // The adapter starts with whatever items are loaded now; balances only arrive later,
        // through updateItems in observeViewModel.
        adapter = new PartyAdapter(this, viewModel.getItems().getValue());
    }

    @Override
    protected String getPdfPreviewValue() {
        String allPartyData = SummaryHtml.buildHeader()
                + "<h2 align=\"center\"><u>All Parties Report</u></h2>"
                + SummaryHtml.buildCenteredTitle(viewModel.getFromDateText().getValue(), null);

        // To-receive passes the paid total, zero and only the receivable list; to-pay passes zero,
        // the receivable total and only the payable list; any other label, such as all parties,
        // passes both totals and both lists and adds no Party line.
        if (viewModel.getSelectedParty().getValue().equalsIgnoreCase(StringResources.getString(R.string.label_to_receive))) {
            allPartyData += "<p align=\"center\">Party : " + viewModel.getSelectedParty().getValue() + "</p>"
                    + PartyReport.buildPartySummary(viewModel.getPaidTotalData().getValue(),
                    0.0,
                    viewModel.getReceivableParties(),
                    new ArrayList<>());
        } else if (viewModel.getSelectedParty().getValue().equalsIgnoreCase(StringResources.getString(R.string.label_to_pay))) {
            allPartyData += "<p align=\"center\">Party : " + viewModel.getSelectedParty().getValue() + "</p>"
                    + PartyReport.buildPartySummary(0.0,
                    viewModel.getReceivableTotalData().getValue(),
                    new ArrayList<>(),
                    viewModel.getPayableParties());
        } else {
            allPartyData += PartyReport.buildPartySummary(viewModel.getPaidTotalData().getValue(),
                    viewModel.getReceivableTotalData().getValue(),
                    viewModel.getReceivableParties(),
                    viewModel.getPayableParties());
        }

        // The summary is wrapped with the print footer, and the shared stylesheet goes in the
        // head, giving a complete HTML document.
        String htmlString = "<html><head>" +
                PrintStyles.getStyleSheet() +
                "</head><body>" +
                PdfPrintHelper.wrapHtmlWithFooter(allPartyData) +
                "</body></html>";
        return htmlString;
    }

    @Override
    protected String getReportTitle() {
        return getString(R.string.report_title_all_parties);
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        viewModel.getTotalsLiveData().observe(this, new Observer<Map<Integer, Double>>() {
            @Override
            public void onChanged(Map<Integer, Double> stringDoubleMap) {
                // A null or empty map is swapped for an empty one, so the adapter drops old
                // balances and every row shows zero.
                if (stringDoubleMap != null && stringDoubleMap.size() > 0) {
                    adapter.updateItems(viewModel.getItems().getValue(),
                            getString(R.string.ERROR_NOT_EXISTS, getString(getEmptyMessageId())),
                            stringDoubleMap);
                } else {
                    adapter.updateItems(viewModel.getItems().getValue(),
                            getString(R.string.ERROR_NOT_EXISTS, getString(getEmptyMessageId())),
                            new HashMap<>());
                }
            }
        });
    }

    @Override
    protected int getEmptyMessageId() {
        return R.string.label_party_lowercase;
    }

    @Override
    protected int getReportType() {
        return 3;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_all_parties;
    }

    protected void onEmptyState() {

    }

    @Override
    protected boolean isSingleDate() {
        // The report covers one date, and the PDF header uses only the from-date text.
        return true;
    }


}
