package io.flutter.plugins.exoplayer

import io.flutter.plugins.exoplayer.tracks.PlaylistAdapter

/**
 * The touch player's playlist pick: stores the progress of the item being left, then plays the
 * picked one.
 */
class PlayListCallback(private val activity: MExoPlayerActivity) : PlaylistAdapter.PlayListener {
    override fun selected(position: Int, playMessage: Messages.PlayMessage?) {
        activity.storeHistory()
        activity.currentIndex = position
        activity.changeVideo(position)
    }
}
