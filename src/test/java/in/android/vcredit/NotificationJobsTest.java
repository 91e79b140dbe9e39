/*
 * Drives the app's push, alarm and start-up paths under a paused main looper and checks what
 * reaches the platform. That covers notifications posted under fixed ids, the intents they carry
 * to SplashActivity and the screens that follow, scheduled alarms, queued WorkManager work, and
 * messages logged under SDK tags. Each test starts from AppDriver.freshInstall; most then sign in
 * and seed entries with DataCoreTest.record before sending a push. In these tests the day-book,
 * pending-total and highest-creditor pushes post under ids 987, 988 and 989, and a generic push
 * under 99997. posted reads a notification back, text reads one field of its remote layout, and
 * tap or homeFrom follow its content intent into the app.
 */
package in.android.vcredit;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;
import java.util.List;

import in.android.vcredit.constants.AppConstants;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.h.RemoteConfigManager;
import in.android.vcredit.service.AlarmReceiver;
import in.android.vcredit.service.MyFirebaseMessagingService;
import in.android.vcredit.service.MyJobService;
import in.android.vcredit.ui.MainActivity;
import in.android.vcredit.ui.ftu.SplashActivity;
import in.android.vcredit.ui.setting.SettingActivity;
import in.android.vcredit.ui.party.partyDetails.PartyTransactionDetailActivity;
import in.android.vcredit.ui.reminder.reminderList.BulkReminderListActivity;
import in.android.vcredit.ui.report.daybook.DayBookReportActivity;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notifications and background work (jobs N1–N14), each from a push, an alarm or the app's start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NotificationJobsTest {

    /**
     * The application context; N1 checks that it is the same object as VCreditApp's instance.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        AppDriver.freshInstall();
    }

    /** A push as FCM hands it over; "wzrk_pn" marks a CleverTap campaign, which carries the typed ones. */
    private void push(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // The arguments must come in key, value pairs; an odd count reads past the end of the
        // array on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // setupService creates and starts a new service, and RemoteMessage wraps the bundle as FCM
        // data, so the app's own handler builds the notification before push returns, where posted
        // can read it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    private Notification posted(int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow returns the notification last posted under that id, or null if there is none;
        // a later post under the same id replaces the earlier one, which N3 relies on.
        return shadowOf(manager).getNotification(id);
    }

    private String text(android.widget.RemoteViews views, int id) {
        // apply inflates the remote layout locally with no parent, so a TextView inside a
        // notification's big content view can be read back.
        View view = views.apply(context, null);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The user taps the notification: its PendingIntent starts SplashActivity, which routes on. */
    private Activity tap(Notification notification) {
        return AppDriver.follow(splash(notification));
    }

    private Activity splash(Notification notification) {
        // getSavedIntent recovers the intent wrapped in the PendingIntent, and the assert requires
        // the notification to target SplashActivity.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        // Only the splash screen is built here; tap follows its routing all the way, while
        // homeFrom stops at MainActivity.
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    @Test
    public void N1_appStartsItsSdksRemoteConfigAndTheJobQueue() {
        assertSame(context, VCreditApp.getInstance());
        assertNotNull(com.google.firebase.FirebaseApp.getInstance());
        // A remote config value can be read right after start, so the defaults are in place before
        // any screen opens.
        assertEquals("https://mobile.billingapp.example/gst-billing",
                com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString("vyapar_referral_link"));
        assertNotNull(VCreditApp.getInstance().getJobManager());
        assertNotNull(VCreditApp.getInstance().getBranch());
    }

    @Test
    public void N2_remoteConfigDefaultsAreAppliedWhereTheAppReadsThem() throws Exception {
        AppDriver.signIn("9876543210");
        Activity home = AppDriver.launch();
        // The defaults' version data (latest 1, blocking 0) keep this build's update button hidden.
        assertEquals(View.GONE, home.findViewById(R.id.btnUpdate).getVisibility());
        // Each preference read here holds the value the app copied into it from remote config by
        // the time home is shown.
        assertEquals("sIlcCfNpX54", PermissionPrefs.getInstance().getYoutubeId());
        assertEquals("https://app.ledgerbook.example/udhar-bahi-khata", AppPreferences.getInstance().getAppShareLink());
        assertEquals("1.0", AppPreferences.getInstance().getLatestVersionName());
        assertEquals(7, AppPreferences.getInstance().getNotificationInterval());
    }

    @Test
    public void N3_genericPushShowsItsTextAndOpensTheApp() throws Exception {
        AppDriver.signIn("9876543210");
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://offers.example/udhaar"));
        // Registers an app that can handle the link, so the view intent the app starts has a
        // target.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, StartJobsTest.resolve("com.example.browser"));
        push("title", "Offer", "body", "Record udhaar today", "clickAction", "https://offers.example/udhaar");

        // The generic push posts under 99997, and its saved intent carries the whole push bundle
        // under the push extra.
        Notification notification = posted(99997);
        assertEquals("Offer", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Record udhaar today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent saved = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("https://offers.example/udhaar", saved.getBundleExtra("push").getString("clickAction"));
        // The link is opened by MainActivity after the splash screen hands it the push, not by the
        // notification itself.
        Intent opened = shadowOf(homeFrom(notification)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(web.getData(), opened.getData());

        // A push without a link only opens home.
        push("title", "Hello", "body", "Nothing to open");
        // The second push replaces the first under the same id, and with no clickAction, home
        // starts nothing.
        assertNull(shadowOf(homeFrom(posted(99997))).getNextStartedActivity());
    }

    /** The tap as far as home, which the splash screen opens with the push. */
    private Activity homeFrom(Notification notification) {
        Intent main = shadowOf(splash(notification)).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return home;
    }

    @Test
    public void N4_dayBookPushShowsTodaysTotalsAndOpensTheDayBook() throws Exception {
        AppDriver.signIn("9876543210");
        // One entry made earlier today, one just now: the push counts the whole day.
        DataCoreTest.record("Ravi", 3, 1000, DateUtils.parseDateTime(DateUtils.formatStartOfDay(new Date())));
        DataCoreTest.record("Ravi", 0, 400, new Date());

        // notification_type selects the typed handler, which posts under id 987 with the day's
        // totals in the big content view.
        push("wzrk_pn", "true", "notification_type", "day_book", "nt", "Your day", "nm", "Totals");

        Notification notification = posted(987);
        assertEquals(AmountFormatter.formatAmount(400.0), text(notification.bigContentView, R.id.tvReceivedAmount));
        assertEquals(AmountFormatter.formatAmount(1000.0), text(notification.bigContentView, R.id.tvGivenAmount));
        // The company name comes from the setting that signIn saved.
        assertTrue(text(notification.bigContentView, R.id.tvTitle).contains("Acme Traders"));
        assertTrue(tap(notification) instanceof DayBookReportActivity);
    }

    @Test
    public void N5_pendingTotalPushShowsTheTotalReceivable() throws Exception {
        AppDriver.signIn("9876543210");
        DataCoreTest.record("Ravi", 3, 1000, new Date());
        DataCoreTest.record("Meena", 3, 250, new Date());

        push("wzrk_pn", "true", "notification_type", "total_pending_udhaar", "nt", "Pending", "nm", "Collect");

        Notification notification = posted(988);
        // Two open credits of 1000 and 250 give 1000 + 250 = 1250 receivable.
        assertEquals(AmountFormatter.formatAmount(1250.0), text(notification.bigContentView, R.id.tvTotalReceivableAmount));
    }

    @Test
    public void N6_highestCreditorPushNamesThePartyAndOpensItsLedger() throws Exception {
        AppDriver.signIn("9876543210");
        DataCoreTest.record("Ravi", 3, 1000, new Date());
        DataCoreTest.record("Meena", 3, 2500, new Date());

        push("wzrk_pn", "true", "notification_type", "highest_creditor", "nt", "Top", "nm", "Collect");

        Notification notification = posted(989);
        // The party with the larger open credit is chosen, 2500 against 1000.
        assertEquals("Meena", text(notification.bigContentView, R.id.tvPartyName));
        assertEquals(AmountFormatter.formatAmount(2500.0), text(notification.bigContentView, R.id.tvAmount));
        Activity ledger = tap(notification);
        assertTrue(ledger instanceof PartyTransactionDetailActivity);
        // The ledger receives the party's id under _extra_party_id; the default of -1 makes a
        // missing extra fail the check.
        assertEquals(AppDriver.partyId("Meena"), ledger.getIntent().getIntExtra("_extra_party_id", -1));
    }

    @Test
    public void N7_newPushTokenIsRegistered() throws Exception {
        // What FacebookInitProvider does on a phone, on a thread of its own so that its
        // background work does not hold up the AsyncTask pool of the tests after it.
        com.facebook.FacebookSdk.setExecutor(java.util.concurrent.Executors.newSingleThreadExecutor());
        // The SDK must be initialized before onNewToken, so that the Facebook logger can take the
        // token.
        com.facebook.FacebookSdk.sdkInitialize(context);
        // Clearing the log drops the initialization output, so logged sees only what onNewToken
        // wrote.
        ShadowLog.clear();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-2");

        // The stored registration id is read through a private static method of the Facebook SDK,
        // reached by reflection.
        java.lang.reflect.Method facebookId = Class.forName("com.facebook.appevents.AppEventsLoggerImpl")
                .getDeclaredMethod("getPushNotificationsRegistrationId");
        facebookId.setAccessible(true);
        assertEquals("token-2", facebookId.invoke(null));
        assertTrue(logged("CleverTap", "push token received, register=true"));
    }

    @Test
    public void N8_paymentReminderTapOpensTheBulkReminderList() throws Exception {
        AppDriver.signIn("9876543210");
        // This is the extra a payment-reminder notification puts on its intent; the splash screen
        // routes on it without any notification being posted.
        Intent tap = new Intent(context, SplashActivity.class)
                .putExtra("extra_is_from_notification", "NOTIFICATION_PAYMENT_REMINDER");
        Activity shown = AppDriver.follow(Robolectric.buildActivity(SplashActivity.class, tap).setup().get());
        assertTrue(shown instanceof BulkReminderListActivity);
    }

    @Test
    public void N11_jobServiceHandsOutTheAppsJobManager() throws Exception {
        // The getter is declared on the job queue's framework scheduler service and invoked on
        // MyJobService, which must hand back the app's own JobManager.
        MyJobService service = Robolectric.setupService(MyJobService.class);
        java.lang.reflect.Method getter = com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService.class
                .getDeclaredMethod("getJobManager");
        getter.setAccessible(true);
        assertSame(VCreditApp.getInstance().getJobManager(), getter.invoke(service));
    }

    @Test
    public void N12_appStartQueuesSendingTheClevertapIdToBranch() throws Exception {
        // On a phone WorkManager's startup provider runs before the app; here it is set up, then the app starts.
        if (WorkManagerImpl.getInstance() == null) {
            WorkManager.initialize(context, new Configuration.Builder().build());
        }
        ((VCreditApp) context).onCreate();
        // Work queued under this unique name must hold exactly one entry after start.
        List<WorkInfo> work = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork("send_clevertap_id_to_branch").get();
        assertEquals(1, work.size());
    }

    @Test
    public void N13_reportAlarmsLeftFromEarlierAreCancelledWhenRemindersGoOff() throws Exception {
        AppDriver.signIn("9876543210");
        android.app.AlarmManager alarms = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent dayBook = new Intent(context, AlarmReceiver.class).setAction(AppConstants.dayBookReportAction);
        // An alarm for the day-book report, of the kind an earlier install could leave, is set
        // with request code 123, and it must be the only alarm scheduled.
        alarms.set(android.app.AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000,
                android.app.PendingIntent.getBroadcast(context, 123, dayBook, android.app.PendingIntent.FLAG_UPDATE_CURRENT));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        Activity settings = AppDriver.follow(Robolectric.buildActivity(SettingActivity.class).setup().get());
        ((SettingActivity) settings).handleSettingClick(1, null);
        Activity reminders = AppDriver.follow(settings);
        android.widget.CompoundButton toggle = reminders.findViewById(R.id.switchPaymentReminder);
        // Switching reminders on and off again runs the cancel path, after which no alarm remains,
        // the day-book alarm included.
        toggle.setChecked(true);
        toggle.setChecked(false);

        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void N14_analyticsAndCrashReportsGoThroughTheirSdks() throws Exception {
        AppDriver.signIn("9876543210");
        Activity home = AppDriver.launch();
        ShadowLog.clear();
        // Clicking the side-panel report label must reach CleverTap as an event.
        AppDriver.click(home, R.id.tvReportLabel);
        assertTrue(logged("CleverTap", "event SIDE_PANEL_CLICKED_REPORT"));

        // Broken JSON is caught and reported to Crashlytics as a non-fatal exception rather than
        // crashing.
        RemoteConfigManager.parseVersionData("{not json");
        assertTrue(logged("Crashlytics", "non-fatal exception"));
    }

    /** A broken version record leaves the stored version data as it was. */
    @Test
    public void versionDataIsTakenWholeOrNotAtAll() {
        // Lets the start-up work posted on the paused looper finish, so the stored version data
        // holds the defaults before parsing.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        RemoteConfigManager.parseVersionData("{\"latestVersionCode\":9,\"blockingVersion\":0}");
        // The record is rejected as a whole: the stored latest version code stays at 1, not 9.
        assertEquals(1, AppPreferences.getInstance().getLatestVersionCode());
    }

    /** A day with no entries gets the add-a-transaction prompt titled from the day's message. */
    @Test
    public void dayBookPushOnAnEmptyDayPromptsForAnEntry() throws Exception {
        AppDriver.signIn("9876543210");
        // Today's DAY_OF_WEEK number is the key for the message in dynamic_string_list; with nt
        // and nm left empty, that message becomes the title.
        String day = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK));
        push("wzrk_pn", "true", "notification_type", "day_book", "dynamic_string_list", "{\"" + day + "\":\"Nothing yet today\"}", "nt", "", "nm", "");

        Notification notification = posted(987);
        assertEquals("Nothing yet today", notification.extras.getString(Notification.EXTRA_TITLE));
        // The tap intent asks the splash screen to open the add-transaction flow.
        assertEquals("NOTIFICATION_ADD_TRANSACTION",
                shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("extra_is_from_notification"));
    }

    /** Nothing owed: neither the pending-total nor the creditor push posts anything. */
    @Test
    public void typedPushesWithNothingOwedPostNothing() throws Exception {
        AppDriver.signIn("9876543210");
        push("wzrk_pn", "true", "notification_type", "total_pending_udhaar", "nt", "Pending", "nm", "Collect");
        push("wzrk_pn", "true", "notification_type", "highest_creditor", "nt", "Top", "nm", "Collect");
        // No entries were recorded, so ids 988 and 989 stay empty, and no generic notification is
        // posted in their place.
        assertNull(posted(988));
        assertNull(posted(989));
        assertNull(posted(99997));
    }

    private static boolean logged(String tag, String message) {
        // An exact, case-sensitive match against each message logged under the tag since the last
        // ShadowLog.clear.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
