/*
 * Declares the operations the change-log sync code needs: saving, reading and clearing change-log
 * and query rows, starting or stopping the scheduled upload work, and making the OTP, SMS and
 * change-log network calls. The network methods return retrofit Call objects that the caller still
 * has to execute. SyncManager in this package implements it and exposes the instance through its
 * companion.
 */
package `in`.android.vcredit.g

import android.os.Handler
import com.google.gson.JsonObject
import okhttp3.ResponseBody
import `in`.android.vcredit.SmsPojo.SmsResponse
import `in`.android.vcredit.SmsPojo.TxnSMSRequest
import `in`.android.vcredit.e.StateParcel
import `in`.android.vcredit.g.d.SqlRequest
import `in`.android.vcredit.sync.changelog.db.room.ChangeLogEntity
import `in`.android.vcredit.sync.changelog.db.room.QueriesEntity
import `in`.android.vcredit.sync.changelog.remote.model.EmptyResponse
import `in`.android.vcredit.sync.changelog.remote.model.LoginResponse
import `in`.android.vcredit.sync.changelog.remote.model.SendSMSRequest
import `in`.android.vcredit.sync.changelog.remote.model.VerifyRequest
import retrofit2.Call

interface ChangeLogRepository {
    fun addChangeLog(changeLogEntity: ChangeLogEntity): Long

    /**
     * SyncManager turns the request into one SQL string and saves it as a query row, and does not
     * schedule or send anything here.
     */
    fun enqueueSync(autoSyncModel: SqlRequest)

    fun startChangeLogService(clearChangeLog: Boolean)

    fun deleteChangeLog(id: Long)

    /**
     * In SyncManager this deletes the query row with this id, not a change-log row.
     */
    fun markSynced(id: Long)

    fun clearChangeLogs()

    fun clearQueries()

    fun clearDatabase()

    fun setProgressHandler(handler: Handler, companyDownloadProgress: StateParcel)

    fun setServiceRunning(show:Boolean)

    fun verifyOtp(verifyRequest: VerifyRequest, contentType: String): Call<LoginResponse>

    /**
     * Unlike verifyOtp, contentType may be null here.
     */
    fun resendOtp(verifyRequest: VerifyRequest, contentType: String?): Call<LoginResponse>

    fun sendSms(request: SendSMSRequest, contentType: String, accessToken: String, verifiedIdentity: String): Call<EmptyResponse>

    fun resendSms(request: SendSMSRequest, contentType: String, accessToken: String, verifiedIdentity: String): Call<EmptyResponse>

    fun uploadSms(request: Array<TxnSMSRequest?>, contentType: String, accessToken: String, verifiedIdentity: String): Call<SmsResponse>

    fun requestOtp(countryCode: String, phoneNumber: String): Call<Any>

    /**
     * These reads suspend, so callers need a coroutine or runBlocking to use them.
     */
    suspend fun getChangeLogs(): List<ChangeLogEntity>

    suspend fun getAllQueries(): List<QueriesEntity>

    fun pushChangeLogToServer(changeLogRequest: JsonObject, accessToken: String, verifiedIdentity: String, contentType: String): Call<ResponseBody>

    fun upgradeChangeLogToServer(changeLogRequest: JsonObject, accessToken: String, verifiedIdentity: String, contentType: String): Call<ResponseBody>

    fun stopService()
}
