/*
 * Row type for a stored query, flagged as an image or upgrade query.
 */
package `in`.android.vcredit.sync.changelog.db.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class QueriesEntity(
    val queries: String,
    val dbVersion: Int,
    val isImageQuery: Boolean,
    val isUpgradeQuery: Boolean,
    val imageData: String
) {
    /**
     * Room assigns the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
}
