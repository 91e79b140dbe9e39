/*
 * Shows the settings list through SettingAdapter and acts on whichever setting the adapter reports
 * via handleSettingClick or handleSettingChange. Each integer setting type either opens another
 * screen or writes a keyed Setting and records the same value as an analytics property. The
 * language type instead asks for confirmation and restarts the app from MainActivity. The list is
 * redrawn after a search result with request code 1017, after any non-empty string event, and when
 * a language change is cancelled or a link-payment change is refused.
 */
package in.android.vcredit.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.VCreditApp;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.constants.SettingType;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.db.model.Setting;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.util.DialogHelper;
import in.android.vcredit.util.LocaleManager;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.ui.MainActivity;
import in.android.vcredit.ui.backup.BackupActivity;
import in.android.vcredit.ui.custom.SpaceItemDecoration;
import in.android.vcredit.ui.e.BaseActivity;
import in.android.vcredit.ui.party.AddPartyTabActivity;
import in.android.vcredit.ui.search.SearchActivity;
import in.android.vcredit.ui.setting.interest.InterestSettingActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends BaseActivity<SettingViewModel> {

    /**
     * Public and set to true by onUserInteraction on the first touch or key event; nothing here
     * resets it.
     */
    public boolean userInteracted = false;

    private RecyclerView settingsList;

    private SettingAdapter settingsAdapter;

    @Override
    protected void initViewModel() {
        AnalyticsTracker.trackSimpleEvent("SETTING_LISTING_SCREEN_OPEN");

        viewModel = ViewModelProviders.of(this).get(SettingViewModel.class);
    }

    @Override
    protected void initViews() {
        super.initViews();

        settingsList = findViewById(R.id.rvSettingList);

        settingsAdapter = new SettingAdapter(this);
        // A limit of zero for view type 0 keeps scrapped rows of that type out of the shared pool,
        // so those rows are created fresh rather than rebound.
        settingsList.getRecycledViewPool().setMaxRecycledViews(0, 0);
        settingsList.setAdapter(settingsAdapter);
        settingsList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        settingsList.addItemDecoration(new SpaceItemDecoration(ShareHelper.dpToPx(8, this)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1017 is the request code used by setting type 6. The list is refreshed only when the
        // result carries a non-empty EXTRA_RESULT.
        if (requestCode == 1017 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("EXTRA_RESULT") && !TextUtils.isEmpty(data.getStringExtra("EXTRA_RESULT"))) {
                settingsAdapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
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

        setToolbarTitle(getString(R.string.title_activity_settings));
        setShareVisible(false);
        setReminderVisible(false);
        setLanguageSelectorVisible(false);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String eventType) {
        if (!TextUtils.isEmpty(eventType)) {
            settingsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        userInteracted = true;
    }

    /**
     * Clicks go through the same switch with isChecked false.
     */
    public void handleSettingClick(int settingType, String value) {
        handleSettingChange(settingType, value, false);
    }

    public void handleSettingChange(int settingType, String value, boolean isChecked) {
        // Setting types with no matching case do nothing.
        switch (settingType) {
            case 1: {
                startActivity(new Intent(SettingActivity.this, PaymentReminderSettingActivity.class));
                break;
            }

            case 2: {
                startActivity(new Intent(SettingActivity.this, SetUpPasscodeActivity.class));
                break;
            }

            case 3: {
                Setting setting = new Setting();
                setting.setKey("VCREDIT_SUPPLIER_MODE_ENABLED");
                // The incoming value is converted with toYesNoValue, and that converted string is
                // what gets saved and tracked.
                value = String.valueOf(SettingType.toYesNoValue(value));
                setting.save(value, true);

                AnalyticsTracker.trackProperty("VCREDIT_SUPPLIER_MODE_ENABLED", value);
                break;
            }

            case 4: {
                String language = SettingType.getLanguageName(value);
                // The dialog appears only when the chosen language differs from the stored locale;
                // picking the current language does nothing.
                if (!PermissionPrefs.getInstance().getAppLocale().equals(language)) {
                    // Changing the language restarts the app from the main screen
                    DialogHelper.showAlertDialog(SettingActivity.this, getString(R.string.restart_required), getString(R.string.restart_message), getString(R.string.text_btn_continue), getString(R.string.text_btn_cancel), new DialogHelper.DialogActionListener() {
                        @Override
                        public void onPrimaryClick() {
                            if (SettingsCache.getInstance().getPaymentReminderOption().equalsIgnoreCase("1")) {
                                // Runs before setAppLocale, so getAppLocale still returns the old
                                // locale here and the new language is passed as the second
                                // argument.
                                DatabaseHelper.setDefaultReminderMessage(DatabaseHelper.getInstance().getWritableDatabase(), PermissionPrefs.getInstance().getAppLocale(), language);
                            }
                            PermissionPrefs.getInstance().setAppLocale(language);
                            AnalyticsTracker.trackProperty("VCREDIT_APP_LANGUAGE", PermissionPrefs.getInstance().getAppLocale());

                            // The app context is replaced with a locale-wrapped one before this
                            // screen finishes and MainActivity is relaunched with CLEAR_TOP.
                            Context context = LocaleManager.wrapContext(SettingActivity.this);

                            VCreditApp.setAppContext(context);
                            finish();
                            Intent restartIntent = new Intent(SettingActivity.this, MainActivity.class);
                            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(restartIntent);
                        }

                        @Override
                        public void onSecondaryClick() {
                            // Cancelling redraws the list without saving anything.
                            settingsAdapter.notifyDataSetChanged();
                        }
                    });
                }
                break;
            }

            case 5: {
                Setting setting = new Setting();
                setting.setKey("VCREDIT_CURRENT_DATE_FORMAT");
                // Unlike the other toggles, this one passes isChecked to the conversion along with
                // the value.
                value = String.valueOf(SettingType.toLockModeValue(value, isChecked));
                setting.save(value, true);

                AnalyticsTracker.trackProperty("VCREDIT_CURRENT_DATE_FORMAT", value);
                break;
            }

            case 6: {
                Intent intent = new Intent(SettingActivity.this, SearchActivity.class);
                intent.putExtra("extra_srach_type", 1);
                // Paired with the 1017 check in onActivityResult.
                startActivityForResult(intent, 1017);
                break;
            }

            case 7: {
                Setting setting = new Setting();
                setting.setKey("VCREDIT_AMOUNT_DECIMAL_NUMBER");
                // The value is saved and tracked exactly as given, with no conversion.
                setting.save(value, true);

                AnalyticsTracker.trackProperty("VCREDIT_AMOUNT_DECIMAL_NUMBER", value);
                break;
            }

            case 8: {
                Setting setting = new Setting();
                setting.setKey("VCREDIT_AUTO_TRANSACTION_SMS_ENABLED");
                value = String.valueOf(SettingType.toYesNoValue(value));
                setting.save(value, true);

                AnalyticsTracker.trackProperty("VCREDIT_AUTO_TRANSACTION_SMS_ENABLED", value);
                break;
            }

            case 9: {
                Intent intent = new Intent(SettingActivity.this, AddPartyTabActivity.class);
                intent.putExtra("extra_show_only_import_contacts", true);
                startActivity(intent);
                // Replaces the default transition with a slide-up for the contact import screen.
                overridePendingTransition(R.anim.activity_slide_up,R.anim.stay_right_there);
                break;
            }

            case 10: {
                startActivity(new Intent(SettingActivity.this, InterestSettingActivity.class));
                break;
            }

            case 11: {
                value = String.valueOf(SettingType.toYesNoValue(value));
                // Linking cannot be switched off while interest is enabled. In that case nothing
                // is saved and the list is redrawn instead.
                if (SettingsCache.getInstance().isInterestEnabled() && value.equalsIgnoreCase("0")) {
                    showToast(getString(R.string.please_disable_interest_first));
                    settingsAdapter.notifyDataSetChanged();
                } else {
                    Setting setting = new Setting();
                    setting.setKey("VCREDIT_LINK_PAYMENT_WITH_CREDIT");
                    setting.save(value, true);

                    AnalyticsTracker.trackProperty("VCREDIT_LINK_PAYMENT_WITH_CREDIT", value);
                }
                break;
            }

            case 12: {
                startActivity(new Intent(SettingActivity.this, BackupActivity.class));
                break;
            }
        }
    }
}
