package in.android.vcredit.ui.ftu;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.ui.MainActivity;
import in.android.vcredit.ui.ftu.register.RegistrationActivity;
import in.android.vcredit.util.DialogHelper;
import in.android.vcredit.util.ShareHelper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Launcher and the target of every notification. It shows nothing but the update dialog: it opens
 * the screen the user belongs on and finishes. A signed-in user's screen gets the launch extras
 * (extra_is_from_notification, _extra_party_id, push), which MainActivity acts on.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The update dialog comes up on the same terms as MainActivity's update button. At or
        // below the blocking version it only offers the store and closing the app; otherwise
        // "later" goes on.
        int appVersion = ShareHelper.getVersionCode();
        if (appVersion <= AppPreferences.getInstance().getBlockingVersion()
                || (appVersion < AppPreferences.getInstance().getLatestVersionCode()
                && new Date().getTime() - AppPreferences.getInstance().getLastCheckedTime()
                > TimeUnit.HOURS.toMillis(AppPreferences.getInstance().getNotificationInterval()))) {
            DialogHelper.showAppUpdateDialog(this, new DialogHelper.DialogActionListener() {
                @Override
                public void onPrimaryClick() {
                    openStartScreen();
                }

                @Override
                public void onSecondaryClick() {

                }
            });
        } else {
            openStartScreen();
        }
    }

    private void openStartScreen() {
        Intent intent;
        if (TextUtils.isEmpty(AppPreferences.getInstance().getAccessToken())
                || TextUtils.isEmpty(AppPreferences.getInstance().getMobileNumber())) {
            // Not signed in
            intent = new Intent(this, AppPreferences.getInstance().shouldShowLanguageSelection()
                    ? ChooseLanguageActivity.class : RegistrationActivity.class);
        } else {
            intent = new Intent(this, SettingsCache.getInstance().isPasscodeEnabled()
                    ? PasscodeActivity.class : MainActivity.class);
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
        }
        startActivity(intent);
        finish();
    }
}
