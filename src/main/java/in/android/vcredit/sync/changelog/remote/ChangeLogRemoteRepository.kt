/*
 * Declares the remote calls for OTP sign-in, change log upload and SMS sending. Each method
 * returns a Retrofit Call that has not run yet. The caller chooses whether to execute or enqueue
 * it, and then handles the typed response or the failure.
 */
package `in`.android.vcredit.sync.changelog.remote

import com.google.gson.JsonObject
import `in`.android.vcredit.SmsPojo.SmsResponse
import `in`.android.vcredit.SmsPojo.TxnSMSRequest
import `in`.android.vcredit.sync.changelog.remote.model.EmptyResponse
import `in`.android.vcredit.sync.changelog.remote.model.LoginResponse
import `in`.android.vcredit.sync.changelog.remote.model.SendSMSRequest
import `in`.android.vcredit.sync.changelog.remote.model.VerifyRequest
import okhttp3.ResponseBody
import retrofit2.Call

interface ChangeLogRemoteRepository {
    fun requestOtp(countryCode : String, phoneNumber : String): Call<Any>
    fun confirmOtp(verifyRequest: VerifyRequest, contentType: String): Call<LoginResponse>
    /**
     * Unlike confirmOtp, this method accepts a null contentType.
     */
    fun verifyOtp2(verifyRequest: VerifyRequest, contentType: String?): Call<LoginResponse>
    /**
     * Push and upgrade take the same parameters, and both return the raw ResponseBody for the
     * caller to read.
     */
    fun pushChangeLogToServer(changeLogRequest : JsonObject,
                              accessToken: String,
                              verifiedIdentity: String,
                              contentType: String) : Call<ResponseBody>
    fun upgradeChangeLogToServer(changeLogRequest: JsonObject,
                                 accessToken: String,
                                 verifiedIdentity: String,
                                 contentType: String) : Call<ResponseBody>
    fun sendSms(request: SendSMSRequest, contentType: String, accessToken : String, verifiedIdentity : String): Call<EmptyResponse>
    fun sendBulkPaymentReminder(request: SendSMSRequest, contentType: String, accessToken : String, verifiedIdentity : String): Call<EmptyResponse>
    /**
     * Takes an array whose elements may be null and returns an SmsResponse, while the other SMS
     * methods return EmptyResponse.
     */
    fun sendTxnSms(request: Array<TxnSMSRequest?>, contentType: String, accessToken : String, verifiedIdentity : String): Call<SmsResponse>
}
