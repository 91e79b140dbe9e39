/*
 * Gson-mapped party name and amount, both strings, nested under reminder_details in a
 * PaymentReminderSMSRequest.
 */
package in.android.vcredit.SmsPojo;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

public class ReminderDetails {

    @SerializedName("party_name")
    @Keep
    private String partyName;

    @SerializedName("amount")
    @Keep
    private String amount;


}
