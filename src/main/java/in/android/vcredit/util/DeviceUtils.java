/*
 * Reads facts about the device: which of a fixed set of other apps are installed, an identifier,
 * the device name and OS version, and whether printing is available. getBusinessAppsInstalled gets
 * its list through getInstalledApplications, which turns a PackageManager failure into an empty
 * list. Lookups that can fail report to CrashReporter or are swallowed, giving partial, empty or
 * null results instead of throwing.
 */
package in.android.vcredit.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import in.android.vcredit.VCreditApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceUtils {
    /**
     * Maps a label to 1 for each matching package found; an absent app gets no entry, so callers
     * test for the key, not for 0. An error while listing returns whatever was gathered so far.
     */
    public static Map getBusinessAppsInstalled() {
        Map appUtil = new HashMap();
        try {
            List<ApplicationInfo> packages = getInstalledApplications(VCreditApp.getAppContext().getPackageManager());
            for (ApplicationInfo packageInfo : packages) {
                try {
                    switch (packageInfo.packageName) {
                        case "com.whatsapp.w4b":
                            appUtil.put("BusinessWhatsapp", 1);
                            break;

                        case "com.vaibhavkalpe.android.khatabook":
                            appUtil.put("Khatabook", 1);
                            break;

                        case "com.bookkeeper":
                            appUtil.put("BookKeeper", 1);
                            break;

                        case "in.okcredit.merchant":
                            appUtil.put("OkCredit", 1);
                            break;

                        case "com.udaan.android":
                            appUtil.put("Udaan", 1);
                            break;

                        case "com.indiamart.m":
                            appUtil.put("IndiaMart", 1);
                            break;
                    }
                } catch (Exception e) {
                    CrashReporter.recordException(e);
                }
            }
        } catch (Exception e) {
        }

        return appUtil;
    }

    /**
     * Returns null when the id is missing and the telephony lookup fails or throws, for example
     * without the phone-state permission; if that lookup throws after the shared value was read,
     * the shared value is returned unchanged.
     */
    public static String getDeviceId2() {
        Context context = VCreditApp.getAppContext();
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Fall back to the telephony device id when the Android id is missing or the known shared value
            if (androidId == null || "9774d56d682e549c".equals(androidId)) {
                androidId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            }
        } catch (Exception e) {
        }
        return androidId;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive; when the model already begins with the manufacturer
        // string, the model is used alone so the brand is not repeated.
        if (model.startsWith(manufacturer)) {
            return ShareHelper.capitalize(model);
        } else {
            return ShareHelper.capitalize(manufacturer) + " " + model;
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The print framework exists from API 19, and then only when the device has its service.
     */
    public static boolean isPrintSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && VCreditApp.getAppContext().getSystemService(Context.PRINT_SERVICE) != null;
    }

    public static boolean isLollipopOrLater() {
        // KITKAT is API 19, so this is true from API 20 upward.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    public static List<ApplicationInfo> getInstalledApplications(PackageManager pm) {
        try {
            // Flag 0 asks for the basic ApplicationInfo entries without extra metadata.
            return pm.getInstalledApplications(0);
        } catch (Exception e) {
            CrashReporter.recordException(e);
            return new ArrayList<ApplicationInfo>();
        }
    }
}
