/*
 * Builds the list of per-track metadata entries (video, audio, subtitles) for a track-info view
 * holder and refreshes its adapter. onBind picks the source: if the player's Tracks are null or
 * empty, it asks MediaUtil.getMetadata for a TrackGroupArray asynchronously and handles the result
 * on the UI thread; otherwise it reads the Tracks directly. Both handleMetadata overloads build a
 * fresh list, optionally seeded by setVideoInfo, fill it through video, audio and text, then
 * replace tracksBeanList's contents and notify tracksAdapter. Once video has set the inherited
 * hasSetVideo flag and the list is non-empty, later binds only re-notify the adapter.
 */
package io.flutter.plugins.exoplayer.tracks

import android.app.Activity
import android.text.TextUtils
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.ui.TrackNameProvider
import com.google.common.util.concurrent.FutureCallback
import io.flutter.plugins.exoplayer.Messages
import io.flutter.plugins.exoplayer.R
import io.flutter.plugins.exoplayer.util.MediaUtil
import kotlin.Pair
import timber.log.Timber

class TracksMetaViewHolder (itemView: View) : AbsTracksMetaViewHolder(itemView) {

    /**
     * The list is rebuilt whenever it is empty or no video entry has been recorded yet, so an
     * audio-only item rebuilds on every bind. trackNameProvider must be non-null on both rebuild
     * paths because each dereferences it with !!.
     */
    fun onBind(
        context: Activity,
        tracks: Tracks?,
        mediaItem: MediaItem?,
        trackNameProvider: TrackNameProvider?,
        videoInfo: Messages.VideoInfo?
    ) {
        if (tracksBeanList.isEmpty() || !hasSetVideo) {
           if (tracks == null || tracks.isEmpty) {
              // With no usable Tracks, metadata is read from the media item itself, and the result
              // arrives later through the callback.
              MediaUtil.getMetadata(context, mediaItem, object : FutureCallback<TrackGroupArray?> {
                  override fun onSuccess(trackGroups: TrackGroupArray?) {
                      // Posting to the UI thread keeps the list mutation and adapter notification
                      // on the main thread, whatever thread the callback runs on.
                      context.runOnUiThread {
                          //最先初始化一次信息
                          handleMetadata(trackGroups, trackNameProvider!!, videoInfo)
                      }
                  }

                  override fun onFailure(t: Throwable) {
                      // On failure the list is left as it was, so an empty list makes the next
                      // bind try again.
                      Timber.d("getMetadata.error:$t")
                  }
              })
           } else {

               handleMetadata(tracks, trackNameProvider!!, videoInfo)
           }
        } else {
            tracksAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Reads only the first format of each group, in array order, with no support or forced-flag
     * filtering. A null array leaves the list and adapter untouched.
     */
    private fun handleMetadata(trackGroups: TrackGroupArray?,
                               trackNameProvider: TrackNameProvider,
                               videoInfo: Messages.VideoInfo?
    ) {
        if (trackGroups != null) {
            val metadata = ArrayList<TracksBean>()
            if (videoInfo != null) {
                setVideoInfo(metadata, videoInfo)
            }
            for (j in 0 until trackGroups.length) {
                val trackGroup = trackGroups[j]
                val format = trackGroup.getFormat(0)
                val tracks = TracksBean(trackGroup.type)
                when (trackGroup.type) {
                    C.TRACK_TYPE_AUDIO -> {
                        val formatName = trackNameProvider.getTrackName(format)
                        audio(tracks, format, formatName, metadata)
                    }
                    C.TRACK_TYPE_VIDEO -> {
                        // A video entry is built only when videoInfo is absent, so null is always
                        // what gets passed on to video here.
                        if (videoInfo == null) {
                            // For example, a 1920 by 1080 format gives "1920 × 1080". A format
                            // whose width is NO_VALUE adds no entry at all.
                            val formatName = "${format.width} × ${format.height}"
                            if (format.width != Format.NO_VALUE) {
                                video(
                                    tracks,
                                    format,
                                    formatName,
                                    metadata,
                                    videoInfo
                                )
                            }
                        }
                    }
                    C.TRACK_TYPE_TEXT -> {
                        val formatName = trackNameProvider.getTrackName(format)
                        text(tracks, formatName, metadata)
                    }
                }
            }
            // Clearing and refilling the same list object, instead of assigning a new one, keeps
            // whatever the adapter holds pointing at current data.
            tracksBeanList.clear()
            tracksBeanList.addAll(metadata)
            tracksAdapter.notifyDataSetChanged()
        }
    }

    private fun handleMetadata(tracks: Tracks,
                               trackNameProvider: TrackNameProvider,
                               videoInfo: Messages.VideoInfo?
    ) {
        val trackGroups = tracks.groups
        val metadata = ArrayList<TracksBean>()
        if (videoInfo != null) {
            setVideoInfo(metadata, videoInfo)
        }
        // 先video, 后audio, then subtitles: each type over all groups, whatever the groups' order.
        for (trackType in intArrayOf(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT)) {
            for (trackGroup in trackGroups) {
                handleTracksGroup(trackGroup, metadata, trackType, trackNameProvider, videoInfo)
            }
        }

        tracksBeanList.clear()
        tracksBeanList.addAll(metadata)
        tracksAdapter.notifyDataSetChanged()
    }

    /**
     * Adds entries only for trackType, one per supported, non-forced track. For example, an audio
     * group of three formats with one unsupported yields two audio entries.
     */
    private fun handleTracksGroup(trackGroup: Tracks.Group,
                                  metadata: ArrayList<TracksBean>,
                                  trackType: Int,
                                  trackNameProvider: TrackNameProvider,
                                  videoInfo: Messages.VideoInfo?) {
        if (trackGroup.type != trackType) return
        for (j in 0 until trackGroup.length) {
            val isSupport = trackGroup.isTrackSupported(j)

            if (isSupport) {
                val format = trackGroup.getTrackFormat(j)
                // A bit test on selectionFlags: any track marked forced, such as a forced
                // subtitle, is skipped.
                if ((format.selectionFlags and C.SELECTION_FLAG_FORCED) == 0) {
                    val tracks = TracksBean(trackGroup.type)
                    Timber.d("meta type:" + trackGroup.type)
                    when (trackGroup.type) {
                        C.TRACK_TYPE_AUDIO -> {
                            val formatName = trackNameProvider.getTrackName(format)
                            audio(tracks, format, formatName, metadata)
                        }
                        C.TRACK_TYPE_VIDEO -> {
                            if (videoInfo == null) {
                                val formatName = "${format.width} × ${format.height}"
                                if (format.width != Format.NO_VALUE) {
                                    video(
                                        tracks,
                                        format,
                                        formatName,
                                        metadata,
                                        videoInfo
                                    )
                                }
                            }
                        }
                        C.TRACK_TYPE_TEXT -> {
                            val formatName = trackNameProvider.getTrackName(format)
                            text(tracks, formatName, metadata)
                        }
                    }
                }
            }
        }
    }

    //视频数据
    fun video(
        tracks: TracksBean,
        format: Format,
        resolution: String,
        list: ArrayList<TracksBean>,
        videoInfo: Messages.VideoInfo?
    ) {
        // Set only when a video entry is actually added, which is what stops onBind from
        // rebuilding later.
        hasSetVideo = true
        tracks.title = getString(R.string.player_track_video_track)
        val pairList = ArrayList<Pair<String, String?>>()
        tracks.pairList = pairList

        // The codec row is always added, even when format.codecs is null, because the pair's value
        // is nullable.
        pairList.add(getString(R.string.player_track_video_codec) to format.codecs)

        if (!TextUtils.isEmpty(resolution)) {
            pairList.add(getString(R.string.player_track_video_resolution) to resolution)
        }

        var hasFps = false

        // A positive videoInfo.fps takes priority. Otherwise the format's frame rate is used if
        // positive: fps 0 with frameRate 29.97 gives "29.97".
        if (videoInfo != null) {

            pairList.add(getString(R.string.player_track_video_bitrate) to MediaUtil.getBitrate(videoInfo.bitrate))

            val fps = videoInfo.fps
            if (fps != null && fps > 0) {
                pairList.add(getString(R.string.player_track_video_framerate) to fps.toString())
                hasFps = true
            }

            // filesize must be non-null whenever videoInfo is passed, or this throws.
            pairList.add(getString(R.string.player_track_video_filesize) to MediaUtil.byteToString(videoInfo.filesize!!))
        }

        if (!hasFps && format.frameRate > 0) {
            pairList.add(getString(R.string.player_track_video_framerate) to format.frameRate.toString())
        }

        list.add(tracks)
    }

    //音频数据
    fun audio(
        tracks: TracksBean,
        format: Format,
        formatName: String,
        list: ArrayList<TracksBean>
    ) {
        tracks.title = getString(R.string.player_track_video_audio)
        val pairList = ArrayList<Pair<String, String?>>()
        tracks.pairList = pairList

        // Codec and bitrate rows are dropped when unknown. Bitrate is the raw bits-per-second
        // value, and NO_VALUE, being negative, fails the positive check.
        if (!TextUtils.isEmpty(format.codecs)) {
            pairList.add(getString(R.string.player_track_video_codec) to format.codecs)
        }

        if (format.bitrate > 0) {
            pairList.add(getString(R.string.player_track_video_bitrate) to format.bitrate.toString())
        }

        // A missing language becomes the text "null" here, since a nullable toString is called.
        pairList.add(getString(R.string.player_track_video_language) to format.language.toString())
        // The name from TrackNameProvider is shown under the channel label.
        pairList.add(getString(R.string.player_track_video_channel) to formatName)

        // Like bitrate, the sample rate row appears only for a positive value.
        if (format.sampleRate > 0) {
            pairList.add(getString(R.string.player_track_video_samplerate) to format.sampleRate.toString())
        }
        list.add(tracks)
    }
}
