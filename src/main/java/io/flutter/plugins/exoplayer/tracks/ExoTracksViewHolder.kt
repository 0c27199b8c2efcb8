package io.flutter.plugins.exoplayer.tracks

import android.view.View
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.flutter.plugins.exoplayer.R
import timber.log.Timber

/**
 * The audio or text list of a popup: a title and the track rows.
 */
class ExoTracksViewHolder(itemView: View) {
    private val titleView: TextView = itemView.findViewById(R.id.title)
    private val recyclerView: RecyclerView = itemView.findViewById(R.id.track_view)

    init {
        // With no item animator, rows redraw without change animations.
        recyclerView.itemAnimator = null
        recyclerView.layoutManager = LinearLayoutManager(itemView.context)
    }

    fun onBind(title: String, adapter: TracksAdapter) {
        titleView.text = title
        recyclerView.adapter = adapter
    }

    companion object {
        /**
         * Selects the text track whose format id is id. A subtitle configuration's id is the
         * file's path, and media3 may prefix the format id of a side-loaded track ("1:/path").
         */
        fun selectTrack(id: String?, player: ExoPlayer?, tracks: Tracks) {
            if (id == null) return
            for (group in tracks.groups) {
                if (group.type != C.TRACK_TYPE_TEXT) continue
                for (i in 0 until group.length) {
                    val formatId = group.getTrackFormat(i).id ?: continue
                    if (formatId == id || formatId.endsWith(":$id")) {
                        Timber.d("selectTrack:$formatId")
                        select(player, group, i)
                        return
                    }
                }
            }
        }

        /**
         * Overrides the selection of the group's type with that one track and enables the type.
         */
        fun select(player: ExoPlayer?, group: Tracks.Group, index: Int) {
            player ?: return
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
                .setTrackTypeDisabled(group.type, false)
                .build()
        }
    }
}
