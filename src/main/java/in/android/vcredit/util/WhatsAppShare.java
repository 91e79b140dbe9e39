/*
 * Opens WhatsApp chats and shares files or text with a contact, trying WhatsApp Business first and
 * plain WhatsApp second. Failures become toasts rather than exceptions. Chats go through an
 * api.whatsapp.com link handled by the installed app, while file shares build an ACTION_SEND
 * intent in fillShareIntent. Both normalise the number with formatPhoneNumber, which adds the 91
 * prefix when the app is set to India.
 */
package in.android.vcredit.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.i.t.ShareHelper;

import java.io.File;
import java.net.URLEncoder;

public final class WhatsAppShare {
    /**
     * Opens a chat with the contact with "Hi" prefilled.
     */
    public static void shareViaWhatsApp(Context context, String contactNumber) {
        openWhatsAppChat(context, contactNumber, "Hi");
    }

    /**
     * Fallback for sendViaWhatsAppBusiness. getPackageInfo throws NameNotFoundException when
     * WhatsApp is not installed, which becomes the not-installed toast; any other failure is
     * recorded and shown as a generic error.
     */
    private static void sendViaWhatsApp(Activity activity, String phoneNumberWithCountryCode, File file, String contentMessage) {
        try {
            PackageManager pm = activity.getPackageManager();
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setPackage("com.whatsapp");
            fillShareIntent(activity, waIntent, phoneNumberWithCountryCode, contentMessage, file);
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(activity, StatusCode.ERROR_WHATS_APP_NOT_INSTALLED.getMessage(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Toast.makeText(activity, StatusCode.ERROR_GENERIC.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tries WhatsApp Business first; if it is not installed, the call falls through to WhatsApp.
     */
    public static void shareFileViaWhatsApp(Activity activity, String phoneNumberWithCountryCode, File file, String contentMessage) {
        sendViaWhatsAppBusiness(activity, phoneNumberWithCountryCode, file, contentMessage);
    }

    /**
     * The message is URL-encoded, so "Hi there" becomes "Hi+there" in the link. WhatsApp Business
     * is tried first and WhatsApp second, and startActivity runs only when the chosen app resolves
     * the link.
     */
    public static void openWhatsAppChat(Context context, String contactNumber, String message) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent waIntent = new Intent(Intent.ACTION_VIEW);
            String encodedMessage = URLEncoder.encode(message, "UTF-8");
            String url = "https://api.whatsapp.com/send?phone=" + formatPhoneNumber(contactNumber) + "&text=" + encodedMessage;
            try {
                packageManager.getPackageInfo("com.whatsapp.w4b", PackageManager.GET_META_DATA);
                waIntent.setPackage("com.whatsapp.w4b");
                waIntent.setData(Uri.parse(url));
                if (waIntent.resolveActivity(packageManager) != null) {
                    context.startActivity(waIntent);
                }
            } catch (PackageManager.NameNotFoundException e) {
                try {
                    packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                    waIntent.setPackage("com.whatsapp");
                    waIntent.setData(Uri.parse(url));
                    if (waIntent.resolveActivity(packageManager) != null) {
                        context.startActivity(waIntent);
                    }
                } catch (PackageManager.NameNotFoundException ee) {
                    Toast.makeText(context, StatusCode.ERROR_WHATS_APP_NOT_INSTALLED.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            // Catches anything else, including an encoding failure, and shows the same
            // not-installed message.
            Toast.makeText(context, StatusCode.ERROR_WHATS_APP_NOT_INSTALLED.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private static void sendViaWhatsAppBusiness(Activity activity, String phoneNumberWithCountryCode, File file, String contentMessage) {
        try {
            PackageManager pm = activity.getPackageManager();
            pm.getPackageInfo("com.whatsapp.w4b", PackageManager.GET_META_DATA);
            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setPackage("com.whatsapp.w4b");
            fillShareIntent(activity, waIntent, phoneNumberWithCountryCode, contentMessage, file);

        } catch (PackageManager.NameNotFoundException e) {
            sendViaWhatsApp(activity, phoneNumberWithCountryCode, file, contentMessage);
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Toast.makeText(activity, StatusCode.ERROR_GENERIC.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private static void fillShareIntent(Activity activity,
                                        Intent waIntent,
                                        String phoneNumberWithCountryCode,
                                        String contentMessage,
                                        File file) {
        if (null != phoneNumberWithCountryCode) {
            waIntent.putExtra("jid", formatPhoneNumber(phoneNumberWithCountryCode)+"@s.whatsapp.net");//phone number without "+" prefix
        }
        if (null != contentMessage) {
            waIntent.setType("text/plain");
            waIntent.putExtra(Intent.EXTRA_TEXT, contentMessage);
        }

        if (null != file) {
            String extension = file.getAbsolutePath().lastIndexOf(".") != -1 ?
                    file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".")+1) : null;
            waIntent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            // attachFileUri is called after the type is set, because on older devices its grant
            // step resolves handlers from this intent.
            waIntent.putExtra(Intent.EXTRA_STREAM, ShareHelper.attachFileUri(waIntent, file));
        }

        activity.startActivity(waIntent);
    }

    /**
     * Strips every non-digit. For India, numbers shorter than 11 digits get "91" prepended, so
     * "98765 43210" becomes "919876543210". Longer ones starting with 0 have the 0 replaced, so
     * "09876543210" becomes "919876543210". "+91 98765-43210" already has 12 digits and stays
     * "919876543210". Null or empty input returns an empty string.
     */
    private static String formatPhoneNumber(String rawPhoneNumber) {
        String formattedNumber = "";
        if(!TextUtils.isEmpty(rawPhoneNumber)) { // contact's number
            formattedNumber = rawPhoneNumber.replaceAll("[^0-9]", ""); // remove all the chars except numbers
            if(!TextUtils.isEmpty(formattedNumber) && SettingsCache.getInstance().isIndiaCountry()){
                int size = formattedNumber.length();
                if(size < 11){
                    formattedNumber = "91" + formattedNumber; // Add country call prefix for India, if contact's number hasn't one
                } else if(formattedNumber.startsWith("0")){
                    formattedNumber = "91" + formattedNumber.substring(1); // Replace local code prefix(0) with country call prefix "91",
                    // in case contact's number starts with "0"
                }
            }
        }
        return formattedNumber;
    }
}
