/*
 * Keeps the app's single local SQLite database. One shared helper instance creates the schema for
 * parties, transactions, settings, images, transaction links, interest terms and a full-text
 * index, migrates it between versions, and maps cursor rows to and from model objects. Public
 * methods open the readable or writable database on demand, build SQL or ContentValues, and return
 * lists, maps, status codes, ids or null. Writes made through the private insert, update and
 * delete helpers also enqueue a SqlRequest on SyncManager. Most errors are caught and reported to
 * CrashReporter instead of being thrown.
 */
package in.android.vcredit.d;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import in.android.vcredit.R;
import in.android.vcredit.VCreditApp;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.constants.AppConstants;
import in.android.vcredit.db.migration.SchemaUpgrade;
import in.android.vcredit.db.migration.TxnLinkRepair;
import in.android.vcredit.db.model.InterestTerm;
import in.android.vcredit.db.model.Installment;
import in.android.vcredit.db.model.Party;
import in.android.vcredit.db.model.Setting;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.g.SyncManager;
import in.android.vcredit.g.d.SqlRequest;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.StringResources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Shared instance. It is read and replaced only inside the two synchronized static methods, so
     * a caller of getInstance cannot observe the null gap between closing the old helper and
     * building the new one.
     */
    private static DatabaseHelper instance;

    /**
     * The 12 is the schema version that SQLiteOpenHelper compares with the version stored in the
     * file. A missing database leads to onCreate. A lower stored version leads to onUpgrade with
     * the old number. Raising this value needs a matching case in onUpgrade and matching DDL in
     * createTables. The constructor is private, so instances come only from resetInstance.
     */
    private DatabaseHelper(Context context, String dbName) {
        super(context, dbName, null, 12);
    }

    /**
     * Builds the helper lazily on the first call. Later calls return the same object until
     * resetInstance replaces it.
     */
    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            resetInstance();
        }
        return instance;
    }

    /**
     * Closes the current helper, which closes the database connection it holds, then binds a new
     * helper to the application context and the file vcredit.vyc. A SQLiteDatabase obtained from
     * the old helper must not be used afterwards. getInstance also uses this method for first
     * creation, and then the close branch is skipped.
     */
    public static synchronized void resetInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
        instance = new DatabaseHelper(in.android.vcredit.VCreditApp.getAppContext(), "vcredit.vyc");
    }


    /**
     * Checks only that the database file exists on disk. It never opens the database, so it does
     * not trigger onCreate or onUpgrade. Any exception from getDatabasePath or exists yields
     * false.
     */
    public static boolean isDatabaseCreated() {
        try {
            File path = in.android.vcredit.VCreditApp.getAppContext().getDatabasePath("vcredit.vyc");
            return path.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds the complete current schema in one pass on the database passed in by onCreate. It
     * must not call getWritableDatabase, because SQLiteOpenHelper rejects that recursive open
     * while onCreate is running. Because this is the full latest schema, any column that onUpgrade
     * adds must also be declared here. Otherwise fresh installs and upgraded installs would
     * differ.
     */
    public void createTables(SQLiteDatabase db) {

        // The image table comes first because the party and transaction tables both hold foreign
        // keys into it.
        db.execSQL("create table kb_images ( image_id integer primary key autoincrement, "
                + "image_bitmap BLOB" + " )");

        // Party table. full_name is unique, so a second party with the same trimmed name is
        // rejected by the database. amount holds the stored balance that updatePartyBalance
        // recomputes from the transactions.
        String creditCard = "create table kb_names( name_id integer primary key autoincrement "
                + ",date_created datetime default CURRENT_TIMESTAMP"
                + ", date_modified datetime default CURRENT_TIMESTAMP"
                + ", full_name varchar(50) unique"
                + ", phone_number varchar(11)"
                + ", email varchar(50)"
                + ", name_profile_pic_id integer default null"
                + ", amount double"
                + ", date_remind_me_on datetime"
                + ", date_send_sms_on datetime"
                + ", date_ignore_till datetime"
                + ", address varchar(2000)"
                + ", name_notes varchar(2000) default ''"
                + ",is_party_sms_sent integer default 0"
                + ",name_is_interest_enable integer default 0"
                + ",name_interest_rate_new double default 0"
                + ", name_interest_time_period integer default 0"
                + ", name_interest_charge_after_period integer default 0"
                + ", name_interest_charge_after_factor integer default 0"
                + ", name_last_txn_date datetime default null"
                + ", foreign key(name_profile_pic_id) references kb_images(image_id)"
                + ")";

        // Transaction table. txn_name_id ties each row to a party and txn_image_id can tie it to
        // an image. The balance queries sum txn_balance, and the outstanding-transaction queries
        // keep only rows where it is above 0.
        String expense = "create table kb_transactions( txn_id integer primary key autoincrement"
                + ", txn_date_created datetime default CURRENT_TIMESTAMP"
                + ", txn_date_modified datetime default CURRENT_TIMESTAMP"
                + ", txn_name_id integer"
                + ", txn_amount double"
                + ", txn_balance double"
                + ", txn_received double"
                + ", txn_no_of_installment_paid integer default 0"
                + ", txn_interest_paid double"
                + ", txn_interest_balance double"
                + ", txn_type integer, txn_date date"
                + ", txn_description varchar(1024)"
                + ", txn_is_settle_fully integer default 0"
                + ", txn_image_id integer default null"
                + ", txn_interest_rate_new double default 0"
                + ", txn_interest_time_period integer default 0"
                + ", txn_interest_charge_after_period integer default 0"
                + ", txn_interest_charge_after_factor integer default 0"
                + ", foreign key(txn_image_id) references kb_images(image_id)"
                + ",foreign key(txn_name_id) references kb_names(name_id)"
                + ")";

        // Key/value settings. The unique key lets saveSetting use a REPLACE insert that overwrites
        // an existing value instead of adding a second row for the same key.
        String setting = "create table kb_settings( setting_id integer primary key autoincrement "
                + ",setting_key varchar(256), setting_value varchar(1024), unique(setting_key)" + ")";

        // FTS3 virtual table for text search over transactions. Each row holds a party id, a
        // transaction id and a text that updateFtsIndex rebuilds, and rows are addressed through
        // the implicit docid.
        String fts2_cmd = "CREATE VIRTUAL TABLE kb_fts_vtable "
                + "USING fts3 (fts_name_id, fts_txn_id, fts_text)";

        // Links two transactions of one party, with the linked amount and interest. Both
        // transaction columns are foreign keys, so once onOpen enables foreign keys, a linked
        // transaction cannot be deleted while its links remain.
        String link_table = "create table kb_txn_links(txn_links_id integer primary key autoincrement, txn_links_party_id integer, txn_links_txn_1_id integer, txn_links_txn_2_id integer"
                + ", txn_links_amount double default 0"
                + ", txn_links_interest double default 0"
                + ", txn_links_txn_1_type integer, txn_links_txn_2_type integer, txn_links_closed_txn_ref_id integer default null"
                + ", date_created datetime default CURRENT_TIMESTAMP"
                + ", date_modified datetime default CURRENT_TIMESTAMP"
                + ", foreign key (txn_links_txn_1_id) references kb_transactions(txn_id)"
                + ", foreign key (txn_links_txn_2_id) references kb_transactions(txn_id)"
                + ") ";

        String key_value_pair = "create table kb_interest_terms(interest_term_id integer primary key autoincrement, it_interest_rate_new double default 0, it_interest_period integer default 0"
                + ", it_interest_charge_after_factor integer default 0, it_interest_charge_after_period integer default 0, it_is_editable integer default 1, it_is_default integer default 0"
                + ") ";

        // Seeds term id 1 with rate 0, period 1 and both charge-after values 0, flagged as default
        // and as not editable. A fresh database therefore starts with exactly one default term.
        String insert_default_term = "Insert into kb_interest_terms (interest_term_id,it_interest_rate_new,it_interest_period,it_interest_charge_after_period,it_interest_charge_after_factor,it_is_default,it_is_editable)"
                + " values(1,0,1,0,0,1,0)";

        db.execSQL(creditCard);
        db.execSQL(expense);
        db.execSQL(setting);
        db.execSQL(fts2_cmd);
        db.execSQL(link_table);
        db.execSQL(key_value_pair);
        // Runs after the interest-term table is created, because the seed row needs that table to
        // exist.
        db.execSQL(insert_default_term);

    }

    /**
     * Marks the transaction opened by beginTransaction2 as successful, so that endTransaction2
     * commits instead of rolling back. SQLiteDatabase throws IllegalStateException when no
     * transaction is open or when it was already marked. That exception, and any other, is only
     * reported, so the caller gets no signal that the mark failed.
     */
    public void markTransactionSuccessful() {
        try {
            getWritableDatabase().setTransactionSuccessful();
        } catch (IllegalStateException ise) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], ise);
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
    }


    /**
     * Ends the current transaction. It commits if markTransactionSuccessful ran after
     * beginTransaction2 and rolls back otherwise. Unlike the other wrappers, it catches nothing,
     * so calling it with no open transaction throws. Calling it from a finally block ensures that
     * a failure between begin and mark still closes the transaction.
     */
    public void endTransaction2() {
        getWritableDatabase().endTransaction();
    }

    /**
     * Adds a row for each key from Setting.getAllKeys that is not stored yet. It uses the database
     * passed in, so it can run inside onCreate. Keys that already exist are skipped, so existing
     * values are never overwritten here. Inserts run in REPLACE mode and are enqueued for sync,
     * except for VCREDIT_LAST_BACKUP_TIME, whose key is matched without regard to case.
     */
    public void insertDefaultSettings(SQLiteDatabase db) {

        // inserts every default setting that is not stored yet
        try {
            for (String key : Setting.getAllKeys()) {
                String newKey = '\'' + key + '\'';
                String qry = "select * from kb_settings where setting_key = " + newKey;
                Cursor cursor = db.rawQuery(qry, null);
                if (cursor != null) {
                    // A row means the key is already present. The cursor is closed and the loop
                    // moves to the next key without inserting.
                    if (cursor.moveToFirst()) {
                        cursor.close();
                        continue;
                    }
                }
                ContentValues values = new ContentValues();
                values.put("setting_key", key);
                values.put("setting_value", Setting.getDefaultValue(key));

                // isId true selects insertWithOnConflict with REPLACE. The last argument switches
                // sync logging off for the backup-time key alone.
                insertRowInDatabase(db, "kb_settings", values, null, true, false,
                        !key.equalsIgnoreCase("VCREDIT_LAST_BACKUP_TIME"));
                // Reached only for a missing key. It closes the cursor that found no row, because
                // the early continue above closed only the cursors that did find one.
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
    }

    /**
     * Returns every transaction row in table order, through the shared SQL-to-list mapper.
     */
    public List<Transaction> getAllTransactions() {
        return queryAllTransactions(getReadableDatabase());
    }

    /**
     * Reads every stored setting into Setting objects. On an error, the settings collected so far
     * are returned instead of an exception, so an empty list can mean either no rows or a failed
     * read.
     */
    public ArrayList<Setting> getAllSettings() {

        ArrayList<Setting> setting = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from kb_settings", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Setting newSetting = new Setting();
                    newSetting.setId(cursor.getInt(cursor.getColumnIndex("setting_id")));
                    newSetting.setKey(cursor.getString(cursor.getColumnIndex("setting_key")));
                    newSetting.setValue(cursor.getString(cursor.getColumnIndex("setting_value")));

                    setting.add(newSetting);
                }
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DB Exception", e.getStackTrace().toString());
        }
        return setting;

    }

    /**
     * Counts all transaction rows. When the query fails, the exception is reported and 0 is
     * returned.
     */
    public long getTransactionCount() {
        long count = 0;
        try {
            String qry = "SELECT COUNT(*) FROM kb_transactions";
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(qry, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }
            cursor.close();
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
        return count;
    }

    /**
     * Reads the reminder-day setting as an integer. When the row is missing or the query fails,
     * the default of 5 is returned.
     */
    public int getPaymentReminderDays() {
        int daysBetweenTxns = 5; // used when the setting is missing
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String dbQuery = "select setting_value from kb_settings where setting_key = \"VCREDIT_PAYMENTREMINDERDAYS\"";
            Cursor cursor = db.rawQuery(dbQuery, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    daysBetweenTxns = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }

        return daysBetweenTxns;
    }

    /**
     * Net balance of one party over all four transaction types and all dates. It is the sum of
     * txn_balance for types 2 and 3 minus the sum for types 0 and 1. Interest balances are not
     * included, unlike in getPartyBalancesAsOf.
     */
    public double getPartyBalance(int partyId) {
        return getNetBalance(null, partyId, null, null);
    }

    /**
     * Returns null when no row has this id or when the query fails.
     */
    public Transaction getTransaction(final int txnId) {
        return getTransactionById(getReadableDatabase(), txnId);
    }

    /**
     * Runs only when the database file is new. The schema must exist before the default settings
     * are written into kb_settings, so the two calls cannot be swapped.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createTables(sqLiteDatabase);
        insertDefaultSettings(sqLiteDatabase);
    }

    /**
     * Runs on every open, after onCreate or onUpgrade when those apply. SQLite leaves foreign-key
     * enforcement off for each connection by default, so it is switched on here. Read-only
     * connections skip both steps.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // With enforcement on, the schema's references bind. Deleting a party that still has
            // transactions, a transaction that still has links, or an image still in use fails
            // with a constraint error, and the delete methods turn that into their failure status.
            // The working order is: links, then transactions, then the party.
            db.execSQL("PRAGMA foreign_keys=ON;");
            try {
                // keep write-ahead logging off
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    db.disableWriteAheadLogging();
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Applies migrations from oldVersion up to the current version. No case ends with break, so
     * execution falls from the matching case through every later one. For oldVersion 3, for
     * example, steps 3 to 12 all run in order, and each step can rely on the earlier ones.
     * SQLiteOpenHelper runs this inside one transaction, so a thrown exception rolls the whole
     * migration back and leaves the stored version unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.d("SQLiteDBOpenHelper", "Database migrated to " + newVersion);
        switch (oldVersion) {
            case 1:
                // INSERT OR REPLACE relies on the unique setting_key. The value is set whether or
                // not the key already exists.
                database.execSQL("INSERT OR REPLACE INTO kb_settings(setting_key, setting_value) VALUES('VCREDIT_APP_RATING', '0')");
            case 2:
                // Fills the custom reminder message with the default text for the current app
                // locale, chosen by setDefaultReminderMessage on this same database.
                setDefaultReminderMessage(database, AppConstants.Language.English.getCode(), PermissionPrefs.getInstance().getAppLocale());
            case 3:
                // Sets the start date to the current time. The shared step for versions 5 and 6
                // below may move it earlier.
                database.execSQL("INSERT OR REPLACE INTO kb_settings(setting_key, setting_value) VALUES('VCREDIT_START_DATE', '"
                        + DateUtils.getCurrentTimestamp() + "')");
            case 4:
                database.execSQL("ALTER TABLE kb_transactions ADD COLUMN txn_is_settle_fully integer default 0");
            // Versions 5 and 6 share one step. It moves VCREDIT_START_DATE back to the earliest
            // party creation date.
            case 5:
            case 6:
                String startDate = "";
                Cursor cursor = database.rawQuery("SELECT setting_value " +
                        "FROM kb_settings WHERE setting_key = 'VCREDIT_START_DATE'", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        startDate = cursor.getString(0);
                    }
                    cursor.close();
                }

                // earliest creation date among the parties
                String minDate = "";
                cursor = database.rawQuery("SELECT MIN(date_created) FROM kb_names", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        minDate = cursor.getString(0);
                        cursor.close();
                    }
                }
                // The start date is replaced when none is stored or when the stored one is later
                // than the oldest party. For example, a stored start on day 10 and an oldest party
                // created on day 3 give day 3. A stored start on day 2 stays as it is. With no
                // parties, MIN returns NULL, minDate is empty and nothing changes.
                if (!TextUtils.isEmpty(minDate) && (TextUtils.isEmpty(startDate) ||
                        (!TextUtils.isEmpty(startDate) && DateUtils.parseDateTime(startDate).after(DateUtils.parseDateTime(minDate))))) {
                    // set the start date to this minimum date
                    database.execSQL("INSERT OR REPLACE INTO kb_settings(setting_key, setting_value) VALUES('VCREDIT_START_DATE', '"
                            + minDate + "')");
                    AnalyticsTracker.trackProperty("VCREDIT_START_DATE", minDate);
                }
            case 7:
                // Adds the payment-detail settings with empty values and sets the reminder
                // transaction count to 10. Any existing values for these keys are overwritten.
                database.execSQL("INSERT OR REPLACE INTO kb_settings(setting_key, setting_value) VALUES('VCREDIT_BANK_ACCOUNT_NUMBER', '')");
                database.execSQL("INSERT OR REPLACE INTO kb_settings(setting_key, setting_value) VALUES('VCREDIT_IFSC_CODE', '')");
                database.execSQL("INSERT OR REPLACE INTO kb_settings(setting_key, setting_value) VALUES('VCREDIT_PAYMENT_REMINDER_NO_OF_TXN', '10')");
                database.execSQL("INSERT OR REPLACE INTO kb_settings(setting_key, setting_value) VALUES('VCREDIT_UPI_ID', '')");
                database.execSQL("INSERT OR REPLACE INTO kb_settings(setting_key, setting_value) VALUES('VCREDIT_PAYMENT_LINK', '')");

            case 8:
                // Adds the profile-picture reference to existing party tables. createTables
                // declares the same column for new installs.
                database.execSQL("ALTER TABLE kb_names ADD COLUMN name_profile_pic_id integer default null REFERENCES kb_images(image_id)");
            case 9:
                // The version 9 interest columns are added by SchemaUpgrade.addInterestColumns on
                // the same database, inside the upgrade transaction.
                SchemaUpgrade.addInterestColumns(database);

            case 10:
                // TxnLinkRepair.refreshAllTxns receives the original oldVersion, not 10, so it
                // knows the version the upgrade started from.
                TxnLinkRepair.refreshAllTxns(database, oldVersion);

            case 11:
                // Adds the _rate_new columns to three tables and then copies the existing rate
                // values into them. The ALTER statements must come before the UPDATE statements
                // that fill the new columns. Each statement goes through logRawSql, so one that
                // throws stops the migration and rolls it back.
                logRawSql(database, "kb_transactions",
                        "ALTER TABLE kb_transactions ADD COLUMN txn_interest_rate_new double default 0", newVersion);
                logRawSql(database, "kb_names",
                        "ALTER TABLE kb_names ADD COLUMN name_interest_rate_new double default 0", newVersion);
                logRawSql(database, "kb_interest_terms",
                        "ALTER TABLE kb_interest_terms ADD COLUMN it_interest_rate_new double default 0", newVersion);
                logRawSql(database, "kb_transactions",
                        " UPDATE kb_transactions set txn_interest_rate_new = txn_interest_rate", newVersion);
                logRawSql(database, "kb_names",
                        " UPDATE kb_names set name_interest_rate_new = name_interest_rate", newVersion);
                logRawSql(database, "kb_interest_terms",
                        " UPDATE kb_interest_terms set it_interest_rate_new = it_interest_rate", newVersion);
            // Fall-through from every earlier case reaches this step, so the dummy column is added
            // on any upgrade to version 12. logRawSql enqueues it as a schema change tagged with
            // newVersion.
            case 12:
                logRawSql(database, "kb_names", "ALTER TABLE kb_names ADD COLUMN dummy integer", newVersion);
            default:
                break;
        }
    }

    /**
     * Removes every link of the party. Success is reported only when at least one row was deleted,
     * so a party with no links gets the failure status. This must run before the party's
     * transactions are deleted while foreign keys are on.
     */
    public StatusCode deleteTxnLinksForParty(int partyId) {
        StatusCode status = StatusCode.ERROR_TXN_LINK_DELETE_FAILED;
        try {
            if (deleteRow("kb_txn_links", "txn_links_party_id = ?",
                    new String[]{String.valueOf(partyId)}) > 0) {
                status = StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS;
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }
        return status;
    }

    /**
     * Maps each term row to an InterestTerm with this pairing: it_interest_period to chargeFactor,
     * it_interest_charge_after_factor to minimumTerm, it_interest_charge_after_period to
     * timePeriod, it_is_editable to startDay and it_is_default to endDay. insertInterestTerm and
     * updateInterestTerm write the same pairing back, so a change to one of the three must be made
     * in all of them.
     */
    public List<InterestTerm> getAllInterestTerms() {
        List<InterestTerm> list = new ArrayList<>();
        try {
            String qry = "SELECT * FROM kb_interest_terms";
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(qry, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    InterestTerm temp = new InterestTerm();
                    temp.setTermId((long) cursor.getInt(cursor.getColumnIndex
                            ("interest_term_id")));
                    temp.setInterestRate(cursor.getDouble(cursor.getColumnIndex
                            ("it_interest_rate_new")));
                    temp.setChargeFactor(cursor.getInt(cursor.getColumnIndex
                            ("it_interest_period")));
                    temp.setMinimumTerm(cursor.getInt(cursor.getColumnIndex
                            ("it_interest_charge_after_factor")));
                    temp.setTimePeriod(cursor.getInt(cursor.getColumnIndex
                            ("it_interest_charge_after_period")));
                    temp.setStartDay(cursor.getInt(cursor.getColumnIndex
                            ("it_is_editable")));
                    temp.setEndDay(cursor.getInt(cursor.getColumnIndex
                            ("it_is_default")));
                    list.add(temp);
                }
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DB Exception:", e.getMessage());
        }
        return list;
    }

    /**
     * Clears the default flag on every term, because a null where clause matches all rows. Success
     * is returned even when no row changed. A new default is then set through updateInterestTerm.
     */
    public StatusCode resetDefaultInterestTerm() {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("it_is_default", 0);
            updateRow("kb_interest_terms", contentValues, null, null);
            return StatusCode.ERROR_INTEREST_TERM_SAVE_SUCCESS;

        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            return StatusCode.ERROR_INTEREST_TERM_SAVE_FAILURE;
        }
    }

    /**
     * Rewrites all stored fields of the party row with this id. Success is reported only when
     * exactly one row changed. Pairing: alias goes to address, the supplier flag to
     * name_is_interest_enable as '1' or '0', the rounded initialBalance to name_interest_rate_new,
     * txnCount to name_interest_time_period, reminderDays to name_interest_charge_after_factor,
     * and reminderOption to name_interest_charge_after_period. queryAllParties reads the same
     * pairing back.
     */
    public StatusCode updateParty(final Party party) {
        StatusCode status = StatusCode.ERROR_PARTY_UPDATE_FAILED;
        try {
            ContentValues values = new ContentValues();
            if (party.getLastModified() > 0) {
                // getLastModified is stored in name_profile_pic_id. Zero or a negative value
                // writes NULL, so the foreign key to kb_images is not tested against a row that
                // does not exist.
                values.put("name_profile_pic_id", party.getLastModified());
            } else {
                values.putNull("name_profile_pic_id");
            }
            // The name is trimmed before saving. Renaming to a name another party already has
            // breaks the unique constraint. update throws in that case, and the catch leaves the
            // failure status.
            values.put("full_name", party.getName().trim());
            values.put("phone_number", party.getMobile());
            values.put("email", party.getEmail());
            values.put("amount", party.getBalance());
            values.put("date_modified", DateUtils.getCurrentTimestamp());
            values.put("address", party.getAlias());
            values.put("name_notes", party.getNote());
            values.put("name_is_interest_enable", party.isSupplier() ? "1" : "0");
            values.put("name_interest_rate_new", AmountFormatter.roundAmount(party.getInitialBalance()));
            values.put("name_interest_time_period", party.getTxnCount());
            values.put("name_interest_charge_after_factor", party.getReminderDays());
            values.put("name_interest_charge_after_period", party.getReminderOption());
            values.put("name_last_txn_date", DateUtils.formatDateTime(party.getLastTxnDate()));
            long res = updateRow("kb_names", values, "name_id=?",
                    new String[]{String.valueOf(party.getId())});
            if (res == 1) {
                status = StatusCode.ERROR_PARTY_UPDATE_SUCCESS;
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());

        }
        return status;
    }

    /**
     * True when the party has at least one link row. A failed query yields false.
     */
    public boolean hasTxnLinks(int partyId) {
        String qry = "Select count(*) from kb_txn_links where txn_links_party_id = " + partyId;
        boolean result = false;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(qry, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                    result = true;
                } else {
                    result = false;
                }
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return result;
    }

    /**
     * Updates the phone and email of each party, matched by id. The result reflects only
     * exceptions: an id that matches no row still counts as success. The first exception stops the
     * loop, and the parties already updated keep their changes unless a caller's transaction rolls
     * them back.
     */
    public StatusCode updatePartyContacts(List<Party> listOfParties) {
        // update phone number and email of each party
        StatusCode result = StatusCode.ERROR_PARTY_IMPORT_SUCCESS;
        try {
            for (Party party : listOfParties) {
                ContentValues values = new ContentValues();
                values.put("phone_number", party.getMobile());
                values.put("email", party.getEmail());
                values.put("date_modified", DateUtils.getCurrentTimestamp());

                // update into db
                updateRow("kb_names", values, "name_id=?",
                        new String[]{String.valueOf(party.getId())});
            }
        } catch (Exception e) {
            result = StatusCode.ERROR_PARTY_IMPORT_FAILED;
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
        return result;
    }

    /**
     * Links in which the transaction appears on either side, as the first or the second
     * transaction.
     */
    public List<Installment> getTxnLinksForTransaction(int txnId) {
        String query = "select * from kb_txn_links where txn_links_txn_1_id = " + txnId
                + " or txn_links_txn_2_id = " + txnId;

        return queryTxnLinks(getReadableDatabase(), query);
    }

    /**
     * True when the party has at least one transaction. A failed query also yields false.
     */
    public boolean hasTransactions(int partyId) {
        String qry = "Select count(*) from kb_transactions where txn_name_id = " + partyId;
        boolean result = false;
        try {
            SQLiteDatabase contacts = this.getReadableDatabase();
            Cursor cursor = contacts.rawQuery(qry, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                    result = true;
                } else {
                    result = false;
                }
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return result;
    }

    /**
     * Returns all of the party's transactions, newest txn_date first. The limit of -1 means no
     * LIMIT clause.
     */
    public List<Transaction> getTransactionsForParty(int partyId) {
        return getTransactionsForPartyLimited(getReadableDatabase(), partyId, -1);
    }

    /**
     * Takes the reminder text for appLocale from the JSON held in AppPreferences. When that locale
     * has no entry, the English code is used. The text is stored as
     * VCREDIT_SETTING_CUSTOM_PAYMENT_REMINDER_MESSAGE. The method is static and takes the database
     * explicitly, so onUpgrade can call it with the database being upgraded. Malformed JSON or a
     * missing default_message object only prints a stack trace and leaves the setting unchanged.
     */
    public static void setDefaultReminderMessage(SQLiteDatabase database, String languageCode, String appLocale) {
        String defaultMessage = AppPreferences.getInstance().getPaymentReminderMessage();
        try {
            JSONObject messages = new JSONObject(defaultMessage);
            messages = messages.getJSONObject("default_message");

            String currentMessage;
            if (messages.has(appLocale)) {
                currentMessage = messages.getString(appLocale);
            } else {
                currentMessage = messages.getString(AppConstants.Language.English.getCode());
            }

            // The message is passed as a bound argument, so quotes or other SQL characters in the
            // text cannot alter the statement.
            database.execSQL("UPDATE kb_settings set setting_value = ? "
                            + "where setting_key = 'VCREDIT_SETTING_CUSTOM_PAYMENT_REMINDER_MESSAGE'",
                    new Object[]{currentMessage});
            // The settings cache is cleared after the write, so later reads load the new message
            // instead of a cached one.
            SettingsCache.getInstance().reset();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one transaction by id. Success is reported only when exactly one row was removed.
     * While a link still references the transaction, enforced foreign keys block the delete and
     * the failure status comes back. The transaction's FTS row is separate and is removed by
     * deleteFtsByTransaction.
     */
    public StatusCode deleteTransaction(final int txnId) {
        StatusCode status = StatusCode.ERROR_TXN_DELETE_FAILED;
        try {
            long res = deleteRow("kb_transactions", "txn_id=?",
                    new String[]{
                            String.valueOf(txnId)
                    });
            if (res == 1) {
                status = StatusCode.ERROR_TXN_DELETE_SUCCESS;
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
        return status;

    }

    /**
     * Writes the three reminder dates: startDate to date_remind_me_on, endDate to date_send_sms_on
     * and dueDate to date_ignore_till. These are the columns the reminder queries further down
     * filter on.
     */
    public StatusCode updatePartyReminders(final Party party) {
        StatusCode status = StatusCode.ERROR_PARTY_REMINDER_SET_FAILED;
        try {
            ContentValues values = new ContentValues();
            values.put("date_remind_me_on", DateUtils.formatDateTime(party.getStartDate()));
            values.put("date_send_sms_on", DateUtils.formatDateTime(party.getEndDate()));
            values.put("date_ignore_till", DateUtils.formatDateTime(party.getDueDate()));
            values.put("date_modified", DateUtils.getCurrentTimestamp());
            long res = updateRow("kb_names", values, "name_id=?",
                    new String[]{
                            String.valueOf(party.getId())
                    });
            if (res == 1) {
                status = StatusCode.ERROR_PARTY_REMINDER_SET_SUCCESS;
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
        return status;
    }

    /**
     * Recomputes the party's balance from its transactions through getPartyBalance and stores it
     * in amount, together with the party object's last transaction date. Call it after the
     * transactions are saved, because the sum is read from the table.
     */
    public StatusCode updatePartyBalance(final Party party) {
        StatusCode status = StatusCode.ERROR_PARTY_UPDATE_FAILED;
        try {
            double balance = getPartyBalance(party.getId());
            ContentValues values = new ContentValues();
            values.put("amount", balance);
            values.put("date_modified", DateUtils.getCurrentTimestamp());
            values.put("name_last_txn_date", DateUtils.formatDateTime(party.getLastTxnDate()));
            long res = updateRow("kb_names", values, "name_id=?",
                    new String[]{
                            String.valueOf(party.getId())
                    });
            if (res == 1) {
                status = StatusCode.ERROR_PARTY_UPDATE_SUCCESS;
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
        return status;
    }

    /**
     * Opens a transaction on the helper's writable connection. It must be paired with
     * endTransaction2, with markTransactionSuccessful in between to commit. getWritableDatabase
     * returns the same open connection each time, so writes made through the helper methods
     * meanwhile join this transaction.
     */
    public void beginTransaction2() {
        SQLiteDatabase database = this.getWritableDatabase();
        database.beginTransaction();
    }

    /**
     * Upserts a setting. REPLACE on the unique key overwrites an existing value and returns a
     * fresh row id, so any positive id counts as success. An exception yields the generic FAILED
     * status rather than the save-failed one. Changes to VCREDIT_LAST_BACKUP_TIME are not enqueued
     * for sync.
     */
    public StatusCode saveSetting(final Setting setting) {
        StatusCode status = StatusCode.ERROR_SETTING_SAVE_FAILED;
        try {
            ContentValues values = new ContentValues();
            values.put("setting_key", setting.getKey());
            values.put("setting_value", setting.getValue());

            long insertId = insertRowWithOptions("kb_settings", values, null, true, false,
                    !setting.getKey().equalsIgnoreCase("VCREDIT_LAST_BACKUP_TIME"));
            if (insertId > 0) {
                status = StatusCode.ERROR_SETTING_SAVE_SUCCESS;
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
            status = StatusCode.FAILED;
        }
        return status;
    }

    /**
     * Deletes the party row. With foreign keys on, this fails while transactions still reference
     * the party, so deleteTransactionsForParty must succeed first.
     */
    public StatusCode deleteParty(final int partyId) {
        StatusCode status = StatusCode.ERROR_PARTY_DELETE_FAILED;
        try {
            long deletedRows = deleteRow("kb_names", "name_id=?",
                    new String[]{String.valueOf(partyId)});
            if (deletedRows == 1) {
                status = StatusCode.ERROR_PARTY_DELETE_SUCCESS;
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
        return status;
    }


    public ArrayList<Party> getAllParties() {
        return queryAllParties(getReadableDatabase());
    }

    /**
     * Reads all parties sorted by full_name. It works on a caller-supplied database so it can run
     * on a connection the caller already holds. Fields are mapped with the same pairing
     * updateParty writes. The reminder columns map date_send_sms_on to endDate, date_remind_me_on
     * to startDate and date_ignore_till to dueDate.
     */
    public ArrayList<Party> queryAllParties(SQLiteDatabase db) {
        ArrayList<Party> parties = new ArrayList<>();
        try {
            final String query = "select * from kb_names order by full_name";
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Party party = new Party();
                    party.setId(cursor.getInt(cursor.getColumnIndex("name_id")));
                    party.setLastModified((long) cursor.getInt(cursor.getColumnIndex("name_profile_pic_id")));
                    party.setName(cursor.getString(cursor.getColumnIndex("full_name")));
                    party.setMobile(cursor.getString(cursor.getColumnIndex("phone_number")));
                    party.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                    party.setBalance(cursor.getDouble(cursor.getColumnIndex("amount")));
                    party.setAlias(cursor.getString(cursor.getColumnIndex("address")));
                    party.setNote(cursor.getString(cursor.getColumnIndex("name_notes")));
                    party.setLastTxnDate(DateUtils.parseDateTime(cursor.getString(cursor.getColumnIndex("name_last_txn_date"))));
                    party.setEndDate(DateUtils.parseDateTime(cursor.getString(cursor.getColumnIndex("date_send_sms_on"))));
                    party.setStartDate(DateUtils.parseDateTime(cursor.getString(cursor.getColumnIndex("date_remind_me_on"))));
                    party.setDueDate(DateUtils.parseDateTime(cursor.getString(cursor.getColumnIndex("date_ignore_till"))));
                    party.setSupplier(cursor.getInt(cursor.getColumnIndex("name_is_interest_enable")) == 1);
                    party.setInitialBalance(cursor.getDouble(cursor.getColumnIndex("name_interest_rate_new")));
                    party.setTxnCount(cursor.getInt(cursor.getColumnIndex("name_interest_time_period")));
                    party.setReminderDays(cursor.getInt(cursor.getColumnIndex("name_interest_charge_after_factor")));
                    party.setReminderOption(cursor.getInt(cursor.getColumnIndex("name_interest_charge_after_period")));
                    parties.add(party);
                }
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
        return parties;
    }

    /**
     * Parties with a positive balance whose SMS date equals the given date exactly, compared as
     * the text from DateUtils.formatDateTime. The map is keyed by party id. Each value is a raw
     * List holding phone number, amount and name in that order, so readers must index it by
     * position.
     */
    public Map<Integer, List> getPartiesDueSms(final Date date) {
        String qry = "select * from kb_names where amount > 0 and date_send_sms_on is not null and date_send_sms_on = "
                + '\'' + DateUtils.formatDateTime(date) + '\'';

        Map<Integer, List> map = new HashMap<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(qry, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int partyId = cursor.getInt(cursor.getColumnIndex("name_id"));
                    String phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
                    double amt = cursor.getDouble(cursor.getColumnIndex("amount"));
                    String fullName = cursor.getString(cursor.getColumnIndex("full_name"));

                    // Parties without a phone number are left out, since no SMS can be sent to
                    // them.
                    if (phoneNumber != null && !phoneNumber.isEmpty()) {
                        List list = new ArrayList<>();
                        list.add(phoneNumber);
                        list.add(amt);
                        list.add(fullName);
                        map.put(partyId, list);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }
        return map;
    }

    /**
     * Inserts a new party and returns its row id. It returns -1 when insert fails without
     * throwing, for example on a duplicate trimmed name, or when any exception occurs. Reminder
     * dates and the picture id are not set, so they stay NULL.
     */
    public long insertParty(final Party party) {
        long id = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("full_name", party.getName().trim());
            values.put("phone_number", party.getMobile());
            values.put("email", party.getEmail());
            values.put("amount", party.getBalance());
            values.put("address", party.getAlias());
            values.put("name_last_txn_date", DateUtils.formatDateTime(party.getLastTxnDate()));
            values.put("name_notes", party.getNote());
            values.put("date_created", DateUtils.getCurrentTimestamp());
            values.put("name_is_interest_enable", party.isSupplier() ? "1" : "0");
            values.put("name_interest_rate_new", AmountFormatter.roundAmount(party.getInitialBalance()));
            values.put("name_interest_time_period", party.getTxnCount());
            values.put("name_interest_charge_after_factor", party.getReminderDays());
            values.put("name_interest_charge_after_period", party.getReminderOption());
            id = insertRow("kb_names", values, "name_id");
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
        return id;
    }


    /**
     * Takes the database explicitly so it can run on a connection the caller already holds. It
     * returns a mapped Transaction only when exactly one row matches, and null otherwise or on
     * error.
     */
    public Transaction getTransactionById(SQLiteDatabase db, int txnId) {
        String sql = "Select * from kb_transactions where txn_id = " + txnId;
        try {
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() == 1) {
                Transaction transaction = new Transaction();
                if (cursor.moveToFirst()) {
                    transaction = cursorToTransaction(cursor);
                }
                cursor.close();
                return transaction;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return null;
    }

    /**
     * Same exact-date match as getPartiesDueSms, but on date_remind_me_on, returning party id to
     * name. A row that fails to read is reported and skipped, and the loop goes on.
     */
    public Map<Integer, String> getPartyNamesDueReminder(final Date date) {
        String qry = "select * from kb_names where amount > 0 and date_remind_me_on is not null and date_remind_me_on = "
                + '\'' + DateUtils.formatDateTime(date) + '\'';

        Map<Integer, String> map = new HashMap<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(qry, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        int partyId = cursor.getInt(cursor.getColumnIndex("name_id"));
                        String fullName = cursor.getString(cursor.getColumnIndex("full_name"));
                        map.put(partyId, fullName);
                    } catch (Exception e) {
                        CrashReporter.recordException(e);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }
        return map;
    }

    /**
     * Deletes all transactions of a party. Success is reported only when at least one row went
     * away, so a party with none gets the failure status. While foreign keys are on, its links
     * must be removed first.
     */
    public StatusCode deleteTransactionsForParty(int partyId) {
        StatusCode status = StatusCode.ERROR_TXN_DELETE_FAILED;
        try {
            if (deleteRow("kb_transactions", "txn_name_id=?",
                    new String[]{
                            String.valueOf(partyId)
                    }) >= 1) {
                status = StatusCode.ERROR_TXN_DELETE_SUCCESS;
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
        return status;
    }

    /**
     * Inserts each party with contact details, balance, alias, notes and last transaction date
     * only. SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure. A party
     * whose trimmed name already exists is therefore skipped, and the result stays success. Only a
     * thrown exception, such as one from a null name, stops the loop with the failed status.
     */
    public StatusCode importParties(List<Party> listOfParties) {
        // create each party and add it to the table
        StatusCode result = StatusCode.ERROR_PARTY_IMPORT_SUCCESS;
        try {
            for (Party party : listOfParties) {
                ContentValues values = new ContentValues();
                values.put("full_name", party.getName().trim());
                values.put("phone_number", party.getMobile());
                values.put("email", party.getEmail());
                values.put("amount", party.getBalance());
                values.put("address", party.getAlias());
                values.put("name_notes", party.getNote());
                values.put("name_last_txn_date", DateUtils.formatDateTime(party.getLastTxnDate()));

                // insert into db
                insertRow("kb_names", values, "name_id");
            }
        } catch (Exception e) {
            result = StatusCode.ERROR_PARTY_IMPORT_FAILED;
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
        return result;
    }


    public List<Transaction> queryAllTransactions(SQLiteDatabase db) {
        return queryTransactionsBySql(db, "select * from kb_transactions");
    }


    /**
     * Builds a filtered transaction query. partyId -1 means all parties. The lower date bound is
     * formatted by formatDateTime and the upper by formatDay, and both are compared as text with
     * txn_date. rawQuery runs outside the try block, so an SQL error here reaches the caller.
     */
    public List<Transaction> getFilteredTransactions(List<Integer> txn_types, int partyId, Date fromDate, Date toDate) {
        List<Transaction> databaseTransactions = new ArrayList<>();
        String qry = null;
        if (txn_types != null && !txn_types.isEmpty()) {
            String intsAsStrings = "(";
            // Types become an IN list: [2, 3] builds "(2,3," and cutting the last character gives
            // "(2,3)". A null or empty list uses all four types instead.
            for (int type : txn_types) intsAsStrings += type + ",";
            intsAsStrings = intsAsStrings.substring(0, intsAsStrings.length() - 1) + ")";
            qry = "select * from kb_transactions where txn_type in " + intsAsStrings;
        } else {
            qry = "select * from kb_transactions where txn_type in " + "(3,2,1,0)";
        }
        if (partyId != -1) {
            qry += " AND txn_name_id=" + partyId;
        }

        if (fromDate != null && toDate != null) {
            String from = '\'' + DateUtils.formatDateTime(fromDate) + '\'';
            String to = '\'' + DateUtils.formatDay(toDate) + '\'';
            qry += " AND txn_date >= " + from + " AND txn_date <= " + to;
        } else if (fromDate != null) {
            String from = '\'' + DateUtils.formatDateTime(fromDate) + '\'';
            qry += " AND txn_date >= " + from;
        } else if (toDate != null) {
            String to = '\'' + DateUtils.formatDay(toDate) + '\'';
            qry += " AND txn_date <= " + to;
        }

        Cursor cursor = getReadableDatabase().rawQuery(qry, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Transaction item = cursorToTransaction(cursor);
                    databaseTransactions.add(item);
                }
                cursor.close();
            } catch (Exception e) {
                CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
                Log.i("Debugger Exception:", e.getMessage());
            }
        }
        return databaseTransactions;
    }


    // returns parties with balance > 0 whose last txn is older than the given number of days
    // and who have no pending remind, sms or ignore date
    public List<Party> getPartiesDueReminderWithin(final Date date, final int numberOfDays) {
        // substract these many days
        Calendar cal = Calendar.getInstance();
        // Cutoff is the given date minus numberOfDays. With a date on day 20 and numberOfDays 7,
        // the cutoff is day 13. A party whose newest transaction is on day 13 or earlier
        // qualifies, while one with a transaction on day 15 does not.
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, -numberOfDays);

        // The cutoff uses formatDateTime. The date that pending reminders are compared against
        // uses formatDay.
        String fromDate = '\'' + DateUtils.formatDateTime(cal.getTime()) + '\'';
        String toDate = '\'' + DateUtils.formatDay(date) + '\'';

        // The subquery groups transactions by party and keeps each group whose latest txn_date is
        // on or before the cutoff, yielding one txn_id per group. The join therefore gives one row
        // for each such party that has a positive balance.
        String qry = "select name_id, full_name, date_remind_me_on, name_last_txn_date, phone_number, date_send_sms_on, amount from "
                + "kb_transactions, kb_names"
                + " where name_id = txn_name_id and amount > 0 and txn_id in (select txn_id from kb_transactions"
                + " group by txn_name_id having max(txn_date) <= "
                + fromDate
                + ")";
        // Per-party exclusion check, filled in by String.format. It returns a row when any of the
        // remind, SMS or ignore dates is on or after the given day, and such a party is left out.
        // Locale.ENGLISH keeps %d as plain ASCII digits.
        String partyRemindMeSql = "select * from kb_names where name_id = %d and "
                + "((date_remind_me_on is not null and date_remind_me_on >= "
                + toDate + ") or " + "(date_send_sms_on is not null and " +
                "date_send_sms_on >= " + toDate + ")" + "or(date_ignore_till" +
                " is not null and date_ignore_till >= " + toDate + "))";

        List<Party> databaseParties = new ArrayList<>();
        try {
            SQLiteDatabase database = this.getReadableDatabase();
            Cursor cursor = database.rawQuery(qry, null);
            if (cursor != null) {
                //looping through entries
                while (cursor.moveToNext()) {
                    int partyId = cursor.getInt(cursor.getColumnIndex("name_id"));
                    Cursor temp = database.rawQuery(String.format(
                            Locale.ENGLISH, partyRemindMeSql, partyId), null);
                    if (temp != null) {
                        if (!temp.moveToFirst()) {
                            // if party has not been selected for remind me list, only then add
                            Party item = new Party();
                            item.setId(cursor.getInt(cursor.getColumnIndex("name_id")));
                            item.setName(cursor.getString((cursor.getColumnIndex("full_name"))));
                            item.setBalance(cursor.getDouble((cursor.getColumnIndex("amount"))));
                            item.setLastTxnDate(DateUtils.parseDateTime(cursor.getString(cursor.getColumnIndex("name_last_txn_date"))));
                            item.setMobile(cursor.getString(cursor.getColumnIndex("phone_number")));
                            String date2 = cursor.getString(cursor.getColumnIndex("date_remind_me_on"));
                            if (date2 != null && !date2.isEmpty()) {
                                item.setStartDate(DateUtils.parseDateTime(date2));
                            }
                            String date3 = cursor.getString(cursor.getColumnIndex("date_send_sms_on"));
                            if (date3 != null && !date3.isEmpty()) {
                                item.setEndDate(DateUtils.parseDateTime(date3));
                            }
                            databaseParties.add(item);
                        }
                        temp.close();
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
            Log.i("DBLogger", e.toString());
        }
        return databaseParties;
    }

    /**
     * Changes only the phone number and the modified time. Success is reported when exactly one
     * row changed.
     */
    public StatusCode updatePartyPhone(final int partyId, final String phoneNumber) {
        StatusCode status = StatusCode.ERROR_PARTY_UPDATE_FAILED;
        try {
            ContentValues values = new ContentValues();
            values.put("phone_number", phoneNumber);
            values.put("date_modified", DateUtils.getCurrentTimestamp());
            long res = updateRow("kb_names", values, "name_id=?",
                    new String[]{String.valueOf(partyId)});
            if (res == 1) {
                status = StatusCode.ERROR_PARTY_UPDATE_SUCCESS;
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
        return status;
    }

    /**
     * Exact name check against the stored full_name. Each single quote is doubled inside the SQL
     * literal, so Tom's Shop becomes 'Tom''s Shop'. A failed query yields false.
     */
    public boolean hasPartyNamed(String fullName) {
        boolean result = false;
        String sql = "Select count(*) from kb_names where full_name = "
                + '\'' + fullName.replace("'", "''") + '\'';
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                    result = true;
                } else {
                    result = false;
                }
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return result;
    }


    /**
     * Loads and decodes one stored image. Ids below 1 return null without a query. Null also comes
     * back when no row exists, when BitmapFactory cannot decode the bytes, or on any exception.
     */
    public Bitmap getImageBitmap(final long imageId) {
        if (imageId >= 1) {
            byte bitmapAsBytes[] = null;
            try {
                final String sql = "Select image_bitmap" + " from kb_images"
                        + " where image_id = " + imageId;

                Cursor cursor = getReadableDatabase().rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        bitmapAsBytes = cursor.getBlob(cursor.getColumnIndex("image_bitmap"));
                    }
                    cursor.close();
                }

                if (bitmapAsBytes != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapAsBytes, 0, bitmapAsBytes.length);
                    return bitmap;
                }
            } catch (Exception e) {
                CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            }
        }
        return null;
    }

    /**
     * Latest txn_date of the party, raised to the given date when that is later. currentTxnId > 0
     * leaves that transaction out, so editing it does not count its own old date. Example: the
     * other transactions reach day 5 and date is day 8, giving day 8. With date on day 3, the
     * result stays day 5.
     */
    public Date getLatestTxnDate(int partyId, int currentTxnId, Date date) {
        String QRY = "Select max(txn_date) from kb_transactions where txn_name_id = " + partyId
                + ((currentTxnId > 0) ? " and txn_id != " + currentTxnId : "");
        Date result = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(QRY, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = DateUtils.parseDateTime(cursor.getString(0));
                }
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        if (date != null && (result == null || date.after(result))) {
            result = date;
        }
        return result;
    }

    /**
     * One mapping shared by insertTransaction and updateTransaction, so both write the same
     * columns. Pairing: principalDue to txn_balance, outstanding to txn_received, status to
     * txn_no_of_installment_paid, interestAccrued to txn_interest_paid and fee to
     * txn_interest_balance. The interest rate is rounded before storing. cursorToTransaction reads
     * the same pairing back.
     */
    private ContentValues buildTransactionValues(final Transaction transaction) {
        ContentValues values = new ContentValues();
        values.put("txn_amount", transaction.getAmount());
        values.put("txn_date", DateUtils.formatDateTime(transaction.getDate()));
        values.put("txn_description", transaction.getDescription());
        values.put("txn_type", transaction.getType());

        // linkedId is stored in txn_image_id only when it is positive. Null or zero writes NULL,
        // so the foreign key to kb_images does not point at a row that does not exist.
        if (transaction.getLinkedId() != null && transaction.getLinkedId() > 0) {
            values.put("txn_image_id", transaction.getLinkedId());
        } else {
            values.putNull("txn_image_id");
        }
        values.put("txn_name_id", transaction.getPartyId());
        values.put("txn_is_settle_fully", transaction.isSettleFully() ? 1 : 0);
        values.put("txn_balance", transaction.getPrincipalDue());
        values.put("txn_received", transaction.getOutstanding());
        values.put("txn_no_of_installment_paid", transaction.getStatus());
        values.put("txn_interest_paid", transaction.getInterestAccrued());
        values.put("txn_interest_balance", transaction.getFee());
        values.put("txn_interest_rate_new", AmountFormatter.roundAmount(transaction.getInterestRate()));
        values.put("txn_interest_time_period", transaction.getInterestTimePeriod());
        values.put("txn_interest_charge_after_factor", transaction.getInterestChargeAfterFactor());
        values.put("txn_interest_charge_after_period", transaction.getInterestChargeAfterPeriod());

        return values;
    }


    /**
     * Parties with a positive balance and a remind or SMS date on or after the given date-time.
     * The ignore date is not considered here. A date stays unset on the Party when its column is
     * NULL or empty.
     */
    public List<Party> getPartiesDueReminderOrSms(final Date date) {
        String qry = "select * from kb_names where amount > 0 and ((date_remind_me_on is not null and date_remind_me_on >= "
                + '\'' + DateUtils.formatDateTime(date) + '\''
                + ") or (date_send_sms_on is not null and date_send_sms_on >= "
                + '\'' + DateUtils.formatDateTime(date) + '\''
                + "))";

        List<Party> databaseParties = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(qry, null);
            if (cursor != null) {
                //looping through all rows and adding to list
                while (cursor.moveToNext()) {
                    Party item = new Party();
                    item.setId(cursor.getInt(cursor.getColumnIndex("name_id")));
                    item.setName(cursor.getString((cursor.getColumnIndex("full_name"))));
                    item.setBalance(cursor.getDouble((cursor.getColumnIndex("amount"))));
                    String date2 = cursor.getString(cursor.getColumnIndex("date_remind_me_on"));
                    if (date2 != null && !date2.isEmpty()) {
                        item.setStartDate(DateUtils.parseDateTime(date2));
                    }
                    String date3 = cursor.getString(cursor.getColumnIndex("date_send_sms_on"));
                    if (date3 != null && !date3.isEmpty()) {
                        item.setEndDate(DateUtils.parseDateTime(date3));
                    }
                    databaseParties.add(item);
                }
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }
        return databaseParties;
    }

    /**
     * Sets one reminder column chosen by dateType, which must match one of the three column names.
     * Any other non-empty value still updates date_modified alone. Returns the number of rows
     * changed: 0 for a null or empty dateType, for no matching party, or on error.
     */
    public int setPartyReminderDate(final int partyId, final Date dueDate, final String dateType) {
        int res = 0;
        if (dateType != null && !dateType.isEmpty()) {
            try {
                ContentValues values = new ContentValues();
                if ("date_remind_me_on".equals(dateType)) {
                    values.put("date_remind_me_on", DateUtils.formatDateTime(dueDate));
                } else if ("date_send_sms_on".equals(dateType)) {
                    values.put("date_send_sms_on", DateUtils.formatDateTime(dueDate));
                } else if ("date_ignore_till".equals(dateType)) {
                    values.put("date_ignore_till", DateUtils.formatDateTime(dueDate));
                }
                values.put("date_modified", DateUtils.getCurrentTimestamp());
                res = (int) updateRow("kb_names", values, "name_id=?",
                        new String[]{String.valueOf(partyId)});
            } catch (Exception e) {
                CrashReporter.recordException(e);
                Log.i("DBLogger", e.toString());
            }
        }
        return res;
    }

    // method to create a new transaction
    public long insertTransaction(final Transaction transaction) {
        long id = -1;
        try {
            ContentValues values = buildTransactionValues(transaction);
            id = insertRow("kb_transactions", values, "txn_id");
            // After a successful insert, SyncManager starts its change-log service. The insert
            // itself was already enqueued by insertRowInDatabase. The method returns -1 on
            // failure.
            if (id > 0) {
                SyncManager.Companion.getInstance(VCreditApp.getAppContext())
                        .startChangeLogService(false);
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
        return id;
    }

    /**
     * Overwrites all mapped columns of the row with transaction.getId() and stamps
     * txn_date_modified. Success is reported only when exactly one row changed.
     */
    public StatusCode updateTransaction(SQLiteDatabase writableDatabase,
                                        final Transaction transaction) {
        StatusCode status = StatusCode.ERROR_TXN_UPDATE_FAILED;
        try {
            ContentValues values = buildTransactionValues(transaction);
            values.put("txn_date_modified", DateUtils.getCurrentTimestamp());
            long res = updateRow("kb_transactions", values, "txn_id=?",
                    new String[]{String.valueOf(transaction.getId())});
            if (res == 1) {
                status = StatusCode.ERROR_TXN_UPDATE_SUCCESS;
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
        return status;
    }

    /**
     * Sums txn_amount per type, using the same type, party and date filters as
     * getFilteredTransactions. The map holds only types that have rows: filtering on [2, 3] when
     * only type 2 rows exist gives one entry. rawQuery runs outside the try block, so SQL errors
     * reach the caller.
     */
    public Map<Integer, Double> getTotalsByType(List<Integer> txnTypes, int partyId, Date fromDate, Date toDate) {
        String qry;
        if (txnTypes != null && !txnTypes.isEmpty()) {
            String intsAsStrings = "(";
            for (int type : txnTypes)
                intsAsStrings += type + ",";
            intsAsStrings = intsAsStrings.substring(0, intsAsStrings.length() - 1) + ")";
            qry = "select txn_type , sum(txn_amount) as amount from kb_transactions where txn_type in "
                    + intsAsStrings;
        } else {
            qry = "select txn_type , sum(txn_amount) as amount from kb_transactions where txn_type in "
                    + "(3,2,1,0)";
        }

        if (partyId != -1) {
            qry += " AND txn_name_id=" + partyId;
        }

        if (fromDate != null && toDate != null) {
            String from = '\'' + DateUtils.formatDateTime(fromDate) + '\'';
            String to = '\'' + DateUtils.formatDay(toDate) + '\'';
            qry += " AND txn_date >= " + from + " AND txn_date <= " + to;
        } else if (fromDate != null) {
            String from = '\'' + DateUtils.formatDateTime(fromDate) + '\'';
            qry += " AND txn_date >= " + from;
        } else if (toDate != null) {
            String to = '\'' + DateUtils.formatDay(toDate) + '\'';
            qry += " AND txn_date <= " + to;
        }

        qry += " group by txn_type";
        SQLiteDatabase db = this.getReadableDatabase();
        Map<Integer, Double> transactions = new HashMap<>();

        Cursor cursor = db.rawQuery(qry, null);
        if (cursor != null) {
            try {
                // one row per transaction type
                while (cursor.moveToNext()) {
                    int type = cursor.getInt(cursor.getColumnIndex("txn_type"));
                    double amt = cursor.getDouble(cursor.getColumnIndex("amount"));
                    transactions.put(type, amt);
                }
                cursor.close();
            } catch (Exception e) {
                CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
                Log.i("Debugger Exception:", e.getMessage());
            }
        }
        return transactions;
    }


    /**
     * Get transactions of a party, most recent first.
     */
    public List<Transaction> getTransactionsForPartyLimited(SQLiteDatabase database, int partyId, int limit) {
        // Always asks for descending order, so a limit keeps the newest rows. A limit of 10
        // returns the ten latest by txn_date.
        return getTransactionsForPartyOrdered(database, partyId, limit, true);
    }

    /**
     * Get party transactions with explicit ordering.
     */
    public List<Transaction> getTransactionsForPartyOrdered(SQLiteDatabase database, int partyId, int limit, boolean descending) {
        // A limit of 0 or less adds no LIMIT clause. descending false leaves the SQLite default
        // ascending order.
        String sql = "select * from kb_transactions where txn_name_id = " +
                partyId +
                " order by " +
                "txn_date" +
                (descending ? " desc " : "") +
                (limit > 0 ? " limit " + limit : "");
        return queryTransactionsBySql(database, sql);
    }


    // returns a list of names and their net balance as on a date
    public List<Party> getPartyBalancesAsOf(final Date date) {
        // Per-party balance up to and including the given day. receivable sums txn_balance plus
        // txn_interest_balance for types 2 and 3, payable sums txn_balance for types 0 and 1, and
        // the balance is receivable minus payable. Example: 800 principal and 50 interest
        // receivable against 300 payable gives 550. Parties with no transaction on or before that
        // day are absent.
        String qry = "select txn_name_id, full_name, name_last_txn_date, phone_number, name_notes"
                + ",  sum( CASE WHEN txn_type in (2,3) THEN txn_balance + txn_interest_balance END) as receivable"
                + ", sum( CASE WHEN txn_type in (0,1) THEN txn_balance END) as payable from "
                + "kb_transactions LEFT JOIN kb_names ON txn_name_id = name_id where txn_date <= '"
                + DateUtils.formatDay(date)
                + "' group by txn_name_id";
        List<Party> party = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(qry, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Party tempPrty = new Party();
                    tempPrty.setId(cursor.getInt(cursor.getColumnIndex("txn_name_id")));
                    tempPrty.setBalance(cursor.getDouble(cursor.getColumnIndex("receivable"))
                            - cursor.getDouble(cursor.getColumnIndex("payable")));
                    tempPrty.setMobile(cursor.getString(cursor.getColumnIndex("phone_number")));
                    tempPrty.setNote(cursor.getString(cursor.getColumnIndex("name_notes")));
                    tempPrty.setName(cursor.getString(cursor.getColumnIndex("full_name")));
                    String date2 = cursor.getString(cursor.getColumnIndex("name_last_txn_date"));
                    tempPrty.setLastTxnDate(DateUtils.parseDateTime(date2));
                    party.add(tempPrty);
                }
                cursor.close();
            } catch (Exception e) {
                CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
                Log.i("Debugger Exception:", e.getMessage());
            }
        }
        return party;
    }

    /**
     * Keeps one FTS row per transaction. When exactly one row exists its text is updated, and when
     * none exists one is inserted. More than one is treated as corruption and reported through the
     * catch without a change. These writes go straight to the database, so they are not enqueued
     * for sync.
     */
    public void updateFtsIndex(final Transaction transaction) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            // Looks the entry up by fts_txn_id, so the transaction must already have its final id.
            final String ftsCheckQry = "select docid,* from kb_fts_vtable where fts_txn_id=" + transaction.getId();
            Cursor cursor = database.rawQuery(ftsCheckQry, null);

            // The indexed text combines the party name from NameCache, the description and the
            // amount.
            String ftsText = "'fts_txn_id= '"
                    + NameCache.getInstance().getNameById(transaction.getPartyId())
                    + " " + transaction.getDescription()
                    + " " + transaction.getAmount() + "'";

            if (cursor != null) {
                int ftsCount = cursor.getCount();
                if (ftsCount == 1) { // single matching entry exist, need to update text
                    int rowIndex = cursor.getColumnIndex("docid");
                    if (cursor.moveToFirst()) {
                        long ftsRowId = cursor.getLong(rowIndex);
                        ContentValues values = new ContentValues();
                        values.put("fts_name_id", transaction.getPartyId());
                        values.put("fts_txn_id", transaction.getId());
                        values.put("fts_text", ftsText);
                        database.update("kb_fts_vtable", values, "docid=?",
                                new String[]{Long.toString(ftsRowId)});
                    }

                } else if (ftsCount == 0) {
                    // no matching entry exist
                    ContentValues values = new ContentValues();
                    values.put("fts_name_id", transaction.getPartyId());
                    values.put("fts_txn_id", transaction.getId());
                    values.put("fts_text", ftsText);
                    database.insert("kb_fts_vtable", null, values);
                } else {
                    // found multiple entry for same txn id
                    cursor.close();
                    // Thrown only to reach the catch below, which records it. The cursor is closed
                    // first because that catch does not close it.
                    throw new SQLiteDatabaseCorruptException();
                }
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
    }

    /**
     * Receivable minus payable over txn_balance, with the same filter building as
     * getFilteredTransactions. An aggregate without GROUP BY returns one row, so the loop body
     * runs once. Example: types 2 and 3 total 1200 and types 0 and 1 total 450, giving 750.
     */
    public double getNetBalance(List<Integer> txnTypes, int partyId, Date fromDate, Date toDate) {
        String qry = "";
        if (txnTypes != null && !txnTypes.isEmpty()) {
            String intsAsStrings = "(";
            for (int type : txnTypes) intsAsStrings += type + ",";
            intsAsStrings = intsAsStrings.substring(0, intsAsStrings.length() - 1) + ")";
            qry = "select sum( CASE WHEN txn_type in (2,3) THEN txn_balance END) as receivable"
                    + ",sum( CASE WHEN txn_type in (0,1) THEN txn_balance END) as payable from "
                    + "kb_transactions where txn_type in " + intsAsStrings;
        } else {
            qry = "select sum( CASE WHEN txn_type in (2,3) THEN txn_balance END) as receivable"
                    + ",sum( CASE WHEN txn_type in (0,1) THEN txn_balance END) as payable from "
                    + "kb_transactions where txn_type in " + "(3,2,1,0)";
        }

        if (partyId != -1) {
            qry += " AND txn_name_id=" + partyId;
        }

        if (fromDate != null && toDate != null) {
            String from = '\'' + DateUtils.formatDateTime(fromDate) + '\'';
            String to = '\'' + DateUtils.formatDay(toDate) + '\'';
            qry += " AND txn_date >= " + from + " AND txn_date <= " + to;
        } else if (fromDate != null) {
            String from = '\'' + DateUtils.formatDateTime(fromDate) + '\'';
            qry += " AND txn_date >= " + from;
        } else if (toDate != null) {
            String to = '\'' + DateUtils.formatDay(toDate) + '\'';
            qry += " AND txn_date <= " + to;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        double balance = 0;
        Cursor cursor = db.rawQuery(qry, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    balance = cursor.getDouble(cursor.getColumnIndex("receivable"))
                            - cursor.getDouble(cursor.getColumnIndex("payable"));

                }
                cursor.close();
            } catch (Exception e) {
                CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
                Log.i("Debugger Exception:", e.getMessage());
            }
        }
        return balance;

    }

    /**
     * Removes the FTS row of one transaction with direct SQL, outside the sync logging.
     */
    public void deleteFtsByTransaction(final int txnId) {
        String qry = String.valueOf(txnId);
        String sql = "Delete from kb_fts_vtable" + " where fts_txn_id=" + qry;

        try {
            getWritableDatabase().execSQL(sql);
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
    }

    /**
     * Compresses the bitmap and stores the bytes. A quality of 0 or less becomes 100. With an
     * imageId, that row is updated and the id is returned when a row changed; an update that
     * matches nothing returns 0. Without one, a new row is inserted and its id is returned. The
     * result is -1 when the insert fails or an exception occurs.
     */
    public Long saveImage(Long imageId, Bitmap bitmap, int quality, Bitmap.CompressFormat compressFormat) {
        Long insertId = -1L;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (quality <= 0) {
                quality = 100;
            }
            bitmap.compress(compressFormat, quality, stream);

            byte[] byteArray = stream.toByteArray();
            ContentValues values = new ContentValues();
            values.put("image_bitmap", byteArray);

            if (imageId != null) {
                // The true flag marks the sync request as carrying a blob. The insert branch sets
                // the same flag.
                insertId = updateRowLogged("kb_images", values,
                        "image_id = ?",
                        new String[]{String.valueOf(imageId)}, true);
            } else {
                insertId = insertRowWithOptions("kb_images", values, "image_id", false, true, true);
            }

        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        if (imageId != null && insertId > 0) {
            return imageId;
        }

        return insertId;

    }

    /**
     * Links of one party, read on a caller-supplied database.
     */
    public List<Installment> getTxnLinksForParty(SQLiteDatabase database, int partyId) {
        String query = "select * from kb_txn_links where txn_links_party_id = " + partyId;

        return queryTxnLinks(database, query);
    }

    /**
     * Column pairing: txn_links_txn_1_id to sequenceNo, txn_links_txn_2_id to status, the two type
     * columns to paidCount and daysLate, the amount to principal and the interest to interest.
     * saveTxnLink writes the same pairing. getTransactionsByLinks relies on sequenceNo and status
     * holding the two transaction ids.
     */
    private List<Installment> queryTxnLinks(SQLiteDatabase db, String query) {
        List<Installment> links = new ArrayList<>();

        try {
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Installment temp = new Installment();
                    temp.setInstallmentId(cursor.getInt(cursor.getColumnIndex("txn_links_id")));
                    temp.setPartyId(cursor.getInt(cursor.getColumnIndex("txn_links_party_id")));
                    temp.setSequenceNo(cursor.getInt(cursor.getColumnIndex("txn_links_txn_1_id")));
                    temp.setStatus(cursor.getInt(cursor.getColumnIndex("txn_links_txn_2_id")));
                    temp.setPrincipal(cursor.getDouble(cursor.getColumnIndex("txn_links_amount")));
                    temp.setInterest(cursor.getDouble(cursor.getColumnIndex("txn_links_interest")));
                    temp.setPaidCount(cursor.getInt(cursor.getColumnIndex("txn_links_txn_1_type")));
                    temp.setDaysLate(cursor.getInt(cursor.getColumnIndex("txn_links_txn_2_type")));
                    temp.setClosedTxnRefId(cursor.getInt(cursor.getColumnIndex("txn_links_closed_txn_ref_id")));
                    links.add(temp);
                }
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }
        return links;
    }


    /**
     * Deletes one image row. With foreign keys on, this fails while a party or transaction still
     * references the image.
     */
    public StatusCode deleteImage(final long imageId) {
        StatusCode status = StatusCode.ERROR_IMAGE_DELETE_FAILED;
        try {
            long flag = deleteRow("kb_images", "image_id=?",
                    new String[]{String.valueOf(imageId)});
            if (flag == 1) {
                status = StatusCode.ERROR_IMAGE_DELETE_SUCCESS;
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
        return status;
    }

    /**
     * Removes all FTS rows of a party with direct SQL, outside the sync logging.
     */
    public void deleteFtsByParty(final int partyId) {
        String qry = String.valueOf(partyId);
        String query = "Delete from kb_fts_vtable" + " where fts_name_id=" + qry;
        try {
            getWritableDatabase().execSQL(query);
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
    }

    /**
     * Selects the same parties as getPartiesDueReminderWithin and turns them into one notification
     * line. Returns null when no party qualifies or on error.
     */
    public String getReminderMessage(final Date date, final int numberOfDays) {
        // substract these many days
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, -numberOfDays);

        String fromDate = '\'' + DateUtils.formatDateTime(cal.getTime()) + '\'';
        String toDate = '\'' + DateUtils.formatDay(date) + '\'';

        String qry = "select name_id, full_name from kb_transactions, kb_names"
                + " where name_id = txn_name_id and amount > 0 and txn_id in (select txn_id from kb_transactions"
                + " group by txn_name_id having max(txn_date) <= "
                + fromDate
                + ")";
        String partyRemindMeSql = "select full_name from kb_names where name_id = %d and "
                + "((date_remind_me_on is not null and date_remind_me_on >= "
                + toDate + ") or " + "(date_send_sms_on is not null and " +
                "date_send_sms_on >= " + toDate + ") or (date_ignore_till" +
                " is not null and date_ignore_till" +
                " >= " + toDate + "))";
        String name = null;
        try {
            SQLiteDatabase database = this.getReadableDatabase();
            Cursor cursor = database.rawQuery(qry, null);

            if (cursor != null) {
                List<String> names = new ArrayList<>();
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    Cursor temp = database.rawQuery(String.format(Locale.ENGLISH, partyRemindMeSql, id), null);
                    if (temp != null) {
                        if (!temp.moveToFirst()) {
                            // if party has not been selected for remind me list, only then add
                            names.add(cursor.getString(1));
                        }
                        temp.close();
                    }
                }
                // One name uses the single-party string. More names use the first name plus the
                // count of the others, so three names give the first name and "2".
                if (names.size() > 0) {
                    String firstName = names.get(0);
                    if (names.size() > 1) {
                        name = StringResources.getFormattedString(R.string.collect_payment_from_party_notify_multiple,
                                new String[]{firstName, String.valueOf(names.size() - 1)});
                    } else {
                        name = StringResources.getFormattedString(R.string.collect_payment_from_party_notify_single,
                                new String[]{firstName});
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }
        return name;
    }

    /**
     * Chooses each link's transaction id by type: the first-side id (sequenceNo) for types 2 and
     * 3, and the second-side id (status) otherwise. The list needs at least one link, because the
     * trim after the loop expects a trailing comma.
     */
    public List<Transaction> getTransactionsByLinks(int type, List<Installment> links) {
        String querySql = "SELECT * FROM kb_transactions WHERE txn_id IN (";
        for (Installment link : links) {
            if (type == 3 || type == 2) {
                querySql += link.getSequenceNo() + ",";
            } else {
                querySql += link.getStatus() + ",";
            }
        }
        querySql = querySql.substring(0, querySql.length() - 1) + ")";
        return queryTransactions(querySql);
    }

    private List<Transaction> queryTransactions(String querySql) {
        return queryTransactionsBySql(getReadableDatabase(), querySql);
    }


    /**
     * Deletes one interest term by id. Success is reported only when exactly one row went away.
     */
    public StatusCode deleteInterestTerm(long id) {
        try {
            long count = deleteRow("kb_interest_terms", "interest_term_id=?",
                    new String[]{String.valueOf(id)});
            if (count == 1) {
                return StatusCode.ERROR_INTEREST_TERM_DELETE_SUCCESS;
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return StatusCode.ERROR_INTEREST_TERM_DELETE_FAILURE;
    }

    /**
     * Writes the term back with the same field-to-column pairing getAllInterestTerms reads,
     * rounding the rate first. Success is reported only when exactly one row changed.
     */
    public StatusCode updateInterestTerm(InterestTerm term) {
        try {
            ContentValues values = new ContentValues();
            values.put("it_interest_rate_new", AmountFormatter.roundAmount(term.getInterestRate()));
            values.put("it_interest_period", term.getChargeFactor());
            values.put("it_interest_charge_after_factor", term.getMinimumTerm());
            values.put("it_interest_charge_after_period", term.getTimePeriod());
            values.put("it_is_default", term.getEndDay());
            values.put("it_is_editable", term.getStartDay());

            long res = updateRow("kb_interest_terms", values,
                    "interest_term_id=?",
                    new String[]{String.valueOf(term.getTermId())});

            if (res == 1) {
                return StatusCode.ERROR_INTEREST_TERM_SAVE_SUCCESS;
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return StatusCode.ERROR_INTEREST_TERM_SAVE_FAILURE;
    }

    /**
     * Inserts one link row through the helper's own writable connection, with sync logging on.
     * txn_links_closed_txn_ref_id starts as NULL.
     */
    public StatusCode saveTxnLink(SQLiteDatabase db, Installment link) {
        StatusCode status = StatusCode.ERROR_TXN_LINK_SAVE_FAILED;
        try {
            ContentValues values = new ContentValues();
            values.put("txn_links_party_id", link.getPartyId());
            values.put("txn_links_txn_1_id", link.getSequenceNo());
            values.put("txn_links_txn_2_id", link.getStatus());
            values.put("txn_links_txn_1_type", link.getPaidCount());
            values.put("txn_links_txn_2_type", link.getDaysLate());
            values.put("txn_links_amount", link.getPrincipal());
            values.put("txn_links_interest", link.getInterest());
            // The link's due date is stored as date_created, which is the column getTxnLinksSince
            // filters on.
            values.put("date_created", DateUtils.formatDateTime(link.getDueDate()));
            values.putNull("txn_links_closed_txn_ref_id");
            // inserts the link into the database
            long insertId = insertRow("kb_txn_links", values, "txn_links_id");
            if (insertId > 0) {
                status = StatusCode.ERROR_TXN_LINK_SAVE_SUCCESS;
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }
        return status;
    }

    /**
     * Deletes one link by id. Any deleted row counts as success.
     */
    public StatusCode deleteTxnLink(SQLiteDatabase db, int linkId) {
        StatusCode status = StatusCode.ERROR_TXN_LINK_DELETE_FAILED;
        try {
            if (deleteRow("kb_txn_links", "txn_links_id = ?",
                    new String[]{String.valueOf(linkId)}) > 0) {
                status = StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS;
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }
        return status;
    }

    /**
     * Links of a party whose date_created is on or after the given date-time.
     */
    public List<Installment> getTxnLinksSince(int partyId, Date date) {
        String query = "select * from kb_txn_links where date_created >= '"
                + DateUtils.formatDateTime(date) + "' and txn_links_party_id = " + partyId;

        return queryTxnLinks(getReadableDatabase(), query);

    }


    public List<Transaction> getOutstandingTransactions(List<Integer> transactionTypes, boolean checkInterestRate) {
        return getOutstandingTransactionsBefore(transactionTypes, checkInterestRate, null);
    }

    /**
     * Transactions of all parties with a positive txn_balance, oldest first. endDate is inclusive
     * and compared as a day string. The type list and the positive-rate filter are optional.
     */
    public List<Transaction> getOutstandingTransactionsBefore(List<Integer> transactionTypes, boolean checkInterestRate, Date endDate) {
        String sql = "SELECT * FROM kb_transactions WHERE txn_balance > 0.0 "
                + (endDate != null ? " AND txn_date <= '" + DateUtils.formatDay(endDate) + "'" : "");
        if (transactionTypes != null && !transactionTypes.isEmpty()) {
            String intsAsStrings = " AND txn_type IN (";
            for (int type : transactionTypes) {
                intsAsStrings += type + ",";
            }
            intsAsStrings = intsAsStrings.substring(0, intsAsStrings.length() - 1) + ")";
            sql = sql + intsAsStrings;
        }
        sql = sql + (checkInterestRate ? " AND txn_interest_rate_new > 0 " : "")
                + " ORDER BY txn_date";
        return queryTransactions(sql);
    }

    public List<Transaction> getTransactionsByTypes(int partyId, List<Integer> types) {
        return getPartyOutstandingTransactions(partyId, types, false, null);
    }

    public List<Transaction> getTransactionsByTypesAndRate(int partyId, List<Integer> types, boolean checkInterestRate) {
        return getPartyOutstandingTransactions(partyId, types, checkInterestRate, null);
    }

    public List<Transaction> getTransactionsByTypesBefore(int partyId, List<Integer> types, Date endDate) {
        return queryPartyOutstandingTransactions(getReadableDatabase(), partyId, types, false, endDate);
    }

    public List<Transaction> getPartyOutstandingTransactions(int partyId, List<Integer> types, boolean checkInterestRate, Date endDate) {
        return queryPartyOutstandingTransactions(getReadableDatabase(), partyId, types, checkInterestRate, endDate);
    }

    /**
     * Same selection for one party, except that endDate is exclusive and formatted as a date-time,
     * unlike getOutstandingTransactionsBefore.
     */
    public List<Transaction> queryPartyOutstandingTransactions(SQLiteDatabase database,
                                                               int partyId, List<Integer> types,
                                                               boolean checkInterestRate, Date endDate) {
        String sql = "SELECT * FROM kb_transactions WHERE txn_name_id = " + partyId;
        if (types != null && !types.isEmpty()) {
            String intsAsStrings = " AND txn_type IN (";
            for (int type : types) {
                intsAsStrings += type + ",";
            }
            intsAsStrings = intsAsStrings.substring(0, intsAsStrings.length() - 1) + ")";
            sql = sql + intsAsStrings;
        }
        sql = sql + " AND txn_balance > 0.0 " +
                (endDate != null ? " AND txn_date < '" + DateUtils.formatDateTime(endDate) + "'" : "") +
                (checkInterestRate ? " AND txn_interest_rate_new > 0 " : "") +
                " ORDER BY txn_date";
        return queryTransactionsBySql(database, sql);
    }

    /**
     * Runs any transaction SELECT and maps each row. On an error, the rows read so far are
     * returned.
     */
    private List<Transaction> queryTransactionsBySql(SQLiteDatabase database, String sql) {
        List<Transaction> budgets = new ArrayList<>();
        try {
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Transaction item = cursorToTransaction(cursor);
                    budgets.add(item);
                }
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DB Exception:", e.getMessage());
        }
        return budgets;
    }

    /**
     * Reads columns by name, so the query must select every mapped column. The select * queries in
     * this class do.
     */
    private Transaction cursorToTransaction(Cursor cursor) {
        Transaction item = new Transaction();
        item.setId(cursor.getInt(cursor.getColumnIndex("txn_id")));
        item.setPartyId(cursor.getInt(cursor.getColumnIndex("txn_name_id")));
        item.setDate(DateUtils.parseDateTime(cursor.getString(cursor.getColumnIndex("txn_date"))));
        item.setAmount(cursor.getDouble(cursor.getColumnIndex("txn_amount")));
        item.setType(cursor.getInt(cursor.getColumnIndex("txn_type")));
        item.setDescription(cursor.getString(cursor.getColumnIndex("txn_description")));
        item.setLinkedId(Long.valueOf(cursor.getLong(cursor.getColumnIndex("txn_image_id"))));
        item.setSettleFully(cursor.getInt(cursor.getColumnIndex("txn_is_settle_fully")) == 1);
        item.setPrincipalDue(cursor.getDouble(cursor.getColumnIndex("txn_balance")));
        item.setOutstanding(cursor.getDouble(cursor.getColumnIndex("txn_received")));
        item.setStatus(cursor.getInt(cursor.getColumnIndex("txn_no_of_installment_paid")));
        item.setInterestAccrued(cursor.getDouble(cursor.getColumnIndex("txn_interest_paid")));
        item.setFee(cursor.getDouble(cursor.getColumnIndex("txn_interest_balance")));
        item.setInterestRate(cursor.getDouble(cursor.getColumnIndex("txn_interest_rate_new")));
        item.setInterestTimePeriod(cursor.getInt(cursor.getColumnIndex("txn_interest_time_period")));
        item.setInterestChargeAfterFactor(cursor.getInt(cursor.getColumnIndex("txn_interest_charge_after_factor")));
        item.setInterestChargeAfterPeriod(cursor.getInt(cursor.getColumnIndex("txn_interest_charge_after_period")));
        return item;
    }

    /**
     * Returns the new term id, or -1 when the insert fails.
     */
    public long insertInterestTerm(InterestTerm term) {

        long id = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("it_interest_rate_new", AmountFormatter.roundAmount(term.getInterestRate()));
            values.put("it_interest_period", term.getChargeFactor());
            values.put("it_interest_charge_after_factor", term.getMinimumTerm());
            values.put("it_interest_charge_after_period", term.getTimePeriod());
            values.put("it_is_default", term.getEndDay());
            values.put("it_is_editable", term.getStartDay());
            id = insertRow("kb_interest_terms", values, "interest_term_id");

        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return id;
    }

    /**
     * Plain insert with sync logging on. nullName is passed on as the key column of the sync
     * request.
     */
    private long insertRow(final String tableName, final ContentValues values, final String nullName) {
        return insertRowWithOptions(tableName, values, nullName, false, false, true);
    }

    private long insertRowWithOptions(final String tableName, final ContentValues values, final String nullName,
                                      final boolean isId, final boolean isClosed, final boolean loggable) {
        return insertRowInDatabase(getWritableDatabase(), tableName, values, nullName, isId, isClosed, loggable);
    }

    /**
     * isId picks insertWithOnConflict with CONFLICT_REPLACE, where SQLite deletes any row clashing
     * on a unique key before inserting. The returned id can therefore differ from the old row's
     * id. Plain insert returns -1 on failure instead of throwing. Only a positive id with loggable
     * true is enqueued.
     */
    private long insertRowInDatabase(SQLiteDatabase database, final String tableName, final ContentValues values,
                                     final String nullName, final boolean isId, final boolean isClosed,
                                     final boolean loggable) {
        long rowId = isId
                ? database.insertWithOnConflict(tableName, null, values,
                SQLiteDatabase.CONFLICT_REPLACE)
                : database.insert(tableName, null, values);

        if (rowId > 0 && loggable) {
            logInsert(database, tableName, values, 1,
                    rowId, nullName, isId, isClosed);
        }
        return rowId;
    }

    private long updateRow(final String tableName, final ContentValues values, final String whereClause,
                           final String[] whereArgs) {
        return updateRowLogged(tableName, values, whereClause, whereArgs, false);
    }

    /**
     * update returns the number of affected rows, not a row id. That count is passed as rowId to
     * the sync request when it is positive.
     */
    private long updateRowLogged(final String tableName, final ContentValues values, final String whereClause,
                                 final String[] whereArgs, boolean isClosed) {
        SQLiteDatabase database = getWritableDatabase();
        long rowId = database.update(tableName, values, whereClause, whereArgs);
        if (rowId > 0) {
            logUpdate(database, tableName, values, whereClause, whereArgs, 2,
                    rowId, isClosed);
        }
        return rowId;
    }

    /**
     * When rows were removed, enqueues operation 3 with the where clause and its arguments, null
     * values and rowId fixed at 1.
     */
    private long deleteRow(final String tableName, final String whereClause, final String[] whereArgs) {
        SQLiteDatabase database = getWritableDatabase();
        long affectedCount = database.delete(tableName, whereClause, whereArgs);
        if (affectedCount > 0) {
            logUpdate(database, tableName, null, whereClause, whereArgs, 3,
                    1L, false);
        }
        return affectedCount;
    }

    /**
     * Packs an insert into a SqlRequest for SyncManager. It carries the table, the values, the new
     * row id, the key column taken from nullName, overwrite from isId and the blob flag from
     * isClosed.
     */
    private void logInsert(final SQLiteDatabase database, final String tableName,
                           final ContentValues values, final int operationType, final long insertId,
                           final String nullName, final boolean isId, final boolean isClosed) {
        SqlRequest request = new SqlRequest();
        request.setDatabase(database);
        request.setTableName(tableName);
        request.setNullColumnHack(null);
        request.setContentValues(values);
        request.setOperationType(operationType);
        request.setRowId(insertId);
        request.setKeyColumn(nullName);
        request.setOverwrite(isId);
        request.setHasBlob(isClosed);
        SyncManager.Companion.getInstance(VCreditApp.getAppContext()).enqueueSync(request);
    }

    /**
     * Used for both updates (operation 2) and deletes (operation 3). The request carries the where
     * clause and arguments rather than a row id list, and overwrite is always set.
     */
    private void logUpdate(final SQLiteDatabase database, final String tableName, final ContentValues contentValues,
                           final String whereClause, final String[] whereArgs, final int operationType,
                           long rowId, boolean isClosed) {
        SqlRequest request = new SqlRequest();
        request.setOverwrite(true);
        request.setWhereClause(whereClause);
        request.setWhereArgs(whereArgs);
        request.setOperationType(operationType);
        request.setTableName(tableName);
        request.setDatabase(database);
        request.setContentValues(contentValues);
        request.setRowId(rowId);
        request.setHasBlob(isClosed);
        SyncManager.Companion.getInstance(VCreditApp.getAppContext()).enqueueSync(request);
    }

    /**
     * Executes the statement first, so a failing statement throws before anything is enqueued. A
     * successful one is enqueued as operation 4, marked not syncable and as a schema change tagged
     * with the target version.
     */
    private void logRawSql(final SQLiteDatabase database, final String tableName,
                           final String statement, final int version) {
        database.execSQL(statement);

        SqlRequest request = new SqlRequest();
        request.setTableName(tableName);
        request.setDatabase(database);
        request.setNullColumnHack(null);
        request.setStatement(statement);
        request.setSyncable(false);
        request.setOperationType(4);
        request.setSchemaChange(true);
        request.setDbVersion(version);
        SyncManager.Companion.getInstance(VCreditApp.getAppContext()).enqueueSync(request);
    }
}
