/*
 * Seeds the interest-related rows in kb_settings, adds the balance and interest columns to
 * kb_transactions and kb_names, and fills them for existing rows. It also creates the kb_txn_links
 * and kb_interest_terms tables and inserts one default interest term. The steps must run in the
 * order shown, because each UPDATE needs its columns to have been added first. Any failing
 * statement throws out of execSQL and ends the method, leaving the later steps unrun.
 */
package in.android.vcredit.db.migration;

import android.database.sqlite.SQLiteDatabase;

public class SchemaUpgrade {

    /**
     * Runs only once per database. A second call fails at the first ALTER TABLE, because ADD
     * COLUMN rejects a column that already exists, and CREATE TABLE likewise rejects an existing
     * table.
     */
    public static void addInterestColumns(SQLiteDatabase sqLiteDatabase) {
        // INSERT OR REPLACE resets each setting to the default given here, even when the key
        // already holds a value.
        sqLiteDatabase.execSQL("INSERT OR REPLACE INTO " + "kb_settings" + "(" + "setting_key" + ", " +
                "setting_value" + ") VALUES('SETTING_ADD_CUSTOMER_BUTTON_VARIANT_USER', '0')");
        sqLiteDatabase.execSQL("INSERT OR REPLACE INTO " + "kb_settings" + "(" + "setting_key" + ", " +
                "setting_value" + ") VALUES('VCREDIT_LINK_PAYMENT_WITH_CREDIT', '0')");

        sqLiteDatabase.execSQL("INSERT OR REPLACE INTO " + "kb_settings" + "(" + "setting_key" + ", " +
                "setting_value" + ") VALUES('VCREDIT_INTEREST_ENABLED', '0')");
        sqLiteDatabase.execSQL("INSERT OR REPLACE INTO " + "kb_settings" + "(" + "setting_key" + ", " +
                "setting_value" + ") VALUES('VCREDIT_INTEREST_RATE', '0')");
        // This setting is seeded as 1, unlike the others, which start at 0; the default interest
        // term below also uses period 1.
        sqLiteDatabase.execSQL("INSERT OR REPLACE INTO " + "kb_settings" + "(" + "setting_key" + ", " +
                "setting_value" + ") VALUES('VCREDIT_INTEREST_TIME_PERIOD', '1')");
        sqLiteDatabase.execSQL("INSERT OR REPLACE INTO " + "kb_settings" + "(" + "setting_key" + ", " +
                "setting_value" + ") VALUES('VCREDIT_INTEREST_CHARGE_AFTER_FACTOR', '0')");
        sqLiteDatabase.execSQL("INSERT OR REPLACE INTO " + "kb_settings" + "(" + "setting_key" + ", " +
                "setting_value" + ") VALUES('VCREDIT_INTEREST_CHARGE_AFTER_PERIOD', '0')");

        // These five columns have no default, so existing rows hold NULL in them until the UPDATE
        // below; only txn_balance is filled there.
        sqLiteDatabase.execSQL("ALTER TABLE " + "kb_transactions" + " ADD COLUMN " + "txn_balance" + " double");
        sqLiteDatabase.execSQL("ALTER TABLE " + "kb_transactions" + " ADD COLUMN " + "txn_received" + " double");
        sqLiteDatabase.execSQL("ALTER TABLE " + "kb_transactions" + " ADD COLUMN " + "txn_no_of_installment_paid" + " integer");
        sqLiteDatabase.execSQL("ALTER TABLE " + "kb_transactions" + " ADD COLUMN " + "txn_interest_paid" + " double");
        sqLiteDatabase.execSQL("ALTER TABLE " + "kb_transactions" + " ADD COLUMN " + "txn_interest_balance" + " double");

        // Per-transaction interest terms default to 0, which leaves existing transactions out of
        // the rate-bearing queries that require txn_interest_rate > 0.
        sqLiteDatabase.execSQL("ALTER TABLE " + "kb_transactions" + " ADD COLUMN " + "txn_interest_rate" + " integer default 0");
        sqLiteDatabase.execSQL("ALTER TABLE " + "kb_transactions" + " ADD COLUMN " + "txn_interest_time_period" + " integer default 0");
        sqLiteDatabase.execSQL("ALTER TABLE " + "kb_transactions" + " ADD COLUMN " + "txn_interest_charge_after_factor" + " integer default 0");
        sqLiteDatabase.execSQL("ALTER TABLE " + "kb_transactions" + " ADD COLUMN " + "txn_interest_charge_after_period" + " integer default 0");


        // kb_names gets its own copy of the four term columns plus an enable flag, all 0 for
        // existing parties.
        sqLiteDatabase.execSQL("ALTER TABLE " + "kb_names" + " ADD COLUMN " + "name_is_interest_enable" + " integer default 0");

        sqLiteDatabase.execSQL("ALTER TABLE " + "kb_names" + " ADD COLUMN " + "name_interest_rate" + " integer default 0");
        sqLiteDatabase.execSQL("ALTER TABLE " + "kb_names" + " ADD COLUMN " + "name_interest_time_period" + " integer default 0");
        sqLiteDatabase.execSQL("ALTER TABLE " + "kb_names" + " ADD COLUMN " + "name_interest_charge_after_factor" + " integer default 0");
        sqLiteDatabase.execSQL("ALTER TABLE " + "kb_names" + " ADD COLUMN " + "name_interest_charge_after_period" + " integer default 0");

        // Backfills txn_balance with the full txn_amount. Every old transaction therefore starts
        // fully open, and queries filtering on txn_balance > 0 pick it up.
        sqLiteDatabase.execSQL(" UPDATE " + "kb_transactions" + " set " + "txn_balance" + " = " + "txn_amount" +
                ", txn_interest_rate = 0, txn_interest_time_period = 0, txn_interest_charge_after_factor =0, txn_interest_charge_after_period =0 ;");
        sqLiteDatabase.execSQL(" UPDATE " + "kb_names" + " set " + "name_interest_rate" + " = " + "0" +
                 ", name_interest_time_period = 0, name_interest_charge_after_factor =0, name_interest_charge_after_period =0 ;");

        // Each link row joins two kb_transactions rows by id and records the principal and
        // interest amounts moved between them, with both dates stamped by SQLite.
        sqLiteDatabase.execSQL("create table kb_txn_links(txn_links_id integer primary key autoincrement, txn_links_party_id integer, txn_links_txn_1_id integer, txn_links_txn_2_id integer, txn_links_amount double default 0, txn_links_interest double default 0, txn_links_txn_1_type integer, txn_links_txn_2_type integer, txn_links_closed_txn_ref_id integer default null, date_created datetime default CURRENT_TIMESTAMP, date_modified datetime default CURRENT_TIMESTAMP, foreign key (txn_links_txn_1_id) references kb_transactions(txn_id), foreign key (txn_links_txn_2_id) references kb_transactions(txn_id)) ");
        sqLiteDatabase.execSQL("create table kb_interest_terms(interest_term_id integer primary key autoincrement, it_interest_rate integer default 0, it_interest_period integer default 0, it_interest_charge_after_factor integer default 0, it_interest_charge_after_period integer default 0, it_is_editable integer default 1, it_is_default integer default 0) ");
        // The column list is ordered differently from the table definition, so values map by this
        // list. Term 1 gets rate 0, period 1, both charge-after fields 0, is_default 1 and
        // is_editable 0.
        String str = "Insert into kb_interest_terms (interest_term_id,it_interest_rate,it_interest_period,it_interest_charge_after_period,it_interest_charge_after_factor,it_is_default,it_is_editable) values(1,0,1,0,0,1,0)";
        sqLiteDatabase.execSQL(str);
    }
}
