package io.flutter.plugins.exoplayer.tracks

import android.app.Activity
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.TrackNameProvider
import io.flutter.plugins.exoplayer.Messages
import io.flutter.plugins.exoplayer.R
import timber.log.Timber

/**
 * The popups over the player, each shown just above its button. Only one shows at a time.
 */
class TracksHelper {
    // The popup that shows now (or showed last); internal so tests can reach its rows.
    internal var popupWindow: PopupWindow? = null

    private var capsData: Messages.VideoCapsData? = null
    private var resolutions: List<Resolution> = ArrayList()

    private val audioTracks = ArrayList<TrackInformation>()
    private val textTracks = ArrayList<TrackInformation>()

    // Kept across shows while an item plays: the speed list keeps its choice and the info list
    // is built once. Each keeps its own popup, since its view can only sit in one window.
    private var speedHolder: SpeedHolder? = null
    private var speedWindow: PopupWindow? = null
    private var metaHolder: TracksMetaViewHolder? = null
    private var metaWindow: PopupWindow? = null

    fun showAudioTracks(player: ExoPlayer?, activity: Activity, anchor: View, trackNameProvider: TrackNameProvider) {
        fillTracks(audioTracks, player, C.TRACK_TYPE_AUDIO, trackNameProvider)
        showTracks(player, activity, anchor, R.string.player_track_video_audio, audioTracks, C.TRACK_TYPE_AUDIO, null)
    }

    /**
     * The text tracks are followed by two entries that go to the listener: download subtitles
     * and add a subtitle file from the NAS.
     */
    fun showTextTracks(
        player: ExoPlayer?,
        activity: Activity,
        anchor: View,
        trackNameProvider: TrackNameProvider,
        listener: TracksAdapter.SelectTrackListener
    ) {
        fillTracks(textTracks, player, C.TRACK_TYPE_TEXT, trackNameProvider)
        textTracks.add(TrackInformation(TrackInformation.TYPE_DOWNLOAD_TRACK,
            activity.getString(R.string.player_track_subtitle_download)))
        textTracks.add(TrackInformation(TrackInformation.TYPE_NAS_TRACK,
            activity.getString(R.string.player_track_subtitle_nas)))
        showTracks(player, activity, anchor, R.string.player_track_video_subtitle, textTracks, C.TRACK_TYPE_TEXT, listener)
    }

    /**
     * Without a current media item the info is read from currentUrl, when there is one.
     */
    fun showMetaTracks(
        player: ExoPlayer?,
        activity: Activity,
        currentUrl: String?,
        anchor: View,
        trackNameProvider: TrackNameProvider
    ) {
        val holder = metaHolder ?: TracksMetaViewHolder(inflate(activity)).also {
            metaHolder = it
            metaWindow = createWindow(it.itemView)
        }
        var mediaItem = player?.currentMediaItem
        if (mediaItem == null && !TextUtils.isEmpty(currentUrl)) {
            mediaItem = MediaItem.fromUri(currentUrl!!)
        }
        holder.onBind(activity, player?.currentTracks, mediaItem, trackNameProvider, capsData?.info)
        show(metaWindow!!, anchor)
    }

    fun showResolutionWindow(activity: Activity, anchor: View, listener: ResolutionAdapter.ResolutionListener) {
        val view = inflate(activity)
        val holder = ResolutionHolder(activity, activity.getString(R.string.player_track_video_resolution))
        holder.setView(view)
        holder.initAdapter(resolutions) { position, resolution ->
            hideAllPopupWindow()
            listener.selected(position, resolution)
        }
        show(createWindow(view), anchor)
    }

    fun showSpeedWindow(activity: Activity, anchor: View, listener: SpeedAdapter.SelectSpeedListener) {
        val holder = speedHolder ?: SpeedHolder(activity, activity.getString(R.string.player_speed)).also {
            val view = inflate(activity)
            it.setView(view)
            speedHolder = it
            speedWindow = createWindow(view)
        }
        holder.setListener { position, speed ->
            hideAllPopupWindow()
            listener.selected(position, speed)
        }
        show(speedWindow!!, anchor)
    }

    /**
     * resolutions is the caller's list itself, so later changes to it show in the popup.
     */
    fun setCapsData(capsData: Messages.VideoCapsData?, resolutions: List<Resolution>) {
        this.capsData = capsData
        this.resolutions = resolutions
    }

    /**
     * Drops the old text list; the next show builds it from the new player's tracks.
     */
    @Suppress("UNUSED_PARAMETER")
    fun resetTextTracks(player: ExoPlayer?) {
        textTracks.clear()
    }

    /**
     * A new item starts with empty track and info lists and at 1x. Its popups belong to the old
     * item, so they are closed first.
     */
    fun clearOld() {
        hideAllPopupWindow()
        audioTracks.clear()
        textTracks.clear()
        capsData = null
        metaHolder?.reset()
        speedHolder = null
        speedWindow = null
    }

    fun hideAllPopupWindow() {
        popupWindow?.dismiss()
        popupWindow = null
    }

    private fun showTracks(
        player: ExoPlayer?,
        activity: Activity,
        anchor: View,
        titleRes: Int,
        list: List<TrackInformation>,
        trackType: Int,
        listener: TracksAdapter.SelectTrackListener?
    ) {
        val view = inflate(activity)
        val adapter = TracksAdapter(list, listener, trackType) { track ->
            Timber.d("select track:$track")
            ExoTracksViewHolder.select(player, track.group!!, track.index)
            hideAllPopupWindow()
        }
        ExoTracksViewHolder(view).onBind(activity.getString(titleRes), adapter)
        show(createWindow(view), anchor)
    }

    /**
     * Every supported track of that type, marked when the player plays it.
     */
    private fun fillTracks(
        list: ArrayList<TrackInformation>,
        player: ExoPlayer?,
        trackType: Int,
        trackNameProvider: TrackNameProvider
    ) {
        list.clear()
        val groups = player?.currentTracks?.groups ?: return
        for (group in groups) {
            if (group.type != trackType) continue
            for (i in 0 until group.length) {
                if (group.isTrackSupported(i)) {
                    val name = trackNameProvider.getTrackName(group.getTrackFormat(i))
                    list.add(TrackInformation(TrackInformation.TYPE_TRACK, name, group, i, group.isTrackSelected(i)))
                }
            }
        }
    }

    private fun inflate(activity: Activity): View {
        return View.inflate(activity, R.layout.track_popup, null)
    }

    private fun createWindow(view: View): PopupWindow {
        return PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
    }

    /**
     * Places the popup's bottom edge at the anchor's top, so a list that fills in later grows
     * upwards.
     */
    private fun show(window: PopupWindow, anchor: View) {
        hideAllPopupWindow()
        val location = IntArray(2)
        anchor.getLocationInWindow(location)
        val bottom = anchor.rootView.height - location[1]
        window.showAtLocation(anchor, Gravity.BOTTOM or Gravity.LEFT, location[0], bottom)
        popupWindow = window
    }
}
