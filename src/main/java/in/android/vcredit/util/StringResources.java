package in.android.vcredit.util;

import in.android.vcredit.VCreditApp;

/**
 * Provides access to the resource strings which are compiled into the APK.
 */
public final class StringResources {
    
    /**
     * Get the value of a string resource
     * @param resId the resource identifier of the string
     * @return a String instance
     */
    public static String getString(int resId) {
        // Resolves strings through the application context, so it works without an activity. It
        // requires VCreditApp.getAppContext() to be available.
        return VCreditApp.getAppContext().getResources().getString(resId);
    }
    
    /**
     * Get the values of a string resource array
     * @param resId the resource identifier of the string array
     * @return the string array
     */
    public static String[] getStringArray(int resId) {
        return VCreditApp.getAppContext().getResources().getStringArray(resId);
    }
    
    /**
     * Get a format string resource 
     * @param resId the resource identifier of the string
     * @param formatArgs the format arguments (as in {@link String#format(String, Object...)})
     * @return a String instance
     */
    public static String getFormattedString(int resId, String... formatArgs) {
        // The cast passes the strings as separate format arguments. Without it, the array would be
        // passed as a single argument.
        return VCreditApp.getAppContext().getResources().getString(resId, (Object[]) formatArgs);
    }
    
    /**
     * Get a formatted string for an array of arguments
     * @param resId The resource id for the string
     * @param formatArgs the format arguments
     * @return The formatted string
     */
    public static String getFormattedObjects(int resId, Object... formatArgs) {
        // formatArgs is already an Object[], so it is spread into the format arguments as is.
        return VCreditApp.getAppContext().getResources().getString(resId, formatArgs);
    }
}
