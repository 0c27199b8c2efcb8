/*
 * Drives both subtitle file browsers end to end. NAS tests go through openNas: a Host over a
 * folder tree, a one-item play list, the launched player activity, its subtitle popup and that
 * popup's NAS entry, which opens the dialog under test. Rows are read and tapped by their text.
 * Listing, copying and downloading finish later on other threads and the main looper, so each
 * check waits in until, which pumps and sleeps until its condition holds or 10 seconds have
 * passed. host.dart.calls shows which calls reached the dart side.
 */
package io.flutter.plugins.exoplayer

import android.app.Activity
import android.app.Dialog
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import example.Host
import io.flutter.plugins.exoplayer.browser.FileAdapter
import io.flutter.plugins.exoplayer.browser.FileBean
import io.flutter.plugins.exoplayer.browser.FileBrowserHelper
import io.flutter.plugins.exoplayer.tracks.TracksHelper
import io.flutter.plugins.exoplayer.util.MediaUtil
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The NAS subtitle browser from the subtitle popup's NAS entry, and the local subtitle browser. */
@RunWith(RobolectricTestRunner::class)
class FileBrowserTest {
    /**
     * NAS tree from the test resources, handed to Host.
     */
    private val nas = File(javaClass.getResource("/nas")!!.toURI())
    /**
     * Set by openNas and closed after each test; stays null in the local test.
     */
    private var host: Host? = null
    /**
     * Label of the up entry, which is the first row of every listing.
     */
    private val up get() = RuntimeEnvironment.getApplication().getString(R.string.player_filebrowser_back)

    @After
    fun close() {
        host?.close()
    }

    @Test
    fun nasSubtitleIsSelectedOnThePlayer() {
        val activity = openNas<MExoPlayerActivity>(nas)
        val dialog = ShadowDialog.getLatestDialog()
        // Videos are hidden: only the up entry and the folder.
        until { rows(dialog) == listOf(up, "subs") }
        tap(dialog, "subs")
        // Neither the unsupported .sub nor notes.txt is listed.
        until { rows(dialog) == listOf(up, "Big.Buck.Bunny.en.srt", "Big.Buck.Bunny.zh.srt") }
        assertEquals(activity.getString(R.string.player_filebrowser_current_path, "/subs"), path(dialog))
        tap(dialog, "Big.Buck.Bunny.zh.srt")
        // The download is expected under the external files dir, in a folder named by the MD5 of
        // the video's path.
        val saved = File(activity.getExternalFilesDir(null), MediaUtil.MD5("/Big.Buck.Bunny.2008.mp4") + "/Big.Buck.Bunny.zh.srt")
        until { activity.selectedText()?.endsWith(saved.absolutePath) == true }
        // The download URL was asked for with the full NAS path of the file and the user.
        assertTrue(host!!.dart.calls.contains("getDownloadUrl [/subs/Big.Buck.Bunny.zh.srt, admin]"))
        assertFalse(dialog.isShowing)
        // The saved file has the same text as the source.
        assertEquals(File(nas, "subs/Big.Buck.Bunny.zh.srt").readText(), saved.readText())
    }

    @Test
    fun nasBrowserEdges() {
        val activity = openNas<MExoPlayerActivity>(nas)
        val dialog = ShadowDialog.getLatestDialog()
        // Waits for the first listing, the up entry plus "subs".
        until { rows(dialog).size == 2 }
        // A listing that is not code "0" shows only the up entry.
        activity.playerModel.fileBrowserHelper.wFileList("1", mutableListOf(Messages.WFile.Builder()
            .setDir("/subs").setParent("/").setFilename("subs").setUname("admin").setIsFile(false).setSize(0L).build()), "/")
        // Listing code "1" drops the folder that was passed in.
        until { rows(dialog) == listOf(up) }
        // Up at "/" closes the dialog.
        tap(dialog, up)
        assertFalse(dialog.isShowing)

        // Nothing opens without the video's path, folder or user.
        ShadowDialog.reset()
        host!!.dart.calls.clear()
        // A fresh helper, with each argument list blanking one of path, folder and user in turn.
        val browser = FileBrowserHelper()
        for (args in listOf(listOf("", "/", "admin"), listOf("/a.mp4", "", "admin"), listOf("/a.mp4", "/", ""))) {
            browser.showNasFileDialog(activity, args[0], args[1], args[2], listener { error("picked $it") })
        }
        // Lets any queued work run; after that there is still no dialog and no call.
        host!!.pump()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(emptyList<String>(), host!!.dart.calls)
    }

    @Test
    fun tvBackKeyListsTheParentUpToTheRoot() {
        // Set before launch, so the activity is created with the television qualifier.
        RuntimeEnvironment.setQualifiers("+television")
        // A copy in the cache dir lets the test add subs/more without touching the resources.
        val root = File(RuntimeEnvironment.getApplication().cacheDir, "nas").apply { nas.copyRecursively(this) }
        File(root, "subs/more").mkdirs()
        val activity = openNas<ExoPlayerActivity>(root)
        val dialog = ShadowDialog.getLatestDialog()
        // Used to tell whether the player itself also reacted to the key.
        val bottomBar = activity.findViewById<View>(R.id.bottom_bar)
        until { rows(dialog).size == 2 }
        tap(dialog, "subs")
        until { rows(dialog).contains("more") }
        tap(dialog, "more")
        until { rows(dialog) == listOf(up) }

        // Below the root the key, which the remote gives the shown dialog, lists the parent and
        // the player does nothing else.
        bottomBar.visibility = View.VISIBLE
        // Sent to the dialog, so the dialog's key handling is what is tested here.
        back(dialog::dispatchKeyEvent)
        assertEquals(View.VISIBLE, bottomBar.visibility)
        until { rows(dialog).contains("more") }
        assertEquals(activity.getString(R.string.player_filebrowser_current_path, "/subs"), path(dialog))
        back(dialog::dispatchKeyEvent)
        until { rows(dialog).contains("subs") }
        assertEquals(activity.getString(R.string.player_filebrowser_current_path, "/"), path(dialog))

        // At the root the player handles it: the bar hides, nothing is listed.
        val calls = host!!.dart.calls.size
        // This time the key goes to the activity, not the dialog.
        back(activity::dispatchKeyEvent)
        assertEquals(View.GONE, bottomBar.visibility)
        host!!.pump()
        // No new listing was asked for.
        assertEquals(calls, host!!.dart.calls.size)
    }

    @Test
    fun localSubtitleIsCopiedAndHandedOn() {
        // Root of external storage, the highest folder up may reach.
        val root = Environment.getExternalStorageDirectory()
        val folder = File(root, "subs").apply { File(this, "inner").mkdirs() }
        File(folder, "a.srt").writeText("1\n00:00:01,000 --> 00:00:02,000\nHi\n")
        File(folder, "notes.txt").writeText("no")
        // A plain activity is enough, since the local browser needs no player.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var picked: FileBean? = null
        FileBrowserHelper().showFileDialog(activity, folder.absolutePath, listener { picked = it })
        val dialog = ShadowDialog.getLatestDialog()
        until { rows(dialog).isNotEmpty() }
        // Up stays first, and the other rows are sorted because their order is not fixed.
        assertEquals(listOf(up, "a.srt", "inner"), listOf(up) + rows(dialog).drop(1).sorted())
        tap(dialog, "inner")
        until { rows(dialog) == listOf(up) }
        // Back, as up, lists the parent folder.
        back(dialog::dispatchKeyEvent)
        until { rows(dialog).contains("a.srt") }
        // Up goes no higher than external storage's root.
        tap(dialog, up)
        until { rows(dialog).contains("subs") }
        // A second up at the root stays there, as the path text shows.
        tap(dialog, up)
        assertEquals(activity.getString(R.string.player_filebrowser_current_path, root.absolutePath), path(dialog))
        tap(dialog, "subs")
        until { rows(dialog).contains("a.srt") }
        tap(dialog, "a.srt")
        until { picked != null }
        val copy = File(picked!!.path)
        assertFalse(dialog.isShowing)
        // The copy lands in the app's own external files dir, not in the picked folder.
        assertTrue(copy.absolutePath.startsWith(activity.getExternalFilesDir(null)!!.absolutePath))
        assertEquals(File(folder, "a.srt").readText(), copy.readText())
    }

    private inline fun <reified T : Activity> openNas(root: File): T {
        val host = Host(root).also { host = it }
        // One play item, starting at position 0.
        host.dart.playList("t", listOf(host.dart.playMessage("/Big.Buck.Bunny.2008.mp4", "admin", "sid-1", true)), 0)
        host.pump()
        val activity = host.launch<T>().get()
        host.pump(2000)
        // Opens the subtitle track popup.
        activity.findViewById<View>(R.id.btn_text).performClick()
        host.pump()
        // tracksHelper is private on the activity, so it is read by reflection; popupWindow is
        // internal.
        val field = activity.javaClass.getDeclaredField("tracksHelper").apply { isAccessible = true }
        val tracks = (field.get(activity) as TracksHelper).popupWindow!!.contentView.findViewById<RecyclerView>(R.id.track_view)
        // Lets the popup's list create its row views before they are searched.
        host.pump(0)
        (0 until tracks.childCount).map { tracks.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txt).text == activity.getString(R.string.player_track_subtitle_nas) }.performClick()
        host.pump()
        return activity
    }

    private fun listener(picked: (FileBean) -> Unit) = object : FileAdapter.SelectFileListener {
        override fun selected(position: Int, fileBean: FileBean) = picked(fileBean)
    }

    /**
     * A down then an up event, as a real key press arrives.
     */
    private fun back(dispatch: (KeyEvent) -> Boolean) {
        dispatch(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dispatch(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    /**
     * With a host, pumps through it; the local test has none, so only the main looper is run.
     */
    private fun idle(ms: Long) = host?.pump(ms) ?: ShadowLooper.idleMainLooper()

    private fun until(cond: () -> Boolean) {
        // Ten-second limit; after it check throws "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(20)
            Thread.sleep(20)
        }
    }

    private fun path(dialog: Dialog) = dialog.findViewById<TextView>(R.id.path).text.toString()

    private fun list(dialog: Dialog) = dialog.findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * Reads only the row views the list has created, not the whole data set.
     */
    private fun rows(dialog: Dialog) = list(dialog).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txt).text.toString() }
    }

    private fun tap(dialog: Dialog, name: String) {
        // Runs pending work first, so the rows match the latest listing; first() throws if no row
        // has that text.
        idle(0)
        val list = list(dialog)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txt).text == name }.performClick()
    }
}
