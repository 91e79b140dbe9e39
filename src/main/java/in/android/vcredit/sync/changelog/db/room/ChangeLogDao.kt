/*
 * Room access to change-log rows: insert returns the new row id, rows are deleted one by one or
 * all at once, and all rows and their count are read in suspend calls.
 */
package `in`.android.vcredit.sync.changelog.db.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ChangeLogDao {
    @Insert
    fun insert(changeLog: ChangeLogEntity): Long

    @Query("DELETE from ChangeLogEntity")
    fun deleteAll()

    @Query("DELETE from ChangeLogEntity where id = :id")
    fun deleteById(id: Long)

    @Query("Select * from ChangeLogEntity")
    suspend fun getAll(): List<ChangeLogEntity>


    @Query("Select count(id) from ChangeLogEntity")
    suspend fun count(): Long
}
