/*
 * Robolectric tests of the TV player activity driven by D-pad, center and back key events. They
 * cover which control rows show and take focus, the seek bar's fine and coarse steps with one seek
 * on key release, the auto-hide timer and the clock, exiting with a second back press, and when
 * the loading spinner shows. Each test sets the television qualifier, queues a play list through
 * the host's dart side and launches ExoPlayerActivity. Time moves only as the host is pumped, so
 * the timing tests pump in steps while reading SystemClock.uptimeMillis.
 */
package io.flutter.plugins.exoplayer

import android.os.SystemClock
import android.view.KeyEvent
import android.view.KeyEvent.*
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.ui.PlayerView
import example.Host
import java.io.File
import java.util.Formatter
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The TV player, driven by key events as a remote sends them. */
@RunWith(RobolectricTestRunner::class)
class TvPlayerTest {
    private val nas = File(javaClass.getResource("/nas")!!.toURI())
    private val big = "Big.Buck.Bunny.2008.mp4"
    /**
     * JUnit builds a new test instance for each test, so every test gets its own host, closed
     * after the test.
     */
    private val host = Host(nas)
    private lateinit var a: ExoPlayerActivity

    @After fun close() = host.close()

    /**
     * The qualifier is set before launching so that the TV layout and behaviour are used.
     */
    private fun start(paths: List<String> = listOf("/$big")) {
        RuntimeEnvironment.setQualifiers("+television")
        host.dart.playList("tv", paths.map { host.dart.playMessage(it, "admin", "sid-1", true) }, 0)
        host.pump()
        a = host.launch<ExoPlayerActivity>().get()
    }

    private fun ready() = host.until { a.playerOrNull?.playbackState == Player.STATE_READY }

    private fun <T : View> v(id: Int): T = a.findViewById(id)
    /**
     * Throws if the PlayerView has no player yet.
     */
    private val player get() = v<PlayerView>(R.id.styled_player_view).player!!
    private val bar get() = v<TvSeekBar>(R.id.progress)
    private fun shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    private val now get() = SystemClock.uptimeMillis()
    /**
     * Relies on each pump advancing the uptime clock, and stops at or just past t.
     */
    private fun pumpTo(t: Long) { while (now < t) host.pump(20) }
    /**
     * Formats milliseconds the way the position label is compared, so the test can check the label
     * against the bar's progress.
     */
    private fun time(ms: Int) = Util.getStringForTime(StringBuilder(), Formatter(), ms.toLong())

    /**
     * Passing the same down time with a growing repeat count imitates a held key, as a remote
     * sends it.
     */
    private fun key(code: Int, action: Int = ACTION_DOWN, repeat: Int = 0, down: Long = SystemClock.uptimeMillis()) =
        a.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), action, code, repeat))

    private fun press(code: Int) {
        key(code)
        key(code, ACTION_UP)
    }

    @Test
    fun upDownAndSideKeysDriveTheControlsAndSeekOnceOnRelease() {
        start()
        ready()
        player.pause()
        // Pumping five seconds lets the controls hide before the first key.
        host.pump(5000)
        assertFalse(shown(R.id.bottom_bar))
        // Up reveals only the seek row and focuses the bar. Down then adds the basic controls and
        // focuses play.
        press(KEYCODE_DPAD_UP)
        assertTrue(shown(R.id.bottom_bar))
        assertFalse(shown(R.id.layout_basic_controls))
        assertTrue(bar.isFocused)
        press(KEYCODE_DPAD_DOWN)
        assertTrue(shown(R.id.layout_basic_controls))
        assertTrue(v<View>(R.id.btn_play).isFocused)

        host.pump(5000)
        val at = bar.progress
        press(KEYCODE_DPAD_RIGHT) // hidden: only reveals the seek row
        assertTrue(shown(R.id.bottom_bar))
        assertFalse(shown(R.id.layout_basic_controls))
        assertTrue(bar.isFocused)
        assertEquals(at, bar.progress)
        assertEquals(at.toLong(), player.currentPosition)

        // A held key moves the bar by one step for each event, while the player's position stays
        // put until release.
        key(KEYCODE_DPAD_RIGHT)
        key(KEYCODE_DPAD_RIGHT, repeat = 1)
        assertEquals(at + 2 * 40, bar.progress) // 40 s: a thousandth is 40 ms
        assertEquals(time(bar.progress), v<TextView>(R.id.position).text.toString())
        assertEquals(at.toLong(), player.currentPosition)
        key(KEYCODE_DPAD_RIGHT, ACTION_UP)
        // Release performs the single seek, to the bar's progress.
        assertEquals(bar.progress.toLong(), player.currentPosition)
    }

    @Test
    fun holdingSwitchesToTheCoarseStepAfter700msAndReleaseRestoresTheFineStep() {
        start()
        ready()
        player.pause()
        press(KEYCODE_DPAD_UP)
        val down = now
        // Sends 13 repeats 60 ms apart with one down time, recording the elapsed time before each
        // repeat and the progress it added.
        val steps = (0..12).map {
            val before = bar.progress
            val at = now - down
            key(KEYCODE_DPAD_RIGHT, repeat = it, down = down)
            host.pump(60)
            at to bar.progress - before
        }
        // a repeat more than 700 ms into the hold switches the step from 40 to 400 (50 ms later)
        assertTrue(steps.any { it.first in 400..700 } && steps.last().first > 800)
        // Every repeat after the first one past 700 ms steps 400. That repeat itself, and all
        // before it, step 40.
        steps.forEachIndexed { i, (_, step) -> assertEquals(if (steps.take(i).any { it.first > 700 }) 400 else 40, step) }
        key(KEYCODE_DPAD_RIGHT, ACTION_UP, down = down)
        // Release brings the increment back to the fine step of 40.
        assertEquals(40, bar.keyProgressIncrement)
        assertEquals(bar.progress.toLong(), player.currentPosition)
    }

    @Test
    fun centerPausesAndKeepsControlsElseTheyHide5sAfterTheLastKeyWhileTheClockTicks() {
        start()
        ready()
        press(KEYCODE_DPAD_DOWN) // all controls and the clock show
        val clock = v<TextView>(R.id.tv_sys_time)
        val hms = Regex("\\d\\d:\\d\\d:\\d\\d")
        assertTrue(shown(R.id.tv_sys_time))
        // The clock text is cleared so the next check shows whether the clock rewrites it within a
        // second.
        clock.text = ""
        host.pump(1000)
        assertTrue(clock.text.matches(hms))
        host.pump(5000)
        assertFalse(shown(R.id.bottom_bar))
        assertFalse(shown(R.id.tv_sys_time))
        clock.text = ""
        host.pump(1000)
        // Once the clock is hidden, it is no longer updated.
        assertEquals("", clock.text.toString())

        press(KEYCODE_DPAD_CENTER)
        assertFalse(player.playWhenReady)
        assertTrue(shown(R.id.bottom_bar))
        assertTrue(shown(R.id.tv_sys_time))
        assertTrue(v<View>(R.id.btn_play).isFocused)
        // While paused, the bar stays up past the five-second timeout.
        host.pump(6000)
        assertTrue(shown(R.id.bottom_bar))

        press(KEYCODE_DPAD_UP)
        // The right key four seconds in counts as an action and restarts the five-second timer.
        // The bar is still shown 4.5 s after it and hidden by 5.5 s.
        pumpTo(now + 4000)
        press(KEYCODE_DPAD_RIGHT) // taken by the focused seek bar: still an action
        val last = now
        pumpTo(last + 4500)
        assertTrue(shown(R.id.bottom_bar))
        pumpTo(last + 5500)
        assertFalse(shown(R.id.bottom_bar))
    }

    @Test
    fun backHidesTheBarThenExitsOnASecondPressWithin2s() {
        start()
        ready()
        pumpTo(2001) // the first press is measured against the time since boot
        press(KEYCODE_DPAD_DOWN)
        // The first back press only hides the bar, without a toast.
        press(KEYCODE_BACK)
        assertFalse(shown(R.id.bottom_bar))
        assertEquals(0, ShadowToast.shownToastCount())
        // The second back press shows the exit tip and starts the two-second window.
        press(KEYCODE_BACK)
        assertEquals(a.getString(R.string.player_exit_tip), ShadowToast.getTextOfLatestToast())
        pumpTo(now + 2001)
        press(KEYCODE_BACK) // too late: only the tip again
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(a.isFinishing)
        // This press comes within two seconds of the previous tip, so the activity finishes.
        press(KEYCODE_BACK)
        assertTrue(a.isFinishing)
    }

    @Test
    fun spinnerShowsAtOnceOnFirstLoadButNotForABriefLaterBuffering() {
        // Two items, so btn_next has somewhere to go.
        start(listOf("/$big", "/$big"))
        ready()
        v<View>(R.id.btn_next).performClick()
        assertTrue(shown(R.id.progress_waiting)) // before the next item even has a player
        ready()
        assertFalse(shown(R.id.progress_waiting))
        // Records whether the spinner was hidden at the moment buffering started.
        var quiet = false
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_BUFFERING) quiet = !shown(R.id.progress_waiting)
            }
        })
        press(KEYCODE_DPAD_UP)
        press(KEYCODE_DPAD_RIGHT) // seeks on release
        // The buffering caused by the seek did not bring the spinner up.
        assertTrue(quiet)
        host.pump(1200) // the check a second later finds it all buffered
        assertFalse(shown(R.id.progress_waiting))
    }
}
