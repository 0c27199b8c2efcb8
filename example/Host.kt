package example

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugins.exoplayer.ExoPlayerPlugin
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.DartSide
import standin.LocalMessenger
import standin.StubServer

/**
 * The shortest host that does Flutter's part: it starts the stand-ins (the subtitle/NAS server and
 * the Dart side), attaches the plugin to the in-process messenger as an engine would, and creates
 * the activity the plugin starts, as Android would.
 */
class Host(nasRoot: File) {
    val server = StubServer(nasRoot, nasRoot)
    val messenger = LocalMessenger()
    val dart = DartSide(messenger.dart, nasRoot, server)
    val plugin = ExoPlayerPlugin()
    val app = RuntimeEnvironment.getApplication()

    init {
        server.start()
        System.setProperty("subtitle.host", server.baseUrl)
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger.platform))
        dart.setNetParams(server.baseUrl, "nas-1", "sid-1")
        pump(0)
    }

    /** Runs the main looper for [ms] of clock time in small steps, letting the player's threads work. */
    fun pump(ms: Long = 200) {
        var left = ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
            left -= 20
        } while (left > 0)
    }

    /** Creates the activity that the plugin asked Android to start. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(): ActivityController<T> {
        val intent = shadowOf(app).nextStartedActivity
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup()
    }

    fun close() {
        plugin.onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding(app, messenger.platform))
        server.stop()
    }
}
