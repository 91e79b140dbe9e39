/*
 * Declares the Retrofit service contract: endpoint paths under ApiClient.BASE_URL, header names,
 * and POST methods for OTP login, changelog push and upgrade, transaction SMS and reminder SMS.
 * Each method returns a Call that the caller must execute or enqueue, and the token and identity
 * headers are passed as arguments on every call. Some constants are not bound to any method here.
 * They are read by code that builds OkHttp requests by hand: CompanyUploadJob uses
 * UPLOAD_DB_API_END_POINT and the header names, and CompanyDownloadService spells out the same
 * path as DOWNLOAD_DB_API_END_POINT.
 */
package in.android.vcredit.sync.changelog.remote.retrofit;

import androidx.annotation.Keep;

import okhttp3.ResponseBody;

import in.android.vcredit.SmsPojo.SmsResponse;
import in.android.vcredit.SmsPojo.TxnSMSRequest;
import in.android.vcredit.sync.changelog.remote.model.EmptyResponse;
import in.android.vcredit.sync.changelog.remote.model.LoginResponse;
import in.android.vcredit.sync.changelog.remote.model.SendSMSRequest;
import in.android.vcredit.sync.changelog.remote.model.VerifyRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

@Keep
public interface ApiInterface {

    //SYNC
    String TXN_SMS_API_END_POINT = "api/ns/sms/vcredit/party/transaction";
    /**
     * Paths with no leading slash resolve under BASE_URL, which ends in a slash, so this one
     * becomes BASE_URL followed by "api/v-credit/verify".
     */
    String VERIFY_API_END_POINT = "api/v-credit/verify";
    String CONFIRMATION_API_END_POINT = "api/v-credit/verify-confirm";
    String SEND_OTP_API_END_POINT = "api/v-credit/send/otp";
    String PUSH_CHANGELOG_API_END_POINT = "api/v-credit/v2/sync/changelog";
    String UPGRADE_CHANGELOG_API_END_POINT = "api/v-credit/sync/upgrade";
    String DOWNLOAD_DB_API_END_POINT = "api/v-credit/sync/download";
    String UPLOAD_DB_API_END_POINT = "api/v-credit/v2/sync/file";

    //REMINDER
    String REMINDER_SMS_API_END_POINT = "api/v-credit/v2/party-reminder/sms";
    /**
     * Same body and header types as the v2 single reminder; the two differ only in path and
     * version.
     */
    String REMINDER_BULK_PARTY_REMINDER_API_END_POINT = "api/v-credit/v3/party-reminder/sms";

    //FEEDBACK
    String FEEDBACK_URL = "/v-credit/feedback";

    //DAILY APP LAUNCH TRIGGER
    String DAILY_APP_LAUNCH_TRIGGER_API = "api/v-credit/update-user-activity";

    /**
     * Header names shared by the annotations below and by requests built by hand with OkHttp, so a
     * rename here changes both kinds of request.
     */
    String X_VCREDIT_TOKEN = "X-VCREDIT-TOKEN";
    String X_VCREDIT_RATING = "X-VCREDIT-RATING";
    String X_VCREDIT_IDENTITY = "X-VCREDIT-IDENTITY";
    String CONTENT_TYPE = "Content-Type";


    /**
     * The Gson converter turns the VerifyRequest into JSON; the content type arrives as a per-call
     * argument rather than being fixed in the annotation.
     */
    @POST(VERIFY_API_END_POINT)
    Call<LoginResponse> verifyOtp(@Body VerifyRequest request, @Header(CONTENT_TYPE) String contentType);

    @POST(CONFIRMATION_API_END_POINT)
    Call<LoginResponse> confirmationApi(@Body VerifyRequest request, @Header(CONTENT_TYPE) String contentType);

    /**
     * The country code and mobile number go as query parameters on a POST with no body. With
     * Object as the target type, Gson returns a generic tree of maps, lists, strings and numbers.
     */
    @POST(SEND_OTP_API_END_POINT)
    Call<Object> getOtp(@Query("country_code") String countryCode, @Query("mobile") String mobile);

    /**
     * Takes a raw Gson JsonObject and returns the body unparsed; the caller has to read or close
     * the ResponseBody to release the connection.
     */
    @POST(PUSH_CHANGELOG_API_END_POINT)
    Call<ResponseBody> pushChangeLogToServer(
            @Body com.google.gson.JsonObject body,
            @Header(X_VCREDIT_TOKEN) String authorization,
            @Header(X_VCREDIT_IDENTITY) String identityId,
            @Header(CONTENT_TYPE) String contentType);

    @POST(UPGRADE_CHANGELOG_API_END_POINT)
    Call<ResponseBody> upgradeChangeLogToServer(
            @Body com.google.gson.JsonObject body,
            @Header(X_VCREDIT_TOKEN) String authorization,
            @Header(X_VCREDIT_IDENTITY) String identityId,
            @Header(CONTENT_TYPE) String contentType);


    /**
     * Gson writes the array as a JSON array. Here Content-Type is the first header argument,
     * unlike the changelog methods, and arguments bind by position, so callers must follow each
     * method's own order.
     */
    @POST(TXN_SMS_API_END_POINT)
    Call<SmsResponse> sendTxnSMS(
            @Body TxnSMSRequest[] request,
            @Header(CONTENT_TYPE) String contentType,
            @Header(X_VCREDIT_TOKEN) String authorization,
            @Header(X_VCREDIT_IDENTITY) String identityId
    );

    /**
     * Single reminder on the v2 path; the bulk variant below takes the same SendSMSRequest on the
     * v3 path.
     */
    @POST(REMINDER_SMS_API_END_POINT)
    Call<EmptyResponse> sendSMS(
            @Body SendSMSRequest request,
            @Header(CONTENT_TYPE) String contentType,
            @Header(X_VCREDIT_TOKEN) String authorization,
            @Header(X_VCREDIT_IDENTITY) String identityId
    );

    @POST(REMINDER_BULK_PARTY_REMINDER_API_END_POINT)
    Call<EmptyResponse> sendBulkPaymentReminderSms(
            @Body SendSMSRequest request,
            @Header(CONTENT_TYPE) String contentType,
            @Header(X_VCREDIT_TOKEN) String authorization,
            @Header(X_VCREDIT_IDENTITY) String identityId
    );
}
