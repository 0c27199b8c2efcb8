/*
 * Tests the touch player's gestures and bars by sending synthetic MotionEvents stamped with the
 * uptime clock. start plays a list through the plugin and waits for READY. ev gives each event the
 * time of the last ACTION_DOWN as its down time, so each drag forms one gesture. pumpTo advances
 * the looper in 20 ms steps to a given uptime. close restores the default Locale that the language
 * test changes.
 */
package io.flutter.plugins.exoplayer

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.*
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.ui.PlayerView
import example.Host
import java.io.File
import java.util.Formatter
import java.util.Locale
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** The touch player: gestures on touch_player_view, the bars and the language. */
@RunWith(RobolectricTestRunner::class)
class TouchPlayerTest {
    private val host = Host(File(javaClass.getResource("/nas")!!.toURI()))
    /**
     * Saved so close can restore it.
     */
    private val locale = Locale.getDefault()
    private lateinit var ctl: ActivityController<MExoPlayerActivity>
    /**
     * Read from ctl on every use, so it follows the activity of the latest launch.
     */
    private val a get() = ctl.get()

    @After
    fun close() {
        Locale.setDefault(locale)
        host.close()
    }

    private fun start(vararg items: Pair<String, Boolean> = arrayOf("Big.Buck.Bunny.2008.mp4" to true)) {
        host.dart.playList("touch", items.map { host.dart.playMessage("/" + it.first, "admin", "sid-1", it.second) }, 0)
        host.pump()
        ctl = host.launch()
        host.until { a.playerOrNull?.playbackState == Player.STATE_READY }
    }

    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private val player get() = v<PlayerView>(R.id.styled_player_view).player!!
    private val tips get() = v<TextView>(R.id.tips)
    private val now get() = SystemClock.uptimeMillis()
    private fun shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    private fun time(ms: Long) = Util.getStringForTime(StringBuilder(), Formatter(), ms)
    /**
     * Pumps in 20 ms steps until uptime reaches t, so checks land just before or after a deadline.
     */
    private fun pumpTo(t: Long) { while (now < t) host.pump(20) }

    private var downAt = 0L
    private fun ev(action: Int, x: Float, y: Float, view: View = v(R.id.touch_player_view)) {
        // Only DOWN moves downAt; MOVE and UP reuse it, so they join the same gesture.
        if (action == ACTION_DOWN) downAt = now
        val e = MotionEvent.obtain(downAt, now, action, x, y, 0)
        view.dispatchTouchEvent(e)
        e.recycle()
    }

    private fun drag(x0: Float, y0: Float, x1: Float, y1: Float, lift: Boolean = true) {
        ev(ACTION_DOWN, x0, y0)
        // A midpoint move, so the gesture travels in more than one step.
        ev(ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2)
        ev(ACTION_MOVE, x1, y1)
        if (lift) ev(ACTION_UP, x1, y1)
    }

    private fun tap() {
        ev(ACTION_DOWN, 100f, 200f)
        ev(ACTION_UP, 100f, 200f)
        host.pump(500) // apart enough not to make a double tap
    }

    private fun bars() = shown(R.id.layout_titlebar) to shown(R.id.bottom_bar)

    @Test
    fun aTapTogglesTheBarsWhichHideBy5sAfterShowing() {
        start()
        host.pump(5000)
        assertEquals(false to false, bars())
        tap()
        assertEquals(true to true, bars())
        tap()
        assertEquals(false to false, bars())
        // The next tap shows the bars at shownAt; they are still up at 4.5 s and gone by 5.5 s.
        val shownAt = now
        tap()
        pumpTo(shownAt + 4500)
        assertEquals(true to true, bars())
        pumpTo(shownAt + 5500)
        assertEquals(false to false, bars())
    }

    @Test
    fun aLongPressPlaysAt3xWithItsTipUntilTheFingerLifts() {
        start()
        ev(ACTION_DOWN, 100f, 200f)
        // Held 1 s without moving, which counts as a long press.
        host.pump(1000)
        assertEquals(3f, player.playbackParameters.speed)
        assertTrue(shown(R.id.tips))
        assertEquals(a.getString(R.string.player_tip_3speed), tips.text.toString())
        ev(ACTION_UP, 100f, 200f)
        assertEquals(1f, player.playbackParameters.speed)
        assertFalse(shown(R.id.tips))
    }

    @Test
    fun verticalDragsSetTheVolumeOnTheRightHalfAndTheBrightnessOnTheLeftUntilClose() {
        start()
        val audio = a.getSystemService(AudioManager::class.java)
        val w = a.resources.displayMetrics.widthPixels
        val h = a.resources.displayMetrics.heightPixels
        val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Not lifted, so the volume tip is still shown when checked.
        drag(w * 0.75f, h * 0.8f, w * 0.75f, h * 0.4f, lift = false) // up on the right
        val louder = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        assertTrue(louder > volume)
        assertTrue(shown(R.id.tips))
        assertEquals(a.getString(R.string.player_tip_volume, louder), tips.text.toString())
        ev(ACTION_UP, w * 0.75f, h * 0.4f)
        assertFalse(shown(R.id.tips))
        // -1 means the window keeps no brightness override of its own.
        assertEquals(-1f, a.window.attributes.screenBrightness) // untouched by the right half

        drag(w * 0.25f, h * 0.4f, w * 0.25f, h * 0.6f) // down on the left: 0.5 (the default) - 0.2
        val brightness = a.window.attributes.screenBrightness
        assertEquals(0.3f, brightness, 0.01f)
        assertEquals(a.getString(R.string.player_tip_brightness, (brightness.toDouble() * 100).toInt()), tips.text.toString())
        assertEquals(louder, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        ctl.pause().stop().destroy()
        // Destroying the activity puts the override back to -1.
        assertEquals(-1f, a.window.attributes.screenBrightness)
    }

    @Test
    fun aHorizontalDragShowsTheTargetClampedToTheItemAndSeeksOnLift() {
        start()
        player.pause()
        val d = player.duration // 40 s; the screen's width spans all of it
        val from = player.currentPosition
        drag(20f, 200f, 180f, 200f, lift = false) // half the width: +20 s
        assertEquals(time(from + 20_000) + "/" + time(d), tips.text.toString())
        // The drag only shows the target; the player has not moved yet.
        assertEquals(from, player.currentPosition)
        ev(ACTION_UP, 180f, 200f)
        assertEquals(from + 20_000, player.currentPosition)
        drag(20f, 200f, 300f, 200f) // +35 s stops at the end
        assertEquals(time(d) + "/" + time(d), tips.text.toString())
        assertTrue(player.currentPosition >= d - 1) // the player keeps the end 1 ms in
        // From the end, at 39.999 s, minus 35 s leaves just under 5 s, which the next drag then
        // takes below 0.
        drag(300f, 200f, 20f, 200f)
        drag(300f, 200f, 20f, 200f) // -35 s from under 5 s stops at 0
        assertEquals(time(0) + "/" + time(d), tips.text.toString())
        assertEquals(0L, player.currentPosition)
    }

    @Test
    fun draggingTheSeekBarShowsThePositionAndSeeksOnceOnRelease() {
        start()
        player.pause()
        val bar = v<TvSeekBar>(R.id.progress)
        val from = player.currentPosition
        val y = bar.height / 2f
        // Maps a fraction to an x inside the bar's padding, where the track is.
        fun x(f: Float) = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * f
        ev(ACTION_DOWN, x(0.25f), y, bar)
        ev(ACTION_MOVE, x(0.5f), y, bar)
        // Half of the 40 s item is 20000 ms, within a second.
        assertTrue(abs(bar.progress - 20_000) < 1000)
        assertEquals(time(bar.progress.toLong()), v<TextView>(R.id.position).text.toString())
        // Moving the bar does not seek the player.
        assertEquals(from, player.currentPosition)
        ev(ACTION_UP, x(0.5f), y, bar)
        assertEquals(bar.progress.toLong(), player.currentPosition)
    }

    @Test
    fun theTitleBarNamesTheItemShowsTvOnlyForCanHdmiRotatesAndCloses() {
        start("Big.Buck.Bunny.2008.mp4" to true, "Short.Clip.mp4" to false)
        // The title is the file name without the extension, with dots shown as spaces.
        assertEquals("Big Buck Bunny 2008", v<TextView>(R.id.txt_video_name).text.toString())
        assertTrue(shown(R.id.tv) && shown(R.id.dlna))
        v<View>(R.id.btn_next).performClick()
        host.pump(1000)
        assertEquals("Short Clip", v<TextView>(R.id.txt_video_name).text.toString())
        assertFalse(shown(R.id.tv) || shown(R.id.dlna))

        v<View>(R.id.btn_orientation).performClick() // portrait now
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        // Tells the activity it is now landscape, so the next click asks for portrait.
        ctl.configurationChange(Configuration(a.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        v<View>(R.id.btn_orientation).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)

        v<View>(R.id.back).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun theLanguageGivenAtStartPicksTheStrings() {
        val item = host.dart.playMessage("/Short.Clip.mp4", "admin", "sid-1", false)
        fun speedLabel(lang: String, default: Locale): String {
            Locale.setDefault(default)
            // Starts directly with lang, after the default locale has been set.
            MExoPlayerActivity.start(host.app, listOf(item), 0, lang)
            ctl = host.launch()
            // Each activity is destroyed before the next launch.
            return v<TextView>(R.id.btn_speed).text.toString().also { ctl.pause().stop().destroy() }
        }
        assertEquals("Speed", speedLabel("en", Locale.CHINA))
        assertEquals("倍速", speedLabel("zh", Locale.CHINA)) // "zh" is no key: a listed default is kept
        assertEquals("倍速", speedLabel("", Locale.FRANCE)) // empty is "zh": an unlisted default gives Chinese
    }
}
