/*
 * Drives the touch player's subtitle download dialog. openDownload starts or reuses an
 * MExoPlayerActivity, opens the subtitle popup with btn_text and taps its download entry. That
 * opens a dialog whose list is filled from searches the test server records in
 * host.server.requests. rows reads the names shown, tap clicks a row by its text, and search types
 * a keyword and presses the dialog's search button.
 */
package io.flutter.plugins.exoplayer

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import example.Host
import io.flutter.plugins.exoplayer.tracks.TracksHelper
import io.flutter.plugins.exoplayer.util.MediaUtil
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Subtitle search and download, from the subtitle popup's download entry. */
@RunWith(RobolectricTestRunner::class)
class SubtitleSearchTest {
    private val nas = File(javaClass.getResource("/nas")!!.toURI())
    private lateinit var host: Host
    private val video = "/Big.Buck.Bunny.2008.mp4"

    @After
    fun close() = host.close()

    @Test
    fun downloadedSubtitleIsSelectedOnThePlayer() {
        val activity = openDownload()
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.recycler_view)
        // Waits for the search results to be laid out as rows.
        host.until { rows(list) == listOf("Big.Buck.Bunny.en.srt", "Big.Buck.Bunny.en.sub") }
        // The NAS guessed the title (headers sid and nas), and the search used it in English.
        assertEquals("Big Buck Bunny", dialog.findViewById<EditText>(R.id.txt_video_name).text.toString())
        assertTrue(host.server.requests.contains("GET /deepnas/scrape/subtitles/search?type=movie&languages=en&query=Big+Buck+Bunny"))
        // The position in whole seconds before the download, to check later that playback went on
        // from there.
        val second = activity.playerOrNull!!.currentPosition / 1000
        tap(list, "Big.Buck.Bunny.en.srt")
        assertEquals(activity.getString(R.string.player_track_subtitle_downloading), ShadowToast.getTextOfLatestToast())

        // Saved in a folder named by MediaUtil.MD5 of the video path, under the name it had in the
        // list.
        val saved = File(activity.getExternalFilesDir(null), MediaUtil.MD5(video) + "/Big.Buck.Bunny.en.srt")
        // selectedText gives the id of the selected text track, which ends with the saved file's
        // path.
        host.until { activity.selectedText()?.endsWith(saved.absolutePath) == true }
        assertFalse(dialog.isShowing)
        assertEquals(File(nas, "subs/Big.Buck.Bunny.en.srt").readText(), saved.readText())
        // second > 0 shows play had moved on, and selecting the subtitle did not send the position
        // back.
        assertTrue(second > 0 && activity.playerOrNull!!.currentPosition >= second * 1000)
    }

    @Test
    fun searchEdges() {
        var activity = openDownload()
        var dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.recycler_view)
        host.until { rows(list).size == 2 }
        // An unsupported extension: the row goes, the dialog stays, nothing is added.
        tap(list, "Big.Buck.Bunny.en.sub")
        host.until { toast(activity, R.string.player_track_subtitle_not_support_subtitle) && rows(list).size == 1 }
        assertTrue(dialog.isShowing)
        // No subtitle was added to the player's data.
        assertEquals(emptyList<String>(), activity.playerModel.playerData.subtitles)

        // A short keyword sends nothing.
        val requests = host.server.requests.size
        // "Up" is too short a keyword to search.
        search(dialog.findViewById(R.id.txt_video_name), "Up")
        assertTrue(toast(activity, R.string.player_track_subtitle_keyword_toshort))
        host.pump()
        assertEquals(requests, host.server.requests.size)
        // The list keeps its one row from before.
        assertEquals(1, rows(list).size)

        // No results: the toast, and the list empties.
        search(dialog.findViewById(R.id.txt_video_name), "Nothing Here")
        host.until { toast(activity, R.string.player_track_subtitle_no_subtitle) }
        host.until { list.adapter!!.itemCount == 0 }

        // Reopened for the same video without NAS params: the guessed title stays and is searched,
        // no guess asked.
        host.dart.setNetParams("", "", "")
        host.pump()
        // Cleared so that only the reopened dialog's requests are compared.
        host.server.requests.clear()
        openDownload(activity)
        dialog = ShadowDialog.getLatestDialog()
        host.until { host.server.requests.isNotEmpty() }
        assertEquals("Big Buck Bunny", dialog.findViewById<EditText>(R.id.txt_video_name).text.toString())
        // Only the search itself was requested, with the title kept from the first guess.
        assertEquals(listOf("GET /deepnas/scrape/subtitles/search?type=movie&languages=en&query=Big+Buck+Bunny"), host.server.requests)
    }

    private fun openDownload(started: MExoPlayerActivity? = null): MExoPlayerActivity {
        // With no activity given, builds the Host and plays a one-item list, pumping 2 s so the
        // item loads.
        val activity = started ?: run {
            host = Host(nas)
            host.dart.playList("t", listOf(host.dart.playMessage(video, "admin", "sid-1", true)), 0)
            host.pump()
            host.launch<MExoPlayerActivity>().get().also { host.pump(2000) }
        }
        activity.findViewById<View>(R.id.btn_text).performClick()
        host.pump()
        // Reads the private tracksHelper field by reflection to reach the subtitle popup.
        val field = activity.javaClass.getDeclaredField("tracksHelper").apply { isAccessible = true }
        val popup = (field.get(activity) as TracksHelper).popupWindow!!
        val tracks = popup.contentView.findViewById<RecyclerView>(R.id.track_view)
        tap(tracks, activity.getString(R.string.player_track_subtitle_download))
        host.pump()
        return activity
    }

    private fun search(text: EditText, keyword: String) {
        text.setText(keyword)
        (text.rootView.findViewById<View>(R.id.search)).performClick()
    }

    private fun toast(activity: Activity, id: Int) = ShadowToast.getTextOfLatestToast() == activity.getString(id)

    /**
     * Reads only the children laid out at the time.
     */
    private fun rows(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txt).text.toString() }

    private fun tap(list: RecyclerView, name: String) {
        // The pump lets pending rows be laid out before they are searched.
        host.pump(0)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txt).text == name }.performClick()
    }
}
