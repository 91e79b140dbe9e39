/*
 * Shows the day book, a report of the transactions on a single date, with totals for the amounts
 * given and received and no party or type filters. initViews reads the view model, so
 * initViewModel must already have created it. observeViewModel then keeps the two total labels in
 * step with the view model's summed totals. getPdfPreviewValue builds an HTML page for printing
 * from the one date, the four totals and the loaded items.
 */
package in.android.vcredit.ui.report.daybook;

import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.ui.reports.filter.ReportFilterBaseActivity;
import in.android.vcredit.ui.report.html.BalanceReport;
import in.android.vcredit.ui.report.html.SummaryHtml;
import in.android.vcredit.ui.report.html.PrintStyles;
import in.android.vcredit.ui.custom.DividerItemDecoration;
import in.android.vcredit.ui.txn.list.TransactionAdapter;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.print.PdfPrintHelper;

public class DayBookReportActivity extends ReportFilterBaseActivity<Transaction, DayBookReportViewModel> {

    /**
     * Received and given labels, filled from the view model's two summed totals.
     */
    private TextView receivedAmountView;
    private TextView givenAmountView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_day_book;
    }

    @Override
    protected void initViewModel() {
        AnalyticsTracker.trackSimpleEvent("REPORT_DAY_BOOK_SCREEN_OPEN");
        viewModel = ViewModelProviders.of(this).get(DayBookReportViewModel.class);
    }

    @Override
    protected void initViews() {
        super.initViews();
        searchEdit.setHint(getString(R.string.label_search_name_amount_or_txn_note));
        receivedAmountView = findViewById(R.id.tvReceivedAmount);
        givenAmountView = findViewById(R.id.tvGivenAmount);
        // Shows the totals already held by the view model before any observer fires.
        receivedAmountView.setText(AmountFormatter.formatAmount(viewModel.getReceivableTotalData().getValue()));
        givenAmountView.setText(AmountFormatter.formatAmount(viewModel.getPaidTotalData().getValue()));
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
        // Only the from date is passed, which fits isSingleDateReport returning true. Totals go in
        // the order payment given, payment received, credit given, credit received, which must
        // keep matching BalanceReport.buildBalanceSummary.
        String htmlTable = SummaryHtml.buildHeader()
                + "<h2 align=\"center\"><u>Day Book Report</u></h2>"
                + SummaryHtml.buildCenteredTitle(viewModel.getFromDateText().getValue(), null)
                + BalanceReport.buildBalanceSummary(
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
        // Tells the base activity which report this is; the all transactions report returns 2.
        return 1;
    }

    @Override
    protected boolean isSingleDate() {
        // True because this report covers one date, which the view model sets as its from date.
        return true;
    }

    @Override
    protected String getReportTitle() {
        return getString(R.string.report_title_day_book);
    }

    @Override
    protected int getEmptyMessageId() {
        return R.string.label_transaction_lowercase;
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        // The given label shows payment given plus credit given, and the received label shows
        // payment received plus credit received.
        viewModel.getPaidTotalData().observe(this, amount ->
                givenAmountView.setText(AmountFormatter.formatAmount(amount)));
        viewModel.getReceivableTotalData().observe(this, amount ->
                receivedAmountView.setText(AmountFormatter.formatAmount(amount)));
    }
}
