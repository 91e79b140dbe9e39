/*
 * Gson-mapped referral code and referral link, nested under referral_details in a
 * ReferralSMSRequest.
 */
package in.android.vcredit.SmsPojo;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

public class ReferralDetails {

    @SerializedName("referral_code")
    @Keep
    private String referralCode;

    @SerializedName("referral_link")
    @Keep
    private String referralLink;
}
