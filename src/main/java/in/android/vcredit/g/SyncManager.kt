/*
 * Implements the repository by passing storage calls to a ChangeLogManager, network calls to a
 * ChangeLogRemoteRepository and scheduling calls to a ChangeLogScheduler, all given to the
 * constructor. Most methods are one-line forwards. The real logic sits on two paths. buildQuery
 * turns an SqlRequest into one SQL string, with an optional Base64 image payload, and stores it as
 * a QueriesEntity row. startChangeLogService reads a preference and the pending-row checks, then
 * schedules upload work, posts a progress event or posts a consent event.
 */
package `in`.android.vcredit.g

import android.content.Context
import android.os.Handler
import com.google.gson.JsonObject
import okhttp3.ResponseBody
import `in`.android.vcredit.SmsPojo.SmsResponse
import `in`.android.vcredit.SmsPojo.TxnSMSRequest
import `in`.android.vcredit.e.StateParcel
import `in`.android.vcredit.f.AppPreferences
import `in`.android.vcredit.sync.changelog.db.ChangeLogManager
import `in`.android.vcredit.sync.changelog.remote.ChangeLogRemoteRepository
import `in`.android.vcredit.core.changelog.scheduler.ChangeLogScheduler
import `in`.android.vcredit.g.d.SqlRequest
import `in`.android.vcredit.core.util.SingletonHolder
import `in`.android.vcredit.g.e.SqlBuilder
import `in`.android.vcredit.util.CrashReporter
import `in`.android.vcredit.sync.changelog.db.room.ChangeLogEntity
import `in`.android.vcredit.sync.changelog.db.room.QueriesEntity
import `in`.android.vcredit.sync.changelog.remote.model.EmptyResponse
import `in`.android.vcredit.sync.changelog.remote.model.LoginResponse
import `in`.android.vcredit.sync.changelog.remote.model.SendSMSRequest
import `in`.android.vcredit.sync.changelog.remote.model.VerifyRequest
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import retrofit2.Call

/**
 * Built by SyncManagerFactory, which supplies the three collaborators for a given Context.
 */
class SyncManager(
    application: Context,
    private val changeLogDatabaseManager: ChangeLogManager,
    private val changeLogRemoteManager: ChangeLogRemoteRepository,
    private val serviceManager: ChangeLogScheduler
) : ChangeLogRepository {

    /**
     * The companion extends SingletonHolder with SyncManagerFactory, so creating the shared
     * instance from a Context goes through that factory, and callers see it typed as
     * ChangeLogRepository.
     */
    companion object : SingletonHolder<ChangeLogRepository, Context>(SyncManagerFactory)

    override fun addChangeLog(changeLogEntity: ChangeLogEntity): Long {
        return changeLogDatabaseManager.addChangeLog(changeLogEntity)
    }

    override suspend fun getAllQueries(): List<QueriesEntity> {
        return changeLogDatabaseManager.getQueries()
    }

    override fun sendSms(
        request: SendSMSRequest,
        contentType: String,
        accessToken: String,
        verifiedIdentity: String
    ): Call<EmptyResponse> {
        // sendSms calls the remote sendBulkPaymentReminder, while resendSms further down calls the
        // remote sendSms.
        return changeLogRemoteManager.sendBulkPaymentReminder(
            request,
            contentType,
            accessToken,
            verifiedIdentity
        )
    }

    override fun verifyOtp(
        verifyRequest: VerifyRequest,
        contentType: String
    ): Call<LoginResponse> {
        // verifyOtp calls confirmOtp, whereas resendOtp calls verifyOtp2.
        return changeLogRemoteManager.confirmOtp(verifyRequest, contentType)
    }

    override fun requestOtp(countryCode: String, phoneNumber: String): Call<Any> {
        return changeLogRemoteManager.requestOtp(countryCode, phoneNumber)
    }

    override fun uploadSms(
        request: Array<TxnSMSRequest?>,
        contentType: String,
        accessToken: String,
        verifiedIdentity: String
    ): Call<SmsResponse> {
        return changeLogRemoteManager.sendTxnSms(request, contentType, accessToken, verifiedIdentity)
    }

    override fun enqueueSync(autoSyncModel: SqlRequest) {
        // Only builds and stores the query row. Uploading happens later, once
        // startChangeLogService schedules work.
        buildQuery(autoSyncModel)
    }

    /**
     * operationType selects it: 1 insert, 2 update, 3 delete, 4 raw SQL; any other value stores
     * a query row with an empty query.
     */
    fun buildQuery(autoSyncModel: SqlRequest) {
        // payload stays empty unless hasBlob is set on an insert or update, so delete and raw-SQL
        // rows never carry image data, even with hasBlob true.
        var payload = ""
        var query = ""
        if(autoSyncModel.operationType == 1){

            // overwrite is checked before cached, so a row with both set is written as
            // insert-or-replace.
            query = if (autoSyncModel.overwrite)
                SqlBuilder.buildInsertOrReplace(autoSyncModel.database, autoSyncModel.tableName, autoSyncModel.nullColumnHack, autoSyncModel.contentValues, autoSyncModel.syncable, autoSyncModel.hasBlob)
            else if (autoSyncModel.cached)
                // Only the last fallback, the plain insert, passes keyColumn and rowId to
                // SqlBuilder.
                SqlBuilder.buildInsertOrIgnore(autoSyncModel.database, autoSyncModel.tableName, autoSyncModel.nullColumnHack, autoSyncModel.contentValues, autoSyncModel.syncable, autoSyncModel.hasBlob)
            else
                SqlBuilder.buildInsertWithId(autoSyncModel.database, autoSyncModel.tableName, autoSyncModel.nullColumnHack, autoSyncModel.contentValues, autoSyncModel.syncable, autoSyncModel.hasBlob, autoSyncModel.keyColumn, autoSyncModel.rowId)
            // convert the image bytes to a text payload
            if(autoSyncModel.hasBlob) {
                // The image is always read from the image_bitmap entry, whatever the table. Base64
                // output is ASCII, so reading it as UTF-8 keeps the same characters, and 3 bytes
                // become 4 characters.
                val byteArray = autoSyncModel.contentValues.getAsByteArray("image_bitmap")
                val imageBitmap = org.apache.xmlbeans.impl.util.Base64.encode(byteArray)
                payload = String(imageBitmap, Charsets.UTF_8)
            }

        }
        else if(autoSyncModel.operationType == 2){

            // An update uses whereClause and whereArgs and ignores overwrite, cached, keyColumn
            // and rowId.
            query = SqlBuilder.buildUpdate(autoSyncModel.database, autoSyncModel.tableName, autoSyncModel.contentValues, autoSyncModel.whereClause, autoSyncModel.whereArgs)
            // convert the image bytes to a text payload
            if(autoSyncModel.hasBlob) {
                val byteArray = autoSyncModel.contentValues.getAsByteArray("image_bitmap")
                val imageBitmap = org.apache.xmlbeans.impl.util.Base64.encode(byteArray)
                payload = String(imageBitmap, Charsets.UTF_8)
            }
        }
        else if(autoSyncModel.operationType == 3){
            // A delete reads only the table and where arguments, never contentValues.
            query = SqlBuilder.buildDelete(autoSyncModel.database, autoSyncModel.tableName, autoSyncModel.whereClause, autoSyncModel.whereArgs)
        }
        else if(autoSyncModel.operationType == 4){
            // Raw SQL is stored exactly as given and does not go through SqlBuilder.
            query = autoSyncModel.statement
        }

        // Logs the built SQL text to CrashReporter before the row is saved.
        CrashReporter.logMessage("SyncManager : $query")

        // Schema-change rows keep their own version; all others get version 12. isImageQuery
        // mirrors hasBlob.
        val queriesEntity = QueriesEntity(queries = query,
            dbVersion = if (autoSyncModel.schemaChange) autoSyncModel.dbVersion else 12,
            isImageQuery = autoSyncModel.hasBlob,
            isUpgradeQuery = autoSyncModel.schemaChange,
            imageData = payload
        )
        // Saving is the final step, so an exception thrown earlier by SqlBuilder or the encoder
        // leaves no row behind.
        addQueries(queriesEntity)
    }

    /**
     * startChangeLogService calls this and hasPendingQueries inside runBlocking.
     */
    suspend fun hasPendingChanges(): Boolean {
        return changeLogDatabaseManager.isChangeLogPresent()
    }

    suspend fun hasPendingQueries(): Boolean {
        return changeLogDatabaseManager.isQueriesPresent()
    }

    /**
     * Posts one StateParcel to the default EventBus with count and index both 1, amount 100.0, and
     * the parcel locked and not enabled. Does nothing when show is false.
     */
    private fun postProgressEvent(show: Boolean) {
        if(show) {
            val stateParcel = StateParcel()
            stateParcel.count = 1
            stateParcel.index = 1
            stateParcel.amount = 100.0
            stateParcel.isEnabled = false
            stateParcel.isSelected = false
            stateParcel.isLocked = true
            EventBus.getDefault().post(stateParcel)
        }
    }

    override fun clearDatabase() {
        changeLogDatabaseManager.clearDatabase()
    }

    override fun setProgressHandler(handler: Handler, companyDownloadProgress: StateParcel) {
        // Passes the handler and parcel on to the scheduler's startCompanyDownload.
        serviceManager.startCompanyDownload(handler, companyDownloadProgress)
    }

    override fun setServiceRunning(show: Boolean) {
        // Posts the scheduler's consent event. startChangeLogService also takes this path while
        // the database file is not marked as uploaded.
        serviceManager.postConsentEvent(show)
    }

    override fun stopService() {
        // Cancels the upload work through the scheduler.
        serviceManager.cancelUploadService()
    }

    fun addQueries(queriesEntity: QueriesEntity) {
        changeLogDatabaseManager.addQueries(queriesEntity)
    }

    override fun deleteChangeLog(id: Long) {
        // Removes a change-log row. markSynced below removes a query row instead.
        changeLogDatabaseManager.removeChangeLog(id)
    }

    override suspend fun getChangeLogs(): List<ChangeLogEntity> {
        return changeLogDatabaseManager.getChangeLogs()
    }

    override fun markSynced(id: Long) {
        // Marking as synced means deleting the query row with this id, and the change-log table is
        // left alone.
        changeLogDatabaseManager.removeQuery(id)
    }

    override fun clearChangeLogs() {
        changeLogDatabaseManager.clearChangeLogs()
    }

    override fun clearQueries() {
        changeLogDatabaseManager.clearQueries()
    }

    override fun resendSms(
        request: SendSMSRequest,
        contentType: String,
        accessToken: String,
        verifiedIdentity: String
    ): Call<EmptyResponse> {
        return changeLogRemoteManager.sendSms(
            request,
            contentType,
            accessToken,
            verifiedIdentity
        )
    }

    override fun resendOtp(
        verifyRequest: VerifyRequest,
        contentType: String?
    ): Call<LoginResponse> {
        return changeLogRemoteManager.verifyOtp2(verifyRequest, contentType)
    }

    override fun startChangeLogService(clearChangeLog: Boolean) {
        // The preference defaults to false, so a missing key takes the else branch and only posts
        // the consent event.
        if (AppPreferences.getInstance().getBoolean("SP_DATABASE_FILE_UPLOADED",false)) {
            // runBlocking blocks the calling thread while the suspending checks run.
            runBlocking {
                // Pending queries are checked first, and change logs only if there are no queries,
                // but either case schedules the same work with clearChangeLog. For example, no
                // queries and two change logs leads to scheduling. With neither, the progress
                // event is posted only if clearChangeLog is true.
                if (hasPendingQueries()) {
                    serviceManager.scheduleChangeLogWork(clearChangeLog)
                } else if (hasPendingChanges()) {
                    serviceManager.scheduleChangeLogWork(clearChangeLog)
                } else
                    postProgressEvent(clearChangeLog)

            }
        }
        else
            setServiceRunning(clearChangeLog)
    }

    override fun pushChangeLogToServer(
        changeLogRequest: JsonObject,
        accessToken: String,
        verifiedIdentity: String,
        contentType: String
    ): Call<ResponseBody> {
        // Push and upgrade take the same arguments and differ only in which remote method they
        // call.
        return changeLogRemoteManager.pushChangeLogToServer(changeLogRequest, accessToken, verifiedIdentity, contentType)
    }

    override fun upgradeChangeLogToServer(
        changeLogRequest: JsonObject,
        accessToken: String,
        verifiedIdentity: String,
        contentType: String
    ): Call<ResponseBody> {
        return changeLogRemoteManager.upgradeChangeLogToServer(changeLogRequest, accessToken, verifiedIdentity, contentType)
    }
}
