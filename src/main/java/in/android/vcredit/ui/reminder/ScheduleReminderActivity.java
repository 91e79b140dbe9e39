/*
 * Screen for choosing a "remind me" date and a "remind party" date for one party, backed by
 * PartyReminderViewModel. readIntentExtras loads the party into the view model, initViews fills in
 * the name, balance and listeners, and observeViewModel redraws both date rows from the
 * reminderSet LiveData. Every click goes through one onClick switch: the date pickers write the
 * chosen date into both the UI state and the view model, while save and delete call the view model
 * and pass its status to showError. Reminding the party needs India as the country and a stored
 * mobile number; without the number, the add-number screen opens first.
 */
package in.android.vcredit.ui.reminder;

import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import in.android.vcredit.R;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.SmsSender;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.ui.custom.DatePickers;
import in.android.vcredit.ui.e.BaseActivity;
import in.android.vcredit.ui.party.editMobileNumber.AddMobileNumberActivity;

import java.util.Calendar;

public class ScheduleReminderActivity extends BaseActivity<PartyReminderViewModel> {

    private View toolbarView;
    private ImageView backImageView;

    private TextView partyNameView, amountView;

    private EditText remindMeDateView;
    private EditText remindPartyDateView;

    private Button remindMeButton, remindPartyButton;
    private Button deleteReminderButton;
    private Button cancelButton, saveButton;

    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    protected boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    protected void initViewModel() {
        AnalyticsTracker.trackSimpleEvent("SCHEDULE_REMINDER_SCREEN_OPEN");
        viewModel = ViewModelProviders.of(this).get(PartyReminderViewModel.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_payment_reminder;
    }

    @Override
    protected void initViews() {
        super.initViews();

        toolbarView = findViewById(R.id.viewToolbar);
        backImageView = findViewById(R.id.ivBack);

        partyNameView = findViewById(R.id.tvPartyName);
        amountView = findViewById(R.id.tvAmount);

        remindMeDateView = findViewById(R.id.tvRemindMeDate);
        remindPartyDateView = findViewById(R.id.tvRemindPartyDate);

        remindMeButton = findViewById(R.id.btnRemindMe);
        remindPartyButton = findViewById(R.id.btnRemindParty);
        deleteReminderButton = findViewById(R.id.btnDeleteReminder);
        cancelButton = findViewById(R.id.btnCancel);
        saveButton = findViewById(R.id.btnSave);

        // The remind-party button text is filled with the label ShareHelper returns rather than a
        // fixed word.
        remindPartyButton.setText(getString(R.string.text_btn_remind_party, ShareHelper.getCustomerLabel(false)));

        // Reads the name and balance from the view model, so readIntentExtras must already have
        // loaded the party; getBalance is unboxed below and is null before loadParty.
        partyNameView.setText(viewModel.getPartyName());

        Double balanceAmount = viewModel.getBalance();
        amountView.setText(AmountFormatter.formatAmount(balanceAmount));
        // Example: a balance of 250.0 shows the to-receive icon, -250.0 the to-pay icon, and
        // exactly 0 the swap icon.
        if (balanceAmount > 0)
            partyNameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_to_receive, 0, 0, 0);
        else if (balanceAmount < 0)
            partyNameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_to_pay, 0, 0, 0);
        else
            partyNameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_swap_horiz, 0, 0, 0);

        // Outside India the party controls are only dimmed to 30% opacity; they stay clickable,
        // and onClick answers them with an unsupported-feature toast.
        if (SettingsCache.getInstance().isIndiaCountry()) {
            remindPartyDateView.setAlpha(1f);
            remindPartyButton.setAlpha(1f);
        } else {
            remindPartyDateView.setAlpha(0.3f);
            remindPartyButton.setAlpha(0.3f);
        }

        // The activity itself is the click listener for every view; an id without a case in
        // onClick is ignored.
        toolbarView.setOnClickListener(this);
        backImageView.setOnClickListener(this);
        remindMeDateView.setOnClickListener(this);
        remindPartyDateView.setOnClickListener(this);
        remindMeButton.setOnClickListener(this);
        remindPartyButton.setOnClickListener(this);
        deleteReminderButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1010: request code for adding the party's mobile number
        if (requestCode == 1010 && resultCode == RESULT_OK) {
            viewModel.setMobileNumberPresent(true);
            setResult(RESULT_OK, new Intent());
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling super so the slide-down exit animation applies on
        // every close, including cancel and toolbar taps.
        finish();
        overridePendingTransition(R.anim.stay_right_there, R.anim.activity_slide_down);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.viewToolbar:
            case R.id.ivBack:
            case R.id.btnCancel:
                onBackPressed();
                break;

            case R.id.tvRemindMeDate:
            case R.id.btnRemindMe:
                AnalyticsTracker.trackSimpleEvent("SCHEDULE_REMINDER_BUTTON_CLICKED_REMIND_ME");

                DatePickers.showDatePicker(ScheduleReminderActivity.this, remindMeDateView,
                        Calendar.getInstance(),
                        new DatePickers.OnDateSelectedListener() {
                            @Override
                            public void onDateSelected(String date) {
                                // The chosen string is shown first and then parsed into the view
                                // model; saveReminder uses only the parsed Date.
                                setRemindMeState(date);
                                viewModel.setRemindMeDate(DateUtils.parseDate(date));
                            }
                        });
                break;

            case R.id.tvRemindPartyDate:
            case R.id.btnRemindParty:
                if (SettingsCache.getInstance().isIndiaCountry()) {
                    AnalyticsTracker.trackSimpleEvent("SCHEDULE_REMINDER_BUTTON_CLICKED_REMIND_PARTY");

                    // Without a mobile number the picker is not shown; the add-number screen opens
                    // with the party id, and its result returns through onActivityResult with code
                    // 1010.
                    if (viewModel.isMobileNumberPresent()) {
                        DatePickers.showDatePicker(ScheduleReminderActivity.this, remindPartyDateView,
                                Calendar.getInstance(),
                                new DatePickers.OnDateSelectedListener() {
                                    @Override
                                    public void onDateSelected(String date) {
                                        setRemindPartyState(date);
                                        viewModel.setRemindPartyDate(DateUtils.parseDate(date));
                                    }
                                });
                    } else {
                        Intent toMobileNumberActivity = new Intent(ScheduleReminderActivity.this, AddMobileNumberActivity.class);
                        toMobileNumberActivity.putExtra("_extra_party_id", viewModel.getPartyId());
                        startActivityForResult(toMobileNumberActivity, 1010);
                        overridePendingTransition(R.anim.activity_slide_up, R.anim.stay_right_there);
                    }
                } else {
                    showToast(SmsSender.SmsResult.ERROR_BULK_SMS_FEATURE_NOT_SUPPORTED_IN_CURR_COUNTRY.getMessage());
                }
                break;

            case R.id.btnSave:
                AnalyticsTracker.trackSimpleEvent("SCHEDULE_REMINDER_BUTTON_CLICKED_SAVE");
                // Every status, success included, goes to showError; the screen closes only on set
                // success, so a failed save leaves the chosen dates on screen for another try.
                StatusCode saveStatus = viewModel.saveReminder();
                showError(saveStatus);
                if (saveStatus == StatusCode.ERROR_PARTY_REMINDER_SET_SUCCESS)
                    onBackPressed();
                break;

            case R.id.btnDeleteReminder:
                StatusCode deleteStatus = viewModel.deleteReminder();
                showError(deleteStatus);
                // SUCCESS means there was no reminder to delete, and both outcomes clear the rows
                // and disable save; a successful delete also sets reminderSet to false, and the
                // observer then runs the same reset.
                if (deleteStatus == StatusCode.ERROR_PARTY_REMINDER_DELETE_SUCCESS ||
                        deleteStatus == StatusCode.SUCCESS) {
                    setSaveButtonEnabled(false);
                    setRemindMeState("");
                    setRemindPartyState("");
                }
                break;
        }
    }

    @Override
    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing party id leaves 0 and a missing balance leaves 0, and loadParty runs with
            // them; with no intent at all, the party is not loaded.
            int partyId = 0;
            if (intent.hasExtra("_extra_party_id"))
                partyId = intent.getIntExtra("_extra_party_id", -1);

            double amount = 0;
            if (intent.hasExtra("_extra_party_balance"))
                amount = intent.getDoubleExtra("_extra_party_balance", 0);

            viewModel.loadParty(partyId, amount);
        }
    }

    @Override
    protected void observeViewModel() {
        // LiveData delivers its current value when the observer becomes active, so the dates
        // loaded by loadParty are drawn without a separate call.
        viewModel.getReminderSet().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isSet) {
                // A set reminder shows each date that is non-null; save becomes enabled through
                // the row setters.
                if (isSet) {
                    if (viewModel.getRemindMeDate() != null)
                        setRemindMeState(DateUtils.formatDate(viewModel.getRemindMeDate()));
                    if (viewModel.getRemindPartyDate() != null)
                        setRemindPartyState(DateUtils.formatDate(viewModel.getRemindPartyDate()));
                } else {
                    setSaveButtonEnabled(false);
                    setRemindMeState("");
                    setRemindPartyState("");
                }
            }
        });
    }

    /**
     * The enabled state and the background colour always change together, so a grey button is the
     * disabled one.
     */
    private void setSaveButtonEnabled(boolean enabled) {
        if (enabled) {
            saveButton.setEnabled(true);
            saveButton.setBackgroundColor(ContextCompat.getColor(ScheduleReminderActivity.this, R.color.medium_blue));
        } else {
            saveButton.setEnabled(false);
            saveButton.setBackgroundColor(ContextCompat.getColor(ScheduleReminderActivity.this, R.color.grey_shade_three));
        }
    }

    /**
     * A non-empty date highlights the button, shows the date row, enables save and reveals delete;
     * an empty one only reverts the button and hides the row, leaving save and delete as they are,
     * so callers disable save themselves.
     */
    private void setRemindPartyState(String date) {
        if (!TextUtils.isEmpty(date)) {
            setSaveButtonEnabled(true);
            remindPartyButton.setBackground(ContextCompat.getDrawable(ScheduleReminderActivity.this, R.drawable.bg_btn_blue_16));
            remindPartyButton.setTextColor(ContextCompat.getColor(ScheduleReminderActivity.this, R.color.white));
            remindPartyDateView.setVisibility(View.VISIBLE);
            applyDateText(remindPartyDateView, date);
            deleteReminderButton.setVisibility(View.VISIBLE);
        } else {
            remindPartyButton.setBackground(ContextCompat.getDrawable(ScheduleReminderActivity.this, R.drawable.bg_btn_white_16));
            remindPartyButton.setTextColor(ContextCompat.getColor(ScheduleReminderActivity.this, R.color.medium_blue));
            remindPartyDateView.setVisibility(View.INVISIBLE);
            remindPartyDateView.setText("");
        }
    }

    private void applyDateText(EditText editText, String date) {
        // Trimming strips surrounding whitespace from the formatted label; everything before the
        // last space is tinted grey, so only the final space-separated word keeps the default
        // colour.
        String displayDate = getString(R.string.label_on_date_with_extra_space, date).trim();
        SpannableString dateString = new SpannableString(displayDate);
        dateString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ScheduleReminderActivity.this, R.color.grey_shade_four)),
                0, displayDate.lastIndexOf(" "), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        editText.setText(dateString);
    }

    /**
     * Works like setRemindPartyState for the remind-me row; both enable save on a non-empty date,
     * so choosing either date alone is enough to save.
     */
    private void setRemindMeState(String date) {
        if (!TextUtils.isEmpty(date)) {
            setSaveButtonEnabled(true);
            remindMeButton.setBackground(ContextCompat.getDrawable(ScheduleReminderActivity.this, R.drawable.bg_btn_blue_16));
            remindMeButton.setTextColor(ContextCompat.getColor(ScheduleReminderActivity.this, R.color.white));
            remindMeDateView.setVisibility(View.VISIBLE);
            applyDateText(remindMeDateView, date);
            deleteReminderButton.setVisibility(View.VISIBLE);
        } else {
            remindMeButton.setBackground(ContextCompat.getDrawable(ScheduleReminderActivity.this, R.drawable.bg_btn_white_16));
            remindMeButton.setTextColor(ContextCompat.getColor(ScheduleReminderActivity.this, R.color.medium_blue));
            remindMeDateView.setVisibility(View.INVISIBLE);
            remindMeDateView.setText("");
        }
    }

}
