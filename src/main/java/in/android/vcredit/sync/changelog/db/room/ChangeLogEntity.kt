/*
 * Row type for a stored change-log entry.
 */
package `in`.android.vcredit.sync.changelog.db.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class ChangeLogEntity(
    val changeLog: String,
    val isUpgradeChangeLog: Boolean,
    val dbVersion: Int,
    val timeStamp: Long
) {
    /**
     * While id is 0, Room assigns the next id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
}
