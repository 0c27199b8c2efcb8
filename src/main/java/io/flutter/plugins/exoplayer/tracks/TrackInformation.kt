package io.flutter.plugins.exoplayer.tracks

import androidx.media3.common.Tracks

/**
 * One row of the audio or text list: a real track (its group and index in that group) or one of
 * the two entries at the end of the text list, which have no group.
 */
class TrackInformation(
    val type: Int,
    val name: String,
    val group: Tracks.Group? = null,
    val index: Int = 0,
    val selected: Boolean = false,
) {
    override fun toString(): String {
        return "TrackInformation(type=$type, name='$name', index=$index, selected=$selected)"
    }

    companion object {
        const val TYPE_TRACK = 0
        const val TYPE_DOWNLOAD_TRACK = 1
        const val TYPE_NAS_TRACK = 2
    }
}
