/*
 * Shows a form for a business name and a company country code, keeping both in
 * BusinessNameViewModel as they change. The name field pushes each edit into the view model, and
 * the country picker pushes its default code at setup and each later choice. The OK button asks
 * the view model to save and closes with RESULT_OK only on ERROR_COMPANY_DETAILS_SAVE_SUCCESS.
 * Validation errors come back through getErrorData and appear on the name field. The skip button
 * returns RESULT_OK without saving, a background tap closes without setting a result, and every
 * close goes through onBackPressed.
 */
package in.android.vcredit.ui.businessName;

import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.textfield.TextInputLayout;
import com.rilixtech.Country;
import com.rilixtech.CountryCodePicker;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.ui.MainActivity;
import in.android.vcredit.ui.e.BaseActivity;

@Deprecated
public class AddBusinessNameActivity extends BaseActivity<BusinessNameViewModel> {

    private View backgroundView;
    private TextInputLayout businessNameLayout, countryLayout;
    private CountryCodePicker countryPicker;
    private Button okButton, sendWithoutButton;

    @Override
    protected void initViews() {
        super.initViews();
        setupWindow();
        ConstraintLayout parentLayout = findViewById(R.id.parentLyt);
        backgroundView = findViewById(R.id.viewBackground);
        businessNameLayout = findViewById(R.id.tilBusinessName);
        countryLayout = findViewById(R.id.tilCountry);
        countryPicker = findViewById(R.id.ccpCountryPicker);
        okButton = findViewById(R.id.btnOkay);
        sendWithoutButton = findViewById(R.id.tvSendWithout);

        businessNameLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Every edit replaces the stored name and clears any error shown, so a message
                // stays only until the next keystroke.
                viewModel.setBusinessName(s.toString());
                businessNameLayout.setErrorEnabled(false);
                businessNameLayout.setError("");
            }
        });

        setupCountryPicker();

        backgroundView.setOnClickListener(this);
        okButton.setOnClickListener(this);
        sendWithoutButton.setOnClickListener(this);
    }

    private void setupCountryPicker() {

        // The text field and the picker follow the same test, so both show while no company
        // country code is stored and both hide once one is.
        countryLayout.setVisibility(viewModel.hasBusinessName() ? View.GONE : View.VISIBLE);
        countryPicker.setVisibility(!viewModel.hasBusinessName() ? View.VISIBLE : View.GONE);
        // Seeds the view model so that saving without touching the picker still has a code.
        viewModel.setCountryCode(countryPicker.getDefaultCountryCode());
        ViewGroup.LayoutParams params = countryPicker.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        countryPicker.setLayoutParams(params);
        countryPicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country selectedCountry) {

                viewModel.setCountryCode(selectedCountry.getPhoneCode());
            }
        });
        countryLayout.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Forwards the tap to the first child of the picker's first RelativeLayout child;
                // the guards make the tap do nothing if the picker's layout differs.
                if (countryPicker.getChildCount() > 0 && countryPicker.getChildAt(0) instanceof RelativeLayout &&
                    ((RelativeLayout) countryPicker.getChildAt(0)).getChildCount() > 0) {
                    ((RelativeLayout) countryPicker.getChildAt(0)).getChildAt(0).performClick();
                }
            }
        });
    }

    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Opened by sign-in as a new task, so the home screen follows
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
        overridePendingTransition(R.anim.stay_right_there, R.anim.activity_slide_down);
    }

    protected boolean isBackEnabled() {
        return false;
    }

    @Override
    protected boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    protected void readIntentExtras() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_business_name;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnOkay:
                StatusCode status = viewModel.saveCompany();
                // Any other result keeps the screen open. A validation error returns SUCCESS here,
                // with its message shown through errorData, and a failed save shows nothing.
                if (status == StatusCode.ERROR_COMPANY_DETAILS_SAVE_SUCCESS) {
                    AnalyticsTracker.trackSimpleEvent("HOME_BUTTON_CLICKED_SAVE_BUSINESS_NAME");
                    Intent intent = new Intent();
                    showToast(status.getMessage());
                    // The result is set before onBackPressed finishes the activity, so the caller
                    // receives it.
                    setResult(RESULT_OK, intent);
                    onBackPressed();
                }
                break;
            case R.id.tvSendWithout:
                setResult(RESULT_OK, new Intent());
                onBackPressed();
                break;
            case R.id.viewBackground:
                // No result is set, so the caller gets RESULT_CANCELED.
                onBackPressed();
                break;
        }
        super.onClick(view);
    }

    protected void setupWindow() {

        // Below Lollipop the window pans rather than resizes for the keyboard and gets a
        // translucent background drawable; newer versions only resize.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.translucent_color));
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        viewModel.getErrorData().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode code) {
                // Each posted code enables the field's error and shows its message; the text
                // watcher clears it again on the next edit.
                businessNameLayout.setErrorEnabled(true);
                businessNameLayout.setError(code.getMessage());
            }
        });
    }

    @Override
    protected void initViewModel() {
        // ViewModelProviders keeps one instance per activity across configuration changes, so the
        // typed name and code survive a rotation.
        viewModel = ViewModelProviders.of(this).get(BusinessNameViewModel.class);
    }

    @Override
    protected void setupHideKeyboardOnTouch(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches on text fields and buttons keep the keyboard open; a touch on any other
                // view hides it.
                if (!(v instanceof EditText) && !(v instanceof Button)) {
                    ShareHelper.hideKeyboard(AddBusinessNameActivity.this);
                }
                // Returning false lets the touch go on to the view's own handling, so clicks still
                // work.
                return false;
            }
        });
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                // The recursion reaches every descendant, and each view's existing touch listener
                // is replaced by this one.
                setupHideKeyboardOnTouch(innerView);
            }
        }
    }
}
