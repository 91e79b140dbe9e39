/*
 * Runs the home dashboard. It shows a party tab and a transaction tab, summary cards for the
 * amounts to receive and to pay, and action buttons that open AddTransactionActivity. The toolbar
 * shows the business name, which can be edited in place until one is saved. The view model's count
 * LiveData chooses the page and triggers a button refresh, and its totals LiveData fills the
 * balance cards and hides the shimmer placeholder. Notification extras, from launch or from
 * onNewIntent, are stored in two fields and routed to a reminder, day book or party screen. A
 * single pulse AnimatorSet field is cancelled before each button refresh and in onDestroy, so at
 * most one pulse runs at a time.
 */
package in.android.vcredit.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.android.vcredit.R;
import in.android.vcredit.VCreditApp;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.db.model.Setting;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.g.SyncManager;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.DialogHelper;
import in.android.vcredit.util.LocaleManager;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.ValidationUtils;
import in.android.vcredit.service.AlarmCreator;
import in.android.vcredit.ui.e.BaseActivity;
import in.android.vcredit.ui.party.partyDetails.PartyTransactionDetailActivity;
import in.android.vcredit.ui.payment.PaymentActivity;
import in.android.vcredit.ui.profile.BusinessProfileActivity;
import in.android.vcredit.ui.reminder.reminderList.BulkReminderListActivity;
import in.android.vcredit.ui.report.daybook.DayBookReportActivity;
import in.android.vcredit.ui.transaction.addTransaction.AddTransactionActivity;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Views such as updateButton, toolbarText, redDotIndicator, saveCompanyButton, contentFrame and
 * drawerLayout are used here without being declared, so they come from BaseActivity.
 */
public class MainActivity extends BaseActivity<DashboardViewModel>
        implements View.OnClickListener {

    private TabPagerAdapter homePagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Each total has two text sets: a "single" card, shown when only that total is nonzero, and a
     * paired card, shown when both totals are nonzero. Both sets are always written and styled
     * together, so whichever set is visible is up to date.
     */
    private TextView payableAmount, toPayLabel,
            singlePayableAmount, singleToPayLabel,
            toReceiveLabel /* To receive */, receivableAmount /* To receive */,
            singleReceivableAmount /* To receive single */, singleToReceiveLabel /* To receive single */;

    private ImageView payableIcon, singlePayableIcon,
            receiveIcon /* To receive */, singleReceiveIcon /* To receive single */;

    private ConstraintLayout balanceLayout;

    private CardView singlePayableCard /* To pay single */,
            payableCard /* To pay */,
            receivableCard /* To receive */,
            singleReceivableCard /* To receive single */;

    private CardView bottomNavigationCard;
    private Button bottomGiveCreditButton, bottomGivePaymentButton,
            bottomReceiveCreditButton, bottomReceivePaymentButton, /* Bottom Navigation Buttons*/
            addPartyButton /* Add Party */, giveCreditButton, takePaymentButton;

    private ShimmerFrameLayout shimmerLayout;

    /**
     * Holds the fade-then-pulse animation started by updateActionButtons. It is cancelled and
     * nulled before each refresh and in onDestroy, because the background pulse repeats without
     * end.
     */
    private AnimatorSet pulseAnimatorSet;

    /**
     * An empty string means there is no notification to route. handleGalleryImage resets it for
     * every intent it processes.
     */
    private String notificationAction = "";

    /**
     * -1 means no party id was supplied. The party notification actions only open a screen when
     * the id differs from -1.
     */
    private int notificationPartyId = -1;

    /**
     * Set by the toolbar focus listener when an empty business name is being edited. The touch
     * listeners from setupUI clear it after ending the edit.
     */
    private boolean isBusinessNameFocused;

    @Override
    protected void initViewModel() {
        // ViewModelProviders.of(this) scopes the view model to this activity, so the same instance
        // and its LiveData survive a configuration change.
        viewModel = ViewModelProviders.of(this).get(DashboardViewModel.class);

        /* Observe life cycle */
        getLifecycle().addObserver(new MainActivityLifeCycleObserver());

        AnalyticsTracker.trackProperty("VCREDIT_VERSION_CODE", ShareHelper.getVersionCode());
        // String.valueOf on the LiveData's Integer gives "null" when no count has been set yet, so
        // the event then carries that text.
        AnalyticsTracker.trackEventValue("HOME_SCREEN_OPEN",
                String.valueOf(viewModel.getCount().getValue()));
    }

    /* Method to handle whether update button is shown or not */
    private void refreshAdVisibility() {
        try {
            int appVersion = ShareHelper.getVersionCode();
            // The update button is hidden only when the installed version is above the blocking
            // version and either is at least the latest version or was checked within the
            // notification interval. Example: installed 50, blocking 40, latest 55, interval 24
            // hours, last check 10 hours ago; 10 hours is within 24, so the button is hidden. If
            // the blocking version were 50, the first test fails and the button shows whatever the
            // other values are.
            if (appVersion > AppPreferences.getInstance().getBlockingVersion()
                    && (appVersion >= AppPreferences.getInstance().getLatestVersionCode()
                    || new Date().getTime() - AppPreferences.getInstance().getLastCheckedTime()
                    <= TimeUnit.HOURS.toMillis(AppPreferences.getInstance().getNotificationInterval()))) {
                updateButton.setVisibility(View.GONE);
            } else {
                updateButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any failure while reading the preferences hides the button rather than leaving it in
            // its previous state.
            CrashReporter.recordException(e);
            updateButton.setVisibility(View.GONE);
        }
    }

    /* Method to set current user identification for crashlytics */
    private void setCrashlyticsUser() {
        // Crash reports are tagged with the company's verified contact, email and name from
        // SettingsCache, so the cache must be loaded before onCreate calls this.
        Crashlytics.setUserIdentifier(SettingsCache.getInstance().getCompanyVerifiedContact());
        Crashlytics.setUserEmail(SettingsCache.getInstance().getCompanyEmail());
        Crashlytics.setUserName(SettingsCache.getInstance().getCompanyName());
    }

    @Override
    protected void initViews() {
        super.initViews();

        ShareHelper.hideKeyboard(this);
        // The touch setup below walks the content view tree once, at this call. Views added to the
        // tree later do not get the keyboard-hiding listener.
        contentFrame = findViewById(android.R.id.content);

        /* Hide Input Keyboard on touch */
        setupHideKeyboardOnTouch(contentFrame);

        // The override of setToolbarTitle takes the displayed name from SettingsCache through
        // refreshBusinessName rather than from this argument.
        setToolbarTitle(SettingsCache.getInstance().getCompanyName());

        /* Shimmer layout */
        shimmerLayout = findViewById(R.id.shimmerViewContainer);
        // The placeholder runs until the first totals value arrives or onPause stops it. Only this
        // method starts it.
        shimmerLayout.setVisibility(View.VISIBLE);
        shimmerLayout.startShimmer();

        /* Initialize tabs */
        tabLayout = findViewById(R.id.tabLayoutListing);
        viewPager = findViewById(R.id.viewPagerListing);

        /* UI about amounts */
        balanceLayout = findViewById(R.id.lytBalanceAmount);
        singleReceivableCard = findViewById(R.id.cvSingleReceivable);
        singleToReceiveLabel = findViewById(R.id.tvToReceiveSingleLabel);
        singleReceivableAmount = findViewById(R.id.tvReceivableSingleAmount);
        receiveIcon = findViewById(R.id.ivReceiveIcon);

        payableIcon = findViewById(R.id.ivPayableIcon);
        singlePayableIcon = findViewById(R.id.ivPayableSingleIcon);
        singleReceiveIcon = findViewById(R.id.ivReceiveSingleIcon);

        singlePayableCard = findViewById(R.id.cvSinglePayable);
        singleToPayLabel = findViewById(R.id.tvToPaySingleLabel);
        singlePayableAmount = findViewById(R.id.tvPayableSingleAmount);

        receivableCard = findViewById(R.id.cvReceivable);
        toReceiveLabel = findViewById(R.id.tvToReceiveLabel);
        receivableAmount = findViewById(R.id.tvReceivableAmount);

        payableCard = findViewById(R.id.cvPayable);
        toPayLabel = findViewById(R.id.tvToPayLabel);
        payableAmount = findViewById(R.id.tvPayableAmount);

        addPartyButton = findViewById(R.id.btnAddParty);
        takePaymentButton = findViewById(R.id.btnTakePayment);
        giveCreditButton = findViewById(R.id.btnGiveCredit);

        bottomNavigationCard = findViewById(R.id.lytBottomNavigation);
        bottomGiveCreditButton = findViewById(R.id.ivBottomGiveCredit);
        bottomGivePaymentButton = findViewById(R.id.ivBottomGivePayment);

        bottomReceiveCreditButton = findViewById(R.id.ivBottomReceiveCredit);
        bottomReceivePaymentButton = findViewById(R.id.ivBottomReceivePayment);

        // Add Listener to Bottom Navigation Buttons
        bottomGivePaymentButton.setOnClickListener(this);
        bottomGiveCreditButton.setOnClickListener(this);

        bottomReceiveCreditButton.setOnClickListener(this);
        bottomReceivePaymentButton.setOnClickListener(this);

        /* Add listener to UI of amounts */
        singlePayableCard.setOnClickListener(this);
        singleReceivableCard.setOnClickListener(this);

        receivableCard.setOnClickListener(this);
        payableCard.setOnClickListener(this);

        /* Add listener to action buttons */
        addPartyButton.setOnClickListener(this);
        giveCreditButton.setOnClickListener(this);
        takePaymentButton.setOnClickListener(this);

        /* Initialize view pager for home */
        homePagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(homePagerAdapter);
        // Stops the ViewPager's state from being saved and restored as part of its parent's
        // hierarchy state.
        viewPager.setSaveFromParentEnabled(false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // do nothing
            }

            @Override
            public void onPageScrollStateChanged(int position) {
                // do nothing
            }

            @Override
            public void onPageSelected(int position) {
                ShareHelper.hideKeyboard(MainActivity.this);
                // Page 0 is the party list and any other page counts as transactions. setCount
                // feeds the count LiveData, whose observer calls setCurrentItem with the page that
                // is already selected and then refreshes labels and buttons.
                if (position == 0) {
                    AnalyticsTracker.trackSimpleEvent("HOME_BUTTON_CLICKED_PARTY");
                    viewModel.setCount(0);
                } else {
                    AnalyticsTracker.trackSimpleEvent("HOME_BUTTON_CLICKED_TRANSACTION");
                    viewModel.setCount(1);
                }
            }
        });

        // Tabs are created from the adapter's pages. updateBalanceTexts later renames tabs 0 and
        // 1, so the adapter must supply at least two pages.
        tabLayout.setupWithViewPager(viewPager);

        /* Show rating dialog if needed */
        showRateUsDialogIfNeeded();
    }

    /* Method to reset reminder alarms on a background thread */
    public void startBackgroundService() {
        // The thread body skips unauthorized users. Exceptions thrown inside run() happen on that
        // thread, so the try block below does not catch them.
        final Thread thread = new Thread() {
            @Override
            public void run() {
                if (!AppPreferences.getInstance().isUnauthorizedUser()) {
                    AlarmCreator.resetAlarmsAfterReboot(VCreditApp.getAppContext());
                }
            }
        };

        try {
            // The thread is started only when payment reminders are enabled. Otherwise it is
            // created and then discarded.
            if (SettingsCache.getInstance().isPaymentReminderEnabled()) {
                thread.start();
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }
    }

    /* Method to refresh business name */
    public boolean refreshBusinessName() {
        // The name is read before the field is reconfigured. setupBusinessNameField reads the same
        // cache to choose between in-place editing and opening the profile screen.
        final String businessName = SettingsCache.getInstance().getCompanyName();
        setupBusinessNameField();
        // An empty name shows the red dot and blank text, inviting the user to enter a name. A
        // non-empty name restores the reminder, share and language controls that focus editing
        // hid.
        if (TextUtils.isEmpty(businessName)) {
            redDotIndicator.setVisibility(View.VISIBLE);
            toolbarText.setText("");
        } else {
            setReminderVisible(true);
            setShareVisible(true);
            setLanguageSelectorVisible(true);
            redDotIndicator.setVisibility(View.GONE);
            toolbarText.setText(businessName);
            toolbarText.clearFocus();
        }
        ShareHelper.hideKeyboard(MainActivity.this);
        // The save button is hidden in both branches, so any in-place edit ends here. Text typed
        // but not saved is replaced by the cached name, or by an empty string.
        saveCompanyButton.setVisibility(View.GONE);
        toolbarText.clearFocus();
        // Always returns true. Callers in this class ignore the result.
        return true;
    }

    /* Method to show rating dialog if it is needed to show
     * Fetches total number of transactions added,
     * The number of transactions at which rating popup was last shown
     * frequency of rating dialog popup and iterates over each value to find a suitable one to show */
    public void showRateUsDialogIfNeeded() {
        long txnCount = DatabaseHelper.getInstance().getTransactionCount();
        int rateUsDialogLastSeenIndex = AppPreferences.getInstance().getRateUsDialogSeenIndex();
        // The remote value is a comma-separated list of transaction-count thresholds, such as
        // "5,20,50". Each entry must be a plain integer with no spaces, since Integer.parseInt
        // does not trim.
        String rateUsDialogShowFrequency = FirebaseRemoteConfig.getInstance().getString("rate_us_dialog_frequency");
        if (!TextUtils.isEmpty(rateUsDialogShowFrequency)) {
            List<String> rateUsIntervalStringList = Arrays.asList(rateUsDialogShowFrequency.split(","));
            /* If user has already rated, do not show it again */
            if ("5".equalsIgnoreCase(SettingsCache.getInstance().getAppRating()))
                return;

            if (rateUsIntervalStringList != null) {
                // Scans from the last threshold down and shows at most one dialog per call. It
                // stores the threshold used, so the same threshold never fires twice. Example: 25
                // transactions, last seen 5, list "5,20,50": 50 fails because 25 is not above 50;
                // 20 passes because 25 > 20 and 20 > 5, so 20 is stored and the dialog shows. A
                // later call with 25 transactions finds no threshold above 20 and shows nothing.
                for (int i = rateUsIntervalStringList.size() - 1; i >= 0; i--) {
                    int rateUsDialogInterval = Integer.parseInt(rateUsIntervalStringList.get(i));
                    if (txnCount > rateUsDialogInterval && rateUsDialogInterval > rateUsDialogLastSeenIndex) {
                        AppPreferences.getInstance().setRateUsDialogSeenIndex(rateUsDialogInterval);
                        DialogHelper.showRatingDialog(MainActivity.this, "ADD_TRANSACTION");
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1011 is the request code used by launchAddTransaction. The collect-payment prompt
        // appears only when that screen returns RESULT_OK with the ask-for-payment extra set to
        // true, and only for users ShareHelper.isIndianUser accepts.
        if (requestCode == 1011 && resultCode == RESULT_OK) {
            if (data != null) {
                if (data.hasExtra("extra_ask_for_payment_details") && data.getBooleanExtra("extra_ask_for_payment_details", false)) {
                    if (ShareHelper.isIndianUser()) {
                        DialogHelper.showCollectPaymentDialog(this, new DialogHelper.DialogActionListener() {
                            @Override
                            public void onPrimaryClick() {
                                Intent intent = new Intent(MainActivity.this, PaymentActivity.class);
                                startActivity(intent);
                            }

                            @Override
                            public void onSecondaryClick() {
                                // Do Nothing
                            }
                        });
                    }
                }
            }
        }
        // The base class receives every result, including 1011, after the handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // IDs not listed here get only the base class handling. Both the give credit and the add
        // party buttons pass type 3; only the add party button sets the party flow flag.
        switch (view.getId()) {
            case R.id.btnUpdate:
                openPlayStorePage();
                break;
            case R.id.btnAddParty:
                int selectedPosition = tabLayout.getSelectedTabPosition();
                AnalyticsTracker.trackEventValue("HOME_BUTTON_CLICKED_ADD_CUSTOMER", selectedPosition == 0 ? "PARTY" : "TRANSACTION");
                launchAddTransaction(3, true);
                break;
            case R.id.btnGiveCredit:
            case R.id.ivBottomGiveCredit:
                openAddTransaction(3);
                break;
            case R.id.btnTakePayment:
            case R.id.ivBottomReceivePayment:
                openAddTransaction(0);
                break;
            case R.id.ivBottomGivePayment:
                openAddTransaction(2);
                break;
            case R.id.ivBottomReceiveCredit:
                openAddTransaction(1);
                break;
            case R.id.cvReceivable:
            case R.id.cvSingleReceivable:
                // togglePanel flips the receivable selection. The new value decides whether the
                // to-receive label or an empty string is posted on the default EventBus, and which
                // style is applied. The payable selection in the view model is not changed here,
                // although the selected style repaints the payable cards white.
                viewModel.togglePanel();
                EventBus.getDefault().post(viewModel.getReceivableSelected().getValue() ? getString(R.string.label_to_receive) : "");
                setReceivableCardStyle(viewModel.getReceivableSelected().getValue());
                break;
            case R.id.cvPayable:
            case R.id.cvSinglePayable:
                // Mirrors the receivable case above: it posts the to-pay label when the payable
                // selection turns on, and an empty string when it turns off.
                viewModel.toggleSheet();
                EventBus.getDefault().post(viewModel.getPayableSelected().getValue() ? getString(R.string.label_to_pay) : "");
                setPayableCardStyle(viewModel.getPayableSelected().getValue());
                break;
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean hasNavigationDrawer() {
        return true;
    }

    @Override
    protected void readIntentExtras() {
        // The launch intent goes through the same handler that onNewIntent uses, so a notification
        // tap routes the same way whether the activity is new or already running.
        handleGalleryImage(getIntent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupAddCustomerExperiment uses viewModel, so viewModel must already be set when
        // super.onCreate returns.
        super.onCreate(savedInstanceState);
        startBackgroundService();
        AnalyticsTracker.trackProperty("APP_USAGE_DAY", SettingsCache.getInstance().getDaysSinceStart());
        LocaleManager.wrapContext(this);
        setCrashlyticsUser();
        setupAddCustomerExperiment();
        // Authorized users have their contact verified. When five or more days have passed since
        // the last update, they also start the change-log sync, passing false. Unauthorized users
        // only get the base class dialog.
        if (!AppPreferences.getInstance().isUnauthorizedUser()) {
            verifyContact();
            if (ShareHelper.getDaysSinceLastUpdate() >= 5) {
                SyncManager.Companion.getInstance(VCreditApp.getAppContext()).startChangeLogService(false);
            }
        } else {
            BaseActivity.showUnauthorizedDialog(this);
        }
    }

    private void setupAddCustomerExperiment() {
        // Expects JSON such as {"current_experiment_variant":1,"final_experiment_variant":0}. A
        // null or empty value turns the add customer button layout off.
        String experimentConfig = FirebaseRemoteConfig.getInstance().getString("add_customer_button_experiment");
        try {
            if (experimentConfig == null || experimentConfig.isEmpty()) {
                viewModel.setSelected(false);
            } else {
                JSONObject experimentJson = new JSONObject(experimentConfig);
                int experimentVariant = experimentJson.getInt("current_experiment_variant");
                int experimentFinalVariant = experimentJson.getInt("final_experiment_variant");
                // A final variant of 0 means the experiment is still assigning users. Any other
                // final variant overrides every stored choice: 1 turns the layout on and, for
                // example, 2 turns it off.
                if (experimentFinalVariant == 0) {
                    int customerVariant = SettingsCache.getInstance().getAddCustomerButtonVariant();
                    // -1 means this user has no stored variant yet. New users take the current
                    // variant and existing users are pinned to 0. Both are saved under the same
                    // key. Example: current 1 and a new user store "1" and get the layout. A later
                    // launch reads 1 and keeps the layout even after the remote current variant
                    // changes to 0.
                    if (customerVariant == -1) {
                        Setting setting = new Setting();
                        setting.setKey("SETTING_ADD_CUSTOMER_BUTTON_VARIANT_USER");
                        if (AppPreferences.getInstance().isNewUser()) {
                            setting.saveValue(String.valueOf(experimentVariant));
                            viewModel.setSelected(experimentVariant == 1);
                            AnalyticsTracker.trackProperty("SETTING_ADD_CUSTOMER_BUTTON_VARIANT_USER", experimentVariant);
                        } else {
                            setting.saveValue(String.valueOf(0));
                            viewModel.setSelected(false);
                            AnalyticsTracker.trackProperty("SETTING_ADD_CUSTOMER_BUTTON_VARIANT_USER", 0);
                        }
                    } else {
                        viewModel.setSelected(customerVariant == 1);
                    }
                } else {
                    viewModel.setSelected(experimentFinalVariant == 1);
                }

            }
        } catch (Exception e) {
            // A missing key or malformed JSON makes JSONObject throw. The error is recorded and
            // the layout falls back to off.
            CrashReporter.recordException(e);
            viewModel.setSelected(false);
        }
    }

    private void handleGalleryImage(Intent intent) {
        notificationAction = "";
        notificationPartyId = -1;
        if (intent != null) {
            if (intent.hasExtra("extra_is_from_notification")) {
                notificationAction = intent.getStringExtra("extra_is_from_notification");
            }

            if (intent.hasExtra("_extra_party_id")) {
                // Action and party id start cleared for each intent, so only this intent's
                // notification extras are handled.
                notificationPartyId = intent.getIntExtra("_extra_party_id", -1);
            }

            // A push's link, which MyFirebaseMessagingService stores under clickAction, opens
            // where an app can handle it.
            Bundle push = intent.getBundleExtra("push");
            if (push != null && !TextUtils.isEmpty(push.getString("clickAction"))) {
                Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(push.getString("clickAction")));
                if (link.resolveActivity(getPackageManager()) != null) {
                    startActivity(link);
                }
            }
        }

        // Runs even for a null intent. With the action reset to empty, it then does nothing.
        handleNotificationAction();
    }

    /* Method to handle notification click action
     * On selecting notification action, redirect user to respective screen
     * Supported actions are payment reminder, day book report, and Customer details screen */
    private void handleNotificationAction() {
        // Matching ignores case. An action that matches none of the branches is only tracked and
        // opens no screen.
        if (!TextUtils.isEmpty(notificationAction)) {
            AnalyticsTracker.trackEventValue("NOTIFICATION_CLICK", notificationAction);
            if (notificationAction.equalsIgnoreCase("NOTIFICATION_PAYMENT_REMINDER")) {
                Intent intent = new Intent(MainActivity.this, BulkReminderListActivity.class);
                intent.putExtra("extra_is_from_notification", "NOTIFICATION_PAYMENT_REMINDER");
                startActivity(intent);
            } else if (notificationAction.equalsIgnoreCase("NOTIFICATION_DAY_BOOK")) {
                Intent intent = new Intent(MainActivity.this, DayBookReportActivity.class);
                startActivity(intent);
            } else if (notificationAction.equalsIgnoreCase("NOTIFICATION_HIGHEST_CREDITOR") ||
                    notificationAction.equalsIgnoreCase("NOTIFICATION_PARTY_REMINDER")) {
                // Both party actions need the id taken from the same intent. Without it, the click
                // is tracked but no screen opens.
                if (notificationPartyId != -1) {
                    Intent intent = new Intent(MainActivity.this, PartyTransactionDetailActivity.class);
                    intent.putExtra("_extra_party_id", notificationPartyId);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // For a running instance, the new intent's extras replace the stored action and party id
        // before routing.
        handleGalleryImage(intent);
    }

    @Override
    public void onPause() {
        // Hides the placeholder even if totals have not arrived yet.
        if (shimmerLayout != null) {
            shimmerLayout.stopShimmer();
            shimmerLayout.setVisibility(View.GONE);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relabels the tabs and refreshes the action buttons first. It then asks the view model to
        // reload totals, which the totals observer renders, and finally refreshes the business
        // name so edits made on other screens appear.
        updateBalanceTexts();
        viewModel.loadTotals2();
        refreshBusinessName();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Recomputes the update button whenever the screen becomes visible, so preference changes
        // made while it was hidden take effect.
        refreshAdVisibility();
    }

    @Override
    public void onDestroy() {
        // Cancelling leaves the pulse's infinitely repeating background animator stopped once the
        // activity is gone.
        if (pulseAnimatorSet != null) {
            pulseAnimatorSet.cancel();
            pulseAnimatorSet = null;
        }
        super.onDestroy();
    }

    // Setting touch listeners that end business name editing when touched anywhere on screen
    public void setupUI(View view) {
        // Set up touch listener for non-text box views.
        if (!(view instanceof EditText)) {
            // Only non-EditText views get this listener. It ends an in-place name edit on the
            // first touch and then clears the flag. Returning false lets each view still handle
            // the touch itself.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (isBusinessNameFocused) {
                        refreshBusinessName();
                        isBusinessNameFocused = false;
                    }
                    return false;
                }
            });
        }

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Recurses through every child, so the whole subtree of the given view is covered at
            // the time of the call.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    private void setupBusinessNameField() {
        // An empty name makes the toolbar text editable in place, and focus swaps the toolbar
        // icons for the save button. A non-empty name makes it read-only, and a click opens
        // BusinessProfileActivity. Each branch clears the other branch's listener so that only one
        // mode is wired at a time.
        if (TextUtils.isEmpty(SettingsCache.getInstance().getCompanyName())) {
            toolbarText.setFocusable(true);
            toolbarText.setFocusableInTouchMode(true);
            toolbarText.setOnClickListener(null);
            toolbarText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        AnalyticsTracker.trackSimpleEvent("HOME_BUTTON_CLICKED_BUSINESS_NAME");
                        isBusinessNameFocused = true;
                        redDotIndicator.setVisibility(View.GONE);
                        saveCompanyButton.setVisibility(View.VISIBLE);
                        languageSpinner.setVisibility(View.GONE);
                        dropDownIcon.setVisibility(View.GONE);
                        reminderIcon.setVisibility(View.GONE);
                        shareIcon.setVisibility(View.GONE);
                    } else {
                        // Losing focus while the name is still empty brings back the red dot and
                        // the toolbar icons, and hides the save button.
                        redDotIndicator.setVisibility(View.VISIBLE);
                        saveCompanyButton.setVisibility(View.GONE);
                        setReminderVisible(true);
                        setShareVisible(true);
                        setLanguageSelectorVisible(true);
                    }
                }
            });
        } else {
            toolbarText.setFocusable(false);
            toolbarText.setFocusableInTouchMode(false);
            toolbarText.setOnFocusChangeListener(null);
            toolbarText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsTracker.trackSimpleEvent("HOME_BUTTON_CLICKED_BUSINESS_NAME");
                    Intent intent = new Intent(MainActivity.this, BusinessProfileActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void setToolbarTitle(String title) {
        // hasNavigationDrawer always returns true in this class, so this branch always runs.
        if (hasNavigationDrawer()) {
            // Update label
            refreshBusinessName();
            saveCompanyButton.setVisibility(View.GONE);
            setReminderVisible(true);
            setShareVisible(true);
            setLanguageSelectorVisible(true);

            /* On click of save company name button, validate the saved name
             * Perform different operations based on name is valid or not */
            saveCompanyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String companyName = toolbarText.getText().toString();
                    StatusCode statusCode = ValidationUtils.validateBusinessName(companyName);
                    if (statusCode == StatusCode.SUCCESS) {
                        // Save it as a setting
                        Setting setting = new Setting();
                        setting.setKey("VCREDIT_COMPANY_NAME");
                        statusCode = setting.save(companyName, true);
                        // The save counts as done only when setting.save returns
                        // ERROR_SETTING_SAVE_SUCCESS; any other code is passed to showError. On
                        // success, the recursive setToolbarTitle call runs refreshBusinessName
                        // again, which now finds a non-empty name and switches the field to
                        // click-to-profile mode.
                        if (statusCode == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                            profileName.setText(companyName);
                            setToolbarTitle(companyName);
                        } else {
                            showError(statusCode);
                        }
                    } else {
                        showError(statusCode);
                    }
                }
            });

            // Update navigation icon
            toolbarImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_baseline_menu));
            toolbarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            });

            toolbarText.clearFocus();
        }
    }

    /* Method to set screen UI to reflect current state of custom balance {{receivable, payable}} */
    private void setPayableCardStyle(boolean isSelected) {
        // Selected colours both payable card variants orange with white text and resets both
        // receivable variants to white with grey and black text. Unselected resets all four cards.
        // The receivable selection is not consulted, so the last style call decides what is shown.
        if (isSelected) {
            singlePayableCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.orange_payable));
            singleToPayLabel.setTextColor(ContextCompat.getColor(this, R.color.white));
            singlePayableAmount.setTextColor(ContextCompat.getColor(this, R.color.white));

            singlePayableIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_to_pay_orange_2));
            payableCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.orange_payable));
            toPayLabel.setTextColor(ContextCompat.getColor(this, R.color.white));
            payableAmount.setTextColor(ContextCompat.getColor(this, R.color.white));

            payableIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_to_pay_orange_2));
            singleReceivableCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));
            singleToReceiveLabel.setTextColor(ContextCompat.getColor(this, R.color.grey_shade_four));
            singleReceivableAmount.setTextColor(ContextCompat.getColor(this, R.color.black));

            singleReceiveIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_to_receive));
            receivableCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));
            toReceiveLabel.setTextColor(ContextCompat.getColor(this, R.color.grey_shade_four));
            receivableAmount.setTextColor(ContextCompat.getColor(this, R.color.black));

            receiveIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_to_receive));
        } else {
            singlePayableCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));
            singleToPayLabel.setTextColor(ContextCompat.getColor(this, R.color.grey_shade_four));
            singlePayableAmount.setTextColor(ContextCompat.getColor(this, R.color.black));

            singlePayableIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_to_pay));
            payableCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));
            toPayLabel.setTextColor(ContextCompat.getColor(this, R.color.grey_shade_four));
            payableAmount.setTextColor(ContextCompat.getColor(this, R.color.black));

            payableIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_to_pay));
            singleReceivableCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));
            singleToReceiveLabel.setTextColor(ContextCompat.getColor(this, R.color.grey_shade_four));
            singleReceivableAmount.setTextColor(ContextCompat.getColor(this, R.color.black));

            singleReceiveIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_to_receive));
            receivableCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));
            toReceiveLabel.setTextColor(ContextCompat.getColor(this, R.color.grey_shade_four));
            receivableAmount.setTextColor(ContextCompat.getColor(this, R.color.black));

            receiveIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_to_receive));
        }
    }

    /* Method to set screen UI to reflect current state of custom balance {{receivable, payable}} */
    private void setReceivableCardStyle(boolean isSelected) {
        // Same pattern as setPayableCardStyle with green for the receivable cards. The selected
        // branch also resets the payable cards to white.
        if (isSelected) {
            singleReceivableCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.green_receivable));
            singleToReceiveLabel.setTextColor(ContextCompat.getColor(this, R.color.white));
            singleReceivableAmount.setTextColor(ContextCompat.getColor(this, R.color.white));

            singleReceiveIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_to_receive_green));
            receivableCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.green_receivable));
            toReceiveLabel.setTextColor(ContextCompat.getColor(this, R.color.white));
            receivableAmount.setTextColor(ContextCompat.getColor(this, R.color.white));

            receiveIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_to_receive_green));
            singlePayableCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));
            singleToPayLabel.setTextColor(ContextCompat.getColor(this, R.color.grey_shade_four));
            singlePayableAmount.setTextColor(ContextCompat.getColor(this, R.color.black));

            singlePayableIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_to_pay));
            payableCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));
            toPayLabel.setTextColor(ContextCompat.getColor(this, R.color.grey_shade_four));
            payableAmount.setTextColor(ContextCompat.getColor(this, R.color.black));

            payableIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_to_pay));
        } else {
            singlePayableCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));
            singleToPayLabel.setTextColor(ContextCompat.getColor(this, R.color.grey_shade_four));
            singlePayableAmount.setTextColor(ContextCompat.getColor(this, R.color.black));

            singlePayableIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_to_pay));
            payableCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));
            toPayLabel.setTextColor(ContextCompat.getColor(this, R.color.grey_shade_four));
            payableAmount.setTextColor(ContextCompat.getColor(this, R.color.black));

            payableIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_to_pay));
            singleReceivableCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));
            singleToReceiveLabel.setTextColor(ContextCompat.getColor(this, R.color.grey_shade_four));
            singleReceivableAmount.setTextColor(ContextCompat.getColor(this, R.color.black));

            singleReceiveIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_to_receive));
            receivableCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));
            toReceiveLabel.setTextColor(ContextCompat.getColor(this, R.color.grey_shade_four));
            receivableAmount.setTextColor(ContextCompat.getColor(this, R.color.black));

            receiveIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_to_receive));
        }
    }

    public void updateCardSelection(boolean isPayable, boolean isReceivable) {
        // Only turns selections on: a panel already selected is left alone, so calling (true,
        // false) while payable is selected does nothing. When both flags are true, the receivable
        // styling runs last and its selected branch paints the payable cards white. Passing two
        // false values resets both selections in the view model and restyles every card as
        // unselected.
        if (isPayable) {
            if (!viewModel.getPayableSelected().getValue()) // currently not selected
            {
                viewModel.toggleSheet();
                setPayableCardStyle(viewModel.getPayableSelected().getValue());
            }
        }
        if (isReceivable) {
            if (!viewModel.getReceivableSelected().getValue()) // currently not selected
            {
                viewModel.togglePanel();
                setReceivableCardStyle(viewModel.getReceivableSelected().getValue());
            }
        }
        if (!isPayable && !isReceivable) {
            viewModel.resetToggles();
            setReceivableCardStyle(false);
            setPayableCardStyle(false);
        }
    }

    public void updateActionButtons(boolean whetherToShow) {
        // Cancelling first keeps at most one pulse running. Animator.cancel leaves animated
        // properties at their current values, which is why the static branches below reset scale,
        // translation and alpha.
        if (pulseAnimatorSet != null) {
            pulseAnimatorSet.cancel();
            pulseAnimatorSet = null;
        }
        if (whetherToShow) {
            // viewModel.isSelected comes from the add customer experiment. When it is false,
            // credit and payment buttons are shown. When it is true, a single add party button is
            // shown.
            if (!viewModel.isSelected()) {
                addPartyButton.setVisibility(View.GONE);
                // With bank details saved, only the bottom navigation card shows and both floating
                // buttons are hidden.
                if (SettingsCache.getInstance().hasBankDetails()) {
                    giveCreditButton.setVisibility(View.GONE);
                    takePaymentButton.setVisibility(View.GONE);

                    bottomNavigationCard.setVisibility(View.VISIBLE);
                } else {
                    // When the name cache holds entries, give credit and take payment show side by
                    // side without animation. The resets below undo any offset or fade left by an
                    // earlier pulse.
                    if (NameCache.getInstance().getAll() != null && !NameCache.getInstance().getAll().isEmpty()) {
                        giveCreditButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_btn_rect_curved_orange));
                        giveCreditButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_to_pay_orange, 0);
                        giveCreditButton.setText(getString(R.string.label_give_credit_udhar_new_line));

                        giveCreditButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                        ViewGroup.LayoutParams layoutParams = giveCreditButton.getLayoutParams();
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

                        giveCreditButton.setLayoutParams(layoutParams);

                        giveCreditButton.setScaleX(1);
                        giveCreditButton.setScaleY(1);
                        giveCreditButton.setTranslationY(0);
                        giveCreditButton.setAlpha(1);

                        giveCreditButton.setVisibility(View.VISIBLE);
                        takePaymentButton.setVisibility(View.VISIBLE);

                        bottomNavigationCard.setVisibility(View.GONE);

                    } else {
                        // With no names cached, only a full-width, pulsing give credit button
                        // shows.
                        giveCreditButton.setVisibility(View.VISIBLE);
                        giveCreditButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_btn_rect_orange_dark));
                        giveCreditButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);

                        giveCreditButton.setText(getString(R.string.label_give_credit));
                        giveCreditButton.setGravity(Gravity.CENTER);

                        ViewGroup.LayoutParams layoutParams = giveCreditButton.getLayoutParams();
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

                        giveCreditButton.setLayoutParams(layoutParams);

                        ObjectAnimator moveX;
                        // Above API 21 the button also rises by 100 pixels while fading in. On API
                        // 21 and below it only fades.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                            moveX = ObjectAnimator.ofPropertyValuesHolder(giveCreditButton,
                                    PropertyValuesHolder.ofFloat("alpha", 0, 1f),
                                    PropertyValuesHolder.ofFloat("translationY", 0, -100));
                        } else {
                            moveX = ObjectAnimator.ofPropertyValuesHolder(giveCreditButton,
                                    PropertyValuesHolder.ofFloat("alpha", 0, 1f));
                        }
                        // The fade-in runs once for 800 ms. The play().before() ordering then
                        // starts the background pulse, which swings alpha between 230 and 100
                        // until the buttons are next updated, 1000 ms each way.
                        moveX.setDuration(800);
                        moveX.setRepeatMode(ValueAnimator.REVERSE);
                        moveX.setInterpolator(new AccelerateInterpolator());

                        // Declare animation for background alpha change
                        ObjectAnimator bgAlphaAnimation = ObjectAnimator.ofInt(giveCreditButton.getBackground(), "alpha", 230, 100);
                        bgAlphaAnimation.setDuration(1000);
                        bgAlphaAnimation.setRepeatCount(ValueAnimator.INFINITE);
                        bgAlphaAnimation.setRepeatMode(ValueAnimator.REVERSE);
                        bgAlphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.play(moveX).before(bgAlphaAnimation);
                        animatorSet.start();
                        pulseAnimatorSet = animatorSet;

                        // Add Listener
                        giveCreditButton.setOnClickListener(this);

                        takePaymentButton.setVisibility(View.GONE);
                        bottomNavigationCard.setVisibility(View.GONE);
                    }
                }
            } else {

                // Add party mode with names cached shows a static add party button. The resets
                // undo any pulse offset or fade left from when no names existed.
                if (NameCache.getInstance().getAll() != null && !NameCache.getInstance().getAll().isEmpty()) {
                    addPartyButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_btn_rect_orange));

                    addPartyButton.setScaleX(1);
                    addPartyButton.setScaleY(1);
                    addPartyButton.setTranslationY(0);
                    addPartyButton.setAlpha(1);

                    addPartyButton.setVisibility(View.VISIBLE);
                    giveCreditButton.setVisibility(View.GONE);
                    takePaymentButton.setVisibility(View.GONE);
                    bottomNavigationCard.setVisibility(View.GONE);

                } else {

                    // Add party mode with no names cached shows the same fade-in and pulse as the
                    // give credit button, applied to the add party button.
                    addPartyButton.setVisibility(View.VISIBLE);
                    addPartyButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_btn_rect_orange_dark));
                    ObjectAnimator moveX;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        moveX = ObjectAnimator.ofPropertyValuesHolder(addPartyButton,
                                PropertyValuesHolder.ofFloat("alpha", 0, 1f),
                                PropertyValuesHolder.ofFloat("translationY", 0, -100));
                    } else {
                        moveX = ObjectAnimator.ofPropertyValuesHolder(addPartyButton,
                                PropertyValuesHolder.ofFloat("alpha", 0, 1f));
                    }
                    moveX.setDuration(800);
                    moveX.setRepeatMode(ValueAnimator.REVERSE);
                    moveX.setInterpolator(new AccelerateInterpolator());

                    // Declare animation for background alpha change
                    ObjectAnimator bgAlphaAnimation = ObjectAnimator.ofInt(addPartyButton.getBackground(), "alpha", 230, 100);
                    bgAlphaAnimation.setDuration(1000);
                    bgAlphaAnimation.setRepeatCount(ValueAnimator.INFINITE);
                    bgAlphaAnimation.setRepeatMode(ValueAnimator.REVERSE);
                    bgAlphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.play(moveX).before(bgAlphaAnimation);
                    animatorSet.start();
                    pulseAnimatorSet = animatorSet;

                    // Add Listener
                    addPartyButton.setOnClickListener(this);

                    giveCreditButton.setVisibility(View.GONE);
                    takePaymentButton.setVisibility(View.GONE);
                    bottomNavigationCard.setVisibility(View.GONE);
                }
            }
        } else {
            // false hides all four controls. Calling with false still cancels the pulse above.
            addPartyButton.setVisibility(View.GONE);
            giveCreditButton.setVisibility(View.GONE);
            takePaymentButton.setVisibility(View.GONE);
            bottomNavigationCard.setVisibility(View.GONE);
        }
    }

    private void updateBalanceTexts() {
        // Relabels the add button and both tabs from ShareHelper labels, which is why it runs on
        // every resume and every count change. Tabs 0 and 1 must exist.
        addPartyButton.setText(getString(R.string.label_add_value, ShareHelper.getCustomerLabel(false)));
        tabLayout.getTabAt(0).setText(ShareHelper.getCustomerLabel(true));
        tabLayout.getTabAt(1).setText(ShareHelper.getTransactionLabel());
        updateActionButtons(true);
    }

    public void openAddTransaction(int type) {
        // Shortcut for the non-party flow used by the credit and payment buttons.
        launchAddTransaction(type, false);
    }

    public void launchAddTransaction(int type, boolean isPartyFlow) {
        Intent intent = new Intent(MainActivity.this, AddTransactionActivity.class);
        // A null tabLayout, or any tab other than 0, reports the transaction list as the source.
        intent.putExtra("CLICK_SOURCE", tabLayout != null && tabLayout.getSelectedTabPosition() == 0 ?
                "PARTY_LIST_SCREEN" : "TRANSACTION_LIST_SCREEN");
        intent.putExtra("EXTRA_IS_ADD_PARTY_FLOW", isPartyFlow);
        intent.putExtra("_extra_txn_type", type);
        // 1011 is the request code that onActivityResult checks before offering the
        // collect-payment dialog.
        startActivityForResult(intent, 1011);
        overridePendingTransition(R.anim.activity_slide_up, R.anim.stay_right_there);
    }

    // Setting touch listeners that hide keyboard and end business name editing when touched anywhere on screen
    @Override
    protected void setupHideKeyboardOnTouch(View view) {
        // Set up touch listener for views to hide keyboard.
        view.setOnTouchListener(new View.OnTouchListener() {
            // Every view, including EditTexts, gets this listener, but the keyboard is hidden only
            // when the touched view is not an EditText. Touching anything except the save button
            // while the name is focused calls refreshBusinessName, which ends the edit and
            // discards unsaved text. The save button is excluded so that its click can still read
            // the typed name. Returning false leaves normal touch handling in place.
            public boolean onTouch(View v, MotionEvent event) {
                if (!(v instanceof EditText)) {
                    ShareHelper.hideKeyboard(MainActivity.this);
                }
                if (toolbarText != null) {
                    if (toolbarText.isFocused() &&
                            !(v instanceof TextView && v.getId() == R.id.btnSaveCompany)) {
                        refreshBusinessName();
                    }
                }
                return false;
            }
        });

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupHideKeyboardOnTouch(innerView);
            }
        }
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();

        viewModel.getCount().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer count) {
                // The count is the page index set by onPageSelected. Moving the pager here keeps
                // it in line with counts set elsewhere, and the label and button refresh follows
                // every change.
                viewPager.setCurrentItem(count);
                updateBalanceTexts();
            }
        });
        viewModel.getTotals().observe(this, new Observer<Pair<Double, Double>>() {
            @Override
            public void onChanged(Pair<Double, Double> receivablePayablePair) {
                // Hide shimmer UI
                if (shimmerLayout != null) {
                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);
                }

                // The pair's first value is the receivable total and the second is the payable
                // total. A null pair or null element would fail on unboxing here.
                double receivable = receivablePayablePair.first;
                double payable = receivablePayablePair.second;

                payableAmount.setText(AmountFormatter.formatCurrency(payable));
                singlePayableAmount.setText(AmountFormatter.formatCurrency(payable));

                receivableAmount.setText(AmountFormatter.formatCurrency(receivable));
                singleReceivableAmount.setText(AmountFormatter.formatCurrency(receivable));

                // Hide balances if both totals are 0 or the transaction count is low
                balanceLayout.setVisibility(View.VISIBLE);
                // Balances show only after at least three transactions and when at least one total
                // is nonzero; negative totals count as nonzero. Example: receivable 0 and payable
                // 150 show only the single payable card. Receivable 200 and payable 150 show both
                // paired cards. Two transactions hide the whole layout whatever the totals are.
                if (DatabaseHelper.getInstance().getTransactionCount() >= 3
                        && (receivable != 0 || payable != 0)) {
                    if (receivable == 0 && payable != 0) {

                        // To pay is not 0, so show to pay bar
                        payableCard.setVisibility(View.GONE);
                        receivableCard.setVisibility(View.GONE);

                        // Show Single payable Card
                        singlePayableCard.setVisibility(View.VISIBLE);
                        singleReceivableCard.setVisibility(View.GONE);

                    } else if (receivable != 0 && payable == 0) {
                        // to pay is 0, so Show To receive cardview
                        payableCard.setVisibility(View.GONE);
                        receivableCard.setVisibility(View.GONE);

                        // Show Single receivable Card
                        singlePayableCard.setVisibility(View.GONE);
                        singleReceivableCard.setVisibility(View.VISIBLE);
                    } else {

                        // Both are non zero, so show both cards
                        payableCard.setVisibility(View.VISIBLE);
                        receivableCard.setVisibility(View.VISIBLE);

                        singlePayableCard.setVisibility(View.GONE);
                        singleReceivableCard.setVisibility(View.GONE);

                    }
                } else {
                    balanceLayout.setVisibility(View.GONE);

                    payableCard.setVisibility(View.GONE);
                    receivableCard.setVisibility(View.GONE);

                    singlePayableCard.setVisibility(View.GONE);
                    singleReceivableCard.setVisibility(View.GONE);
                }

            }
        });
    }
}
