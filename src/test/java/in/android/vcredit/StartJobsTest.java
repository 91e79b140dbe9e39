/*
 * Robolectric tests of the start chain: launching through the splash routes to language choice,
 * registration, OTP verification, business naming, the passcode lock or home. The route depends on
 * the preferences, settings, server state and Remote Config values each test sets up before
 * calling `AppDriver.launch()`. OTP codes are read back from `ApiStandIn.shared()`, and Remote
 * Config values are written into FirebaseRemoteConfig's private defaults map by reflection.
 * Because the looper is paused, tests idle, settle or `waitFor` before reading toasts, dialogs or
 * started activities. `setUp` resets the install and the static hint flag so each test behaves
 * like a first launch in a new process.
 */
package in.android.vcredit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.truecaller.android.sdk.TrueSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.standin.ApiStandIn;
import in.android.vcredit.ui.MainActivity;
import in.android.vcredit.ui.TabPagerAdapter;
import in.android.vcredit.ui.businessName.AddBusinessNameActivity;
import in.android.vcredit.ui.ftu.ChooseLanguageActivity;
import in.android.vcredit.ui.ftu.PasscodeActivity;
import in.android.vcredit.ui.ftu.SplashActivity;
import in.android.vcredit.ui.ftu.register.OTPVerificationActivity;
import in.android.vcredit.ui.ftu.register.RegisterViewModel;
import in.android.vcredit.ui.ftu.register.RegistrationActivity;
import in.android.vcredit.ui.party.list.PartyListFragment;
import in.android.vcredit.ui.report.daybook.DayBookReportActivity;
import in.android.vcredit.ui.txn.list.TransactionListFragment;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.passcode.PasscodeHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs S1–S20: the start chain from the launcher, sign-in, the lock and the home screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartJobsTest {

    /**
     * Ten digits with no country code. S4 expects the stored number to become "91" + MOBILE, and
     * S6 expects "+91 " to be stripped from a picked hint.
     */
    private static final String MOBILE = "9876543210";

    @Before
    public void setUp() throws Exception {
        // Wipes app data and preferences so every test starts as a new install.
        AppDriver.freshInstall();
        // Let the app's start-up work (Remote Config's fetch listener) land, as on a real launch.
        ShadowLooper.idleMainLooper();
        // A new process starts with the hint picker closed; Robolectric keeps the static.
        Field hint = RegistrationActivity.class.getDeclaredField("hintShown");
        // The field is private, so access must be opened before it can be written.
        hint.setAccessible(true);
        // The receiver is null because the field is static. Setting it to false makes registration
        // start the phone-hint picker again, which S6 and S8 read.
        hint.setBoolean(null, false);
    }

    // ---- helpers -------------------------------------------------------------------------

    /** A value as a Remote Config fetch would activate it (the stand-in serves its map). */
    @SuppressWarnings("unchecked")
    private static void remote(String key, String value) throws Exception {
        // Reflection reaches the private `defaults` map of the shared instance and changes it in
        // place, so later reads of that key see the value. S17 and S18 call this before sign-in
        // and launch.
        Field field = FirebaseRemoteConfig.class.getDeclaredField("defaults");
        field.setAccessible(true);
        ((Map<String, String>) field.get(FirebaseRemoteConfig.getInstance())).put(key, value);
    }

    /**
     * Every input here is a TextInputLayout, and the text goes into its inner EditText. An id that
     * is not a TextInputLayout fails with a ClassCastException.
     */
    private static void type(Activity activity, int layoutId, String text) {
        ((TextInputLayout) activity.findViewById(layoutId)).getEditText().setText(text);
    }

    /** Registration: number typed, Get OTP tapped; returns the OTP screen once the code is sent. */
    private static Activity otpScreenFor(Activity registration, String mobile) {
        type(registration, R.id.tilMobileNumber, mobile);
        AppDriver.click(registration, R.id.btnGetOtp);
        Activity otp = AppDriver.follow(registration);
        // The wait ends only when the sent-success toast appears. By then the code has been
        // issued, so callers can read `lastCode` right away.
        AppDriver.waitFor(() -> otp.getString(R.string.otp_sent_success).equals(ShadowToast.getTextOfLatestToast()));
        return otp;
    }

    private static String toolbarName(Activity home) {
        // Reads the toolbar text view, the same view that S16 edits directly before saving.
        return ((TextView) home.findViewById(R.id.tvToolbarText)).getText().toString();
    }

    // ---- the jobs -------------------------------------------------------------------------

    @Test
    public void S1_splashRoutesNewUserToRegistrationAndNotificationToItsScreen() throws Exception {
        // After freshInstall nobody is signed in, so the launch chain ends at registration.
        assertTrue(AppDriver.launch() instanceof RegistrationActivity);

        AppDriver.signIn(MOBILE);
        // A notification tap reaches the splash with extra_is_from_notification set to
        // NOTIFICATION_DAY_BOOK. For a signed-in user this routes to the day book report instead
        // of home.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("extra_is_from_notification", "NOTIFICATION_DAY_BOOK");
        Activity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        Activity opened = AppDriver.follow(splash);
        assertTrue(opened instanceof DayBookReportActivity);
    }

    @Test
    public void S2_languageScreenWhenRemoteFlagAsks() {
        // The flag is set before launch so the splash shows the language screen first.
        AppPreferences.getInstance().setShowLanguageSelectionScreen(true);
        Activity language = AppDriver.launch();
        assertTrue(language instanceof ChooseLanguageActivity);

        AppDriver.click(language, R.id.cvTamilLanguage);
        // The locale is stored as "ta" when the card is tapped, before the next screen opens.
        assertEquals("ta", PermissionPrefs.getInstance().getAppLocale());
        Activity registration = AppDriver.follow(language);
        assertTrue(registration instanceof RegistrationActivity);
        // Lets pending main-looper work finish before the spinner's selection is read. The spinner
        // shows the language by its own script.
        AppDriver.settle();
        Spinner spinner = registration.findViewById(R.id.spinnerLanguageOption);
        assertEquals("தமிழ்", spinner.getSelectedItem());
    }

    @Test
    public void S3_changeLanguageOnRegistration() {
        Activity registration = AppDriver.launch();
        Spinner spinner = registration.findViewById(R.id.spinnerLanguageOption);
        // Position 1 maps to locale "hi". Idling lets the selection take effect before the
        // preference is read.
        spinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("hi", PermissionPrefs.getInstance().getAppLocale());
    }

    @Test
    public void S4_registerWithMobileAndOtp() {
        Activity otp = otpScreenFor(AppDriver.launch(), MOBILE);
        assertTrue(otp instanceof OTPVerificationActivity);
        // `lastCode` returns the most recent code `ApiStandIn` issued for this number, or null if
        // none was issued.
        String code = ApiStandIn.shared().lastCode(MOBILE);
        assertNotNull(code);

        type(otp, R.id.tilOtp, code);
        AppDriver.click(otp, R.id.btnVerifyOtp);
        // Verification completes asynchronously. peekNextStartedActivity leaves the intent queued,
        // so `follow` can still take it afterwards.
        AppDriver.waitFor(() -> Shadows.shadowOf(otp).peekNextStartedActivity() != null);
        Activity home = AppDriver.follow(otp);

        assertTrue(home instanceof MainActivity);
        // The stored number carries the "91" prefix, an access token is saved, and the country
        // code is also written to kb_settings.
        assertEquals("91" + MOBILE, AppPreferences.getInstance().getMobileNumber());
        assertFalse(AppPreferences.getInstance().getAccessToken().isEmpty());
        assertEquals("91", DataCoreTest.one("select setting_value from kb_settings where setting_key=?",
                "VCREDIT_COMPANY_COUNTRY_CODE"));
    }

    @Test
    public void S5_otpScreenFillsCodeFromRetrievedSms() {
        Activity otp = otpScreenFor(AppDriver.launch(), MOBILE);
        String code = ApiStandIn.shared().lastCode(MOBILE);

        // Builds the broadcast an SMS Retriever success delivers. The code is embedded in free
        // text, so the app has to extract it from the message.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your code is " + code + ". abc123");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        ShadowLooper.idleMainLooper();

        assertEquals(code, ((TextInputLayout) otp.findViewById(R.id.tilOtp)).getEditText().getText().toString());
        // Once the code is filled from the SMS, verification proceeds and home opens without the
        // verify button being tapped.
        AppDriver.waitFor(() -> Shadows.shadowOf(otp).peekNextStartedActivity() != null);
        assertTrue(AppDriver.follow(otp) instanceof MainActivity);
    }

    @Test
    public void S6_phoneHintFillsNumberAndRequestsOtp() {
        Activity registration = AppDriver.launch();
        // Launching registration already started the phone-hint picker for a result. Its intent is
        // taken here so the result can be delivered to it.
        Intent picker = Shadows.shadowOf(registration).getNextStartedActivityForResult().intent;
        // The picked credential id is "+91 " + MOBILE. The app strips this to the bare ten digits
        // and goes straight to the OTP screen, passing the number in "_extra_mobile_number_key".
        Intent hintResult = new Intent().putExtra("com.google.android.gms.credentials.Credential",
                new Credential.Builder("+91 " + MOBILE).build());
        Shadows.shadowOf(registration).receiveResult(picker, Activity.RESULT_OK, hintResult);
        ShadowLooper.idleMainLooper();

        Intent next = Shadows.shadowOf(registration).getNextStartedActivity();
        assertEquals(OTPVerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MOBILE, next.getStringExtra("_extra_mobile_number_key"));
    }

    @Test
    public void S7_googleSignUpStartsSignInAndVerifiesAtTheApi() {
        Activity registration = AppDriver.launch();
        // Removes the picker intent started at launch, so the next intent read is the Google
        // sign-in.
        Shadows.shadowOf(registration).clearNextStartedActivities();
        AppDriver.click(registration, R.id.btnGoogleSignUp);
        ShadowActivity.IntentForResult signIn = Shadows.shadowOf(registration).getNextStartedActivityForResult();
        // Google sign-in is started for a result with request code 1002, aimed at
        // SignInHubActivity.
        assertEquals(1002, signIn.requestCode);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                signIn.intent.getComponent().getClassName());
        Shadows.shadowOf(registration).clearNextStartedActivities();

        // Instead of finishing a real Google sign-in, the test calls `verifyGmail` on the
        // RegisterViewModel scoped to this activity, with an email, an id token and country code
        // "91".
        RegisterViewModel viewModel = ViewModelProviders.of((RegistrationActivity) registration).get(RegisterViewModel.class);
        viewModel.verifyGmail("owner@example.com", "id-token", "91");
        AppDriver.waitFor(() -> Shadows.shadowOf(registration).peekNextStartedActivity() != null);

        // After an email sign-in the login type is 2, and the email is stored in the mobile-number
        // preference.
        assertEquals(2, AppPreferences.getInstance().getLoginType());
        assertEquals("owner@example.com", AppPreferences.getInstance().getMobileNumber());
        Intent next = Shadows.shadowOf(registration).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void S8_truecallerUnavailableFallsBackToPhoneHint() {
        Activity registration = AppDriver.launch();
        // TrueSDK is not usable here, so registration falls back at launch to the credentials
        // PICKER intent with request code 1012.
        assertFalse(TrueSDK.getInstance().isUsable());
        ShadowActivity.IntentForResult started = Shadows.shadowOf(registration).getNextStartedActivityForResult();
        assertEquals(1012, started.requestCode);
        assertEquals("com.google.android.gms.auth.api.credentials.PICKER", started.intent.getAction());
    }

    @Test
    public void S9_termsOpenInBrowserChooserWithoutBillingApp() {
        Activity registration = AppDriver.launch();
        // Two activities are registered for the terms URL: a browser and a second app package. The
        // chooser must target the browser and carry no initial intents, which leaves out the other
        // package.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms"));
        Shadows.shadowOf(registration.getPackageManager()).addResolveInfoForIntent(view, resolve("com.example.browser"));
        Shadows.shadowOf(registration.getPackageManager()).addResolveInfoForIntent(view, resolve("in.android.vyapar"));
        Shadows.shadowOf(registration).clearNextStartedActivities();

        AppDriver.click(registration, R.id.tvTermsAndConditions);
        Intent chooser = Shadows.shadowOf(registration).getNextStartedActivity();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.browser", target.getPackage());
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    /**
     * Builds the minimum ResolveInfo a lookup result needs: an ActivityInfo with the package and a
     * ".Main" activity name.
     */
    static ResolveInfo resolve(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    @Test
    public void S10_sessionRecordingCountedAndRegistrationGoesOn() {
        // With session tracking enabled, launch counts one session in "sp_session_count" and
        // writes to the log tag checked below, while still reaching registration.
        AppPreferences.getInstance().setSessionTrackingEnabled(true);
        Activity registration = AppDriver.launch();
        assertTrue(registration instanceof RegistrationActivity);
        assertEquals(1, AppPreferences.getInstance().getInt("sp_session_count", 0));
        assertTrue(ShadowLog.getLogsForTag("UXCam").size() > 0);
    }

    @Test
    public void S11_returningUserNamesBusinessThenHomeShowsIt() throws Exception {
        // `signIn` makes the number known at the server. Deleting the database file, resetting the
        // DatabaseHelper singleton, re-initialising the app and clearing preferences then leave
        // the device empty again.
        AppDriver.signIn(MOBILE);          // the number is known at the server...
        RuntimeEnvironment.getApplication().deleteDatabase("vcredit.vyc");
        DatabaseHelper.resetInstance();    // ...and the app is installed again
        VCreditApp.initialize();
        AppPreferences.getInstance().clearAll();

        Activity otp = otpScreenFor(AppDriver.launch(), MOBILE);
        type(otp, R.id.tilOtp, ApiStandIn.shared().lastCode(MOBILE));
        AppDriver.click(otp, R.id.btnVerifyOtp);
        AppDriver.waitFor(() -> Shadows.shadowOf(otp).peekNextStartedActivity() != null);
        Activity name = AppDriver.follow(otp);
        // A number the server knows, with no business name on the device, is sent to name the
        // business instead of going straight home.
        assertTrue(name instanceof AddBusinessNameActivity);

        type(name, R.id.tilBusinessName, "Sharma Stores");
        AppDriver.click(name, R.id.btnOkay);
        Activity home = AppDriver.follow(name);

        assertTrue(home instanceof MainActivity);
        assertEquals("Sharma Stores", toolbarName(home));
        assertEquals("Sharma Stores", DataCoreTest.one("select setting_value from kb_settings where setting_key=?",
                "VCREDIT_COMPANY_NAME"));
        // The country picker was left as it was: India, the app's default.
        assertEquals("91", SettingsCache.getInstance().getCompanyCountryCode());
        // The country code is the same "91" in both the settings cache and the preferences.
        assertEquals("91", AppPreferences.getInstance().getCountryCode());
    }

    @Test
    public void S12_passcodeAsksAtLaunchAndRightCodeOpensHome() throws Exception {
        AppDriver.signIn(MOBILE);
        // The lock needs both steps: the enabled setting in kb_settings and the saved code "2468".
        AppDriver.saveSetting("VCREDIT_PASSCODE_ENABLED", "1");
        PasscodeHelper.getInstance().savePasscode("2468");

        Activity lock = AppDriver.launch();
        assertTrue(lock instanceof PasscodeActivity);
        ((EditText) lock.findViewById(R.id.etPasscode)).setText("1111");
        AppDriver.click(lock, R.id.btnUnlock);
        assertEquals(lock.getString(R.string.ERROR_PASSCODE_INVALID), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(lock).getNextStartedActivity());

        ((EditText) lock.findViewById(R.id.etPasscode)).setText("2468");
        AppDriver.click(lock, R.id.btnUnlock);
        assertTrue(AppDriver.follow(lock) instanceof MainActivity);
    }

    @Test
    public void S13_homeShowsBusinessNameTotalsAndBothTabs() throws Exception {
        AppDriver.signIn(MOBILE);
        // Three records of type 3 for 300, 200 and 400 add up to 900. The single receivable card
        // shows that total in AmountFormatter's currency format.
        DataCoreTest.record("Meena", 3, 300, DataCoreTest.daysAgo(3));
        DataCoreTest.record("Meena", 3, 200, DataCoreTest.daysAgo(2));
        DataCoreTest.record("Ravi", 3, 400, DataCoreTest.daysAgo(1));
        Activity home = AppDriver.launch();
        AppDriver.settle();

        assertTrue(home instanceof MainActivity);
        assertEquals("Acme Traders", toolbarName(home));
        ViewPager pager = home.findViewById(R.id.viewPagerListing);
        TabPagerAdapter tabs = (TabPagerAdapter) pager.getAdapter();
        // The pager holds exactly two tabs: the party list first, then the transaction list.
        assertEquals(2, tabs.getCount());
        assertTrue(tabs.getItem(0) instanceof PartyListFragment);
        assertTrue(tabs.getItem(1) instanceof TransactionListFragment);
        assertEquals(AmountFormatter.formatCurrency(900.0).toString(),
                ((TextView) home.findViewById(R.id.tvReceivableSingleAmount)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.cvSingleReceivable).getVisibility());
    }

    @Test
    public void S14_launchVerifiesSessionAndKeepsContact() throws Exception {
        AppDriver.signIn(MOBILE);
        AppDriver.launch();
        AppDriver.settle();
        // Launch checks the session with the server and stores the verified contact as the bare
        // ten digits. The preferences still hold "91" + MOBILE, as S4 shows.
        assertEquals(MOBILE, DataCoreTest.one("select setting_value from kb_settings where setting_key=?",
                "VCREDIT_COMPANY_VERIFIED_CONTACT"));
        assertFalse(AppPreferences.getInstance().isUnauthorizedUser());
    }

    @Test
    public void S15_signInElsewhereLocksOutAndClearsSession() throws Exception {
        // `signIn` returns the token it obtained. After a second sign-in, this device is given
        // back the first token.
        String first = AppDriver.signIn(MOBILE);
        AppDriver.signIn(MOBILE);                          // a second sign-in of the same number
        AppPreferences.getInstance().setAccessToken(first); // this device still holds the first token

        Activity home = AppDriver.launch();
        // The session check runs asynchronously, so the test waits until a dialog is both created
        // and showing. Launch also sets the unauthorized flag.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppPreferences.getInstance().isUnauthorizedUser());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Pressing verify in that dialog clears the access token to "" and sends the user back to
        // registration.
        dialog.findViewById(R.id.btnVerify).performClick();
        AppDriver.waitFor(() -> Shadows.shadowOf(home).peekNextStartedActivity() != null);

        assertEquals("", AppPreferences.getInstance().getAccessToken());
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void S16_nameBusinessFromHomeToolbar() throws Exception {
        AppDriver.signIn(MOBILE);
        // With the name setting empty, the toolbar text is empty. Text typed into it and saved
        // becomes both the toolbar text and the VCREDIT_COMPANY_NAME setting.
        AppDriver.saveSetting("VCREDIT_COMPANY_NAME", "");
        Activity home = AppDriver.launch();
        assertEquals("", toolbarName(home));

        ((TextView) home.findViewById(R.id.tvToolbarText)).setText("Gupta Kirana");
        AppDriver.click(home, R.id.btnSaveCompany);

        assertEquals("Gupta Kirana", toolbarName(home));
        assertEquals("Gupta Kirana", DataCoreTest.one("select setting_value from kb_settings where setting_key=?",
                "VCREDIT_COMPANY_NAME"));
    }

    @Test
    public void S17_addCustomerExperimentVariantStoredForNewUser() throws Exception {
        // The experiment value is JSON with current variant 1. A launch for a user marked new
        // stores "1" under SETTING_ADD_CUSTOMER_BUTTON_VARIANT_USER.
        remote("add_customer_button_experiment", "{\"current_experiment_variant\":1,\"final_experiment_variant\":0}");
        AppDriver.signIn(MOBILE);
        AppPreferences.getInstance().setNewUser(true);
        AppDriver.launch();
        assertEquals("1", DataCoreTest.one("select setting_value from kb_settings where setting_key=?",
                "SETTING_ADD_CUSTOMER_BUTTON_VARIANT_USER"));
    }

    @Test
    public void S18_ratePromptAfterTransactionThreshold() throws Exception {
        remote("rate_us_dialog_frequency", "2,20");
        AppDriver.signIn(MOBILE);
        // Adds three type-1 records of 100, dated today, one day ago and two days ago.
        for (int i = 0; i < 3; i++) {
            DataCoreTest.record("Ravi", 1, 100, DataCoreTest.daysAgo(i));
        }
        AppDriver.launch();
        // With "2,20" as the frequency and three transactions, launch moves the seen index to 2
        // and shows the rating dialog, whose star view is found below.
        assertEquals(2, AppPreferences.getInstance().getRateUsDialogSeenIndex());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ivStar5));
    }

    @Test
    public void S19_updatePromptThenUpdateButtonOpensStore() throws Exception {
        AppDriver.signIn(MOBILE);
        // A latest version one above the installed version makes the update optional rather than
        // blocking. The interval of 24 is compared against the last-checked time set below.
        AppPreferences.getInstance().setLatestVersionCode(ShareHelper.getVersionCode() + 1);
        AppPreferences.getInstance().setNotificationInterval(24);
        Activity splash = AppDriver.launch();
        // The optional update is offered first; "later" goes on to home.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_later_or_close).performClick();
        Activity home = AppDriver.follow(splash);
        assertTrue(home instanceof MainActivity);
        // Right after "later", the drawer's update button is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.btnUpdate).getVisibility());

        // A day later the app comes back to the front: the drawer offers the update.
        AppPreferences.getInstance().setLastCheckedTime(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25));
        // With the last check moved back 25 hours, past the 24 set above, rerunning onStart
        // repeats the check and shows the update button.
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnUpdate).getVisibility());
        AppDriver.click(home, R.id.btnUpdate);
        Intent store = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void S19_blockingVersionShowsOnlyTheBlockingDialog() throws Exception {
        AppDriver.signIn(MOBILE);
        // When the blocking version equals the installed one, the splash stays open, shows only
        // the close dialog and starts no activity.
        AppPreferences.getInstance().setBlockingVersion(ShareHelper.getVersionCode());
        Activity splash = AppDriver.launch();

        assertTrue(splash instanceof SplashActivity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.label_close),
                ((TextView) dialog.findViewById(R.id.btn_later_or_close)).getText().toString());
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void S20_backTwiceAtHomeExits() throws Exception {
        AppDriver.signIn(MOBILE);
        Activity home = AppDriver.launch();
        // The first back press shows the close-app toast and keeps home open. A second press
        // finishes it.
        home.onBackPressed();
        assertEquals(home.getString(R.string.message_close_app), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    // ---- rules and error paths ---------------------------------------------------------------

    @Test
    public void wrongOrMissingOtpShowsItsErrorAndStays() {
        Activity otp = otpScreenFor(AppDriver.launch(), MOBILE);
        AppDriver.click(otp, R.id.btnVerifyOtp);
        // An empty code is caught locally as an error on the TextInputLayout. String.valueOf turns
        // the CharSequence error into a String for the comparison.
        assertEquals(otp.getString(R.string.ERROR_OTP_EMPTY),
                String.valueOf(((TextInputLayout) otp.findViewById(R.id.tilOtp)).getError()));

        String code = ApiStandIn.shared().lastCode(MOBILE);
        // Picks a code that surely differs from the issued one: "1111" if the issued code is
        // "0000", otherwise "0000".
        type(otp, R.id.tilOtp, code.equals("0000") ? "1111" : "0000");
        AppDriver.click(otp, R.id.btnVerifyOtp);
        // The server rejects the code, so the app shows the "Invalid OTP" toast, starts nothing
        // and keeps the access token empty.
        AppDriver.waitFor(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Shadows.shadowOf(otp).getNextStartedActivity());
        assertEquals("", AppPreferences.getInstance().getAccessToken());
    }

    @Test
    public void invalidIndianNumberIsRefusedBeforeOtp() {
        Activity registration = AppDriver.launch();
        // Five digits are refused before any request: an error is set on the field and no OTP
        // screen is started.
        type(registration, R.id.tilMobileNumber, "12345");
        AppDriver.click(registration, R.id.btnGetOtp);
        assertNotNull(((TextInputLayout) registration.findViewById(R.id.tilMobileNumber)).getError());
        assertNull(Shadows.shadowOf(registration).getNextStartedActivity());
    }
}
