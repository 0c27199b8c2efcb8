/*
 * Shows media track metadata as a titled RecyclerView in which each row is a TracksBean: a heading
 * plus label/value pairs. The init block finds the views and binds a VideoTracksAdapter to
 * tracksBeanList itself, so rows come from whatever setVideoInfo and text append to that list.
 * ViewHolder.onBind rebuilds a row's pair views from the bean on every bind. No method here
 * notifies the adapter, so list changes appear only once something else does.
 */
package io.flutter.plugins.exoplayer.tracks

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.flutter.plugins.exoplayer.Messages
import io.flutter.plugins.exoplayer.R
import io.flutter.plugins.exoplayer.util.MediaUtil

abstract class AbsTracksMetaViewHolder(itemView: View) {
    var titleView: TextView
    var tracksView: RecyclerView
    var tracksAdapter: VideoTracksAdapter
    var itemView: View

    /**
     * The adapter holds this same list object. Its initializer runs before the init block below
     * because it is declared earlier.
     */
    val tracksBeanList: ArrayList<TracksBean> = ArrayList()

    /**
     * Cleared to false by reset, together with the list.
     */
    var hasSetVideo = false
    fun getString(resId: Int): String {
        return itemView.context.getString(resId)
    }

    /**
     * As an inner class, a TracksBean can only be created through an instance of this holder. type
     * holds a media3 track-type constant such as C.TRACK_TYPE_VIDEO.
     */
    inner class TracksBean(type: Int) {
        var title: String? = null
        var pairList: List<Pair<String, String?>> = ArrayList()
        var type = 0

        override fun toString(): String {
            return "Tracks(title=" + title + ", tracksBeans=" + pairList + ")"
        }

        init {
            this.type = type
        }
    }

    fun reset() {
        tracksBeanList.clear()
        hasSetVideo = false
    }

    /**
     * Turns the given bean into a subtitle group with one language row and appends it to the end
     * of list, so it follows any video entry.
     */
    fun text(tracks: TracksBean, formatName: String, list: ArrayList<TracksBean>) {
            tracks.title = getString(R.string.player_track_video_subtitle)

            val pairList: MutableList<Pair<String, String>> = ArrayList()
            tracks.pairList = pairList
            pairList.add(Pair(getString(R.string.player_track_video_language), formatName))
            list.add(tracks)
    }

    /**
     * A null videoInfo adds nothing. Otherwise the rows are, in order, resolution, bitrate, frame
     * rate when present, and file size. A null filesize makes the !! throw a NullPointerException
     * before anything is added.
     */
    fun setVideoInfo(list: ArrayList<TracksBean>, videoInfo: Messages.VideoInfo?) {
        if (videoInfo == null) return
        val videoInfoBean =  TracksBean(C.TRACK_TYPE_VIDEO)
        videoInfoBean.title = getString(R.string.player_track_video_track)
        val pairList:MutableList<Pair<String, String>> = ArrayList()
        videoInfoBean.pairList = pairList

        val resolution = getString(R.string.player_track_video_resolution)
        // For example, width 1920 and height 1080 give "1920 × 1080".
        val value = "${videoInfo.width} \u00d7 ${videoInfo.height}"
        pairList.add(Pair(resolution, value))

        val bitrateStr = getString(R.string.player_track_video_bitrate)
        pairList.add(Pair(bitrateStr, MediaUtil.getBitrate(videoInfo.bitrate)!!))


        val fps = videoInfo.fps
        // The frame-rate row is left out when fps is null or not positive, so an fps of 0 adds no
        // row.
        if (fps != null && fps > 0) {
            val frameRate = getString(R.string.player_track_video_framerate)
            pairList.add(Pair(frameRate, fps.toString()))
        }
        val fileSize = getString(R.string.player_track_video_filesize)
        pairList.add(Pair(fileSize, MediaUtil.byteToString(videoInfo.filesize!!)))

        // The video track entry always goes first in the list
        list.add(0,videoInfoBean)
    }

    /**
     * Gives one row per bean, in list order, and reads the list directly at bind time.
     */
    class VideoTracksAdapter(tracksList: List<TracksBean>) :
        RecyclerView.Adapter<ViewHolder>() {
        var tracksList: List<TracksBean>
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.metadata_layout, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(
            viewHolder: ViewHolder,
            position: Int
        ) {
            viewHolder.onBind(tracksList[position])
        }

        override fun getItemCount(): Int {
            return tracksList.size
        }

        init {
            this.tracksList = tracksList
        }
    }

    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.title)
        var layout_metadata: LinearLayout = itemView.findViewById(R.id.layout_metadata)
        fun onBind(bean: TracksBean) {
            title.text = bean.title
            // Recycled holders still hold the pair views of their previous bean. Without this,
            // rows would pile up.
            layout_metadata.removeAllViews()
            val inflater = LayoutInflater.from(itemView.context)
            for (pair in bean.pairList) {
                // Passing false lets the item use layout_metadata's layout params without
                // attaching it yet, because addView below attaches it.
                val pairItemView: View = inflater.inflate(R.layout.metadata_item, layout_metadata, false)
                val tvTitle = pairItemView.findViewById<TextView>(R.id.title)
                val tvValue = pairItemView.findViewById<TextView>(R.id.value)
                tvTitle.text = pair.first
                tvValue.text = pair.second
                layout_metadata.addView(pairItemView)
            }
        }
    }

    init {
        this.itemView = itemView
        titleView = itemView.findViewById(R.id.title)
        tracksView = itemView.findViewById(R.id.track_view)
        // Setting this to null turns off the item change animations.
        tracksView.itemAnimator = null
        titleView.setText(R.string.player_track_video_title)
        tracksView.setLayoutManager(LinearLayoutManager(itemView.context))
        tracksAdapter = VideoTracksAdapter(tracksBeanList)
        tracksView.adapter = tracksAdapter
    }
}
