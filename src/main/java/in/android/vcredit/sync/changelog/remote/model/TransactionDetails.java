/*
 * Holds one line of a reminder's transaction list as preformatted strings, which Gson writes under
 * the amount, date, note and type keys; only the amount has a getter, so the other fields are only
 * ever written.
 */
package in.android.vcredit.sync.changelog.remote.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

public class TransactionDetails {

    @SerializedName("amount")
    @Keep
    private String amount;

    @SerializedName("date")
    @Keep
    private String date;

    @SerializedName("note")
    @Keep
    private String note;

    @SerializedName("type")
    @Keep
    private String type;

    public String getAmount() {
        return amount;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
