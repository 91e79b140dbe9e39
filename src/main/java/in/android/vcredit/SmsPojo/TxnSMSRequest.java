/*
 * Base SMS request extended with one TxnDetails object, serialized under txn_details and set
 * through setTxnDetails.
 */
package in.android.vcredit.SmsPojo;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

public class TxnSMSRequest extends BaseSMSRequest {

    @SerializedName("txn_details")
    @Keep
    private TxnDetails txnDetails;

    public void setTxnDetails(TxnDetails txnDetails) {
        this.txnDetails = txnDetails;
    }
}
