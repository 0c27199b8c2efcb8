/*
 * Tests the generated Messages channels in both directions over LocalMessenger: messages sent on
 * messenger.dart reach handlers set up on messenger.platform, and the reverse. For
 * ExoVideoPlayerApi, channels are built by hand with the codec and names Messages uses, and the
 * recording api stores what arrives in calls, while failure makes every method throw so that error
 * replies can be checked. For OttApi, hand-set handlers record what the plugin sends and answer
 * with fixed values. Handlers and replies run on the main looper, so each send is followed by
 * idle().
 */
package io.flutter.plugins.exoplayer

import android.os.Looper
import io.flutter.plugin.common.BasicMessageChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.LocalMessenger

/** Messages.java through the stand-in messenger and codec, as Flutter and the plugin use them. */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    /**
     * Shared by all tests; setup() registers on its platform end, and hand-built channels use its
     * dart end.
     */
    private val messenger = LocalMessenger()
    /**
     * One entry per received call: the method name followed by its arguments in plain form, in
     * arrival order.
     */
    private val calls = mutableListOf<List<Any?>>()
    /**
     * When set, every api method throws it instead of recording.
     */
    private var failure: Throwable? = null
    private val api = object : Messages.ExoVideoPlayerApi {
        // failure is checked before anything is added, so a failing call leaves calls unchanged;
        // the last assertion of the second test relies on this.
        fun rec(vararg args: Any?) {
            failure?.let { throw it }
            calls.add(args.map(::plain))
        }
        // Each override puts its method name first, which is the same shape the first test builds
        // from sends.
        override fun play(url: Messages.PlayMessage) = rec("play", url)
        override fun setNetParams(url: String, host: String, login: String) = rec("setNetParams", url, host, login)
        override fun wFileList(dir: String, fileList: MutableList<Messages.WFile>, uname: String) = rec("wFileList", dir, fileList, uname)
        override fun setPlayInfo(caps: String, info: String, callFlutter: Messages.VideoCapsData?, error: Boolean) =
            rec("setPlayInfo", caps, info, callFlutter, error)
        override fun setPlayError(sID: Long) = rec("setPlayError", sID)
        override fun finishPlay() = rec("finishPlay")
        override fun playList(listName: String, playList: MutableList<Messages.PlayMessage>, position: Long?) =
            rec("playList", listName, playList, position)
    }

    /** A message as its fields, to compare what was sent with what arrived (types included). */
    private fun plain(v: Any?): Any? = when (v) {
        is Messages.PlayMessage -> v.toList()
        is Messages.WFile -> v.toList()
        is Messages.Caps -> v.toList()
        is Messages.VideoInfo -> v.toList()
        is Messages.VideoCapsData -> plain(v.toList())
        is List<*> -> v.map(::plain)
        else -> v
    }

    /**
     * Runs queued main-looper tasks; without it no handler or reply callback would have run yet.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * path fills url, name (without its leading slash) and absolutePath, and n goes into position,
     * so the same item can carry a small or a large Long.
     */
    private fun item(path: String, n: Long) = Messages.PlayMessage.Builder().setUrl("http://nas/f?path=$path").setThumb("")
        .setName(path.substring(1)).setDir("/").setAbsolutePath(path).setUname("admin").setPosition(n).setCanHdmi(true)
        .setSid("s").build()

    private fun caps(key: String) = Messages.Caps.Builder().setKey(key).setValue2("&caps=$key").build()

    /** Flutter's call of every ExoVideoPlayerApi channel, numbers n and position included. */
    private fun sends(n: Long, position: Long?): List<Pair<String, List<Any?>?>> {
        val file = Messages.WFile.Builder().setDir("/subs/a.srt").setParent("/subs").setFilename("a.srt").setUname("admin")
            .setIsFile(true).setSize(n).build()
        // fps takes position, which is null in the second round of the first test, so a null
        // optional field is sent as well.
        val info = Messages.VideoInfo.Builder().setDuration("40").setBitrate("9000").setFilesize(n)
            .setFps(position).setWidth(64L).setHeight(n).build()
        // Nests a list of Caps and a VideoInfo inside one message, so nested codec types are
        // decoded too.
        val data = Messages.VideoCapsData.Builder().setCaps(listOf(caps("0P"), caps("240P"))).setInfo(info).build()
        // The order here is the order of the calls the first test expects; finishPlay takes no
        // arguments, so its message is null.
        return listOf(
            "play" to listOf(item("/a.mp4", n)),
            "setNetParams" to listOf("http://nas", "nas-1", "sid-1"),
            "wFileList" to listOf("/subs", listOf(file, file), "admin"),
            "setPlayInfo" to listOf("/a.mp4", "admin", data, true),
            "setPlayError" to listOf(n),
            "finishPlay" to null,
            "playList" to listOf("films", listOf(item("/a.mp4", n), item("/b.mp4", 0L)), position))
    }

    /** Sends as Flutter does; the decoded reply, or "none" when no reply came. */
    private fun send(method: String, args: List<Any?>?): Any? {
        // Stays "none" only if the callback never runs, which is different from a reply of null.
        var reply: Any? = "none"
        // The name must equal the one Messages registers: the fixed prefix plus the method name.
        BasicMessageChannel(messenger.dart, "dev.flutter.pigeon.exoplayer_android.ExoVideoPlayerApi.$method",
            Messages.ExoVideoPlayerApi.getCodec()).send(args) { reply = it }
        idle()
        return reply
    }

    @Test
    fun exoVideoPlayerApiDecodesFlutterArgumentsAndRepliesNull() {
        Messages.ExoVideoPlayerApi.setup(messenger.platform, api)
        // 7 goes over the wire as Integer, 5e9 as Long; both must arrive as Long.
        for ((n, position) in listOf(7L to 3L, 5_000_000_000L to null)) {
            calls.clear()
            val sends = sends(n, position)
            // Every call succeeds with a void result, which is answered as a one-element list
            // holding null.
            for ((method, args) in sends) assertEquals(method, listOf(null), send(method, args))
            // Both sides go through plain, so values are compared field by field with their types;
            // finishPlay's null args become just its name.
            assertEquals(sends.map { (method, args) -> plain(listOf(method) + (args ?: emptyList())) }, calls)
        }
    }

    @Test
    fun exoVideoPlayerApiRepliesErrorsAndSetupNullRemovesHandlers() {
        Messages.ExoVideoPlayerApi.setup(messenger.platform, api)
        // A FlutterError comes back as its code, message and details, in that order.
        failure = Messages.FlutterError("bad", "went wrong", listOf("d", 1))
        for ((method, args) in sends(7L, 1L)) assertEquals(method, listOf("bad", "went wrong", listOf("d", 1)), send(method, args))

        val e = IllegalArgumentException("no")
        failure = e
        // Any other exception is answered as its toString, its simple class name, and a text
        // starting with its cause and stack trace.
        val reply = send("finishPlay", null) as List<*>
        assertEquals(listOf(e.toString(), "IllegalArgumentException"), reply.take(2))
        assertTrue(reply[2].toString().startsWith("Cause: null, Stacktrace: java.lang.IllegalArgumentException: no"))

        failure = null
        // A null api removes the handlers, so each later send gets a null reply and records
        // nothing.
        Messages.ExoVideoPlayerApi.setup(messenger.platform, null)
        for ((method, args) in sends(7L, 1L)) assertEquals(method, null, send(method, args))
        // Also empty because every failing call above threw before recording.
        assertEquals(emptyList<Any>(), calls)
    }

    @Test
    fun ottApiSendsArgumentsInOrderAndHandsRepliesOn() {
        // Each message that reaches the dart end, as "method args", in arrival order.
        val dart = mutableListOf<String>()
        val list = listOf(item("/a.mp4", 5L), item("/b.mp4", 5_000_000_000L))
        // Methods missing from this map reply null, which got then shows for them.
        val answers = mapOf("getSessionId" to "sid-1", "getDownloadUrl" to "http://dl", "getPlayUrl" to "http://play", "getPlayList" to list)
        for (method in listOf("getPlayInfo", "getPlayUrl", "getSubtitlePath", "getDownloadUrl", "addFilmToHistory",
                "getPlayError", "stopPlay", "getSessionId", "getPlayList")) {
            BasicMessageChannel(messenger.dart, "dev.flutter.pigeon.exoplayer_android.OttApi.$method", Messages.OttApi.getCodec())
                .setMessageHandler { message, reply -> dart.add("$method $message"); reply.reply(answers[method]) }
        }
        // Built on the platform end, so its messages go to the handlers set just above.
        val ott = Messages.OttApi(messenger.platform)
        val got = mutableMapOf<String, Any?>()
        ott.getPlayInfo("/a.mp4", "admin", "&c") { got["getPlayInfo"] = it }
        ott.getPlayUrl("/a.mp4", "admin", "&c") { got["getPlayUrl"] = it }
        ott.getSubtitlePath("/subs", "admin") { got["getSubtitlePath"] = it }
        ott.getDownloadUrl("/s.srt", "admin") { got["getDownloadUrl"] = it }
        // The 5e9 argument is there to check that a value beyond Integer range is sent as a Long.
        ott.addFilmToHistory("/a.mp4", "admin", 12L, 5_000_000_000L) { got["addFilmToHistory"] = it }
        ott.getPlayError("/a.mp4", "admin") { got["getPlayError"] = it }
        ott.stopPlay("/a.mp4", "admin") { got["stopPlay"] = it }
        // A method without arguments sends a null message, seen below as "getSessionId null".
        ott.getSessionId { got["getSessionId"] = it }
        ott.getPlayList { got["getPlayList"] = plain(it) }
        // No callback has run before this point.
        idle()
        assertEquals(listOf("getPlayInfo [/a.mp4, admin, &c]", "getPlayUrl [/a.mp4, admin, &c]", "getSubtitlePath [/subs, admin]",
            "getDownloadUrl [/s.srt, admin]", "addFilmToHistory [/a.mp4, admin, 12, 5000000000]", "getPlayError [/a.mp4, admin]",
            "stopPlay [/a.mp4, admin]", "getSessionId null", "getPlayList null"), dart)
        // got holds each callback's decoded answer; the play list is compared through plain.
        assertEquals(mapOf("getPlayInfo" to null, "getPlayUrl" to "http://play", "getSubtitlePath" to null,
            "getDownloadUrl" to "http://dl", "addFilmToHistory" to null, "getPlayError" to null, "stopPlay" to null,
            "getSessionId" to "sid-1", "getPlayList" to plain(list)), got)
    }

    /** Leaving out any one setter of a required field makes build() throw. */
    private fun <B> requires(new: () -> B, build: (B) -> Any, vararg setters: (B) -> Any) {
        // One builder per setter, each leaving out only that setter: for PlayMessage that is nine
        // builds that must throw.
        for (skip in setters.indices) {
            val builder = new()
            setters.forEachIndexed { i, set -> if (i != skip) set(builder) }
            assertThrows("field $skip", IllegalStateException::class.java) { build(builder) }
        }
        // The same setters all applied must build, so each throw above comes from the missing
        // field alone.
        build(new().also { b -> setters.forEach { it(b) } })
    }

    @Test
    fun missingRequiredFieldFailsBuildButNullableDoesNot() {
        requires({ Messages.PlayMessage.Builder() }, { it.build() }, { it.setUrl("u") }, { it.setThumb("") },
            { it.setName("n") }, { it.setDir("/") }, { it.setAbsolutePath("/n") }, { it.setUname("admin") },
            { it.setPosition(0L) }, { it.setCanHdmi(false) }, { it.setSid("s") })
        requires({ Messages.WFile.Builder() }, { it.build() }, { it.setDir("/d") }, { it.setParent("/") },
            { it.setFilename("d") }, { it.setUname("admin") }, { it.setIsFile(false) }, { it.setSize(0L) })
        requires({ Messages.Caps.Builder() }, { it.build() }, { it.setKey("0P") }, { it.setValue2("&c") })
        // VideoInfo has no required field: an empty builder builds, and all six fields are null.
        assertEquals(listOf(null, null, null, null, null, null), Messages.VideoInfo.Builder().build().toList())
    }
}
