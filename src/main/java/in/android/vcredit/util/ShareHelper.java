/*
 * Static helpers for an Android credit-ledger app. They launch external intents such as the market
 * app, SMS, dialer, mail, a share chooser and video. They build UPI payment links and localized
 * payment and transaction messages, filling JSON templates from AppPreferences and falling back to
 * string resources when a template is absent or malformed. They also create a Firebase short link
 * that is stored as a setting, and offer bitmap, version, keyboard, network and date helpers. The
 * class keeps no fields, so every result depends on the SettingsCache, AppPreferences and
 * PermissionPrefs singletons as they stand at call time.
 */
package in.android.vcredit.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import in.android.vcredit.R;
import in.android.vcredit.VCreditApp;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.constants.AppConstants;
import in.android.vcredit.db.model.Setting;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.g.SyncManager;
import in.android.vcredit.i.t.StoragePaths;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ShareHelper {

    /**
     * Opens the given URL as a view intent restricted to the market app package, so no other
     * handler (such as a browser) can take it. Each failure gets its own feedback: a missing
     * market app shows a long toast, a SecurityException shows a one-button alert, and any other
     * exception is reported to CrashReporter before a generic error toast.
     */
    public static void openPlayStore(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.setPackage("com.android.vending");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity,
                    activity.getResources().getString(R.string.unable_to_find_market_app),
                    Toast.LENGTH_LONG).show();
        } catch (SecurityException e) {
            // The alert has no title and no secondary button label, and both click callbacks are
            // empty, so dismissing it is the only effect.
            DialogHelper.showAlertDialog(activity, "",
                    activity.getResources().getString(R.string.ERROR_SPECIFY_SECURITY_EXCEPTION),
                    activity.getString(R.string.alert_dialog_close), "", new DialogHelper.DialogActionListener() {
                        @Override
                        public void onPrimaryClick() {
                        }

                        @Override
                        public void onSecondaryClick() {
                        }
                    });
        } catch (Exception e) {
            CrashReporter.recordException(e);
            // Uses the application context for this toast, while the other branches pass the
            // activity itself.
            Toast.makeText(activity.getApplicationContext(),
                    activity.getResources().getString(R.string.ERROR_GENERIC),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Converts pixels to dp by dividing by the horizontal dpi over 160, the inverse of dpToPx.
     * Example: with xdpi 320 the factor is 2, so 100 px becomes Math.round(100 / 2.0) = 50.
     */
    public static int pxToDp(int px, Context context) {
        final float scale = context.getResources().getDisplayMetrics().xdpi;
        return Math.round(px / (scale / 160f));
    }


    /**
     * Opens the user's messaging app with a prefilled recipient through ACTION_SENDTO. If no
     * activity handles the smsto scheme, a generic error toast is shown instead of crashing.
     */
    public static void openSupportSms(Context context) {
        Uri uri = Uri.parse("smsto:+915550100000");
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
        try {
            context.startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.ERROR_GENERIC),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Hides the soft keyboard for whatever view has focus in the activity. It returns early on a
     * null context or a missing input service. A context that is not an Activity, or an activity
     * with no focused view, makes the cast or getCurrentFocus().getWindowToken() throw, and the
     * empty catch turns that into a no-op.
     */
    public static void hideKeyboard(Context context) {
        if (context == null)
            return;
        if (context.getSystemService(Context.INPUT_METHOD_SERVICE) == null)
            return;
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports true only when an active network exists and is both available and connected. A
     * missing active network gives false. A null ConnectivityManager raises the
     * NullPointerException that the catch swallows, which also leaves the result false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean networkAvailable = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                if (activeNetworkInfo.isConnected()) {
                    networkAvailable = true;
                }
            }
        } catch (NullPointerException ignored) {
        }
        return networkAvailable;
    }


    /**
     * Flips soft keyboard visibility with SHOW_IMPLICIT, so it is shown if hidden and hidden if
     * shown. It uses the same null and missing-service guards as hideKeyboard, and any exception
     * from the input manager is ignored.
     */
    public static void toggleKeyboard(Context context) {
        if (context == null)
            return;

        if (context.getSystemService(Context.INPUT_METHOD_SERVICE) == null)
            return;
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) context
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } catch (Exception ignored) {
        }

    }

    /**
     * Picks the section label by mode: the generic transactions label in supplier mode, otherwise
     * the credit label.
     */
    public static String getTransactionLabel() {
        return SettingsCache.getInstance().isSupplierModeEnabled() ?
                StringResources.getString(R.string.label_transactions)
                : StringResources.getString(R.string.label_credit_udhar);
    }

    /**
     * Asks the package manager for every activity that accepts a plain-text ACTION_SEND, then
     * starts a support mail only in the first one whose package name contains "android.gm". The
     * mail carries the fixed support address and a localized subject. If no package matches, the
     * loop ends and nothing happens, with no feedback to the user.
     */
    public static void emailSupport(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_SEND);
        testIntent.setType("text/plain");

        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(testIntent, 0);
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if (packageName.contains("android.gm")) {
                Intent email = new Intent();
                email.setAction(Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_SUBJECT,
                        context.getString(R.string.label_vcredit_customer_support));
                email.setType("text/plain");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                email.setPackage(packageName);
                context.startActivity(email);
                break;
            }
        }
    }

    /**
     * Plays the video whose ID is stored in PermissionPrefs. The vnd.youtube scheme is tried first
     * so an installed video app handles it; when no activity resolves that scheme, the same ID is
     * opened as a web watch URL.
     */
    public static void openYoutubeVideo(Context context) {
        String youtubeId = PermissionPrefs.getInstance().getYoutubeId();

        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youtubeId));
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + youtubeId));
        try {
            context.startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            context.startActivity(browserIntent);
        }
    }


    public static String getDefaultLanguageName() {
        String countryCode = AppPreferences.getInstance().getCountryCode();
        String language;
        if (countryCode.equalsIgnoreCase("91")) {
            language = AppConstants.Language.English.getCode();
        } else {
            language = AppConstants.Language.English.getCode();
        }
        return language;
    }

    /**
     * Converts dp to pixels by multiplying by the horizontal dpi over 160. Example: xdpi 480 gives
     * a factor of 3, so 16 dp becomes Math.round(16 * 3.0) = 48 px.
     */
    public static int dpToPx(int dp, Context context) {
        final float scale = context.getResources().getDisplayMetrics().xdpi;
        return Math.round(dp * (scale / 160f));
    }

    /**
     * Uses ACTION_DIAL, which only opens the dialer with the number filled in and needs no call
     * permission; the user still has to press call. A missing dialer shows a generic error toast.
     */
    public static void callSupport(Context context) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:05550100000"));
        try {
            context.startActivity(callIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.ERROR_GENERIC),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the company name from settings, or the business-name hint string when that name is
     * null or empty, so messages never get a blank business name.
     */
    public static String getBusinessName() {
        String companyName = SettingsCache.getInstance().getCompanyName();
        return !TextUtils.isEmpty(companyName) ?
                companyName : StringResources.getString(R.string.hint_business_name);
    }

    /**
     * Shows a share chooser for a referral invite. The base intent carries the message rendered
     * through Html.fromHtml with an rfc822 type. Installed plain-text share targets whose package
     * names match the listed substrings are added as extra labeled entries. Any exception along
     * the way is reported to CrashReporter and a short toast tells the user to retry.
     */
    public static void shareReferralInvite(Activity context, String subject, String message) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.setType("message/rfc822");

            // The chooser is created before the loop, but the intent list is attached to it only
            // after the loop finishes.
            Intent openInChooser = Intent.createChooser(intent, "Refer a Friend");

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // Targets are found through a plain-text query, not the rfc822 type of the base
            // intent, so messaging apps that cannot handle mail types are still found.
            List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
            List<LabeledIntent> intentList = new ArrayList<>();
            for (int i = 0; i < resInfo.size(); i++) {
                // Extract the label and repackage it in a LabeledIntent
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;
                // A package whose name contains "email" only sets the package on the base intent;
                // it gets no labeled entry. If several such packages match, the last one in query
                // order wins.
                if (packageName.contains("email")) {
                    intent.setPackage(packageName);
                } else if (packageName.contains("whatsapp")
                        || packageName.contains("hike")
                        || packageName.contains("message")
                        || packageName.contains("mms")
                        || packageName.contains("android.gm")) {
                    // Each matched target gets an explicit component intent with the raw message
                    // text, not the HTML-rendered version used by the base intent.
                    Intent shareIntentTemp = new Intent(Intent.ACTION_SEND);
                    shareIntentTemp.setComponent(
                            new ComponentName(packageName, ri.activityInfo.name));
                    shareIntentTemp.setType("text/plain");
                    if (packageName.contains("whatsapp")) {
                        shareIntentTemp.putExtra(Intent.EXTRA_TEXT, message);
                    } else if (packageName.contains("hike")) {
                        shareIntentTemp.setAction(Intent.ACTION_SEND);
                        shareIntentTemp.putExtra(Intent.EXTRA_TEXT, message);
                    } else if (packageName.contains("mms") ||
                            packageName.contains("message")) {
                        shareIntentTemp.setAction(Intent.ACTION_SEND);
                        shareIntentTemp.putExtra(Intent.EXTRA_TEXT, message);

                    } else if (packageName.contains("android.gm")) {
                        shareIntentTemp.putExtra(Intent.EXTRA_TEXT, message);
                        shareIntentTemp
                                .putExtra(Intent.EXTRA_SUBJECT, "Invitation to use VCredit App!!");
                        shareIntentTemp.setType("message/rfc822");
                    }
                    // LabeledIntent keeps the target's own label and icon, so these entries appear
                    // in the chooser the same way the system would list them.
                    LabeledIntent senderIntent = new LabeledIntent(shareIntentTemp,
                            packageName, ri.loadLabel(pm), ri.icon);
                    intentList.add(senderIntent);
                }
            }
            // Supplying the labeled intents as EXTRA_INITIAL_INTENTS puts them in the chooser in
            // addition to the targets resolved for the base intent.
            openInChooser
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));

            // Finally start the activity
            context.startActivity(openInChooser);
        } catch (Exception e) {
            CrashReporter.recordException(e);
            Toast.makeText(context, "Invite couldn't be sent. Please try again later.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Validates a mobile number after stripping every non-digit character. The digits must be
     * exactly 10, or exactly 12 starting with 91. Example: "(012) 345-6789" strips to
     * "0123456789", which has 10 digits, so the result is true. Any 10 digits pass whatever their
     * first digit is. Null, empty or digit-free input gives false.
     */
    public static boolean isValidIndianMobile(String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            return false;
        }
        String sanitizedMobile = mobile.replaceAll("[^0-9]", "");
        if (TextUtils.isEmpty(sanitizedMobile)) {
            return false;
        }
        return ((sanitizedMobile.length() == 12 &&
                sanitizedMobile.substring(0, 2).equalsIgnoreCase("91"))
                || sanitizedMobile.length() == 10);
    }

    /**
     * Builds the resource-based payment reminder. Into the settings reminder text it substitutes
     * the formatted amount for "<balance amount>" and today's date for "<today date>" (the date
     * here uses the default formatting, not an explicit locale). It then places party name, that
     * text, business name and payment link into the statement template in that order.
     */
    private static String buildDefaultReminder(String partyName,
                                               String businessName,
                                               double amount,
                                               String paymentLink) {
        return StringResources.getFormattedString(R.string.custom_reminder_message_party_statement,
                new String[]{partyName,
                        SettingsCache.getInstance().
                                getPaymentReminderMessage().
                                replace("<balance amount>", AmountFormatter.formatAmount(amount)).
                                replace("<today date>",
                                        DateUtils.formatCalendar(Calendar.getInstance())),
                        businessName,
                        paymentLink});
    }

    public static String buildPaymentUpiLink(double amount,
                                             boolean supportUpiScheme) {
        Pair<String, String> bankAccount = SettingsCache.getInstance().getBankAccount();
        String upiId = SettingsCache.getInstance().getUpiId();
        if (bankAccount == null && TextUtils.isEmpty(upiId)) {
            return "";
        }
        String payeeName = SettingsCache.getInstance().getCompanyName();
        String transactionNote = "Payment given to " +
                SettingsCache.getInstance().getCompanyName()  + "("
                + SettingsCache.getInstance().getCompanyVerifiedContact()  +")";
        try {
            // An empty company name is replaced by a fixed payee name. Name and note are
            // URL-encoded as UTF-8. If encoding were to throw, only the exception is recorded and
            // both values stay unencoded in the link.
            if (!TextUtils.isEmpty(payeeName)) {
                payeeName = URLEncoder.encode(payeeName, "UTF-8");
            } else {
                payeeName = "VCreditUser";
            }
            transactionNote = URLEncoder.encode(transactionNote, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            CrashReporter.recordException(e);
        }
        // Amounts below 0.000001, including zero and negatives, leave am empty. Larger amounts
        // pass through AmountFormatter.roundTo with 2 decimal places.
        String upiLink = new StringBuilder().
                append(supportUpiScheme ? "upi://pay?" : "https://app.example/api/v-credit/upi?").
                append("pn=").
                append(payeeName).
                append("&pa=").
                append(buildUpiPayee(bankAccount, upiId)).
                append("&am=").
                append((amount >= 0.000001D) ? AmountFormatter.roundTo(amount, 2) : "").
                append("&mam=0.01").
                append("&tn=").
                append(transactionNote).
                append("&did=").
                append(DeviceUtils.getDeviceId2()).toString();
        upiLink = Uri.parse(upiLink).toString();
        return upiLink;
    }

    /**
     * Always produces the https form of the payment link, because it passes false for
     * supportUpiScheme.
     */
    public static String buildUpiLink(double amount) {
        return buildPaymentUpiLink(amount, false);
    }

    // A bank account is addressed through its IFSC virtual payment address
    private static String buildUpiPayee(Pair<String, String> bankAccount, String upiId) {
        String payee;
        if (bankAccount != null) {
            payee = bankAccount.first + "@" + bankAccount.second + ".ifsc.npci";
        } else if (!TextUtils.isEmpty(upiId)) {
            payee = upiId;
        } else {
            payee = "";
        }
        return payee;
    }

    /**
     * Asynchronously turns the given link into a Firebase short dynamic link with fixed social
     * preview metadata and domain prefix. The context must be an Activity, or the cast fails; the
     * listener is registered against that activity's lifecycle. Only on success is the short URL
     * saved as the VCREDIT_PAYMENT_LINK setting. It goes into SettingsCache and analytics only
     * when the save returns ERROR_SETTING_SAVE_SUCCESS. Failed tasks and failed saves are dropped
     * without notice.
     */
    public static void createReferralLink(Context context, String linkToProcess) {
        DynamicLink.Builder linkBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink();
        linkBuilder.setLink(Uri.parse(linkToProcess));
        DynamicLink.SocialMetaTagParameters.Builder socialParams =
                new DynamicLink.SocialMetaTagParameters.Builder();
        socialParams.setTitle("VCredit Payment");

        socialParams.setDescription("VCredit - India's No.1 Udhaar Khata Book");
        socialParams.setImageUrl(Uri.parse("https://assets.example/Vcredit/vcredit_playstore_logo.png"));
        linkBuilder.setSocialMetaTagParameters(socialParams.build());
        linkBuilder.setDomainUriPrefix("https://links.example");
        linkBuilder.buildShortDynamicLink().addOnCompleteListener((Activity) context,
                new OnCompleteListener<ShortDynamicLink>() {
            @Override
            public void onComplete(Task<ShortDynamicLink> task) {
                if (task.isSuccessful()) {
                    ShortDynamicLink result = task.getResult();
                    String url = result.getShortLink().toString();
                    Setting paymentLinkSetting = new Setting();
                    paymentLinkSetting.setKey("VCREDIT_PAYMENT_LINK");
                    if (paymentLinkSetting.save(url, true) == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                        SettingsCache.getInstance().save(paymentLinkSetting);
                        AnalyticsTracker.trackProperty("VCREDIT_PAYMENT_LINK",
                                SettingsCache.getInstance().getPaymentLink());
                    }
                }
            }
        });

    }

    /**
     * Fills the JSON reminder template from AppPreferences. "full_message" maps locale codes to
     * text with $placeholders, and the optional "payment_link_text" has "present" and "absent"
     * maps keyed the same way. An empty template, or any JSON error such as a missing key or a
     * locale with no entry, falls back to buildDefaultReminder. The date in $default_message is
     * formatted in the app locale.
     */
    public static String buildReminderMessage(String partyName,
                                              double amount,
                                              String paymentLink) {
        String paymentReminderMessageJson = AppPreferences.
                getInstance().
                getPaymentReminderMessage();
        String reminderMessage;
        Locale appLocale = new Locale(PermissionPrefs.getInstance().getAppLocale());
        String businessName = getBusinessName();
        try {
            if (!TextUtils.isEmpty(paymentReminderMessageJson)) {
                JSONObject paymentReminderMessage = new JSONObject(paymentReminderMessageJson);
                final String defaultMessage = SettingsCache.getInstance()
                        .getPaymentReminderMessage()
                        .replace("<balance amount>",
                                AmountFormatter.formatAmount(amount))
                        .replace("<today date>",
                                DateUtils.formatCalendar(Calendar.getInstance(), appLocale));

                // The "present" wording is chosen when the settings hold bank details, otherwise
                // "absent". When the template has no payment_link_text entry at all, the generic
                // click-for-details string is used.
                final String paymentText =
                        paymentReminderMessage.has("payment_link_text") ?
                                SettingsCache.getInstance().hasBankDetails() ?
                                        paymentReminderMessage.getJSONObject("payment_link_text").
                                                getJSONObject("present").
                                                getString(PermissionPrefs.getInstance().getAppLocale())
                                        :
                                        paymentReminderMessage.getJSONObject("payment_link_text").
                                                getJSONObject("absent").
                                                getString(PermissionPrefs.getInstance().getAppLocale())
                                : StringResources.getString(R.string.click_for_details);
                // Replacements run in sequence on the result of the previous one. A value inserted
                // early that itself contains a later placeholder, such as a party name containing
                // "$company_name", would also be replaced.
                reminderMessage = paymentReminderMessage.
                        getJSONObject("full_message").
                        getString(PermissionPrefs.getInstance().getAppLocale()).
                        replace("$party_name", partyName).
                        replace("$default_message", defaultMessage).
                        replace("$company_name", businessName).
                        replace("$payment_link_text", paymentText).
                        replace("$payment_referral_link", paymentLink);
            } else {
                reminderMessage = buildDefaultReminder(partyName, businessName,
                        amount, paymentLink);
            }
        } catch (Exception ose) {
            reminderMessage = buildDefaultReminder(partyName, businessName,
                    amount, paymentLink);
        }
        return reminderMessage;
    }

    /**
     * Builds a share message for one transaction. It uses the JSON template from AppPreferences,
     * whose sections are keyed by transaction type and locale, and falls back to
     * buildFallbackTransactionMessage when the template is empty or any step inside the try
     * throws. The party name comes from NameCache by the transaction's party id, which is looked
     * up before the try.
     */
    public static String buildTransactionMessage(Transaction transaction, double balance) {

        String businessName = getBusinessName();
        String companyName = NameCache.getInstance().getById(transaction.getPartyId()).getName();
        String transactionMessageJson = AppPreferences.getInstance().getTransactionMessage();
        String transactionReferralLink = AppPreferences.getInstance().getTransactionMessageReferralLink();
        String reminderMessage;
        try {
            if (!TextUtils.isEmpty(transactionMessageJson)) {
                final JSONObject transactionJson = new JSONObject(transactionMessageJson);
                int type = transaction.getType();
                final String baseMessage;
                // Types 0 to 3 map to payment received, credit received, payment given and credit
                // given. Any other type gives an empty base text, so every replacement leaves it
                // empty and the method returns "".
                switch (type) {
                    case 0:
                        baseMessage = transactionJson.getJSONObject("payment_received").
                                getString(PermissionPrefs.getInstance().getAppLocale());
                        break;
                    case 2:
                        baseMessage = transactionJson.getJSONObject("payment_given").
                                getString(PermissionPrefs.getInstance().getAppLocale());
                        break;
                    case 1:
                        baseMessage = transactionJson.getJSONObject("credit_received").
                                getString(PermissionPrefs.getInstance().getAppLocale());
                        break;
                    case 3:
                        baseMessage = transactionJson.getJSONObject("credit_given").
                                getString(PermissionPrefs.getInstance().getAppLocale());
                        break;
                    default:
                        baseMessage = "";
                }
                Locale appLocale = new Locale(PermissionPrefs.getInstance().getAppLocale());

                // Transaction dates use the app locale here, unlike the fallback path, which
                // formats them in English.
                reminderMessage = baseMessage.replace("$party_name", companyName).
                        replace("$amount",
                                AmountFormatter.formatAmount(transaction.getAmount())).
                        replace("$transaction_date",
                                DateUtils.formatTransactionDate(
                                        transaction.getDate(), appLocale)).
                        replace("$company_name", businessName).
                        replace("$transaction_referral_link", transactionReferralLink).
                        replace("$interest_term",
                                (transaction.getInterestRate() != 0) ?
                                        StringResources.getFormattedObjects(R.string.value_interest_term_with_label,
                                                StringResources.getString(R.string.label_interest_term),
                                                transaction.getInterestRate(),
                                                StringResources.getStringArray(R.array.option_period)[transaction.getInterestTimePeriod()],
                                                transaction.getInterestChargeAfterFactor(),
                                                StringResources.getStringArray(R.array.option_period)[transaction.getInterestChargeAfterPeriod()])
                                        :
                                        "").
                        replace("$note_message",
                                !TextUtils.isEmpty(transaction.getDescription()) ?
                                        StringResources.getFormattedString(R.string.in_relation_to_note,
                                                new String[]{transaction.getDescription()})
                                        :
                                        "").
                        replace("$balance_amount",
                                AmountFormatter.formatAmount(balance)
                                        + " " +
                                        (balance >= 0D ?
                                                StringResources.getString(R.string.label_due)
                                                :
                                                StringResources.getString(R.string.label_advance)
                                        ));
            } else {
                reminderMessage = buildFallbackTransactionMessage(transaction, companyName, businessName, transactionReferralLink);
            }
        } catch (Exception ose) {
            reminderMessage = buildFallbackTransactionMessage(transaction, companyName, businessName, transactionReferralLink);
        }
        return reminderMessage;
    }

    /**
     * Resource-based version of the transaction message. For types 0 to 3 it chooses the matching
     * reminder string and fills the same seven arguments in order: party name, currency symbol,
     * formatted amount, English-formatted date, optional note clause, business name and referral
     * link. Other types return "". Unlike the JSON path, it has no interest term or balance.
     */
    private static String buildFallbackTransactionMessage(Transaction transaction,
                                                          String companyName,
                                                          String businessName,
                                                          String transactionReferralLink) {
        final String baseMsg;
        int type = transaction.getType();
        switch (type) {
            case 0:
                baseMsg = StringResources.
                        getFormattedString(R.string.reminder_message_payment_received_transaction,
                                new String[]{companyName,
                                SettingsCache.getInstance().getCurrencySymbol(),
                                AmountFormatter.formatAmount(transaction.getAmount()).toString(),
                                DateUtils.formatTransactionDate(
                                        transaction.getDate(), Locale.ENGLISH),
                                !TextUtils.isEmpty(transaction.getDescription()) ?
                                        StringResources.getFormattedString(R.string.in_relation_to_note,
                                                new String[]{transaction.getDescription()})
                                        :
                                        "",
                                businessName, transactionReferralLink});
                break;
            case 2:
                baseMsg = StringResources.
                        getFormattedString(R.string.reminder_message_payment_given_transaction,
                                new String[]{companyName,
                                SettingsCache.getInstance().getCurrencySymbol(),
                                AmountFormatter.formatAmount(transaction.getAmount()).toString(),
                                DateUtils.formatTransactionDate(
                                        transaction.getDate(), Locale.ENGLISH),
                                !TextUtils.isEmpty(transaction.getDescription()) ?
                                        StringResources.getFormattedString(R.string.in_relation_to_note,
                                                new String[]{transaction.getDescription()})
                                        :
                                        "",
                                businessName, transactionReferralLink});
                break;
            case 1:
                baseMsg = StringResources.
                        getFormattedString(R.string.reminder_message_credit_received_transaction,
                                new String[]{companyName,
                                SettingsCache.getInstance().getCurrencySymbol(),
                                AmountFormatter.formatAmount(transaction.getAmount()).toString(),
                                DateUtils.formatTransactionDate(
                                        transaction.getDate(), Locale.ENGLISH),
                                !TextUtils.isEmpty(transaction.getDescription()) ?
                                        StringResources.getFormattedString(R.string.in_relation_to_note,
                                                new String[]{transaction.getDescription()})
                                        :
                                        "",
                                businessName, transactionReferralLink});
                break;
            case 3:
                baseMsg = StringResources.
                        getFormattedString(R.string.reminder_message_credit_given_transaction,
                                new String[]{companyName, SettingsCache.getInstance().getCurrencySymbol(),
                                AmountFormatter.formatAmount(transaction.getAmount()).toString(),
                                DateUtils.formatTransactionDate(
                                        transaction.getDate(), Locale.ENGLISH),
                                !TextUtils.isEmpty(transaction.getDescription()) ?
                                        StringResources.getFormattedString(R.string.in_relation_to_note,
                                                new String[]{transaction.getDescription()})
                                        :
                                        "",
                                businessName, transactionReferralLink});
                break;
            default:
                baseMsg = "";
        }
        return baseMsg;
    }

    /**
     * Renders a vector drawable at its intrinsic size into a new ARGB_8888 bitmap by drawing it
     * over the full canvas. An intrinsic width or height of zero or less makes Bitmap.createBitmap
     * throw IllegalArgumentException.
     */
    public static Bitmap drawableToBitmap(androidx.vectordrawable.graphics.drawable.VectorDrawableCompat drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Reads the installed versionCode from the app's own package info, returning 0 on any failure.
     * A missing package is recorded plainly, and other exceptions are recorded together with the
     * top frame of a fresh Throwable's stack trace, which is this method's own location.
     */
    public static int getVersionCode() {
        int verCode = 0;
        try {
            verCode = VCreditApp.
                    getAppContext().
                    getPackageManager().
                    getPackageInfo(VCreditApp.getAppContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            CrashReporter.recordException(e);
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return verCode;
    }

    /**
     * Same lookup as getVersionCode but for versionName. It returns "" when the lookup fails, with
     * the same two reporting paths.
     */
    public static String getVersionName() {
        String verName = "";
        try {
            verName = VCreditApp.
                    getAppContext().
                    getPackageManager().
                    getPackageInfo(VCreditApp.getAppContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CrashReporter.recordException(e);
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return verName;
    }

    /**
     * Returns a 16-character code from generateRandomString, or "" if generation throws.
     */
    public static String generateReferralCode() {
        try {
            return generateRandomString(16);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Chooses among four labels: supplier mode gives the party wording and normal mode the
     * customer wording, each in plural or singular as requested.
     */
    public static String getCustomerLabel(boolean pluralize) {
        return pluralize ?
                SettingsCache.getInstance().isSupplierModeEnabled() ?
                        StringResources.getString(R.string.label_parties)
                        :
                        StringResources.getString(R.string.label_customers)
                :
                SettingsCache.getInstance().isSupplierModeEnabled() ?
                        StringResources.getString(R.string.label_party)
                        :
                        StringResources.getString(R.string.label_customer);
    }

    // The orientation is read from the captured temp image, not from the passed bitmap
    public static Bitmap fixImageOrientation(Context context, Bitmap bitmap) throws IOException {
        // The temp image path comes from StoragePaths.getDataPath(true). A missing or unreadable
        // file makes the ExifInterface constructor throw IOException to the caller.
        ExifInterface exif = new ExifInterface(StoragePaths.getDataPath(true) + "/temp.jpg");
        int orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // Only the three plain rotations are handled. Normal, undefined and mirrored orientations
        // return the input bitmap unchanged and not recycled.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(bitmap, 270);
            default:
                return bitmap;
        }
    }

    /**
     * Rotates by the given degrees with a matrix and bilinear filtering; 90 and 270 swap width and
     * height. The input bitmap is recycled, so callers must use only the returned bitmap
     * afterwards.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap,
                0,
                0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                matrix,
                true);
        bitmap.recycle();
        return rotatedBitmap;
    }

    /**
     * Upper-cases only the first character and leaves the rest as given, so "hello world" becomes
     * "Hello world". Null or empty input gives "", and text that already starts upper-case is
     * returned as is.
     */
    public static String capitalize(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        char first = text.charAt(0);
        if (Character.isUpperCase(first)) {
            return text;
        } else {
            return Character.toUpperCase(first) + text.substring(1);
        }
    }

    /**
     * Encodes the bitmap as PNG (the quality value has no effect for PNG), then Base64 with
     * DEFAULT flags, which insert line breaks. The result is URL-encoded so those breaks and the
     * '+', '/' and '=' characters become percent escapes after the fixed data prefix. A null
     * bitmap or any exception gives "".
     */
    public static String bitmapToDataUri(Bitmap bitmap) {
        String dataUri;
        if (bitmap != null) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                String qrCodeBase64 = "data:image/png;base64,  " +
                        java.net.URLEncoder.encode(
                                Base64.encodeToString(bos.toByteArray(),
                                        Base64.DEFAULT),
                                "UTF-8");
                dataUri = qrCodeBase64;
            } catch (Exception ignored) {
                dataUri = "";
            }
        } else {
            dataUri = "";
        }
        return dataUri;
    }

    /**
     * Each character is chosen from 36 upper-case letters and digits. Math.random() lies in [0,
     * 1), so the product truncates to an index from 0 to 35 and never runs past the end. A length
     * of 0 gives "", and a negative length makes the StringBuilder constructor throw.
     */
    public static String generateRandomString(int lengthOfString) {
        String AB = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder(lengthOfString);
        for (int i = 0; i < lengthOfString; i++)
            sb.append(AB.charAt((int) (AB.length() * Math.random())));
        return sb.toString();
    }

    /**
     * Counts whole days since the last backup time in settings, truncated by TimeUnit.toDays.
     * Results of 1 or less, including negative ones from a future timestamp, become 0. Example: 36
     * hours is 1 day and becomes 0, while 50 hours is 2 days and stays 2. With no backup time it
     * returns 0.
     */
    public static long getDaysSinceLastUpdate() {
        Date lastUpdatedTime = SettingsCache.getInstance().getLastBackupTime();
        long days = 0;
        if (lastUpdatedTime != null) {
            Calendar curCalendar = Calendar.getInstance();
            long curTimeMillis = curCalendar.getTimeInMillis();
            long diff = curTimeMillis - lastUpdatedTime.getTime();
            days = TimeUnit.MILLISECONDS.toDays(diff);
            if (days <= 1) {
                days = 0;
            }
        }
        return days;

    }

    /**
     * Stops the sync service through the SyncManager singleton bound to the application context.
     */
    public static void disableSync() {
        SyncManager.Companion.getInstance(VCreditApp.getAppContext()).stopService();
    }

    /**
     * Treats the user as Indian only when the stored country code equals "91", ignoring case. A
     * null country code would make the call throw.
     */
    public static boolean isIndianUser() {
        return AppPreferences.getInstance().getCountryCode().equalsIgnoreCase("91");
    }
}
