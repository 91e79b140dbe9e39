/*
 * Declares how the app starts a company download, schedules or cancels change-log work, and posts
 * a consent event.
 */
package `in`.android.vcredit.core.changelog.scheduler

import android.os.Handler
import `in`.android.vcredit.e.StateParcel

interface ChangeLogScheduler {

    fun startCompanyDownload(
        handler: Handler,
        companyDownloadProgress: StateParcel
    )


    fun scheduleChangeLogWork(isUserConsent: Boolean)

    fun postConsentEvent(isUserConsent: Boolean)

    fun cancelUploadService()


    companion object

}
