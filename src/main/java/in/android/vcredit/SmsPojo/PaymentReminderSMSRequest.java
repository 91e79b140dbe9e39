/*
 * SMS request that adds a ReminderDetails object, with a party name and an amount, under the
 * reminder_details key.
 */
package in.android.vcredit.SmsPojo;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

public class PaymentReminderSMSRequest extends BaseSMSRequest {

    @SerializedName("reminder_details")
    @Keep
    private ReminderDetails reminderDetails;
}
