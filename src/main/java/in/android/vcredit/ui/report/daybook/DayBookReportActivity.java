package in.android.vcredit.ui.report.daybook;

import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import in.android.vcredit.R;
import in.android.vcredit.analytics.EventLogger;
import in.android.vcredit.data.model.TransactionModel;
import in.android.vcredit.ui.common.base.BaseReportActivity;
import in.android.vcredit.ui.common.html.DayBookTableHtml;
import in.android.vcredit.ui.common.html.ReportHeaderHtml;
import in.android.vcredit.ui.common.html.ReportStyleHtml;
import in.android.vcredit.ui.custom.ListDivider;
import in.android.vcredit.ui.list.transaction.TransactionListAdapter;
import in.android.vcredit.util.AmountUtil;
import in.android.vcredit.util.html.HtmlFormatter;

/**
 * Single-day report of all transactions. Received and given totals show above the list and in the
 * exported HTML.
 */
public class DayBookReportActivity extends BaseReportActivity<TransactionModel, DayBookReportViewModel> {

    private TextView receivedAmountView;
    private TextView givenAmountView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_day_book;
    }

    @Override
    protected void initViewModel() {
        EventLogger.logEvent("REPORT_DAY_BOOK_SCREEN_OPEN");
        viewModel = ViewModelProviders.of(this).get(DayBookReportViewModel.class);
    }

    /**
     * Reads the view model's current totals, so viewModel must already be set.
     */
    @Override
    protected void initViews() {
        super.initViews();
        searchEdit.setHint(getString(R.string.label_search_name_amount_or_txn_note));
        receivedAmountView = findViewById(R.id.tvReceivedAmount);
        givenAmountView = findViewById(R.id.tvGivenAmount);
        receivedAmountView.setText(AmountUtil.format(viewModel.getReceivedAmount().getValue()));
        givenAmountView.setText(AmountUtil.format(viewModel.getGivenAmount().getValue()));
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
        // Only the from date is passed, which fits isSingleDateReport returning true. Totals go in
        // the order zero, two, one, three, which must keep matching DayBookTableHtml.getTable.
        String htmlTable = ReportHeaderHtml.getHeader()
                + "<h2 align=\"center\"><u>Day Book Report</u></h2>"
                + ReportHeaderHtml.getDateRange(viewModel.getFromDateText().getValue(), null)
                + DayBookTableHtml.getTable(
                viewModel.getTypeZeroTotal(),
                viewModel.getTypeTwoTotal(),
                viewModel.getTypeOneTotal(),
                viewModel.getTypeThreeTotal(),
                viewModel.getItems().getValue());

        // Only the body goes through HtmlFormatter.
        return "<html>"
                + "<head>" + ReportStyleHtml.getStyle() + "</head>"
                + "<body>" + HtmlFormatter.format(htmlTable) + "</body>"
                + "</html>";
    }

    @Override
    protected int getReportType() {
        return 1;
    }

    @Override
    protected boolean isSingleDateReport() {
        return true;
    }

    @Override
    protected String getReportTitle() {
        return getString(R.string.report_title_day_book);
    }

    @Override
    protected int getItemLabelRes() {
        return R.string.label_transaction_lowercase;
    }

    /**
     * Updates both totals on each reload after the first values written in initViews.
     */
    @Override
    protected void observeData() {
        super.observeData();
        viewModel.getGivenAmount().observe(this, amount ->
                givenAmountView.setText(AmountUtil.format(amount)));
        viewModel.getReceivedAmount().observe(this, amount ->
                receivedAmountView.setText(AmountUtil.format(amount)));
    }
}
