/*
 * Room access to stored query rows: insert takes one or several rows at once, rows are deleted by
 * id or all together, and all rows and their count are read in suspend calls.
 */
package `in`.android.vcredit.sync.changelog.db.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface QueriesDao {
    @Insert
    fun insert(vararg changeLog: QueriesEntity)

    @Query("DELETE from QueriesEntity")
    fun deleteAll()

    @Query("DELETE from QueriesEntity where id = :id")
    fun deleteById(id: Long)

    @Query("Select * from QueriesEntity")
    suspend fun getAll(): List<QueriesEntity>

    @Query("Select count(id) from QueriesEntity")
    suspend fun count(): Long

}
