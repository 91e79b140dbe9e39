/*
 * Shows the interest settings screen: a switch that turns interest on or off, the list of saved
 * interest terms, and a dialog for adding a new term. Tapping the switch saves its state through
 * the view model and flips it back if the save fails. The term-flag LiveData observer shows or
 * hides the list section. Each edit in the dialog is pushed into the view model as it happens.
 * Save validates and stores the term, then reloads terms, and the term-list observer hands them to
 * the adapter. The dialog's inputs and error text are kept in fields so the save-result observers
 * can flag the failing input in red.
 */
package in.android.vcredit.ui.setting.interest;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.db.model.InterestTerm;
import in.android.vcredit.ui.e.BaseActivity;
import in.android.vcredit.ui.setting.SettingViewModel;
import in.android.vcredit.util.DecimalInputFilter;
import in.android.vcredit.util.StatusCode;

import java.util.ArrayList;
import java.util.List;

public class InterestSettingActivity extends BaseActivity<SettingViewModel> {

    private TextView errorText;
    private InterestTermAdapter termAdapter;

    private void showAddTermDialog() {
        // Reset runs before the spinners read getTimePeriod and getChargeAfterPeriod below, so
        // every new dialog starts from the view model's state after the reset, not from the
        // previous dialog's entries.
        viewModel.reset();
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.dialog_add_interest_term, null);

        // A ColorDrawable of 0 is fully transparent, so only the layout's own background shows
        // around the dialog content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        final ImageView btnClose = dialogView.findViewById(R.id.ivClose);
        final Button btnSave = dialogView.findViewById(R.id.btnSave);
        final CheckBox chkDefault = dialogView.findViewById(R.id.chkSetDefault);

        // This field is reassigned each time the dialog opens, so the text watchers and both
        // save-result observers always write to the error view of the most recent dialog.
        errorText = dialogView.findViewById(R.id.tvError);

        final EditText etInterestRate = dialogView.findViewById(R.id.etInterestRate);
        // Kept in a field so the period save-result observer in observeViewModel can focus this
        // input and outline it in red.
        interestRateInput = etInterestRate;
        final Spinner spinnerInterestAfter = dialogView.findViewById(R.id.spinnerInterestPeriod);
        final ImageView ivDropDown = dialogView.findViewById(R.id.ivDropDown);

        final EditText etInterestAfterFactor = dialogView.findViewById(R.id.etInterestAfterChargeFactor);
        // Kept in a field for the factor save-result observer, in the same way as the rate input.
        afterChargeRateInput = etInterestAfterFactor;
        final Spinner spinnerInterestAfterFactor = dialogView.findViewById(R.id.spinnerInterestAfterChargePeriod);
        final ImageView ivDropDown2 = dialogView.findViewById(R.id.ivDropDown2);

        // The checkbox state goes straight to setTermFlag, which is the flag the activity's
        // term-flag observer reacts to.
        chkDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                viewModel.setTermFlag(isChecked);
            }
        });

        // Only the rate field gets this filter. It limits the total length and the digits after
        // the decimal point to the two integer resources.
        etInterestRate.setFilters(new InputFilter[]{new DecimalInputFilter(getResources().getInteger(R.integer.interest_max_length),
                getResources().getInteger(R.integer.interest_after_decimal_max_length))});
        etInterestRate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A null Editable is passed on as an empty string, so setRate always receives a
                // non-null value.
                String rate = editable != null ? editable.toString() : "";
                // Any edit hides the error and restores the normal background, clearing a red
                // outline left by the period save-result observer.
                errorText.setVisibility(View.GONE);
                interestRateInput.setBackground(ContextCompat.getDrawable(InterestSettingActivity.this, R.drawable.bg_btn_light_blue_curved));
                viewModel.setRate(rate);

            }
        });

        etInterestAfterFactor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // As with the rate, a null Editable becomes an empty string.
                String factor = editable != null ? editable.toString() : "";
                errorText.setVisibility(View.GONE);
                // Restores the normal look of the factor input after the factor save-result
                // observer has flagged it.
                afterChargeRateInput.setBackground(ContextCompat.getDrawable(InterestSettingActivity.this, R.drawable.bg_btn_light_blue_curved));
                viewModel.setChargeAfterFactor(factor);

            }
        });
        // Both spinners share this one adapter over option_period. The stored value is the item
        // index, and InterestTermAdapter later uses that index to look up the period name in the
        // same array.
        ArrayAdapter interestPeriodAdapter = new ArrayAdapter(this, R.layout.customised_spinner_interest_item, getResources().getStringArray(R.array.option_period));
        interestPeriodAdapter.setDropDownViewResource(R.layout.customised_spinner_dropdown_item);

        spinnerInterestAfter.setAdapter(interestPeriodAdapter);
        // The selection starts at the index the view model holds after reset. Passing false means
        // the selection change is not animated.
        spinnerInterestAfter.setSelection(viewModel.getTimePeriod(), false);
        spinnerInterestAfter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The spinner position itself is stored as the time-period value.
                viewModel.setTimePeriod(i);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The drop-down icon opens the spinner as if the spinner had been tapped.
        ivDropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinnerInterestAfter.performClick();
            }
        });


        spinnerInterestAfterFactor.setAdapter(interestPeriodAdapter);
        // The after-charge spinner starts at the view model's stored charge-after period.
        spinnerInterestAfterFactor.setSelection(viewModel.getChargeAfterPeriod(), false);
        spinnerInterestAfterFactor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                viewModel.setChargeAfterPeriod(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ivDropDown2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinnerInterestAfterFactor.performClick();
            }
        });


        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The term is saved only when validateSettings returns true. Otherwise this
                // handler does nothing further.
                if (viewModel.validateSettings()) {
                    StatusCode status = viewModel.saveInterestTerm();
                    // On success the dialog closes and loadTerms refreshes the list, which reaches
                    // the adapter through the getTermList observer. The status goes to showError
                    // in every case.
                    if (StatusCode.ERROR_INTEREST_TERM_SAVE_SUCCESS == status) {
                        dialog.dismiss();
                        viewModel.loadTerms();
                    }
                    showError(status);
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // With cancelling turned off, the back button and outside touches do not close the dialog.
        // Only the close icon or a successful save dismiss it.
        dialog.setCancelable(false);
        dialog.setView(dialogView);
        dialog.show();
    }

    private SwitchCompat enableSwitch;
    private TextView ratesLabel;
    private RecyclerView ratesList;
    private Button addRateButton;
    private android.widget.EditText interestRateInput;
    private android.widget.EditText afterChargeRateInput;

    @Override
    protected void initViewModel() {
        // The view model is scoped to this activity, so it survives configuration changes. refresh
        // runs each time the view model is set up.
        viewModel = ViewModelProviders.of(this).get(SettingViewModel.class);
        viewModel.refresh();
        AnalyticsTracker.trackSimpleEvent("SETTING_INTEREST_OPEN");
    }

    @Override
    protected void initViews() {
        super.initViews();
        enableSwitch = findViewById(R.id.switchEnableInterest);
        ratesLabel = findViewById(R.id.tvInterestRatesLabel);
        ratesList = findViewById(R.id.rvInterestRate);
        addRateButton = findViewById(R.id.btnAddNewInterestRate);

        // The adapter starts with an empty list and is filled only when getTermList emits.
        termAdapter = new InterestTermAdapter(this, new ArrayList<InterestTerm>());
        ratesList.setAdapter(termAdapter);
        ratesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        addRateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddTermDialog();
            }
        });

        // A click listener is used instead of a checked-change listener, so the setChecked calls
        // for the revert and the initial state below do not trigger another save.
        enableSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = enableSwitch.isChecked();
                StatusCode status = viewModel.saveInterestEnabled(isChecked);
                // Success here is ERROR_SETTING_SAVE_SUCCESS. Any other status means the stored
                // setting did not change, so the switch is put back to match it.
                if (status != StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                    // Failed to save, revert the switch state
                    enableSwitch.setChecked(!isChecked);
                }
            }
        });

        // Set initial state from LiveData
        Boolean initialState = viewModel.getTermFlagState().getValue();
        // The switch is set from the LiveData's current value. The section's visibility follows
        // from the term-flag observer in observeViewModel.
        enableSwitch.setChecked(initialState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(getString(R.string.title_interest_settting));
        setShareVisible(false);
        setReminderVisible(false);
        setLanguageSelectorVisible(false);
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
    protected void readIntentExtras() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting_interest;
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        // The three list views are hidden or shown together, following the term flag.
        viewModel.getTermFlagState().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if (!aBoolean) {
                    ratesLabel.setVisibility(View.GONE);
                    ratesList.setVisibility(View.GONE);
                    addRateButton.setVisibility(View.GONE);
                } else {
                    ratesLabel.setVisibility(View.VISIBLE);
                    ratesList.setVisibility(View.VISIBLE);
                    addRateButton.setVisibility(View.VISIBLE);
                }
            }
        });

        viewModel.getPeriodSaveResult().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode statusCode) {
                // This stays null until the add dialog has been opened once, so results that
                // arrive earlier are ignored.
                if (interestRateInput != null) {
                    // Any status other than SUCCESS shows its message, moves focus to the rate
                    // input and outlines it in red. SUCCESS hides the error and restores the
                    // normal outline.
                    if (StatusCode.SUCCESS != statusCode) {
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(statusCode.getMessage());
                        interestRateInput.requestFocus();
                        interestRateInput.setBackground(ContextCompat.getDrawable(InterestSettingActivity.this, R.drawable.bg_btn_light_blue_curved_outline_red));
                    } else {
                        errorText.setVisibility(View.GONE);
                        interestRateInput.setBackground(ContextCompat.getDrawable(InterestSettingActivity.this, R.drawable.bg_btn_light_blue_curved));

                    }
                }
            }
        });

        viewModel.getFactorSaveResult().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode statusCode) {
                // The factor result is handled the same way as the period result, but it targets
                // the after-charge input.
                if (afterChargeRateInput != null) {
                    if (StatusCode.SUCCESS != statusCode) {
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(statusCode.getMessage());
                        afterChargeRateInput.requestFocus();
                        afterChargeRateInput.setBackground(ContextCompat.getDrawable(InterestSettingActivity.this, R.drawable.bg_btn_light_blue_curved_outline_red));
                    } else {
                        errorText.setVisibility(View.GONE);
                        afterChargeRateInput.setBackground(ContextCompat.getDrawable(InterestSettingActivity.this, R.drawable.bg_btn_light_blue_curved));

                    }
                }
            }
        });

        viewModel.getTermList().observe(this, new Observer<List<InterestTerm>>() {
            @Override
            public void onChanged(List<InterestTerm> termsList) {
                // Each emission replaces the adapter's whole list through updateTerms.
                if (termAdapter != null) {
                    termAdapter.updateTerms(termsList);
                }
            }
        });
    }
}
