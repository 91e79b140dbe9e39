/*
 * Stores pending change logs and queries in a Room database file named changelog.db, behind the
 * ChangeLogManager interface. Deletes and query inserts are handed to one single-threaded
 * executor. They run one at a time in the order they were submitted, and the calling method
 * returns before the work is done. The suspend reads and counts query the DAOs directly in the
 * caller's coroutine.
 */
package `in`.android.vcredit.sync.changelog.db

import android.content.Context
import androidx.room.Room
import `in`.android.vcredit.core.util.SingletonHolder
import `in`.android.vcredit.util.CrashReporter
import `in`.android.vcredit.sync.changelog.db.room.ChangeLogDatabase
import `in`.android.vcredit.sync.changelog.db.room.ChangeLogEntity
import `in`.android.vcredit.sync.changelog.db.room.QueriesEntity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ChangeLogDatabaseManager private constructor(private val context: Context,
                                                   private val database: ChangeLogDatabase,
                                                   private val executor: ExecutorService) : ChangeLogManager {
    /**
     * Logs once on the calling thread and again on the executor thread just before the insert, so
     * the two messages show the gap between queueing and writing.
     */
    override fun addQueries(queriesEntity: QueriesEntity) {
        CrashReporter.logMessage("ChangeLogDatabaseManagerOutside : ${queriesEntity.queries}")
        executor.execute {
            CrashReporter.logMessage("ChangeLogDatabaseManager : ${queriesEntity.queries}")
            database.queriesDao().insert(queriesEntity)
        }
    }

    override suspend fun getQueries() : List<QueriesEntity> {
        return database.queriesDao().getAll()
    }

    override fun clearQueries() {
        executor.execute {
            CrashReporter.logMessage("ChangeLogDatabaseManager : clearChangeLogFromDatabase")
            database.queriesDao().deleteAll()
        }
    }

    override fun removeQuery(id: Long) {
        executor.execute {
            CrashReporter.logMessage("ChangeLogDatabaseManager : removeChangeLogFromDatabase $id")
            database.queriesDao().deleteById(id)
        }
    }

    override suspend fun getChangeLogs(): List<ChangeLogEntity> {
        return database.changeLogDao().getAll()
    }

    override fun clearChangeLogs() {
        executor.execute {
            database.changeLogDao().deleteAll()

        }
    }

    override fun removeChangeLog(id: Long) {
        executor.execute {

            database.changeLogDao().deleteById(id)

        }
    }

    /**
     * A count of 0 gives false, and any positive count gives true.
     */
    override suspend fun isChangeLogPresent():Boolean {
        return database.changeLogDao().count() > 0
    }

    override suspend fun isQueriesPresent():Boolean {
        return database.queriesDao().count() > 0
    }

    /**
     * Not queued on the executor, so this insert can run before earlier delete or insert calls
     * that are still waiting in the queue.
     */
    override fun addChangeLog(changeLogEntity: ChangeLogEntity): Long {
        return database.changeLogDao().insert(changeLogEntity)
    }

    override fun clearDatabase() {
        // The file check runs on the caller's thread and only the deletes are queued. If the file
        // is not there yet, nothing is queued at all.
        if(databaseExists()) {
            executor.execute {
                database.changeLogDao().deleteAll()
                database.queriesDao().deleteAll()
            }
        }
    }

    private fun databaseExists() : Boolean {
        return try {
            context.getDatabasePath("changelog.db").exists()
        } catch (e : Exception) {
            false
        }
    }

    // Shared instance backed by a Room database and a single-threaded executor
    companion object : SingletonHolder<ChangeLogDatabaseManager, Context>(
            { applicationContext ->
            val database = Room.databaseBuilder(applicationContext,
                    ChangeLogDatabase::class.java, "changelog.db" ).build()
            val executor = Executors.newSingleThreadExecutor()
            /**
             * The name given to Room above is the same file name that databaseExists checks.
             */
            ChangeLogDatabaseManager(applicationContext, database,executor)
        }
    )
}
