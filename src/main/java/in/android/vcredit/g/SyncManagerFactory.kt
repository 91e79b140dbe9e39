/*
 * Creates a SyncManager for a Context, wiring in the database manager and remote repository from
 * their getInstance calls plus a scheduler.
 */
package `in`.android.vcredit.g

import android.content.Context
import `in`.android.vcredit.sync.changelog.db.ChangeLogDatabaseManager
import `in`.android.vcredit.sync.changelog.remote.ChangeLogRemoteRepositoryImpl
import `in`.android.vcredit.core.changelog.scheduler.ChangeLogSchedulerImpl

internal object SyncManagerFactory : (Context) -> SyncManager {
    /**
     * Every call builds a new ChangeLogSchedulerImpl.
     */
    override fun invoke(application: Context): SyncManager {
        return SyncManager(
            application,
            ChangeLogDatabaseManager.getInstance(application),
            ChangeLogRemoteRepositoryImpl.getInstance(application),
            ChangeLogSchedulerImpl(application)
        )
    }
}
