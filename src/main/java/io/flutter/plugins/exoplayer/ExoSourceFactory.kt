package io.flutter.plugins.exoplayer

import android.content.Context
import android.net.Uri

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer

import io.flutter.plugins.exoplayer.util.MediaUtil

import java.io.File

object ExoSourceFactory {

    /**
     * One side-loaded subtitle per file added to the item. Its id is the file's path, which
     * ExoTracksViewHolder.selectTrack looks for.
     */
    fun createMediaItem(playerData: PlayerData, uri: String?, context: Context): MediaItem {
        val subtitles = playerData.subtitles.map { path ->
            MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(File(path)))
                .setId(path)
                .setMimeType(subtitleMimeType(path))
                .setLabel(MediaUtil.getName(path))
                .setSelectionFlags(0)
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
