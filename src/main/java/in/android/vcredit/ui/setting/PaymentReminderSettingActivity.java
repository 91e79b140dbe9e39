/*
 * Shows and edits the payment reminder settings: an on/off switch, a days value, a transaction
 * count and a reminder message that is either the default or custom text. initViews binds the
 * views and attaches listeners, then loadSettings fills them from SettingsCache; the listeners are
 * attached first, so this initial fill also reaches them. The switch, the days field and the count
 * field each write their Setting and an analytics property as soon as they change. The message is
 * written only by tapping the default option or Save, which write the message and then the option,
 * between ConnectionCounter.acquire and release. The reminderOption and reminderMessage fields are
 * shared by loadSettings, onClick and onBackPressed.
 */
package in.android.vcredit.ui.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import in.android.vcredit.R;
import in.android.vcredit.VCreditApp;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.constants.AppConstants;
import in.android.vcredit.d.ConnectionCounter;
import in.android.vcredit.db.model.Setting;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.ui.e.BaseActivity;
import in.android.vcredit.ui.e.TotalViewModel;
import in.android.vcredit.util.DialogHelper;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.ShareHelper;

import org.json.JSONObject;

/**
 * The activity is the click listener for Save and both option views; onClick dispatches on the
 * view id.
 */
public class PaymentReminderSettingActivity extends BaseActivity<TotalViewModel> {
    private SwitchCompat switchPaymentReminder;
    private CardView cvRemindDays, cvReminderMessage, cvNumberOfTxnLimit;
    private EditText etNoOfTxn, etRemindDays, etReminderMessage;
    private TextView tvDaysLabel, tvDefaultOption, tvCustomOption;
    private Button btnSave;
    private TextView tvReminderMessageLabel, tvRemindDaysDesc;
    // 1 = default reminder message, 0 = custom reminder message
    int reminderOption;
    /**
     * The message loaded from the cache or last written by onClick, and the baseline onBackPressed
     * compares the edited text against.
     */
    String reminderMessage;

    /**
     * When enabled, shows all three cards and refills the count and days from the cache, with the
     * cursor at the end. When disabled, hides all three cards, the message card included.
     */
    private void updateReminderViews() {
        if (switchPaymentReminder.isChecked()) {
            cvReminderMessage.setVisibility(View.VISIBLE);
            cvNumberOfTxnLimit.setVisibility(View.VISIBLE);
            cvRemindDays.setVisibility(View.VISIBLE);

            // Setting these texts runs the afterTextChanged watchers attached in initViews, which
            // write the same values straight back as settings.
            String remainDays = String.valueOf(SettingsCache.getInstance().getPaymentReminderDays());
            etRemindDays.setText(remainDays);
            etRemindDays.setSelection(remainDays.length());

            String noOfTxns = String.valueOf(SettingsCache.getInstance().getPaymentReminderTxnCount());
            etNoOfTxn.setText(noOfTxns);
            etNoOfTxn.setSelection(noOfTxns.length());

        } else {
            cvReminderMessage.setVisibility(View.GONE);
            cvNumberOfTxnLimit.setVisibility(View.GONE);
            cvRemindDays.setVisibility(View.GONE);
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting_payment_reminder;
    }

    @Override
    protected boolean hasNavigationDrawer() {
        return false;
    }

    /**
     * Called from onCreate after super.onCreate, so it is logged once per creation of the
     * activity.
     */
    protected void logScreenOpenEvent() {
        AnalyticsTracker.trackSimpleEvent("SETTING_PAYMENT_REMINDER_OPEN");
    }

    @Override
    protected void initViews() {
        super.initViews();
        switchPaymentReminder = findViewById(R.id.switchPaymentReminder);
        cvRemindDays = findViewById(R.id.cvRemindDays);
        cvReminderMessage = findViewById(R.id.cvReminderMessage);
        cvNumberOfTxnLimit = findViewById(R.id.cvNumberOfTxnLimit);
        etNoOfTxn = findViewById(R.id.etNoOfTxn);
        etRemindDays = findViewById(R.id.etRemindDays);
        tvDaysLabel = findViewById(R.id.tvDaysLabel);
        tvDefaultOption = findViewById(R.id.tvDefaultOption);
        tvCustomOption = findViewById(R.id.tvCustomOption);
        etReminderMessage = findViewById(R.id.etReminderMessage);
        btnSave = findViewById(R.id.btnSave);
        tvReminderMessageLabel = findViewById(R.id.tvReminderMessageLabel);
        tvRemindDaysDesc = findViewById(R.id.tvRemindDaysDesc);

        // The description uses the customer label lowercased, while the message label below uses
        // it unchanged.
        tvRemindDaysDesc.setText(getString(R.string.desc_remind_me_for_dues, ShareHelper.getCustomerLabel(true).toLowerCase()));

        tvReminderMessageLabel.setText(getString(R.string.label_reminder_message_for_parties, ShareHelper.getCustomerLabel(true)));

        etNoOfTxn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field gets an error and nothing is saved, so the previously stored
                // count stays in effect.
                if (!TextUtils.isEmpty(s)) {
                    // The pattern matches text made only of zeros: "0" and "000" are rejected with
                    // an error, while "10" or "05" are accepted and saved.
                    if (!s.toString().matches("[0]+")) {
                        etNoOfTxn.setError(null);
                        String noOfTxns = etNoOfTxn.getText().toString().trim();
                        Setting setting = new Setting();
                        setting.setKey("VCREDIT_PAYMENT_REMINDER_NO_OF_TXN");
                        setting.saveValue(noOfTxns);
                        AnalyticsTracker.trackProperty("VCREDIT_PAYMENT_REMINDER_NO_OF_TXN", noOfTxns);
                    } else {
                        etNoOfTxn.setError(getString(R.string.error_zero));
                    }
                } else {
                    etNoOfTxn.setError(getString(R.string.empty));
                }
            }
        });

        etRemindDays.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Unlike the count field, any non-empty text is saved here, and the days label is
                // shown only while the field has a value.
                if (!TextUtils.isEmpty(editable)) {
                    etRemindDays.setError(null);
                    tvDaysLabel.setVisibility(View.VISIBLE);
                    String days = etRemindDays.getText().toString().trim();
                    Setting setting = new Setting();
                    setting.setKey("VCREDIT_PAYMENTREMINDERDAYS");
                    setting.saveValue(days);
                    AnalyticsTracker.trackProperty("VCREDIT_PAYMENTREMINDERDAYS", days);
                } else {
                    etRemindDays.setError(getString(R.string.ERROR_DAYS_CANNOT_BE_EMPTY));
                    tvDaysLabel.setVisibility(View.GONE);
                }
            }
        });

        btnSave.setOnClickListener(this);
        tvDefaultOption.setOnClickListener(this);
        tvCustomOption.setOnClickListener(this);

        // The listener reads isChecked from the button rather than the boolean argument; both
        // reflect the new state.
        switchPaymentReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Setting setting = new Setting();
                setting.setKey("VCREDIT_PAYMENT_REMINDER_ENABLED");
                // Enabling stores "1" and calls rescheduleReminders; disabling stores "0" and
                // calls scheduleAllAlarms, and both paths then refresh the card visibility.
                if (compoundButton.isChecked()) {
                    setting.saveValue("1");
                    AnalyticsTracker.trackProperty("VCREDIT_PAYMENT_REMINDER_ENABLED", "1");
                    in.android.vcredit.service.AlarmCreator.rescheduleReminders(VCreditApp.getAppContext());
                } else {
                    setting.saveValue("0");
                    AnalyticsTracker.trackProperty("VCREDIT_PAYMENT_REMINDER_ENABLED", "0");
                    in.android.vcredit.service.AlarmCreator.scheduleAllAlarms(VCreditApp.getAppContext());
                }
                updateReminderViews();
            }
        });

        // Runs after every listener is attached, so restoring the switch and fields here goes
        // through those listeners.
        loadSettings();
    }

    @Override
    protected void observeViewModel() {

    }

    @Override
    protected void initViewModel() {
    }

    @Override
    protected void readIntentExtras() {
    }

    public void loadSettings() {
        boolean isEnabled = SettingsCache.getInstance().isPaymentReminderEnabled();
        // CompoundButton only notifies its listener when the state actually changes, so the switch
        // listener runs here, saving and rescheduling, only if the stored state differs from the
        // switch's current one.
        switchPaymentReminder.setChecked(isEnabled);
        updateReminderViews();

        // The cached option must be a numeric string; Integer.parseInt throws
        // NumberFormatException otherwise.
        reminderOption = Integer.parseInt(SettingsCache.getInstance().getPaymentReminderOption());
        reminderMessage = SettingsCache.getInstance().getPaymentReminderMessage();

        // Only 1 selects the default option; every other number, including 0, selects the custom
        // option.
        if (reminderOption == 1) {
            setDefaultOptionSelected(true);
        } else {
            setDefaultOptionSelected(false);
        }


        // The stored message is shown in both modes; in default mode the field is merely greyed
        // and disabled by setDefaultOptionSelected.
        etReminderMessage.setText(reminderMessage);
    }

    @Override
    public void onBackPressed() {
        String remainingDays = etRemindDays.getText().toString(), message = etReminderMessage.getText().toString(), noOfTxns = etNoOfTxn.getText().toString();
        boolean isEnabled = SettingsCache.getInstance().isPaymentReminderEnabled();
        // A confirmation is asked only while reminders are enabled and a field is empty, or a
        // custom message differs from the saved one. For example, with option 0, saved "Pay soon"
        // and edited "Pay now", the dialog appears; "PAY SOON" counts as unchanged because the
        // comparison ignores case.
        if (isEnabled && (TextUtils.isEmpty(remainingDays) || TextUtils.isEmpty(message) || (reminderOption == 0 && !message.equalsIgnoreCase(reminderMessage)) || TextUtils.isEmpty(noOfTxns))) {
            DialogHelper.showAlertDialog(this, getString(R.string.label_warning), getString(R.string.disacrd_changes), getString(R.string.yes), getString(R.string.no), new DialogHelper.DialogActionListener() {
                @Override
                public void onPrimaryClick() {
                    // Calling the superclass method directly avoids re-entering this override and
                    // showing the dialog again.
                    PaymentReminderSettingActivity.super.onBackPressed();
                }

                @Override
                public void onSecondaryClick() {
                }
            });
        } else {
            // With reminders disabled, or nothing pending, leaving skips the dialog.
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // After handling its own ids the method still passes every click to super.onClick, so the
        // base class sees the same click.
        switch (view.getId()) {
            case R.id.tvCustomOption:
                // Choosing custom only switches the UI; nothing is stored until Save is pressed.
                reminderOption = 0;
                setDefaultOptionSelected(false);
                break;
            case R.id.tvDefaultOption:
                reminderOption = 1;
                setDefaultOptionSelected(true);
                try {
                    try {
                        String paymentReminderMessageJson = AppPreferences.getInstance().getPaymentReminderMessage();
                        // When the preference is empty, reminderMessage keeps whatever text it
                        // already held.
                        if (!TextUtils.isEmpty(paymentReminderMessageJson)) {
                            JSONObject rootObj = new JSONObject(paymentReminderMessageJson).getJSONObject("default_message");
                            String languageCode = PermissionPrefs.getInstance().getAppLocale();
                            // The message is looked up under the app locale code; if that key is
                            // absent, the English code's entry is used instead.
                            if (rootObj.has(languageCode)) {
                                reminderMessage = rootObj.getString(languageCode);
                            } else
                                reminderMessage = rootObj.getString(AppConstants.Language.English.getCode());
                        }
                    } catch (Exception e) {
                        // fall back to the built-in message when the configured one can't be read
                        reminderMessage = "This is a friendly reminder that you have to pay <balance amount> to me as of <today date>.";
                    }

                    etReminderMessage.setText(reminderMessage);
                    // The finally block releases the counter on every exit from this try block,
                    // including exceptions.
                    ConnectionCounter.acquire();
                    Setting setting = new Setting();
                    setting.setKey("VCREDIT_SETTING_CUSTOM_PAYMENT_REMINDER_MESSAGE");
                    // The option is written only if the message write succeeded, and the second
                    // status replaces the first, so the check below passes only when both writes
                    // succeed.
                    StatusCode status = setting.saveValue(reminderMessage);
                    if (status == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                        setting.setKey("VCREDIT_SETTING_DEFAULT_PAYMENT_REMINDER_OPTION");
                        status = setting.saveValue("1");
                    }
                    if (status == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                        AnalyticsTracker.trackProperty("VCREDIT_SETTING_DEFAULT_PAYMENT_REMINDER_OPTION", "1");
                        AnalyticsTracker.trackProperty("VCREDIT_SETTING_CUSTOM_PAYMENT_REMINDER_MESSAGE", reminderMessage);
                        showToast(this.getResources().getString(R.string.reminder_message_successfully_saved));
                        // The cache is reset and a sync requested only after both writes succeed;
                        // on failure the status message is shown as a toast instead.
                        SettingsCache.getInstance().reset();
                        ConnectionCounter.syncIfSingleUser();
                    } else
                        showToast(status.getMessage());
                } catch (Exception e) {
                    CrashReporter.recordException(e);
                } finally {
                    ConnectionCounter.release();
                }
                break;
            case R.id.btnSave:
                // A message that is empty or only whitespace is not saved and ERROR_EMPTY is
                // shown.
                if (!TextUtils.isEmpty(etReminderMessage.getText().toString().trim())) {
                    try {
                        String msg = String.valueOf(etReminderMessage.getText()).trim();
                        // Both analytics properties are recorded before the save, whatever its
                        // outcome.
                        AnalyticsTracker.trackProperty("VCREDIT_SETTING_DEFAULT_PAYMENT_REMINDER_OPTION", "0");
                        AnalyticsTracker.trackProperty("VCREDIT_SETTING_CUSTOM_PAYMENT_REMINDER_MESSAGE", msg);

                        // Same two-step write as the default option, storing option "0" with the
                        // trimmed custom text.
                        ConnectionCounter.acquire();
                        Setting setting = new Setting();
                        setting.setKey("VCREDIT_SETTING_CUSTOM_PAYMENT_REMINDER_MESSAGE");
                        StatusCode status = setting.saveValue(msg);
                        if (status == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                            setting.setKey("VCREDIT_SETTING_DEFAULT_PAYMENT_REMINDER_OPTION");
                            status = setting.saveValue("0");
                        }
                        if (status == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                            // The baseline is updated only on success, so after a failed save
                            // onBackPressed still sees the edit as unsaved.
                            reminderMessage = msg;
                            showToast(this.getResources().getString(R.string.reminder_message_successfully_saved));
                            SettingsCache.getInstance().reset();
                            ConnectionCounter.syncIfSingleUser();
                        } else
                            showToast(status.getMessage());
                    } catch (Exception e) {
                        CrashReporter.recordException(e);
                    } finally {
                        ConnectionCounter.release();
                    }
                } else {
                    showError(StatusCode.ERROR_EMPTY);
                }
                break;
        }
        super.onClick(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, then hides the share, reminder and language controls this
        // screen does not use.
        logScreenOpenEvent();
        setToolbarTitle(getString(R.string.title_activity_payment_reminder));
        setShareVisible(false);
        setReminderVisible(false);
        setLanguageSelectorVisible(false);
    }

    /**
     * True shows the default option as selected: the message field is dimmed to 0.6 alpha,
     * disabled and Save hidden. False restores full alpha, enables editing and shows Save; the two
     * option views swap blue-filled and outlined styles.
     */
    private void setDefaultOptionSelected(boolean flag) {
        if (flag) {
            etReminderMessage.setAlpha(0.6f);
            etReminderMessage.setEnabled(false);

            tvDefaultOption.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.white));
            tvDefaultOption.setBackground(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.bg_btn_rect_blue));

            tvCustomOption.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.black));
            tvCustomOption.setBackground(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.bg_rect_white_outline_black));

            btnSave.setVisibility(View.GONE);
        } else {
            etReminderMessage.setAlpha(1.0f);
            etReminderMessage.setEnabled(true);

            tvDefaultOption.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.black));
            tvDefaultOption.setBackground(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.bg_rect_white_outline_black));

            tvCustomOption.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.white));
            tvCustomOption.setBackground(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.bg_btn_rect_blue));

            btnSave.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
