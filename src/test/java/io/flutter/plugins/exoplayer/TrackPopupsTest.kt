/*
 * Robolectric tests of the player's track popups for resolution, speed, audio, subtitles and media
 * info, plus two tests that call PlayerModel.updateCaps and TracksMetaViewHolder directly. Each
 * activity test builds a Host on the nas resource folder and queues a play list through the host's
 * dart side, whose recorded calls some tests check. It then launches the activity and waits for
 * the ready state. Every click pumps the host before anything is asserted. Popup rows are read
 * from the track_view list of the latest popup window, with the selected row marked by a leading
 * star.
 */
package io.flutter.plugins.exoplayer

import android.app.Activity
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.DefaultTrackNameProvider
import androidx.recyclerview.widget.RecyclerView
import example.Host
import io.flutter.plugins.exoplayer.tracks.TracksMetaViewHolder
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The track popups, each opened by a click on its button. */
@RunWith(RobolectricTestRunner::class)
class TrackPopupsTest {
    /**
     * Root folder handed to Host. Subtitle files are read from its subs folder, and the last test
     * builds its media item from the file at bbb under it.
     */
    private val nas = File(javaClass.getResource("/nas")!!.toURI())
    /**
     * The sample video's play path. It is also the first argument of the getPlayUrl call that the
     * resolution test checks.
     */
    private val bbb = "/Big.Buck.Bunny.2008.mp4"
    /**
     * Stays null in tests that never call start, so close must tolerate null.
     */
    private var host: Host? = null
    /**
     * Throws if start has not run yet.
     */
    private val h get() = host!!

    @After
    fun close() {
        host?.close()
    }

    /**
     * Each path becomes a play message for user admin with session sid-1, and the list starts at
     * index 0. The pump lets the host take the list before the activity launches, and the return
     * waits until the player reports STATE_READY.
     */
    private fun start(vararg paths: String = arrayOf(bbb)): Activity {
        host = Host(nas)
        h.dart.playList("t", paths.map { h.dart.playMessage(it, "admin", "sid-1", true) }, 0)
        h.pump()
        return h.launch<Activity>().get().also { a -> h.until { a.playerOrNull?.playbackState == Player.STATE_READY } }
    }

    /**
     * Pumps after the click so that the popup or player change it triggers has happened before the
     * caller asserts.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { h.pump() }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.player() = playerOrNull!!
    /**
     * Each button click opens a new window, so the latest one is the popup just opened.
     */
    private fun popup() = shadowOf(h.app).latestPopupWindow
    private fun rows(): List<View> {
        // Fails at once if the popup has already closed, for example after a pick.
        assertTrue(popup().isShowing)
        val list = popup().contentView.findViewById<RecyclerView>(R.id.track_view)
        // Only the RecyclerView's laid-out children are read, which is enough for the short lists
        // these tests open.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
    /** The rows' texts, the marked one starred. */
    private fun labels() = rows().map { (if (it.isSelected) "*" else "") + (it as TextView).text }
    /**
     * Throws NoSuchElementException if no row has exactly this text. The pump lets the pick take
     * effect before the caller's asserts.
     */
    private fun pick(label: String) = rows().first { (it as TextView).text == label }.performClick().also { h.pump() }

    /** Makes AAC decodable, so the audio track is supported (Robolectric has no codecs). */
    private fun addAacDecoder() {
        // A 44100 Hz stereo AAC format used as the capability the added codec declares.
        val aac = MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 44100, 2)
        // The codec is listed under the name test.aac, and the decoder registered next uses the
        // same name so that it can be created.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build())
        // The decoder uses 8192-byte input and output buffers and copies each input buffer
        // straight to the output.
        ShadowMediaCodec.addDecoder("test.aac", ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
        // Without clearing the cache, a decoder lookup made before the codec was added could still
        // report AAC as unsupported.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    @Test
    fun resolutionPickReplaysAtTheSameSecondWithItsCaps() {
        val a = start()
        // Two caps whose value2 is "&caps=" plus the key, for example "&caps=720P".
        val caps = listOf("720P", "1080P").map { Messages.Caps.Builder().setKey(it).setValue2("&caps=$it").build() }
        h.dart.setPlayInfo(bbb, "admin", Messages.VideoCapsData.Builder().setCaps(caps).build(), false)
        h.pump(500)
        // After the caps arrive, the button shows 1080P, the entry listed right after Original.
        assertEquals("1080P", a.text(R.id.btn_resolution))
        a.click(R.id.btn_resolution)
        assertEquals(listOf("Original", "*1080P", "720P"), labels())
        // The seek happens before the pick, so the replay has to restore second 20.
        a.player().seekTo(20_000)
        h.pump()
        pick("720P")
        assertFalse(popup().isShowing)
        assertEquals("720P", a.text(R.id.btn_resolution))
        h.until { a.playerOrNull?.playbackState == Player.STATE_READY }
        // Takes the last getPlayUrl call, since starting playback already made one. The new call
        // must carry the picked cap's value.
        assertEquals("getPlayUrl [$bbb, admin, &caps=720P]", h.dart.calls.last { it.startsWith("getPlayUrl") })
        // Integer division compares whole seconds, so a replay a few hundred milliseconds past 20
        // s still passes.
        assertEquals(20, a.player().currentPosition / 1000)
    }

    @Test
    fun speedPickSetsPlayerSpeedAndLabelUntilTheNextItem() {
        // Two items, so that btn_next can move to a second one.
        val a = start(bbb, "/Short.Clip.mp4")
        a.click(R.id.btn_speed)
        assertEquals(listOf("0.5X", "0.75X", "*1.0X", "1.25X", "1.5X", "2.0X"), labels())
        pick("1.5X")
        assertEquals(1.5f, a.player().playbackParameters.speed)
        assertEquals("1.5X", a.text(R.id.btn_speed))
        a.click(R.id.btn_speed)
        pick("1.0X")
        assertEquals(1f, a.player().playbackParameters.speed)
        // Going back to 1.0X restores the button's plain "Speed" label instead of showing "1.0X".
        assertEquals("Speed", a.text(R.id.btn_speed))
        a.click(R.id.btn_speed)
        pick("2.0X")
        // 2.0X is set, then the next item starts.
        a.click(R.id.btn_next)
        assertEquals("Speed", a.text(R.id.btn_speed))
        a.click(R.id.btn_speed)
        // Index 2 is 1.0X among the six speeds, so the new item starts marked at normal speed
        // again.
        assertEquals("*1.0X", labels()[2])
    }

    @Test
    fun audioPopupListsSupportedTracksAndPickSelects() {
        // Must run before start, so the audio track counts as supported when tracks are first
        // evaluated.
        addAacDecoder()
        val a = start()
        a.click(R.id.btn_audio)
        val mono = "Mono, 0.02 Mbps"
        // The sample's single audio track is listed and already marked.
        assertEquals(listOf("*$mono"), labels())
        pick(mono)
        assertFalse(popup().isShowing)
        val group = a.player().currentTracks.groups.first { it.type == C.TRACK_TYPE_AUDIO }
        // Picking a track is checked through the override stored for the audio group's track
        // group.
        assertTrue(a.player().trackSelectionParameters.overrides.containsKey(group.mediaTrackGroup))
    }

    @Test
    fun subtitlePopupShowsAddedTracksSelectsTheLastOnceAndPickSelects() {
        // The cast gives access to playerModel and addTrackToMedia.
        val a = start() as MExoPlayerActivity
        a.click(R.id.btn_text)
        // With no subtitle tracks, only the two action rows are listed.
        assertEquals(listOf("Download subtitles", "Add subtitle from NAS"), labels())
        for (lang in listOf("en", "zh")) a.playerModel.playerData.addSubtitle(File(nas, "subs/Big.Buck.Bunny.$lang.srt").path)
        a.addTrackToMedia()
        fun selected() = a.playerOrNull?.currentTracks?.groups?.filter { it.type == C.TRACK_TYPE_TEXT && it.isSelected }
            ?.map { it.getTrackFormat(0).label }
        // Waits until exactly one text track is selected after both files are added.
        h.until { selected()?.size == 1 }
        a.click(R.id.btn_text)
        val en = "Big.Buck.Bunny.en.srt"
        // Subtitle rows come before the action rows, and zh, the last one added, is the one
        // selected automatically.
        assertEquals(listOf(en, "*Big.Buck.Bunny.zh.srt", "Download subtitles", "Add subtitle from NAS"), labels())
        pick(en)
        h.until { selected() == listOf(en) }
        // Pumps for another half second to show that the automatic choice of the last track is not
        // applied again over the user's pick.
        h.pump(500)
        assertEquals(listOf(en), selected())
    }

    @Test
    fun subtitleEntriesReachTheTvListener() {
        // Set before start, so the launched activity is the TV one, as checked next.
        RuntimeEnvironment.setQualifiers("+television")
        val a = start()
        assertTrue(a is ExoPlayerActivity)
        a.click(R.id.btn_text)
        pick("Download subtitles")
        assertFalse(popup().isShowing)
        val search = ShadowDialog.getLatestDialog()
        // Download subtitles opens a dialog that contains the search view.
        assertTrue(search.isShowing && search.findViewById<View>(R.id.search) != null)
        search.dismiss()
        a.click(R.id.btn_text)
        pick("Add subtitle from NAS")
        // Add subtitle from NAS opens a different dialog and asks the dart side for the subtitle
        // path at "/" for admin.
        assertTrue(ShadowDialog.getLatestDialog() !== search && ShadowDialog.getLatestDialog().isShowing)
        assertTrue("getSubtitlePath [/, admin]" in h.dart.calls)
    }

    /** Media info of each entry: "title[name=value, ...]". */
    private fun infoEntries(list: ViewGroup) = (0 until list.childCount).map { list.getChildAt(it) }.map { e ->
        val rows = e.findViewById<ViewGroup>(R.id.layout_metadata)
        e.findViewById<TextView>(R.id.title).text.toString() + (0 until rows.childCount).map { rows.getChildAt(it) }
            .joinToString(", ", "[", "]") { "${it.findViewById<TextView>(R.id.title).text}=${it.findViewById<TextView>(R.id.value).text}" }
    }

    @Test
    fun mediaInfoPopupOnTvShowsVideoInfoThenAudio() {
        RuntimeEnvironment.setQualifiers("+television")
        addAacDecoder()
        val a = start()
        a.click(R.id.btn_more)
        h.pump()
        assertTrue(popup().isShowing)
        val entries = infoEntries(popup().contentView.findViewById(R.id.track_view))
        assertEquals(2, entries.size)
        // Bitrate and file size are only matched by pattern, and the message shows the actual
        // entry if it fails.
        assertTrue(entries[0], entries[0].matches(Regex("""Video\[Resolution=64 × 48, Bitrate=.+, Frame rate=5, File size=.+]""")))
        assertEquals("Audio[Codec=mp4a.40.2, Bitrate=16363, Language=und, Channels=Mono, 0.02 Mbps, Sample rate=44100]", entries[1])
    }

    @Test
    fun updateCapsInsertsOriginalAndChoosesByNetwork() {
        // A bare PlayerModel, with no activity or player behind it.
        val m = PlayerModel()
        val app = RuntimeEnvironment.getApplication()
        fun caps(vararg keys: String) =
            Messages.VideoCapsData.Builder().setCaps(keys.map { Messages.Caps.Builder().setKey(it).setValue2("v$it").build() }).build()
        // Lists every resolution as label=value2, starring the selected one.
        fun list() = m.resolutions.map { (if (it.selected) "*" else "") + it.label + "=" + it.value2 }
        // local: the original, inserted when missing, is chosen
        assertEquals("0P", m.updateCaps(caps("720P", "1080P"), true, app).key)
        // The entries are ordered Original, 1080P, 720P even though the caps arrived as 720P,
        // 1080P.
        assertEquals(listOf("*Original=&caps=demax&ffmode=3", "1080P=v1080P", "720P=v720P"), list())
        // remote with only the original: no entry after it, so the original; not inserted twice
        assertEquals("0P", m.updateCaps(caps("0P"), false, app).key)
        // A given 0P entry keeps its own value2, v0P, under the label Original.
        assertEquals(listOf("*Original=v0P"), list())
        // null caps: just the inserted original
        assertEquals("0P", m.updateCaps(null, false, app).key)
        // Each call replaces the whole list, so entries from earlier calls do not remain.
        assertEquals(listOf("*Original=&caps=demax&ffmode=3"), list())
    }

    @Test
    fun infoRowsFromVideoInfoOrVideoFormatOrTheItem() {
        // A plain activity with no player, used only as a context to inflate and bind the holder.
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Wraps one format as a non-adaptive group whose single track is handled and selected.
        fun group(f: Format) = Tracks.Group(TrackGroup(f), false, intArrayOf(C.FORMAT_HANDLED), booleanArrayOf(true))
        val video = Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setCodecs("avc1")
            .setWidth(1280).setHeight(720).setFrameRate(25f).build()
        val audio = Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setCodecs("mp4a.40.2")
            .setChannelCount(2).setSampleRate(44100).setLanguage("en").build()
        val text = Format.Builder().setSampleMimeType(MimeTypes.TEXT_VTT).setLanguage("fr").build()
        fun entries(info: Messages.VideoInfo?, vararg formats: Format, item: MediaItem? = null): List<String> {
            // Each call binds a fresh holder, so rows from earlier calls cannot leak into later
            // ones.
            val holder = TracksMetaViewHolder(View.inflate(a, R.layout.track_popup, null))
            holder.onBind(a, Tracks(formats.map { group(it) }), item, DefaultTrackNameProvider(a.resources), info)
            // Polls up to 200 times, 10 ms apart, idling the main looper, because the bean list
            // may fill only after onBind returns. If it is still empty after about two seconds,
            // the comparison sees an empty list.
            repeat(200) { if (holder.tracksBeanList.isEmpty()) Thread.sleep(10).also { shadowOf(Looper.getMainLooper()).idle() } }
            return holder.tracksBeanList.map { b -> b.title + b.pairList.joinToString(", ", "[", "]") { "${it.first}=${it.second}" } }
        }
        val audioRows = "Audio[Codec=mp4a.40.2, Language=en, Channels=English, Stereo, Sample rate=44100]"
        // File size 1258291 bytes is 1258291 / 1048576 ≈ 1.2, shown as "1.2 MB". Bitrate "2000000"
        // is shown as "2.0 Mbps". Fps 0 adds no frame-rate row.
        val info = Messages.VideoInfo.Builder().setWidth(1920).setHeight(1080).setBitrate("2000000").setFps(0).setFilesize(1258291).build()
        // with VideoInfo: its rows first, no frame rate row for 0, no video row from the format
        assertEquals(listOf("Video[Resolution=1920 × 1080, Bitrate=2.0 Mbps, File size=1.2 MB]", audioRows), entries(info, audio, video))
        // without it: the video format's rows; video, audio, subtitles whatever the groups' order
        assertEquals(listOf("Video[Codec=avc1, Resolution=1280 × 720, Frame rate=25.0]", audioRows, "Subtitle[Language=French]"),
            entries(null, text, audio, video))
        // a video format without width adds no video row
        assertEquals(listOf(audioRows), entries(null, audio, video.buildUpon().setWidth(Format.NO_VALUE).build()))
        // no tracks yet: read from the item
        val item = MediaItem.fromUri(Uri.fromFile(File(nas, bbb)))
        // With no tracks, the codec string and sample values come from the file itself, which is
        // why the codec shows as avc1.42C00A rather than avc1.
        assertEquals(listOf("Video[Codec=avc1.42C00A, Resolution=64 × 48, Frame rate=5.0]",
            "Audio[Codec=mp4a.40.2, Bitrate=16363, Language=und, Channels=Mono, 0.02 Mbps, Sample rate=44100]"), entries(null, item = item))
    }
}
