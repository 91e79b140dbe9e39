/*
 * Unlocks the app or starts a passcode reset. onCreate wires the unlock button to unlock() and the
 * forgot-passcode link to a confirmation dialog, whose submit action calls startPasscodeReset.
 * unlock() checks the entry's length, asks PasscodeHelper for a status and either forwards the
 * launch extras to MainActivity or clears the field and toasts the status message.
 * startPasscodeReset is public and static and takes any Activity, so other screens can start the
 * same reset.
 */
package in.android.vcredit.ui.ftu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.android.vcredit.R;
import in.android.vcredit.service.DelayedMessenger;
import in.android.vcredit.ui.MainActivity;
import in.android.vcredit.ui.ftu.register.RegistrationActivity;
import in.android.vcredit.util.DialogHelper;
import in.android.vcredit.util.LocaleManager;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.passcode.PasscodeHelper;

/**
 * Lock screen shown at launch while the passcode is on. The stored passcode, or a master match,
 * opens MainActivity with the launch extras. A forgotten passcode is reset by signing out and in
 * again.
 */
public class PasscodeActivity extends BaseActivity {

    private EditText passcodeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleManager.wrapContext(this);
        setContentView(R.layout.activity_passcode);

        passcodeText = findViewById(R.id.etPasscode);
        Button unlockButton = findViewById(R.id.btnUnlock);
        TextView forgotPasscodeText = findViewById(R.id.tvForgotPasscode);

        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlock();
            }
        });

        forgotPasscodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the lock screen as it is; only the submit button starts the reset.
                DialogHelper.showAlertDialog(PasscodeActivity.this, getString(R.string.forgot_passcode_title), getString(R.string.passcode_reset_steps), getString(R.string.text_btn_submit), getString(R.string.text_btn_cancel), new DialogHelper.DialogActionListener() {
                    @Override
                    public void onPrimaryClick() {
                        startPasscodeReset(PasscodeActivity.this, getPackageManager());
                    }

                    @Override
                    public void onSecondaryClick() {

                    }
                });
            }
        });
    }

    private void unlock() {
        String passcode = passcodeText.getText().toString();
        // Only the length is checked here, not the digits. An entry such as "12a4" passes to
        // checkPasscode and comes back invalid, because savePasscode stores only four digits.
        if (passcode.length() != 4) {
            Toast.makeText(this, getString(R.string.please_enter_passcode), Toast.LENGTH_SHORT).show();
            return;
        }
        StatusCode status = PasscodeHelper.getInstance().checkPasscode(passcode);
        // A lock with no stored passcode also opens the app, so the user is never stuck on a
        // screen with nothing to match.
        if (status == StatusCode.ERROR_PASSCODE_CHECK_SUCCESS || status == StatusCode.ERROR_PASSCODE_MASTER_MATCH
                || status == StatusCode.ERROR_PASSCODE_NOT_SET) {
            Intent intent = new Intent(this, MainActivity.class);
            // Forwarding the extras keeps the notification data that SplashActivity passed in, so
            // MainActivity still acts on it after the unlock.
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
            // Finishing the lock screen keeps Back in MainActivity from returning to it.
            finish();
        } else {
            // The field is cleared so the next attempt starts empty; the toast shows the status's
            // own message, e.g. that of ERROR_PASSCODE_INVALID.
            passcodeText.setText("");
            Toast.makeText(this, status.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The reset of passcode_reset_steps: the session is cleared off the main thread, as on an
     * unauthorised sign-out, and registration opens in a new task. Signing in again proves the
     * user, and the passcode went with the cleared preferences.
     */
    public static void startPasscodeReset(Activity activity, PackageManager packageManager) {
        DelayedMessenger.schedule(new DelayedMessenger.MessageCallback() {
            @Override
            public Message nextMessage() {
                // The callback's job here is clearing the session; the returned message is null.
                in.android.vcredit.ui.e.BaseActivity.clearSession(activity);
                return null;
            }

            @Override
            public void onMessage(Message message) {
                Intent intent = new Intent(activity, RegistrationActivity.class);
                // Registration becomes the root of a new, cleared task, so Back cannot reach
                // screens of the signed-out session.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                // startActivity is called only when something resolves the intent, which avoids
                // ActivityNotFoundException. finishAffinity runs either way.
                if (intent.resolveActivity(packageManager) != null) {
                    activity.startActivity(intent);
                }
                androidx.core.app.ActivityCompat.finishAffinity(activity);
            }
        });
    }
}
