package io.flutter.plugins.exoplayer

import android.content.Context
import android.net.Uri

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer

import io.flutter.plugins.exoplayer.util.MediaUtil

import java.io.File

object ExoSourceFactory {

    /**
     * One side-loaded subtitle per file added to the item. Its id is the file's path, which
     * ExoTracksViewHolder.selectTrack looks for. The last added is the default, so the player
     * starts with it on and does not turn it off while its file still loads.
     */
    fun createMediaItem(playerData: PlayerData, uri: String?, context: Context): MediaItem {
        val subtitles = playerData.subtitles.mapIndexed { index, path ->
            MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(File(path)))
                .setId(path)
                .setMimeType(subtitleMimeType(path))
                .setLabel(MediaUtil.getName(path))
                .setSelectionFlags(if (index == playerData.subtitles.lastIndex) C.SELECTION_FLAG_DEFAULT else 0)
                .build()
        }
        return MediaItem.Builder()
            .setUri(uri)
            .setSubtitleConfigurations(subtitles)
            .build()
    }

    fun buildPlayer(context: Context): ExoPlayer {
        return ExoPlayer.Builder(context).build()
    }

    private fun subtitleMimeType(path: String): String? {
        return when (MediaUtil.getExtensionName(path)) {
            "srt" -> MimeTypes.APPLICATION_SUBRIP
            "ass", "ssa" -> MimeTypes.TEXT_SSA
            "vtt" -> MimeTypes.TEXT_VTT
            else -> null
        }
    }
}
