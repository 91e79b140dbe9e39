/*
 * Gson target for the login reply, carrying whether the user is new, the country id, a token, the
 * device id and name, and a company id, each read back through a plain getter.
 */
package in.android.vcredit.sync.changelog.remote.model;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    /**
     * An int rather than a boolean; nothing here gives its values a meaning.
     */
    @SerializedName("is_new_user")
    private int isNewUser;

    @SerializedName("country_id")
    private long countryId;

    @SerializedName("v_token")
    private String vToken;

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("device_name")
    private String deviceName;

    @SerializedName("company_id")
    private String companyId;


    public String getCompanyId() {
        return companyId;
    }

    public long getCountryId() {
        return countryId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getIsNewUser() {
        return isNewUser;
    }

    public String getVToken() {
        return vToken;
    }
}
