/*
 * Reads rows through the DatabaseHelper singleton and copies them, field by field, into the
 * app-level Party and Transaction objects, returned as maps keyed by id or as lists. A null or
 * empty query result gives an empty collection. getBitmap loads one image by id and reports and
 * swallows any failure. Setters are often fed from differently named getters, so the pairings
 * below have to be kept in step when either class changes.
 */
package in.android.vcredit.d;

import android.graphics.Bitmap;

import in.android.vcredit.a.Party;
import in.android.vcredit.a.Transaction;
import in.android.vcredit.db.model.Installment;
import in.android.vcredit.util.CrashReporter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordConverter {

    /**
     * Ids below 1 return null without any query. Any exception goes to CrashReporter and also
     * yields null, so a null result covers both a missing id and a failure.
     */
    public static Bitmap getBitmap(long id) {
        if(id < 1L) {
            return null;
        }
        try {
            return DatabaseHelper.getInstance()
                    .getImageBitmap(id);
        } catch (Exception e) {
            // The first frame of a fresh Throwable is this method's own frame, which marks where
            // the report came from.
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return null;
    }

    /**
     * Keys are the database party ids, stored through setPartyId. If an id repeats, the later
     * row replaces the earlier one. A null or empty result gives an empty map, never null.
     */
    public static Map<Integer, Party> getTransactionsMap() {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        List<in.android.vcredit.db.model.Party> parties = databaseHelper.getAllParties();
        Map<Integer, Party> map = new HashMap<>();

        if(parties != null && parties.size() > 0) {
            Party party;
            for(in.android.vcredit.db.model.Party dbParty : parties) {
                party = new Party();
                // The pairings are crossed. The image id gets last-modified, the display name gets
                // the alias, and the start date gets the last transaction date. The end date gets
                // the start date, and the reminder date gets the end date. Further down, enabled
                // holds the supplier flag, amount the initial balance, status the transaction
                // count, payment type the reminder days and sync state the reminder option.
                party.setImageId(dbParty.getLastModified());
                party.setName(dbParty.getName());
                party.setPartyId(dbParty.getId());
                party.setEmail(dbParty.getEmail());
                party.setMobile(dbParty.getMobile());
                party.setBalance(dbParty.getBalance());
                party.setDisplayName(dbParty.getAlias());
                party.setStartDate(dbParty.getLastTxnDate());
                party.setDescription(dbParty.getNote());
                party.setEndDate(dbParty.getStartDate());
                party.setReminderDate(dbParty.getEndDate());
                party.setDueDate(dbParty.getDueDate());
                party.setEnabled(dbParty.isSupplier());
                party.setAmount(dbParty.getInitialBalance());
                party.setStatus(dbParty.getTxnCount());
                party.setPaymentType(dbParty.getReminderDays());
                party.setSyncState(dbParty.getReminderOption());

                map.put(party.getPartyId(), party);
            }
        }
        return map;
    }

    /**
     * Each setting row becomes one key-value entry. If a key repeats, the later row's value wins.
     * A null or empty result gives an empty map.
     */
    public static Map<String, String> getSettingsMap() {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        List<in.android.vcredit.db.model.Setting> settings = databaseHelper.getAllSettings();
        Map<String, String> map = new HashMap<>();

        if(settings != null && settings.size() > 0) {
            for (in.android.vcredit.db.model.Setting setting : settings) {
                map.put(setting.getKey(), setting.getValue());
            }
        }
        return map;
    }

    public static List<Party> getTodayTransactions() {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        // Passes the current time and the day count from getPaymentReminderDays to the reminder
        // query.
        List<in.android.vcredit.db.model.Party> parties = databaseHelper.getPartiesDueReminderWithin(
                Calendar.getInstance().getTime(), databaseHelper.getPaymentReminderDays());
        List<Party> downloads = new ArrayList<>();

        if(parties != null && parties.size() > 0) {
            Party party;
            // Copies only name, id, mobile, balance and the four dates, using the same shifted
            // date pairing as getTransactionsMap, and keeps the query order.
            for(in.android.vcredit.db.model.Party dbParty : parties) {
                party = new Party();
                party.setName(dbParty.getName());
                party.setPartyId(dbParty.getId());
                party.setMobile(dbParty.getMobile());
                party.setBalance(dbParty.getBalance());
                party.setStartDate(dbParty.getLastTxnDate());
                party.setEndDate(dbParty.getStartDate());
                party.setReminderDate(dbParty.getEndDate());
                party.setDueDate(dbParty.getDueDate());

                downloads.add(party);
            }
        }
        return downloads;
    }

    /**
     * Loads the transactions linked to id and the given installments, and keys each one by its row
     * id, which is stored in categoryId. A repeated id replaces the earlier entry.
     */
    public static Map<Integer, Transaction> getItemsMap(int id, List<Installment> installments) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        List<in.android.vcredit.db.model.Transaction> transactions = databaseHelper.getTransactionsByLinks(id,
                installments);
        Map<Integer, Transaction> map = new HashMap<>();

        if (transactions != null && transactions.size() > 0) {
            Transaction transaction;
            for (in.android.vcredit.db.model.Transaction dbTransaction : transactions) {
                transaction = new Transaction();
                // The pairing is crossed. categoryId holds the row id, accountId the party id and
                // partyType the type. imageId holds the linked id, interestDue the rate and dueDay
                // the interest period. interval holds the charge-after period, startDay the
                // charge-after factor, totalAmount the outstanding amount, paidInterest the
                // accrued interest and principalDue the fee.
                transaction.setCategoryId(dbTransaction.getId());
                transaction.setAccountId(dbTransaction.getPartyId());
                transaction.setPartyType(dbTransaction.getType());
                transaction.setMemo(dbTransaction.getDescription());
                transaction.setAmount(dbTransaction.getAmount());
                transaction.setBalance(dbTransaction.getPrincipalDue());
                transaction.setDate(dbTransaction.getDate());
                transaction.setFlagged(dbTransaction.isSettleFully());
                transaction.setImageId(dbTransaction.getLinkedId());
                transaction.setInterestDue(dbTransaction.getInterestRate());
                transaction.setDueDay(dbTransaction.getInterestTimePeriod());
                transaction.setInterval(dbTransaction.getInterestChargeAfterPeriod());
                transaction.setBalance(dbTransaction.getPrincipalDue());
                transaction.setStartDay(dbTransaction.getInterestChargeAfterFactor());
                // Balance is set twice and ends as the principal due.
                transaction.setBalance(dbTransaction.getPrincipalDue());
                transaction.setTotalAmount(dbTransaction.getOutstanding());
                transaction.setPaidInterest(dbTransaction.getInterestAccrued());
                transaction.setPrincipalDue(dbTransaction.getFee());
                transaction.setStatus(dbTransaction.getStatus());

                map.put(transaction.getCategoryId(), transaction);
            }
        }

        return map;
    }

    /**
     * Uses the same field pairing as getItemsMap, but returns a list in query order, so rows with
     * repeated ids are all kept.
     */
    public static List<Transaction> getItems(int linkedId) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        List<in.android.vcredit.db.model.Transaction> transactions = databaseHelper.getTransactionsByTypes(linkedId, (List) null);
        List<Transaction> downloads = new ArrayList<>();

        if(transactions != null && transactions.size() > 0) {
            Transaction transaction;
            for(in.android.vcredit.db.model.Transaction dbTransaction : transactions) {
                transaction = new Transaction();
                transaction.setCategoryId(dbTransaction.getId());
                transaction.setAccountId(dbTransaction.getPartyId());
                transaction.setPartyType(dbTransaction.getType());
                transaction.setMemo(dbTransaction.getDescription());
                transaction.setAmount(dbTransaction.getAmount());
                transaction.setDate(dbTransaction.getDate());
                transaction.setFlagged(dbTransaction.isSettleFully());
                transaction.setImageId(dbTransaction.getLinkedId());
                transaction.setInterestDue(dbTransaction.getInterestRate());
                transaction.setDueDay(dbTransaction.getInterestTimePeriod());
                transaction.setInterval(dbTransaction.getInterestChargeAfterPeriod());
                transaction.setBalance(dbTransaction.getPrincipalDue());
                transaction.setStartDay(dbTransaction.getInterestChargeAfterFactor());
                // Balance is overwritten here too, so it ends as principal due.
                transaction.setBalance(dbTransaction.getPrincipalDue());
                transaction.setTotalAmount(dbTransaction.getOutstanding());
                transaction.setPaidInterest(dbTransaction.getInterestAccrued());
                transaction.setPrincipalDue(dbTransaction.getFee());
                transaction.setStatus(dbTransaction.getStatus());

                downloads.add(transaction);
            }
        }

        return downloads;
    }
}
