package io.flutter.plugins.exoplayer

import android.app.Activity
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import example.Host
import io.flutter.plugins.exoplayer.util.AppExecutors
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import org.robolectric.android.controller.ActivityController

// Helpers the player tests share.

const val BUNNY = "/Big.Buck.Bunny.2008.mp4"
const val SHORT = "/Short.Clip.mp4"

/** Starts a player as Flutter does: playList through the plugin, then the activity it asked for. */
fun Host.start(list: List<Messages.PlayMessage>, at: Long = 0): ActivityController<Activity> {
    dart.playList("list", list, at)
    pump()
    return launch<Activity>().also { settle(it.get()) }
}

/** Pumps until [ok] holds, for at most ten seconds of real time, as the player's threads run in real time. */
fun Host.until(ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!ok()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        pump(100)
    }
}

val Activity.playerOrNull get() = findViewById<PlayerView>(R.id.styled_player_view).player

/** Until the item plays, has ended or failed, or the activity closes. */
fun Host.settle(a: Activity) = until {
    a.isFinishing || a.playerOrNull?.run { playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED || playerError != null } == true
}

fun Host.msg(path: String, user: String = "admin", pos: Long = 0, hdmi: Boolean = true) =
    dart.playMessage(path, user, "sid-1", hdmi, pos)

/** Runs [f] on the disk executor after what is queued there, then lets the main thread follow. */
fun <T> Host.disk(f: () -> T): T = (AppExecutors.getInstance().diskIO() as ExecutorService).submit(Callable(f)).get().also { pump(100) }

/** The format id of the selected text track, if any. */
fun Activity.selectedText() = playerOrNull!!.currentTracks.groups
    .firstOrNull { it.type == C.TRACK_TYPE_TEXT && it.isSelected }?.getTrackFormat(0)?.id
