/*
 * Room queries over the progress table, where rows are looked up per user by path and uname; Room
 * generates the implementation.
 */
package io.flutter.plugins.exoplayer.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface ProgressDao {
    /**
     * Returns null when nothing matches; the paged query uses SQLite's LIMIT offset, count form,
     * skipping start rows.
     */
    @Query("SELECT * FROM progress where path = :path and uname = :uname")
    fun getProgress(path: String, uname: String): VideoProgress?

    @Query("SELECT * FROM progress where uname = :uname limit :start, :count")
    fun getProgresses(start: Int, count: Int, uname: String): List<VideoProgress>

    @Query("SELECT * FROM progress")
    fun getAllProgress(): List<VideoProgress>

    /**
     * Returns the inserted row's rowid.
     */
    @Insert
    fun addProgress(progress:VideoProgress): Long

    @Insert
    fun addProgresses(progress:List<VideoProgress>)

    /**
     * Counts rows of every uname.
     */
    @Query("select count(id) from progress")
    fun progressCount(): Int

    /**
     * Matches rows by primary key; an unmatched key changes nothing.
     */
    @Update
    fun updateProgress(progress:VideoProgress)

    @Delete
    fun deleteProgress(progress: VideoProgress)

    @Query("delete from progress where path = :path and uname = :uname")
    fun deleteProgress(path: String, uname: String)

    @Query("DELETE FROM progress")
    fun deleteAllProgress()
}
