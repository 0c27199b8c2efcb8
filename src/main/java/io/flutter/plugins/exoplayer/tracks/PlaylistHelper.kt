/*
 * Shows a playlist as a dialog list of play messages and reuses one dialog across calls. On the
 * first call, showPlaylistDialog builds the dialog and its adapter. On every call it resizes the
 * window, passes the non-null entries and the current index to the adapter, and shows the dialog.
 * Choosing a row forwards the position and message to the listener, then dismisses the dialog.
 */
package io.flutter.plugins.exoplayer.tracks

import android.app.Dialog
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.flutter.plugins.exoplayer.Messages
import io.flutter.plugins.exoplayer.R
import io.flutter.plugins.exoplayer.util.Utils

class PlaylistHelper() {
    private var recyclerView: RecyclerView? = null

    private var playlistAdapter: PlaylistAdapter? = null
    internal var dialog: Dialog? = null

    private fun initDialog(context: Context, playListener: PlaylistAdapter.PlayListener?) {
        // The dialog is built only once, so only the listener passed on the first call is ever
        // used.
        if (dialog == null) {
            dialog = Dialog(context, R.style.BottomDialogTheme)
            val view = View.inflate(context, R.layout.dialog_playlist, null)
            dialog!!.setContentView(view)

            recyclerView = view.findViewById(R.id.recycler_view)

            playlistAdapter = PlaylistAdapter(object : PlaylistAdapter.PlayListener {
                override fun selected(position: Int, playMessage: Messages.PlayMessage?) {
                    //Play the video
                    playListener?.let { it.selected(position, playMessage) }
                    dialog?.let { it.dismiss() }
                }
            })

            recyclerView?.let {
                it.setHasFixedSize(true)
                it.setLayoutManager(LinearLayoutManager(context))
                it.setAdapter(playlistAdapter)
            }

        }

        // This runs on every call, so the size follows the current screen; for example, a 1080 by
        // 1920 screen gives a 648 by 1440 window.
        setDialogHeight(context, dialog!!)
    }

    private fun setDialogHeight(context: Context, dialog: Dialog) {
        val layoutParams = dialog.window!!.attributes
        layoutParams.width = (Utils.getScreenWidth(context)*0.6).toInt()
        layoutParams.height = (Utils.getScreenHeight(context)*0.75).toInt()
        dialog.window!!.attributes = layoutParams
    }

    fun showPlaylistDialog(context: Context, playList:List<Messages.PlayMessage?>?, currentIndex: Int, playListener: PlaylistAdapter.PlayListener) {
        initDialog(context, playListener)
        updatePlaylist(playList, currentIndex)
        dialog?.let {
            it.show()
        }

    }

    private fun updatePlaylist(playList:List<Messages.PlayMessage?>?, currentIndex: Int) {
        playlistAdapter?.let {
            it.setCurrent(currentIndex)
            // Null entries are dropped before the adapter gets the list, and a null list stays
            // null.
            it.setPlayList(playList?.filterNotNull())
        }
    }


}
