/*
 * Gson target for an error reply, reading its errors field as one message string.
 */
package in.android.vcredit.sync.changelog.remote.model;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse {

    @SerializedName("errors")
    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
