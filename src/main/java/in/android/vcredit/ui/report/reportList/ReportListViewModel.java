/*
 * An empty view model for the report list screen: it inherits from TotalViewModel and only passes
 * the Application to it.
 */
package in.android.vcredit.ui.report.reportList;

import android.app.Application;

import in.android.vcredit.ui.e.TotalViewModel;

public class ReportListViewModel extends TotalViewModel {

    public ReportListViewModel(Application application) {
        super(application);
    }
}
