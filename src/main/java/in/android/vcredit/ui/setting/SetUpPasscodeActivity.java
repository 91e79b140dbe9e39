/*
 * Lets the user turn a four-digit app passcode on or off, typed into two rows of four
 * single-character fields. The value of passcodeStep decides what the Next button does. In step 1
 * it joins the new and confirm rows and, when they match, enables the passcode setting and hands
 * the code to PasscodeHelper. In step 2 it checks the confirm row against the stored passcode and,
 * if that is accepted, disables the setting. The switch listener and updateCardVisibility use
 * passcodeStep and the switch state to choose which cards show, and passcodeSaved tells
 * onBackPressed whether to warn before leaving.
 */
package in.android.vcredit.ui.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import in.android.vcredit.R;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.db.model.Setting;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.util.DialogHelper;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.passcode.PasscodeHelper;
import in.android.vcredit.ui.e.BaseActivity;
import in.android.vcredit.ui.ftu.PasscodeActivity;

/**
 * Registered as the switch's own checked-change listener, so the same instance is detached and
 * reattached around programmatic setChecked calls.
 */
public class SetUpPasscodeActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat switchPasscodeSetup;
    private CardView newPasscodeCard, confirmPasscodeCard, fingerPrintCard;
    private TextView forgotPasscodeText;
    private EditText firstNewDigit, secondNewDigit, thirdNewDigit, fourthNewDigit;
    private EditText firstConfirmDigit, secondConfirmDigit, thirdConfirmDigit, fourthConfirmDigit;
    private ImageButton nextButton;

    // 1: creating a new passcode, 2: a passcode is set and must be confirmed to remove it
    private int passcodeStep = 1;

    /**
     * Rebuilt from the four digit fields on every Next click.
     */
    private String newPasscode = "";
    private String confirmPasscode = "";

    /**
     * False while the switch is on but nothing has been stored yet; onBackPressed reads it to
     * decide whether to show the discard warning.
     */
    private boolean passcodeSaved = false;

    @Override
    protected void initViewModel() {
        // Only logs a screen-open analytics event; no view model is assigned here.
        AnalyticsTracker.trackSimpleEvent("SETTING_PASSCODE_SCREEN_OPEN");
    }

    @Override
    protected void initViews() {
        super.initViews();

        switchPasscodeSetup = findViewById(R.id.switchPasscodeSetup);
        newPasscodeCard = findViewById(R.id.cvNewPasscode);
        confirmPasscodeCard = findViewById(R.id.cvConfirmPasscode);
        fingerPrintCard = findViewById(R.id.cvFingerPrint);

        nextButton = findViewById(R.id.btnNext);
        forgotPasscodeText = findViewById(R.id.tvForgotPasscode);

        firstNewDigit = findViewById(R.id.tvFirstDigitNewPasscode);
        secondNewDigit = findViewById(R.id.tvSecondDigitNewPasscode);
        thirdNewDigit = findViewById(R.id.tvThirdDigitNewPasscode);
        fourthNewDigit = findViewById(R.id.tvFourthNewPasscode);

        firstConfirmDigit = findViewById(R.id.tvFirstDigitConfirmPasscode);
        secondConfirmDigit = findViewById(R.id.tvSecondDigitConfirmPasscode);
        thirdConfirmDigit = findViewById(R.id.tvThirdDigitConfirmPasscode);
        fourthConfirmDigit = findViewById(R.id.tvFourthConfirmPasscode);

        // The fourth new digit passes focus to the first confirm digit, so both rows behave as one
        // chain of eight fields, and the null ends stop the chain at either side.
        firstNewDigit.addTextChangedListener(new DigitTextWatcher(null, secondNewDigit));
        secondNewDigit.addTextChangedListener(new DigitTextWatcher(firstNewDigit, thirdNewDigit));
        thirdNewDigit.addTextChangedListener(new DigitTextWatcher(secondNewDigit, fourthNewDigit));
        fourthNewDigit.addTextChangedListener(new DigitTextWatcher(thirdNewDigit, firstConfirmDigit));
        firstConfirmDigit.addTextChangedListener(new DigitTextWatcher(fourthNewDigit, secondConfirmDigit));
        secondConfirmDigit.addTextChangedListener(new DigitTextWatcher(firstConfirmDigit, thirdConfirmDigit));
        thirdConfirmDigit.addTextChangedListener(new DigitTextWatcher(secondConfirmDigit, fourthConfirmDigit));
        fourthConfirmDigit.addTextChangedListener(new DigitTextWatcher(thirdConfirmDigit, null));

        // Backspace on a field that is already empty fires no text change, so these key listeners
        // are what move focus back in that case.
        firstNewDigit.setOnKeyListener(new DigitBackspaceListener(null, secondNewDigit));
        secondNewDigit.setOnKeyListener(new DigitBackspaceListener(firstNewDigit, thirdNewDigit));
        thirdNewDigit.setOnKeyListener(new DigitBackspaceListener(secondNewDigit, fourthNewDigit));
        fourthNewDigit.setOnKeyListener(new DigitBackspaceListener(thirdNewDigit, firstConfirmDigit));
        firstConfirmDigit.setOnKeyListener(new DigitBackspaceListener(fourthNewDigit, secondConfirmDigit));
        secondConfirmDigit.setOnKeyListener(new DigitBackspaceListener(firstConfirmDigit, thirdConfirmDigit));
        thirdConfirmDigit.setOnKeyListener(new DigitBackspaceListener(secondConfirmDigit, fourthConfirmDigit));
        fourthConfirmDigit.setOnKeyListener(new DigitBackspaceListener(thirdConfirmDigit, null));

        // Reading the flag here, before the listener is attached at the end of initViews, means
        // this setChecked call does not trigger onCheckedChanged and clear the fields.
        boolean isPasscodeEnabled = SettingsCache.getInstance().isPasscodeEnabled();
        switchPasscodeSetup.setChecked(isPasscodeEnabled);

        passcodeStep = isPasscodeEnabled ? 2 : 1;
        // Passing false hides both passcode cards whatever the switch shows. Example: with a
        // passcode enabled, the switch is on, the step is 2, the cards are hidden and only the
        // forgot-passcode link is visible.
        updateCardVisibility(false);

        String passcode = PasscodeHelper.getInstance().getPasscode();
        // The code treats the helper's "passcode_not_found" result like an empty value, so
        // passcodeSaved is true only when a real passcode is stored, and backing out then shows no
        // warning.
        passcodeSaved = !TextUtils.isEmpty(passcode) && !passcode.equalsIgnoreCase("passcode_not_found");

        firstNewDigit.requestFocus();

        forgotPasscodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit starts the passcode reset flow; cancel just closes the dialog.
                DialogHelper.showAlertDialog(SetUpPasscodeActivity.this, getString(R.string.forgot_passcode_title), getString(R.string.passcode_reset_steps), getString(R.string.text_btn_submit), getString(R.string.text_btn_cancel), new DialogHelper.DialogActionListener() {
                    @Override
                    public void onPrimaryClick() {
                        PasscodeActivity.startPasscodeReset(SetUpPasscodeActivity.this, getPackageManager());
                    }

                    @Override
                    public void onSecondaryClick() {

                    }
                });
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String firstNewDigitValue = firstNewDigit.getText().toString();
                String secondNewDigitValue = secondNewDigit.getText().toString();
                String thirdNewDigitValue = thirdNewDigit.getText().toString();
                String fourthNewDigitValue = fourthNewDigit.getText().toString();

                String firstConfirmDigitValue = firstConfirmDigit.getText().toString();
                String secondConfirmDigitValue = secondConfirmDigit.getText().toString();
                String thirdConfirmDigitValue = thirdConfirmDigit.getText().toString();
                String fourthConfirmDigitValue = fourthConfirmDigit.getText().toString();

                // Empty fields add nothing, so the digits "1", "", "3" and "4" join to "134",
                // which has length 3 and is rejected below.
                newPasscode = firstNewDigitValue + secondNewDigitValue + thirdNewDigitValue + fourthNewDigitValue;
                confirmPasscode = firstConfirmDigitValue + secondConfirmDigitValue + thirdConfirmDigitValue + fourthConfirmDigitValue;

                // Step 1 needs four characters in both rows and the two rows to be equal before
                // anything is stored.
                if (passcodeStep == 1) {
                    if (!TextUtils.isEmpty(newPasscode) && newPasscode.length() == 4) {
                        if (!TextUtils.isEmpty(confirmPasscode) && confirmPasscode.length() == 4 && confirmPasscode.equals(newPasscode)) {

                            ShareHelper.hideKeyboard(SetUpPasscodeActivity.this);

                            // The enabled flag is written as "1" before the passcode itself is
                            // saved. If the save fails, both the flag and the analytics property
                            // are set back to "0", so the setting is not left enabled without a
                            // passcode.
                            Setting passcodeSetting = new Setting();
                            passcodeSetting.setKey("VCREDIT_PASSCODE_ENABLED");
                            passcodeSetting.saveValue("1");

                            AnalyticsTracker.trackProperty("VCREDIT_PASSCODE_ENABLED", "1");

                            if (!PasscodeHelper.getInstance().savePasscode(newPasscode)) {
                                passcodeSetting.saveValue("0");
                                AnalyticsTracker.trackProperty("VCREDIT_PASSCODE_ENABLED", "0");
                                passcodeSaved = false;
                                showError(StatusCode.ERROR_PASSCODE_CREATION_FAILURE);
                                passcodeStep = 1;
                            } else {
                                // passcodeSaved is set before onBackPressed so that the discard
                                // dialog is skipped and the screen closes.
                                passcodeSaved = true;
                                passcodeStep = 2;
                                showError(StatusCode.ERROR_PASSCODE_CREATION_SUCCESS);
                                onBackPressed();
                            }
                        } else {
                            passcodeSaved = false;
                            showToast(getString(R.string.passcode_do_not_match));
                        }
                    } else {
                        passcodeSaved = false;
                        showToast(getString(R.string.please_enter_passcode));
                    }
                } else {
                    // Only the confirm row is checked in step 2. Success, not-set and master-match
                    // all allow removal; any other status is shown through showError.
                    StatusCode passcode = PasscodeHelper.getInstance().checkPasscode(confirmPasscode);
                    if (!TextUtils.isEmpty(confirmPasscode) && confirmPasscode.length() == 4) {
                        if (passcode == StatusCode.ERROR_PASSCODE_CHECK_SUCCESS || passcode == StatusCode.ERROR_PASSCODE_NOT_SET || passcode == StatusCode.ERROR_PASSCODE_MASTER_MATCH) {
                            AnalyticsTracker.trackProperty("VCREDIT_PASSCODE_ENABLED", "0");
                            Setting passcodeSetting = new Setting();
                            passcodeSetting.setKey("VCREDIT_PASSCODE_ENABLED");
                            passcodeSetting.saveValue("0");
                            passcodeStep = 1;
                            // The listener is detached while the switch is unchecked in code, so
                            // onCheckedChanged does not run for this change, then it is
                            // reattached.
                            switchPasscodeSetup.setOnCheckedChangeListener(null);
                            switchPasscodeSetup.setChecked(false);
                            switchPasscodeSetup.setOnCheckedChangeListener(SetUpPasscodeActivity.this);
                            updateCardVisibility(false);
                            showToast(getString(R.string.ERROR_PASSCODE_REMOVED));
                        } else {
                            showError(passcode);
                        }
                    } else {
                        showToast(getString(R.string.please_enter_passcode));
                    }
                }
            }
        });

        // Attached last, so the initial setChecked and the field setup above never reach
        // onCheckedChanged.
        switchPasscodeSetup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        // The null check covers a back press before initViews has run. The warning appears only
        // when the switch is on and no passcode has been stored.
        if (switchPasscodeSetup != null && switchPasscodeSetup.isChecked() && !passcodeSaved) {
            DialogHelper.showAlertDialog(this, getString(R.string.label_warning), getString(R.string.disacrd_changes), getString(R.string.yes), getString(R.string.no), new DialogHelper.DialogActionListener() {
                @Override
                public void onPrimaryClick() {
                    // Calls the superclass directly so that this override, and its dialog, is not
                    // entered again.
                    SetUpPasscodeActivity.super.onBackPressed();
                }

                @Override
                public void onSecondaryClick() {

                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning the switch on clears all eight fields. Each clear makes the digit watchers move
        // focus backward, so focus is then put explicitly on the first new digit.
        if (isChecked) {
            passcodeSaved = false;
            firstNewDigit.setText("");
            secondNewDigit.setText("");
            thirdNewDigit.setText("");
            fourthNewDigit.setText("");

            firstConfirmDigit.setText("");
            secondConfirmDigit.setText("");
            thirdConfirmDigit.setText("");
            fourthConfirmDigit.setText("");

            firstNewDigit.requestFocus();

        } else {
            passcodeSaved = false;
            // With a passcode in place the switch is forced back on and only the confirm row is
            // cleared. Removal then happens only through Next after the existing passcode is
            // confirmed.
            if (passcodeStep == 2) {
                // An existing passcode must be confirmed before the switch can be turned off
                switchPasscodeSetup.setOnCheckedChangeListener(null);
                switchPasscodeSetup.setChecked(true);
                switchPasscodeSetup.setOnCheckedChangeListener(this);

                firstConfirmDigit.setText("");
                secondConfirmDigit.setText("");
                thirdConfirmDigit.setText("");
                fourthConfirmDigit.setText("");

                firstConfirmDigit.requestFocus();
            }
        }

        // Uses the switch's actual state after any revert. Example: switching off in step 2 turns
        // it back on, so isChecked is true, and only the confirm card and the forgot link show.
        updateCardVisibility(switchPasscodeSetup.isChecked());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setup_passcode;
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(getString(R.string.title_activity_passcode));
        setShareVisible(false);
        setReminderVisible(false);
        setLanguageSelectorVisible(false);
    }

    /**
     * When enabled, step 1 shows the new, confirm and fingerprint cards without the forgot link,
     * and step 2 shows only the confirm card plus the forgot link. When not enabled, all cards are
     * hidden.
     */
    private void updateCardVisibility(boolean passcodeEnabled) {
        if (passcodeEnabled) {
            if (passcodeStep == 1) {
                newPasscodeCard.setVisibility(View.VISIBLE);
                confirmPasscodeCard.setVisibility(View.VISIBLE);
                fingerPrintCard.setVisibility(View.VISIBLE);

                forgotPasscodeText.setVisibility(View.GONE);
            } else {
                newPasscodeCard.setVisibility(View.GONE);
                confirmPasscodeCard.setVisibility(View.VISIBLE);
                fingerPrintCard.setVisibility(View.GONE);

                forgotPasscodeText.setVisibility(View.VISIBLE);
            }
        } else {
            newPasscodeCard.setVisibility(View.GONE);
            confirmPasscodeCard.setVisibility(View.GONE);
            fingerPrintCard.setVisibility(View.GONE);
            // Even with the cards hidden, the forgot link follows the switch, so a switched-on
            // screen still offers a reset.
            forgotPasscodeText.setVisibility(switchPasscodeSetup.isChecked() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reacts only to the delete key, and only moves focus when the field it is attached to is
     * already empty.
     */
    public static class DigitBackspaceListener implements View.OnKeyListener {

        EditText previousField;

        public DigitBackspaceListener(EditText previousField, EditText nextField) {
            this.previousField = previousField;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                String value = ((EditText) v).getText().toString();
                if (TextUtils.isEmpty(value) && previousField != null) {
                    previousField.requestFocus();
                }
            }
            // Returning false leaves the key event unconsumed, so the field still handles the
            // delete itself.
            return false;
        }
    }

    public static class DigitTextWatcher implements TextWatcher {
        EditText previousField, nextField;

        public DigitTextWatcher(EditText previousField, EditText nextField) {
            this.previousField = previousField;
            this.nextField = nextField;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // A field that becomes empty sends focus to the previous one, and a field that gains
            // text sends it to the next. The null ends at the first and last field leave focus
            // where it is.
            if (TextUtils.isEmpty(editable)) {
                if (previousField != null) {
                    previousField.requestFocus();
                }
            } else {
                if (nextField != null) {
                    nextField.requestFocus();
                }
            }
        }
    }

}
