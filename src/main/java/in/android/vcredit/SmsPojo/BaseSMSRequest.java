/*
 * Gson-mapped request body holding the fields shared by the SMS request types that extend it:
 * device and message type codes, the firm's name, phone, email and footer, a licence flag,
 * language, and contact and device identifiers. TxnSMSRequest, PaymentReminderSMSRequest and
 * ReferralSMSRequest each add one nested detail object to it. Each field's JSON key comes from
 * @SerializedName, and @Keep keeps the field through code shrinking so Gson can still find it by
 * reflection.
 */
package in.android.vcredit.SmsPojo;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.google.gson.JsonObject;

public class BaseSMSRequest {
    /**
     * The Integer and Boolean fields are boxed, so each stays null until its setter runs, and an
     * unset value is distinct from 0 or false.
     */
    @SerializedName("device_type")
    @Keep
    private Integer deviceType;

    @SerializedName("message_type")
    @Keep
    private Integer messageType;

    @SerializedName("sms_id")
    @Keep
    private Integer smsId;


    @SerializedName("firm_name")
    @Keep
    private String firmName;

    @SerializedName("firm_phone")
    @Keep
    private String firmPhone;

    @SerializedName("firm_email")
    @Keep
    private String firmEmail;

    @SerializedName("footer")
    @Keep
    private String footer;

    @SerializedName("is_licensed_user")
    @Keep
    private Boolean isLicensedUser;

    @SerializedName("language")
    @Keep
    private String language;

    @SerializedName("verified_contact")
    @Keep
    private String verifiedContact;

    @SerializedName("clevertap_id")
    @Keep
    private String clevertapId;

    @SerializedName("device_id")
    @Keep
    private String deviceId;

    /**
     * Held as a raw Gson JsonObject, so its inner keys are written as built, with no mapped class.
     */
    @SerializedName("web_invoice_link_data")
    @Keep
    private JsonObject webInvoiceLinkData;

    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
    }

    public void setMessageType(Integer messageType) {
        this.messageType = messageType;
    }

    public void setFirmEmail(String firmEmail) {
        this.firmEmail = firmEmail;
    }

    public void setFirmName(String firmName) {
        this.firmName = firmName;
    }

    public void setFirmPhone(String firmPhone) {
        this.firmPhone = firmPhone;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setVerifiedContact(String verifiedContact) {
        this.verifiedContact = verifiedContact;
    }

    public void setClevertapId(String clevertapId) {
        this.clevertapId = clevertapId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Sets isLicensedUser, serialized as is_licensed_user; the setter name drops the is prefix.
     */
    public void setLicensedUser(Boolean licensedUser) {
        isLicensedUser = licensedUser;
    }
}
