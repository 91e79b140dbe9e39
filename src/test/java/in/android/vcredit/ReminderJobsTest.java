/*
 * Robolectric tests that drive the payment-reminder and SMS features through the app's real
 * screens. Each test starts from a fresh install and a sign-in, then checks what leaves the app:
 * started intents, alarms held by the AlarmManager shadow, posted notifications, stored columns
 * and settings, and the SMS requests recorded by the ApiStandIn from setUp. Private helpers build
 * the state each test needs: owes() saves a party with one transaction, remind() writes reminder
 * dates without arming alarms, and ledger(), scheduleScreen() and bulkList() open screens the way
 * their buttons do. The main looper is paused, so each click that posts work is followed by idling
 * or AppDriver.settle(), and waitFor() polls for background sends.
 */
package in.android.vcredit;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import in.android.vcredit.a.Party;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.service.MyFirebaseMessagingService;
import in.android.vcredit.standin.ApiStandIn;
import in.android.vcredit.ui.MainActivity;
import in.android.vcredit.ui.party.partyDetails.PartyTransactionDetailActivity;
import in.android.vcredit.ui.reminder.ScheduleReminderActivity;
import in.android.vcredit.ui.reminder.reminderMessage.ReminderMessageActivity;
import in.android.vcredit.ui.party.editMobileNumber.AddMobileNumberActivity;
import in.android.vcredit.ui.ftu.SplashActivity;
import in.android.vcredit.ui.setting.SettingActivity;
import in.android.vcredit.util.SmsSender;
import in.android.vcredit.util.StatusCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reminders and SMS (jobs R1-R10), each driven from the app's start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReminderJobsTest {

    /**
     * Set again by every setUp from AppDriver.freshInstall(); tests read the requests it received
     * through outbox() and each entry's endpoint, phone and message.
     */
    private ApiStandIn api;

    @Before
    public void setUp() {
        // Every test begins from AppDriver.freshInstall() and keeps the API handle it returns.
        api = AppDriver.freshInstall();
        // AppPreferences is a singleton that outlives each test's application: start it empty too.
        AppPreferences.getInstance().clearAll();
    }

    /** A party with a phone (or none) who owes the given amount since two days ago. */
    private static int owes(String name, String phone, double amount) {
        // Saves the party with its phone before recording a transaction under the same name, dated
        // two days back; the id returned is looked up by that name. Tests pass an empty phone or a
        // short one such as "12" to reach the missing-number and invalid-number paths.
        Party party = new Party();
        party.setName(name);
        party.setMobile(phone);
        party.save();
        DataCoreTest.record(name, 3, amount, DataCoreTest.daysAgo(2));
        return AppDriver.partyId(name);
    }

    /** The ledger as the home list's row opens it. */
    private static Activity ledger(int partyId) {
        // The party id travels in the "_extra_party_id" int extra, and setup() takes the activity
        // through create, start and resume so its views and click handlers are ready.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), PartyTransactionDetailActivity.class);
        intent.putExtra("_extra_party_id", partyId);
        return Robolectric.buildActivity(PartyTransactionDetailActivity.class, intent).setup().get();
    }

    /** The ledger's more-options menu, then "Schedule reminder". */
    private static Activity scheduleScreen(int partyId) {
        Activity ledger = ledger(partyId);
        AppDriver.click(ledger, R.id.ivMore);
        // The more-options click shows a PopupWindow rather than starting a screen, so its button
        // is looked up in the latest popup the application shadow recorded. Idling the main looper
        // then runs the work the click posts before follow() reads the started intent.
        PopupWindow popup = shadowOf((Application) ApplicationProvider.getApplicationContext()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btnScheduleReminder).performClick();
        ShadowLooper.idleMainLooper();
        return AppDriver.follow(ledger);
    }

    /** Home, then the toolbar's reminder bell. */
    private static Activity bulkList() {
        // Home is launched through the app's start path; the bell's click starts the bulk reminder
        // list, which follow() opens.
        Activity home = AppDriver.launch();
        AppDriver.click(home, R.id.ivReminderIcon);
        return AppDriver.follow(home);
    }

    /** Sets a party's reminder dates the way the schedule screen's save does. */
    private static void remind(int partyId, Date remindMe, Date smsOn) {
        // Only the id and the two dates are set: remindMe goes to the end date and smsOn to the
        // reminder date, and either may be null (R6 sets only the first, R7 only the second). No
        // alarm is armed here; R8 checks that none exists until the app starts.
        Party party = new Party();
        party.setPartyId(partyId);
        party.setEndDate(remindMe);
        party.setReminderDate(smsOn);
        assertEquals(StatusCode.ERROR_PARTY_REMINDER_SET_SUCCESS, party.scheduleReminder());
    }

    private static Calendar tomorrow() {
        return inDays(1);
    }

    private static Calendar inDays(int days) {
        // Keeps the current time of day: inDays(2) called at 14:30 gives 14:30 two days later.
        // startOf() drops the time where a whole day is needed.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        return cal;
    }

    private static Date startOf(Calendar day) {
        // Works on a clone so the caller's Calendar keeps its time; 14:30 on some day becomes
        // 00:00:00.000 on that same day, in the default time zone.
        Calendar cal = (Calendar) day.clone();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    private static void pickDate(Calendar day) {
        // Assumes the click just before opened a DatePickerDialog as the latest dialog; any other
        // dialog there fails the cast. Calendar.MONTH is zero-based, as updateDate() expects, so
        // it passes through unchanged. The positive button hands the date to the screen's
        // listener, and idling runs what that posts.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) ApplicationProvider.getApplicationContext().getSystemService(Context.ALARM_SERVICE));
    }

    private static String setting(String key) {
        // Reads the stored text value of one settings key; R5 compares it with strings such as "7"
        // and "0".
        return DataCoreTest.one("select setting_value from kb_settings where setting_key=?", key);
    }

    /**
     * A condition that waitFor() checks again after each settle round.
     */
    private interface Check { boolean ok(); }

    private static void waitFor(Check check) {
        // Polls for up to 200 settle rounds and stops as soon as the check holds. It never fails
        // on its own, so each caller asserts afterwards, and a condition that never holds shows up
        // as that assert failing.
        for (int i = 0; i < 200 && !check.ok(); i++) {
            AppDriver.settle();
        }
    }

    @Test
    public void R1_smsReminderOpensTheSmsAppWithTheAmount() throws Exception {
        AppDriver.signIn("9876543210");
        int ravi = owes("Ravi", "9123456780", 500);
        Activity home = AppDriver.launch();
        assertTrue(home instanceof MainActivity);
        Activity ledger = ledger(ravi);
        AppDriver.click(ledger, R.id.ivRemindParty);
        Activity reminder = AppDriver.follow(ledger);
        // The assert message carries the class that actually opened, so a wrong screen is named in
        // the failure.
        assertTrue(reminder.getClass().getName(), reminder instanceof ReminderMessageActivity);
        AppDriver.click(reminder, R.id.ivSms);
        // The SMS button hands off to the SMS app with an ACTION_SENDTO intent: the number goes in
        // the smsto: URI, and the text, which must contain the owed 500, goes in the "sms_body"
        // extra.
        Intent sms = shadowOf(reminder).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:9123456780"), sms.getData());
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("500"));
        // The same reminder also goes out through the server while online.
        waitFor(() -> !api.outbox().isEmpty());
        // A single reminder uses the v2 endpoint, while the bulk list in R2 uses v3. The number is
        // sent with the prefix 91, so 9123456780 becomes 919123456780.
        assertEquals("/api/v-credit/v2/party-reminder/sms", api.outbox().get(0).endpoint);
        assertEquals("919123456780", api.outbox().get(0).phone);
    }

    @Test
    public void R1_cardImageIsSharedToWhatsAppOrAChooser() throws Exception {
        AppDriver.signIn("9876543210");
        int ravi = owes("Ravi", "9123456780", 500);
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Registers the messaging package with the PackageManager shadow, so the app sees it as
        // installed and targets it directly with setPackage.
        shadowOf(ApplicationProvider.getApplicationContext().getPackageManager()).installPackage(whatsApp);
        AppDriver.launch();
        Activity ledger = ledger(ravi);
        AppDriver.click(ledger, R.id.ivRemindParty);
        Activity reminder = AppDriver.follow(ledger);
        AppDriver.click(reminder, R.id.ivWhatsApp);
        Intent share = shadowOf(reminder).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        // The card image is shared as a content URI under the app's own authority, for a file
        // whose path ends in ReminderImage.png; the owed amount also goes in EXTRA_TEXT.
        Uri card = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", card.getScheme());
        assertEquals("in.android.vcredit", card.getAuthority());
        assertTrue(card.toString(), card.getPath().endsWith("ReminderImage.png"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("500"));

        // getNextStartedActivity() consumed the share intent above, so the reminder screen is
        // reopened and the More button's intent is the next one recorded. That intent wraps the
        // share in ACTION_CHOOSER, and the wrapped intent carries the same card URI typed
        // image/png.
        AppDriver.click(ledger, R.id.ivRemindParty);
        reminder = AppDriver.follow(ledger);
        AppDriver.click(reminder, R.id.ivMore);
        Intent chooser = shadowOf(reminder).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent more = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", more.getType());
        assertEquals(card, more.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void R1_partyWithoutPhoneGoesToAddNumberFirst() throws Exception {
        AppDriver.signIn("9876543210");
        owes("Ravi", "9123456780", 500);
        // Saved with an empty phone, so the SMS button has no number to send to.
        int meena = owes("Meena", "", 300);
        AppDriver.launch();
        // An earlier reminder has been sent, so the number check is on.
        AppPreferences.getInstance().setInt("SP_REMINDER_MESSAGE_STATE", 2);
        Activity ledger = ledger(meena);
        AppDriver.click(ledger, R.id.ivRemindParty);
        Activity reminder = AppDriver.follow(ledger);
        AppDriver.click(reminder, R.id.ivSms);
        Intent next = shadowOf(reminder).getNextStartedActivity();
        // Instead of an SMS intent, the app opens the add-number screen for that party and passes
        // its id in the same "_extra_party_id" extra the ledger uses.
        assertEquals(AddMobileNumberActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(meena, next.getIntExtra("_extra_party_id", -1));
    }

    @Test
    public void R2_bulkSmsSendsOneMessagePerSelectedParty() throws Exception {
        AppDriver.signIn("9876543210");
        owes("Ravi", "9123456780", 500);
        owes("Meena", "9123456781", 300);
        Activity list = bulkList();
        assertEquals("BulkReminderListActivity", list.getClass().getSimpleName());
        // Select-all marks every party in the list, and one send then makes one request per party;
        // waitFor() gives both background sends time to arrive before the count is checked.
        AppDriver.click(list, R.id.chkSelectAllContact);
        AppDriver.click(list, R.id.btnSensSMS);
        waitFor(() -> api.outbox().size() >= 2);
        List<ApiStandIn.Sms> sent = api.outbox();
        assertEquals(sent.toString(), 2, sent.size());
        String all = sent.toString();
        // The joined text of all recorded requests must hold the v3 endpoint followed by the first
        // prefixed number, plus 500, the second prefixed number and 300.
        assertTrue(all, all.contains("v3/party-reminder/sms 919123456780") && all.contains("500"));
        assertTrue(all, all.contains("919123456781") && all.contains("300"));
    }

    @Test
    public void R3_savedReminderDatesAreStoredAndArmed() throws Exception {
        AppDriver.signIn("9876543210");
        int ravi = owes("Ravi", "9123456780", 500);
        AppDriver.launch();
        Activity screen = scheduleScreen(ravi);
        assertTrue(screen.getClass().getName(), screen instanceof ScheduleReminderActivity);
        // Each button opens a date picker: the remind-me date becomes tomorrow and the SMS date
        // the day after. Save then stores both and arms them.
        AppDriver.click(screen, R.id.btnRemindMe);
        pickDate(tomorrow());
        AppDriver.click(screen, R.id.btnRemindParty);
        pickDate(inDays(2));
        AppDriver.click(screen, R.id.btnSave);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Dates are stored as the day's yyyy-MM-dd followed by 00:00:00, so the time of day at
        // which the test runs is not kept.
        assertEquals(day.format(tomorrow().getTime()) + " 00:00:00",
                DataCoreTest.one("select date_remind_me_on from kb_names where name_id=?", "" + ravi));
        assertEquals(day.format(inDays(2).getTime()) + " 00:00:00",
                DataCoreTest.one("select date_send_sms_on from kb_names where name_id=?", "" + ravi));
        assertEquals(2, alarms().getScheduledAlarms().size());
        Calendar at = tomorrow();
        at.set(Calendar.HOUR_OF_DAY, 18);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        // Two alarms, one per date. The next to fire is the remind-me alarm at 18:00 tomorrow.
        // Both sides are divided by 1000 because tomorrow() keeps the current milliseconds, which
        // the app's alarm time need not share.
        assertEquals(at.getTimeInMillis() / 1000, alarms().getNextScheduledAlarm().triggerAtTime / 1000);
    }

    @Test
    public void R4_deletedReminderClearsTheDates() throws Exception {
        AppDriver.signIn("9876543210");
        int ravi = owes("Ravi", "9123456780", 500);
        // Both dates are already set, so the schedule screen opens showing the remind-me date.
        remind(ravi, startOf(tomorrow()), startOf(tomorrow()));
        AppDriver.launch();
        Activity screen = scheduleScreen(ravi);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvRemindMeDate).getVisibility());
        // Deleting sets both columns to NULL and makes the date text INVISIBLE, which keeps its
        // space in the layout.
        AppDriver.click(screen, R.id.btnDeleteReminder);
        assertNull(DataCoreTest.one("select date_remind_me_on from kb_names where name_id=?", "" + ravi));
        assertNull(DataCoreTest.one("select date_send_sms_on from kb_names where name_id=?", "" + ravi));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tvRemindMeDate).getVisibility());
    }

    @Test
    public void R5_paymentReminderSettingsAreSaved() throws Exception {
        AppDriver.signIn("9876543210");
        Activity home = AppDriver.launch();
        AppDriver.click(home, R.id.tvSettingLabel);
        Activity settings = AppDriver.follow(home);
        ((SettingActivity) settings).handleSettingClick(1, null);
        Activity screen = AppDriver.follow(settings);
        assertEquals("PaymentReminderSettingActivity", screen.getClass().getSimpleName());
        ((EditText) screen.findViewById(R.id.etRemindDays)).setText("7");
        ((EditText) screen.findViewById(R.id.etNoOfTxn)).setText("3");
        // With the custom option chosen, the default-option setting is stored as "0" next to the
        // custom text, and the <balance amount> placeholder is saved exactly as typed.
        AppDriver.click(screen, R.id.tvCustomOption);
        ((EditText) screen.findViewById(R.id.etReminderMessage)).setText("Please pay <balance amount>");
        AppDriver.click(screen, R.id.btnSave);
        assertEquals("7", setting("VCREDIT_PAYMENTREMINDERDAYS"));
        assertEquals("3", setting("VCREDIT_PAYMENT_REMINDER_NO_OF_TXN"));
        assertEquals("Please pay <balance amount>", setting("VCREDIT_SETTING_CUSTOM_PAYMENT_REMINDER_MESSAGE"));
        assertEquals("0", setting("VCREDIT_SETTING_DEFAULT_PAYMENT_REMINDER_OPTION"));
        ((SwitchCompat) screen.findViewById(R.id.switchPaymentReminder)).performClick();
        assertEquals("0", setting("VCREDIT_PAYMENT_REMINDER_ENABLED"));
        assertEquals(View.GONE, screen.findViewById(R.id.cvRemindDays).getVisibility());
    }

    @Test
    public void R6_remindMeAlarmPostsTheNotificationThatOpensTheLedger() throws Exception {
        AppDriver.signIn("9876543210");
        int ravi = owes("Ravi", "9123456780", 500);
        int meena = owes("Meena", "9123456781", 300);
        // The first party's remind-me date is today and the second's is tomorrow; neither has an
        // SMS date, so exactly two alarms are armed once the app starts.
        remind(ravi, startOf(Calendar.getInstance()), null);
        remind(meena, startOf(tomorrow()), null);
        AppDriver.launch();
        waitFor(() -> alarms().getScheduledAlarms().size() == 2);
        // Today's alarm comes first: it fires.
        alarms().getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) ApplicationProvider.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are posted under the party id, so only the first party's id has one; the
        // second party's alarm has not fired.
        Notification shown = shadowOf(nm).getNotification(ravi);
        assertNotNull(shown);
        assertNull(shadowOf(nm).getNotification(meena));
        assertTrue(shadowOf(shown).getContentText().toString().contains("Ravi"));
        assertNull(DataCoreTest.one("select date_remind_me_on from kb_names where name_id=?", "" + ravi));
        // The tap goes through SplashActivity with the party id; building the splash screen from
        // that intent must lead on to the party's ledger.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(ravi, tap.getIntExtra("_extra_party_id", -1));
        Activity opened = AppDriver.follow(Robolectric.buildActivity(SplashActivity.class, tap).setup().get());
        assertTrue(opened.getClass().getName(), opened instanceof PartyTransactionDetailActivity);
    }

    @Test
    public void R7_smsAlarmRunsTheJobThatSendsTheReminder() throws Exception {
        AppDriver.signIn("9876543210");
        int ravi = owes("Ravi", "9123456780", 500);
        // Only an SMS date, set to today, so a single alarm is armed at start.
        remind(ravi, null, startOf(Calendar.getInstance()));
        AppDriver.launch();
        waitFor(() -> alarms().getScheduledAlarms().size() == 1);
        // Firing the alarm runs the job that sends the reminder through the server. The one
        // request carries the prefixed number and a message naming the party and the 500 owed, and
        // the SMS date is cleared afterwards.
        alarms().getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        waitFor(() -> !api.outbox().isEmpty());
        List<ApiStandIn.Sms> sent = api.outbox();
        assertEquals(sent.toString(), 1, sent.size());
        assertEquals("919123456780", sent.get(0).phone);
        assertTrue(sent.get(0).message, sent.get(0).message.contains("Ravi") && sent.get(0).message.contains("500"));
        assertNull(DataCoreTest.one("select date_send_sms_on from kb_names where name_id=?", "" + ravi));
    }

    @Test
    public void R8_homeStartReArmsTheReminderAlarms() throws Exception {
        AppDriver.signIn("9876543210");
        int ravi = owes("Ravi", "9123456780", 500);
        // remind() only writes dates, so no alarm exists until the home start reads them and arms
        // one per date.
        remind(ravi, startOf(tomorrow()), startOf(tomorrow()));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        AppDriver.launch();
        waitFor(() -> alarms().getScheduledAlarms().size() == 2);
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void R9_unauthorizedReplyCancelsTheAlarms() throws Exception {
        // signIn returns the access token it stored, and it is kept here to be put back after the
        // second sign-in.
        String oldToken = AppDriver.signIn("9876543210");
        int ravi = owes("Ravi", "9123456780", 500);
        remind(ravi, startOf(tomorrow()), startOf(tomorrow()));
        Activity home = AppDriver.launch();
        waitFor(() -> alarms().getScheduledAlarms().size() == 2);
        // The user signs in on another device: this one's token is refused from now on.
        AppDriver.signIn("9876543210");
        // Putting the old token back makes the next server call use the refused one.
        AppPreferences.getInstance().setAccessToken(oldToken);
        AppDriver.click(home, R.id.ivReminderIcon);
        Activity list = AppDriver.follow(home);
        AppDriver.click(list, R.id.chkSelectAllContact);
        // A bulk send is the call that receives the refusal; once the app marks the user
        // unauthorized, both armed alarms must be cancelled.
        AppDriver.click(list, R.id.btnSensSMS);
        waitFor(() -> AppPreferences.getInstance().isUnauthorizedUser());
        assertTrue(AppPreferences.getInstance().isUnauthorizedUser());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void R10_paymentReminderPushOpensTheListOfPartiesToCollectFrom() throws Exception {
        AppDriver.signIn("9876543210");
        owes("Ravi", "9123456780", 500);
        // This party's entry is ten days old and the other's two; only the older one appears in
        // the push's notification and in the list it opens.
        DataCoreTest.record("Meena", 3, 300, DataCoreTest.daysAgo(10));
        AppDriver.launch();
        Bundle push = new Bundle();
        push.putString("wzrk_pn", "true");
        push.putString("nt", "Collect payment");
        push.putString("nm", "Today");
        push.putString("notification_type", "payment_reminder");
        // The message is built from a Bundle and handed straight to the service's
        // onMessageReceived().
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(push));
        NotificationManager nm = (NotificationManager) ApplicationProvider.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is read back under the id 99999.
        Notification shown = shadowOf(nm).getNotification(99999);
        assertNotNull(shown);
        assertTrue(shadowOf(shown).getContentText().toString().contains("Meena"));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        Activity list = AppDriver.follow(Robolectric.buildActivity(SplashActivity.class, tap).setup().get());
        assertEquals("BulkReminderListActivity", list.getClass().getSimpleName());
        RecyclerView rows = list.findViewById(R.id.rvPartyList);
        // One row: only the party with the ten-day-old entry is listed.
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void remindPartyNeedsAPhoneAndABusinessInIndia() throws Exception {
        AppDriver.signIn("9876543210");
        // With no phone, the remind-party button sends the user to add a number first.
        int meena = owes("Meena", "", 300);
        AppDriver.launch();
        Activity screen = scheduleScreen(meena);
        AppDriver.click(screen, R.id.btnRemindParty);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddMobileNumberActivity.class.getName(), next.getComponent().getClassName());

        // Once the company's country code is saved as "1", the same button starts nothing and
        // shows the not-supported toast. The add-number intent above was already consumed, so null
        // means nothing new was started.
        AppDriver.saveSetting("VCREDIT_COMPANY_COUNTRY_CODE", "1");
        AppDriver.click(screen, R.id.btnRemindParty);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(SmsSender.SmsResult.ERROR_BULK_SMS_FEATURE_NOT_SUPPORTED_IN_CURR_COUNTRY.getMessage(),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bulkSmsSkipsPartiesWithoutAValidPhone() throws Exception {
        AppDriver.signIn("9876543210");
        owes("Ravi", "9123456780", 500);
        // A two-digit phone is stored but is not a valid number: the list shows its empty-phone
        // message and the send skips that party.
        owes("Meena", "12", 300);
        Activity list = bulkList();
        assertEquals(View.VISIBLE, list.findViewById(R.id.tvEmptyPhoneNoMessage).getVisibility());
        AppDriver.click(list, R.id.chkSelectAllContact);
        AppDriver.click(list, R.id.btnSensSMS);
        waitFor(() -> !api.outbox().isEmpty());
        // One more settle after the first request, so a second request, if one were sent, would
        // have arrived before the count is checked.
        AppDriver.settle();
        assertEquals(api.outbox().toString(), 1, api.outbox().size());
        assertEquals("919123456780", api.outbox().get(0).phone);
    }

    @Test
    public void secondBulkSendOffersPaymentCollectionOnce() throws Exception {
        AppDriver.signIn("9876543210");
        owes("Ravi", "9123456780", 500);
        Activity list = bulkList();
        AppDriver.click(list, R.id.chkSelectAllContact);
        AppDriver.click(list, R.id.btnSensSMS);
        waitFor(() -> api.outbox().size() == 1);

        // The first send goes out at once. On the second, the app first shows a payment-collection
        // offer and holds the SMS: the outbox still has one request until the offer is dismissed,
        // after which the second goes out.
        list = bulkList();
        AppDriver.click(list, R.id.chkSelectAllContact);
        AppDriver.click(list, R.id.btnSensSMS);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(1, api.outbox().size());
        offer.findViewById(R.id.tvDismiss).performClick();
        waitFor(() -> api.outbox().size() == 2);
        assertEquals(2, api.outbox().size());
    }
}
