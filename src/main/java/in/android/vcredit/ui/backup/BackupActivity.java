/*
 * Runs a manual backup screen. It shows the last backup time, and a tap on the button starts the
 * change-log sync service when the network is available, putting the button into a dimmed,
 * unclickable uploading state. Progress and failures come back as StateParcel events on the main
 * thread through onEvent. onEvent maps each error flag to a message and hands any other event to
 * handleUploadProgress. Every error path and every finished upload call resetBackupButton, which
 * is the only way the button becomes clickable again after startBackup. backupInProgress ties a
 * started backup to its single success message.
 */
package in.android.vcredit.ui.backup;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import in.android.vcredit.R;
import in.android.vcredit.VCreditApp;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.e.StateParcel;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.g.SyncManager;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.DialogHelper;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.ui.e.BaseActivity;

import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackupActivity extends BaseActivity {

    private TextView backupTimeView;
    private Button backupButton;
    private boolean backupInProgress = false;

    /**
     * Undoes each of startBackup's three button changes: full opacity, this activity back as click
     * listener, and the idle label.
     */
    private void resetBackupButton() {
        backupButton.setAlpha(1);
        backupButton.setOnClickListener(BackupActivity.this);
        backupButton.setText(getString(R.string.text_btn_backup_now));
    }

    private void startBackup() {
        StateParcel stateParcel = new StateParcel();
        stateParcel.setAmount(0);
        stateParcel.setIndex(0);
        stateParcel.setCount(1);
        backupButton.setText(getString(R.string.uploading_company_data));
        backupButton.setOnClickListener(null);
        backupButton.setAlpha(0.4f);
        // Set before the service call so the success branch in handleUploadProgress can see it.
        backupInProgress = true;
        SyncManager.Companion.getInstance(VCreditApp.getAppContext()).startChangeLogService(true);
    }

    private void startBackupIfOnline() {
        // Offline, a warning offers retry, which re-runs this check, so each retry can show the
        // dialog again. Cancel does nothing and leaves the button idle.
        if (ShareHelper.isNetworkAvailable(this)) {
            startBackup();
        } else {
            DialogHelper.showAlertDialog(this, getString(R.string.label_warning), getString(R.string
                .message_no_internet_connectiivty), getString(R.string.text_btn_retry), getString(R.string.text_btn_cancel), new
                    DialogHelper.DialogActionListener() {
                @Override
                public void onPrimaryClick() {

                    startBackupIfOnline();
                }

                @Override
                public void onSecondaryClick() {

                }
            });
        }
    }

    private void showLastBackupTime() {
        Date date = SettingsCache.getInstance().getLastBackupTime();
        if (date != null) {
            Locale locale = new Locale(PermissionPrefs.getInstance().getAppLocale());
            backupTimeView.setText(DateUtils.formatDate(date, locale));
        } else {
            backupTimeView.setText(getString(R.string.no_data_backup_yet));
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        backupTimeView = findViewById(R.id.tvBackUpTime);
        backupButton = findViewById(R.id.btnBackUpNow);
        showLastBackupTime();
        backupButton.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {

        return R.layout.activity_backup;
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBackUpNow:
                AnalyticsTracker.trackSimpleEvent("BACKUP_BUTTON_CLICKED_BACKUP");
                    startBackupIfOnline();
                break;
        }
        // The base click handling runs for every view, after the backup case.
        super.onClick(view);
    }

    @Override
    protected void initViewModel() {
        AnalyticsTracker.trackSimpleEvent("BACKUP_SCREEN_OPEN");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.title_activity_backup));
        setShareVisible(false);
        setReminderVisible(false);
        setLanguageSelectorVisible(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StateParcel progress) {
        // Flags are checked in a fixed order and only the first set flag counts. For example, an
        // event with both isVisible and isLocked set shows only the unauthorised-access toast.
        // Each error branch re-enables the button.
        if (progress != null) {
            if (progress.isExpanded()) {
                showToast(StatusCode.ERROR_AUTO_SYNC_ALREADY_IN_PROGRESS.getMessage());
                resetBackupButton();
            } else if (progress.isVisible()) {
                showToast(StatusCode.ERROR_AUTO_SYNC_UNAUTHORISED_ACCESS.getMessage());
                resetBackupButton();
            } else if (progress.isSelected()) {
                // Unlike the other errors, data corruption goes through showError rather than a
                // toast.
                showError(StatusCode.ERROR_AUTO_SYNC_DATA_CORRUPT);
                resetBackupButton();
            } else if (progress.isEnabled()) {
                showToast(StatusCode.ERROR_AUTO_SYNC_CONNECTION_INTERRUPTED.getMessage());
                resetBackupButton();
            } else if (progress.isLocked()) {
                showToast(StatusCode.ERROR_COMPANY_ALREADY_SYNCED.getMessage());
                resetBackupButton();
            } else {
                handleUploadProgress(progress);
            }
        }
    }

    private void handleUploadProgress(StateParcel progressBar) {
        if (progressBar != null) {
            // A count of 1 marks an upload progress event; any other count is treated as a
            // failure.
            switch (progressBar.getCount()) {
                case 1:
                    // Example: amount 45 shows "45%" in the percent_uploaded text, and the button
                    // stays disabled while the index is not 1.
                    backupButton.setText(getString(R.string.percent_uploaded, progressBar.getAmount() + "%"));
                    Log.v("BackUpActivity", "UPLOAD PROGRESS : " + progressBar.getAmount());
                    // Clearing the flag first means a repeated index-1 event, or one arriving when
                    // no backup was started here, gives no success toast.
                    if (backupInProgress && progressBar.getIndex() == 1) {
                        backupInProgress = false;
                        // The toast and the refreshed time run 300 ms later on the main looper;
                        // the time is read from the settings cache then, not from the event.
                        new Handler(getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                AnalyticsTracker.trackSimpleEvent("BACKUP_BUTTON_CLICKED_BACKUP_SUCCESS");
                                showToast(getString(R.string.company_uploaded_successfully));
                                Locale locale = new Locale(PermissionPrefs.getInstance().getAppLocale());
                                backupTimeView.setText(DateUtils.formatDate(SettingsCache.getInstance().getLastBackupTime(), locale));
                            }
                        }, 300);
                    }
                    // Every index-1 event, a repeated one too, leaves the button idle.
                    if (progressBar.getIndex() == 1) {
                        resetBackupButton();
                    }
                    break;
                default:
                    resetBackupButton();
                    showError(StatusCode.ERROR_GENERIC);
            }
        } else {
            resetBackupButton();
            showError(StatusCode.ERROR_GENERIC);
        }
    }
}
