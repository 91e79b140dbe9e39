/*
 * Sends transaction messages either by opening the phone's SMS app with a prefilled intent or by
 * posting them to a backend through Retrofit calls on the sync repository. The network paths run
 * their checks, enqueue the call and return at once, so their SmsResult only says whether the
 * request was queued. The server outcome arrives later through toasts, CrashReporter entries and
 * an optional SmsCallback. Each network call carries the access token and the company's verified
 * contact, and the list and resend paths also post a 401 reply to the EventBus.
 */
package in.android.vcredit.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;
import android.widget.Toast;

import in.android.vcredit.R;
import in.android.vcredit.SmsPojo.SmsLimits;
import in.android.vcredit.SmsPojo.SmsResponse;
import in.android.vcredit.SmsPojo.TxnDetails;
import in.android.vcredit.SmsPojo.TxnSMSRequest;
import in.android.vcredit.VCreditApp;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.g.ChangeLogRepository;
import in.android.vcredit.g.SyncManager;
import in.android.vcredit.sync.changelog.remote.model.EmptyResponse;
import in.android.vcredit.sync.changelog.remote.model.SendSMSRequest;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SmsSender {

    /**
     * Does nothing when no callback was given, as on the single-message network path.
     */
    private static void notifyCallback(SmsCallback callback, SmsResult result, EmptyResponse response) {
        if (callback != null) {
            callback.onResult(result, response);
        }
    }

    /**
     * Uses the application context, so no Activity is needed to show the message.
     */
    private static void toast(String msg) {
        Toast.makeText(VCreditApp.getAppContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The intent path reports SUCCESS once the SMS app launch is attempted, even if the launch
     * fails and is caught inside sendSms. The network path wraps the one message in a list and
     * hands it to resendBulkSms with no callback, skipping the country check that the list
     * overload makes.
     */
    public static SmsResult sendSms(Activity act, SendSMSRequest.MessageModel message, boolean fromIntent, boolean showToast) {
        if (fromIntent) {
            sendViaIntent(act, message, showToast);
            return SmsResult.SUCCESS;
        } else {
            List<SendSMSRequest.MessageModel> sendSMSList = new ArrayList<>();
            sendSMSList.add(message);

            return resendBulkSms(sendSMSList, showToast, false, null);
        }
    }

    /**
     * Posts one message as a TxnSMSRequest array to the upload endpoint; the reply and any failure
     * are only logged, with no toast or callback.
     */
    public static void sendMessage(SendSMSRequest.MessageModel sms) {
        TxnSMSRequest[] requests = new TxnSMSRequest[1];
        requests[0] = buildTxnSmsRequest(sms);

        // The SyncManager instance must be a ChangeLogRepository, or this cast throws
        // ClassCastException.
        Call<SmsResponse> smsCall = ((ChangeLogRepository) SyncManager.Companion.getInstance(VCreditApp.getAppContext()))
                .uploadSms(requests, "application/json", AppPreferences.getInstance().getAccessToken(), SettingsCache.getInstance().getCompanyVerifiedContact());

        smsCall.enqueue(new Callback<SmsResponse>() {
            @Override
            public void onResponse(Call<SmsResponse> call, Response<SmsResponse> response) {
                Log.d("TAG", "onResponse: " + response.code());
            }

            @Override
            public void onFailure(Call<SmsResponse> call, Throwable t) {
                Log.d("TAG", "onFailure: ");
            }
        });
    }

    /**
     * Checks run in order: a non-India company gets the unsupported-country result, with a toast
     * if asked, before the list is examined; a null or empty list returns
     * ERROR_NO_VALID_SMS_IN_LIST without a toast. Otherwise the call is queued and SUCCESS is
     * returned before any reply.
     */
    public static SmsResult sendSms(List<SendSMSRequest.MessageModel> sendSMSList, boolean showToast, final SmsCallback callback) {
        final SettingsCache settingsCache = SettingsCache.getInstance();

        if (!settingsCache.isIndiaCountry()) {
            if (showToast) toast(SmsResult.ERROR_BULK_SMS_FEATURE_NOT_SUPPORTED_IN_CURR_COUNTRY.getMessage());
            return SmsResult.ERROR_BULK_SMS_FEATURE_NOT_SUPPORTED_IN_CURR_COUNTRY;
        }

        SmsResult smsResult = SmsResult.SUCCESS;
        if (sendSMSList == null || sendSMSList.isEmpty()) {
            return SmsResult.ERROR_NO_VALID_SMS_IN_LIST;
        }

        SendSMSRequest sendSMSRequest = new SendSMSRequest(sendSMSList);

        Call<EmptyResponse> smsCall = ((ChangeLogRepository) SyncManager.Companion.getInstance(VCreditApp.getAppContext()))
                .sendSms(sendSMSRequest, "application/json", AppPreferences.getInstance().getAccessToken(), SettingsCache.getInstance().getCompanyVerifiedContact());

        smsCall.enqueue(new Callback<EmptyResponse>() {
            @Override
            public void onResponse(Call<EmptyResponse> call, Response<EmptyResponse> response) {
                // Only 200 counts as success; Retrofit leaves body() null for non-2xx replies, so
                // the non-null-body branch below is reached only by other 2xx codes such as 201.
                if (response.code() == HttpsURLConnection.HTTP_OK) {
                    if (showToast) {
                        toast(StringResources.getString(R.string.sms_sent_successfully));
                    }
                    notifyCallback(callback, SmsResult.SUCCESS, response.body());
                } else if (response.code() == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    // The boxed 401 is broadcast so EventBus subscribers elsewhere can react to
                    // the unauthorised reply; the callback gets no body.
                    EventBus.getDefault().post(HttpsURLConnection.HTTP_UNAUTHORIZED);
                    if (showToast) {
                        toast(SmsResult.ERROR_UNAUTHORISED_ACCESS.getMessage());
                    }
                    notifyCallback(callback, SmsResult.ERROR_UNAUTHORISED_ACCESS, null);
                } else {
                    // With no parsed body the error body text is logged instead; string() reads
                    // that stream once, and an IOException while reading is logged in its place.
                    if (response.body() == null) {
                        if (response.errorBody() == null) {
                            CrashReporter.recordException(new Exception("Error sending message - empty response body and error body"));
                        } else {
                            try {
                                CrashReporter.recordException(new Exception("Response error " + response.errorBody().string()));
                            } catch (IOException e) {
                                CrashReporter.recordException(new Exception("Error sending message while getting error response"));
                            }
                        }

                        if (showToast) toast(SmsResult.ERROR_SMS_GENERIC.getMessage());
                        // The user sees the generic message while the callback receives
                        // ERROR_NULL_OR_EMPTY_RESPONSE.
                        notifyCallback(callback, SmsResult.ERROR_NULL_OR_EMPTY_RESPONSE, null);
                    } else {
                        if (showToast) toast(SmsResult.ERROR_SMS_GENERIC.getMessage());
                        notifyCallback(callback, SmsResult.ERROR_SMS_GENERIC, response.body());
                    }
                }
            }

            // Transport failures reach callback.onFailure rather than onResult. The
            // network-versus-generic choice only affects the toast, and other Exceptions are
            // recorded to CrashReporter only when showToast is true; throwables that are not
            // Exceptions are never recorded.
            @Override
            public void onFailure(Call<EmptyResponse> call, Throwable t) {
                if (showToast) {
                    SmsResult message;

                    if (t instanceof UnknownHostException || t instanceof SocketTimeoutException) {
                        message = SmsResult.ERROR_NETWORK_CONN_UNAVAILABLE;
                    } else {
                        message = SmsResult.ERROR_SMS_GENERIC;

                        if (t instanceof Exception) {
                            CrashReporter.recordException((Exception) t);
                        }
                    }

                    toast(message.getMessage());
                }

                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });

        // Always SUCCESS here, since the outcome isn't known until the enqueued callback runs.
        return smsResult;
    }

    private static void sendViaIntent(Activity activity, SendSMSRequest.MessageModel message, boolean showToast) {
        sendSms(activity, message.getPhoneNumber(), message.getMessage(), showToast);
    }

    /**
     * A null number becomes "", giving an smsto: URI with no recipient. On API 19 and above the
     * intent is pinned to the default SMS package when one is set. Below 19 the mms-sms
     * ACTION_VIEW intent is tried and, if no activity handles it, a chooser.
     */
    public static void sendSms(Activity activity, String phoneNo, String msg, boolean showToast) {
        try {
            if (phoneNo == null) phoneNo = "";
            if (Build.VERSION.SDK_INT >= 19) {
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(activity);
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNo));
                sendIntent.putExtra("sms_body", msg);

                // Without a default package the system resolves the SENDTO intent itself.
                if (defaultSmsPackageName != null) {
                    sendIntent.setPackage(defaultSmsPackageName);
                }
                activity.startActivity(sendIntent);
            } else {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.putExtra("address", phoneNo);
                sendIntent.putExtra("sms_body", msg);

                try {
                    activity.startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                    try {
                        activity.startActivity(Intent.createChooser(sendIntent, "Sent via: "));
                    } catch (Exception e2) {
                        CrashReporter.recordException(e2);

                        if (showToast) toast(StringResources.getString(R.string.ERROR_SMS_GENERIC));
                    }
                }
            }
        } catch (Exception e) {
            // This outer catch also takes an ActivityNotFoundException from the API 19+ launch,
            // logging it and toasting the generic error if asked.
            CrashReporter.recordException(e);

            if (showToast) toast(StringResources.getString(R.string.ERROR_SMS_GENERIC));
        }
    }

    /**
     * Uses the same reply handling as the list overload of sendSms, but against the resend
     * endpoint and with no country check; a null or empty list returns ERROR_NO_VALID_SMS_IN_LIST
     * before anything is queued.
     */
    private static SmsResult resendBulkSms(List<SendSMSRequest.MessageModel> sendSMSList, boolean showToast, boolean checkBulk, final SmsCallback callback) {
        SmsResult smsResult = SmsResult.SUCCESS;
        if (sendSMSList == null || sendSMSList.isEmpty()) {
            return SmsResult.ERROR_NO_VALID_SMS_IN_LIST;
        }

        SendSMSRequest sendSMSRequest = new SendSMSRequest(sendSMSList);

        Call<EmptyResponse> smsCall = ((ChangeLogRepository) SyncManager.Companion.getInstance(VCreditApp.getAppContext()))
                .resendSms(sendSMSRequest, "application/json", AppPreferences.getInstance().getAccessToken(), SettingsCache.getInstance().getCompanyVerifiedContact());

        smsCall.enqueue(new Callback<EmptyResponse>() {
            @Override
            public void onResponse(Call<EmptyResponse> call, Response<EmptyResponse> response) {
                // Reply handling mirrors the list sendSms: 200 succeeds, 401 is broadcast on the
                // EventBus, and other codes split on whether a body was parsed.
                if (response.code() == HttpsURLConnection.HTTP_OK) {
                    if (showToast) {
                        toast(StringResources.getString(R.string.sms_sent_successfully));
                    }
                    notifyCallback(callback, SmsResult.SUCCESS, response.body());
                } else if (response.code() == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    EventBus.getDefault().post(HttpsURLConnection.HTTP_UNAUTHORIZED);
                    if (showToast) {
                        toast(SmsResult.ERROR_UNAUTHORISED_ACCESS.getMessage());
                    }
                    notifyCallback(callback, SmsResult.ERROR_UNAUTHORISED_ACCESS, null);
                } else {
                    if (response.body() == null) {
                        if (response.errorBody() == null) {
                            CrashReporter.recordException(new Exception("Error sending message - empty response body and error body"));
                        } else {
                            try {
                                CrashReporter.recordException(new Exception("Response error " + response.errorBody().string()));
                            } catch (IOException e) {
                                CrashReporter.recordException(new Exception("Error sending message while getting error response"));
                            }
                        }

                        if (showToast) toast(SmsResult.ERROR_SMS_GENERIC.getMessage());
                        notifyCallback(callback, SmsResult.ERROR_NULL_OR_EMPTY_RESPONSE, null);
                    } else {
                        if (showToast) toast(SmsResult.ERROR_SMS_GENERIC.getMessage());
                        notifyCallback(callback, SmsResult.ERROR_SMS_GENERIC, response.body());
                    }
                }
            }

            @Override
            public void onFailure(Call<EmptyResponse> call, Throwable t) {
                if (showToast) {
                    SmsResult message;

                    if (t instanceof UnknownHostException || t instanceof SocketTimeoutException) {
                        message = SmsResult.ERROR_NETWORK_CONN_UNAVAILABLE;
                    } else {
                        message = SmsResult.ERROR_SMS_GENERIC;

                        if (t instanceof Exception) {
                            CrashReporter.recordException((Exception) t);
                        }
                    }

                    toast(message.getMessage());
                }

                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });

        return smsResult;
    }

    /**
     * Maps one MessageModel onto the upload request, sending empty string fields as null rather
     * than "". The company email, name and mobile, the phone number, party name and balance must
     * be non-null because isEmpty is called on them directly. getTxnDetailsList must hold at least
     * one element.
     */
    public static TxnSMSRequest buildTxnSmsRequest(final SendSMSRequest.MessageModel msgModel) {
        TxnSMSRequest txnSMSRequest = new TxnSMSRequest();
        TxnDetails txnDetails;
        // A null identifier leaves the field unset, while an empty one is set to null explicitly;
        // the device id below follows the same rule.
        String clevertapId = VCreditApp.getInstance().getClevertap().getCleverTapAttributionIdentifier();

        if (clevertapId != null) {
            txnSMSRequest.setClevertapId(clevertapId.isEmpty() ? null : clevertapId);
        }
        String deviceId = DeviceUtils.getDeviceId2();
        if (deviceId != null) {
            txnSMSRequest.setDeviceId(deviceId.isEmpty() ? null : deviceId);
        }

        final SettingsCache settingsCache = SettingsCache.getInstance();
        txnSMSRequest.setFirmEmail(settingsCache.getCompanyEmail().isEmpty() ? null : settingsCache.getCompanyEmail());
        txnSMSRequest.setFirmName(settingsCache.getCompanyName().isEmpty() ? null : settingsCache.getCompanyName());
        txnSMSRequest.setFirmPhone(settingsCache.getCompanyMobile().isEmpty() ? null : settingsCache.getCompanyMobile());
        txnSMSRequest.setLanguage(PermissionPrefs.getInstance().getAppLocale());
        txnSMSRequest.setFooter(null);
        txnSMSRequest.setDeviceType(3);
        txnSMSRequest.setMessageType(SmsLimits.LIMIT);
        txnSMSRequest.setLicensedUser(true);
        txnSMSRequest.setVerifiedContact(msgModel.getPhoneNumber().isEmpty() ? null : msgModel.getPhoneNumber());

        txnDetails = new TxnDetails();
        // Only the first transaction detail supplies the amount; a null first element leaves the
        // total unset.
        if (msgModel.getTxnDetailsList().get(0) != null) {
            txnDetails.setTxnTotalAmount(msgModel.getTxnDetailsList().get(0).getAmount().isEmpty() ? null : msgModel.getTxnDetailsList().get(0).getAmount());
        }
        txnDetails.setPartyName(msgModel.getPartyName().isEmpty() ? null : msgModel.getPartyName());
        // The one transaction date fills the payment due date, due date and transaction date
        // alike.
        txnDetails.setPaymentDueDate(msgModel.getTxnDate());
        txnDetails.setTxnType(msgModel.getTxnType());
        txnDetails.setTxnDueDate(msgModel.getTxnDate());
        txnDetails.setTxnDate(msgModel.getTxnDate());
        txnDetails.setPartyCurrentBalance(msgModel.getPartyBalance().isEmpty() ? null : msgModel.getPartyBalance());
        txnDetails.setItemDetails(null);
        txnSMSRequest.setTxnDetails(txnDetails);

        return txnSMSRequest;
    }

    /**
     * Each result maps to a string resource shown in toasts; FAILED and ERROR_SMS_GENERIC share
     * the same text.
     */
    public enum SmsResult {
        SUCCESS(R.string.SUCCESS),
        FAILED(R.string.ERROR_SMS_GENERIC),
        ERROR_SMS_GENERIC(R.string.ERROR_SMS_GENERIC),
        ERROR_SMS_LIST_EMPTY(R.string.ERROR_SMS_LIST_EMPTY),
        ERROR_SMS_NOT_SENT(R.string.ERROR_SMS_MESSAGE_NOT_SENT),
        ERROR_SAVING_SMS_TO_DB(R.string.ERROR_SMS_MESSAGEE_NOT_SAVED_TO_DB),
        ERROR_NETWORK_CONN_UNAVAILABLE(R.string.ERROR_SMS_NETWORK_CONN_UNAVAILABLE),
        ERROR_NO_VALID_SMS_IN_LIST(R.string.ERROR_SMS_NO_VALID_SMS_IN_LIST),
        ERROR_NULL_OR_EMPTY_RESPONSE(R.string.ERROR_SMS_NULL_OR_EMPTY_RESPONSE),
        ERROR_EMPTY_PHONE_NUMBERS(R.string.ERROR_SMS_EMPTY_PHONE_NUMBERS),
        ERROR_EMPTY_MESSAGE_BODY(R.string.ERROR_SMS_EMPTY_MESSAGE_BODY),
        ERROR_NO_SELECTED_SMS_TO_RESEND(R.string.ERROR_SMS_NO_SELECTED_SMS_TO_RESEND),

        ERROR_BULK_SMS_FEATURE_NOT_SUPPORTED_IN_CURR_COUNTRY(R.string.ERROR_SMS_BULK_FEATURE_NOT_SUPPORTED_IN_CUURENT_COUNTRY),

        ERROR_UNAUTHORISED_ACCESS(R.string.ERROR_AUTO_SYNC_UNAUTHORISED_ACCESS);

        private int messageResId;

        SmsResult(int messageResId) {
            this.messageResId = messageResId;
        }

        public String getMessage() {
            return getMessage(new String[0]);
        }

        /**
         * Fills the resource's format arguments from params; any failure while resolving gives ""
         * instead of an exception.
         */
        public String getMessage(String... params) {
            try {
                return StringResources.getFormattedString(messageResId, params);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * For each network request on the list and resend paths one method is called: onResult for any
     * HTTP reply, including 401 and other errors, and onFailure when no reply arrives.
     */
    public interface SmsCallback {
        void onResult(SmsResult result, EmptyResponse response);
        void onFailure(Throwable t);
    }
}
