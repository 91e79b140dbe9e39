package in.android.vcredit.ui.report.allTransactions;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.textfield.TextInputLayout;

import in.android.vcredit.R;
import in.android.vcredit.analytics.EventLogger;
import in.android.vcredit.data.model.TransactionModel;
import in.android.vcredit.ui.common.base.BaseReportActivity;
import in.android.vcredit.ui.common.html.AllTransactionsTableHtml;
import in.android.vcredit.ui.common.html.ReportHeaderHtml;
import in.android.vcredit.ui.common.html.ReportStyleHtml;
import in.android.vcredit.ui.custom.ListDivider;
import in.android.vcredit.ui.list.transaction.TransactionListAdapter;
import in.android.vcredit.util.AmountUtil;
import in.android.vcredit.util.ResourceUtil;
import in.android.vcredit.util.html.HtmlFormatter;

/**
 * Report of transactions over a date range, narrowed by party and transaction type. Received and
 * given totals show above the list and in the exported HTML.
 */
public class AllTransactionsReportActivity extends BaseReportActivity<TransactionModel, AllTransactionsReportViewModel> {

    private TextView receivedAmountView;
    private TextView givenAmountView;
    private AutoCompleteTextView partyInput;
    private AutoCompleteTextView transactionTypeInput;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_all_transactions;
    }

    @Override
    protected void initViewModel() {
        EventLogger.logEvent("REPORT_ALL_TRANSACTIONS_SCREEN_OPEN");
        viewModel = ViewModelProviders.of(this).get(AllTransactionsReportViewModel.class);
    }

    /**
     * Reads the view model's current filter and total values, so viewModel must already be set
     * when this runs.
     */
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

        partyInput.setText(viewModel.getParty().getValue());
        transactionTypeInput.setText(viewModel.getTransactionType().getValue());
        receivedAmountView.setText(AmountUtil.format(viewModel.getReceivedAmount().getValue()));
        givenAmountView.setText(AmountUtil.format(viewModel.getGivenAmount().getValue()));
        // INVISIBLE rather than GONE keeps the search card's space in the layout.
        searchCard.setVisibility(View.INVISIBLE);

        final ArrayAdapter<String> partyAdapter = new ArrayAdapter<>(this, R.layout.view_auto_complete_adapter, viewModel.getPartyNames());
        // The platform treats a threshold below 1 as 1, so the full party list is opened by the
        // click listener below.
        partyInput.setThreshold(0);
        partyInput.setAdapter(partyAdapter);
        partyInput.setOnClickListener(v -> partyInput.showDropDown());
        // Each pick reloads the report at once through setParty.
        partyInput.setOnItemClickListener((parent, view, position, id) -> viewModel.setParty(partyAdapter.getItem(position)));

        ArrayAdapter<String> transactionTypeAdapter = new ArrayAdapter<>(this, R.layout.view_auto_complete_adapter, viewModel.getTransactionTypeNames(true));
        // With a threshold of 25, typed text rarely filters the types, so the click listener is
        // what shows the list.
        transactionTypeInput.setThreshold(25);
        transactionTypeInput.setAdapter(transactionTypeAdapter);
        transactionTypeInput.setOnClickListener(v -> transactionTypeInput.showDropDown());
        transactionTypeInput.setOnItemClickListener((parent, view, position, id) -> viewModel.setTransactionType(transactionTypeAdapter.getItem(position)));
    }

    @Override
    protected ListDivider getItemDecoration() {
        ListDivider decoration = new ListDivider(this, 1);
        decoration.setDivider(ContextCompat.getColor(this, R.color.grey_shade_seven), 0, true);
        return decoration;
    }

    @Override
    protected void initAdapter() {
        adapter = new TransactionListAdapter(this, viewModel.getItems().getValue(), 1, true);
    }

    @Override
    protected String getReportHtml() {
        // The party and type lines appear only when that filter differs from the All text,
        // ignoring case. The view model starts both filters at All. Totals go to the table in the
        // order zero, two, one, three, which must keep matching the parameters of getTable.
        String htmlTable = ReportHeaderHtml.getHeader()
                + "<h2 align=\"center\"><u>Transaction Report</u></h2>"
                + ReportHeaderHtml.getDateRange(viewModel.getFromDateText().getValue(), viewModel.getToDateText().getValue())
                + (!viewModel.getParty().getValue().equalsIgnoreCase(ResourceUtil.getString(R.string.all))
                ? "<p align=\"center\">Party : " + viewModel.getParty().getValue() + "</p>"
                : "")
                + (!viewModel.getTransactionType().getValue().equalsIgnoreCase(ResourceUtil.getString(R.string.all))
                ? "<p align=\"center\">Transaction Type : " + viewModel.getTransactionType().getValue() + "</p>"
                : "")
                + AllTransactionsTableHtml.getTable(
                viewModel.getTypeZeroTotal(),
                viewModel.getTypeTwoTotal(),
                viewModel.getTypeOneTotal(),
                viewModel.getTypeThreeTotal(),
                viewModel.getItems().getValue());

        // Only the body goes through HtmlFormatter; the style block is added as it is.
        return "<html>"
                + "<head>" + ReportStyleHtml.getStyle() + "</head>"
                + "<body>" + HtmlFormatter.format(htmlTable) + "</body>"
                + "</html>";
    }

    @Override
    protected int getReportType() {
        return 2;
    }

    @Override
    protected boolean isSingleDateReport() {
        // The header prints both a from date and a to date.
        return false;
    }

    @Override
    protected String getReportTitle() {
        return getString(R.string.report_title_all_transactions);
    }

    @Override
    protected void setupAdditionalViews() {

    }

    /**
     * Keeps both totals in step with every reload after the first values written in initViews.
     */
    @Override
    protected void observeData() {
        super.observeData();
        viewModel.getGivenAmount().observe(this, amount ->
                givenAmountView.setText(AmountUtil.format(amount)));
        viewModel.getReceivedAmount().observe(this, amount ->
                receivedAmountView.setText(AmountUtil.format(amount)));

    }

    @Override
    protected int getItemLabelRes() {
        return R.string.label_transaction_lowercase;
    }
}
