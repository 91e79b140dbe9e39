/*
 * Drives the app's party features end to end under Robolectric, mostly by tapping real screens
 * from the home activity and then checking both the SQLite rows and what the views display. The
 * private helpers form the navigation chain: home() signs in and launches MainActivity, openLedger
 * taps a party's card in the laid-out list, and openEdit and moreOption go one step further from
 * the ledger, each following the activity the previous screen started. Parties and transactions
 * are seeded directly through the model and DataCoreTest before the UI opens, so the screens load
 * them on creation. Two nested read-only content providers answer the contacts and media queries
 * the screens make, fed from static fields that a test fills before it registers them. The looper
 * is paused, so most steps are followed by AppDriver.settle() before any state is read.
 */
package in.android.vcredit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import in.android.vcredit.a.Party;
import in.android.vcredit.ui.MainActivity;
import in.android.vcredit.ui.party.AddPartyTabActivity;
import in.android.vcredit.ui.party.d.AddPartyFragment;
import in.android.vcredit.ui.party.importcontact.ImportPhonebookFragment;
import in.android.vcredit.ui.party.editMobileNumber.AddMobileNumberActivity;
import in.android.vcredit.ui.party.editParty.EditPartyActivity;
import in.android.vcredit.ui.party.list.PartyListFragment;
import in.android.vcredit.ui.party.partyDetails.PartyTransactionDetailActivity;
import in.android.vcredit.ui.setting.SettingActivity;
import in.android.vcredit.ui.transaction.addTransaction.AddTransactionActivity;
import in.android.vcredit.util.StatusCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Parties (jobs P1-P17), each driven from the app's start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PartyJobsTest {

    @Before
    public void setUp() {
        // Several tests count rows from zero (P4 expects exactly 2 parties,
        // addPartyFormRefusesAUsedNameAndABadNumber exactly 1), so each test begins from a fresh
        // install.
        AppDriver.freshInstall();
        // Robolectric keeps statics across tests: drop the form pages' shared instances, which a
        // real run destroys with their activity.
        ReflectionHelpers.setStaticField(AddPartyFragment.class, "instance", null);
        ReflectionHelpers.setStaticField(ImportPhonebookFragment.class, "instance", null);
    }

    // ---- helpers --------------------------------------------------------------------------

    private static MainActivity home() throws Exception {
        // Sign-in comes before launch so that the launched activity is the home screen; the cast
        // below fails the test if launch lands anywhere else.
        AppDriver.signIn("9876543210");
        Activity a = AppDriver.launch();
        AppDriver.settle();
        return (MainActivity) a;
    }

    private static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    /**
     * Seeds a party through the model rather than a form, so the UI is not involved in setup. An
     * empty phone string gives a party with no number, which P13 and mobileNumberMustBeValid rely
     * on. Returns the id that AppDriver looks up by name, so names must be unique within a test.
     */
    private static int party(String name, String phone) {
        Party p = new Party();
        p.setName(name);
        p.setMobile(phone);
        p.save();
        return AppDriver.partyId(name);
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Linear scan of the activity's attached fragments; the first instance of the type wins.
        // Throwing instead of returning null makes a missing page fail with its class name rather
        // than a later NullPointerException.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView laidOut(View root, int id) {
        RecyclerView rv = root.findViewById(id);
        // A RecyclerView creates and binds child views only during layout, so the list is measured
        // at an exact 1080 by 6000 pixels and laid out. That viewport is tall enough for the few
        // rows these tests create to all become children, which the loops over getChildCount()
        // depend on.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        return rv;
    }

    /**
     * Returns names in on-screen order, which P6 and P7 compare against exact lists. Children
     * without a tvPartyName view are skipped, so other row types in the list do not add entries.
     */
    private static List<String> shownParties(MainActivity home) {
        RecyclerView rv = laidOut(fragment(home, PartyListFragment.class).getView(), R.id.rvModelListing);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView name = rv.getChildAt(i).findViewById(R.id.tvPartyName);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /**
     * Sets text directly without key events; TextView.setText still notifies text watchers, so
     * validation and search listeners react as if the user had typed.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The amount a view shows, whatever its currency sign and grouping. */
    private static double amount(Activity activity, int id) {
        // Keeps only digits and dots, so a shown "₹ 1,200.50" becomes "1200.50" and parses to
        // 1200.5. A minus sign is stripped too, and text with no digits at all makes parseDouble
        // throw.
        return Double.parseDouble(text(activity, id).replaceAll("[^0-9.]", ""));
    }

    /** The party list's (hidden, unwired) btnAddCustomer: its click handler opens the add form. */
    private static AddPartyTabActivity openAddPartyForm(MainActivity home) {
        PartyListFragment list = fragment(home, PartyListFragment.class);
        // Invokes the fragment's onClick with the button view directly, because the hidden button
        // cannot be tapped; the list fragment must already be attached to the home activity.
        list.onClick(list.getView().findViewById(R.id.btnAddCustomer));
        // Picks up the activity that the click asked home to start; the cast on return fails if
        // anything other than the add form opened.
        Activity add = AppDriver.follow(home);
        AppDriver.settle();
        return (AddPartyTabActivity) add;
    }

    /** Home → list row → the party's ledger. */
    private static PartyTransactionDetailActivity openLedger(MainActivity home, String name) {
        // Lays out the list first so the party rows exist as children to search.
        RecyclerView rv = laidOut(fragment(home, PartyListFragment.class).getView(), R.id.rvModelListing);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.tvPartyName);
            // contentEquals compares the whole shown name exactly, so a prefix or a different case
            // does not match.
            if (tv != null && name.contentEquals(tv.getText())) {
                // The tap goes to the card view inside the row, where the list's click handler
                // sits, rather than to the row's root.
                rv.getChildAt(i).findViewById(R.id.clPartyCard).performClick();
                Activity ledger = AppDriver.follow(home);
                AppDriver.settle();
                return (PartyTransactionDetailActivity) ledger;
            }
        }
        // Reached only if no bound row shows the name, such as when the list did not load the
        // party.
        throw new AssertionError(name + " not listed");
    }

    /** Ledger ⋮ → one of the popup's options. */
    private static void moreOption(PartyTransactionDetailActivity ledger, int optionId) {
        // The ⋮ click must open the popup first: the options are read from the latest popup window
        // recorded for the application, so an earlier popup would be found if this one failed to
        // show.
        AppDriver.click(ledger, R.id.ivMore);
        View options = shadowOf(app()).getLatestPopupWindow().getContentView();
        options.findViewById(optionId).performClick();
        AppDriver.settle();
    }

    private static EditPartyActivity openEdit(PartyTransactionDetailActivity ledger) {
        // Tapping the party name in the ledger's toolbar is the route to the edit screen.
        AppDriver.click(ledger, R.id.tvToolbarText);
        Activity edit = AppDriver.follow(ledger);
        AppDriver.settle();
        return (EditPartyActivity) edit;
    }

    /** A test provider that only answers queries. */
    abstract static class ReadOnlyProvider extends ContentProvider {
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A phone book with the rows ContactLoader reads (Phone and Email data). */
    public static class PhoneBook extends ReadOnlyProvider {
        /**
         * Static so a test can fill the rows before the provider is created; each row must match
         * the column count query() builds, three values for phones and two for emails. Two rows
         * sharing a contact_id describe one contact with two numbers.
         */
        static final List<Object[]> PHONES = new ArrayList<>();
        static final List<Object[]> EMAILS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A prefix test on the URI string, so an Email URI with a path or filter appended
            // still gets the email columns.
            boolean email = uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString());
            MatrixCursor c = new MatrixCursor(email
                    ? new String[]{"contact_id", "data1"}
                    : new String[]{"contact_id", "display_name", "data1"});
            for (Object[] row : email ? EMAILS : PHONES) {
                c.addRow(row);
            }
            return c;
        }

    }

    /**
     * Clears both lists before adding the phone rows, so any email rows must be added after this
     * call, as P4 and importUpdatesTheNumberOfAPartyAlreadySaved do.
     */
    private static void phoneBook(Object[]... phones) {
        PhoneBook.PHONES.clear();
        PhoneBook.EMAILS.clear();
        PhoneBook.PHONES.addAll(Arrays.asList(phones));
        // Registers the provider under the contacts authority and grants READ_CONTACTS so the
        // app's contact queries go through instead of asking for permission.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /**
     * Tests compare the returned value as text, so counts read as "1" or "0" and a real column
     * reads as "2.0".
     */
    private static String one(String sql, String... args) {
        return DataCoreTest.one(sql, args);
    }

    // ---- jobs -----------------------------------------------------------------------------

    @Test
    public void P1_addPartyWithTheForm() throws Exception {
        // Saving from the add form must write kb_names, close the form and make the party show on
        // a freshly launched home list.
        MainActivity home = home();
        AddPartyTabActivity add = openAddPartyForm(home);
        type(add, R.id.etPartyName, "Ravi Kumar");
        type(add, R.id.etPhoneNumber, "9812345678");
        AppDriver.click(add, R.id.btnSave);
        assertEquals("9812345678", one("select phone_number from kb_names where full_name=?", "Ravi Kumar"));
        assertTrue(add.isFinishing());
        // A second launch gives a new home activity that loads the list with the saved party.
        assertEquals(Arrays.asList("Ravi Kumar"), shownParties((MainActivity) AppDriver.launch()));
    }

    @Test
    public void P2_addPartyFromTheHomeButtonWithAmountZero() throws Exception {
        // The home screen's add-party button opens the transaction screen, not the party form;
        // saving there with no amount still creates the party but no transaction row.
        MainActivity home = home();
        AppDriver.click(home, R.id.btnAddParty);
        Activity add = AppDriver.follow(home);
        assertTrue(add instanceof AddTransactionActivity);
        type(add, R.id.etPartyName, "Sunil");
        type(add, R.id.etPhoneNumber, "9811111111");
        AppDriver.click(add, R.id.btnSave);
        AppDriver.settle();
        assertEquals("9811111111", one("select phone_number from kb_names where full_name=?", "Sunil"));
        assertEquals("0", one("select count(*) from kb_transactions"));
    }

    @Test
    public void P3_autocompleteTheNameFromThePhonebook() throws Exception {
        // Contact 1 has a single number; contact 2 appears twice with different numbers, which
        // later brings up the number chooser.
        phoneBook(new Object[]{1L, "Asha Verma", "98765 11111"},
                new Object[]{2L, "Bala", "98765 22222"}, new Object[]{2L, "Bala", "98765 33333"});
        AddPartyTabActivity add = openAddPartyForm(home());
        pickSuggestion(add, "As", "Asha Verma");
        // The phone book's "98765 11111" lands in the field as "9876511111": the space is removed
        // when the suggestion is applied.
        assertEquals("9876511111", text(add, R.id.etPhoneNumber));
        // Save-and-new stores the party and keeps the form open with an empty name field, ready
        // for the next entry.
        AppDriver.click(add, R.id.btnSaveAndNew);
        assertEquals("9876511111", one("select phone_number from kb_names where full_name=?", "Asha Verma"));
        assertEquals("", text(add, R.id.etPartyName));

        // A contact with several numbers: the user picks one from the chooser.
        pickSuggestion(add, "Ba", "Bala");
        // Item 1 is the contact's second number, so the field ends up with "9876533333".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppDriver.settle();
        assertEquals("9876533333", text(add, R.id.etPhoneNumber));
    }

    /** Types a prefix into the name field, then picks the one suggestion the drop-down offers. */
    private static void pickSuggestion(Activity add, String prefix, String suggestion) {
        AutoCompleteTextView name = add.findViewById(R.id.etPartyName);
        name.setText(prefix);
        AppDriver.settle();
        // Exactly one suggestion is expected, even for the contact with two phone rows, so the
        // suggestions hold one entry per contact name.
        assertEquals(1, name.getAdapter().getCount());
        assertEquals(suggestion, name.getAdapter().getItem(0));
        // The drop-down's pick: the field takes the suggestion's text, then the item listener runs.
        ListView dropDown = new ListView(add);
        dropDown.setAdapter((ListAdapter) name.getAdapter());
        // The text is set before the listener runs, matching the order of a real drop-down pick,
        // since the listener may read the field.
        name.setText(suggestion);
        name.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        AppDriver.settle();
    }

    @Test
    public void P4_importPartiesFromThePhonebook() throws Exception {
        // The stored number for "+91 98765-22222" is expected to be "919876522222": the plus,
        // space and dash are dropped and the country digits stay. The email row joins on
        // contact_id 2.
        phoneBook(new Object[]{1L, "Asha Verma", "98765 11111"}, new Object[]{2L, "Bala", "+91 98765-22222"});
        PhoneBook.EMAILS.add(new Object[]{2L, "bala@example.com"});
        MainActivity home = home();
        AppDriver.click(home, R.id.tvSettingLabel);
        Activity settings = AppDriver.follow(home);
        assertTrue(settings instanceof SettingActivity);
        // The settings list is laid out once so btnShowMore exists to click, then laid out again
        // to bind the rows that button reveals.
        laidOut(settings.getWindow().getDecorView(), R.id.rvSettingList);
        AppDriver.click(settings, R.id.btnShowMore);
        RecyclerView rows = laidOut(settings.getWindow().getDecorView(), R.id.rvSettingList);
        String label = settings.getString(R.string.setting_import_contacts);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = rows.getChildAt(i).findViewById(R.id.tvSettingName);
            // Case-insensitive, so a row whose shown text differs in case from the string resource
            // still matches; if no row matches, nothing is clicked and the follow below fails.
            if (row != null && row.getText().toString().equalsIgnoreCase(label)) {
                rows.getChildAt(i).findViewById(R.id.cvSettingCard).performClick();
            }
        }
        Activity importer = AppDriver.follow(settings);
        assertTrue(importer instanceof AddPartyTabActivity);
        AppDriver.settle();
        // Select-all then import must add both contacts as parties and close the importer.
        AppDriver.click(importer, R.id.chkSelectAllContact);
        AppDriver.click(importer, R.id.btnImportContact);
        AppDriver.settle();
        assertEquals("2", one("select count(*) from kb_names"));
        assertEquals("919876522222", one("select phone_number from kb_names where full_name=?", "Bala"));
        assertEquals("bala@example.com", one("select email from kb_names where full_name=?", "Bala"));
        assertTrue(importer.isFinishing());
    }

    @Test
    public void P5_listParties() throws Exception {
        party("Anil", "9800000001");
        party("Bhavna", "9800000002");
        // One party has a transaction and one has none; both must be listed, and containsAll
        // leaves their order unchecked.
        DataCoreTest.record("Bhavna", 3, 500, DataCoreTest.daysAgo(1));
        List<String> shown = shownParties(home());
        assertEquals(2, shown.size());
        assertTrue(shown.containsAll(Arrays.asList("Anil", "Bhavna")));
    }

    @Test
    public void P6_searchAndSortParties() throws Exception {
        for (String name : new String[]{"Zoya", "Mohan", "Ravi", "Rahul", "Kiran", "Deepa"}) {
            // Parties with an empty phone are enough here; only names matter for search and sort.
            party(name, "");
        }
        DataCoreTest.record("Zoya", 3, 100, DataCoreTest.daysAgo(1)); // latest first until sorted by name
        MainActivity home = home();
        View listView = fragment(home, PartyListFragment.class).getView();
        assertEquals(View.VISIBLE, listView.findViewById(R.id.lytSearchFilterSort).getVisibility());
        ((EditText) listView.findViewById(R.id.etSearchIcon)).setText("an");
        AppDriver.settle();
        List<String> found = shownParties(home);
        assertEquals(2, found.size());
        assertTrue(found.containsAll(Arrays.asList("Mohan", "Kiran")));

        ((EditText) listView.findViewById(R.id.etSearchIcon)).setText("");
        AppDriver.settle();
        // With the search cleared, the only party that has a transaction comes first.
        assertEquals("Zoya", shownParties(home).get(0));
        listView.findViewById(R.id.btnSort).performClick();
        // The sort button opens a popup; choosing sort by name orders the list from A to Z.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.btnSortByName).performClick();
        AppDriver.settle();
        assertEquals(Arrays.asList("Deepa", "Kiran", "Mohan", "Rahul", "Ravi", "Zoya"), shownParties(home));
    }

    @Test
    public void P7_tapTheReceivableCardToSortByIt() throws Exception {
        party("Owes Us", "");
        party("We Owe", "");
        // One party has a single type 1 record of 300; the other has two type 3 records totalling
        // 700 + 100 = 800.
        DataCoreTest.record("We Owe", 1, 300, DataCoreTest.daysAgo(1));
        DataCoreTest.record("Owes Us", 3, 700, DataCoreTest.daysAgo(3));
        DataCoreTest.record("Owes Us", 3, 100, DataCoreTest.daysAgo(2));
        MainActivity home = home();
        // The receivable card puts the party with the type 3 records first; the payable card below
        // reverses the order.
        AppDriver.click(home, R.id.cvReceivable);
        AppDriver.settle();
        assertEquals(Arrays.asList("Owes Us", "We Owe"), shownParties(home));
        AppDriver.click(home, R.id.cvPayable);
        AppDriver.settle();
        assertEquals(Arrays.asList("We Owe", "Owes Us"), shownParties(home));
    }

    @Test
    public void P8_viewAPartysLedger() throws Exception {
        party("Meena", "9800000003");
        // A type 3 record of 1000 then a type 0 record of 400 leave 1000 - 400 = 600, which the
        // ledger must show as to receive.
        DataCoreTest.record("Meena", 3, 1000, DataCoreTest.daysAgo(2));
        DataCoreTest.record("Meena", 0, 400, DataCoreTest.daysAgo(1));
        PartyTransactionDetailActivity ledger = openLedger(home(), "Meena");
        assertEquals("Meena", text(ledger, R.id.tvToolbarText));
        assertEquals(ledger.getString(R.string.label_to_receive), text(ledger, R.id.tvLabel));
        assertEquals(600.0, amount(ledger, R.id.tvAmount), 0.001);
        // The ledger's rows are laid out so both transactions are bound and can be counted by view
        // type.
        RecyclerView rows = laidOut(ledger.getWindow().getDecorView(), R.id.rvModelListing);
        int shown = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown += rows.getChildViewHolder(rows.getChildAt(i)).getItemViewType() == 1 ? 1 : 0; // 2 is the header
        }
        assertEquals(2, shown);
    }

    @Test
    public void P9_editAParty() throws Exception {
        party("Meena", "9800000003");
        PartyTransactionDetailActivity ledger = openLedger(home(), "Meena");
        EditPartyActivity edit = openEdit(ledger);
        assertEquals("Meena", text(edit, R.id.etPartyName));
        type(edit, R.id.etPartyName, "Meena Devi");
        type(edit, R.id.etPhoneNumber, "9800000004");
        type(edit, R.id.etEmail, "meena@example.com");
        AppDriver.click(edit, R.id.btnSave);
        // The SQL joins two columns with '|' so one read checks both the new phone and the email.
        assertEquals("9800000004|meena@example.com", one(
                "select phone_number || '|' || email from kb_names where full_name=?", "Meena Devi"));
        assertTrue(edit.isFinishing());
        // The edit screen returns a flag telling the ledger to reload the party.
        assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("_extra_update_party_details", false));
        // Robolectric does not hand results back between activities on its own, so the edit's
        // result is delivered to the ledger here; the toolbar must then show the new name.
        shadowOf(ledger).receiveResult(edit.getIntent(), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        AppDriver.settle();
        assertEquals("Meena Devi", text(ledger, R.id.tvToolbarText));
    }

    @Test
    public void P10_setThePartyPhotoFromTheGallery() throws Exception {
        party("Meena", "9800000003");
        PartyTransactionDetailActivity ledger = openLedger(home(), "Meena");
        EditPartyActivity edit = openEdit(ledger);
        // All three permissions are granted so tapping the image goes straight to the source
        // chooser with no permission prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        AppDriver.click(edit, R.id.ivAddImage);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvGallery).performClick();
        // Choosing the gallery starts a pick intent, which the test then answers itself.
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A real 40 by 30 PNG is written to the cache so the app has an actual image file to read
        // when it loads the picked picture.
        File photo = new File(app().getCacheDir(), "meena.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // PATH is set before the provider is registered under the media authority, so the content
        // URI in the result resolves to this file.
        Gallery.PATH = photo.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        AppDriver.click(edit, R.id.btnSave);
        // Saving stores an image id on the party, and that id must have exactly one row in
        // kb_images.
        String imageId = one("select name_profile_pic_id from kb_names where full_name=?", "Meena");
        assertEquals("1", one("select count(*) from kb_images where image_id=?", imageId));

        // The picture's zoom dialog removes it.
        edit = openEdit(ledger);
        AppDriver.click(edit, R.id.ivPartyPic);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppDriver.settle();
        AppDriver.click(edit, R.id.btnSave);
        assertNull(one("select name_profile_pic_id from kb_names where full_name=?", "Meena"));
    }

    @Test
    public void P11_perPartyInterest() throws Exception {
        party("Meena", "9800000003");
        EditPartyActivity edit = openEdit(openLedger(home(), "Meena"));
        // Turning interest on and opening the term selector leads to the add-new form, where rate
        // 2 and charge-after 30 are entered.
        AppDriver.click(edit, R.id.switchEnableInterest);
        AppDriver.click(edit, R.id.tvSelectedInterestTerm);
        AppDriver.click(edit, R.id.tvAddNew);
        type(edit, R.id.etInterestRate, "2");
        type(edit, R.id.etInterestAfterChargeFactor, "30");
        AppDriver.click(edit, R.id.btnConfirm);
        // Confirming must store the new term in kb_interest_terms before the party is saved.
        assertEquals("1", one("select count(*) from kb_interest_terms where it_interest_rate_new=2 and it_interest_charge_after_factor=30"));
        AppDriver.click(edit, R.id.btnSave);
        // After saving, the party row carries the enable flag 1, the rate read back as "2.0" and
        // the charge-after factor as "30".
        assertEquals("1|2.0|30", one("select name_is_interest_enable || '|' || name_interest_rate_new || '|' "
                + "|| name_interest_charge_after_factor from kb_names where full_name=?", "Meena"));
    }

    @Test
    public void P12_deleteAParty() throws Exception {
        party("Meena", "9800000003");
        party("Anil", "9800000001");
        DataCoreTest.record("Meena", 3, 1000, DataCoreTest.daysAgo(2));
        DataCoreTest.record("Meena", 0, 400, DataCoreTest.daysAgo(1));
        String id = String.valueOf(AppDriver.partyId("Meena"));
        // Before deleting, the party has one row in kb_txn_links, so the checks after the delete
        // show those rows being removed.
        assertEquals("1", one("select count(*) from kb_txn_links where txn_links_party_id=?", id));
        EditPartyActivity edit = openEdit(openLedger(home(), "Meena"));
        // On the edit screen the cancel button starts the delete; the confirm dialog's
        // btnSetDefault view is what confirms it.
        AppDriver.click(edit, R.id.btnCancel);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnSetDefault).performClick();
        // The party row, its transactions and its links must all be gone once the delete is
        // confirmed.
        assertNull(one("select name_id from kb_names where name_id=?", id));
        assertEquals("0", one("select count(*) from kb_transactions where txn_name_id=?", id));
        assertEquals("0", one("select count(*) from kb_txn_links where txn_links_party_id=?", id));
        // After the delete the edit screen starts the home screen, whose list must hold only the
        // remaining party.
        Activity back = AppDriver.follow(edit);
        assertTrue(back instanceof MainActivity);
        assertEquals(Arrays.asList("Anil"), shownParties((MainActivity) back));
    }

    @Test
    public void P13_addAPartysMobileNumber() throws Exception {
        // The party has no number, so the call option must first ask for one.
        party("Meena", "");
        // CALL_PHONE is granted so the call after the number is saved dials without a permission
        // request.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        PartyTransactionDetailActivity ledger = openLedger(home(), "Meena");
        moreOption(ledger, R.id.btnPhoneCall);
        Activity ask = AppDriver.follow(ledger);
        assertTrue(ask instanceof AddMobileNumberActivity);
        type(ask, R.id.etPhoneNumber, "9800000005");
        AppDriver.click(ask, R.id.btnOkay);
        assertEquals("9800000005", one("select phone_number from kb_names where full_name=?", "Meena"));
        // The result carries a flag saying the number was saved, which the ledger uses to pick up
        // the new number.
        assertTrue(shadowOf(ask).getResultIntent().getBooleanExtra("extra_is_phone_number_saved", false));
        AppDriver.settle();
        assertTrue(ask.isFinishing());
        // Back on the ledger, the call option now dials the saved number.
        shadowOf(ledger).receiveResult(ask.getIntent(), Activity.RESULT_OK, shadowOf(ask).getResultIntent());
        moreOption(ledger, R.id.btnPhoneCall);
        assertEquals("tel:9800000005", shadowOf(ledger).getNextStartedActivity().getDataString());
    }

    @Test
    public void P14_callTheParty() throws Exception {
        party("Meena", "9800000003");
        // With CALL_PHONE already granted, the call option must start ACTION_CALL at once with the
        // party's stored number.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        PartyTransactionDetailActivity ledger = openLedger(home(), "Meena");
        moreOption(ledger, R.id.btnPhoneCall);
        Intent call = shadowOf(ledger).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9800000003", call.getDataString());
    }

    @Test
    public void P15_chatWithThePartyOnWhatsApp() throws Exception {
        party("Meena", "9800000003");
        // The package and its conversation activity are registered with a VIEW filter for https,
        // so the package manager can resolve the chat intent as installed.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app().getPackageManager()).installPackage(whatsApp);
        ComponentName chat = new ComponentName("com.whatsapp", "com.whatsapp.Conversation");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(chat, filter);
        PartyTransactionDetailActivity ledger = openLedger(home(), "Meena");
        moreOption(ledger, R.id.btnChatOnWhatsApp);
        Intent open = shadowOf(ledger).getNextStartedActivity();
        assertEquals("com.whatsapp", open.getPackage());
        // The intent is limited to the WhatsApp package, and its https send address carries the
        // number with 91 placed in front and the text Hi.
        assertEquals("https://api.whatsapp.com/send?phone=919800000003&text=Hi", open.getDataString());
    }

    @Test
    public void P16_settleTheBalanceFully() throws Exception {
        party("Meena", "9800000003");
        // A single type 3 record of 750 leaves a balance for settling.
        DataCoreTest.record("Meena", 3, 750, DataCoreTest.daysAgo(2));
        PartyTransactionDetailActivity ledger = openLedger(home(), "Meena");
        moreOption(ledger, R.id.btnSettleFully);
        Activity settle = AppDriver.follow(ledger);
        assertTrue(settle instanceof AddTransactionActivity);
        // The settle screen is opened with transaction type 0 and the party's balance of 750 as
        // extras, and shows 750 in the amount field.
        assertEquals(0, settle.getIntent().getIntExtra("_extra_txn_type", -1));
        assertEquals(750.0, settle.getIntent().getDoubleExtra("_extra_party_balance", 0), 0.001);
        assertEquals(750.0, amount(settle, R.id.tvAmount), 0.001);
        // The amount, party and date fields are locked and the note is filled with the settlement
        // text, so only saving is left to the user.
        assertFalse(settle.findViewById(R.id.tilMathematicalExpression).isEnabled());
        assertFalse(settle.findViewById(R.id.tilPartyName).isEnabled());
        assertFalse(settle.findViewById(R.id.etDate).isEnabled());
        assertEquals(settle.getString(R.string.settlement_of_account), text(settle, R.id.etNote));
    }

    @Test
    public void P17_homeCardsShowTheTotals() throws Exception {
        party("Owes Us", "");
        party("We Owe", "");
        // Owes Us has 1000 from sixty days ago and 200 from two days ago; We Owe has 300.
        DataCoreTest.record("Owes Us", 3, 1000, DataCoreTest.daysAgo(60));
        DataCoreTest.record("Owes Us", 3, 200, DataCoreTest.daysAgo(2));
        DataCoreTest.record("We Owe", 1, 300, DataCoreTest.daysAgo(1));
        // The 1000 is overdue at 24 % a month: home adds its interest to the balances, as the ledger does.
        DataCoreTest.db().execSQL("update kb_transactions set txn_interest_rate_new=24, txn_interest_time_period=1 where txn_amount=1000");
        MainActivity home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.cvReceivable).getVisibility());
        // The receivable card's amount is read before leaving home, then compared with the ledger
        // total, which must exceed 1200 because interest is added to it.
        double receivable = amount(home, R.id.tvReceivableAmount);
        assertEquals(300.0, amount(home, R.id.tvPayableAmount), 0.001);
        double ledgerTotal = amount(openLedger(home, "Owes Us"), R.id.tvTotal);
        assertTrue(ledgerTotal > 1200);
        assertEquals(ledgerTotal, receivable, 0.01);
    }

    // ---- rules the jobs rest on --------------------------------------------------------------

    @Test
    public void addPartyFormRefusesAUsedNameAndABadNumber() throws Exception {
        party("Ravi", "9800000001");
        // The name duplicates a saved party and "12345" is not a valid number; both errors must
        // show at once.
        AddPartyTabActivity add = openAddPartyForm(home());
        type(add, R.id.etPartyName, "Ravi");
        type(add, R.id.etPhoneNumber, "12345");
        AppDriver.click(add, R.id.btnSave);
        TextInputLayout name = add.findViewById(R.id.tilPartyName);
        TextInputLayout phone = add.findViewById(R.id.tilPhoneNumber);
        assertEquals(StatusCode.ERROR_PARTY_NAME_DUPLICATE.getMessage(), name.getError().toString());
        assertEquals(StatusCode.ERROR_PHONE_NUMBER_INVALID_INDIAN_NUMBER.getMessage(),
                phone.getError().toString());
        // Nothing is saved and the form stays open while either error stands.
        assertEquals("1", one("select count(*) from kb_names"));
        assertFalse(add.isFinishing());
    }

    @Test
    public void editRefusesAnotherPartysName() throws Exception {
        party("Meena", "9800000003");
        party("Anil", "9800000001");
        EditPartyActivity edit = openEdit(openLedger(home(), "Meena"));
        // The lowercase "anil" is still refused as another party's name, so the check ignores
        // case.
        type(edit, R.id.etPartyName, "anil");
        AppDriver.click(edit, R.id.btnSave);
        TextInputLayout name = edit.findViewById(R.id.tilPartyName);
        assertEquals(StatusCode.ERROR_PARTY_NAME_DUPLICATE.getMessage(), name.getError().toString());
        assertEquals("1", one("select count(*) from kb_names where full_name=?", "Meena"));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void importUpdatesTheNumberOfAPartyAlreadySaved() throws Exception {
        party("Bala", "9876522222");
        phoneBook(new Object[]{2L, "Bala", "98765 22222"}, new Object[]{2L, "Bala", "98765 33333"});
        PhoneBook.EMAILS.add(new Object[]{2L, "bala@example.com"});
        // The importer is started directly with the import-only extra instead of through settings.
        AddPartyTabActivity importer = (AddPartyTabActivity) AppDriver.follow(Robolectric.buildActivity(
                AddPartyTabActivity.class, new Intent().putExtra("extra_show_only_import_contacts", true)).setup().get());
        AppDriver.settle();
        AppDriver.click(importer, R.id.chkSelectAllContact);
        AppDriver.click(importer, R.id.btnImportContact);
        AppDriver.settle();
        // Importing must update the party already saved by that name rather than add a second one:
        // the count stays 1, the number becomes the contact's second one, and the email is added.
        assertEquals("1", one("select count(*) from kb_names"));
        assertEquals("9876533333", one("select phone_number from kb_names where full_name=?", "Bala"));
        assertEquals("bala@example.com", one("select email from kb_names where full_name=?", "Bala"));
    }

    @Test
    public void mobileNumberMustBeValid() throws Exception {
        party("Meena", "");
        // The number screen is built directly with the party's id extra, skipping the ledger.
        Activity ask = Robolectric.buildActivity(AddMobileNumberActivity.class,
                new Intent().putExtra("_extra_party_id", AppDriver.partyId("Meena"))).setup().get();
        type(ask, R.id.etPhoneNumber, "12345");
        AppDriver.click(ask, R.id.btnOkay);
        // An invalid number shows the error text, leaves the stored phone empty and keeps the
        // screen open.
        assertEquals(View.VISIBLE, ask.findViewById(R.id.tvError).getVisibility());
        assertEquals("", one("select phone_number from kb_names where full_name=?", "Meena"));
        assertFalse(ask.isFinishing());
    }

    @Test
    public void callAsksForThePermissionFirst() throws Exception {
        party("Meena", "9800000003");
        // No CALL_PHONE grant here, so the call option must request the permission, with request
        // code 1006.
        PartyTransactionDetailActivity ledger = openLedger(home(), "Meena");
        moreOption(ledger, R.id.btnPhoneCall);
        ShadowActivity.PermissionsRequest asked = shadowOf(ledger).getLastRequestedPermission();
        assertEquals(1006, asked.requestCode);
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        // Only the system's permission prompt starts: no call goes out yet.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(ledger).getNextStartedActivity().getAction());
        // After the permission request the queue of started activities is empty, so no call intent
        // was started.
        assertNull(shadowOf(ledger).getNextStartedActivity());
    }

    @Test
    public void whatsAppMissingAndBalanceClearOnlySaySo() throws Exception {
        party("Meena", "9800000003");
        PartyTransactionDetailActivity ledger = openLedger(home(), "Meena");
        // Without the package installed, the chat option only shows a toast.
        moreOption(ledger, R.id.btnChatOnWhatsApp);
        assertEquals(StatusCode.ERROR_WHATS_APP_NOT_INSTALLED.getMessage(),
                ShadowToast.getTextOfLatestToast());
        // The party has no transactions, so settling only reports that the balance is already
        // settled and starts nothing.
        moreOption(ledger, R.id.btnSettleFully);
        assertEquals(ledger.getString(R.string.balance_is_already_settled), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ledger).getNextStartedActivity());
    }

    @Test
    public void ledgerAddsTheInterestOfAnOverdueCredit() throws Exception {
        party("Meena", "9800000003");
        DataCoreTest.record("Meena", 3, 1000, DataCoreTest.daysAgo(60));
        // Every transaction gets the 24 rate and period 1, so the single 1000 credit from sixty
        // days ago is overdue and earns interest.
        DataCoreTest.db().execSQL("update kb_transactions set txn_interest_rate_new=24, txn_interest_time_period=1");
        PartyTransactionDetailActivity ledger = openLedger(home(), "Meena");
        assertEquals(View.VISIBLE, ledger.findViewById(R.id.tvInterest).getVisibility());
        double interest = amount(ledger, R.id.tvInterest);
        assertTrue(interest > 0);
        // The amount view keeps the 1000 principal while the interest shows apart, and the total
        // must equal the two added within 0.01.
        assertEquals(1000.0, amount(ledger, R.id.tvAmount), 0.001);
        assertEquals(1000.0 + interest, amount(ledger, R.id.tvTotal), 0.01);
    }

    @Test
    public void homeCardsStayHiddenBelowThreeTransactions() throws Exception {
        party("Owes Us", "");
        // Only two transactions exist, so both summary cards must stay hidden.
        DataCoreTest.record("Owes Us", 3, 1000, DataCoreTest.daysAgo(3));
        DataCoreTest.record("Owes Us", 3, 200, DataCoreTest.daysAgo(2));
        MainActivity home = home();
        assertEquals(View.GONE, home.findViewById(R.id.cvSingleReceivable).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.cvReceivable).getVisibility());
    }

    /** The gallery's media store: the DATA column of the picked image. */
    public static class Gallery extends ReadOnlyProvider {
        /**
         * Static because Robolectric creates the provider itself; a test sets it before
         * registering, and a null value gives a row with a null path.
         */
        static String PATH;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{PATH});
            return c;
        }

    }
}
