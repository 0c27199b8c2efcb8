package io.flutter.plugins.exoplayer.util

import android.content.Context

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.MetadataRetriever
import androidx.media3.exoplayer.source.TrackGroupArray

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.MoreExecutors

import io.flutter.plugins.exoplayer.browser.FileBean

import okhttp3.Request

import java.io.File
import java.security.MessageDigest
import java.util.Locale

import timber.log.Timber

object MediaUtil {

    interface DownLoadCallBack {
        fun onSuccess(path: String?, name: String?)
        fun onFailed(tag: String?)
    }

    /**
     * Lower-case text after the last dot of the file name, "" without one.
     */
    fun getExtensionName(name: String?): String {
        val fileName = getName(name)
        val dot = fileName.lastIndexOf('.')
        if (dot < 0 || dot == fileName.length - 1) {
            return ""
        }
        return fileName.substring(dot + 1).lowercase(Locale.ROOT)
    }

    /**
     * Last segment of a path: "/a/b/c.srt" gives "c.srt".
     */
    fun getName(path: String?): String {
        if (path == null) {
            return ""
        }
        return path.trimEnd('/').substringAfterLast('/')
    }

    /**
     * Parent of a NAS dir: "/a/b" gives "/a"; "/a" and "/" give "/".
     */
    fun getParentName(dir: String): String {
        val trimmed = dir.trimEnd('/')
        val slash = trimmed.lastIndexOf('/')
        return if (slash <= 0) "/" else trimmed.substring(0, slash)
    }

    fun MD5(text: String?): String {
        val digest = MessageDigest.getInstance("MD5").digest((text ?: "").toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * A title from a file name or path: "/movies/The.Big_Movie-2009.mkv" gives "The Big Movie 2009".
     * Only a short extension holding a letter is cut, so "Up.2009" keeps its year.
     */
    fun inferName(name: String?): String {
        var title = getName(name)
        val ext = getExtensionName(title)
        if (ext.length in 1..5 && ext.any { it.isLetter() } && ext.all { it.isLetterOrDigit() }) {
            title = title.substringBeforeLast('.')
        }
        return title.replace(Regex("[._\\-\\s]+"), " ").trim()
    }

    /**
     * Bits per second as text: "1500000" gives "1.5 Mbps", "800000" gives "800 Kbps". A value that
     * is not a number is given back unchanged.
     */
    fun getBitrate(bitrate: String?): String? {
        val bps = bitrate?.trim()?.toDoubleOrNull() ?: return bitrate
        return when {
            bps >= 1_000_000 -> String.format(Locale.US, "%.1f Mbps", bps / 1_000_000)
            bps >= 1_000 -> String.format(Locale.US, "%.0f Kbps", bps / 1_000)
            else -> String.format(Locale.US, "%.0f bps", bps)
        }
    }

    /**
     * A size in bytes as text, in steps of 1024: 1258291 gives "1.2 MB".
     */
    fun byteToString(bytes: Long): String {
        if (bytes < 1024) {
            return "$bytes B"
        }
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }

    /**
     * Copies a local subtitle file into the app's own storage, in a "subtitle" folder. The callback
     * runs on the main thread.
     */
    fun copy(context: Context, fileBean: FileBean, callBack: DownLoadCallBack) {
        AppExecutors.getInstance().diskIO().execute {
            try {
                val dir = File(appDir(context), "subtitle")
                dir.mkdirs()
                val target = File(dir, fileBean.name)
                File(fileBean.path).copyTo(target, overwrite = true)
                onMain { callBack.onSuccess(target.absolutePath, fileBean.name) }
            } catch (e: Exception) {
                Timber.e(e, "copy failed:$fileBean")
                onMain { callBack.onFailed(e.message) }
            }
        }
    }

    /**
     * Downloads url into the app's storage as localDir/fileName. The callback runs on the main
     * thread, because callers touch views in it.
     */
    fun downloadFile(localDir: String, fileName: String, url: String?, context: Context, callBack: DownLoadCallBack) {
        if (url == null) {
            onMain { callBack.onFailed("no url") }
            return
        }
        AppExecutors.getInstance().networkIO().execute {
            try {
                val request = Request.Builder().url(url).build()
                OKHttpHelper.client.newCall(request).execute().use { response ->
                    val body = response.body
                    if (!response.isSuccessful || body == null) {
                        Timber.d("download failed:$url, code:${response.code}")
                        onMain { callBack.onFailed("http ${response.code}") }
                        return@use
                    }
                    val dir = File(appDir(context), localDir)
                    dir.mkdirs()
                    val target = File(dir, fileName)
                    body.byteStream().use { input ->
                        target.outputStream().use { output -> input.copyTo(output) }
                    }
                    onMain { callBack.onSuccess(target.absolutePath, fileName) }
                }
            } catch (e: Exception) {
                Timber.e(e, "download failed:$url")
                onMain { callBack.onFailed(e.message) }
            }
        }
    }

    /**
     * Reads the tracks of an item without playing it. The callback runs on the retriever's thread.
     */
    fun getMetadata(context: Context, mediaItem: MediaItem?, callback: FutureCallback<TrackGroupArray?>) {
        if (mediaItem == null) {
            callback.onFailure(IllegalArgumentException("no media item"))
            return
        }
        val future = MetadataRetriever.retrieveMetadata(context, mediaItem)
        Futures.addCallback(future, callback, MoreExecutors.directExecutor())
    }

    private fun appDir(context: Context): File {
        return context.getExternalFilesDir(null) ?: context.filesDir
    }

    private fun onMain(action: () -> Unit) {
        AppExecutors.getInstance().mainThread().execute { action() }
    }
}
