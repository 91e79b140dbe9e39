/*
 * Drives the OTP step through a RegisterViewModel that holds the phone number, country code and
 * entered code. onCreate loads the number from the extras, wires verify and resend, subscribes to
 * the view model's LiveData, starts the SMS Retriever and, on first creation only, requests a
 * code. A code typed and verified, or delivered to onOtpReceived, goes through setEmail and
 * submitOtpVerification. Results come back only through the observers: validation errors on the
 * input layout, a progress dialog, toasts, and a login-success flag that routes new and returning
 * users to different screens and clears the task.
 */
package in.android.vcredit.ui.ftu.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.material.textfield.TextInputLayout;

import in.android.vcredit.R;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.service.SMSReceiver;
import in.android.vcredit.ui.MainActivity;
import in.android.vcredit.ui.businessName.AddBusinessNameActivity;
import in.android.vcredit.ui.businessName.BusinessNameViewModel;
import in.android.vcredit.ui.ftu.BaseActivity;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.DialogHelper;
import in.android.vcredit.util.LocaleManager;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StatusCode;

/**
 * OTP step of the phone sign-up. It requests a code for the number and country code passed by
 * RegistrationActivity, takes the code typed or read from the SMS, and signs in with it.
 */
public class OTPVerificationActivity extends BaseActivity implements SMSReceiver.OtpListener {

    private TextInputLayout otpLayout;
    private RegisterViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleManager.wrapContext(this);
        setContentView(R.layout.activity_otp_verification);

        // ViewModelProviders keeps this RegisterViewModel across recreation, so its state outlives
        // a rotation. That is why sendOtp below runs only when savedInstanceState is null.
        viewModel = ViewModelProviders.of(this).get(RegisterViewModel.class);
        viewModel.setPhoneWithCountry(getIntent().getStringExtra("_extra_mobile_number_key"),
                getIntent().getStringExtra("_extra_country_code_key"));

        otpLayout = findViewById(R.id.tilOtp);
        TextView messageText = findViewById(R.id.tvOtpMessage);
        Button verifyButton = findViewById(R.id.btnVerifyOtp);
        TextView resendText = findViewById(R.id.tvResendOtp);

        // The message shows the code and number as the view model holds them after
        // setPhoneWithCountry.
        messageText.setText(getString(R.string.otp_sent_to, viewModel.getCountryCode(), viewModel.getPhoneNumber()));

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed code is stored through setEmail and checked by validateEmail. On
                // failure, the error reaches the user through the getEmailValidation observer, not
                // here.
                viewModel.setEmail(otpLayout.getEditText().getText().toString());
                if (viewModel.validateEmail()) {
                    viewModel.submitOtpVerification();
                }
            }
        });

        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resend uses the values held in the view model, not the intent extras again.
                viewModel.sendOtp(viewModel.getPhoneNumber(), viewModel.getCountryCode());
            }
        });

        observeViewModel();
        startSmsRetriever();
        // Only the first creation asks for a code, not a recreation.
        if (savedInstanceState == null) {
            viewModel.sendOtp(viewModel.getPhoneNumber(), viewModel.getCountryCode());
        }
    }

    /**
     * The SMS Retriever hands a matching SMS to SMSReceiver, which passes the code to
     * onOtpReceived. Without Play services the code is typed.
     */
    private void startSmsRetriever() {
        try {
            // This activity is registered as the listener whose onOtpReceived receives the code
            // read from the SMS.
            new SMSReceiver().registerOtpListener(this);
            SmsRetriever.getClient(this).startSmsRetriever();
        } catch (Exception e) {
            // A failure is only recorded; the verify button still works with a typed code.
            CrashReporter.recordException(e);
        }
    }

    @Override
    public void onOtpReceived(String otp) {
        // The code read from the SMS is shown in the field and submitted at once. Unlike the
        // button path, this skips validateEmail.
        otpLayout.getEditText().setText(otp);
        viewModel.setEmail(otp);
        viewModel.submitOtpVerification();
    }

    private void observeViewModel() {
        viewModel.getEmailValidation().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode value) {
                // Each emitted status replaces the error text; nothing in this class clears it.
                otpLayout.setErrorEnabled(true);
                otpLayout.setError(value.getMessage());
            }
        });

        viewModel.getLoadingMessage().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String value) {
                // A null or empty message dismisses the progress dialog; any other text shows it
                // as the dialog message.
                if (!TextUtils.isEmpty(value)) {
                    DialogHelper.showProgressDialog(OTPVerificationActivity.this, value);
                } else {
                    DialogHelper.dismissProgressDialog();
                }
            }
        });

        viewModel.getToastMessage().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String value) {
                // A toast is shown only while the activity is at least STARTED.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    Toast.makeText(OTPVerificationActivity.this, value, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The same routing as RegistrationActivity's other sign-in routes.
        viewModel.getLoginSuccess().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean value) {
                // A false value does nothing and leaves the user on this screen.
                if (value) {
                    Intent intent;
                    if (AppPreferences.getInstance().isNewUser()) {
                        // A new user's company settings are saved, sync is turned off and the
                        // settings are sent to analytics before MainActivity opens.
                        BusinessNameViewModel.persistCompanySettings();
                        ShareHelper.disableSync();
                        AnalyticsTracker.sendSettings();
                        intent = new Intent(OTPVerificationActivity.this, MainActivity.class);
                    } else {
                        // A returning user's company is downloaded and put in place of the local database.
                        in.android.vcredit.g.SyncManager.Companion.getInstance(getApplicationContext()).setProgressHandler(
                                new android.os.Handler(android.os.Looper.getMainLooper()), new in.android.vcredit.e.StateParcel());
                        // The progress handler is set on the main looper before
                        // AddBusinessNameActivity opens, so that screen can follow the company
                        // download.
                        intent = new Intent(OTPVerificationActivity.this, AddBusinessNameActivity.class);
                    }
                    // NEW_TASK with CLEAR_TASK, plus finishAffinity, removes the whole sign-up
                    // flow, so Back from the next screen leaves the app.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    androidx.core.app.ActivityCompat.finishAffinity(OTPVerificationActivity.this);
                }
            }
        });
    }
}
