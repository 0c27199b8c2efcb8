/*
 * Defines the player jobs as tests in an abstract class, which the two Robolectric classes at the
 * end run once with the touch configuration and once with the television one. Each test builds a
 * Host over the /nas test resource and starts a player through the shared start helper, which
 * sends playList, launches the activity and settles it. It then drives the player by clicks and
 * seeks, and checks the URL, the position, the toasts, the progress rows read on the disk executor
 * and the strings recorded in host.dart.calls. setUp must run before any start, and tearDown
 * closes the host.
 */
package io.flutter.plugins.exoplayer

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import example.Host
import io.flutter.plugins.exoplayer.db.Graph
import io.flutter.plugins.exoplayer.db.VideoProgress
import io.flutter.plugins.exoplayer.util.AppExecutors
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The jobs of both players, run once for each by the two classes below. */
abstract class PlayerJobs(private val tv: Boolean) {
    lateinit var host: Host
    /**
     * Reassigned by every start, so pause, stop and destroy always act on the most recently
     * started activity.
     */
    private lateinit var controller: ActivityController<Activity>

    @Before
    fun setUp() {
        // Set before the Host is built, so the activities started later see the television
        // configuration and ExoPlayerActivity opens instead of MExoPlayerActivity.
        if (tv) RuntimeEnvironment.setQualifiers("+television")
        host = Host(File(javaClass.getResource("/nas")!!.toURI()))
    }

    @After
    fun tearDown() = host.close()

    /**
     * Returns the activity and keeps its controller in the field; at is the index of the item
     * played first, as the start on SHORT and BUNNY with at = 1 shows.
     */
    private fun start(vararg items: Messages.PlayMessage, at: Long = 0) = host.start(items.toList(), at).also { controller = it }.get()
    private val Activity.player get() = playerOrNull!!
    /**
     * Calling toString on a null uri gives "null", so this never throws and a contains check
     * simply fails while no item is loaded.
     */
    private val Activity.url get() = playerOrNull?.currentMediaItem?.localConfiguration?.uri.toString()
    /**
     * Pumps and settles after the click, so a switch of item has reached READY, ENDED, an error or
     * finishing before anything is asserted.
     */
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick().also { host.pump(); host.settle(a) }
    /**
     * Matches a whole recorded call, arguments included, such as "stopPlay [path, admin]".
     */
    private fun sent(call: String) = host.dart.calls.contains(call)

    @Test
    fun playsFromPositionElseFromSavedProgress() {
        // The TV player looks an empty user name up as "U1000".
        val user = if (tv) "" else "admin"
        // The last two arguments are a duration of 40 and a position of 20, in seconds, which is
        // why the position is checked against 20000..21500 ms.
        host.disk { Graph.database.progressDao().addProgress(VideoProgress(BUNNY, if (tv) "U1000" else "admin", 0, 0, 1, 40, 20)) }
        var a = start(host.msg(BUNNY, user))
        assertEquals(if (tv) ExoPlayerActivity::class.java else MExoPlayerActivity::class.java, a.javaClass)
        assertTrue(a.url.contains("Big.Buck.Bunny.2008.mp4&caps=demax"))
        assertTrue(a.player.currentPosition in 20000..21500)
        controller.pause().stop().destroy()
        // BUNNY is at index 1 here, and its pos of 10 takes over from the saved 20.
        a = start(host.msg(SHORT), host.msg(BUNNY, user, pos = 10), at = 1)
        assertTrue(a.url.contains("Big.Buck"))
        assertTrue(a.player.currentPosition in 10000..11500)
    }

    @Test
    fun diskTasksQueuedBeforeASwitchKeepToTheirItem() {
        host.disk { Graph.database.progressDao().addProgress(VideoProgress(BUNNY, "admin", 0, 0, 1, 40, 20)) }
        val gate = CountDownLatch(1)
        // Blocks the single disk task queue until countDown, so every disk task queued after this
        // one is held back.
        AppExecutors.getInstance().diskIO().execute { gate.await() }
        // The saved-progress lookup and the store that next makes both wait until after the switch.
        val a = start(host.msg(BUNNY), host.msg(SHORT))
        a.player.seekTo(12000)
        host.pump()
        // The switch to SHORT happens while BUNNY's disk work is still waiting behind the latch.
        click(a, R.id.btn_next)
        var sought = false
        // Added after the switch, so it sees only a seek that the late saved-progress lookup might
        // apply to SHORT.
        a.player.addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                sought = sought || reason == Player.DISCONTINUITY_REASON_SEEK
            }
        })
        gate.countDown()
        // host.disk queues behind the released tasks, so the row read here shows BUNNY stored with
        // the 12 s it had at the switch.
        assertEquals(12L, host.disk { Graph.database.progressDao().getProgress(BUNNY, "admin") }?.currentPosition)
        assertNull(host.disk { Graph.database.progressDao().getProgress(SHORT, "admin") })
        assertFalse(sought)
    }

    @Test
    fun leavingRightAfterAResolutionPickBuildsNoPlayer() {
        val a = start(host.msg(BUNNY))
        click(a, R.id.btn_resolution)
        // The pick replays 800 ms later; the player is left before that.
        shadowOf(host.app).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.track_view).getChildAt(0).performClick()
        controller.pause().stop().destroy()
        // Only calls recorded after the destroy are checked.
        val calls = host.dart.calls.size
        // 1500 ms is longer than the 800 ms replay delay.
        host.pump(1500)
        assertFalse(host.dart.calls.drop(calls).any { it.startsWith("getPlayUrl") })
    }

    @Test
    fun badStartClosesWithListError() {
        // Three bad starts: an empty list, index 2 in a two-item list, and index -1.
        for ((list, at) in listOf(listOf<Messages.PlayMessage>() to 0L, listOf(host.msg(BUNNY), host.msg(SHORT)) to 2L, listOf(host.msg(BUNNY)) to -1L)) {
            ShadowToast.reset()
            val a = start(*list.toTypedArray(), at = at)
            assertTrue(a.isFinishing)
            assertEquals(a.getString(R.string.player_list_error), ShadowToast.getTextOfLatestToast())
        }
        assertFalse(host.dart.calls.any { it.startsWith("getPlayInfo") })
    }

    @Test
    fun stopSavesProgressAndReportsIt() {
        val a = start(host.msg(BUNNY))
        a.player.seekTo(20000)
        host.pump()
        // Stopping alone saves the row and sends addFilmToHistory; stopPlay is expected only after
        // destroy.
        controller.pause().stop()
        val row = host.disk { Graph.database.progressDao().getProgress(BUNNY, "admin") }
        assertEquals(listOf(20L, 40L), listOf(row!!.currentPosition, row.duration))
        assertTrue(sent("addFilmToHistory [$BUNNY, admin, 20, 40]"))
        controller.destroy()
        host.pump()
        assertTrue(sent("stopPlay [$BUNNY, admin]"))
    }

    @Test
    fun prevNextAndTheEnd() {
        val a = start(host.msg(BUNNY), host.msg(SHORT))
        click(a, R.id.btn_prev)
        assertEquals(a.getString(R.string.player_first_video), ShadowToast.getTextOfLatestToast())
        // Prev on the first item only toasts, so getPlayInfo was still sent just once.
        assertTrue(a.url.contains("Big.Buck") && host.dart.calls.count { it.startsWith("getPlayInfo") } == 1)
        // The end of the first item plays the next one.
        a.player.seekTo(39500)
        host.until { a.url.contains("Short.Clip") }
        assertTrue(sent("getPlayInfo [$SHORT, admin, ]"))
        // The last one stays ended; next there only toasts.
        host.until { a.playerOrNull?.playbackState == Player.STATE_ENDED }
        // Pumping another second shows that the ended last item does not restart.
        host.pump(1000)
        assertEquals(Player.STATE_ENDED, a.player.playbackState)
        click(a, R.id.btn_next)
        assertEquals(a.getString(R.string.player_last_video), ShadowToast.getTextOfLatestToast())
        assertEquals(2, host.dart.calls.count { it.startsWith("getPlayInfo") })
        click(a, R.id.btn_prev)
        // Leaving SHORT at its end reports position 0 with duration 1.
        assertTrue(sent("addFilmToHistory [$SHORT, admin, 0, 1]") && sent("stopPlay [$SHORT, admin]"))
        assertTrue(a.url.contains("Big.Buck"))
        a.player.seekTo(12000)
        click(a, R.id.btn_next)
        assertTrue(sent("addFilmToHistory [$BUNNY, admin, 12, 40]") && sent("stopPlay [$BUNNY, admin]"))
        assertTrue(a.url.contains("Short.Clip"))
    }

    @Test
    fun playlistDialogListsMarksAndPlaysThePick() {
        // An empty name falls back to the file name of the path, as the second row shows.
        val a = start(host.msg(BUNNY).apply { name = "Bunny" }, host.msg(SHORT).apply { name = "" })
        click(a, if (tv) R.id.btn_playlist else R.id.more)
        val dialog = ShadowDialog.getLatestDialog()
        val rows = dialog.findViewById<RecyclerView>(R.id.recycler_view).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
        assertEquals(listOf("Bunny", "Short.Clip.mp4"), rows.map { it.findViewById<TextView>(R.id.txt_video_name).text.toString() })
        // Only the playing item's row has a focus background.
        assertNotNull(rows[0].findViewById<View>(R.id.layout_focus).background)
        assertNull(rows[1].findViewById<View>(R.id.layout_focus).background)
        rows[1].performClick()
        host.pump()
        host.settle(a)
        assertFalse(dialog.isShowing)
        assertTrue(sent("stopPlay [$BUNNY, admin]") && a.url.contains("Short.Clip"))
    }

    @Test
    fun playPauseFollowsTheButton() {
        val a = start(host.msg(BUNNY))
        val button = a.findViewById<ImageView>(R.id.btn_play)
        // createdFromResId shows which drawable the button was last given.
        assertEquals(R.drawable.ic_pause, shadowOf(button.drawable).createdFromResId)
        click(a, R.id.btn_play)
        assertFalse(a.player.playWhenReady)
        assertEquals(R.drawable.ic_play, shadowOf(button.drawable).createdFromResId)
        click(a, R.id.btn_play)
        assertTrue(a.player.isPlaying)
        assertEquals(R.drawable.ic_pause, shadowOf(button.drawable).createdFromResId)
    }

    @Test
    fun flutterErrorsToastAndFinishPlayCloses() {
        val a = start(host.msg(BUNNY))
        // 410 shares 404's text, and 500 maps to null, meaning no toast at all.
        val toasts = mapOf(400 to R.string.player_error_400, 404 to R.string.player_error_404, 410 to R.string.player_error_404,
            415 to R.string.player_error_415, 429 to R.string.player_error_429, 504 to R.string.player_error_504, 500 to null)
        for ((code, text) in toasts) {
            // Reset first so a missing toast reads as null rather than the previous code's text.
            ShadowToast.reset()
            host.dart.setPlayError(code.toLong())
            host.pump()
            assertEquals(text?.let { a.getString(it) }, ShadowToast.getTextOfLatestToast())
        }
        host.dart.finishPlay()
        host.pump()
        assertTrue(a.isFinishing)
    }

    @Test
    fun playerErrorShowsItsLayoutReplayAndExit() {
        // A file missing from /nas makes the player fail with a bad HTTP status.
        val a = start(host.msg("/Missing.mp4"))
        val error = a.findViewById<View>(R.id.layout_error)
        assertEquals(a.getString(R.string.player_error_net_error), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", a.findViewById<TextView>(R.id.error_message).text.toString())
        // getPlayError is sent once per failure, so the replay below raises the count to 2.
        assertEquals(1, host.dart.calls.count { it == "getPlayError [/Missing.mp4, admin]" })
        // Clicked directly, without the click helper, so the layout is checked as hidden before
        // the retry has run.
        a.findViewById<View>(R.id.btn_replay).performClick()
        assertEquals(View.GONE, error.visibility)
        host.pump()
        host.settle(a)
        assertEquals(2, host.dart.calls.count { it == "getPlayError [/Missing.mp4, admin]" })
        click(a, R.id.btn_exit)
        assertTrue(a.isFinishing)
    }
}

@RunWith(RobolectricTestRunner::class)
class TouchPlayerJobsTest : PlayerJobs(tv = false)

@RunWith(RobolectricTestRunner::class)
class TvPlayerJobsTest : PlayerJobs(tv = true)
