/*
 * Defines the four ledger entry kinds, each with a stored numeric value and title and description
 * resources. The methods convert between a value, its constant and its localized title, and build
 * the filter label list, whose length depends on supplier mode.
 */
package in.android.vcredit.constants;

import in.android.vcredit.R;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.util.StringResources;

import java.util.ArrayList;
import java.util.List;

public enum TransactionType {

    GIVE_CREDIT(3,
            R.string.label_give_credit, R.drawable.ic_give_credit, R.string.label_credit_given),
    GIVE_PAYMENT(2,
            R.string.label_give_payment, R.drawable.ic_give_payment, R.string.label_payment_given),
    RECEIVE_CREDIT(1,
            R.string.label_receive_credit, R.drawable.ic_receive_credit, R.string.label_credit_received),
    RECEIVE_PAYMENT(0,
            R.string.label_receive_payment, R.drawable.ic_receive_payment, R.string.label_payment_received);

    /**
     * value is the stored number, 0 to 3, that fromValue and valueOfName convert to and from.
     */
    int value, titleRes, descRes;

    TransactionType(int value, int titleRes, int iconRes, int descRes) {
        this.value = value;
        this.titleRes = titleRes;
        this.descRes = descRes;
    }

    public int getDescRes() {
        return descRes;
    }

    /**
     * Localized names come from descRes, the past-tense label, not from the title. The
     * non-localized names are fixed English strings. Each constant compares equal to its own
     * value, so the empty-string fallback is not reached by the four constants.
     */
    public String getName(boolean localized) {
        if (GIVE_PAYMENT.getValue() == this.value) {
            return localized ? StringResources.getString(this.descRes) : "Payment Given";

        } else if (GIVE_CREDIT.getValue() == this.value) {
            return localized ? StringResources.getString(this.descRes) : "Credit Given";

        } else if (RECEIVE_PAYMENT.getValue() == this.value) {
            return localized ? StringResources.getString(this.descRes) : "Payment Received";

        } else if (RECEIVE_CREDIT.getValue() == this.value) {
            return localized ? StringResources.getString(this.descRes) : "Credit Received";

        } else {
            return "";
        }
    }

    public int getValue() {
        return value;
    }

    /**
     * Labels come out in this order: the optional "all", then give credit, give payment, receive
     * credit and receive payment in supplier mode (five with "all"). Without supplier mode only
     * give credit and receive payment are listed (three with "all"). A label's position is
     * therefore not its transaction value; valueOfName maps a label back to its value.
     */
    public static List<String> getOptionNames(boolean hasAll) {
        List<String> optionLabels = new ArrayList<>();
        if(hasAll) {
            optionLabels.add(StringResources.getString(R.string.all));
        }

        if(SettingsCache.getInstance().isSupplierModeEnabled()) {
            optionLabels.add(StringResources.getString(GIVE_CREDIT.titleRes));
            optionLabels.add(StringResources.getString(GIVE_PAYMENT.titleRes));
            optionLabels.add(StringResources.getString(RECEIVE_CREDIT.titleRes));
            optionLabels.add(StringResources.getString(RECEIVE_PAYMENT.titleRes));
        } else {
            optionLabels.add(StringResources.getString(GIVE_CREDIT.titleRes));
            optionLabels.add(StringResources.getString(RECEIVE_PAYMENT.titleRes));
        }

        return optionLabels;
    }

    /**
     * Unknown values return null rather than throwing.
     */
    public static TransactionType fromValue(int type) {
        switch (type) {
            case 3:
                return GIVE_CREDIT;

            case 2:
                return GIVE_PAYMENT;

            case 1:
                return RECEIVE_CREDIT;

            case 0:
                return RECEIVE_PAYMENT;

            default:
                return null;
        }
    }

    /**
     * Matches name against each localized title, ignoring case, and returns that value. Any other
     * text, such as the "all" label or null, leaves the result at -1.
     */
    public static int valueOfName(String name) {
        int value = -1;
        if(StringResources.getString(GIVE_CREDIT.titleRes).equalsIgnoreCase(name)) {
            value = GIVE_CREDIT.value;

        } else if(StringResources.getString(GIVE_PAYMENT.titleRes).equalsIgnoreCase(name)) {
            value = GIVE_PAYMENT.value;

        } else if(StringResources.getString(RECEIVE_CREDIT.titleRes).equalsIgnoreCase(name)) {
            value = RECEIVE_CREDIT.value;

        } else if(StringResources.getString(RECEIVE_PAYMENT.titleRes).equalsIgnoreCase(name)) {
            value = RECEIVE_PAYMENT.value;
        }
        return value;
    }
}
