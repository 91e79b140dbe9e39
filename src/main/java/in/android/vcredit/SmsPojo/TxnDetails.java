/*
 * Gson-mapped details of one transaction, nested under txn_details in a TxnSMSRequest: party name
 * and balances, transaction and payment dates and reference numbers, type, description, amounts
 * and a list of ItemDetail lines. Dates and amounts are strings, so any formatting they carry is
 * applied by the caller before serialization. Setters exist for only some fields; the others keep
 * their defaults, which is null for references and 0 for txnType.
 */
package in.android.vcredit.SmsPojo;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TxnDetails {

    @SerializedName("party_name")
    @Keep
    private String partyName;

    @SerializedName("payment_due_date")
    @Keep
    private String paymentDueDate;


    @SerializedName("payment_type")
    @Keep
    private String paymentType;

    @SerializedName("payment_ref_number")
    @Keep
    private String paymentRefNumber;


    @SerializedName("txn_date")
    @Keep
    private String txnDate;

    @SerializedName("txn_ref_number")
    @Keep
    private String txnRefNumber;

    @SerializedName("txn_due_date")
    @Keep
    private String txnDueDate;

    /**
     * A primitive int, so it always holds a value, 0 if setTxnType was never called; every other
     * field here is a reference that can be null.
     */
    @SerializedName("txn_type")
    @Keep
    private int txnType;

    @SerializedName("txn_description")
    @Keep
    private String txnDescription;

    @SerializedName("cash_amount")
    @Keep
    private String cashAmount;

    @SerializedName("item_details")
    @Keep
    private List<ItemDetail> itemDetails = null;

    @SerializedName("party_current_balance")
    @Keep
    private String partyCurrentBalance;

    @SerializedName("txn_current_balance")
    @Keep
    private String txnCurrentBalance;

    /**
     * The Java name differs from the JSON key: txnTotalAmount is serialized as txn_amount and is
     * set through setTxnTotalAmount.
     */
    @SerializedName("txn_amount")
    @Keep
    private String txnTotalAmount;

    @SerializedName("balance_amount")
    @Keep
    private String balanceAmount;

    public void setTxnType(int txnType) {
        this.txnType = txnType;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public void setPaymentDueDate(String paymentDueDate) {
        this.paymentDueDate = paymentDueDate;
    }

    public void setTxnDate(String txnDate) {
        this.txnDate = txnDate;
    }

    public void setTxnDueDate(String txnDueDate) {
        this.txnDueDate = txnDueDate;
    }

    public void setTxnTotalAmount(String txnTotalAmount) {
        this.txnTotalAmount = txnTotalAmount;
    }

    public void setPartyCurrentBalance(String partyCurrentBalance) {
        this.partyCurrentBalance = partyCurrentBalance;
    }

    public void setItemDetails(List<ItemDetail> itemDetails) {
        this.itemDetails = itemDetails;
    }
}
