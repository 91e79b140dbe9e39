/*
 * Gson target for the reply to an SMS request: a list of error strings, a status code and a
 * message held as strings, a party name, and a Data object listing failed ids.
 */
package in.android.vcredit.SmsPojo;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SmsResponse {

    @SerializedName("errors")
    @Keep
    private List<String> errors = null;

    @SerializedName("statusCode")
    @Keep
    private String statusCode;

    @SerializedName("message")
    @Keep
    private String message;

    @SerializedName("partyName")
    @Keep
    private String partyName;

    @SerializedName("data")
    @Keep
    private Data data;

}
