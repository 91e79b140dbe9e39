/*
 * Turns scheduled broadcasts into local notifications. A reminder action posts one
 * payment-reminder notification for each party whose reminder date has arrived, and the SMS action
 * queues a background job. The static helpers build the other notifications (total pending udhaar,
 * day book, highest creditor) from database totals and in-memory caches. Each helper builds an
 * intent to SplashActivity carrying a source tag under "extra_is_from_notification", wraps it in a
 * PendingIntent, styles a NotificationCompat builder, registers the channel on Android O and
 * later, and posts with a fixed id or a per-party id. Posting again with the same id replaces the
 * earlier notification.
 */
package in.android.vcredit.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import in.android.vcredit.R;
import in.android.vcredit.VCreditApp;
import in.android.vcredit.a.Party;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.constants.AppConstants;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.ui.ftu.SplashActivity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Dispatches on the intent action. The two checks are independent if statements, so an action
     * that matches neither constant does nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("VCredit action", intent.getAction());
        // Guards the comparisons so that a missing or empty action is ignored rather than
        // compared.
        if(action!=null && !action.isEmpty()) {
            if(action.equals(AppConstants.remindOnReminderAction)) {
                showPartyReminders(context);
            }

            if (action.equals(AppConstants.sendSmsOnReminderAction)) {
                // Queues the SMS work as SendSmsReminderJob with the app's job manager instead of
                // doing it inside onReceive.
                AlarmReceiver.this.scheduleSync();
            }
        }
    }


    /**
     * Adds a new job instance on each call, so every matching broadcast enqueues one more job.
     */
    private void scheduleSync() {
        VCreditApp.getInstance().getJobManager().addJobInBackground(new SendSmsReminderJob());
    }

    /**
     * Returns an empty string when the database has not been created yet. Otherwise it returns the
     * reminder message the helper builds for the current moment, using the stored number of
     * payment-reminder days.
     */
    public static String getTodaySummary(){
        if(DatabaseHelper.isDatabaseCreated()) {
            DatabaseHelper db = DatabaseHelper.getInstance();
            String todaysReminderMsg = DatabaseHelper.getInstance().getReminderMessage(
                    Calendar.getInstance().getTime(), db.getPaymentReminderDays());
            return todaysReminderMsg;
        }
        return "";

    }

    private void showPartyReminders(Context context){

        try {
            // Nothing is shown until the current time reaches the stored next-reminder timestamp
            // from preferences. Before that point the method returns without touching the
            // database.
            if (System.currentTimeMillis() >= AppPreferences.getInstance().getNextPartyReminderTime()) {
                DatabaseHelper dbh = DatabaseHelper.getInstance();
                // Computes today's midnight by formatting the start of the day and parsing it
                // back, then asks for a map of party id to party name for parties whose reminder
                // falls due by that date.
                Map<Integer, String> result = dbh.getPartyNamesDueReminder(DateUtils.parseDateTime(DateUtils.formatStartOfDay(new Date())));

                String notificationSource;

                // Each party is handled in its own try block, so a failure for one party is
                // recorded and the loop moves on to the next. The reminder date is cleared only
                // after the notification call returns. If party 7 fails, it keeps its date and is
                // picked up again by a later run.
                for (Integer partyId : result.keySet()) {
                    try {
                        String notificationBody = VCreditApp.getAppContext()
                                .getString(R.string.collect_payment_from_party, result.get(partyId));

                        // The party-reminder source tag is passed explicitly, so the fallback tag
                        // inside showPaymentReminder is not used on this path.
                        notificationSource = "NOTIFICATION_PARTY_REMINDER";
                        // The party id doubles as the notification id, so every due party gets its
                        // own entry, and a repeat for the same party replaces the old one.
                        showPaymentReminder(context,
                                VCreditApp.getAppContext().getString(R.string.title_activity_payment_reminder),
                                notificationBody,
                                partyId, notificationSource);

                        // clear the reminder date once the reminder has been shown
                        dbh.setPartyReminderDate(partyId, null, "date_remind_me_on");
                    } catch (Exception e1) {
                        // Capturing the first frame of a fresh Throwable records the current
                        // method as the place where the error happened.
                        CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e1);
                    }

                }
                // Closes the helper only after every party has been processed. This line is
                // skipped when the time gate above is not yet reached.
                dbh.close();
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0],e);
        }
    }

    /**
     * Starts from the cache's positive total and adds, for each returned transaction that is
     * overdue, its interest as of now plus its fee. With a cached total of 1000 and one overdue
     * transaction at 50 interest and a fee of 10, the shown amount is 1060. Transactions that are
     * not overdue add 0.
     */
    public static void showPendingUdhaarNotification(Context context) {
        DatabaseHelper dbh = DatabaseHelper.getInstance();
        List<Transaction> transactions = dbh.getOutstandingTransactions(
                Arrays.asList(3), true);

        double totalOutstandingUdhaarNow = NameCache.getInstance().getPositiveTotal();


        for (Transaction txn : transactions) {
            double outstandingDueNow = 0;
            if (in.android.vcredit.a.Transaction.isOverdue(txn)) {
                // The first element of the interest pair is cast to Double and unboxed before the
                // fee is added.
                outstandingDueNow = (Double) in.android.vcredit.a.Transaction.computeInterestNow(txn).first + txn.getFee();
            }
            totalOutstandingUdhaarNow += outstandingDueNow;
        }

        // A total of zero or less ends the method early, so nothing is tracked in analytics and no
        // notification is posted.
        if (totalOutstandingUdhaarNow <= 0) {
            return;
        }

        String notificationSource;

        // The view event is tracked before the notification is built, so it counts attempts to
        // post, not taps.
        AnalyticsTracker.trackEventValue("NOTIFICATION_VIEW", "NOTIFICATION_TOTAL_PENDING_UDHAAR");

        notificationSource = "NOTIFICATION_TOTAL_PENDING_UDHAAR";

        RemoteViews contentRemoteView;

        Intent intent = new Intent(context, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra_is_from_notification", notificationSource);

        // Request code 988 matches the notification id below. FLAG_UPDATE_CURRENT rewrites the
        // extras of any existing PendingIntent with that code instead of creating a second one.
        PendingIntent pIntent = PendingIntent.getActivity(context,
                988, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;

        Date snapshotDate = Calendar.getInstance().getTime();

        // The collapsed view shows only the greeting title. The expanded view repeats the title
        // and adds the label and the formatted total.
        contentRemoteView = new RemoteViews(context.getPackageName(),
                R.layout.layout_notification_daily_stats);
        contentRemoteView.setTextViewText(R.id.tvTitle,
                context.getString(R.string.hi_party_total_pending_udhaar,
                        SettingsCache.getInstance().getCompanyName(), DateUtils.formatForDisplay(snapshotDate)));

        RemoteViews bigContentRemoteView =
                new RemoteViews(context.getPackageName(),
                        R.layout.layout_notification_total_pending_udhar_big_view);

        bigContentRemoteView.setTextViewText(R.id.tvTitle,
                context.getString(R.string.hi_party_total_pending_udhaar,
                        SettingsCache.getInstance().getCompanyName(), DateUtils.formatForDisplay(snapshotDate)));
        bigContentRemoteView.setTextViewText(R.id.tvTotalPendingUdhaarLabel,
                context.getString(R.string.label_total_pending_udhaar));
        bigContentRemoteView.setTextViewText(R.id.tvTotalReceivableAmount,
                AmountFormatter.formatAmount(totalOutstandingUdhaarNow));

        androidx.core.app.NotificationCompat.Builder builder;

        builder = new androidx.core.app.NotificationCompat.Builder(context,
                context.getString(R.string.default_notification_channel_id));
        // DecoratedCustomViewStyle keeps the system header and actions around the custom collapsed
        // and expanded layouts.
        builder.setStyle(new androidx.core.app.NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomBigContentView(bigContentRemoteView);

        builder.setCustomContentView(contentRemoteView);

        builder.setContentIntent(pIntent);
        builder.setAutoCancel(true);
        // Before Lollipop the full app drawable serves as the small icon. From Lollipop on, a
        // dedicated small icon is used and tinted with the accent color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.app);
        } else {
            builder.setColor(VCreditApp.getAppContext().getResources().getColor(R.color.medium_blue));
            builder.setSmallIcon(R.drawable.notification_small_app);
        }
        builder.setLargeIcon(BitmapFactory.decodeResource(VCreditApp.getAppContext().getResources(),
                R.drawable.app));
        builder.setDefaults(3);
        notification = builder.build();
        // Sets the auto-cancel bit directly on the built notification in addition to setAutoCancel
        // above. Both have the same effect of dismissing the notification on tap.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // On O and later a notification needs a registered channel, so the channel is created on
        // every call. Re-creating an existing channel id does not reset an importance the user has
        // changed.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelDescription = context.getString(R.string.default_vcredit_channel_name);
            NotificationChannel notificationChannel = new NotificationChannel(
                    context.getString(R.string.default_notification_channel_id),
                    context.getString(R.string.default_vcredit_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Fixed id 988, so a new total replaces the previous total notification instead of
        // stacking.
        notificationManager.notify(988, notification);

        Log.i("Notification", "Total Pending Udhaar notification");
    }

    /**
     * Builds a plain text notification with expandable body text. An empty or null source falls
     * back to the payment-reminder tag. It uses its own channel at default importance, unlike the
     * custom-view notifications, which use the high-importance default channel.
     */
    public static void showPaymentReminder(Context context, String title, String body, int partyId,
                                           String notificationSource) {

        Intent intent = new Intent(context, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Puts the party id on the launch intent alongside the source tag.
        intent.putExtra("_extra_party_id", partyId);

        if (!TextUtils.isEmpty(notificationSource)) {
            intent.putExtra("extra_is_from_notification", notificationSource);
        } else {
            intent.putExtra("extra_is_from_notification",
                    "NOTIFICATION_PAYMENT_REMINDER");
        }

        // The party id is the request code, so reminders for different parties keep separate
        // PendingIntents with their own party-id extras. A second reminder for the same party
        // overwrites the first one's extras.
        PendingIntent pIntent = PendingIntent.getActivity(context, partyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;


        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context,
                context.getString(R.string.payment_reminder_notification_channel_id));

        // Creating the style with the builder binds it to that builder. setStyle below applies it
        // explicitly as well.
        androidx.core.app.NotificationCompat.BigTextStyle bigStyle = new androidx.core.app.NotificationCompat.BigTextStyle(builder);

        bigStyle.bigText(body);
        bigStyle.setBigContentTitle(title);
        bigStyle.setSummaryText(VCreditApp.getAppContext().getString(R.string.click_for_details));

        builder.setStyle(bigStyle);
        builder.setContentTitle(title);
        // The collapsed form shows the title and the single-line body. The big-text style shows
        // the full body once expanded.
        builder.setContentText((CharSequence) body);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.app);
        } else {
            builder.setColor(VCreditApp.getAppContext().getResources().getColor(R.color.medium_blue));
            builder.setSmallIcon(R.drawable.notification_small_app);
        }
        builder.setLargeIcon(BitmapFactory.decodeResource(VCreditApp.getAppContext().getResources(),
                R.drawable.app));
        builder.setContentIntent(pIntent);
        builder.setDefaults(3);
        builder.setAutoCancel(true);
        notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelDescription = context
                    .getString(R.string.payment_reminder_notification_channel_desc);
            NotificationChannel notificationChannel = new NotificationChannel(
                    context.getString(R.string.payment_reminder_notification_channel_id),
                    context.getString(R.string.payment_reminder_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Uses the party id as the notification id, matching the request code, so each party has
        // exactly one live reminder.
        notificationManager.notify(partyId, notification);

        Log.i("Notification", "Payment Reminder notification");
    }

    /**
     * Chooses between two forms. With no activity today it shows a text prompt, titled from
     * dayBookMessages when a key matches. Otherwise it shows custom views with today's received
     * and given totals. Caller-supplied title and body override the string defaults only in the
     * text form.
     */
    public static void showDayBookNotification(Context context, String notificationTitle,
                                               String notificationBody, String dayBookMessages) {
        Intent intent = new Intent(context, SplashActivity.class);
        String notificationSource;

        Date snapshotDate = Calendar.getInstance().getTime();
        // Today's totals, from the start of the day to now. Keys map to totals as used below: 0
        // received, 1 received interest, 2 given, 3 given with interest.
        Map<Integer, Double> transactionTotalMap =
                DatabaseHelper.getInstance().getTotalsByType(null, -1,
                        DateUtils.parseDateTime(DateUtils.formatStartOfDay(snapshotDate)), snapshotDate);

        RemoteViews contentRemoteView;
        RemoteViews bigContentRemoteView;

        double totalGivenAmount;
        double totalGivenWithInterestAmount;
        double totalReceivedInterestAmount;
        double totalReceivedAmount;

        // A null or empty map means no transactions today, so every total is zero.
        if (transactionTotalMap == null || transactionTotalMap.isEmpty()) {
            totalGivenAmount = 0D;
            totalGivenWithInterestAmount = 0D;
            totalReceivedInterestAmount = 0D;
            totalReceivedAmount = 0D;

        } else {
            // A key that is missing or mapped to null counts as 0, so a map holding only {0:
            // 500.0} yields received 500 and everything else 0.
            totalGivenAmount =
                    (transactionTotalMap.containsKey(2) &&
                            transactionTotalMap.get(2) != null) ?
                            transactionTotalMap.get(2) : 0D;
            totalGivenWithInterestAmount =
                    (transactionTotalMap.containsKey(3) &&
                            transactionTotalMap.get(3) != null) ?
                            transactionTotalMap.get(3) : 0D;
            totalReceivedInterestAmount =
                    (transactionTotalMap.containsKey(1) &&
                            transactionTotalMap.get(1) != null) ?
                            transactionTotalMap.get(1) : 0D;
            totalReceivedAmount =
                    (transactionTotalMap.containsKey(0) &&
                            transactionTotalMap.get(0) != null) ?
                            transactionTotalMap.get(0) : 0D;
        }

        String title;
        String body;

        // A null or empty title or body falls back to the app strings. The title default is filled
        // with the company name.
        if (!TextUtils.isEmpty(notificationTitle)) {
            title = notificationTitle;
        } else {
            title = context.getString(R.string.aaj_ka_udhaar_save_kiya,
                    SettingsCache.getInstance().getCompanyName());
        }

        if (!TextUtils.isEmpty(notificationBody)) {
            body = notificationBody;
        } else {
            body = context.getString(R.string.faster_payment_recovery);
        }

        // Exact zero checks on all four totals pick the prompt form. Any non-zero total, even a
        // negative one, picks the statistics form.
        if ((transactionTotalMap == null || transactionTotalMap.isEmpty()) ||
                (totalGivenAmount == 0D && totalGivenWithInterestAmount == 0D &&
                        totalReceivedInterestAmount == 0D && totalReceivedAmount == 0D)) {
            AnalyticsTracker.trackEventValue("NOTIFICATION_VIEW", "NOTIFICATION_ADD_TRANSACTION");

            notificationSource = "NOTIFICATION_ADD_TRANSACTION";
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("extra_is_from_notification", notificationSource);

            // a message keyed by the day of the week replaces the title
            try {
                if (!TextUtils.isEmpty(dayBookMessages)) {
                    JSONObject dayBookJsonObject = new JSONObject(dayBookMessages);
                    // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so on a
                    // Monday the lookup key is "2". A JSON string of {"2":"..."} would replace the
                    // title only on Mondays.
                    String key = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
                    if (dayBookJsonObject.has(key)) {
                        title = dayBookJsonObject.getString(key);
                    }
                }
            } catch (Exception e) {
                // Malformed JSON is recorded and ignored, leaving the title chosen earlier in
                // place.
                CrashReporter.recordException( e);
            }

            // Null views are the signal checked below to build a big-text notification instead of
            // custom views.
            bigContentRemoteView = contentRemoteView = null;
        } else {
            AnalyticsTracker.trackEventValue("NOTIFICATION_VIEW", "NOTIFICATION_DAY_BOOK");

            notificationSource = "NOTIFICATION_DAY_BOOK";
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("extra_is_from_notification", notificationSource);

            contentRemoteView = new RemoteViews(context.getPackageName(),
                    R.layout.layout_notification_daily_stats);
            contentRemoteView.setTextViewText(R.id.tvTitle,
                    context.getString(R.string.hi_party_with_value,
                            SettingsCache.getInstance().getCompanyName(), DateUtils.formatForDisplay(snapshotDate)));

            bigContentRemoteView =
                    new RemoteViews(context.getPackageName(),
                            R.layout.layout_notification_daily_stats_big_view);
            bigContentRemoteView.setTextViewText(R.id.tvTitle,
                    context.getString(R.string.hi_party_with_value,
                            SettingsCache.getInstance().getCompanyName(), DateUtils.formatForDisplay(snapshotDate)));

            bigContentRemoteView.setTextViewText(R.id.tvReceivedLabel,
                    context.getString(R.string.label_received));
            bigContentRemoteView.setTextViewText(R.id.tvGivenLabel,
                    context.getString(R.string.label_given));

            // Each shown figure combines two buckets. Received 500 plus received interest 20
            // displays as 520, and given works the same way from keys 2 and 3.
            bigContentRemoteView.setTextViewText(R.id.tvReceivedAmount,
                    AmountFormatter.formatAmount(totalReceivedAmount + totalReceivedInterestAmount));
            bigContentRemoteView.setTextViewText(R.id.tvGivenAmount,
                    AmountFormatter.formatAmount(totalGivenAmount + totalGivenWithInterestAmount));
        }

        // Both forms share request code and notification id 987, so whichever form is posted
        // replaces the previous day-book notification.
        PendingIntent pIntent = PendingIntent.getActivity(context,
                987, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        androidx.core.app.NotificationCompat.Builder builder;
        Notification notification;

        builder = new androidx.core.app.NotificationCompat.Builder(context,
                context.getString(R.string.default_notification_channel_id));
        builder.setContentIntent(pIntent);
        builder.setAutoCancel(true);
        // Branches on the null marker set above. Custom views and big-text style are mutually
        // exclusive here.
        if (contentRemoteView == null) {
            androidx.core.app.NotificationCompat.BigTextStyle bigStyle = new androidx.core.app.NotificationCompat.BigTextStyle(builder);
            bigStyle.bigText(body);
            bigStyle.setBigContentTitle(title);
            bigStyle.setSummaryText(VCreditApp.getAppContext().getString(R.string.click_for_details));
            builder.setStyle(bigStyle);
            builder.setContentTitle(title);
            builder.setContentText((CharSequence) body);
        } else {
            builder.setStyle(new androidx.core.app.NotificationCompat.DecoratedCustomViewStyle());
            builder.setCustomContentView(contentRemoteView);
            builder.setCustomBigContentView(bigContentRemoteView);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.app);
        } else {
            builder.setColor(VCreditApp.getAppContext().getResources().getColor(R.color.medium_blue));
            builder.setSmallIcon(R.drawable.notification_small_app);
        }
        builder.setLargeIcon(BitmapFactory.decodeResource(VCreditApp.getAppContext().getResources(),
                R.drawable.app));
        builder.setDefaults(3);
        notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelDescription = context.getString(R.string.default_vcredit_channel_name);
            NotificationChannel notificationChannel = new NotificationChannel(
                    context.getString(R.string.default_notification_channel_id),
                    context.getString(R.string.default_vcredit_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Posted under fixed id 987, separate from the total (988) and creditor (989)
        // notifications, so all three can be shown at once.
        notificationManager.notify(987, notification);

        Log.i("Notification", "Day Book notification");
    }

    /**
     * Uses the cache's largest entry as the party to feature. When the cache returns null, the
     * method ends before tracking anything or building a notification.
     */
    public static void showCreditorNotification(Context context) {
        Party creditor = NameCache.getInstance().getLargestEntry();
        if (creditor == null) {
            return;
        }

        String notificationSource;

        AnalyticsTracker.trackEventValue("NOTIFICATION_VIEW", "NOTIFICATION_HIGHEST_CREDITOR");

        notificationSource = "NOTIFICATION_HIGHEST_CREDITOR";

        RemoteViews contentRemoteView;

        Intent intent = new Intent(context, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra_is_from_notification", notificationSource);
        // Adds the featured party's id to the launch intent so the tap carries which party was
        // shown.
        intent.putExtra("_extra_party_id", creditor.getPartyId());

        // Request code and notification id 989 are fixed, so each run replaces the previous
        // creditor notification and its intent extras.
        PendingIntent pIntent = PendingIntent.getActivity(context,
                989, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;

        contentRemoteView = new RemoteViews(context.getPackageName(),
                R.layout.layout_notification_daily_stats);
        contentRemoteView.setTextViewText(R.id.tvTitle,
                context.getString(R.string.hi_party_creditor_with_highest_credit,
                        SettingsCache.getInstance().getCompanyName()));

        RemoteViews bigContentRemoteView =
                new RemoteViews(context.getPackageName(),
                        R.layout.layout_notification_highest_creditor_big_view);

        bigContentRemoteView.setTextViewText(R.id.tvTitle,
                context.getString(R.string.hi_party_creditor_with_highest_credit,
                        SettingsCache.getInstance().getCompanyName()));
        bigContentRemoteView.setTextViewText(R.id.tvPartyName,
                creditor.getName());
        // The amount comes from the party's balance as formatted by AmountFormatter, the same
        // formatter used for the other totals.
        bigContentRemoteView.setTextViewText(R.id.tvAmount,
                AmountFormatter.formatAmount(creditor.getBalance()));

        androidx.core.app.NotificationCompat.Builder builder;

        builder = new androidx.core.app.NotificationCompat.Builder(context,
                context.getString(R.string.default_notification_channel_id));
        builder.setStyle(new androidx.core.app.NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomBigContentView(bigContentRemoteView);

        builder.setCustomContentView(contentRemoteView);

        builder.setContentIntent(pIntent);
        builder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.app);
        } else {
            builder.setColor(VCreditApp.getAppContext().getResources().getColor(R.color.medium_blue));
            builder.setSmallIcon(R.drawable.notification_small_app);
        }
        builder.setLargeIcon(BitmapFactory.decodeResource(VCreditApp.getAppContext().getResources(),
                R.drawable.app));
        builder.setDefaults(3);
        notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelDescription = context.getString(R.string.default_vcredit_channel_name);
            NotificationChannel notificationChannel = new NotificationChannel(
                    context.getString(R.string.default_notification_channel_id),
                    context.getString(R.string.default_vcredit_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Posts under id 989 after the channel has been ensured above, which on O and later must
        // exist before notify.
        notificationManager.notify(989, notification);

        Log.i("Notification", "Highest Creditor notification");
    }
}
