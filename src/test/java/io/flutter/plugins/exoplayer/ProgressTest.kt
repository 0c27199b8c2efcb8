/*
 * Tests PlayerModel.storeHistory against a live touch player, and the progress DAO against an
 * in-memory Room database. storeHistoryRules calls storeHistory directly with chosen durations and
 * positions. After each call it reads the row back on the disk executor and takes the single
 * addFilmToHistory call that the store sent to Flutter. progressDaoQueries needs no player and
 * checks insert, lookup, paging, update and delete.
 */
package io.flutter.plugins.exoplayer

import androidx.room.Room
import example.Host
import io.flutter.plugins.exoplayer.db.AKDatabase
import io.flutter.plugins.exoplayer.db.Graph
import io.flutter.plugins.exoplayer.db.VideoProgress
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules of PlayerModel.storeHistory at their edges, and the progress store itself. */
@RunWith(RobolectricTestRunner::class)
class ProgressTest {
    /**
     * Nullable, so tearDown closes a host only when the test made one; progressDaoQueries does
     * not.
     */
    private var host: Host? = null

    @After
    fun tearDown() {
        host?.close()
    }

    @Test
    fun storeHistoryRules() {
        // The local shadows the field, and also stores it there so tearDown can close it.
        val host = Host(File(javaClass.getResource("/nas")!!.toURI())).also { host = it }
        val a = host.start(listOf(host.msg(BUNNY))).get() as MExoPlayerActivity
        val model = a.playerModel
        // Reads through host.disk, so each read waits for the stores queued before it.
        fun row(user: String = "admin", path: String = BUNNY) = host.disk { Graph.database.progressDao().getProgress(path, user) }
        fun store(duration: Long, position: Long): String? {
            val before = host.dart.calls.size
            model.storeHistory(a, duration, position)
            host.pump()
            // Gives null when no addFilmToHistory call was sent.
            return host.dart.calls.drop(before).singleOrNull { it.startsWith("addFilmToHistory") }
        }

        // A non-positive duration stores nothing.
        assertNull(store(0, 10))
        assertNull(row())
        // The first store creates the row, a later one changes only its position.
        assertEquals("addFilmToHistory [$BUNNY, admin, 20, 40]", store(40, 20))
        val first = row()
        store(40, 34)
        // id, created, updated, count and duration all stay as they were; only the position
        // changed.
        assertEquals(listOf(first!!.id, first.created, first.updated, first.count, first.duration, 34L),
            row()!!.run { listOf(id, created, updated, count, duration, currentPosition) })
        // The position is kept only when more than 5 s remain.
        assertEquals("addFilmToHistory [$BUNNY, admin, 0, 40]", store(40, 35))
        assertEquals(0L, row()!!.currentPosition)
        // A video of 30 s or less has its row deleted; 31 s keeps it.
        store(31, 10)
        assertEquals(10L, row()!!.currentPosition)
        // At 30 s the row is deleted, yet the call is still sent, with position 0.
        assertEquals("addFilmToHistory [$BUNNY, admin, 0, 30]", store(30, 10))
        assertNull(row())
        // An empty user name stores under "U1000".
        model.playerData.changeVideo(host.msg(BUNNY, user = ""), 0, null)
        assertEquals("addFilmToHistory [$BUNNY, U1000, 20, 40]", store(40, 20))
        assertEquals(20L, row("U1000")!!.currentPosition)
        // A non-canHdmi item is stored but not sent to Flutter.
        model.playerData.changeVideo(host.msg(SHORT, hdmi = false), 0, null)
        // The store for SHORT, as a non-canHdmi item, yields no call, while the row below is
        // written.
        assertNull(store(40, 20))
        assertEquals(20L, row(path = SHORT)!!.currentPosition)
        // Without an item nothing is stored.
        model.playerData.clear()
        assertNull(store(40, 25))
        // The row keeps 20 from before, so the cleared store did not write.
        assertEquals(20L, row(path = SHORT)!!.currentPosition)
    }

    @Test
    fun progressDaoQueries() {
        // allowMainThreadQueries lets the test call the DAO on its own thread.
        val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AKDatabase::class.java).allowMainThreadQueries().build()
        val dao = db.progressDao()
        fun row(path: String, user: String, position: Long) = VideoProgress(path, user, 1, 2, 1, 100, position)
        dao.addProgress(row("/a", "u1", 5))
        dao.addProgresses(listOf(row("/b", "u1", 6), row("/c", "u1", 7), row("/a", "u2", 8)))
        assertEquals(4, dao.progressCount())
        assertEquals(8L, dao.getProgress("/a", "u2")!!.currentPosition)
        assertNull(dao.getProgress("/d", "u1"))
        // The result is /b and /c: u1's first row /a is left out, and so is u2's row.
        assertEquals(listOf("/b", "/c"), dao.getProgresses(1, 2, "u1").map { it.path })
        val a1 = dao.getProgress("/a", "u1")!!.apply { currentPosition = 50 }
        dao.updateProgress(a1)
        assertEquals(50L, dao.getProgress("/a", "u1")!!.currentPosition)
        dao.deleteProgress(a1)
        dao.deleteProgress("/b", "u1")
        // One row was removed by entity and one by path and user; the rest come back in insertion
        // order.
        assertEquals(listOf("/c" to "u1", "/a" to "u2"), dao.getAllProgress().map { it.path to it.uname })
        dao.deleteAllProgress()
        assertEquals(0, dao.progressCount())
        db.close()
    }
}
