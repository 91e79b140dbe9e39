/*
 * Implements the scheduler with three Android mechanisms: a started service for the company
 * download, WorkManager for change-log work, and the app's job manager for consent jobs. The
 * download service can report progress through a Messenger wrapping the caller's Handler.
 * Scheduling and cancelling share the unique work name "change_log_service", so
 * cancelUploadService removes what scheduleChangeLogWork queued. It also cancels background jobs
 * tagged "COMPANY_UPLOAD_SERVICE".
 */
package `in`.android.vcredit.core.changelog.scheduler

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Messenger
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.birbit.android.jobqueue.TagConstraint
import `in`.android.vcredit.VCreditApp
import `in`.android.vcredit.core.util.SingletonHolder
import `in`.android.vcredit.e.StateParcel
import `in`.android.vcredit.sync.changelog.serviceManager.service.CompanyDownloadService
import `in`.android.vcredit.sync.changelog.serviceManager.service.CompanyUploadJob
import `in`.android.vcredit.sync.changelog.serviceManager.workManger.ChangeLogWorker

class ChangeLogSchedulerImpl(private val applicationContext: Context) : ChangeLogScheduler {

    override fun startCompanyDownload(
        handler: Handler,
        companyDownloadProgress: StateParcel
    ) {
        with(Intent(applicationContext, CompanyDownloadService::class.java)) {
            putExtra("COMPANY_DOWNLOAD_DETAILS_KEY", companyDownloadProgress)
            // The service can send messages back to the caller's Handler through this Messenger.
            // It can read these extras only under these same keys.
            putExtra("messenger", Messenger(handler))
            applicationContext.startService(this)
        }
    }

    override fun scheduleChangeLogWork(isUserConsent: Boolean) {
        // The work waits until the device has a network connection.
        val perms = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        val myWorkParams = Data.Builder()
            .putBoolean("_extra_is_user_consent", isUserConsent)
            .build()

        val myUploadAndCallbackWork = OneTimeWorkRequest.Builder(ChangeLogWorker::class.java)
            .setInputData(myWorkParams)
            .setConstraints(perms)
            .build()

        // With REPLACE, any pending or running work under this name is cancelled first. Repeated
        // calls therefore leave one request, carrying the latest consent flag.
        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
            "change_log_service",
            ExistingWorkPolicy.REPLACE, myUploadAndCallbackWork
        )

    }

    override fun cancelUploadService() {
        WorkManager.getInstance(applicationContext).cancelUniqueWork("change_log_service")
        // TagConstraint.ANY cancels every job that carries the given tag.
        VCreditApp.getInstance().jobManager.cancelJobsInBackground(
            null,
            TagConstraint.ANY,
            "COMPANY_UPLOAD_SERVICE"
        )
    }


    override fun postConsentEvent(isUserConsent: Boolean) {
        VCreditApp.getInstance().jobManager.addJobInBackground(CompanyUploadJob(isUserConsent))
    }

    /**
     * The first getInstance call builds the scheduler from its Context. Later calls return the
     * same instance and ignore their argument.
     */
    companion object : SingletonHolder<ChangeLogScheduler, Context>(::ChangeLogSchedulerImpl)
}
