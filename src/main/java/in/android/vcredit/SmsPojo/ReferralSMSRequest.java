/*
 * Base SMS request extended with a ReferralDetails object serialized under the referral_details
 * key.
 */
package in.android.vcredit.SmsPojo;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

public class ReferralSMSRequest extends BaseSMSRequest {

    @SerializedName("referral_details")
    @Keep
    private ReferralDetails referralDetails;
}
