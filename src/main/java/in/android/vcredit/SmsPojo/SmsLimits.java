/*
 * Holds LIMIT, a static int set to 6 that is not final.
 */
package in.android.vcredit.SmsPojo;

public class SmsLimits {

    public static int LIMIT = 6;
}
