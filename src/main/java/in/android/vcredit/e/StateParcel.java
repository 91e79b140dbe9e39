/*
 * Carries five flags, an amount, a count and an index across Android Parcel boundaries.
 * writeToParcel writes the fields in a fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order, each flag as one byte where any nonzero byte means
 * true. A new instance starts with all flags false and all numbers zero.
 */
package in.android.vcredit.e;

import android.os.Parcel;
import android.os.Parcelable;

public class StateParcel implements Parcelable {

    private boolean selected;
    private boolean enabled;
    private boolean visible;
    private boolean expanded;
    private boolean locked;
    private double amount;
    private int count;
    private int index;

    public StateParcel() {
        selected = false;
        enabled = false;
        visible = false;
        expanded = false;
        locked = false;
        amount = 0;
        count = 0;
        index = 0;
    }

    /**
     * Reads fields in the exact order writeToParcel wrote them: a double, two ints, then five flag
     * bytes. Reordering either side shifts every later read and corrupts the values. The false
     * assignments above are all overwritten by the byte reads below.
     */
    protected StateParcel(Parcel in) {
        selected = false;
        enabled = false;
        visible = false;
        expanded = false;
        locked = false;
        amount = in.readDouble();
        count = in.readInt();
        index = in.readInt();
        selected = in.readByte() != 0;
        enabled = in.readByte() != 0;
        visible = in.readByte() != 0;
        expanded = in.readByte() != 0;
        locked = in.readByte() != 0;
    }

    /**
     * Android uses this field to rebuild instances from a Parcel and to size arrays of them, so it
     * must stay public static final and named CREATOR.
     */
    public static final Creator<StateParcel> CREATOR = new Creator<StateParcel>() {
        @Override
        public StateParcel createFromParcel(Parcel in) {
            return new StateParcel(in);
        }

        @Override
        public StateParcel[] newArray(int size) {
            return new StateParcel[size];
        }
    };

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }

    public int getCount() {
        return count;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(amount);
        dest.writeInt(count);
        dest.writeInt(index);
        // True becomes byte 1 and false byte 0, matching the != 0 test on read.
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeByte((byte) (expanded ? 1 : 0));
        dest.writeByte((byte) (locked ? 1 : 0));
    }

    public int getIndex() {
        return index;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
