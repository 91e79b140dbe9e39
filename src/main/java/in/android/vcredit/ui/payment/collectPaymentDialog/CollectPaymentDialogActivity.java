/*
 * A dialog-styled activity that asks the user to set up payment collection, with no toolbar or
 * navigation drawer. Proceed opens PaymentActivity, while Later or a tap on the background only
 * closes the dialog. Every close goes through onBackPressed, which sets RESULT_OK and plays a
 * slide-down animation. readIntentExtras is used here to set the window's soft-input mode, and
 * below Lollipop also a translucent background.
 */
package in.android.vcredit.ui.payment.collectPaymentDialog;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import in.android.vcredit.R;
import in.android.vcredit.ui.e.BaseActivity;
import in.android.vcredit.ui.payment.PaymentActivity;

@Deprecated
public class CollectPaymentDialogActivity extends BaseActivity<CollectPaymentViewModel> {

    private View backgroundView;
    private Button proceedButton;
    private TextView laterText;

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_collect_payment;
    }

    @Override
    protected boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    protected void initViewModel() {
        this.viewModel = ViewModelProviders.of(this).get(CollectPaymentViewModel.class);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backgroundView = findViewById(R.id.viewBackground);
        proceedButton = findViewById(R.id.btnProceed);
        laterText = findViewById(R.id.tvLater);

        backgroundView.setOnClickListener(this);
        proceedButton.setOnClickListener(this);
        laterText.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // The result is RESULT_OK whether the user chose Proceed, Later or the background, so a
        // caller cannot tell these choices apart from the result code.
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.stay_right_there, R.anim.activity_slide_down);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnProceed:
                // PaymentActivity is started before this dialog finishes, so the dialog's
                // slide-down plays as the payment screen appears.
                Intent intent = new Intent(this, PaymentActivity.class);
                startActivity(intent);
                onBackPressed();
                break;
            case R.id.tvLater:
                onBackPressed();
                break;
            case R.id.viewBackground:
                onBackPressed();
                break;
        }
        // The base class still receives every click, even after onBackPressed has already called
        // finish.
        super.onClick(v);
    }

    @Override
    protected void readIntentExtras() {

        // Below Lollipop the window pans for the keyboard and gets a translucent background
        // drawable; on newer versions it resizes instead and keeps its themed background.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.translucent_color));
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
}
