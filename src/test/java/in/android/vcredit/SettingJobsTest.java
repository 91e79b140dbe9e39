/*
 * Robolectric tests that drive the settings list, passcode, interest terms, business profile and
 * payment-details screens through their views, then check the outcome in kb_settings and other
 * tables via SQL, in toasts, dialogs, the clipboard and started intents. Each test first gets an
 * install and sign-in from setUp. Screens are reached by chaining helpers: home passes the lock
 * screen, fromDrawer opens a drawer entry, and openRow or pick act on one settings row. The looper
 * is paused, so helpers idle the main looper after each touch; otherwise posted work would not
 * have run when assertions read the database. Tests carry state from step to step only through the
 * app's stored settings and tables.
 */
package in.android.vcredit;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import in.android.vcredit.constants.SettingType;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.i.t.StoragePaths;
import in.android.vcredit.ui.MainActivity;
import in.android.vcredit.ui.ftu.PasscodeActivity;
import in.android.vcredit.ui.ftu.register.RegistrationActivity;
import in.android.vcredit.ui.payment.PaymentActivity;
import in.android.vcredit.ui.payment.SharePaymentDetailsActivity;
import in.android.vcredit.ui.profile.BusinessProfileActivity;
import in.android.vcredit.ui.search.SearchActivity;
import in.android.vcredit.ui.transaction.addTransaction.AddTransactionActivity;
import in.android.vcredit.ui.setting.SetUpPasscodeActivity;
import in.android.vcredit.ui.setting.SettingActivity;
import in.android.vcredit.ui.setting.interest.InterestSettingActivity;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.passcode.PasscodeHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Settings, business profile and payment details (ST1–ST17), each from the app's start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingJobsTest {

    /**
     * Runs before every test; the install step comes before sign-in, and tests that call
     * saveSetting do so afterwards, on top of that signed-in state.
     */
    @Before
    public void setUp() throws Exception {
        AppDriver.freshInstall();
        AppDriver.signIn("9876543210");
    }

    /**
     * Binds the key to the placeholder and returns the single setting_value; tests compare it as a
     * string, so a flag reads "1" or "0", not a boolean.
     */
    private static String setting(String key) {
        return DataCoreTest.one("select setting_value from kb_settings where setting_key=?", key);
    }

    /** Launches the app and passes the lock screen when a passcode is set. */
    private static Activity home() {
        Activity home = AppDriver.launch();
        // "1234" is the code ST2 and forgotPasscodeSignsOutToRegistration store; in tests that set
        // no passcode the launch is not the lock screen and this branch is skipped.
        if (home instanceof PasscodeActivity) {
            ((EditText) home.findViewById(R.id.etPasscode)).setText("1234");
            AppDriver.click(home, R.id.btnUnlock);
            // Replaces the lock screen with the screen it starts after unlocking, so callers
            // always get the home screen.
            home = AppDriver.follow(home);
        }
        return home;
    }

    /** Home → a drawer entry → the screen it opens. */
    private static Activity fromDrawer(int label) {
        Activity home = home();
        AppDriver.click(home, label);
        return AppDriver.follow(home);
    }

    /** The row of the given setting, expanding the list when it sits below "show more". */
    private static View row(SettingActivity settings, SettingType type) {
        RecyclerView list = settings.findViewById(R.id.rvSettingList);
        // Rows are addressed by the SettingType ordinal; a view type other than 0 at that position
        // means the row is not shown yet, so the "show more" entry at position 5 is expanded
        // first.
        if (list.getAdapter().getItemViewType(type.ordinal()) != 0) {
            // findViewHolderForAdapterPosition returns null for positions not laid out, so each
            // lookup is preceded by a scroll and an idle that lets the layout pass run.
            list.scrollToPosition(5);
            ShadowLooper.idleMainLooper();
            list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.btnShowMore).performClick();
            ShadowLooper.idleMainLooper();
        }
        // After expansion the ordinal is again the adapter position, e.g. ST1 reads APP_LANGUAGE,
        // then expands and reads LINK_PAYMENT_WITH_CREDIT.
        list.scrollToPosition(type.ordinal());
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(type.ordinal()).itemView;
    }

    /** Settings → the row → the screen it opens. */
    private static Activity openRow(SettingType type) {
        SettingActivity settings = (SettingActivity) fromDrawer(R.id.tvSettingLabel);
        row(settings, type).findViewById(R.id.cvSettingCard).performClick();
        return AppDriver.follow(settings);
    }

    /** Picks an option of a spinner row, as a touch does. */
    private static SettingActivity pick(SettingType type, String option) {
        SettingActivity settings = (SettingActivity) fromDrawer(R.id.tvSettingLabel);
        Spinner spinner = row(settings, type).findViewById(R.id.spinnerSelectedOption);
        // Called before setSelection so the change arrives after a user interaction, as a touch
        // would.
        settings.onUserInteraction();
        // Compares each item with equals; when nothing matches, no selection is made and the
        // test's later assertion on the stored value fails. If two items matched, the last one
        // would win.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (option.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        // Lets the selection listener's posted work finish before the caller reads settings.
        ShadowLooper.idleMainLooper();
        return settings;
    }

    private static void clickInDialog(int id) {
        // Acts on the most recent dialog only; if none was shown this is null and the click
        // throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns null when the layout shows no error, so callers that call toString on it expect an
     * error to be set.
     */
    private static CharSequence error(Activity screen, int layout) {
        return ((TextInputLayout) screen.findViewById(layout)).getError();
    }

    /**
     * Both strings need at least four characters, one per digit field; a null first skips the
     * new-passcode fields, which is how ST2 enters only the confirm row when removing the code.
     */
    private static void typePasscode(Activity screen, String first, String confirm) {
        int[] newIds = {R.id.tvFirstDigitNewPasscode, R.id.tvSecondDigitNewPasscode,
                R.id.tvThirdDigitNewPasscode, R.id.tvFourthNewPasscode};
        int[] confirmIds = {R.id.tvFirstDigitConfirmPasscode, R.id.tvSecondDigitConfirmPasscode,
                R.id.tvThirdDigitConfirmPasscode, R.id.tvFourthConfirmPasscode};
        // Digits are typed field by field, new then confirm, e.g. "1234" with "1243" puts 1,2,3,4
        // in the new row and 1,2,4,3 in the confirm row.
        for (int i = 0; i < 4; i++) {
            if (first != null) {
                type(screen, newIds[i], first.substring(i, i + 1));
            }
            type(screen, confirmIds[i], confirm.substring(i, i + 1));
        }
        // Next is pressed only after all eight (or four) digits are in.
        AppDriver.click(screen, R.id.btnNext);
    }

    /** Drawer → payment details, bank mode, the given account and IFSC → generate. */
    private static PaymentActivity saveBankDetails(String account, String ifsc) {
        PaymentActivity payment = (PaymentActivity) fromDrawer(R.id.tvPaymentLabel);
        type(payment, R.id.etBankAccount, account);
        type(payment, R.id.etIFSCCode, ifsc);
        AppDriver.click(payment, R.id.btnGenerateLink);
        // Settles after the click so callers can read the stored bank details and link as soon as
        // this returns.
        AppDriver.settle();
        return payment;
    }

    @Test
    public void ST1_openSettingsFromTheDrawer() {
        SettingActivity settings = (SettingActivity) fromDrawer(R.id.tvSettingLabel);
        // The first row is read before expanding and the last after, so both ends of the list are
        // checked.
        TextView first = row(settings, SettingType.APP_LANGUAGE).findViewById(R.id.tvSettingName);
        assertEquals(settings.getString(R.string.setting_app_language), first.getText().toString());
        TextView last = row(settings, SettingType.LINK_PAYMENT_WITH_CREDIT).findViewById(R.id.tvSettingName);
        assertEquals(settings.getString(R.string.setting_link_payment_with_credit), last.getText().toString());
    }

    @Test
    public void ST2_setThenRemoveThePasscode() {
        Activity setUp = openRow(SettingType.PASS_CODE_FINGERPRINT);
        assertTrue(setUp instanceof SetUpPasscodeActivity);
        AppDriver.click(setUp, R.id.switchPasscodeSetup);

        // Mismatched digits (third and fourth swapped) must leave the flag at "0" and show the
        // mismatch toast.
        typePasscode(setUp, "1234", "1243");
        assertEquals(setUp.getString(R.string.passcode_do_not_match), ShadowToast.getTextOfLatestToast());
        assertEquals("0", setting("VCREDIT_PASSCODE_ENABLED"));

        typePasscode(setUp, "1234", "1234");
        assertEquals("1", setting("VCREDIT_PASSCODE_ENABLED"));
        // With the flag on, a fresh launch stops at the lock screen.
        assertTrue(AppDriver.launch() instanceof PasscodeActivity);

        Activity remove = openRow(SettingType.PASS_CODE_FINGERPRINT);
        // Removal checks only the confirm row; "9999" is refused with the invalid-passcode
        // message, then "1234" clears the flag.
        typePasscode(remove, null, "9999");
        assertEquals(StatusCode.ERROR_PASSCODE_INVALID.getMessage(), ShadowToast.getTextOfLatestToast());
        typePasscode(remove, null, "1234");
        assertEquals("0", setting("VCREDIT_PASSCODE_ENABLED"));
        assertTrue(AppDriver.launch() instanceof MainActivity);
    }

    @Test
    public void forgotPasscodeSignsOutToRegistration() {
        // The passcode is stored directly rather than through the UI so the test starts at the
        // forgot link.
        AppDriver.saveSetting("VCREDIT_PASSCODE_ENABLED", "1");
        PasscodeHelper.getInstance().savePasscode("1234");
        Activity setUp = openRow(SettingType.PASS_CODE_FINGERPRINT);
        AppDriver.click(setUp, R.id.tvForgotPasscode);
        // btnSetDefault is the confirming button of the dialog here; after it, the stored passcode
        // reads "passcode_not_found".
        clickInDialog(R.id.btnSetDefault);
        // The registration screen is started later than the click, so the test waits until an
        // intent is queued.
        AppDriver.waitFor(() -> Shadows.shadowOf(setUp).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(setUp).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("passcode_not_found", PasscodeHelper.getInstance().getPasscode());
    }

    @Test
    public void ST3_turnOnSupplierMode() {
        pick(SettingType.TURN_ON_SUPPLIER_FLOW, RuntimeEnvironment.getApplication().getString(R.string.yes));
        assertEquals("1", setting("VCREDIT_SUPPLIER_MODE_ENABLED"));
    }

    @Test
    public void ST4_changeTheAppLanguage() {
        // The option text is matched literally, so it must equal the spinner item exactly.
        SettingActivity settings = pick(SettingType.APP_LANGUAGE, "हिंदी");
        clickInDialog(R.id.btnSetDefault);
        assertEquals("hi", PermissionPrefs.getInstance().getAppLocale());
        Intent restart = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart targets MainActivity with FLAG_ACTIVITY_CLEAR_TOP set, checked by masking
        // the flags.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void ST5_pickTheDateFormat() {
        pick(SettingType.DATE_FORMAT, "MM/dd/yyyy");
        // The stored value is "1", not the pattern, so the setting keeps the option's position
        // rather than its text.
        assertEquals("1", setting("VCREDIT_CURRENT_DATE_FORMAT"));
    }

    @Test
    public void ST6_pickACurrencyShownOnTheHomeCards() {
        SettingActivity settings = (SettingActivity) fromDrawer(R.id.tvSettingLabel);
        row(settings, SettingType.MY_CURRENCY).findViewById(R.id.cvSettingCard).performClick();
        // peek leaves the intent queued for follow, while keeping a reference needed later to hand
        // the result back to the settings screen.
        Intent opened = Shadows.shadowOf(settings).peekNextStartedActivity();
        Activity search = AppDriver.follow(settings);
        assertTrue(search instanceof SearchActivity);
        type(search, R.id.etSearch, "pakistan");
        AppDriver.settle();
        RecyclerView list = search.findViewById(R.id.rvList);
        // The search term narrows the list to exactly one row before it is tapped.
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lytRow).performClick();
        assertEquals("₨", setting("VCREDIT_CURRENCY_SYMBOL"));
        Intent picked = Shadows.shadowOf(search).getResultIntent();
        assertEquals("Pakistan (₨)", picked.getStringExtra("EXTRA_RESULT"));
        // Delivers the search screen's result code and intent to settings, as a return from that
        // screen would, so the row then shows the symbol.
        Shadows.shadowOf(settings).receiveResult(opened, Shadows.shadowOf(search).getResultCode(), picked);
        TextView shown = row(settings, SettingType.MY_CURRENCY).findViewById(R.id.tvSelectedOption);
        assertEquals("₨", shown.getText().toString());

        DataCoreTest.record("Meena", 3, 1000, DataCoreTest.daysAgo(3));
        DataCoreTest.record("Ravi", 3, 500, DataCoreTest.daysAgo(2));
        DataCoreTest.record("Meena", 0, 400, DataCoreTest.daysAgo(1));
        // A fresh home screen is built after the records exist, so the receivable card is drawn
        // with the chosen symbol.
        Activity home = home();
        AppDriver.settle();
        String receivable = ((TextView) home.findViewById(R.id.tvReceivableAmount)).getText().toString();
        assertTrue(receivable, receivable.startsWith("₨"));
    }

    @Test
    public void ST7_pickDecimalPlaces() {
        pick(SettingType.DECIMAL_PLACES, "3");
        assertEquals("3", setting("VCREDIT_AMOUNT_DECIMAL_NUMBER"));
    }

    @Test
    public void ST8_turnOnAutomaticTransactionSms() {
        pick(SettingType.AUTOMATIC_TRANSACTION_SMS, RuntimeEnvironment.getApplication().getString(R.string.yes));
        assertEquals("1", setting("VCREDIT_AUTO_TRANSACTION_SMS_ENABLED"));
    }

    /** Interest settings → add-term dialog → rate, charge-after factor, default box → save. */
    private static void addTerm(Activity interest, String rate, String after, boolean asDefault) {
        // Opens the add-term dialog; the fields below belong to that dialog, not the activity.
        AppDriver.click(interest, R.id.btnAddNewInterestRate);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etInterestRate)).setText(rate);
        ((EditText) dialog.findViewById(R.id.etInterestAfterChargeFactor)).setText(after);
        if (asDefault) {
            // Clicking toggles the box, so it is clicked only when the term should be the default.
            dialog.findViewById(R.id.chkSetDefault).performClick();
        }
        // Saving goes through clickInDialog so the looper idles and the list updates before the
        // caller reads it.
        clickInDialog(R.id.btnSave);
    }

    private static View termRow(Activity interest, int position) {
        RecyclerView list = interest.findViewById(R.id.rvInterestRate);
        // Idles before the lookup so the holder reflects the latest adapter change.
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void ST9_enableInterestAndSaveADefaultTerm() {
        Activity interest = openRow(SettingType.INTEREST_CALCULATION);
        assertTrue(interest instanceof InterestSettingActivity);
        AppDriver.click(interest, R.id.switchEnableInterest);
        assertEquals("1", setting("VCREDIT_INTEREST_ENABLED"));
        // Turning interest on also sets the link-payment flag to "1".
        assertEquals("1", setting("VCREDIT_LINK_PAYMENT_WITH_CREDIT"));
        assertEquals(View.VISIBLE, interest.findViewById(R.id.btnAddNewInterestRate).getVisibility());

        addTerm(interest, "2", "1", true);
        assertEquals("1", DataCoreTest.one("select count(*) from kb_interest_terms where it_is_default=1"));
        assertEquals(2.0, Double.parseDouble(DataCoreTest.one("select it_interest_rate_new from kb_interest_terms where it_is_default=1")), 0.001);
        assertEquals("2", setting("VCREDIT_INTEREST_RATE"));
        assertEquals("1", setting("VCREDIT_INTEREST_CHARGE_AFTER_FACTOR"));
        // The count is 2 after adding one term, so one term already exists before any is added;
        // interestTermNeedsARate shows the same with a table count of 1.
        assertEquals(2, ((RecyclerView) interest.findViewById(R.id.rvInterestRate)).getAdapter().getItemCount());
    }

    @Test
    public void ST10_makeATermTheDefault() {
        Activity interest = openRow(SettingType.INTEREST_CALCULATION);
        AppDriver.click(interest, R.id.switchEnableInterest);
        addTerm(interest, "3", "2", false);
        String termId = DataCoreTest.one("select interest_term_id from kb_interest_terms where it_interest_rate_new=3");

        // Position 1 is the term just added; position 0 is the one that existed before.
        termRow(interest, 1).findViewById(R.id.chkSelectInterestTerm).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(termId, DataCoreTest.one("select interest_term_id from kb_interest_terms where it_is_default=1"));
        // This path stores the rate as "3.0", while saving a default term from the dialog in ST9
        // stores "2", so the two paths format the setting differently.
        assertEquals("3.0", setting("VCREDIT_INTEREST_RATE"));
        assertEquals("2", setting("VCREDIT_INTEREST_CHARGE_AFTER_FACTOR"));
        assertTrue(((CheckBox) termRow(interest, 1).findViewById(R.id.chkSelectInterestTerm)).isChecked());
    }

    @Test
    public void ST11_deleteAnInterestTerm() {
        Activity interest = openRow(SettingType.INTEREST_CALCULATION);
        AppDriver.click(interest, R.id.switchEnableInterest);
        addTerm(interest, "3", "2", false);
        // The term at position 0 has no delete icon, so it cannot be removed this way.
        assertEquals(View.GONE, termRow(interest, 0).findViewById(R.id.ivDelete).getVisibility());

        termRow(interest, 1).findViewById(R.id.ivDelete).performClick();
        // The confirm button of the delete dialog carries the btnSetDefault id.
        clickInDialog(R.id.btnSetDefault);
        assertEquals("0", DataCoreTest.one("select count(*) from kb_interest_terms where it_interest_rate_new=3"));
        assertEquals(1, ((RecyclerView) interest.findViewById(R.id.rvInterestRate)).getAdapter().getItemCount());
    }

    @Test
    public void ST12_linkPaymentRefusesOffWhileInterestIsOn() {
        String no = RuntimeEnvironment.getApplication().getString(R.string.no);
        AppDriver.saveSetting("VCREDIT_LINK_PAYMENT_WITH_CREDIT", "1");
        AppDriver.saveSetting("VCREDIT_INTEREST_ENABLED", "1");
        // With interest on, choosing "no" shows the disable-interest toast and leaves the flag at
        // "1"; after interest is switched off the same pick stores "0".
        pick(SettingType.LINK_PAYMENT_WITH_CREDIT, no);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_disable_interest_first),
                ShadowToast.getTextOfLatestToast());
        assertEquals("1", setting("VCREDIT_LINK_PAYMENT_WITH_CREDIT"));

        AppDriver.saveSetting("VCREDIT_INTEREST_ENABLED", "0");
        pick(SettingType.LINK_PAYMENT_WITH_CREDIT, no);
        assertEquals("0", setting("VCREDIT_LINK_PAYMENT_WITH_CREDIT"));
    }

    @Test
    public void ST13_saveTheBusinessProfileWithALogo() throws Exception {
        Activity profile = fromDrawer(R.id.tvEditCompany);
        assertTrue(profile instanceof BusinessProfileActivity);
        // An old link is stored before the name changes so the save can be seen clearing it.
        AppDriver.saveSetting("VCREDIT_PAYMENT_LINK", "https://links.example/?link=old");
        type(profile, R.id.etBusinessName, "Ravi Stores");
        type(profile, R.id.etPhoneNumber, "9876543210");
        type(profile, R.id.etEmail, "ravi@example.com");
        type(profile, R.id.etAddress, "MG Road, Pune");

        AppDriver.click(profile, R.id.ivAddLogo);
        clickInDialog(R.id.tvCamera);
        String[] asked = Shadows.shadowOf(profile).getLastRequestedPermission().requestedPermissions;
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Delivers the permission result by hand with three grants for the permissions the screen
        // asked for.
        profile.onRequestPermissionsResult(2, asked, new int[]{0, 0, 0});
        Intent camera = Shadows.shadowOf(profile).getNextStartedActivity();
        // Skips started intents until the image-capture one.
        while (camera != null && !android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction())) {
            camera = Shadows.shadowOf(profile).getNextStartedActivity(); // the permission prompt
        }
        assertNotNull(camera);
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        // The camera result is delivered with no data, so the photo is taken from this file,
        // written before the result arrives.
        try (FileOutputStream out = new FileOutputStream(new File(StoragePaths.getDataPath(true), "temp.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Shadows.shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        AppDriver.click(profile, R.id.btnSave);
        assertEquals("Ravi Stores", setting("VCREDIT_COMPANY_NAME"));
        assertEquals("9876543210", setting("VCREDIT_COMPANY_MOBILE"));
        assertEquals("ravi@example.com", setting("VCREDIT_COMPANY_EMAIL"));
        assertEquals("MG Road, Pune", setting("VCREDIT_COMPANY_ADDRESS"));
        assertEquals("", setting("VCREDIT_PAYMENT_LINK")); // a new name clears the link
        String logoId = setting("VCREDIT_COMPANY_LOGO_ID");
        // The saved logo id must point at a kb_images row whose bitmap is not null.
        assertEquals("1", DataCoreTest.one("select count(*) from kb_images where image_id=? and image_bitmap is not null", logoId));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void ST14_paymentDetailsMakeThePaymentLink() {
        // A six-character IFSC is refused with the invalid-IFSC error and nothing is stored; the
        // eleven-character one below is accepted.
        PaymentActivity payment = saveBankDetails("123456789012", "SBIN00");
        assertEquals(StatusCode.ERROR_IFSC_CODE_INVALID.getMessage(), error(payment, R.id.tilIFSCCode).toString());
        assertEquals("", setting("VCREDIT_IFSC_CODE"));

        type(payment, R.id.etIFSCCode, "SBIN0001234");
        AppDriver.click(payment, R.id.btnGenerateLink);
        AppDriver.settle();
        assertEquals("123456789012", setting("VCREDIT_BANK_ACCOUNT_NUMBER"));
        assertEquals("SBIN0001234", setting("VCREDIT_IFSC_CODE"));
        String link = setting("VCREDIT_PAYMENT_LINK");
        assertTrue(link, link.startsWith("https://links.example/?link="));
        assertTrue(link, Uri.parse(link).getQueryParameter("link").contains("pa=123456789012@SBIN0001234.ifsc.npci"));

        // A second visit shows the saved-details card instead of the input form.
        PaymentActivity again = (PaymentActivity) fromDrawer(R.id.tvPaymentLabel);
        assertEquals(View.VISIBLE, again.findViewById(R.id.cvView).getVisibility());
        assertEquals("123456789012", ((TextView) again.findViewById(R.id.tvBankAccountNumber)).getText().toString());
        AppDriver.click(again, R.id.btnSharePaymentLink);
        Activity share = AppDriver.follow(again);
        assertTrue(share instanceof SharePaymentDetailsActivity);
        AppDriver.click(share, R.id.tvSms);
        Intent sms = Shadows.shadowOf(share).getNextStartedActivity();
        // The SMS intent's sms_body must contain the stored link; the extras are the failure
        // message.
        assertTrue(String.valueOf(sms.getExtras()), String.valueOf(sms.getStringExtra("sms_body")).contains(link));
    }

    @Test
    public void ST15_copyThePaymentLink() {
        saveBankDetails("123456789012", "SBIN0001234");
        PaymentActivity payment = (PaymentActivity) fromDrawer(R.id.tvPaymentLabel);
        AppDriver.click(payment, R.id.ivCopy);
        ClipboardManager clipboard = (ClipboardManager) payment.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must equal the stored link exactly.
        assertEquals(setting("VCREDIT_PAYMENT_LINK"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void ST16_deletePaymentDetails() {
        saveBankDetails("123456789012", "SBIN0001234");
        PaymentActivity payment = (PaymentActivity) fromDrawer(R.id.tvPaymentLabel);
        AppDriver.click(payment, R.id.ivDelete);
        // btnSetDefault confirms deletion here; afterwards all three settings are empty and the
        // empty input form is shown again.
        clickInDialog(R.id.btnSetDefault);
        assertEquals("", setting("VCREDIT_BANK_ACCOUNT_NUMBER"));
        assertEquals("", setting("VCREDIT_IFSC_CODE"));
        assertEquals("", setting("VCREDIT_PAYMENT_LINK"));
        assertEquals(View.VISIBLE, payment.findViewById(R.id.cvInput).getVisibility());
        assertEquals("", ((EditText) payment.findViewById(R.id.etBankAccount)).getText().toString());
    }

    @Test
    public void businessProfileRefusesABadEmail() {
        Activity profile = fromDrawer(R.id.tvEditCompany);
        // An address with no dot after the @ is refused and nothing is stored.
        type(profile, R.id.etEmail, "ravi@example");
        AppDriver.click(profile, R.id.btnSave);
        assertEquals(StatusCode.ERROR_EMAIL_INVALID.getMessage(), error(profile, R.id.tilEmail).toString());
        assertEquals("", setting("VCREDIT_COMPANY_EMAIL"));
    }

    @Test
    public void interestTermNeedsARate() {
        Activity interest = openRow(SettingType.INTEREST_CALCULATION);
        AppDriver.click(interest, R.id.switchEnableInterest);
        // An empty rate keeps the dialog open with its error shown and adds no row, leaving the
        // table at one term.
        addTerm(interest, "", "1", false);
        TextView errorText = ShadowDialog.getLatestDialog().findViewById(R.id.tvError);
        assertEquals(View.VISIBLE, errorText.getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("1", DataCoreTest.one("select count(*) from kb_interest_terms"));
    }

    @Test
    public void upiIdReplacesTheBankDetails() {
        saveBankDetails("123456789012", "SBIN0001234");
        PaymentActivity payment = (PaymentActivity) fromDrawer(R.id.tvPaymentLabel);
        AppDriver.click(payment, R.id.ivEdit);
        AppDriver.click(payment, R.id.tvOtherOption);
        type(payment, R.id.etUpiId, "ravi.upi");
        AppDriver.click(payment, R.id.btnGenerateLink);
        // "ravi.upi" has no @ and is refused; "ravi@upi" is accepted below.
        assertEquals(StatusCode.ERROR_UPI_VPA_INVALID.getMessage(), error(payment, R.id.tilUpiId).toString());

        type(payment, R.id.etUpiId, "ravi@upi");
        AppDriver.click(payment, R.id.btnGenerateLink);
        AppDriver.settle();
        assertEquals("ravi@upi", setting("VCREDIT_UPI_ID"));
        // Saving a UPI id clears the stored bank account, and the link then carries "pa=ravi@upi".
        assertEquals("", setting("VCREDIT_BANK_ACCOUNT_NUMBER"));
        assertTrue(Uri.parse(setting("VCREDIT_PAYMENT_LINK")).getQueryParameter("link").contains("pa=ravi@upi"));
    }

    /** Home → give credit → the form's result as AddTransactionActivity sets it (T1 saves it). */
    private static Activity creditSavedAskingForPaymentDetails() {
        Activity home = home();
        AppDriver.click(home, R.id.btnGiveCredit);
        Intent add = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(AddTransactionActivity.class.getName(), add.getComponent().getClassName());
        // Stands in for the result the add-transaction form returns, with the flag that asks for
        // payment details.
        Intent result = new Intent().putExtra("extra_ask_for_payment_details", true);
        // Hands the result back to home with RESULT_OK, as finishing the form would.
        Shadows.shadowOf(home).receiveResult(add, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        return home;
    }

    @Test
    public void ST17_collectPaymentPromptAfterACredit() {
        Activity home = creditSavedAskingForPaymentDetails();
        // Proceeding in the prompt leads to the payment-details screen.
        clickInDialog(R.id.btnProceed);
        assertTrue(AppDriver.follow(home) instanceof PaymentActivity);
    }

    @Test
    public void paymentDetailsAreOfferedToIndianUsersOnly() {
        // With country code "44", no prompt dialog is shown at all and the drawer's payment entry
        // is hidden.
        AppPreferences.getInstance().setCountryCode("44");
        Activity home = creditSavedAskingForPaymentDetails();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, home.findViewById(R.id.tvPaymentLabel).getVisibility());
    }
}
