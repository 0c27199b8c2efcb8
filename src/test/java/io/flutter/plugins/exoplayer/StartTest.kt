/*
 * Checks that Flutter's play and playList calls, sent through host.dart, open the right player
 * activity. The player must play the URL that getPlayUrl answers, with the caps suffix added. Each
 * test builds its own Host, after setting the television qualifier where needed. open launches the
 * activity, pumps a second of messages and reads the player from styled_player_view.
 */
package io.flutter.plugins.exoplayer

import android.app.Activity
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import example.Host
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: Flutter's play/playList open a player that plays the URL Flutter gives for the item. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val nas = File(javaClass.getResource("/nas")!!.toURI())
    private lateinit var host: Host

    @After
    fun close() = host.close()

    /**
     * Every item is for admin with canHdmi set.
     */
    private fun item(name: String) = host.dart.playMessage("/$name", "admin", "sid-1", true)

    /** Creates the started activity and lets getPlayInfo, setPlayInfo and getPlayUrl go round. */
    private fun open(): Pair<Activity, Player> {
        // The pump lets the plugin handle the start request before the activity is launched.
        host.pump()
        val activity = host.launch<Activity>().get()
        host.pump(1000)
        return activity to activity.findViewById<PlayerView>(R.id.styled_player_view).player!!
    }

    @Test
    fun playListOpensTouchPlayerOnItemAndPlaysGetPlayUrlAnswer() {
        host = Host(nas)
        val list = listOf(item("Big.Buck.Bunny.2008.mp4"), item("Short.Clip.mp4"))
        // Index 1 starts on the second item, SHORT.
        host.dart.playList("films", list, 1L)
        val (activity, player) = open()
        assertTrue(activity is MExoPlayerActivity)
        // Local NAS: the original ("0P") caps are asked for.
        assertEquals(listOf("getPlayInfo [/Short.Clip.mp4, admin, ]", "getPlayUrl [/Short.Clip.mp4, admin, &caps=demax&ffmode=3]"),
            host.dart.calls.take(2))
        // The played URI is the item's url with the same suffix that getPlayUrl was asked for.
        assertEquals(list[1].url + "&caps=demax&ffmode=3", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertNotEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test
    fun playOpensTvPlayerInTelevisionMode() {
        // Set before the Host is built, so the launch gets the television configuration.
        RuntimeEnvironment.setQualifiers("+television")
        host = Host(nas)
        val msg = item("Big.Buck.Bunny.2008.mp4")
        host.dart.play(msg)
        val (activity, player) = open()
        assertTrue(activity is ExoPlayerActivity)
        assertEquals(msg.url + "&caps=demax&ffmode=3", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertNotEquals(Player.STATE_IDLE, player.playbackState)
    }
}
