/*
 * Shows one chosen party's transactions between two filter dates, along with a net balance that is
 * labelled as to pay or to receive. Picking a name from the auto-complete box calls selectParty on
 * the view model. That call reloads the items, sets the net balance and starts an asynchronous
 * overdue-interest sum. The observers redraw the balance whenever it changes. They also pass each
 * published sum back to the view model, which adds it to the net balance. The PDF preview builds
 * its HTML from the same view model state that the screen shows.
 */
package in.android.vcredit.ui.report.partyStatement;

import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.textfield.TextInputLayout;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.a.Party;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.ui.custom.DividerItemDecoration;
import in.android.vcredit.ui.reports.filter.ReportFilterBaseActivity;
import in.android.vcredit.ui.report.html.LedgerReport;
import in.android.vcredit.ui.report.html.PrintStyles;
import in.android.vcredit.ui.report.html.SummaryHtml;
import in.android.vcredit.ui.txn.list.TransactionAdapter;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.print.PdfPrintHelper;

import java.util.Calendar;

public class PartyStatementReportActivity extends ReportFilterBaseActivity<Transaction, PartyStatementReportViewModel> {

    private TextInputLayout partyLayout;
    private AutoCompleteTextView partyInput;
    private ImageView receiveIcon;
    /**
     * receiveIcon and receiveLabel are switched between their pay and receive forms in
     * observeViewModel, depending on the sign of the total.
     */
    private TextView receiveLabel, receivableAmount;

    @Override
    protected void initViewModel() {
        AnalyticsTracker.trackSimpleEvent("REPORT_PARTY_STATEMENT_SCREEN_OPEN");
        // initViews reads viewModel straight away, so it depends on the instance assigned here.
        viewModel = ViewModelProviders.of(this).get(PartyStatementReportViewModel.class);
    }

    @Override
    protected void initViews() {
        super.initViews();
        searchEdit.setHint(getString(R.string.label_search_amount_or_txn_note));
        partyLayout = findViewById(R.id.tilParty);
        partyInput = findViewById(R.id.etParty);
        receiveIcon = findViewById(R.id.ivReceiveIcon);
        receiveLabel = findViewById(R.id.tvToReceiveLabel);
        receivableAmount = findViewById(R.id.tvReceivableAmount);
        // Shows the balance already held in the view model, before the observer delivers any later
        // value.
        receivableAmount.setText(AmountFormatter.formatAmount(viewModel.getPaidTotalData().getValue()));
        // INVISIBLE hides the search card but keeps its layout space.
        searchCard.setVisibility(View.INVISIBLE);
        // -1 means no party has been selected yet
        if (viewModel.getPartyIdLiveData().getValue() == -1) {
            // The error stays until a name is picked from the list, because only the item click
            // listener clears it. The view model starts the id at -1, so the unboxing comparison
            // above sees a number rather than null.
            partyLayout.setErrorEnabled(true);
            partyLayout.setError(getString(R.string.please_enter_party_name));
        } else {
            partyLayout.setErrorEnabled(false);
            partyLayout.setError("");
        }

        ArrayAdapter<String> partyAdapter = new ArrayAdapter<>(this,
                R.layout.view_auto_complete_adapter, viewModel.getPartyNames());
        partyInput.setThreshold(0);
        partyInput.setAdapter(partyAdapter);
        // Tapping the field opens the whole name list without the user typing first.
        partyInput.setOnClickListener(v -> partyInput.showDropDown());
        partyInput.setOnItemClickListener((parent, view, position, id) -> {
            // Only the name string is passed. selectParty resolves it to an id and reloads the
            // report, which updates the balance through the observers.
            viewModel.selectParty(partyAdapter.getItem(position));
            partyLayout.setErrorEnabled(false);
            partyLayout.setError("");
        });
    }

    @Override
    protected DividerItemDecoration createItemDecoration() {
        DividerItemDecoration divider = new DividerItemDecoration(this, 1);
        divider
                .configure(ContextCompat.getColor(this, R.color.grey_shade_seven), 0, true);
        return divider;
    }

    @Override
    protected void setupChildViews() {
        // The adapter is created with whatever item list the view model holds at this moment.
        adapter = new TransactionAdapter(this, viewModel.getItems().getValue(), 0, true);
    }

    @Override
    protected String getPdfPreviewValue() {
        // Looks up the party record by the selected id so the ledger section can use it.
        Party party = NameCache.getInstance().getById(viewModel.getPartyIdLiveData().getValue());

        // The party name is HTML-encoded, so characters such as < or & in a name cannot break the
        // report markup. The generated-on time is the moment the preview is built.
        String summaryHtml = SummaryHtml.buildHeader()
                + "<h2 align=\"center\"><u>Party Statement Report</u></h2>"
                + "<h3 align=\"center\">Party : " + TextUtils.htmlEncode(String.valueOf(viewModel.getPartyName())) + "</h3>"
                + "<h3 align=\"center\">Generated on : " + DateUtils.formatDateTime(Calendar.getInstance().getTime())+"</h3>"
                + SummaryHtml.buildCenteredTitle(viewModel.getFromDateText().getValue(), viewModel.getToDateText().getValue())
                + LedgerReport.buildLedger(party, viewModel.getTotal(), viewModel.getSumLiveData().getValue(), viewModel.getItems().getValue());
        // Puts the print stylesheet in the head and wraps the body content with the footer helper
        // before returning the full page.
        return "<html>" + "<head>" + PrintStyles.getStyleSheet() + "</head>" + "<body>"
                + PdfPrintHelper.wrapHtmlWithFooter(summaryHtml) + "</body>" + "</html>";
    }

    @Override
    protected String getReportTitle() {
        return getString(R.string.report_title_party_statement);
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        viewModel.getPaidTotalData().observe(this, total -> {
            // Only a negative total selects the pay icon and label. For example, -250 shows to
            // pay, while 0 or 120 shows to receive. The amount itself is formatted as given.
            if (total < 0) {
                receiveIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_to_pay));
                receiveLabel.setText(getString(R.string.label_to_pay));
            } else {
                receiveIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_to_receive));
                receiveLabel.setText(getString(R.string.label_to_receive));
            }
            receivableAmount.setText(AmountFormatter.formatAmount(total));
        });

        // Each overdue interest sum that loadTotal publishes is added to the net balance, which the
        // view model sets first, to give the displayed total.
        viewModel.getSumLiveData().observe(this, sum -> viewModel.addToTotal(sum));
    }

    @Override
    protected int getEmptyMessageId() {
        return R.string.label_transaction_lowercase;
    }

    @Override
    protected int getReportType() {
        // This is the same id that ReportListActivity.openReport maps to this screen.
        return 4;
    }

    @Override
    protected boolean isSingleDate() {
        // The filter uses both a from date and a to date, and the view model sets both in its
        // constructor.
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_party_statement;
    }
}
