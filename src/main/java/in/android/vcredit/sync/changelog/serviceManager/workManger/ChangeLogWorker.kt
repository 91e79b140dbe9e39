/*
 * Runs as a WorkManager coroutine job that uploads locally recorded database queries to a server.
 * doWork first calls buildChangeLogRequests, which packs pending query rows into stored change-log
 * rows through sendChangeLogBatch. It then reads those change logs back and posts each one with a
 * blocking Retrofit call, deleting it on a success reply. The server reply decides whether the
 * loop continues, stops after clearing local sync data, or stops for reauthorization. Progress and
 * state go out through EventBus as StateParcel objects, but only when the consent input flag is
 * true.
 */
package `in`.android.vcredit.sync.changelog.serviceManager.workManger

import android.content.Context
import android.text.TextUtils
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import `in`.android.vcredit.b.SettingsCache
import `in`.android.vcredit.db.model.Setting
import `in`.android.vcredit.e.StateParcel
import `in`.android.vcredit.f.AppPreferences
import `in`.android.vcredit.g.ChangeLogRepository
import `in`.android.vcredit.g.SyncManager
import `in`.android.vcredit.util.CrashReporter
import `in`.android.vcredit.sync.changelog.db.room.ChangeLogEntity
import `in`.android.vcredit.sync.changelog.db.room.QueriesEntity
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import retrofit2.Call
import java.net.HttpURLConnection
import java.util.Calendar

/**
 * Keeps no fields besides appContext; the change-log store comes from SyncManager.getInstance and
 * settings from the AppPreferences and SettingsCache singletons.
 */
class ChangeLogWorker(private val appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    /**
     * Every return statement reports Result.success. An exception from buildChangeLogRequests or
     * getChangeLogs happens outside the try block and leaves doWork directly.
     */
    override suspend fun doWork(): Result {
        // A missing key defaults to false, which turns off every StateParcel post below but not
        // the timestamp or 401 posts.
        val isUserConsent = inputData.getBoolean("_extra_is_user_consent", false)

        val repository = SyncManager.getInstance(appContext)
        var isRedirectVisible = false
        var progress = 0.0

        // Runs before getChangeLogs so that queries recorded since the last run are packed into
        // change logs and sent in this same pass.
        buildChangeLogRequests(repository)

        var changeLogs = repository.getChangeLogs()
        // Fixed before the loop and used as the progress divisor, so with 4 change logs the third
        // success posts 75.0. An empty list skips the loop, so the divisor is never zero.
        val totalsignups = changeLogs.size
        var processed = 0

        for (item in changeLogs) {
            try {
                if (isRedirectVisible) {
                    postSyncFinished(isUserConsent)
                    return Result.success()
                }
                val changeLog = JsonObject()
                // changeLog holds a JSON array of strings, each one a serialized query object. A
                // malformed value throws and ends the run in the catch block.
                val array = Gson()
                    .fromJson(item.changeLog, JsonArray::class.java)
                changeLog.add("queries", array)
                changeLog.addProperty(
                    "db_version",
                    12
                )


                // The body carries company_global_id, db_version, last_change_log_number set to
                // the row id, epoch set to the row's creation time in milliseconds, and changeLog
                // nesting the queries.
                val params = JsonObject()
                params.addProperty(
                    "company_global_id",
                    AppPreferences.getInstance().getString("sp_company_id")
                )
                params.addProperty("db_version", 12)
                params.addProperty("last_change_log_number", item.id)
                params.addProperty("epoch", item.timeStamp)
                params.add("changeLog", changeLog)

                val isChangeLogUpgrade = item.isUpgradeChangeLog
                val response: Call<ResponseBody>
                val accessToken = AppPreferences.getInstance().accessToken
                val contact: String = SettingsCache.getInstance().companyVerifiedContact
                // Upgrade change logs go to a separate endpoint, and both endpoints take the same
                // body, token, contact and content type.
                response = if (!isChangeLogUpgrade) {
                    repository.pushChangeLogToServer(
                        params, accessToken, contact, "application/json"
                    )
                } else {
                    repository.upgradeChangeLogToServer(
                        params, accessToken, contact, "application/json"
                    )
                }

                // execute blocks until the reply arrives, and network errors throw into the catch
                // block.
                val executedResponse = response.execute()
                when {
                    executedResponse.isSuccessful -> {

                        // Other 2xx codes such as 201 fall through without deleting, so the change
                        // log is sent again on a later run.
                        if (executedResponse.code() == HttpURLConnection.HTTP_OK && executedResponse.body() != null) {

                            // The body stream can be read only once, so the string is kept for
                            // both logging and parsing.
                            val responseString = executedResponse.body()?.string() ?: ""
                            CrashReporter.logMessage(responseString)
                            // An empty or whitespace-only reply moves on to the next change log
                            // and keeps this one stored.
                            if (TextUtils.isEmpty(responseString)
                                || responseString.trim { it <= ' ' }.isEmpty()
                            ) continue

                            val jsonObject = JSONObject(responseString)
                            if (!jsonObject.has("status")) continue

                            val status = jsonObject.getString("status")

                            if (status.equals("success", ignoreCase = true)) {

                                val setting = Setting()
                                val currentTime = Setting.getCurrentDate()
                                setting.setKey("VCREDIT_LAST_BACKUP_TIME")
                                setting.save(currentTime, true)
                                EventBus.getDefault().post(currentTime)

                                // The row is deleted only after a success reply, so an interrupted
                                // run resends the same change log next time.
                                repository.deleteChangeLog(item.id)

                                AppPreferences.getInstance().setUnsyncedTransactions(0)


                                isRedirectVisible = false
                                ++processed
                                progress = 100.0 * processed / totalsignups
                                postProgress(isUserConsent, progress)

                            } else if (status.equals("failure", ignoreCase = true)) {

                                if (jsonObject.has("message")) {
                                    val message = jsonObject.getString("message")
                                    val syncError = Exception(message)
                                    CrashReporter.recordException(syncError)
                                }

                                // A failure reply discards all pending queries and change logs,
                                // clears the uploaded flag and marks the service stopped before
                                // ending the run.
                                SyncManager.getInstance(appContext).clearQueries()
                                SyncManager.getInstance(appContext).clearChangeLogs()
                                AppPreferences.getInstance()
                                    .setBoolean(
                                        "SP_DATABASE_FILE_UPLOADED",
                                        false
                                    )
                                SyncManager.getInstance(appContext).setServiceRunning(false)

                                postSyncFinished(isUserConsent)
                                isRedirectVisible = true
                                return Result.success()

                            } else if (jsonObject.has("authorized")) {
                                // Reached only when status is neither success nor failure. A true
                                // value or a missing key moves on to the next change log, and a
                                // non-boolean value throws.
                                val authorized = jsonObject.getBoolean("authorized")
                                if (!authorized) {
                                    EventBus.getDefault().post(HttpURLConnection.HTTP_UNAUTHORIZED)
                                    postSyncStart(isUserConsent)
                                    isRedirectVisible = true
                                    return Result.success()
                                }
                            }

                        }
                    }

                    // Other codes such as 500 match no branch, so the loop keeps this change log
                    // and moves on to the next.
                    executedResponse.code() == HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        EventBus.getDefault()
                            .post(HttpURLConnection.HTTP_UNAUTHORIZED)
                        postSyncStart(isUserConsent)
                        isRedirectVisible = true
                        return Result.success()
                    }
                }

            } catch (error: Exception) {
                // An exception in one change log ends the whole run instead of skipping to the
                // next.
                CrashReporter.recordException(error)
                postSyncFinished(isUserConsent)
                isRedirectVisible = true
                return Result.success()
            }
        }
        return Result.success()
    }

    // Groups pending queries into change logs of at most 50 entries that share the same upgrade flag.
    private suspend fun buildChangeLogRequests(repository: ChangeLogRepository) {

        // A batch is cut whenever the upgrade flag changes, so interleaved upgrade and normal rows
        // produce several small batches.
        val records: List<QueriesEntity> = repository.getAllQueries()
        var recordsCount = 0
        var dbVersionNow = 0
        var queryIds = ArrayList<Long>(50)
        var queriesJSONArray = JsonArray()

        // Starts as false, so an upgrade first record triggers a send of an empty batch, which
        // sendChangeLogBatch ignores.
        var isUpgradedQuery = false

        for (record in records) {

            val queryObject = JsonObject()

            queryObject.addProperty("query", record.queries)
            if (record.isImageQuery) {
                queryObject.addProperty("type", "image")
                queryObject.addProperty("value", record.imageData)
            }

            // A matching record joins the batch before the count check, so the record that reaches
            // the count is included in the batch sent on that step.
            if (isUpgradedQuery == record.isUpgradeQuery) {
                // Each batch carries the db version of its last added record.
                dbVersionNow = record.dbVersion
                queriesJSONArray.add(queryObject.toString())
                queryIds.add(record.id)
            }

            if (recordsCount == 50 || isUpgradedQuery != record.isUpgradeQuery) {
                sendChangeLogBatch(
                    repository,
                    queriesJSONArray,
                    queryIds,
                    isUpgradedQuery,
                    dbVersionNow
                )
                recordsCount = 0
                queryIds = ArrayList(50)
                queriesJSONArray = JsonArray()
            }
            // A record with the other flag was skipped above; here it starts the new batch and
            // switches the current flag.
            if (isUpgradedQuery != record.isUpgradeQuery) {
                dbVersionNow = record.dbVersion
                isUpgradedQuery = record.isUpgradeQuery
                queriesJSONArray.add(queryObject.toString())
                queryIds.add(record.id)
            }

            recordsCount++
        }
        // After a count cut the new batch can be empty while recordsCount is already 1; the empty
        // check in sendChangeLogBatch drops that call.
        if (recordsCount > 0) sendChangeLogBatch(
            repository,
            queriesJSONArray,
            queryIds,
            isUpgradedQuery,
            dbVersionNow
        )
    }

    /**
     * Stores one change-log row holding the serialized queries, the upgrade flag, the db version
     * and the current time in milliseconds.
     */
    private suspend fun sendChangeLogBatch(
        repository: ChangeLogRepository,
        queries: JsonArray,
        ids: ArrayList<Long>,
        isUpgrade: Boolean,
        dbVersion: Int
    ) {

        if (!ids.isNullOrEmpty()) {

            val changeLog = ChangeLogEntity(
                queries.toString(), isUpgrade, dbVersion, Calendar.getInstance().timeInMillis
            )
            val rowId = repository.addChangeLog(changeLog)

            // A non-positive row id leaves the batch's queries unmarked.
            if (rowId > 0) {
                for (id in ids) {
                    repository.markSynced(id)
                }
            }
        }
    }


    /**
     * index becomes 1 only at 100 percent or more, and isEnabled is false in every progress post.
     */
    private fun postProgress(isUserAuthorized: Boolean, value: Double) {
        if (isUserAuthorized) {
            val parcel = StateParcel()
            parcel.count = 1
            if (value >= 100) parcel.index = 1 else parcel.index = 0
            parcel.amount = value
            parcel.isEnabled = false
            parcel.isSelected = false
            EventBus.getDefault().post(parcel)
        }
    }


    /**
     * Posts index 0, amount 0 and isEnabled true; the start state differs only in isEnabled false
     * and isVisible true.
     */
    private fun postSyncFinished(isUserAuthorized: Boolean) {
        if (isUserAuthorized) {
            val parcel = StateParcel()
            parcel.index = 0
            parcel.amount = 0.0
            parcel.isSelected = false
            parcel.isEnabled = true
            EventBus.getDefault().post(parcel)
        }
    }

    /**
     * Called only on unauthorized replies, right after the 401 code is posted.
     */
    private fun postSyncStart(isUserAuthorized: Boolean) {
        if (isUserAuthorized) {
            val parcel = StateParcel()
            parcel.index = 0
            parcel.amount = 0.0
            parcel.isSelected = false
            parcel.isEnabled = false
            parcel.isVisible = true
            EventBus.getDefault().post(parcel)
        }
    }

    companion object {

    }
}
