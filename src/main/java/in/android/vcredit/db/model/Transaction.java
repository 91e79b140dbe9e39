/*
 * Carries one ledger entry for a party, with amount, type, date and description, plus the
 * interest, fee and outstanding figures computed for it. It can be sent field by field through an
 * Android Parcel, and several fields carry Gson names for JSON. Writes go through DatabaseHelper.
 * Each insert, update or delete changes the full-text search index only after the helper reports
 * success. Two list helpers filter by type into a new list and sort a caller's list in place.
 */
package in.android.vcredit.db.model;

import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import in.android.vcredit.b.NameCache;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.StatusCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Transaction implements Parcelable{

    /**
     * Gson reads and writes this field as txn_id; fields without the annotation use their own
     * names.
     */
    @SerializedName("txn_id")
    private int id;
    private int partyId;
    /**
     * A boxed Long, so it can hold null; the Parcel write and read below keep that null.
     */
    private Long linkedId;
    @SerializedName("txn_date")
    private Date date;
    @SerializedName("txn_desc")
    private String description;
    @SerializedName("txn_amount")
    private double amount;
    @SerializedName("txn_type")
    private int type;
    private String remark;
    @SerializedName("is_settle_fully")
    private boolean settleFully;
    private double discount;
    private int paymentMode;
    private int sequence;
    private int batchNo;
    private double principalDue;
    private double outstanding;
    private int status;
    private double interestAccrued;
    private double fee;
    private double interestRate;
    private int interestTimePeriod;
    private int interestChargeAfterFactor;
    private int interestChargeAfterPeriod;


    /**
     * transient, so Gson's default setup skips these two, and the Parcel methods don't write them
     * either; after a parcel round trip both are 0.
     */
    private transient double penaltyDue;
    private transient double interestDue;

    public Transaction() {

    }

    public String getRemark() {
        return remark;
    }

    public Long getLinkedId() {
        return linkedId;
    }

    public void setLinkedId(Long linkedId) {
        this.linkedId = linkedId;
    }

    public void setPartyId(int partyId) {
        this.partyId = partyId;
    }

    public int getPartyId() {
        return partyId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setInterestDue(double interestDue) {
        this.interestDue = interestDue;
    }

    public void setPenaltyDue(double penaltyDue) {
        this.penaltyDue = penaltyDue;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getAmount() {
        return amount;
    }

    public double getPrincipalDue() {
        return principalDue;
    }

    public long generateId() {
        return DatabaseHelper.getInstance().getTransactionCount();
    }

    public Date getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public static Transaction findById(int id) {
        return DatabaseHelper.getInstance().getTransaction(id);
    }

    public double getFee() {
        return fee;
    }

    public double getInterestAccrued() {
        return interestAccrued;
    }

    public double getInterestDue() {
        return interestDue;
    }

    public double getPenaltyDue() {
        return penaltyDue;
    }

    public int getStatus() {
        return status;
    }

    public double getOutstanding() {
        return outstanding;
    }

    public int getType() {
        return type;
    }

    public boolean isSettleFully() {
        return settleFully;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor must read in exactly this order. A new field has to be written and
     * read at the same position in both places, or every later value is misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(partyId);
        // writeValue keeps a null linkedId, so a read-back object has the same linkedId, null
        // included.
        dest.writeValue(linkedId);
        // The date travels as formatted text and is parsed back on read, so it keeps only what the
        // DateUtils format keeps.
        dest.writeString(DateUtils.formatDateTime(date));
        dest.writeString(description);
        dest.writeDouble(amount);
        dest.writeInt(type);
        dest.writeString(remark);
        // The boolean is sent as the int 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(settleFully ? 1 : 0);
        dest.writeDouble(discount);
        dest.writeInt(paymentMode);
        dest.writeInt(sequence);
        dest.writeInt(batchNo);
        dest.writeDouble(principalDue);
        dest.writeDouble(outstanding);
        dest.writeInt(status);
        dest.writeDouble(interestAccrued);
        dest.writeDouble(fee);
        dest.writeDouble(interestRate);
        dest.writeInt(interestTimePeriod);
        dest.writeInt(interestChargeAfterFactor);
        dest.writeInt(interestChargeAfterPeriod);
    }

    /**
     * Android uses this creator to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };

    protected Transaction(Parcel in) {
        id = in.readInt();
        partyId = in.readInt();
        // readValue with Long's class loader returns either null or a Long, matching the
        // writeValue call.
        linkedId = (Long) in.readValue(Long.class.getClassLoader());
        date = DateUtils.parseDateTime(in.readString());
        description = in.readString();
        amount = in.readDouble();
        type = in.readInt();
        remark = in.readString();
        settleFully = in.readInt() == 1;
        discount = in.readDouble();
        paymentMode = in.readInt();
        sequence = in.readInt();
        batchNo = in.readInt();
        principalDue = in.readDouble();
        outstanding = in.readDouble();
        status = in.readInt();
        interestAccrued = in.readDouble();
        fee = in.readDouble();
        interestRate = in.readDouble();
        interestTimePeriod = in.readInt();
        interestChargeAfterFactor = in.readInt();
        interestChargeAfterPeriod = in.readInt();
    }

    public void setSettleFully(boolean settleFully) {
        this.settleFully = settleFully;
    }

    public double getInterestRate() {
        return interestRate;
    }

    public void setInterestRate(double interestRate) {
        this.interestRate = interestRate;
    }

    public int getInterestTimePeriod() {
        return interestTimePeriod;
    }

    public void setInterestTimePeriod(int interestTimePeriod) {
        this.interestTimePeriod = interestTimePeriod;
    }

    public int getInterestChargeAfterFactor() {
        return interestChargeAfterFactor;
    }

    public void setInterestChargeAfterFactor(int interestChargeAfterFactor) {
        this.interestChargeAfterFactor = interestChargeAfterFactor;
    }

    public int getInterestChargeAfterPeriod() {
        return interestChargeAfterPeriod;
    }

    public void setInterestChargeAfterPeriod(int interestChargeAfterPeriod) {
        this.interestChargeAfterPeriod = interestChargeAfterPeriod;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setPrincipalDue(double principalDue) {
        this.principalDue = principalDue;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public void setInterestAccrued(double interestAccrued) {
        this.interestAccrued = interestAccrued;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getDiscount() {
        return discount;
    }

    public int getPaymentMode() {
        return paymentMode;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setPaymentMode(int paymentMode) {
        this.paymentMode = paymentMode;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setBatchNo(int batchNo) {
        this.batchNo = batchNo;
    }

    public int getSequence() {
        return sequence;
    }

    public int getBatchNo() {
        return batchNo;
    }

    public void setOutstanding(double outstandingAmount) {
        this.outstanding = outstandingAmount;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Runs updateIn on the helper's writable database.
     */
    public StatusCode save() {
        return updateIn(DatabaseHelper.getInstance().getWritableDatabase());
    }

    /**
     * The initial failure code is always replaced by the helper's result. The balance update runs
     * only on success. It takes no database argument, so it does
     * not go through sqLiteDatabase.
     */
    public StatusCode updateIn(SQLiteDatabase sqLiteDatabase) {
        StatusCode statusCode = StatusCode.ERROR_TXN_UPDATE_FAILED;
        statusCode = DatabaseHelper.getInstance().updateTransaction(sqLiteDatabase, this);
        if (statusCode == StatusCode.ERROR_TXN_UPDATE_SUCCESS) {
            DatabaseHelper.getInstance().updateFtsIndex(this);
        }
        return statusCode;
    }

    /**
     * A positive row id is stored into id before indexing, so the search entry uses the new id.
     * Zero or a negative result is returned as is and indexing is skipped.
     */
    public long insert() {
        long result = DatabaseHelper.getInstance().insertTransaction(this);
        if(result > 0){
            setId(((int) result));
            DatabaseHelper.getInstance().updateFtsIndex(this);
        }
        return result;
    }

    /**
     * The search index entry is removed only if the row delete succeeds; both use this object's
     * id.
     */
    public StatusCode delete() {
        StatusCode statusCode = DatabaseHelper.getInstance().deleteTransaction(getId());
        if (statusCode == StatusCode.ERROR_TXN_DELETE_SUCCESS) {
            DatabaseHelper.getInstance().deleteFtsByTransaction(getId());
        }
        return statusCode;
    }

    /**
     * Ignores this object's fields. Every transaction of the given party is deleted, then, on
     * success, that party's index entries.
     */
    public StatusCode deleteById(int partyId) {
        StatusCode statusCode = DatabaseHelper.getInstance().deleteTransactionsForParty(partyId);
        if (statusCode == StatusCode.ERROR_TXN_DELETE_SUCCESS) {
            DatabaseHelper.getInstance().deleteFtsByParty(partyId);
        }
        return statusCode;
    }

    /**
     * -1 returns the very list passed in, not a copy. Any other value builds a new list of the
     * matching type, which may be empty.
     */
    public List<Transaction> filterByType(List<Transaction> transactions, int filterCriteria) {
        List<Transaction> resultTransactions = new ArrayList<>();
        if (filterCriteria == -1)
            return transactions;
        for (Transaction transaction : transactions) {
            if (transaction.getType() == filterCriteria)
                resultTransactions.add(transaction);
        }
        return resultTransactions;
    }

    /**
     * Reorders the given list in place; nothing is returned.
     */
    public void sortTransactions(List<Transaction> transactions, int sortCriteria) {
        Collections.sort(transactions, new Comparator<Transaction>() {
            @Override
            public int compare(Transaction o1, Transaction o2) {
                switch (sortCriteria) {
                    // Larger amount first, and equal amounts order newest date first. The == test
                    // on doubles is exact, so 10.0 ties with 10.0 but not with 10.000001.
                    case 1:
                        // sort by amount
                        if (o1.amount == o2.amount)
                            return o2.date.compareTo(o1.date);
                        return Double.compare(o2.amount, o1.amount);
                    // Party names are looked up in NameCache by party id and compared ignoring
                    // case.
                    case 2:
                        // sort by name
                       return NameCache.getInstance().getNameById(o1.getPartyId())
                               .compareToIgnoreCase(NameCache.getInstance().getNameById(o2.getPartyId()));
                    case 3:
                        // sort by date asc
                        return o1.date.compareTo(o2.date);
                    // Criterion 0 and any other unlisted value sort newest date first.
                    default:
                        //sort by date desc
                        return o2.date.compareTo(o1.date);
                }
            }
        });
    }
}
