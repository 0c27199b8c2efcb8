/*
 * Room database at schema version 6 whose only table holds VideoProgress rows.
 */
package io.flutter.plugins.exoplayer.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [VideoProgress::class], version = 6, exportSchema = false)
abstract class AKDatabase : RoomDatabase() {
    abstract fun progressDao(): ProgressDao
}
