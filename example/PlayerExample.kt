package example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.media3.ui.PlayerView
import io.flutter.plugins.exoplayer.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The start: plays a folder of videos through the plugin, as a Flutter app would.
 * mvn test -Dtest=PlayerExample -Dvideos=<folder> [-Dtv=true] [-Dscreenshot=<file.png>]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land")
class PlayerExample {
    @Test
    fun start() {
        val tv = System.getProperty("tv") == "true"
        if (tv) RuntimeEnvironment.setQualifiers("+television")
        val folder = File(System.getProperty("videos") ?: error("give the folder of videos with -Dvideos=<folder>"))
        val host = Host(folder)
        val videos = folder.listFiles { f -> f.isFile && f.extension.lowercase() in setOf("mp4", "mkv", "mov", "webm") }!!.sorted()
        host.dart.playList("example", videos.map { host.dart.playMessage("/" + it.name, "admin", "sid-1", true) }, 0)
        host.pump()
        val activity = host.launch<android.app.Activity>().get()
        host.pump(3000)

        val player = activity.findViewById<PlayerView>(R.id.styled_player_view).player
        println("Flutter received: " + host.dart.calls.joinToString("\n  ", "\n  "))
        println("Activity: " + activity.javaClass.simpleName)
        println("Player URL: " + player?.currentMediaItem?.localConfiguration?.uri)
        println("Player state: " + player?.playbackState + ", position " + player?.currentPosition + " ms of " + player?.duration)
        println("Toast: " + ShadowToast.getTextOfLatestToast())

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File(System.getProperty("screenshot") ?: "target/player-${if (tv) "tv" else "touch"}.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + png.absolutePath)
        host.close()
    }
}
