/*
 * Gson-mapped line item sent inside TxnDetails: name, quantity, price per unit, total amount and
 * unit, each held as a string rather than a number.
 */
package in.android.vcredit.SmsPojo;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

public class ItemDetail {

    @SerializedName("item_name")
    @Keep
    private String itemName;

    @SerializedName("qty")
    @Keep
    private String qty;

    @SerializedName("price_per_unit")
    @Keep
    private String pricePerUnit;

    @SerializedName("total_amount")
    @Keep
    private String totalAmount;

    @SerializedName("unit")
    @Keep
    private String unit;

}
