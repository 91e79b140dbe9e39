/*
 * Request body for verifying a login, written by Gson under the snake_case keys on its fields.
 * Each of the three constructors fills the fields of one verification route, along with the device
 * id and name and a caller-given verifyType. The routes are a mobile number with an OTP, a mobile
 * number with a signed payload and signature, or an email with an auth token.
 */
package in.android.vcredit.sync.changelog.remote.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VerifyRequest {

    @SerializedName("verify_type")
    @Keep
    private int verifyType;

    @SerializedName("device_id")
    @Keep
    private String deviceId;

    @SerializedName("device_name")
    @Keep
    private String deviceName;

    @SerializedName("mobile")
    @Keep
    private String mobile;

    @SerializedName("otp")
    @Keep
    private String otp;

    @SerializedName("country_code")
    @Keep
    private String countryCode;

    /**
     * Set only by the signed-payload constructor and null otherwise.
     */
    @SerializedName("tc")
    @Keep
    private TruecallerData truecallerData;

    @SerializedName("email")
    @Keep
    private String email;

    @SerializedName("g_oath")
    @Keep
    private String authToken;

    /**
     * Inner class created only by the signed-payload constructor; its two fields go out as a
     * nested object under tc.
     */
    public class TruecallerData {
        @SerializedName("package")
        @Keep
        @Expose
        private String payload;

        @Expose
        @SerializedName("signature")
        @Keep
        private String signature;

        public void setPayload(String payload) {
            this.payload = payload;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }
    }

    /**
     * OTP route, where email, authToken and tc stay null.
     */
    public VerifyRequest(int verifyType, String deviceId, String deviceName, String mobile, String otp, String countryCode) {
        this.verifyType = verifyType;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.mobile = mobile;
        this.otp = otp;
        this.countryCode = countryCode;
    }

    /**
     * Signed-payload route, where otp and email stay null and authToken becomes an empty string.
     */
    public VerifyRequest(String deviceId, String deviceName, String mobile, String countryCode, String payload, String signature, int verifyType) {
        this.verifyType = verifyType;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.mobile = mobile;
        this.countryCode = countryCode;
        authToken = "";
        truecallerData = new TruecallerData();
        truecallerData.setPayload(payload);
        truecallerData.setSignature(signature);
    }

    /**
     * Email route, where the mobile, OTP and country code fields are set to empty strings instead
     * of staying null, and tc stays null.
     */
    public VerifyRequest(String deviceId, String deviceName, String email, String authToken, int verifyType) {
        this.verifyType = verifyType;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.email = email;
        mobile = "";
        otp = "";
        countryCode = "";
        this.authToken = authToken;
    }
}
