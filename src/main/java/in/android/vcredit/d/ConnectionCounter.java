/*
 * Reference-counts nested users of one database transaction. The first acquire begins it, and
 * syncIfSingleUser marks success only while a single holder remains.
 */
package in.android.vcredit.d;

public class ConnectionCounter {

    private static int refCount = 0;

    public static void acquire() {
        if(refCount == 0) {
            DatabaseHelper.getInstance().beginTransaction2();
        }
        refCount++;
    }

    public static void syncIfSingleUser() {
        if(refCount == 1) {
            DatabaseHelper.getInstance().markTransactionSuccessful();
        }
    }

    /**
     * Only the release that drops the count from 1 ends the transaction; when the count is already
     * 0, release does nothing.
     */
    public static void release() {
        if(refCount == 1) {
            DatabaseHelper.getInstance().endTransaction2();
            refCount--;

        } else if(refCount > 1) {
            refCount--;
        }
    }
}
