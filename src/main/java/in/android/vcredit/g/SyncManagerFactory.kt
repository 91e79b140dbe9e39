package `in`.android.vcredit.g

import android.content.Context
import `in`.android.vcredit.g.c.a.ChangeLogDatabaseManager
import `in`.android.vcredit.g.c.b.ChangeLogRemoteRepositoryImpl
import `in`.android.vcredit.g.c.c.ChangeLogSchedulerImpl

/**
 * Factory passed to SingletonHolder; each invoke builds a new SyncManager with its own database,
 * remote and scheduler parts.
 */
internal object SyncManagerFactory : (Context) -> SyncManager {
    override fun invoke(application: Context): SyncManager {
        return SyncManager(
            application,
            ChangeLogDatabaseManager.create(application),
            ChangeLogRemoteRepositoryImpl.create(application),
            ChangeLogSchedulerImpl(application)
        )
    }
}
