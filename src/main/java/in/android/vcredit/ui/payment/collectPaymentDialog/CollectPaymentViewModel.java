/*
 * An empty view model for the collect-payment dialog; it only passes the Application on to
 * TotalViewModel.
 */
package in.android.vcredit.ui.payment.collectPaymentDialog;

import android.app.Application;

import androidx.annotation.NonNull;

import in.android.vcredit.ui.e.TotalViewModel;

public class CollectPaymentViewModel extends TotalViewModel {
    public CollectPaymentViewModel(@NonNull Application application) {
        super(application);
    }
}
