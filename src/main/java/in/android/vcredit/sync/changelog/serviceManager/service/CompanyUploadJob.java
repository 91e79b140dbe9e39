/*
 * A persistent, network-requiring queue job that uploads a snapshot of the local database once,
 * and only once a verified contact exists. onRun calls uploadDatabase, which saves today's date as
 * the last backup time before sending and then enqueues a multipart POST. The callback then either
 * commits the returned company id, sets the uploaded flag and starts changelog sync, or puts back
 * the earlier backup time. Progress runs from UploadRequestBody.writeTo through the listener into
 * progressStatus, which exists only when the job was built with showProgress true. onRun returns
 * once the request is enqueued, before the upload finishes.
 */
package in.android.vcredit.sync.changelog.serviceManager.service;

import android.text.TextUtils;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.db.model.Setting;
import in.android.vcredit.g.SyncManager;
import in.android.vcredit.e.StateParcel;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.sync.changelog.remote.retrofit.ApiClient;
import in.android.vcredit.sync.changelog.remote.retrofit.ApiInterface;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.i.t.FileCleaner;
import in.android.vcredit.i.t.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Copies the local database to a timestamped file and posts it as a multipart upload. State is
 * handed to EventBus.getDefault().post(...) as a StateParcel, a Date, a date String or the Integer 401.
 */
public class CompanyUploadJob extends Job {

    /**
     * Stays null unless progress was requested. Every progress post checks for null, but the Date,
     * String and 401 events and onCancel's parcel are posted either way.
     */
    private StateParcel progressStatus = null;

    /**
     * A boxed Boolean, so onRun checks it for null before reading its value.
     */
    private Boolean notifyProgress = false;

    public CompanyUploadJob(boolean showProgress) {
        super(buildParams());

        this.notifyProgress = showProgress;
    }

    private static Params buildParams() {
        // Priority 1, run only with network, kept across restarts. The single-instance id and tag
        // are both "COMPANY_UPLOAD_SERVICE", so the queue can de-duplicate the job and callers can
        // find or cancel it by that tag.
        Params jobParams = new Params(1);
        jobParams.requireNetwork();
        jobParams.persist();

        jobParams.singleInstanceBy("COMPANY_UPLOAD_SERVICE");

        jobParams.addTags(new String[]{"COMPANY_UPLOAD_SERVICE"});

        return jobParams;
    }

    private void incrementUploadFrequency() {
        // Read, add one, write back, then report to analytics; for example, a stored 4 becomes 5.
        long companyUploadFrequency = AppPreferences.getInstance().getLong("SP_COMPANY_UPLOAD_FREQUENCY");
        companyUploadFrequency++;
        AppPreferences.getInstance().setLong("SP_COMPANY_UPLOAD_FREQUENCY", companyUploadFrequency);
        AnalyticsTracker.trackProperty("SP_COMPANY_UPLOAD_FREQUENCY", Long.valueOf(companyUploadFrequency));
    }

    //CONCURRENT LIFECYCLE
    @Override
    public void onAdded() {
        Log.d("COMPANY_UPLOAD_SERVICE", "Company Upload  Job added to queue. Single Instance ID: " + getSingleInstanceId());
    }

    @Override
    public void onRun() throws Throwable {
        Log.d("COMPANY_UPLOAD_SERVICE", "Company Upload Job running. Single Instance ID: " + getSingleInstanceId());
        if (notifyProgress != null && notifyProgress) {
            progressStatus = new StateParcel();
            progressStatus.setAmount(0);
            progressStatus.setIndex(0);
            // Count 1 is the only value set here, once, when progress tracking starts.
            progressStatus.setCount(1);
        }

        // With no verified contact, the identity header and the verified_id parameter would have
        // nothing to send, so the job skips the upload.
        if (!TextUtils.isEmpty(SettingsCache.getInstance().getCompanyVerifiedContact())
                && !AppPreferences.getInstance().getBoolean("SP_DATABASE_FILE_UPLOADED", false)) {
            uploadDatabase(progressStatus);
        }
    }

    public interface UploadProgressListener {

        void onProgress(long bytesWritten, long contentLength, boolean isTransferDone);
    }

    private void uploadDatabase(StateParcel progressStatus) {
        Log.d("COMPANY_UPLOAD_SERVICE", "Company can be uploaded ");

        final UploadProgressListener listener = new UploadProgressListener() {

            @Override
            public void onProgress(long bytesWritten, long contentLength, boolean isTransferDone) {
                if (null != progressStatus) {
                    // file.length() is 0 for an empty or missing file, which gives the
                    // selected-true state and keeps the percentage below from dividing by zero.
                    if (contentLength == 0) {
                        progressStatus.setIndex(0);
                        progressStatus.setAmount(0);
                        progressStatus.setSelected(true);
                        progressStatus.setEnabled(false);
                    } else {
                        // Long division, cut to a whole number before it becomes a double; for
                        // example, 10240 of 40960 bytes gives 25.
                        double amount = (bytesWritten * 100 / contentLength);
                        // Index stays 0 during the transfer; only the success branch of the
                        // response callback sets it to 1.
                        progressStatus.setIndex(0);
                        progressStatus.setAmount(amount);
                        progressStatus.setEnabled(false);
                        progressStatus.setSelected(false);
                    }
                    // The same parcel is posted again and again from the thread that writes the
                    // request body.
                    EventBus.getDefault().post(progressStatus);
                }
            }
        };

        // The millisecond timestamp makes each snapshot name distinct; the same name is used as
        // the multipart file name.
        String fileName = "vcredit_upload" + System.currentTimeMillis() + ".vyc";
        Date restoreBackupDate = null;

        try {
            final Date lastBackupDate = SettingsCache.getInstance().getLastBackupTime();
            final String dateToday = Setting.getCurrentDate();
            // The date is saved before sending, and each failure path puts back lastBackupDate.
            // restoreBackupDate is set only after the save, so the outer catch undoes only a save
            // that actually happened.
            saveLastBackupTime(dateToday);
            restoreBackupDate = lastBackupDate;

            //CLEAR DIRECTORY
            FileCleaner.ensureDatabaseDirectory();
            // Earlier .vyc snapshots in the upload directory are deleted first, so the copy made
            // below is the only one left there.
            FileCleaner.deleteVycFiles(StoragePaths.getDatabasePath());

            File destFile = new File(StoragePaths.getDatabasePath() + "/" + fileName);

            File originalDBFile = getApplicationContext().getDatabasePath("vcredit.vyc");
            // The upload streams this copy, not the live database file.
            try (FileChannel src = new FileInputStream(originalDBFile).getChannel();
                 FileChannel dst = new FileOutputStream(destFile).getChannel()) {
                dst.transferFrom(src, 0, src.size());
            }

            //TIMEOUT
            long seconds = 0;
            // Allows 20 KB per second, with a floor of 300 seconds. For example, a 12000 KB file
            // gets 600 s and a 2000 KB file gets 100 s, which is raised to 300. If the copy is
            // missing, seconds stays 0, which OkHttp treats as no timeout.
            if (destFile.exists()) {
                double size = destFile.length();
                double kilobytes = (size / 1024);
                final double KILOBYTES_PER_SECOND = 20;
                double timeout = kilobytes / KILOBYTES_PER_SECOND;
                seconds = (long) Math.ceil(timeout);
                if (seconds < 300) {
                    seconds = 300;
                }
            }

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(seconds, TimeUnit.SECONDS);
            builder.writeTimeout(seconds, TimeUnit.SECONDS);
            builder.readTimeout(seconds, TimeUnit.SECONDS);
            // Without automatic retry, a connection failure goes straight to onFailure instead of
            // sending the body again.
            builder.retryOnConnectionFailure(false);
            OkHttpClient client = builder.build();

            UploadRequestBody fileBody = new UploadRequestBody(listener, destFile, fileName);

            MultipartBody multipartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("vcreditdb", fileName, fileBody)
                    .build();

            // post() replaces the method and empty body set just before it, so the request sent is
            // a POST with the multipart body.
            Request request = new Request.Builder()
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(multipartBody)
                    .addHeader(ApiInterface.CONTENT_TYPE, "application/x-www-form-urlencoded")
                    .addHeader(ApiInterface.X_VCREDIT_TOKEN, AppPreferences.getInstance().getAccessToken())
                    .addHeader(ApiInterface.X_VCREDIT_IDENTITY, SettingsCache.getInstance().getCompanyVerifiedContact())
                    .url(ApiClient.BASE_URL + ApiInterface.UPLOAD_DB_API_END_POINT)
                    .build();

            // verified_id is added as a query parameter after building; rebuilding with newBuilder
            // keeps the headers and body while only the URL changes.
            HttpUrl url = request.url();
            HttpUrl.Builder urlBuilder = url.newBuilder();
            urlBuilder.addQueryParameter("verified_id", SettingsCache.getInstance().getCompanyVerifiedContact());
            url = urlBuilder.build();
            Request.Builder requestBuilder = request.newBuilder();
            requestBuilder.url(url);
            request = requestBuilder.build();
            // Posting our multipart request
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    // No response arrived, so the saved date is rolled back and, when progress is
                    // tracked, the failure parcel is posted.
                    restoreLastBackupTime(lastBackupDate);
                    postFailureStatus(progressStatus);
                    CrashReporter.recordException(e);
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    Log.d("COMPANY_UPLOAD_SERVICE", "Success " + response.code());
                    try {
                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            String companyJson = response.body().string();
                            CrashReporter.logMessage(companyJson);
                            JSONObject output = new JSONObject(companyJson);
                            // getString throws JSONException if "file_name" is missing; the catch
                            // below then puts back the backup time and posts failure.
                            final String companyGlobalId = output.getString("file_name");
                            if (companyGlobalId != null && !companyGlobalId.trim().isEmpty()) {
                                Log.d("companyGlobalId", companyGlobalId);
                                AnalyticsTracker.trackProperty("VCREDIT_LAST_BACKUP_TIME", dateToday);
                                // Subscribers listening for a String get the new backup date here.
                                EventBus.getDefault().post(dateToday);
                                AppPreferences.getInstance().setUnsyncedTransactions(0);
                                AppPreferences.getInstance().setString("sp_company_id", companyGlobalId);
                                // This is the only place that sets the flag, and it stops onRun() from
                                // uploading again.
                                AppPreferences.getInstance().setBoolean("SP_DATABASE_FILE_UPLOADED", true);

                                // The changelog service starts only after the company id is
                                // stored.
                                SyncManager.Companion.getInstance(CompanyUploadJob.this.getApplicationContext()).startChangeLogService(false);
                                incrementUploadFrequency();

                                Setting companyId = new Setting();
                                companyId.setKey("VCREDIT_COMPANY_ID");
                                companyId.saveValue(companyGlobalId);

                                // The final success state, index 1 and amount 100, is posted once
                                // by the shared post after the branches.
                                if (progressStatus != null) {
                                    progressStatus.setIndex(1);
                                    progressStatus.setAmount(100);
                                    progressStatus.setEnabled(false);
                                    progressStatus.setSelected(false);
                                }
                            } else {
                                postFailureStatus(progressStatus);
                            }
                        } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            restoreLastBackupTime(lastBackupDate);
                            // The int is autoboxed, so subscribers get an Integer of 401.
                            EventBus.getDefault().post(HttpURLConnection.HTTP_UNAUTHORIZED);
                            if (progressStatus != null) {
                                progressStatus.setVisible(true);
                                progressStatus.setAmount(0);
                            }
                        } else {
                            //UPDATE INTERFACE
                            restoreLastBackupTime(lastBackupDate);

                            if (progressStatus != null) {
                                progressStatus.setEnabled(true);
                            }

                        }

                        // Posted once for all three branches. After any other status code, the
                        // receiver sees enabled true along with whatever amount the transfer last
                        // reached.
                        if (progressStatus != null)
                            EventBus.getDefault().post(progressStatus);
                    } catch (Exception e) {
                        // Parsing and processing errors get the same rollback and failure post as
                        // a failed request.
                        restoreLastBackupTime(lastBackupDate);
                        CrashReporter.recordException(e);
                        postFailureStatus(progressStatus);
                    } finally {
                        // The response is closed on every branch, including when an exception was
                        // thrown.
                        response.close();
                    }
                }
            });
        } catch (Exception e) {
            // Covers failures before the request is enqueued, such as the file copy;
            // restoreBackupDate is null if the date was never saved.
            restoreLastBackupTime(restoreBackupDate);
            CrashReporter.recordException(e);
            postFailureStatus(progressStatus);
        }
    }

    //CONCURRENT LIFECYCLE
    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // Always posts a fresh parcel, whether or not progress was requested. Cancel reason 1
        // gives enabled false with expanded true; any other reason gives enabled true with
        // expanded false.
        Log.d("COMPANY_UPLOAD_SERVICE", "Company Upload  Job cancelled to queue. Single Instance ID: " + getSingleInstanceId() + " cancel id: " + cancelReason);
        StateParcel upload = new StateParcel();
        upload.setIndex(0);
        upload.setAmount(0);
        upload.setSelected(false);
        if (cancelReason == 1) {
            upload.setEnabled(false);
            upload.setExpanded(true);
        } else {
            upload.setEnabled(true);
            upload.setExpanded(false);
        }
        EventBus.getDefault().post(upload);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        Log.d("COMPANY_UPLOAD_SERVICE", "shouldReRunOnThrowable");
        return null;
    }

    //UPDATE FAILURE STATUS
    public void postFailureStatus(StateParcel upload) {
        // Failure encoding: index 0, amount 0, selected false, enabled true. It does nothing when
        // progress is not tracked.
        if (upload != null) {
            upload.setIndex(0);
            upload.setAmount(0);
            upload.setSelected(false);
            upload.setEnabled(true);
            EventBus.getDefault().post(upload);
        }
    }

    /** Puts back the backup time saved before an upload that did not succeed, when there was one. */
    private void restoreLastBackupTime(Date lastBackupDate) {
        if (lastBackupDate != null) {
            // The Date is formatted back to a string through DateUtils and stored, then the Date
            // itself is posted for subscribers.
            saveLastBackupTime(DateUtils.formatDateTime(lastBackupDate));
            EventBus.getDefault().post(lastBackupDate);
        }
    }

    private void saveLastBackupTime(String backupTime) {
        // Each save writes the same "VCREDIT_LAST_BACKUP_TIME" setting key.
        Setting time = new Setting();
        time.setKey("VCREDIT_LAST_BACKUP_TIME");
        time.saveValue(backupTime);
    }

    public class UploadRequestBody extends RequestBody {

        private UploadProgressListener listener;
        private File file;

        public UploadRequestBody(UploadProgressListener listener, File file, String filename) {
            this.listener = listener;
            this.file = file;
        }

        @Override
        public long contentLength() throws IOException {
            // The part's length is the file's length, so the multipart body can state its full
            // size.
            return file.length();
        }

        @Override
        public MediaType contentType() {
            // This content type belongs to the form part; the request's own headers are set
            // separately.
            return MediaType.parse("multipart/form-data");
        }

        // Streams the file in 1 KB chunks, reporting progress after each chunk.
        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long totalWritten = 0;
            long read;

            Source source = null;
            try {
                source = Okio.source(file);
                // Each read moves at most 1024 bytes into the sink's buffer and flushes it, so
                // progress follows bytes handed to the network. For example, a 2500-byte file
                // gives (1024, false), (2048, false), (2500, false) inside the loop, then (2500,
                // true) after it.
                while ((read = source.read(sink.buffer(), 1024)) != -1) {
                    totalWritten += read;
                    sink.flush();
                    listener.onProgress(totalWritten, file.length(), read == -1);
                }
                listener.onProgress(totalWritten, file.length(), read == -1);
            } finally {
                okhttp3.internal.Util.closeQuietly(source);
            }
        }

    }

}
