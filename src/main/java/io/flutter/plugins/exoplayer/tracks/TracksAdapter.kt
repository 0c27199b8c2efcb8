package io.flutter.plugins.exoplayer.tracks

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.flutter.plugins.exoplayer.R

/**
 * A tap on a track row goes to onTrack (which selects it on the player); a tap on an entry row
 * goes to the listener with the whole list and trackType.
 */
class TracksAdapter(
    private val list: List<TrackInformation>,
    private val listener: SelectTrackListener?,
    private val trackType: Int,
    private val onTrack: (TrackInformation) -> Unit,
) : RecyclerView.Adapter<TracksAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.track_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val track = list[position]
        viewHolder.txt.text = track.name
        viewHolder.itemView.isSelected = track.selected
        // The list does not change while the popup shows, so the bound position stays valid.
        viewHolder.itemView.setOnClickListener {
            if (track.type == TrackInformation.TYPE_TRACK) {
                onTrack(track)
            } else {
                listener?.selected(position, list, trackType)
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    interface SelectTrackListener {
        fun selected(position: Int, trackInformations: List<TrackInformation>, trackType: Int)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txt: TextView = itemView.findViewById(R.id.txt)
    }
}
