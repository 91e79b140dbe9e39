/*
 * Lists the available reports and opens the screen for whichever one the user taps. The adapter
 * fills the list and calls back into openReport with the report's id. The toolbar is shown, while
 * the drawer, share, reminder and language controls are turned off.
 */
package in.android.vcredit.ui.report.reportList;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.ui.e.BaseActivity;
import in.android.vcredit.ui.custom.SpaceItemDecoration;
import in.android.vcredit.ui.report.allParties.AllPartiesReportActivity;
import in.android.vcredit.ui.report.allTransactions.AllTransactionsReportActivity;
import in.android.vcredit.ui.report.daybook.DayBookReportActivity;
import in.android.vcredit.ui.report.partyStatement.PartyStatementReportActivity;
import in.android.vcredit.util.ShareHelper;

public class ReportListActivity extends BaseActivity<ReportListViewModel> {

    private RecyclerView reportRecyclerView;
    private ReportListAdapter reportAdapter;

    @Override
    protected void initViewModel() {
        AnalyticsTracker.trackSimpleEvent("REPORT_LISTING_SCREEN_OPEN");
        viewModel = ViewModelProviders.of(this).get(ReportListViewModel.class);
    }

    @Override
    protected void initViews() {
        super.initViews();
        reportRecyclerView = findViewById(R.id.rvReportList);
        // The adapter receives this activity as its context, and its click handlers cast that
        // context back to ReportListActivity to call openReport.
        reportAdapter = new ReportListAdapter(this);
        reportRecyclerView.setAdapter(reportAdapter);
        reportRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // Converts 8 dp into pixels for the spacing between cards.
        reportRecyclerView.addItemDecoration(new SpaceItemDecoration(ShareHelper.dpToPx(8, this)));
    }

    @Override
    protected boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These toolbar settings run after super.onCreate, so the toolbar the base class sets up
        // is adjusted here.
        setToolbarTitle(getString(R.string.title_activity_reports));
        setShareVisible(false);
        setReminderVisible(false);
        setLanguageSelectorVisible(false);
    }

    /**
     * This screen reads no extras from its intent.
     */
    @Override
    protected void readIntentExtras() {
    }

    // Ids as returned by ReportType.getId()
    public void openReport(int id) {
        final Intent intent;
        switch (id) {
            case 1:
                intent = new Intent(this, DayBookReportActivity.class);
                break;
            case 2:
                intent = new Intent(this, AllTransactionsReportActivity.class);
                break;
            case 3:
                intent = new Intent(this, AllPartiesReportActivity.class);
                break;
            // Case 4 matches the report type that PartyStatementReportActivity returns.
            case 4:
                intent = new Intent(this, PartyStatementReportActivity.class);
                break;
            // An unknown id returns without starting any screen.
            default:
                return;
        }
        startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report;
    }
}
