/*
 * Shows a list of play messages as RecyclerView rows, each with a name, a rounded thumbnail and a
 * highlight on the current index. setPlayList swaps the whole list and redraws every row.
 * setCurrent only stores the index, so the highlight moves only when rows are bound again. Tapping
 * a row sends its position and message to the optional listener.
 */
package io.flutter.plugins.exoplayer.tracks

import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import io.flutter.plugins.exoplayer.Messages
import io.flutter.plugins.exoplayer.R
import io.flutter.plugins.exoplayer.util.MediaUtil

import java.io.File

/**
 * When playListener is null, row taps do nothing.
 */
class PlaylistAdapter(var playListener: PlayListener?) : RecyclerView.Adapter<PlaylistAdapter.ViewHolder>() {

    private var current = 0
    private var playList: List<Messages.PlayMessage> = ArrayList()
    /**
     * One shared Glide option set, used for every row: center-crop first, then round the corners
     * with a 12-pixel radius.
     */
    val roundOptions: RequestOptions =
        RequestOptions().transform(CenterCrop(), RoundedCorners(12))

    init {
        // Stable ids come from getItemId, which returns the position, so an id belongs to the row
        // slot, not to the message.
        setHasStableIds(true)
    }

    fun setPlayList(playList: List<Messages.PlayMessage>?) {
        // A null list becomes an empty one, so getItemCount returns 0 instead of failing.
        if (playList == null) {
            this.playList = ArrayList()
        } else {
            this.playList = playList
        }
        notifyDataSetChanged()
    }

    fun setCurrent(current: Int) {
        // Nothing is refreshed here, so the caller must rebind the rows for the highlight to move.
        this.current = current
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.dialog_playlist_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val message: Messages.PlayMessage = playList[position]
        // If the name is null or empty, a name taken from the file path is shown.
        viewHolder.name.text = if (!TextUtils.isEmpty(message.name)) message.name else MediaUtil.getName(
            message.absolutePath
        )
        viewHolder.itemView.setOnClickListener {
            playListener?.selected(position, message)
        }
        // The else branch clears the background because recycled views may still carry an old
        // highlight.
        if (position == current) {
            viewHolder.layoutFocus.setBackgroundColor(Color.parseColor("#ff444444"))
        } else {
            viewHolder.layoutFocus.background = null
        }
        // Rows with canHdmi set load their thumb; other rows load the file itself through a file
        // Uri.
        if (message.canHdmi) {
            Glide.with(viewHolder.icon).load(message.thumb).apply(roundOptions)
                .into(viewHolder.icon)
        } else {
            Glide.with(viewHolder.icon).load(Uri.fromFile(File(message.absolutePath)))
                .apply(roundOptions).into(viewHolder.icon)
        }
    }

    override fun getItemCount(): Int {
        return playList.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    interface PlayListener {
        fun selected(position: Int, playMessage: Messages.PlayMessage?)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var icon: ImageView
        var name: TextView
        var layoutFocus: View

        init {
            icon = itemView.findViewById(R.id.icon)
            name = itemView.findViewById(R.id.txt_video_name)
            layoutFocus = itemView.findViewById(R.id.layout_focus)
        }
    }
}
