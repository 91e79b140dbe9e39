/*
 * Checks the storage layer against a real SQLite database. Before each test, freshApp resets the
 * DatabaseHelper singleton and runs VCreditApp.initialize again. The tests save through Setting,
 * Party and Transaction and read the tables back with raw SQL through the one helper. The static
 * helpers db, one, daysAgo and record are package-visible, so other tests use them to seed and
 * inspect data. The cases cover the created schema and default settings, a setting write and its
 * cache, a party save with duplicate-name rejection, and a payment allocated against an earlier
 * credit.
 */
package in.android.vcredit;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

import in.android.vcredit.a.Party;
import in.android.vcredit.a.Transaction;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.db.model.Setting;
import in.android.vcredit.util.StatusCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The data core as the app joins it: VCreditApp boots, then the models' own save paths. */
@RunWith(RobolectricTestRunner.class)
public class DataCoreTest {

    /** Robolectric keeps statics across tests: rebuild what the restore path rebuilds. */
    @Before
    public void freshApp() {
        // The order matters: without the reset, initialize would keep using the helper still held
        // in a static field from the previous test.
        DatabaseHelper.resetInstance();
        VCreditApp.initialize();
    }

    static SQLiteDatabase db() {
        return DatabaseHelper.getInstance().getReadableDatabase();
    }

    /**
     * Returns the first column of the first row as a string, or null when the query returns no
     * rows; the cursor is closed even if reading throws.
     */
    static String one(String sql, String... args) {
        Cursor c = db().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Turns the database back into one that the given version left, its interest rates in the old columns. */
    static void asLeftByVersion(int version) {
        // Renames the *_new rate columns of three tables back to their old names and stamps the
        // given version. It then drops the helper, so the next getInstance opens the file anew and
        // SQLiteOpenHelper compares the stored version with its own.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.execSQL("ALTER TABLE kb_transactions RENAME COLUMN txn_interest_rate_new TO txn_interest_rate");
        db.execSQL("ALTER TABLE kb_names RENAME COLUMN name_interest_rate_new TO name_interest_rate");
        db.execSQL("ALTER TABLE kb_interest_terms RENAME COLUMN it_interest_rate_new TO it_interest_rate");
        db.setVersion(version);
        DatabaseHelper.resetInstance();
    }

    /**
     * Calendar.DATE arithmetic keeps the current time of day, so daysAgo(1) is this same moment
     * yesterday, not midnight.
     */
    static Date daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -days);
        return cal.getTime();
    }

    /**
     * The party is given by name only; the tests below find a kb_names row for a name first used
     * here. In these tests type 3 is recorded as a credit and type 0 as a payment against it.
     */
    static StatusCode record(String party, int type, double amount, Date date) {
        Transaction txn = new Transaction();
        txn.setPartyName(party);
        txn.setPartyType(type);
        txn.setAmount(amount);
        // TransactionViewModel starts a new entry with its whole amount open.
        txn.setBalance(amount);
        txn.setDate(date);
        return txn.save();
    }

    @Test
    public void freshDatabaseHasSchemaAndDefaultSettings() {
        for (String table : new String[]{"kb_images", "kb_names", "kb_transactions", "kb_settings",
                "kb_txn_links", "kb_interest_terms", "kb_fts_vtable"}) {
            assertEquals(table, one("select name from sqlite_master where name=?", table));
        }
        // Each key Setting knows gets one default row, so the row count equals the key count;
        // interest term 1 must exist in a fresh database.
        assertEquals(String.valueOf(Setting.getAllKeys().size()), one("select count(*) from kb_settings"));
        assertEquals("1", one("select count(*) from kb_interest_terms where interest_term_id=1"));
    }

    @Test
    public void settingIsStoredUnderItsOwnKey() {
        Setting setting = new Setting();
        setting.setKey("VCREDIT_COMPANY_NAME");
        // saveValue reports success through a status code, and the read from SettingsCache that
        // follows shows the save also reaches the cache.
        assertEquals(StatusCode.ERROR_SETTING_SAVE_SUCCESS, setting.saveValue("Acme Traders"));
        assertEquals("Acme Traders",
                one("select setting_value from kb_settings where setting_key=?", "VCREDIT_COMPANY_NAME"));
        assertEquals("Acme Traders", SettingsCache.getInstance().getCompanyName());
    }

    @Test
    public void partySaveWritesKbNamesAndCache() {
        Party party = new Party();
        party.setName("Ravi");
        party.setMobile("9876543210");
        assertEquals(StatusCode.ERROR_PARTY_SAVE_SUCCESS, party.save());
        assertEquals("9876543210", one("select phone_number from kb_names where full_name=?", "Ravi"));
        assertTrue(NameCache.getInstance().containsName("Ravi"));

        Party again = new Party();
        again.setName("Ravi");
        // A second party with the same name is rejected, and the count shows no second row was
        // written.
        assertEquals(StatusCode.ERROR_PARTY_NAME_DUPLICATE, again.save());
        assertEquals("1", one("select count(*) from kb_names"));
    }

    @Test
    public void paymentIsAllocatedAgainstTheOpenCredit() {
        // A credit of 1000 two days ago and a payment of 400 yesterday: the payment is linked to
        // the open credit, leaving that credit's txn_balance at 1000 − 400 = 600, one link row of
        // 400, and the party's amount at 600.
        assertEquals(StatusCode.ERROR_TXN_SAVE_SUCCESS, record("Meena", 3, 1000, daysAgo(2)));
        assertEquals(StatusCode.ERROR_TXN_SAVE_SUCCESS, record("Meena", 0, 400, daysAgo(1)));

        String partyId = one("select name_id from kb_names where full_name=?", "Meena");
        assertEquals("2", one("select count(*) from kb_transactions where txn_name_id=?", partyId));
        assertEquals(600.0, Double.parseDouble(one(
                "select txn_balance from kb_transactions where txn_type=3 and txn_name_id=?", partyId)), 0.001);
        assertEquals(400.0, Double.parseDouble(one(
                "select txn_links_amount from kb_txn_links where txn_links_party_id=?", partyId)), 0.001);
        assertEquals(600.0, Double.parseDouble(one("select amount from kb_names where name_id=?", partyId)), 0.001);
    }
}
