/*
 * Holds one process-wide AKDatabase, which provide builds from a Context; provide must run before
 * database is read, or Kotlin throws for the unset lateinit.
 */
package io.flutter.plugins.exoplayer.db

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object Graph {
    lateinit var database: AKDatabase
        private set

    fun provide(context: Context) {
        // Each call builds a new instance over video_progress.db; a version change with no
        // registered migration makes Room drop and recreate tables, losing saved rows.
        database = Room.databaseBuilder(context, AKDatabase::class.java, "video_progress.db")
                .fallbackToDestructiveMigration()
                .build()
    }

    private val MIGRATION_5_6 = object : Migration(5, 6) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `bookmark` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `progress_id` INTEGER NOT NULL, `path` TEXT, `page` INTEGER NOT NULL, `create_at` INTEGER NOT NULL, `content` TEXT)"
            )
        }
    }
}
