/*
 * Implements ChangeLogRemoteRepository by passing each call's arguments unchanged and in the same
 * order to an ApiClient API object. It returns the resulting Retrofit Call without running it. The
 * two change log uploads go through getApiWithoutRetry(), and every OTP and SMS method goes
 * through getApi(). The companion supplies a shared instance built from ApiClient.getInstance().
 */
package `in`.android.vcredit.sync.changelog.remote

import android.content.Context
import com.google.gson.JsonObject
import `in`.android.vcredit.SmsPojo.SmsResponse
import `in`.android.vcredit.SmsPojo.TxnSMSRequest
import `in`.android.vcredit.core.util.SingletonHolder
import `in`.android.vcredit.sync.changelog.remote.model.EmptyResponse
import `in`.android.vcredit.sync.changelog.remote.model.LoginResponse
import `in`.android.vcredit.sync.changelog.remote.model.SendSMSRequest
import `in`.android.vcredit.sync.changelog.remote.model.VerifyRequest
import `in`.android.vcredit.sync.changelog.remote.retrofit.ApiClient
import okhttp3.ResponseBody
import retrofit2.Call

class ChangeLogRemoteRepositoryImpl(applicationContext: Context, private val changeLogRemoteService: ApiClient)
    : ChangeLogRemoteRepository {

    // Shared instance backed by the common API service
    companion object : SingletonHolder<ChangeLogRemoteRepository, Context>(
            { applicationContext ->
                ChangeLogRemoteRepositoryImpl(applicationContext, ApiClient.getInstance())
            }
    )

    override fun requestOtp(countryCode: String, phoneNumber: String): Call<Any> {
        // The endpoint method on the API object is named getOtp, not requestOtp.
        return changeLogRemoteService.getApi().getOtp(countryCode, phoneNumber)
    }

    override fun confirmOtp(verifyRequest: VerifyRequest, contentType: String)
            : Call<LoginResponse> {
         // Forwards to confirmationApi. Here contentType must be non-null, unlike in verifyOtp2.
         return changeLogRemoteService.getApi().confirmationApi(verifyRequest, contentType)
    }

    override fun pushChangeLogToServer(changeLogRequest : JsonObject,
                                       accessToken: String,
                                       verifiedIdentity: String,
                                       contentType: String) : Call<ResponseBody> {
        // getApiWithoutRetry() is called on every push instead of being cached, so each upload
        // uses whatever that method returns at call time.
        return changeLogRemoteService.getApiWithoutRetry()
                .pushChangeLogToServer(changeLogRequest, accessToken, verifiedIdentity, contentType)
    }

    override fun upgradeChangeLogToServer(changeLogRequest: JsonObject,
                                          accessToken: String,
                                          verifiedIdentity: String,
                                          contentType: String) : Call<ResponseBody> {
        // Takes the same route as the push above and differs only in the endpoint method it
        // invokes.
        return changeLogRemoteService.getApiWithoutRetry()
                .upgradeChangeLogToServer(changeLogRequest, accessToken, verifiedIdentity, contentType)
    }

    override fun verifyOtp2(verifyRequest: VerifyRequest, contentType: String?): Call<LoginResponse> {
        // Forwards to verifyOtp and passes a possibly null contentType through as it is.
        return changeLogRemoteService.getApi().verifyOtp(verifyRequest, contentType)
    }

    override fun sendSms(request: SendSMSRequest, contentType: String, accessToken : String,
                         verifiedIdentity : String): Call<EmptyResponse> {
        return changeLogRemoteService.getApi().sendSMS(request, contentType, accessToken, verifiedIdentity)
    }

    override fun sendTxnSms(request: Array<TxnSMSRequest?>, contentType: String, accessToken : String,
                            verifiedIdentity : String): Call<SmsResponse> {
        // The array is passed on as given, including any null entries.
        return changeLogRemoteService.getApi().sendTxnSMS(request, contentType, accessToken, verifiedIdentity)
    }

    override fun sendBulkPaymentReminder(request: SendSMSRequest, contentType: String, accessToken : String, verifiedIdentity : String): Call<EmptyResponse> {
        // Uses the same request type and headers as sendSms but calls sendBulkPaymentReminderSms
        // on the API.
        return changeLogRemoteService.getApi().sendBulkPaymentReminderSms(request, contentType, accessToken, verifiedIdentity)
    }
}
