package io.flutter.plugins.exoplayer.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Saved progress of one path for one user. Times are ms since the epoch; duration and
 * currentPosition are seconds.
 */
@Entity(tableName = "progress")
data class VideoProgress(
    val path: String?,
    val uname: String?,
    val created: Long,
    val updated: Long,
    // play count
    val count: Int,
    val duration: Long,
    var currentPosition: Long
) {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
}
