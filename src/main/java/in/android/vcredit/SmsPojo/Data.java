/*
 * Gson-mapped payload listing the integer ids found under a reply's failedIds key.
 */
package in.android.vcredit.SmsPojo;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Data {

    @SerializedName("failedIds")
    @Keep
    private List<Integer> failedIds = null;


}
