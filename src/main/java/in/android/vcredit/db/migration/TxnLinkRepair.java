/*
 * Builds and reverses the links between a party's transactions. Payment-side transactions (types 0
 * and 1) are spread over earlier open types 3 and 2: first onto the fee and interest of
 * rate-bearing type 3 rows, then onto principal. Debt-side transactions (types 2 and 3) are spread
 * over earlier open types 1 and 0. Each allocation becomes an Installment row, and every touched
 * transaction is saved back to kb_transactions. The allocators pass the amounts just allocated
 * through each Transaction's interestDue and penaltyDue fields, which saveTxnLinks reads. Since
 * allocation reads balances from the database, links are saved one transaction at a time, as
 * refreshAllTxns does.
 */
package in.android.vcredit.db.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import in.android.vcredit.b.NameCache;
import in.android.vcredit.db.model.Installment;
import in.android.vcredit.db.model.Party;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.AmountFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TxnLinkRepair {

    /**
     * Undoes every saved link of a party by adding the linked amounts back onto both transactions,
     * then deletes the link. It stops at the first failure and returns that status, so links
     * handled before the failure stay removed.
     */
    private static StatusCode deleteTxnLinks(SQLiteDatabase db, int nameID) {
        StatusCode status = StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS;
        List<Installment> installmentList = Installment.listByPartyIn(db, nameID);

        for(Installment installment : installmentList){

            double duePrincipal = installment.getPrincipal();
            double dueInterest = installment.getInterest();

            // sequenceNo and status hold the two transaction ids written by saveTxnLinks; if
            // either row is gone, the loop stops with a failure before anything is changed for
            // this link.
            Transaction txn1 = getTxnById(db, installment.getSequenceNo());
            Transaction txn2 = getTxnById(db, installment.getStatus());
            if (txn1 == null || txn2 == null) {
                status = StatusCode.ERROR_TXN_LINK_DELETE_FAILED;
                break;
            }

            // The first transaction gets both the principal and the interest of the link back.
            // Example: principalDue 0, outstanding 100, link principal 20 and interest 80 give
            // principalDue 100 and outstanding 0, the inverse of the payer update in saveTxnLinks.
            double updatedPrincipalDue = AmountFormatter.round(AmountFormatter.round(txn1.getPrincipalDue() + duePrincipal) + AmountFormatter.round(dueInterest));
            double updatedOutstanding = AmountFormatter.round(AmountFormatter.round(txn1.getOutstanding() - duePrincipal) - AmountFormatter.round(dueInterest));

            txn1.setPrincipalDue(updatedPrincipalDue);
            txn1.setOutstanding(updatedOutstanding);
            // updateTxnAndIndex reports its own success code, which is mapped back to the
            // delete-success code so the next step's check still passes.
            if (status == StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS) {
                status = updateTxnAndIndex(db, txn1);
                if (status == StatusCode.ERROR_TXN_UPDATE_SUCCESS) {
                    status = StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS;
                }
            }


            // daysLate holds a transaction type saved by saveTxnLinks. When it is 3, the second
            // transaction's fee, interest-paid and installment-count fields are zeroed, along with
            // the principal being restored; otherwise only principal and outstanding change.
            if(installment.getDaysLate()==3){

                double updatedPrincipalDue2 = AmountFormatter.round(txn2.getPrincipalDue() + duePrincipal);
                double updatedOutstanding2 = AmountFormatter.round(txn2.getOutstanding() - duePrincipal);

                double updatedFee = AmountFormatter.round(txn2.getFee() + dueInterest);
                double updatedInterest = AmountFormatter.round(txn2.getInterestAccrued() - dueInterest);


                txn2.setPrincipalDue(updatedPrincipalDue2);
                txn2.setOutstanding(updatedOutstanding2);
                txn2.setFee(0);
                txn2.setInterestAccrued(0);
                txn2.setStatus(0);

            }else{

                double updatedPrincipalDue2 = AmountFormatter.round(txn2.getPrincipalDue() + duePrincipal);
                double updatedOutstanding2 = AmountFormatter.round(txn2.getOutstanding() - duePrincipal );
                txn2.setPrincipalDue(updatedPrincipalDue2);
                txn2.setOutstanding(updatedOutstanding2);
            }
            if (status == StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS) {
                status = updateTxnAndIndex(db, txn2);
                if (status == StatusCode.ERROR_TXN_UPDATE_SUCCESS) {
                    status = StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS;
                }
            }

            // The link row is deleted only after both transactions were saved, so a failed update
            // leaves the link in place.
            if (status == StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS) {
                status = installment.deleteFrom(db, installment.getInstallmentId());
            }
            if (status != StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS) {
                break;
            }

        }
        return status;

    }

    /**
     * Spreads a payment's amount over the party's open transactions dated strictly before it,
     * oldest first, and returns every transaction it touched keyed by id. The amounts given to
     * each are left in penaltyDue (fee plus interest) and interestDue (principal). Example: an
     * amount of 100 against a type 3 row with fee 30 and computed interest 50 pays the fee (70
     * left), then the interest (20 left). That sets penaltyDue 80 and adds 80 to interestAccrued.
     * The remaining 20 then goes to principal.
     */
    public static HashMap<Integer,Transaction> allocateOpenTxns(SQLiteDatabase db, Transaction reducer) {
        HashMap<Integer,Transaction> txnMap = new HashMap<>();
        double allocatableAmount = reducer.getAmount();
        int nameID =reducer.getPartyId();
        // first pays fees and interest of interest-bearing type 3 transactions
        List<Transaction> txnList = getOpenTxns(db, nameID, Arrays.asList(3), true, reducer.getDate());
        // Only type 3 rows with a positive rate are seen here; the loop ends as soon as the amount
        // is used up.
        for (Transaction txn : txnList) {

            if(!(allocatableAmount >0))
            {
                break;
            }
            // Rows not dated at least one day before the payment, as measured by daysBetween, are
            // skipped in this phase and get no fee or interest.
            long days= in.android.vcredit.a.Transaction.daysBetween(txn, reducer.getDate());
            if(days>0) {

                // The map holds one shared object per id, so the principal phase below edits the
                // same object and keeps the fee and interest changes made here.
                if(txnMap.containsKey(txn.getId()))
                {
                    txn=txnMap.get(txn.getId());
                }else
                {
                    txnMap.put(txn.getId(), txn);
                }

                // computeInterest yields the amount charged this time and a day count; the day
                // count is stored in the status field once interest is paid.
                Pair<Double, Long> interestPair = in.android.vcredit.a.Transaction.computeInterest(txn,  reducer.getDate());
                double interestDaily = interestPair.first;
                int daysLate = interestPair.second.intValue();

                double allocatedFee = 0;
                double allocatedInterest = 0;

                double pastFee = txn.getFee();
                double pastInterest = txn.getInterestAccrued();

                // Any unpaid fee from an earlier allocation is paid before new interest; a partial
                // payment moves what it can into interestAccrued and leaves the rest as fee.
                if (pastFee > 0) {

                    if (allocatableAmount >= pastFee) {
                        allocatedFee = pastFee;
                        allocatableAmount -= allocatedFee;

                        txn.setInterestAccrued(AmountFormatter.round(pastInterest + allocatedFee));
                        txn.setFee(0);

                    } else {
                        allocatedFee = allocatableAmount;
                        txn.setInterestAccrued(AmountFormatter.round(pastInterest + allocatedFee));
                        txn.setFee(AmountFormatter.round(pastFee - allocatedFee));

                        allocatableAmount = 0;
                    }
                }


                // If the amount covers the new interest, the fee is cleared; otherwise the unpaid
                // part of the interest becomes the new fee.
                if (allocatableAmount > 0 && interestDaily > 0) {

                    if (allocatableAmount >= interestDaily) {
                        allocatedInterest = interestDaily;
                        allocatableAmount -= allocatedInterest;

                        txn.setInterestAccrued(AmountFormatter.round(pastInterest + allocatedFee + allocatedInterest));
                        txn.setFee(0);
                        txn.setStatus((int) daysLate);

                    } else {
                        allocatedInterest = allocatableAmount;

                        txn.setInterestAccrued(AmountFormatter.round(pastInterest + allocatedFee + allocatedInterest));
                        txn.setFee(AmountFormatter.round(interestDaily - allocatedInterest));
                        txn.setStatus((int) daysLate);

                        allocatableAmount = 0;
                    }
                }

                // penaltyDue carries only what this call allocated; toContentValues does not write
                // it, so it lives only until saveTxnLinks reads it.
                txn.setPenaltyDue(allocatedFee + allocatedInterest);
            }
        }
        // then pays the principal of type 3 and 2 transactions
        List<Transaction> txnList1 = getOpenTxnsBefore(db, reducer.getPartyId(), Arrays.asList(3, 2), reducer.getDate());
        // Principal phase over open types 3 and 2 with no rate filter, still oldest first,
        // consuming whatever the first phase left.
        for (Transaction txn : txnList1) {

            if(!(allocatableAmount >0))
            {
                break;
            }

            // A row reached here for the first time is added to the map, so it gets a link even if
            // no principal is allocated.
            if(txnMap.containsKey(txn.getId())) {
                txn=txnMap.get(txn.getId());
            }else
                {
                   txnMap.put(txn.getId(), txn);
                }

            double allocatePrincipal = 0;

            double pastPrincipal = txn.getPrincipalDue();
            double clearedAmount = txn.getOutstanding();

            // Principal moves from principalDue (txn_balance) to outstanding (txn_received).
            // Example: balance 40, received 0, remaining 20 give balance 20 and received 20.
            if (pastPrincipal > 0) {

                if (allocatableAmount >= pastPrincipal) {
                    allocatePrincipal = pastPrincipal;
                    allocatableAmount -= allocatePrincipal;
                    txn.setPrincipalDue(0);
                    txn.setOutstanding((AmountFormatter.round(clearedAmount + allocatePrincipal)));
                } else {
                    allocatePrincipal = allocatableAmount;
                    txn.setPrincipalDue(AmountFormatter.round(pastPrincipal - allocatePrincipal));
                    txn.setOutstanding((AmountFormatter.round(clearedAmount + allocatePrincipal)));
                    allocatableAmount = 0;

                }
            }

            // interestDue carries the principal allocated in this call, read by saveTxnLinks as
            // the link's principal.
            txn.setInterestDue(allocatePrincipal);

        }

        return txnMap;
    }



    /**
     * Rebuilds the links of every party, in full_name order. When logResult is 10, old links are
     * removed first, and a party whose removal fails is skipped entirely.
     */
    public static void refreshAllTxns(SQLiteDatabase db, int logResult) {

        ArrayList<Party> names = getAllNames(db);

        for(Party name : names) {

            if(logResult==10) {
                if (deleteTxnLinks(db, name.getId()) != StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS) {
                    continue;
                }
            }
            // Transactions are replayed in ascending date order, so each saveTxnLinks call
            // allocates against balances already updated by the earlier ones.
            List<Transaction> txnList = getTxnsByName(db, name.getId(), false);
            if(txnList!=null && txnList.size()>0){
                for(Transaction txn : txnList){
                    saveTxnLinks(db, txn);
                }
            }
        }
    }


    // keeps the full-text search row of the transaction in step with it
    public static void syncFtsRow(SQLiteDatabase db, Transaction txn) {

        // Any exception, including the corruption error thrown below, is reported and logged here
        // and not passed to the caller.
        try {

            // Exactly one full-text row per transaction is expected: one row is updated in place
            // by docid, none means a new row is inserted, and more are treated as corruption.
            Cursor ret = db.rawQuery("select docid,* from kb_fts_vtable where fts_txn_id=" + txn.getId(), null);
            // The indexed text joins the party name from NameCache, the description and the amount
            // after a fixed literal prefix.
            String ftsSearchDesc = "'fts_txn_id= '" + NameCache.getInstance().getNameById(txn.getPartyId()) + " " + txn.getDescription() + " " + txn.getAmount() + "'";

            if (ret != null) {
                if (ret.getCount() == 1) {
                    int index = ret.getColumnIndex("docid");
                    if (ret.moveToFirst()) {
                        long docId = ret.getLong(index);
                        ContentValues cv = new ContentValues();
                        cv.put("fts_name_id", txn.getPartyId());
                        cv.put("fts_txn_id", txn.getId());
                        cv.put("fts_text", ftsSearchDesc);
                        db.update("kb_fts_vtable", cv, "docid=?", new String[]{Long.toString(docId)});
                    }
                } else if (ret.getCount() == 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("fts_name_id", txn.getPartyId());
                    cv.put("fts_txn_id", txn.getId());
                    cv.put("fts_text", ftsSearchDesc);
                    db.insert("kb_fts_vtable", null, cv);

                } else {
                    // The cursor is closed before throwing, because the close below is skipped on
                    // this path.
                    ret.close();
                    throw new SQLiteDatabaseCorruptException();
                }

                ret.close();
            }
        } catch (Exception e) {

            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
    }


    /**
     * The full-text row is refreshed only after a successful update and only for transactions
     * whose remark is non-empty.
     */
    public static StatusCode updateTxnAndIndex(SQLiteDatabase db, Transaction txn) {

        StatusCode result = StatusCode.ERROR_TXN_UPDATE_FAILED;
        result = updateTxn(db, txn);
        if(result == StatusCode.ERROR_TXN_UPDATE_SUCCESS) {
            if(!TextUtils.isEmpty(txn.getRemark())) {
                syncFtsRow(db, txn);
            }
        }
        return result;
    }

    /**
     * Writes every mapped column of the transaction and stamps txn_date_modified. It reports
     * success only when exactly one row matched txn_id, so an unknown id returns the failure code;
     * exceptions are logged and also give the failure code.
     */
    public static StatusCode updateTxn(SQLiteDatabase db, Transaction txn) {

        StatusCode result = StatusCode.ERROR_TXN_UPDATE_FAILED;

        try {
            ContentValues values = toContentValues(txn);

            values.put("txn_date_modified", DateUtils.getCurrentTimestamp());

            if (db.update("kb_transactions", values, "txn_id=?", new String[]{String.valueOf(txn.getId())}) == 1) {
                result = StatusCode.ERROR_TXN_UPDATE_SUCCESS;
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
        return result;
    }


    /**
     * Debt-side counterpart of allocateOpenTxns: spreads the debt's amount over open type 1 and 0
     * rows dated strictly before it, oldest first, against principal only, and leaves the amount
     * given to each in interestDue. penaltyDue is not set here.
     */
    private static HashMap<Integer,Transaction> allocateToUnpaidTxns(SQLiteDatabase db, Transaction debt) {
        HashMap<Integer,Transaction> txnMap = new HashMap<>();
        double allocatableAmount = debt.getAmount();

        List<Transaction> txnList = getOpenTxnsBefore(db, debt.getPartyId(), Arrays.asList(1, 0), debt.getDate());
        for (Transaction txn : txnList) {

            if(!(allocatableAmount >0))
            {
                break;
            }

            if(txnMap.containsKey(txn.getId())) {
                txn=txnMap.get(txn.getId());
            }else
            {
                txnMap.put(txn.getId(), txn);
            }

            double allocatePrincipal = 0;

            double pastPrincipal = txn.getPrincipalDue();
            double clearedAmount = txn.getOutstanding();

            if (pastPrincipal > 0) {

                // Example: balance 50, received 10, remaining 30 give balance 20, received 40 and
                // remaining 0.
                if (pastPrincipal <= allocatableAmount) {
                    allocatePrincipal = pastPrincipal;
                    allocatableAmount -= allocatePrincipal;
                    txn.setPrincipalDue(0);
                    txn.setOutstanding((AmountFormatter.round(clearedAmount + allocatePrincipal)));
                } else {
                    allocatePrincipal = allocatableAmount;
                    txn.setPrincipalDue(AmountFormatter.round(pastPrincipal - allocatePrincipal));
                    txn.setOutstanding((AmountFormatter.round(clearedAmount + allocatePrincipal)));
                    allocatableAmount = 0;
                }
            }

            txn.setInterestDue(allocatePrincipal);

        }


        return txnMap;
    }

    /**
     * Allocates one transaction, saves an Installment row per transaction touched, then updates
     * the transaction itself. Types other than 0 to 3 return success without any change.
     * Processing stops at the first failed save or update, and the transaction itself is updated
     * only if all links succeeded.
     */
    private static StatusCode saveTxnLinks(SQLiteDatabase db, Transaction regulator) {
        StatusCode status = StatusCode.ERROR_TXN_LINK_SAVE_SUCCESS;
        HashMap<Integer,Transaction> txnList = new HashMap<>();
        int txnType = regulator.getType();
        int txnId = regulator.getId();

        switch (txnType) {
            case 0:
                txnList = allocateOpenTxns(db, regulator);
                break;
            case 1:
                txnList = allocateOpenTxns(db, regulator);
                break;
            case 3:
                txnList = allocateToUnpaidTxns(db, regulator);
                break;
            case 2:
                txnList = allocateToUnpaidTxns(db, regulator);
                break;

            default:
                return status;
        }

        double updatedPrincipalDue = 0;
        double updatedOutstanding = 0;

        double updatedRegulatorPrincipalDue = 0;
        double updatedRegulatorOutstanding = 0;

        // values() of a HashMap follows hash order, not the date order of allocation, so links are
        // saved in that order.
        Collection<Transaction> set= txnList.values();

        for (Transaction txn : set) {
            Installment installment = new Installment();
            // For payers, sequenceNo is the payer's own id and status is the target's id; for
            // debts the roles swap. paidCount and daysLate hold the two types in matching
            // positions. deleteTxnLinks relies on this layout.
            if(txnType == 0|| txnType == 1) {
                installment.setSequenceNo(Long.valueOf(txnId).intValue());
                installment.setStatus(txn.getId());
                installment.setPaidCount(txnType);
                installment.setDaysLate(txn.getType());
            }else if(txnType == 3|| txnType == 2){
                installment.setSequenceNo(txn.getId());
                installment.setStatus(Long.valueOf(txnId).intValue());
                installment.setPaidCount(txn.getType());
                installment.setDaysLate(txnType);
            }
            installment.setPartyId(txn.getPartyId());
            // Reads the carrier fields set by the allocators: interestDue is the principal moved
            // and penaltyDue the fee plus interest.
            installment.setPrincipal(AmountFormatter.round(txn.getInterestDue()));
            installment.setInterest(AmountFormatter.round(txn.getPenaltyDue()));
            // The link is dated at the later of the two transaction dates.
            installment.setDueDate(txn.getDate().after(regulator.getDate()) ? txn.getDate() : regulator.getDate());
            updatedPrincipalDue += txn.getInterestDue();
            updatedOutstanding += txn.getPenaltyDue();


            // Installment.saveTo and updateTxnAndIndex return different success codes, so each is
            // mapped back to the link-save success code before the next check.
            status = installment.saveTo(db);
            if (status == StatusCode.ERROR_TXN_LINK_SAVE_SUCCESS) {
                status = updateTxnAndIndex(db, txn);
                if (status == StatusCode.ERROR_TXN_UPDATE_SUCCESS) {
                    status = StatusCode.ERROR_TXN_LINK_SAVE_SUCCESS;
                }
            }

            if (status != StatusCode.ERROR_TXN_LINK_SAVE_SUCCESS) {
                break;
            }
        }

        if (status == StatusCode.ERROR_TXN_LINK_SAVE_SUCCESS) {
            regulator.setId(Long.valueOf(txnId).intValue());
            // A debt reduces its own balance by the principal allocated only. Example: balance
            // 100, received 0 and 30 allocated give balance 70 and received 30.
            if (txnType == 3 || txnType == 2) {
                updatedRegulatorPrincipalDue = regulator.getPrincipalDue() - updatedPrincipalDue ;
                updatedRegulatorOutstanding = regulator.getOutstanding() + updatedPrincipalDue;

                updatedRegulatorPrincipalDue = AmountFormatter.round(updatedRegulatorPrincipalDue);
                updatedRegulatorOutstanding = AmountFormatter.round(updatedRegulatorOutstanding);

            } else {
                // A payer reduces its balance by principal plus fee and interest. Example: balance
                // 100, 20 principal and 80 interest give balance 0 and received 100.
                updatedRegulatorPrincipalDue = AmountFormatter.round(AmountFormatter.round(regulator.getPrincipalDue() - updatedPrincipalDue) - AmountFormatter.round(updatedOutstanding));
                updatedRegulatorOutstanding = AmountFormatter.round(AmountFormatter.round(regulator.getOutstanding() + updatedPrincipalDue) + AmountFormatter.round(updatedOutstanding));
            }
            regulator.setPrincipalDue(updatedRegulatorPrincipalDue);
            regulator.setOutstanding(updatedRegulatorOutstanding);

            status = updateTxnAndIndex(db, regulator);

            if (status == StatusCode.ERROR_TXN_UPDATE_SUCCESS) {
                status = StatusCode.ERROR_TXN_LINK_SAVE_SUCCESS;
            }
        }
        return status;
    }




    /**
     * Returns null when the id matches no row, more than one row, or the query throws; on an error
     * the exception goes only to CrashReporter.
     */
    public static Transaction getTxnById(SQLiteDatabase db, int txnId) {

        String query = "Select * from kb_transactions where txn_id = "
                + txnId;
        try {
            Cursor cursor = db.rawQuery(query,null);
            if((cursor != null) &&(cursor.getCount() == 1)) {
                Transaction txn = new Transaction();

                if(cursor.moveToFirst()) {
                    txn = cursorToTxn(cursor);
                }
                cursor.close();
                return txn;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch(Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return null;
    }

    /**
     * Only the id of each party is filled in. The list is empty when kb_names is empty or the
     * query fails.
     */
    public static ArrayList<Party> getAllNames(SQLiteDatabase db) {
        ArrayList<Party> names = new ArrayList<>();

        try {
            String query = "select name_id from kb_names order by full_name";
            Cursor ret = db.rawQuery(query, null);

            if(ret != null){
                int idCol = ret.getColumnIndex("name_id");
                while (ret.moveToNext()) {
                    Party name = new Party();
                    name.setId(ret.getInt(idCol));
                    names.add(name);
                }
                ret.close();
            }

        } catch(Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DBLogger", e.toString());
        }
        return names;
    }

    /**
     * Returns all transactions of a party, oldest first unless descending is set.
     */
    public static List<Transaction> getTxnsByName(SQLiteDatabase db, int nameId, boolean descending) {
        String sql = "select * from kb_transactions where txn_name_id = " + nameId +
                " order by txn_date" + (descending ? " desc " : "");
        return queryTxns(db, sql);
    }

    /**
     * Returns an empty list on failure; if a row fails to convert, the rows read before it are
     * still returned.
     */
    private static List<Transaction> queryTxns(SQLiteDatabase db, String sql) {

        List<Transaction> txns = new ArrayList<>();

        try {
            Cursor cursor = db.rawQuery(sql, null);
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    txns.add(cursorToTxn(cursor));
                }
                cursor.close();
            }
        } catch(Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Log.i("DB Exception:", e.getMessage());
        }

        return txns;

    }

    public static List<Transaction> getOpenTxnsBefore(SQLiteDatabase db, int nameId, List<Integer> types, Date before) {
        return getOpenTxns(db, nameId, types, false, before);
    }

    /**
     * Selects a party's transactions with txn_balance > 0 dated strictly before the given date,
     * oldest first. Type and rate filters are added only when requested, and a null date drops the
     * date filter.
     */
    public static List<Transaction> getOpenTxns(SQLiteDatabase db, int nameId, List<Integer> types, boolean isWithRate, Date before) {
        String sql = "SELECT * FROM kb_transactions WHERE txn_name_id = " + nameId;

        if(types != null && !types.isEmpty()) {

            String txnTypesStr = " AND txn_type IN (";
            for(int txnType : types) {
                txnTypesStr += txnType + ",";
            }
            // Drops the trailing comma. Example: types [3, 2] give " AND txn_type IN (3,2)".
            txnTypesStr = txnTypesStr.substring(0, txnTypesStr.length() - 1);
            txnTypesStr += ")";
            sql += txnTypesStr;
        }
        sql += " AND txn_balance > 0.0 "
                + (before != null ? " AND txn_date < '" + DateUtils.formatDateTime(before) + "'" : "")
                + (isWithRate ? " AND txn_interest_rate > 0 " : "")
                + " ORDER BY txn_date";

        return queryTxns(db, sql);

    }

    /**
     * txn_id is not written, since updateTxn selects the row through its where clause. interestDue
     * and penaltyDue are not written either, so they never reach the table.
     */
    private static ContentValues toContentValues(Transaction txn) {
        ContentValues values = new ContentValues();
        values.put("txn_amount", txn.getAmount());
        values.put("txn_date", DateUtils.formatDateTime(txn.getDate()));
        values.put("txn_description", txn.getDescription());
        values.put("txn_type", txn.getType());
        // A missing or non-positive linked id is stored as SQL NULL.
        if((txn.getLinkedId() == null) || (txn.getLinkedId() <= 0)) {
            values.putNull("txn_image_id");
        } else {
            values.put("txn_image_id", txn.getLinkedId());
        }
        values.put("txn_name_id", txn.getPartyId());
        values.put("txn_is_settle_fully", txn.isSettleFully() ? 1 : 0);
        // Field names differ from columns: principalDue maps to txn_balance, outstanding to
        // txn_received, status to txn_no_of_installment_paid, interestAccrued to txn_interest_paid
        // and fee to txn_interest_balance.
        values.put("txn_balance", txn.getPrincipalDue());
        values.put("txn_received", txn.getOutstanding());
        values.put("txn_no_of_installment_paid", txn.getStatus());
        values.put("txn_interest_paid", txn.getInterestAccrued());
        values.put("txn_interest_balance", txn.getFee());
        // The rate is passed through AmountFormatter.roundAmount before storing.
        values.put("txn_interest_rate", AmountFormatter.roundAmount(txn.getInterestRate()));
        values.put("txn_interest_time_period", txn.getInterestTimePeriod());
        values.put("txn_interest_charge_after_factor", txn.getInterestChargeAfterFactor());
        values.put("txn_interest_charge_after_period", txn.getInterestChargeAfterPeriod());

        return values;
    }


    /**
     * Inverse of toContentValues, reading the same column-to-field mapping from the current cursor
     * row.
     */
    private static Transaction cursorToTxn(Cursor cursor) {
        Transaction txn = new Transaction();
        txn.setId(cursor.getInt(cursor.getColumnIndex("txn_id")));
        txn.setPartyId(cursor.getInt(cursor.getColumnIndex("txn_name_id")));
        txn.setDate(DateUtils.parseDateTime(cursor.getString(cursor.getColumnIndex("txn_date"))));
        txn.setAmount(cursor.getDouble(cursor.getColumnIndex("txn_amount")));
        txn.setType(cursor.getInt(cursor.getColumnIndex("txn_type")));
        txn.setDescription(cursor.getString(cursor.getColumnIndex("txn_description")));
        txn.setLinkedId(cursor.getLong(cursor.getColumnIndex("txn_image_id")));
        txn.setSettleFully(cursor.getInt(cursor.getColumnIndex("txn_is_settle_fully")) == 1);

        txn.setPrincipalDue(cursor.getDouble(cursor.getColumnIndex("txn_balance")));
        txn.setOutstanding(cursor.getDouble(cursor.getColumnIndex("txn_received")));
        txn.setStatus(cursor.getInt(cursor.getColumnIndex("txn_no_of_installment_paid")));
        txn.setInterestAccrued(cursor.getDouble(cursor.getColumnIndex("txn_interest_paid")));
        txn.setFee(cursor.getDouble(cursor.getColumnIndex("txn_interest_balance")));
        txn.setInterestRate(cursor.getDouble(cursor.getColumnIndex("txn_interest_rate")));
        txn.setInterestTimePeriod(cursor.getInt(cursor.getColumnIndex("txn_interest_time_period")));
        txn.setInterestChargeAfterFactor(cursor.getInt(cursor.getColumnIndex("txn_interest_charge_after_factor")));
        txn.setInterestChargeAfterPeriod(cursor.getInt(cursor.getColumnIndex("txn_interest_charge_after_period")));

        return txn;
    }


}
