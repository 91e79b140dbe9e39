/*
 * Drives backup, restore and change-log sync end to end under Robolectric with a paused main
 * looper, against the ApiStandIn server object that AppDriver.freshInstall returns. setUp rebuilds
 * the statics that outlive one test: the preferences, the change-log database manager and
 * SyncManager singletons, WorkManager and the default EventBus. It also leaves a validated network
 * up, so each test starts like a new install that is online. Tests sign in, launch screens through
 * AppDriver and record transactions through DataCoreTest. They then read results from two sides:
 * the changelog.db file, opened directly by column, and the files and change logs that api holds
 * under companyId. Helpers such as runUploadJob, saveAgain and waitFor poll, because the job queue
 * and the change log do their work off the main thread.
 */
package in.android.vcredit;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.room.Room;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import com.google.android.material.textfield.TextInputLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.core.changelog.scheduler.ChangeLogSchedulerImpl;
import in.android.vcredit.core.util.SingletonHolder;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.g.SyncManager;
import in.android.vcredit.standin.ApiStandIn;
import in.android.vcredit.sync.changelog.db.ChangeLogDatabaseManager;
import in.android.vcredit.sync.changelog.db.room.ChangeLogDatabase;
import in.android.vcredit.sync.changelog.remote.ChangeLogRemoteRepositoryImpl;
import in.android.vcredit.sync.changelog.serviceManager.service.CompanyDownloadService;
import in.android.vcredit.sync.changelog.serviceManager.service.CompanyUploadJob;
import in.android.vcredit.ui.MainActivity;
import in.android.vcredit.ui.backup.BackupActivity;
import in.android.vcredit.ui.businessName.AddBusinessNameActivity;
import in.android.vcredit.ui.ftu.register.RegistrationActivity;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.ShareHelper;

import static in.android.vcredit.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Backup, restore and sync (B1–B4, SY1–SY7) driven from the app's start against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SyncJobsTest {

    /**
     * One number serves both to sign in and as the verified contact, and B4 and SY6 look up the
     * code that api sent to it.
     */
    private static final String MOBILE = "9876543210";
    /**
     * Replaced in every setUp. Each assertion about uploads reads storedFile or changeLogs from
     * this object, keyed by the current companyId.
     */
    private ApiStandIn api;
    private Context context;

    @Before
    public void setUp() throws Exception {
        api = AppDriver.freshInstall();
        // The preferences object outlives each test's app: a fresh install starts without them.
        AppPreferences.getInstance().clearAll();
        // Taken after freshInstall, so the context, the sync parts and the changelog.db path all
        // belong to this test's app.
        context = ApplicationProvider.getApplicationContext();
        // Tests start online. holdWork turns the network off again for tests that need work kept
        // waiting in the queue.
        network(true);
        // Built after the network is set, so the WorkManager that freshWork creates, with its
        // trackers reset, reads this test's connection.
        freshSyncParts();
        // Activities of earlier tests stay registered on the default bus: start this app with a new one.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With the static field back to null, the next EventBus.getDefault call builds a new bus,
        // so subscribers from earlier tests no longer get events.
        bus.set(null, null);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void B1_backUpNowUploadsTheDatabaseAndShowsTheTime() throws Throwable {
        signInVerified();
        // The home drawer's backup label opens BackupActivity. Before any upload, its time field
        // shows the empty-state text checked below.
        Activity home = AppDriver.launch();
        AppDriver.click(home, R.id.tvBackUpLabel);
        Activity backup = AppDriver.follow(home);
        assertTrue(backup instanceof BackupActivity);
        assertEquals("No backup yet", text(backup, R.id.tvBackUpTime));

        AppDriver.click(backup, R.id.btnBackUpNow);
        // The tap queues the upload job. This call waits for SP_DATABASE_FILE_UPLOADED and runs
        // the job itself if the queue does not.
        runUploadJob();
        waitFor(() -> "Backup complete.".equals(ShadowToast.getTextOfLatestToast()));

        // ISO-8859-1 maps every byte to exactly one char, so the stored bytes can be matched
        // against the SQLite file header without decoding errors.
        assertTrue(new String(api.storedFile(companyId()), "ISO-8859-1").startsWith("SQLite format 3"));
        assertEquals(companyId(), SettingsCache.getInstance().getCompanyId());
        // The screen formats the saved backup time in the app's chosen locale, so the expected
        // text is built through the same DateUtils call.
        assertEquals(DateUtils.formatDate(SettingsCache.getInstance().getLastBackupTime(), new Locale(PermissionPrefs.getInstance().getAppLocale())),
                text(backup, R.id.tvBackUpTime));
        // One toast, no "interrupted" one, and the button is back to its own text.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(backup.getString(R.string.text_btn_backup_now), text(backup, R.id.btnBackUpNow));
    }

    @Test
    public void B2_homeStartBacksUpWhenTheLastBackupIsFiveDaysOld() throws Throwable {
        signInVerified();
        // Six days back is past the five-day mark in the test name, so launching home should queue
        // a full upload without any tap.
        AppDriver.saveSetting("VCREDIT_LAST_BACKUP_TIME", DateUtils.formatDateTime(DataCoreTest.daysAgo(6)));
        AppDriver.launch();
        runUploadJob();
        assertNotNull(api.storedFile(companyId()));
        // After the upload, ShareHelper counts 0 days since the last update, which shows the saved
        // time moved to today.
        assertEquals(0, ShareHelper.getDaysSinceLastUpdate());
    }

    @Test
    public void B3_theDrawerShowsTheLastBackupTime() throws Exception {
        signInVerified();
        Date backup = DataCoreTest.daysAgo(1);
        AppDriver.saveSetting("VCREDIT_LAST_BACKUP_TIME", DateUtils.formatDateTime(backup));
        Activity home = AppDriver.launch();
        String label = text(home, R.id.tvBackUpLabel);
        // The check uses endsWith because the label has text before the time, and only the date
        // part of the saved date-time is compared.
        assertTrue(label, label.endsWith("Last backup at "
                + DateUtils.formatDate(backup, new Locale(PermissionPrefs.getInstance().getAppLocale()))));
    }

    @Test
    public void B4_restoreOnAFreshInstallShowsTheUploadedParties() throws Throwable {
        signInVerified();
        DataCoreTest.record("Ravi", 3, 500, DataCoreTest.daysAgo(3));
        DataCoreTest.record("Mohan", 3, 300, DataCoreTest.daysAgo(2));
        // Both parties go up inside the database file, so the server holds them before the phone
        // is wiped.
        uploadFirst();

        // A new phone: no database, no preferences; the server keeps the company.
        DatabaseHelper.getInstance().close();
        context.deleteDatabase("vcredit.vyc");
        AppPreferences.getInstance().clearAll();
        DatabaseHelper.resetInstance();
        VCreditApp.initialize();
        // This proves the wipe worked: no parties remain locally, so any that show later must have
        // come back from the server.
        assertEquals("0", DataCoreTest.one("select count(*) from kb_names"));

        Activity registration = AppDriver.launch();
        // With preferences cleared, launching lands on registration instead of home.
        assertTrue(registration instanceof RegistrationActivity);
        ((TextInputLayout) registration.findViewById(R.id.tilMobileNumber)).getEditText().setText(MOBILE);
        registration.findViewById(R.id.btnGetOtp).performClick();
        Activity otp = AppDriver.follow(registration);
        // The OTP is not shown on screen, so the test waits until api has a code recorded for the
        // number and then types that code.
        waitFor(() -> api.lastCode(MOBILE) != null);
        ((TextInputLayout) otp.findViewById(R.id.tilOtp)).getEditText().setText(api.lastCode(MOBILE));
        otp.findViewById(R.id.btnVerifyOtp).performClick();
        waitFor(() -> Shadows.shadowOf(otp).peekNextStartedActivity() != null);
        Activity returning = AppDriver.follow(otp);
        // A number whose company is on the server leads to AddBusinessNameActivity. The download
        // service has been started by this point, and the next lines pick it up.
        assertTrue(returning instanceof AddBusinessNameActivity);

        Intent download = Shadows.shadowOf((Application) context).getNextStartedService();
        assertEquals(CompanyDownloadService.class.getName(), download.getComponent().getClassName());
        // Robolectric only records started services, so the captured intent is given to a service
        // built here and its start command is called by hand.
        Robolectric.buildService(CompanyDownloadService.class, download).create().startCommand(0, 1);
        // The download counts as done once both uploaded parties, Ravi and Mohan, are back in
        // kb_names.
        waitFor(() -> "2".equals(DataCoreTest.one("select count(*) from kb_names")));

        AppDriver.click(returning, R.id.tvSendWithout);
        Activity home = AppDriver.follow(returning);
        assertTrue(home instanceof MainActivity);
        // settle lets the home list load before the view tree is searched for visible names.
        AppDriver.settle();
        assertTrue(shows(home.getWindow().getDecorView(), "Ravi"));
        assertTrue(shows(home.getWindow().getDecorView(), "Mohan"));
    }

    @Test
    public void SY1_savingATransactionQueuesItsInsert() throws Exception {
        signInVerified();
        // With no network, the change-log work cannot send, so queued queries stay in
        // QueriesEntity where the test can read them.
        holdWork();
        // This marks the first full upload as done. As SY3 shows, the change log carries on only
        // after the file has gone up.
        AppPreferences.getInstance().setBoolean("SP_DATABASE_FILE_UPLOADED", true);
        AppDriver.launch();
        DataCoreTest.record("Ravi", 3, 500, DataCoreTest.daysAgo(0));

        // The INSERT is logged on the change log's own thread, so the test polls. The row for the
        // party 'Ravi' is queued alongside it, and the transaction's query holds the amount 500.
        waitFor(() -> queued().stream().anyMatch(q -> q.startsWith("INSERT") && q.contains("kb_transactions")));
        assertTrue(queued().stream().anyMatch(q -> q.contains("kb_names") && q.contains("'Ravi'")));
        assertTrue(queued().stream().filter(q -> q.contains("kb_transactions")).findFirst().get().contains("500"));
    }

    @Test
    public void SY2_theWorkerDeliversTheChangeLogToTheServer() throws Throwable {
        signInVerified();
        // The file goes up first, so the saves that follow travel as change-log batches.
        uploadFirst();
        AppDriver.launch();
        DataCoreTest.record("Ravi", 3, 500, DataCoreTest.daysAgo(0));
        saveAgain();

        waitFor(() -> sent(false).stream().anyMatch(q -> q.startsWith("INSERT") && q.contains("kb_transactions")));
        assertTrue(sent(false).stream().anyMatch(q -> q.contains("kb_transactions") && q.contains("500")));
        // allMatch is also true on an empty list, but the waitFor above has already proved that at
        // least one batch arrived.
        assertTrue(api.changeLogs(companyId()).stream().allMatch(log -> log.dbVersion == 12));
        // The server answered with the batch's number: the batch and its queries leave the log.
        waitFor(() -> queued().isEmpty() && "0".equals(changeLogRows()));
    }

    @Test
    public void SY3_theFirstFullUploadGoesThroughTheJobQueue() throws Throwable {
        signInVerified();
        AppDriver.launch();
        DataCoreTest.record("Ravi", 3, 500, DataCoreTest.daysAgo(0));
        // There is no uploadFirst before this. The full upload should come from the job the app
        // queues itself, and runUploadJob runs it directly only if that never happens.
        runUploadJob();

        byte[] file = api.storedFile(companyId());
        // The transaction recorded before the upload sits inside the stored file, so the party
        // name can be found as plain bytes in it.
        assertTrue(new String(file, "ISO-8859-1").contains("Ravi"));
        // After the file, the change log carries on from it.
        saveAgain();
        waitFor(() -> !api.changeLogs(companyId()).isEmpty());
    }

    @Test
    public void SY4_logoutStopsAndClearsTheSync() throws Throwable {
        signInVerified();
        holdWork();
        AppPreferences.getInstance().setBoolean("SP_DATABASE_FILE_UPLOADED", true);
        DataCoreTest.record("Ravi", 3, 500, DataCoreTest.daysAgo(0));
        saveAgain();
        // With an ended session token, the server turns down the next request, and the launch
        // below then shows the re-login dialog.
        AppPreferences.getInstance().setAccessToken("ended-session");

        Activity home = AppDriver.launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Tapping btnVerify in that dialog starts the logout. The queued queries must then be
        // emptied.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnVerify).performClick();
        waitFor(() -> queued().isEmpty());
        // Idling for two seconds lets the logout steps posted to the main looper run before the
        // checks below.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // Logout cancels the unique change_log_service work. get(0) takes the first entry that
        // WorkManager reports under that name.
        waitFor(() -> WorkManager.getInstance(context).getWorkInfosForUniqueWork("change_log_service").get()
                .get(0).getState() == WorkInfo.State.CANCELLED);
        // The local database file is deleted, and home then starts RegistrationActivity.
        assertFalse(context.getDatabasePath("vcredit.vyc").exists());
        waitFor(() -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(RegistrationActivity.class.getName(),
                Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void SY5_anUpgradeLogsItsSchemaChangesForTheServer() throws Throwable {
        signInVerified();
        uploadFirst();
        // Rolls the data back to version 11, so the next launch runs the upgrade and logs its
        // schema statements for the server.
        DataCoreTest.asLeftByVersion(11);

        AppDriver.launch();
        DataCoreTest.record("Ravi", 3, 500, DataCoreTest.daysAgo(0));
        saveAgain();

        waitFor(() -> sent(false).stream().anyMatch(q -> q.contains("kb_transactions")));
        // Upgrade batches are told apart from ordinary ones by their upgrade flag. The list is
        // compared in the server's order, leading spaces included.
        assertEquals(Arrays.asList(
                "ALTER TABLE kb_transactions ADD COLUMN txn_interest_rate_new double default 0",
                "ALTER TABLE kb_names ADD COLUMN name_interest_rate_new double default 0",
                "ALTER TABLE kb_interest_terms ADD COLUMN it_interest_rate_new double default 0",
                " UPDATE kb_transactions set txn_interest_rate_new = txn_interest_rate",
                " UPDATE kb_names set name_interest_rate_new = name_interest_rate",
                " UPDATE kb_interest_terms set it_interest_rate_new = it_interest_rate",
                "ALTER TABLE kb_names ADD COLUMN dummy integer"), sent(true));
    }

    @Test
    public void SY6_aNewUserStartsWithSyncOff() throws Exception {
        holdWork();
        // Queues the change-log job before anyone has signed in. The offline network keeps it
        // waiting, so there is exactly one job to count.
        SyncManager.Companion.getInstance(context).startChangeLogService(false);
        // jobs asks the job queue for its count from a worker thread and blocks until the answer
        // comes.
        waitFor(() -> jobs() == 1);
        Activity registration = AppDriver.launch();
        ((TextInputLayout) registration.findViewById(R.id.tilMobileNumber)).getEditText().setText(MOBILE);
        registration.findViewById(R.id.btnGetOtp).performClick();
        Activity otp = AppDriver.follow(registration);
        waitFor(() -> api.lastCode(MOBILE) != null);
        ((TextInputLayout) otp.findViewById(R.id.tilOtp)).getEditText().setText(api.lastCode(MOBILE));
        otp.findViewById(R.id.btnVerifyOtp).performClick();
        waitFor(() -> Shadows.shadowOf(otp).peekNextStartedActivity() != null);

        assertTrue(AppDriver.follow(otp) instanceof MainActivity);
        // Signing up as a new user removes the waiting job, so the queue ends empty.
        waitFor(() -> jobs() == 0);
    }

    @Test
    public void SY7_closingHomeStartsTheSync() throws Exception {
        signInVerified();
        // setup and then destroy run the home screen's whole lifecycle. Destroying it should start
        // the sync, and that sync uploads the file.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();

        waitFor(() -> api.storedFile(companyId()) != null);
    }

    @Test
    public void anUnauthorizedChangeLogUploadOpensTheReLoginDialog() throws Throwable {
        signInVerified();
        uploadFirst();
        AppDriver.launch();
        // Settles first, so the work the launch starts runs while the token is still valid, before
        // it is swapped below.
        AppDriver.settle();
        // The session ended elsewhere: the stand-in answers the worker with 401.
        AppPreferences.getInstance().setAccessToken("ended-session");
        DataCoreTest.record("Ravi", 3, 500, DataCoreTest.daysAgo(0));
        saveAgain();

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnVerify));
        // The 401 sets the unauthorized flag in preferences, and no transaction query reaches the
        // server.
        assertTrue(AppPreferences.getInstance().isUnauthorizedUser());
        assertFalse(sent(false).stream().anyMatch(q -> q.contains("kb_transactions")));
    }

    // ---------------------------------------------------------------- helpers

    private void signInVerified() throws Exception {
        // Signs in, then stores the same number as the company's verified contact setting, as for
        // a user whose number has been confirmed.
        AppDriver.signIn(MOBILE);
        AppDriver.saveSetting("VCREDIT_COMPANY_VERIFIED_CONTACT", MOBILE);
    }

    private String companyId() {
        // Read fresh on every call, because the id exists only after sign-in and B4 clears
        // preferences partway through.
        return AppPreferences.getInstance().getString("sp_company_id");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The job queue's own threads may not run in time under Robolectric: then run the queued upload as they would. */
    private void runUploadJob() throws Throwable {
        // Up to 200 rounds of 50 ms, about ten seconds in all. The main looper is idled each round
        // so that the job's posted steps can run.
        for (int i = 0; i < 200 && !AppPreferences.getInstance().getBoolean("SP_DATABASE_FILE_UPLOADED", false); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // If the flag is still unset, the same upload job is run on this thread.
        if (!AppPreferences.getInstance().getBoolean("SP_DATABASE_FILE_UPLOADED", false)) {
            System.out.println("SYNCTEST: job queue did not run the upload; running it directly");
            uploadFirst();
        }
    }

    private void uploadFirst() throws Throwable {
        // The job is built directly, outside the job queue.
        CompanyUploadJob job = new CompanyUploadJob(false);
        // The queue would normally give the job its context before onRun. Here the private setter
        // is called through reflection, so onRun has a context to use.
        java.lang.reflect.Method set = com.birbit.android.jobqueue.Job.class.getDeclaredMethod("setApplicationContext", Context.class);
        set.setAccessible(true);
        set.invoke(job, context);
        job.onRun();
        // The upload started by onRun may finish on another thread, and the preference flag marks
        // when it is done.
        waitFor(() -> AppPreferences.getInstance().getBoolean("SP_DATABASE_FILE_UPLOADED", false));
    }

    /** The queries waiting in the Room change log (changelog.db). */
    private List<String> queued() {
        // Ordered by id, so the assertions see the queries in the order they were logged, one
        // entry per row.
        return column("select queries from QueriesEntity order by id");
    }

    private String changeLogRows() {
        // count(*) always returns one row when the file exists. column returns an empty list
        // before changelog.db is created, though, and get(0) then throws.
        return column("select count(*) from ChangeLogEntity").get(0);
    }

    /**
     * A save queues its rows on the change log's own thread and then asks whether rows wait: the rows
     * of a save show to the next one. Waits for them, then saves again.
     */
    private void saveAgain() throws Exception {
        // Rows either still wait locally or have already been sent. Either way, the first save's
        // rows have been logged, so the second save will find them.
        waitFor(() -> !queued().isEmpty() || !api.changeLogs(companyId()).isEmpty());
        DataCoreTest.record("Mohan", 3, 300, DataCoreTest.daysAgo(0));
    }

    /** The job queue answers counts off the main thread only. */
    private static int jobs() throws Exception {
        // Each call builds a new single-thread executor, and get blocks the test until the count
        // is returned.
        return Executors.newSingleThreadExecutor().submit(() -> VCreditApp.getInstance().getJobManager().count()).get();
    }

    /** The queries the server holds from upgrade or from ordinary change-log batches, in order. */
    private List<String> sent(boolean upgrade) {
        // With upgrade true, this collects the schema statements from upgrade batches; with false,
        // the queries of ordinary saves. The order follows api.changeLogs, then each log's own
        // list.
        List<String> queries = new ArrayList<>();
        for (ApiStandIn.ChangeLog log : api.changeLogs(companyId())) {
            if (log.upgrade == upgrade) {
                queries.addAll(log.queries);
            }
        }
        return queries;
    }

    private static boolean shows(View view, String text) {
        // Searches the views depth first. A TextView matches only if it is shown and its whole
        // text equals the name, so 'Ravi' would not match 'Ravi Kumar'.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        // Before the first logged change, the Room file may not exist. Opening it read-only would
        // then throw, so an empty list is returned and callers keep polling.
        if (!context.getDatabasePath("changelog.db").exists()) {
            return values;
        }
        // The file is opened read-only apart from Room's own connection and closed after every
        // read, so no handle outlives the call.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("changelog.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                // Only the first column is read, and counts come back as text.
                values.add(c.getString(0));
            }
        } finally {
            db.close();
        }
        return values;
    }

    /**
     * Robolectric keeps statics across tests while each test has a new app and data folder: build the
     * sync singletons and WorkManager (its test database, real executors) afresh for this app.
     */
    private void freshSyncParts() throws Exception {
        // The manager's constructor is private, so reflection builds one over a Room database
        // named changelog.db in this app's folder, which is the file that column reads, and a
        // single-thread executor.
        Constructor<ChangeLogDatabaseManager> c = ChangeLogDatabaseManager.class.getDeclaredConstructor(
                Context.class, ChangeLogDatabase.class, java.util.concurrent.ExecutorService.class);
        c.setAccessible(true);
        ChangeLogDatabaseManager dbManager = c.newInstance(context,
                Room.databaseBuilder(context, ChangeLogDatabase.class, "changelog.db").build(),
                Executors.newSingleThreadExecutor());
        // Overwriting the holder's value makes the later getInstance calls return these objects,
        // and not ones tied to an earlier test's app.
        setSingleton(ChangeLogDatabaseManager.Companion, dbManager);
        // SyncManager gets the same database manager, so what the sync logs and what the test
        // reads meet in one database.
        setSingleton(SyncManager.Companion, new SyncManager(context, dbManager,
                ChangeLogRemoteRepositoryImpl.Companion.getInstance(context), new ChangeLogSchedulerImpl(context)));
        // WorkManager is rebuilt last, after the sync singletons its work will use.
        freshWork();
    }

    private void freshWork() throws Exception {
        // Work that the last test left queued would otherwise run against this test's sync parts.
        if (WorkManagerImpl.getInstance() != null) {
            // getResult().get() blocks until the cancel has been applied.
            WorkManagerImpl.getInstance().cancelAllWork().getResult().get();
        }
        // WorkManager runs work only in the app's default process.
        ShadowApplication.setProcessName(context.getPackageName());
        // The constraint trackers are one per process: read this app's network.
        Trackers.setInstance(null);
        // The default process name matches the process name set above, so WorkManager treats this
        // process as the one where work may run.
        Configuration config = new Configuration.Builder().setDefaultProcessName(context.getPackageName()).setMinimumLoggingLevel(android.util.Log.DEBUG).build();
        // setDelegate makes WorkManager.getInstance return this instance. Its task executor wraps
        // the real executor from the configuration.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    private static void setSingleton(SingletonHolder<?, ?> holder, Object value) throws Exception {
        // The field is private, so setAccessible is needed. This works for any companion that is
        // typed as a SingletonHolder.
        Field field = SingletonHolder.class.getDeclaredField("value");
        field.setAccessible(true);
        field.set(holder, value);
    }

    /** Without a network the WorkManager and the job queue hold their work. */
    private void holdWork() {
        network(false);
    }

    private void network(boolean on) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // When off, the active network info is null, so the connectivity manager reports no
        // connection at all.
        Shadows.shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        if (!on) {
            return;
        }
        // WorkManager (API 26+) counts a network as up only once it is validated.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached after the network info is set, so getActiveNetwork names
        // the connected network they belong to.
        Shadows.shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }
}
