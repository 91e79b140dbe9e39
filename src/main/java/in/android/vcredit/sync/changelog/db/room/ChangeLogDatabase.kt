/*
 * Room database at schema version 1. It holds the change-log and query tables and gives one DAO
 * for each.
 */
package `in`.android.vcredit.sync.changelog.db.room

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [ChangeLogEntity::class, QueriesEntity::class],
    version = 1
)
abstract class ChangeLogDatabase : RoomDatabase() {
    abstract fun changeLogDao(): ChangeLogDao
    abstract fun queriesDao(): QueriesDao
}
