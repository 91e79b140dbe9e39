/*
 * Exercises the transaction screens under Robolectric with a paused main looper. Every test starts
 * from AppDriver.freshInstall, then drives the add, edit, list, history and share screens by
 * clicks and by the on-screen amount keypad. Results are checked both in the app's database,
 * through DataCoreTest.one, which returns the first column as text, and in on-screen text. seed
 * and seedCreditWithInterest save Transaction objects directly, without the UI, to build ledgers
 * quickly. The rules_ tests then check the balances, links and interest figures those saves
 * produce. Lists are laid out by hand at a fixed size, so that view holders exist for the rows
 * under test.
 */
package in.android.vcredit;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import in.android.vcredit.a.Transaction;
import in.android.vcredit.constants.AppConstants;
import in.android.vcredit.i.t.StoragePaths;
import in.android.vcredit.standin.ApiStandIn;
import in.android.vcredit.ui.custom.DatePickers;
import in.android.vcredit.ui.f.TxnHistoryBottomSheet;
import in.android.vcredit.ui.party.partyDetails.PartyTransactionDetailActivity;
import in.android.vcredit.ui.reminder.reminderMessage.ReminderMessageActivity;
import in.android.vcredit.ui.transaction.addTransaction.AddTransactionActivity;
import in.android.vcredit.ui.transaction.editTransaction.EditTransactionActivity;
import in.android.vcredit.ui.txn.list.TransactionListFragment;
import in.android.vcredit.util.StatusCode;

import static in.android.vcredit.DataCoreTest.daysAgo;
import static in.android.vcredit.DataCoreTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Transactions (T1-T15): recorded, viewed, edited and deleted from the app's own screens. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TransactionJobsTest {

    @Before
    public void setUp() {
        // Each test gets new data. Sign-in waits until home(), so seeds can be written first.
        AppDriver.freshInstall();
    }

    /**
     * Signs in and launches. Tests that seed data call this after seeding, so the home screen
     * loads with those rows.
     */
    private static Activity home() throws Exception {
        AppDriver.signIn("9876543210");
        return AppDriver.launch();
    }

    /** Home button → the add screen with the party typed in. */
    private static Activity open(Activity home, int button, String party) {
        AppDriver.click(home, button);
        // follow returns the activity that the click started. The party field is an
        // AutoCompleteTextView, so typing into it can bring up matching parties, as T2 checks.
        Activity add = AppDriver.follow(home);
        ((EditText) add.findViewById(R.id.etPartyName)).setText(party);
        return add;
    }

    /** Taps the keys of the amount keypad (rvCalculator) as shown on screen. */
    private static void keys(Activity form, String keys) {
        // The keypad is used only after this focus and a 300 ms idle, which let the posted UI work
        // run and bind the keypad cells.
        form.findViewById(R.id.etMathematicalExpression).requestFocus();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        RecyclerView pad = form.findViewById(R.id.rvCalculator);
        for (char key : keys.toCharArray()) {
            if (key == 'C') { // the backspace key deletes while it is held down
                View back = pad.findViewById(R.id.ivCalculatorButton);
                // A down, an idle and then an up delete one character for each 'C'. In T12, for
                // example, "CCC" clears the old 400 before 700 is typed.
                back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                ShadowLooper.idleMainLooper();
                back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
                continue;
            }
            // For any other key, the visible cells are scanned for a button whose label equals the
            // character. 'X' has to match the multiply key's label, and a key with no match is
            // silently skipped.
            for (int i = 0; i < pad.getChildCount(); i++) {
                View cell = pad.getChildAt(i).findViewById(R.id.tvCalculatorButton);
                if (cell != null && ((Button) cell).getText().toString().equals(String.valueOf(key))) {
                    cell.performClick();
                    break;
                }
            }
        }
        // A final idle lets the expression field and the live result update before callers read
        // them.
        ShadowLooper.idleMainLooper();
    }

    private static void save(Activity form) {
        AppDriver.click(form, R.id.btnSave);
        // settle lets the save's work finish before the caller checks the database or isFinishing.
        AppDriver.settle();
    }

    /**
     * Returns the form, so callers can check whether it finished and which result it set.
     */
    private static Activity record(Activity home, int button, String party, String amount) {
        Activity add = open(home, button, party);
        keys(add, amount);
        save(add);
        return add;
    }

    private static double num(String sql, String... args) {
        // Parses the text that one returns, so a query giving null or non-numeric text throws
        // here.
        return Double.parseDouble(one(sql, args));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The edit screen as the transaction list's row opens it. */
    private static Activity openTxn(int txnId) {
        // CLICK_SOURCE 1 and the id extra are what the list row sends. setup runs the screen up to
        // resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTransactionActivity.class)
                .putExtra("CLICK_SOURCE", 1).putExtra("_extra_txn_id", txnId);
        return Robolectric.buildActivity(EditTransactionActivity.class, intent).setup().get();
    }

    private static int txnId(int type) {
        // Ordered by id, newest first, so after two saves of the same type the later one is
        // returned.
        return Integer.parseInt(one("select txn_id from kb_transactions where txn_type=? order by txn_id desc", String.valueOf(type)));
    }

    @Test
    public void T1_giveCreditThenTakePaymentFromHome() throws Exception {
        Activity home = home();
        // Give credit saves txn_type 3 and take payment saves txn_type 0, which the queries below
        // rely on.
        Activity add = record(home, R.id.btnGiveCredit, "Meena", "1000");
        assertTrue(add instanceof AddTransactionActivity);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(add).getResultCode());
        record(home, R.id.btnTakePayment, "Meena", "400");

        String partyId = one("select name_id from kb_names where full_name=?", "Meena");
        assertEquals("2", one("select count(*) from kb_transactions where txn_name_id=?", partyId));
        // The 1000 credit less the 400 payment leaves 600 on the credit. The link row records the
        // 400 allocated to it, and the party's total follows the same figure.
        assertEquals(600.0, num("select txn_balance from kb_transactions where txn_type=3 and txn_name_id=?", partyId), 0.001);
        assertEquals(400.0, num("select txn_links_amount from kb_txn_links where txn_links_party_id=?", partyId), 0.001);
        assertEquals(600.0, num("select amount from kb_names where name_id=?", partyId), 0.001);
        // The user comes back to the home screen: the to-receive card holds the party's balance.
        Activity again = AppDriver.launch();
        AppDriver.settle();
        // endsWith leaves unchecked whatever the card shows before the number.
        assertTrue(text(again, R.id.tvReceivableSingleAmount).endsWith("600"));
    }

    @Test
    public void T1_emptyAmountShowsItsErrorAndSavesNothing() throws Exception {
        Activity home = home();
        // One earlier save is made, so a count of 1 below proves that the empty save added
        // nothing.
        record(home, R.id.btnGiveCredit, "Meena", "1000");
        Activity add = open(home, R.id.btnGiveCredit, "Meena");
        // No keys are typed, so the amount is zero, which puts the zero-amount error on the
        // expression field and keeps the form open.
        save(add);
        assertFalse(add.isFinishing());
        assertEquals(StatusCode.ERROR_TRANSACTION_AMOUNT_ZERO.getMessage(),
                String.valueOf(((TextInputLayout) add.findViewById(R.id.tilMathematicalExpression)).getError()));
        assertEquals("1", one("select count(*) from kb_transactions"));
    }

    @Test
    public void T1_takePaymentFromThePartyLedger() throws Exception {
        // A 1000 credit to Meena, dated two days back.
        seed("Meena", 3, 1000, 2);
        Activity home = home();
        Intent intent = new Intent(home, PartyTransactionDetailActivity.class)
                .putExtra("_extra_party_id", AppDriver.partyId("Meena"));
        Activity ledger = Robolectric.buildActivity(PartyTransactionDetailActivity.class, intent).setup().get();
        AppDriver.click(ledger, R.id.btnTakePayment);
        Activity add = AppDriver.follow(ledger);
        assertEquals("Meena", text(add, R.id.etPartyName));
        // The ledger opens the form with the party fixed, so the party field is filled in and
        // disabled.
        assertFalse(add.findViewById(R.id.tilPartyName).isEnabled());
        keys(add, "250");
        save(add);
        // 1000 − 250 = 750, both on the credit and on the party.
        assertEquals(750.0, num("select txn_balance from kb_transactions where txn_type=3"), 0.001);
        assertEquals(750.0, num("select amount from kb_names"), 0.001);
    }

    @Test
    public void T2_typedTextOffersEachOfManyMatchingPartiesBelowTheTitle() throws Exception {
        String[] names = {"Ravi", "Anand", "Kiran", "Raju", "Bharat", "Suresh", "Ramesh", "Karan",
                "Ratan", "Vikram", "Tara", "Meera", "Rahul", "Nirav", "Gaurav"};
        // 38 parties cycle through the 15 names, and i/15+1 gives suffixes 1 to 3. For example,
        // i=16 gives "Anand 2".
        for (int i = 0; i < 38; i++) {
            seed(names[i % names.length] + " " + (i / names.length + 1), 3, 100, 1);
        }
        Activity add = open(home(), R.id.btnGiveCredit, "ra");
        AppDriver.settle();
        ListAdapter offered = ((AutoCompleteTextView) add.findViewById(R.id.etPartyName)).getAdapter();
        // 13 of the 15 names hold "ra" in any case; Anand and Suresh do not. That makes 13 with
        // suffix 1, 13 with suffix 2, and 6 of the 8 with suffix 3, for 32 in all.
        assertEquals(33, offered.getCount()); // the title and the 32 names holding "ra"
        assertEquals("Rahul 1", offered.getItem(1)); // the earliest match first
        assertFalse(offered.isEnabled(0)); // the title can't be picked
    }

    @Test
    public void T2_newPartyTypedWhileRecording() throws Exception {
        Activity home = home();
        Activity add = open(home, R.id.btnGiveCredit, "Kiran");
        keys(add, "250");
        // A party name not yet stored makes the phone field appear.
        assertEquals(View.VISIBLE, add.findViewById(R.id.tilPhoneNumber).getVisibility());
        ((EditText) add.findViewById(R.id.etPhoneNumber)).setText("9123456780");
        save(add);
        String partyId = one("select name_id from kb_names where full_name=?", "Kiran");
        assertEquals("9123456780", one("select phone_number from kb_names where name_id=?", partyId));
        // The new party is created with its phone number, and the 250 is saved against it.
        assertEquals(250.0, num("select txn_amount from kb_transactions where txn_name_id=?", partyId), 0.001);
        assertTrue(ApiStandIn.shared().outbox().isEmpty()); // the automatic SMS is off by default
    }

    @Test
    public void T3_calculatorKeysGiveTheAmount() throws Exception {
        Activity home = home();
        Activity add = open(home, R.id.btnGiveCredit, "Meena");
        keys(add, "12+3X2");
        assertEquals("12+3X2", text(add, R.id.etMathematicalExpression));
        // The multiplication comes first: 3×2 = 6, plus 12 gives 18.
        assertEquals(" = 18", text(add, R.id.tvAmount));
        keys(add, "=");
        // '=' replaces the expression with the result written as a double, hence "18.0".
        assertEquals("18.0", text(add, R.id.etMathematicalExpression));
        save(add);
        assertEquals(18.0, num("select txn_amount from kb_transactions"), 0.001);

        // an operator in place of a trailing dot, and a digit after a lone 0, keep the numbers apart
        Activity next = open(home, R.id.btnGiveCredit, "Meena");
        keys(next, "12.+3.5");
        // "12." followed by + reads as 12, so 12 + 3.5 = 15.5. Next, 05 reads as 5, so 10 + 5 + 1
        // = 16.
        assertEquals(" = 15.5", text(next, R.id.tvAmount));
        next = open(home, R.id.btnGiveCredit, "Meena");
        keys(next, "10+05+1");
        assertEquals(" = 16", text(next, R.id.tvAmount));
    }

    @Test
    public void T4_pickTheDate() throws Exception {
        Activity add = open(home(), R.id.btnGiveCredit, "Meena");
        keys(add, "100");
        AppDriver.click(add, R.id.etDate);
        DialogFragment picker = (DialogFragment) ((FragmentActivity) add).getSupportFragmentManager().findFragmentByTag("datePicker");
        ((DatePickers.DatePickerFragment) picker).onDateSet(null, 2026, Calendar.MARCH, 5);
        ShadowLooper.idleMainLooper();
        save(add);
        // startsWith leaves any time part after the date unchecked.
        assertTrue(one("select txn_date from kb_transactions").startsWith("2026-03-05"));
    }

    @Test
    public void datePickerOpenWhenTheScreenTurnsClosesAndTheFormStays() throws Exception {
        Activity home = home();
        AppDriver.click(home, R.id.btnGiveCredit);
        ActivityController<AddTransactionActivity> form = Robolectric.buildActivity(
                AddTransactionActivity.class, Shadows.shadowOf(home).getNextStartedActivity()).setup();
        AppDriver.click(form.get(), R.id.etDate);
        // recreate rebuilds the activity the way a rotation does. Afterwards the picker fragment
        // is gone, while the form itself stays open.
        form.recreate();
        ShadowLooper.idleMainLooper();
        assertNull(((FragmentActivity) form.get()).getSupportFragmentManager().findFragmentByTag("datePicker"));
        assertFalse(form.get().isFinishing());
    }

    @Test
    public void T5_receiptPhotoFromTheCameraIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted up front, so tapping the photo icon leads straight to the camera
        // choice.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity add = open(home(), R.id.btnGiveCredit, "Meena");
        keys(add, "100");
        AppDriver.click(add, R.id.ivAddPhoto);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCamera).performClick();
        // Robolectric only records the camera intent and never runs it, so the test writes the
        // photo itself below.
        Intent camera = Shadows.shadowOf(add).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes its photo where EXTRA_OUTPUT points.
        File photo = new File(StoragePaths.getDataPath(true), "temp.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A small 40×30 JPEG is enough for the form to load and show an image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK is delivered with no data, because the photo is read from the file and not
        // from the intent.
        Shadows.shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, add.findViewById(R.id.ivTxnImage).getVisibility());
        save(add);
        String imageId = one("select txn_image_id from kb_transactions");
        assertNotNull(imageId);
        // The transaction points at an image id, and exactly one kb_images row has that id.
        assertEquals("1", one("select count(*) from kb_images where image_id=?", imageId));
    }

    @Test
    public void T6_noteIsStoredAsTheDescription() throws Exception {
        Activity add = open(home(), R.id.btnGiveCredit, "Meena");
        keys(add, "100");
        // tvAddNote reveals the note field before text can be typed into it.
        AppDriver.click(add, R.id.tvAddNote);
        ((EditText) add.findViewById(R.id.etNote)).setText("rice bags");
        save(add);
        assertEquals("rice bags", one("select txn_description from kb_transactions"));
    }

    @Test
    public void T7_creditWithANewInterestTerm() throws Exception {
        // The interest term section appears on the form only when this setting is on.
        AppDriver.saveSetting("VCREDIT_INTEREST_ENABLED", "1");
        Activity add = open(home(), R.id.btnGiveCredit, "Meena");
        keys(add, "1000");
        assertEquals(View.VISIBLE, add.findViewById(R.id.lytInterestTerm).getVisibility());
        AppDriver.click(add, R.id.tvSelectedInterestTerm);
        AppDriver.click(add, R.id.tvAddNew);
        ((EditText) add.findViewById(R.id.etInterestRate)).setText("2");
        ((EditText) add.findViewById(R.id.etInterestAfterChargeFactor)).setText("30");
        AppDriver.click(add, R.id.btnConfirm);
        // The new term is stored as soon as it is confirmed, before the transaction itself is
        // saved.
        assertEquals("1", one("select count(*) from kb_interest_terms where it_interest_rate_new=2 and it_interest_charge_after_factor=30"));
        save(add);
        assertEquals(2.0, num("select txn_interest_rate_new from kb_transactions"), 0.001);
        // The saved transaction copies the chosen term's rate and charge-after factor.
        assertEquals("30", one("select txn_interest_charge_after_factor from kb_transactions"));
    }

    @Test
    public void T8_automaticSmsAfterSavingReachesTheServer() throws Exception {
        Activity home = home();
        // The setting is saved after home launches but before the form opens, and the form picks
        // it up.
        AppDriver.saveSetting("VCREDIT_AUTO_TRANSACTION_SMS_ENABLED", "1");
        Activity add = open(home, R.id.btnGiveCredit, "Kiran");
        keys(add, "500");
        ((EditText) add.findViewById(R.id.etPhoneNumber)).setText("9123456780");
        save(add);
        AppDriver.settle();
        // Exactly one message reaches the server, sent to the transaction SMS endpoint.
        assertEquals(1, ApiStandIn.shared().outbox().size());
        ApiStandIn.Sms sms = ApiStandIn.shared().outbox().get(0);
        assertEquals("/api/ns/sms/vcredit/party/transaction", sms.endpoint);
        assertTrue(sms.json, sms.json.contains("9123456780"));
        assertTrue(sms.json, sms.json.contains("500"));
        // The json is searched as text, so the order of its fields does not matter.
        assertTrue(sms.json, sms.json.contains("\"is_licensed_user\":true"));
    }

    /** The transactions tab of the home screen. */
    private static View transactionsTab(Activity home) {
        ((TabLayout) home.findViewById(R.id.tabLayoutListing)).getTabAt(1).select();
        // settle lets the tab switch attach the list fragment and load its rows.
        AppDriver.settle();
        // The list fragment is found by its type among the manager's fragments. If none is
        // attached, the test fails with a clear message.
        for (Fragment f : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (f instanceof TransactionListFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no transactions tab");
    }

    private static View row(View tab, int position) {
        RecyclerView list = tab.findViewById(R.id.rvModelListing);
        // Laid out at a fixed 480×4000, so the adapter binds holders for every position the tests
        // use. findViewHolderForAdapterPosition gives null for rows that are not bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int rows(View tab) {
        // Counts adapter items, the header row included.
        return ((RecyclerView) tab.findViewById(R.id.rvModelListing)).getAdapter().getItemCount();
    }

    private static void search(View tab, String text) {
        ((EditText) tab.findViewById(R.id.etSearchIcon)).setText(text);
        AppDriver.settle(); // the search waits for 500 ms of quiet typing
    }

    /** Saves a transaction the way TransactionViewModel.saveTransaction builds it. */
    private static void seed(String party, int type, double amount, int daysAgo) {
        // Saves through Transaction.save with the balance equal to the amount, as for a new entry.
        // The assert stops the test at the seed if the save fails.
        Transaction txn = new Transaction();
        txn.setPartyName(party);
        txn.setNote("");
        txn.setMemo("");
        txn.setPartyType(type);
        txn.setAmount(amount);
        txn.setBalance(amount);
        txn.setDate(daysAgo(daysAgo));
        assertEquals(StatusCode.ERROR_TXN_SAVE_SUCCESS, txn.save());
    }

    private static void seedSix() {
        // Credits (type 3) of 1000, 300 and 700, payments (type 0) of 400 and 100, and one type-2
        // entry of 50. They are dated one per day from 6 days ago to 1, so Meena's credit is the
        // oldest.
        seed("Meena", 3, 1000, 6);
        seed("Meena", 0, 400, 5);
        seed("Ravi", 3, 300, 4);
        seed("Ravi", 0, 100, 3);
        seed("Asha", 3, 700, 2);
        seed("Asha", 2, 50, 1);
    }

    @Test
    public void T9_listFilterAndSearchTransactions() throws Exception {
        seedSix();
        Activity home = home();
        View tab = transactionsTab(home);
        assertEquals(7, rows(tab)); // a header and six rows
        search(tab, "ravi");
        // "ravi" matches whatever the case: the header plus Ravi's two rows makes 3.
        assertEquals(3, rows(tab));
        search(tab, "");
        // The sort button opens a popup holding the filters, which Robolectric keeps as the latest
        // popup window.
        tab.findViewById(R.id.btnSort).performClick();
        ShadowLooper.idleMainLooper();
        PopupWindow filter = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((RadioButton) filter.getContentView().findViewById(R.id.btnCreditGiven)).setChecked(true);
        AppDriver.settle();
        // Credit Given keeps the three type-3 rows, Meena, Ravi and Asha, plus the header: 4.
        assertEquals(4, rows(tab));
    }

    @Test
    public void T10_viewATransactionWithItsStatus() throws Exception {
        seedSix();
        Activity home = home();
        // newest first: the last row is Meena's credit of 1000
        row(transactionsTab(home), 6).findViewById(R.id.lytTransaction).performClick();
        Activity view = AppDriver.follow(home);
        assertTrue(view instanceof EditTransactionActivity);
        // Meena's 1000 credit with 400 paid shows PARTIAL, a 600 balance and 400 received.
        assertTrue(text(view, R.id.tvPaymentStatus).endsWith(view.getString(AppConstants.TxnStatus.PARTIAL.getTextResId())));
        assertTrue(text(view, R.id.tvBalanceAmount), text(view, R.id.tvBalanceAmount).contains("600"));
        assertTrue(text(view, R.id.tvReceivedAmount), text(view, R.id.tvReceivedAmount).contains("400"));
    }

    @Test
    public void T11_paymentHistoryOfACredit() throws Exception {
        seedSix();
        home();
        Activity view = openTxn(Integer.parseInt(one("select min(txn_id) from kb_transactions"))); // Meena's credit
        AppDriver.click(view, R.id.tvShowHistory);
        AppDriver.settle();
        TxnHistoryBottomSheet sheet = (TxnHistoryBottomSheet) ((FragmentActivity) view).getSupportFragmentManager()
                .findFragmentByTag("PaymentHistoryFragment");
        RecyclerView rows = sheet.getView().findViewById(R.id.rvPartyList);
        // Laid out at a fixed size so the payment row's holder is bound before it is read.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        assertEquals(2, rows.getAdapter().getItemCount()); // a header and Meena's payment
        View payment = rows.findViewHolderForAdapterPosition(1).itemView;
        // startsWith leaves unchecked whatever the amount text shows after the number.
        assertTrue(((TextView) payment.findViewById(R.id.tvTxnLinkedAmount)).getText().toString().startsWith("400"));
    }

    @Test
    public void T12_T13_editThePaymentThenDeleteIt() throws Exception {
        Activity home = home();
        record(home, R.id.btnGiveCredit, "Meena", "1000");
        record(home, R.id.btnTakePayment, "Meena", "400");
        Activity edit = openTxn(txnId(0));
        AppDriver.click(edit, R.id.btnSave); // unlocks the fields
        // Three backspaces clear "400", and then 700 is typed in its place.
        keys(edit, "CCC700");
        save(edit);
        assertTrue(edit.isFinishing());
        assertEquals(700.0, num("select txn_amount from kb_transactions where txn_type=0"), 0.001);
        // The credit's balance becomes 1000 − 700 = 300.
        assertEquals(300.0, num("select txn_balance from kb_transactions where txn_type=3"), 0.001);

        Activity view = openTxn(txnId(0));
        // On this view screen, btnSaveAndNew is the button that asks to delete the transaction.
        AppDriver.click(view, R.id.btnSaveAndNew);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSetDefault).performClick(); // "Yes"
        AppDriver.settle();
        assertTrue(view.isFinishing());
        assertEquals("0", one("select count(*) from kb_transactions where txn_type=0"));
        // Deleting the payment brings the credit back to 1000, removes its link row and resets the
        // party total.
        assertEquals(1000.0, num("select txn_balance from kb_transactions where txn_type=3"), 0.001);
        assertEquals("0", one("select count(*) from kb_txn_links"));
        assertEquals(1000.0, num("select amount from kb_names"), 0.001);
    }

    @Test
    public void T14_shareATransactionFromTheList() throws Exception {
        seedSix();
        Activity home = home();
        // Share is tapped on the last row, which is Meena's 1000 credit.
        row(transactionsTab(home), 6).findViewById(R.id.ivTxnShare).performClick();
        AppDriver.waitFor(() -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
        Intent share = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(ReminderMessageActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(1, share.getIntExtra("_extra_reminder_type", 0));
        in.android.vcredit.db.model.Transaction txn = share.getParcelableExtra("_extra_transaction_reminder_model");
        assertEquals(1000.0, txn.getAmount(), 0.001);
        // The intent carries the transaction, reminder type 1 and the party's balance of 1000 −
        // 400 = 600.
        assertEquals(600.0, share.getDoubleExtra("_extra_party_balance", 0), 0.001);
        // The reminder screen opens with these extras and does not finish at once.
        Activity reminder = Robolectric.buildActivity(ReminderMessageActivity.class, share).setup().get();
        assertFalse(reminder.isFinishing());
    }

    /** A credit of 1000 at 1% a day, due at once, dated the given days back. */
    static void seedCreditWithInterest(String party, int daysAgo) {
        // Like seed for type 3, but it also sets the interest fields that the rules_ tests read
        // back.
        Transaction txn = new Transaction();
        txn.setPartyName(party);
        txn.setNote("");
        txn.setMemo("");
        txn.setPartyType(3);
        txn.setAmount(1000);
        txn.setBalance(1000);
        txn.setDate(daysAgo(daysAgo));
        txn.setInterestDue(1);  // txn_interest_rate_new
        txn.setDueDay(AppConstants.DurationUnit.Day.getId()); // txn_interest_time_period
        txn.setStartDay(0);     // txn_interest_charge_after_factor
        txn.setInterval(AppConstants.DurationUnit.Day.getId()); // txn_interest_charge_after_period
        assertEquals(StatusCode.ERROR_TXN_SAVE_SUCCESS, txn.save());
    }

    @Test
    public void rules_interestOnAnOverdueCreditAsTheViewShowsIt() throws Exception {
        seedCreditWithInterest("Meena", 10);
        home();
        // Loaded through the db model, so the static Transaction rules can be applied to it.
        in.android.vcredit.db.model.Transaction credit = in.android.vcredit.db.model.Transaction.findById(txnId(3));
        assertTrue(Transaction.isOverdue(credit));
        assertEquals(10L, Transaction.daysOverdue(credit));
        assertEquals(100.0, Transaction.computeInterestNow(credit).first, 0.001); // 1000 x 10 days x 1%
        assertEquals(AppConstants.TxnStatus.OVERDUE, Transaction.computeStatus(credit));
        Activity view = openTxn(credit.getId());
        assertTrue(text(view, R.id.tvPaymentStatus).endsWith(view.getString(AppConstants.TxnStatus.OVERDUE.getTextResId())));
        assertTrue(text(view, R.id.tvPendingInterest), text(view, R.id.tvPendingInterest).contains("100"));

        // Yearly and monthly rates become daily ones (/365, /30); the grace days in status are not charged.
        credit.setInterestRate(12);
        credit.setInterestTimePeriod(AppConstants.DurationUnit.Year.getId());
        // Setting the status to 10 marks 10 grace days, and those days are left out of the charge
        // below.
        credit.setStatus(10);
        Calendar day = Calendar.getInstance();
        day.setTime(credit.getDate());
        day.add(Calendar.DATE, 40);
        // 40 days less the 10 grace days leaves 30 charged: 1000 × 12% / 365 × 30 = 9.86.
        assertEquals(9.86, Transaction.computeInterest(credit, day.getTime()).first, 0.001);
        credit.setInterestTimePeriod(AppConstants.DurationUnit.Month.getId());
        // Monthly: 1000 × 12% / 30 × 30 = 120.
        assertEquals(120.0, Transaction.computeInterest(credit, day.getTime()).first, 0.001);
    }

    @Test
    public void rules_paymentPaysOverdueInterestBeforePrincipal() throws Exception {
        seedCreditWithInterest("Meena", 10);
        // A 300 payment made today, against 100 of interest due: 10 days at 1% of 1000.
        seed("Meena", 0, 300, 0);
        int credit = txnId(3);
        // 100 goes to interest first and 200 to principal, so the credit's balance is 1000 − 200 =
        // 800.
        assertEquals(800.0, num("select txn_balance from kb_transactions where txn_id=?", String.valueOf(credit)), 0.001);
        assertEquals(100.0, num("select txn_interest_paid from kb_transactions where txn_id=?", String.valueOf(credit)), 0.001);
        // the grace: the next charge counts only the days after these 10
        assertEquals("10", one("select txn_no_of_installment_paid from kb_transactions where txn_id=?", String.valueOf(credit)));
        assertEquals(200.0, num("select txn_links_amount from kb_txn_links"), 0.001);
        assertEquals(100.0, num("select txn_links_interest from kb_txn_links"), 0.001);
        // The link splits the 300 into 200 of principal and 100 of interest, which uses up the
        // whole payment.
        assertEquals(0.0, num("select txn_balance from kb_transactions where txn_type=0"), 0.001);
    }

    @Test
    public void rules_aFeeCarriedFromAnEarlierPaymentCountsAsInterestPaid() throws Exception {
        seedCreditWithInterest("Meena", 10);
        seed("Meena", 0, 30, 5); // 50 interest due then: 30 paid, 20 carried as a fee
        seed("Meena", 0, 100, 0); // the fee of 20, then the 50 of the last 5 days, then 30 principal
        int credit = txnId(3);
        // Interest paid adds up to 30 + 20 + 50 = 100. The principal is 1000 − 30 = 970.
        assertEquals(100.0, num("select txn_interest_paid from kb_transactions where txn_id=?", String.valueOf(credit)), 0.001);
        assertEquals(970.0, num("select txn_balance from kb_transactions where txn_id=?", String.valueOf(credit)), 0.001);
    }

    @Test
    public void rules_anUpgradeFromVersion10KeepsEachCreditsInterestTerms() throws Exception {
        seedCreditWithInterest("Meena", 10);
        // Rolls the data back to version 10, so launching home runs the upgrade over the stored
        // credit.
        DataCoreTest.asLeftByVersion(10);
        home();
        // The upgrade carries the rate of 1 into txn_interest_rate_new and keeps the day period.
        assertEquals(1.0, num("select txn_interest_rate_new from kb_transactions"), 0.001);
        assertEquals(String.valueOf(AppConstants.DurationUnit.Day.getId()),
                one("select txn_interest_charge_after_period from kb_transactions"));
    }

    @Test
    public void rules_earlierPaymentIsAllocatedToALaterCredit() throws Exception {
        seed("Ravi", 0, 300, 3);
        seed("Ravi", 3, 1000, 0);
        // A payment saved before any credit is allocated to the later credit: 1000 − 300 = 700.
        // The payment's own balance drops to 0.
        assertEquals(700.0, num("select txn_balance from kb_transactions where txn_type=3"), 0.001);
        assertEquals(300.0, num("select txn_received from kb_transactions where txn_type=3"), 0.001);
        assertEquals(0.0, num("select txn_balance from kb_transactions where txn_type=0"), 0.001);
        assertEquals(300.0, num("select txn_links_amount from kb_txn_links"), 0.001);
    }

    @Test
    public void rules_deletingAPaymentGivesTheCreditBackWhatItPaidOnce() throws Exception {
        seed("Ravi", 0, 300, 3);
        seed("Ravi", 3, 1000, 5); // an earlier credit entered later: the payment is allocated to it
        assertEquals(700.0, num("select txn_balance from kb_transactions where txn_type=3"), 0.001);
        home();
        Activity view = openTxn(txnId(0));
        AppDriver.click(view, R.id.btnSaveAndNew);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSetDefault).performClick(); // "Yes"
        AppDriver.settle();
        // Deleting the payment gives back exactly the 300 it paid, once: the balance returns to
        // 1000 and not 1300.
        assertEquals(1000.0, num("select txn_balance from kb_transactions where txn_type=3"), 0.001);
    }

    @Test
    public void rules_formErrorsKeepTheFormOpenAndSaveNothing() throws Exception {
        Activity home = home();
        // With an empty party name, the save is refused and the error shows on the party field.
        Activity add = open(home, R.id.btnGiveCredit, "");
        keys(add, "100");
        save(add);
        assertFalse(add.isFinishing());
        assertNotNull(((TextInputLayout) add.findViewById(R.id.tilPartyName)).getError());

        ((EditText) add.findViewById(R.id.etPartyName)).setText("Kiran");
        ((EditText) add.findViewById(R.id.etPhoneNumber)).setText("12345");
        // Five digits fail the Indian mobile number check.
        save(add);
        assertEquals(StatusCode.ERROR_PHONE_NUMBER_INVALID_INDIAN_NUMBER.getMessage(),
                String.valueOf(((TextInputLayout) add.findViewById(R.id.tilPhoneNumber)).getError()));

        ((EditText) add.findViewById(R.id.etPhoneNumber)).setText("");
        // The ten zeros follow the 100 already typed, giving 1,000,000,000,000. That is past the
        // amount limit, so the error shows while typing, before any save.
        keys(add, "0000000000");
        assertEquals(StatusCode.ERROR_TRANSACTION_AMOUNT_MAX_LIMIT.getMessage(),
                String.valueOf(((TextInputLayout) add.findViewById(R.id.tilMathematicalExpression)).getError()));
        save(add);
        assertFalse(add.isFinishing());
        // Nothing was saved in any of the three attempts, not even the party Kiran.
        assertEquals("0", one("select count(*) from kb_transactions"));
        assertEquals("0", one("select count(*) from kb_names"));
    }
}
