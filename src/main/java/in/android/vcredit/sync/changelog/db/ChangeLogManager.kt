/*
 * Declares the store for pending change logs and queries: adding a change log returns a Long, the
 * presence checks and reads are suspend functions, and the removes and clears return nothing.
 */
package `in`.android.vcredit.sync.changelog.db

import `in`.android.vcredit.sync.changelog.db.room.ChangeLogEntity
import `in`.android.vcredit.sync.changelog.db.room.QueriesEntity

interface ChangeLogManager {
    fun addChangeLog(changeLogEntity: ChangeLogEntity): Long
    fun removeChangeLog(id: Long)
    suspend fun isChangeLogPresent():Boolean
    suspend fun isQueriesPresent():Boolean
    suspend fun getChangeLogs(): List<ChangeLogEntity>
    fun clearChangeLogs()
    fun addQueries(queriesEntity: QueriesEntity)
    fun clearQueries()
    fun removeQuery(id: Long)
    fun clearDatabase()
    suspend fun getQueries() : List<QueriesEntity>
}
