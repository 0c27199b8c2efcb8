/*
 * A ViewModel that keeps one player screen's state and talks to the ExoPlayerPlugin singleton to
 * fetch play info, stop playback and add films to history. When playback stops, storeHistory logs
 * an analytics event, saves or deletes a progress row on the disk executor and may notify the
 * plugin. updateCaps rebuilds the resolution list from the stream caps and marks one default
 * track. playerData, capsData, resolutions and isLocal are shared by these methods, and
 * changeVideo resets all of them before the next video.
 */
package io.flutter.plugins.exoplayer

import android.content.Context
import android.net.Uri
import android.text.TextUtils

import androidx.lifecycle.ViewModel

import com.umeng.analytics.MobclickAgent

import io.flutter.plugins.exoplayer.browser.FileBrowserHelper
import io.flutter.plugins.exoplayer.db.Graph
import io.flutter.plugins.exoplayer.db.VideoProgress
import io.flutter.plugins.exoplayer.tracks.Resolution
import io.flutter.plugins.exoplayer.util.AppExecutors

import timber.log.Timber

class PlayerModel : ViewModel() {
    /**
     * Both thresholds are in the same unit as the duration and position passed to storeHistory.
     */
    private val MIN_DURATION = 30L
    private val MIN_POSITION = 5L
    private var capsData: Messages.VideoCapsData? = null

    val playerData = PlayerData()
    val fileBrowserHelper = FileBrowserHelper()
    /**
     * Starts true and is overwritten on each updateCaps call.
     */
    var isLocal: Boolean = true
    var resolutions = arrayListOf<Resolution>()

    fun getPlayInfo(message: Messages.PlayMessage, flutterListener: ExoPlayerPlugin.FlutterFileListener) {
        ExoPlayerPlugin.getExoPlayerPlugin().getPlayInfo(message.absolutePath, message.uname, "")
    }

    /**
     * Returns early, reporting and saving nothing, when duration is zero or negative or when no
     * play message is set.
     */
    fun storeHistory(context: Context, duration: Long, position: Long) {
        if (duration <= 0) {
            Timber.d("未获取到相关的进度信息:${playerData}")
            return
        }
        if (playerData.playMessage == null) {
            Timber.d("未获取到播放数据:${playerData}")
            return
        }
        // A blank user name falls back to a fixed default, so the analytics event and the progress
        // key always have a value.
        var uname: String? = playerData.uname
        if (TextUtils.isEmpty(uname)) {
            uname = "U1000"
        }
        val properties: MutableMap<String, String?> = HashMap()
        properties["type"] = "store_history"
        properties["uname"] = uname
        properties["path"] = playerData.absolutePath
        properties["sid"] = playerData.sid
        properties["name"] = playerData.videoName
        // Milliseconds elapsed since playerData.start.
        properties["time"] = (System.currentTimeMillis() - playerData.start).toString()
        val url = playerData.currentUrl
        if (!TextUtils.isEmpty(url)) {
            properties["host"] = Uri.parse(url).host
        }
        Timber.d("properties:$properties")
        MobclickAgent.onEvent(context, "store_history", properties)

        // Example: with duration 100, position 97 leaves 3, which is not above 5, so 0 is saved
        // and the next play starts from the beginning. Position 50 is kept. Any duration of 30 or
        // less also gives 0.
        val finalPosition =
            if (duration > MIN_DURATION && duration - position > MIN_POSITION) position else 0L

        // The path is read now: the disk task runs after the caller may have cleared or changed it.
        val path = playerData.absolutePath
        if (!TextUtils.isEmpty(path)) {
            // Short videos do not keep progress; their saved row is deleted instead.
            if (duration > MIN_DURATION) {
                //记录播放进度
                AppExecutors.getInstance().diskIO().execute {
                    //保存播放进度
                    val progress = Graph.database.progressDao().getProgress(
                        path!!,
                        uname!!
                    )
                    // The first save inserts a row with both timestamps set to now and the literal
                    // 1. Later saves change only currentPosition.
                    if (progress == null) {
                        val videoProgress = VideoProgress(
                            path,
                            uname,
                            System.currentTimeMillis(),
                            System.currentTimeMillis(),
                            1,
                            duration,
                            finalPosition
                        )
                        Graph.database.progressDao().addProgress(videoProgress)
                    } else {
                        progress.currentPosition = finalPosition
                        Graph.database.progressDao().updateProgress(progress)
                    }
                }
            } else {
                AppExecutors.getInstance().diskIO().execute {
                    //删除播放进度
                    Graph.database.progressDao().deleteProgress(
                        path!!,
                        uname!!
                    )
                }
            }
        }

        // The disk write is already queued at this point, so a video with canHdmi false still gets
        // a local progress row but is not added to the plugin history.
        if (!playerData.playMessage!!.canHdmi) {
            Timber.d("本地文件,不存储记录:${playerData}")
            return
        }
        ExoPlayerPlugin.getExoPlayerPlugin().addFilmToHistory(playerData.absolutePath, uname, finalPosition, duration)
    }

    fun stopPlay() {
        ExoPlayerPlugin.getExoPlayerPlugin().stopPlay(playerData.absolutePath, playerData.uname)
    }

    /**
     * Creates new Resolution objects on each call, so only the one returned is marked selected.
     */
    fun updateCaps(videoCapsData: Messages.VideoCapsData?, local: Boolean, context: Context): Resolution {
        Timber.d("updateCaps.isLocal:${local}, caps:${videoCapsData}")
        this.isLocal = local
        capsData = videoCapsData
        resolutions.clear()
        var hasOriginal = false
        for (cap in capsData?.caps ?: ArrayList()) {
            // The key "0P" stands for the original quality and is labelled with the localized
            // string instead of its key.
            val isOrigin = TextUtils.equals("0P", cap.key)
            if (isOrigin) {
                hasOriginal = true
            }
            val name = if (isOrigin) {
                context.getString(R.string.player_track_video_original)
            } else cap.key
            resolutions.add(
                Resolution(
                    cap.key,
                    cap.value2,
                    false,
                    name,
                )
            )
        }
        // When the caps have no "0P" entry, one is added with a fixed query suffix, so the list is
        // never empty.
        if (!hasOriginal) {
            Timber.d("没有原画,加入原画")
            val name = context.getString(R.string.player_track_video_original)
            resolutions.add(
                0,
                Resolution(
                    "0P",
                    "&caps=demax&ffmode=3",
                    false,
                    name,
                )
            )
        }

        // Keys are compared as strings, not as numbers. Example: "0P", "1080P", "480P" and "720P"
        // sort in that order.
        resolutions.sortWith { resolution, resolution1 -> resolution.key.compareTo(resolution1.key) }

        var r = resolutions[0] //原画或者最清晰的画质
        if (isLocal) {
            r.selected = true
            Timber.d("本地网络,使用原画:${resolutions}")
        } else {
            // Off the local network, an original at index 0 is skipped in favour of the next entry
            // when there is one.
            if (TextUtils.equals("0P", r.key) && resolutions.size > 1) {
                r = resolutions[1]
                r.selected = true
                Timber.d("非本地网络,有原画,使用第二个:${r}")
            } else {
                r.selected = true
                Timber.d("非本地网络,没有原画,使用第一个:${r}")
            }
        }
        return r
    }

    /**
     * Clears the caps, the resolutions and the play data, so storeHistory returns early until a
     * new play message is set.
     */
    fun changeVideo(context: Context) {
        capsData = null
        resolutions.clear()
        playerData.playMessage = null
        playerData.clear()
    }
}
