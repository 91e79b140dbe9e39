/*
 * An IntentService that downloads the company database, writes it to a .vyc file under
 * StoragePaths, copies it over the app's local vcredit.vyc database, and reinitialises the app.
 * Status goes back to the caller as StateParcel objects in Messages sent through the Messenger
 * from the intent's "messenger" extra. The index, amount, selected, enabled and visible fields
 * tell progress, failure, unauthorized and not-found apart. onHandleIntent only enqueues the
 * OkHttp call, so the transfer, the file swap and every status message after that happen on
 * OkHttp's callback thread.
 */
package in.android.vcredit.sync.changelog.serviceManager.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import in.android.vcredit.VCreditApp;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.e.StateParcel;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.i.t.StoragePaths;
import in.android.vcredit.sync.changelog.remote.retrofit.ApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CompanyDownloadService extends IntentService {

    /**
     * Every status path calls send on this field without a null check, so each intent has to carry
     * a Messenger under "messenger". It is replaced only when the intent has extras.
     */
    private Messenger replyMessenger = null;


    public CompanyDownloadService() {
        super("CompanyDownloadService");
        // If the process dies before onHandleIntent returns, the intent is delivered again. That
        // return comes right after the call is enqueued, so redelivery covers only the steps up to
        // the enqueue.
        setIntentRedelivery(true);
    }

    /**
     * Failure encoding: index 0, amount 0, selected false, enabled true. Of the fixed statuses,
     * this is the only one with enabled set to true.
     */
    public void sendFailedStatus() {
        StateParcel dataToPass = new StateParcel();
        dataToPass.setIndex(0);
        dataToPass.setAmount(0);
        dataToPass.setSelected(false);
        dataToPass.setEnabled(true);
        Message msg = Message.obtain();
        msg.obj = dataToPass;
        try {
            replyMessenger.send(msg);
        } catch (RemoteException e) {
            CrashReporter.recordException(e);
        }
    }

    /**
     * Unauthorized encoding: enabled false and visible true. The other status helpers never set
     * visible.
     */
    public void sendUnauthorizedStatus() {
        StateParcel dataToPass = new StateParcel();
        dataToPass.setIndex(0);
        dataToPass.setAmount(0);
        dataToPass.setSelected(false);
        dataToPass.setEnabled(false);
        dataToPass.setVisible(true);
        Message msg = Message.obtain();
        msg.obj = dataToPass;
        try {
            replyMessenger.send(msg);
        } catch (RemoteException e) {
            CrashReporter.recordException(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            replyMessenger = (Messenger) extras.get("messenger");
        }
        // The progress listener sets fields on this same object and sends it on every read, so the
        // extra has to be present; the receiver keeps getting the one instance, updated each time.
        StateParcel companyDownloadDetails =
                intent.getParcelableExtra("COMPANY_DOWNLOAD_DETAILS_KEY");
        downloadCompany(companyDownloadDetails);
    }

    private void downloadCompany(final StateParcel state) {
        final String identity = AppPreferences.getInstance().getMobileNumber();
        final String token = AppPreferences.getInstance().getAccessToken();

        try {
            JSONObject mJson = new JSONObject();
            // The server picks the company by the global id that CompanyUploadJob stores under
            // "sp_company_id" after a successful upload, sent together with the mobile number.
            mJson.put("company_global_id", AppPreferences.getInstance().getString("sp_company_id"));
            mJson.put("phone_email", AppPreferences.getInstance().getMobileNumber());
            String data = mJson.toString();

            // Built by hand with OkHttp rather than through ApiInterface, so the interceptor below
            // can wrap the response body for progress. The path is the same string as
            // DOWNLOAD_DB_API_END_POINT.
            Request downloadRequest = new Request.Builder()
                    .method("POST", RequestBody.create(MediaType.parse("application/json"), data))
                    .url(ApiClient.BASE_URL + "api/v-credit/sync/download")
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .addHeader("X-VCREDIT-TOKEN", token)
                    .addHeader("X-VCREDIT-IDENTITY", identity)
                    .build();

            final ProgressListener listener = new ProgressListener() {
                @Override
                public void onProgress(long bytesRead, long contentLength, boolean done) {
                    Log.v("CompanyDownloadService", "bytesRead : " + bytesRead);
                    Log.v("CompanyDownloadService", "contentLength : " + contentLength);
                    Log.v("CompanyDownloadService", "done : " + done);
                    // A zero or unknown (-1) length gets its own branch, so the percentage below
                    // never divides by zero. The receiver sees selected true instead of an amount.
                    if (contentLength <= 0) {
                        // Index becomes 1 only on the final callback, the one where the wrapped
                        // source reported it was exhausted.
                        state.setIndex(done ? 1 : 0);
                        state.setAmount(0);
                        state.setSelected(true);
                        state.setEnabled(false);
                    } else {
                        // bytesRead * 100 / contentLength is long division, cut to a whole number
                        // before it becomes a double. For example, 512 of 2048 bytes gives 25 and
                        // 2047 of 2048 gives 99.
                        double amount = (bytesRead * 100 / contentLength);
                        state.setIndex(done ? 1 : 0);
                        state.setAmount(amount);
                        state.setEnabled(false);
                        state.setSelected(false);
                    }
                    // A new Message goes out for each update, but every one carries the same state
                    // object, so values seen by the receiver can change after it gets the message.
                    Message msg = Message.obtain();
                    msg.obj = state;
                    try {
                        replyMessenger.send(msg);
                    } catch (RemoteException e) {
                        CrashReporter.recordException(e);
                    }
                }
            };

            // A separate client is made for each download, so the interceptor applies only to this
            // request; its timeouts match ApiClient's 300 seconds.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(300, TimeUnit.SECONDS);
            builder.writeTimeout(300, TimeUnit.SECONDS);
            builder.readTimeout(300, TimeUnit.SECONDS);

            // Intercept client's response and wrap its body using the custom ResponseBody.
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    // Wraps every response, error codes included. Progress only fires when the
                    // body is read, which happens only on the 200 path; the other branches close
                    // the body unread.
                    Response originalResponse = chain.proceed(chain.request());
                    Response.Builder responseBuilder = originalResponse.newBuilder();
                    responseBuilder.body(new ProgressResponseBody(originalResponse.body(), listener));
                    return responseBuilder.build();
                }
            });

            OkHttpClient client = builder.build();

            // enqueue returns at once, and the IntentService stops itself when onHandleIntent
            // returns. The download and file replacement carry on in these callbacks on OkHttp's
            // thread.
            client.newCall(downloadRequest).enqueue(new Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    // Covers network errors, timeouts and cancellation, where no response arrived;
                    // the caller gets the plain failure status.
                    sendFailedStatus();
                    CrashReporter.recordException(e);
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        try {
                            Log.v("CompanyDownloadService", "ON RESPONSE : SUCCESSFUL");
                            // Reading this stream pulls data through ProgressResponseBody, so
                            // onProgress fires for each read of the wrapped source, not for each 1
                            // KB write below.
                            InputStream inputStream = response.body().byteStream();
                            String VYC_FILE_NAME = "/vcredit.vyc";
                            // The download is first written to the data path and then copied into
                            // the app's database path, so a network error mid-transfer never
                            // leaves the live database half-written.
                            String FILEPATH = StoragePaths.getDataPath(true) + VYC_FILE_NAME;
                            File localCompanyFile = new File(FILEPATH);
                            FileOutputStream localCompanyFileOutputStream = new FileOutputStream(localCompanyFile);

                            int read;
                            byte[] buffer = new byte[1024];

                            try {
                                while ((read = inputStream.read(buffer)) != -1) {
                                    localCompanyFileOutputStream.write(buffer, 0, read);
                                }
                            } finally {
                                try {
                                    // The nested finally closes the input stream even if closing
                                    // the file output stream throws.
                                    localCompanyFileOutputStream.close();
                                } finally {
                                    inputStream.close();
                                }
                            }
                            // The downloaded company takes the local database's place, and the
                            // caches reload from it.
                            DatabaseHelper.getInstance().close();
                            // FileOutputStream truncates the existing database file before
                            // transferFrom copies the whole download into it from position 0. The
                            // helper was closed on the line above so no open connection is reading
                            // the file while it is replaced.
                            try (FileChannel src = new FileInputStream(localCompanyFile).getChannel();
                                 FileChannel dst = new FileOutputStream(getDatabasePath("vcredit.vyc")).getChannel()) {
                                dst.transferFrom(src, 0, src.size());
                            } finally {
                                // Runs even when the copy fails, so DatabaseHelper is reset and
                                // the app reinitialises from whatever ends up at the database
                                // path.
                                DatabaseHelper.resetInstance();
                                VCreditApp.initialize();
                            }
                        } catch (SocketException e) {
                            state.setEnabled(true);
                            Message msg = Message.obtain();
                            msg.obj = state;
                            try {
                                replyMessenger.send(msg);
                            } catch (RemoteException e1) {
                                CrashReporter.recordException(e1);
                            }
                        }
                    } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Log.v("CompanyDownloadService", "ON RESPONSE : COMPANY NOT FOUND");
                        // The body is closed unread on each non-200 branch, which releases the
                        // connection.
                        response.body().close();
                        sendUnauthorizedStatus();
                    } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                        Log.v("CompanyDownloadService", "ON RESPONSE : COMPANY NOT FOUND");
                        response.body().close();
                        sendNotFoundStatus();
                    } else {
                        Log.v("CompanyDownloadService", "ON RESPONSE : FAILED");
                        response.body().close();
                        sendFailedStatus();
                    }
                }
            });


        } catch (Exception e) {
            CrashReporter.recordException(e);
        }

    }

    /**
     * Not-found encoding: selected true and enabled false, the same flags a progress update uses
     * when the content length is unknown.
     */
    public void sendNotFoundStatus() {
        StateParcel dataToPass = new StateParcel();
        dataToPass.setIndex(0);
        dataToPass.setAmount(0);
        dataToPass.setSelected(true);
        dataToPass.setEnabled(false);
        Message msg = Message.obtain();
        msg.obj = dataToPass;
        try {
            replyMessenger.send(msg);
        } catch (RemoteException e) {
            CrashReporter.recordException(e);
        }
    }


    public interface ProgressListener {
        /**
         * done is true on the last call, when the wrapped source returns -1.
         */
        void onProgress(long bytesRead, long contentLength, boolean done);
    }

    // This implementation wraps a ResponseBody and delegates most of its methods.
    // It uses the source of the wrapped body to generate progress update.
    public class ProgressResponseBody extends ResponseBody {

        /**
         * Created once, on the first source() call. Later calls return the same buffered source,
         * so the running total keeps growing instead of starting again.
         */
        private okio.BufferedSource bufferedSource;
        private ResponseBody responseBody;
        private ProgressListener listener;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener listener) {
            this.responseBody = responseBody;
            this.listener = listener;
        }

        @Override
        public long contentLength() {
            // OkHttp gives -1 when the length is unknown, which sends the listener into its
            // contentLength <= 0 branch.
            return responseBody.contentLength();
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        // Wrap the original ResponseBody's source with our own forwarding source.
        @Override
        public okio.BufferedSource source() {
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source wrapSource(Source source) {

            return new ForwardingSource(source) {
                // One running total per wrapped source. Because source() caches its result, there
                // is one total per ProgressResponseBody.
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // Returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // For example, a 3000-byte body read as 2048 bytes, then 952, then -1 gives
                    // the calls (2048, 3000, false), (3000, 3000, false) and (3000, 3000, true).
                    listener.onProgress(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

}
