/*
 * Shows a transaction report over a date range that can be narrowed by party and by transaction
 * type, with totals for the amounts given and received. initViews reads the view model, so
 * initViewModel must already have created it when the fields are filled from its LiveData.
 * observeViewModel then keeps the two total labels in step. Choosing an entry in either dropdown
 * passes the chosen text to the view model, which reloads the list and the totals.
 * getPdfPreviewValue builds an HTML page for printing from the current filters, totals and items.
 */
package in.android.vcredit.ui.report.allTransactions;

import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.textfield.TextInputLayout;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.ui.reports.filter.ReportFilterBaseActivity;
import in.android.vcredit.ui.report.html.TransactionReport;
import in.android.vcredit.ui.report.html.SummaryHtml;
import in.android.vcredit.ui.report.html.PrintStyles;
import in.android.vcredit.ui.custom.DividerItemDecoration;
import in.android.vcredit.ui.txn.list.TransactionAdapter;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.StringResources;
import in.android.vcredit.util.print.PdfPrintHelper;

public class AllTransactionsReportActivity extends ReportFilterBaseActivity<Transaction, AllTransactionsReportViewModel> {

    /**
     * Received and given labels, filled from the view model's two summed totals.
     */
    private TextView receivedAmountView;
    private TextView givenAmountView;
    /**
     * Dropdowns for the party and transaction type filters.
     */
    private AutoCompleteTextView partyInput;
    private AutoCompleteTextView transactionTypeInput;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_all_transactions;
    }

    @Override
    protected void initViewModel() {
        AnalyticsTracker.trackSimpleEvent("REPORT_ALL_TRANSACTIONS_SCREEN_OPEN");
        viewModel = ViewModelProviders.of(this).get(AllTransactionsReportViewModel.class);
    }

    @Override
    protected void initViews() {
        super.initViews();
        searchEdit.setHint(getString(R.string.label_search_name_amount_or_txn_note));

        TextInputLayout partyLayout = findViewById(R.id.tilParty);
        partyInput = findViewById(R.id.etParty);

        TextInputLayout transactionTypeLayout = findViewById(R.id.tilTransactionType);
        transactionTypeInput = findViewById(R.id.etTransactionType);

        receivedAmountView = findViewById(R.id.tvReceivedAmount);
        givenAmountView = findViewById(R.id.tvGivenAmount);

        // The view model's constructor sets both filters to the All text, so a fresh screen shows
        // All in each field.
        partyInput.setText(viewModel.getParty().getValue());
        transactionTypeInput.setText(viewModel.getTransactionType().getValue());
        receivedAmountView.setText(AmountFormatter.formatAmount(viewModel.getReceivableTotalData().getValue()));
        givenAmountView.setText(AmountFormatter.formatAmount(viewModel.getPaidTotalData().getValue()));
        // INVISIBLE hides the search card but keeps its space in the layout, unlike GONE.
        searchCard.setVisibility(View.INVISIBLE);

        // The party list starts with All, and choosing it clears the party filter, because the
        // view model maps All to party id -1.
        final ArrayAdapter<String> partyAdapter = new ArrayAdapter<>(this, R.layout.view_auto_complete_adapter, viewModel.getPartyNames());
        partyInput.setThreshold(0);
        partyInput.setAdapter(partyAdapter);
        // Tapping the field opens the whole list without the user having to type.
        partyInput.setOnClickListener(v -> partyInput.showDropDown());
        // getItem reads from the adapter's current list, so the position matches the row the user
        // tapped even after typing has narrowed the list.
        partyInput.setOnItemClickListener((parent, view, position, id) -> viewModel.setParty(partyAdapter.getItem(position)));

        ArrayAdapter<String> transactionTypeAdapter = new ArrayAdapter<>(this, R.layout.view_auto_complete_adapter, viewModel.getFilterOptions(true));
        // With a threshold of 25 characters, typing seldom brings up suggestions, so the click
        // listener below is the usual way to open this list.
        transactionTypeInput.setThreshold(25);
        transactionTypeInput.setAdapter(transactionTypeAdapter);
        transactionTypeInput.setOnClickListener(v -> transactionTypeInput.showDropDown());
        // The chosen name goes through TransactionType.valueOfName in the view model, and a name
        // it doesn't match gives -1, which means no type filter.
        transactionTypeInput.setOnItemClickListener((parent, view, position, id) -> viewModel.setTransactionType(transactionTypeAdapter.getItem(position)));
    }

    @Override
    protected DividerItemDecoration createItemDecoration() {
        DividerItemDecoration decoration = new DividerItemDecoration(this, 1);
        decoration.configure(ContextCompat.getColor(this, R.color.grey_shade_seven), 0, true);
        return decoration;
    }

    @Override
    protected void setupChildViews() {
        // The adapter is built over the view model's current item list.
        adapter = new TransactionAdapter(this, viewModel.getItems().getValue(), 1, true);
    }

    @Override
    protected String getPdfPreviewValue() {
        // The party and type lines appear only when that filter differs from the All text,
        // ignoring case. The view model starts both filters at All. Totals go to the table in the
        // order payment given, payment received, credit given, credit received, which must keep
        // matching the parameters of buildTransactionSummary.
        String htmlTable = SummaryHtml.buildHeader()
                + "<h2 align=\"center\"><u>Transaction Report</u></h2>"
                + SummaryHtml.buildCenteredTitle(viewModel.getFromDateText().getValue(), viewModel.getToDateText().getValue())
                + (!viewModel.getParty().getValue().equalsIgnoreCase(StringResources.getString(R.string.all))
                ? "<p align=\"center\">Party : " + TextUtils.htmlEncode(viewModel.getParty().getValue()) + "</p>"
                : "")
                + (!viewModel.getTransactionType().getValue().equalsIgnoreCase(StringResources.getString(R.string.all))
                ? "<p align=\"center\">Transaction Type : " + viewModel.getTransactionType().getValue() + "</p>"
                : "")
                + TransactionReport.buildTransactionSummary(
                viewModel.getPaidTotal(),
                viewModel.getReceivedTotal(),
                viewModel.getReceivableTotal(),
                viewModel.getPayableTotal(),
                viewModel.getItems().getValue());

        // Wraps the summary table in a full page with the print stylesheet in the head and the
        // footer added around the body.
        return "<html>"
                + "<head>" + PrintStyles.getStyleSheet() + "</head>"
                + "<body>" + PdfPrintHelper.wrapHtmlWithFooter(htmlTable) + "</body>"
                + "</html>";
    }

    @Override
    protected int getReportType() {
        // Tells the base activity which report this is; the day book report returns 1.
        return 2;
    }

    @Override
    protected boolean isSingleDate() {
        // False because this report uses both a from date and a to date, and the view model sets
        // both.
        return false;
    }

    @Override
    protected String getReportTitle() {
        return getString(R.string.report_title_all_transactions);
    }

    /**
     * Empty hook, with no extra views to set up on this screen.
     */
    protected void setupAdditionalViews() {

    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        // The given label shows payment given plus credit given, and the received label shows
        // payment received plus credit received, both as summed in the view model's refreshData.
        viewModel.getPaidTotalData().observe(this, amount ->
                givenAmountView.setText(AmountFormatter.formatAmount(amount)));
        viewModel.getReceivableTotalData().observe(this, amount ->
                receivedAmountView.setText(AmountFormatter.formatAmount(amount)));

    }

    @Override
    protected int getEmptyMessageId() {
        return R.string.label_transaction_lowercase;
    }
}
