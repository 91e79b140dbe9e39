/*
 * Holds one row that ties a party's payment to a schedule position: due date, principal, interest,
 * paid count, status, days late and a closing transaction reference. The static list methods and
 * the instance save, delete and query methods each pass straight to the shared DatabaseHelper
 * singleton, which does every read and write. The object keeps no database state of its own.
 * Methods that take an SQLiteDatabase run on a handle the caller already holds, while their plain
 * twins fetch the helper's writable database themselves.
 */
package in.android.vcredit.db.model;

import android.database.sqlite.SQLiteDatabase;

import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.util.StatusCode;

import java.util.Date;
import java.util.List;

public class Installment {
    private int installmentId;
    private int partyId;
    private int sequenceNo;
    private int paidCount;
    private int status;
    private int daysLate;
    private double principal;
    private double interest;

    private Date dueDate;
    private int closedTxnRefId;

    public Installment() {
    }


    /**
     * Returns whatever list the helper builds for this party from the since date; any filtering or
     * ordering happens inside the helper.
     */
    public static List<Installment> listByPartyAndDate(int partyId, Date since) {
        return DatabaseHelper.getInstance().getTxnLinksSince(partyId, since);
    }

    public Date getDueDate() {
        return dueDate;
    }

    public double getPrincipal() {
        return principal;
    }

    public int getInstallmentId() {
        return installmentId;
    }

    public int getPartyId() {
        return partyId;
    }

    public int getSequenceNo() {
        return sequenceNo;
    }

    public int getPaidCount() {
        return paidCount;
    }

    public int getStatus() {
        return status;
    }

    public int getDaysLate() {
        return daysLate;
    }

    public double getInterest() {
        return interest;
    }

    public void setInterest(double interest) {
        this.interest = interest;
    }

    public void setInstallmentId(int installmentId) {
        this.installmentId = installmentId;
    }

    public void setPartyId(int partyId) {
        this.partyId = partyId;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public void setSequenceNo(int sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    public void setPaidCount(int paidCount) {
        this.paidCount = paidCount;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDaysLate(int daysLate) {
        this.daysLate = daysLate;
    }

    public void setPrincipal(double principal) {
        this.principal = principal;
    }

    /**
     * Same write as saveTo, but on the helper's own writable database instead of a caller-supplied
     * one.
     */
    public StatusCode save() {
        return DatabaseHelper.getInstance().saveTxnLink(DatabaseHelper.getInstance().getWritableDatabase(), this);
    }

    public static List<Installment> listByTransaction(int txnId) {
        return DatabaseHelper.getInstance().getTxnLinksForTransaction(txnId);
    }

    /**
     * Only the txnId argument decides the answer; no field of this instance is read.
     */
    public boolean isPaid(int txnId) {
        return DatabaseHelper.getInstance().hasTxnLinks(txnId);
    }

    /**
     * Reads through the given handle rather than the helper's own, so the lookup can share a
     * database the caller already has open.
     */
    public static List<Installment> listByPartyIn(SQLiteDatabase database, int partyId) {
        return DatabaseHelper.getInstance().getTxnLinksForParty(database, partyId);
    }

    public StatusCode loadById(int id) {
        return DatabaseHelper.getInstance().deleteTxnLinksForParty(id);
    }

    public StatusCode saveTo(SQLiteDatabase database) {
        return DatabaseHelper.getInstance().saveTxnLink(database, this);
    }

    /**
     * The row to remove is chosen by paymentId, not by this object's installmentId; no field of
     * the instance is read.
     */
    public StatusCode deleteFrom(SQLiteDatabase database, int paymentId) {
        return DatabaseHelper.getInstance().deleteTxnLink(database, paymentId);
    }

    /**
     * Convenience form of deleteFrom that supplies the helper's writable database.
     */
    public StatusCode deleteById(int paymentId) {
        return deleteFrom(DatabaseHelper.getInstance().getWritableDatabase(), paymentId);
    }

    // no-op
    public void setClosedTxnRefId(int closedTxnRefId) {
        this.closedTxnRefId = closedTxnRefId;
    }

    public void setId(int id) {
    }

}
