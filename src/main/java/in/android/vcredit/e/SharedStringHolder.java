/*
 * Keeps one static string, null until set, shared by every caller of these static accessors.
 */
package in.android.vcredit.e;

public class SharedStringHolder {
    public static String storedValue;

    public static String getStoredValue() {
        return storedValue;
    }

    public static void setStoredValue(String value) {
        storedValue = value;
    }
}
