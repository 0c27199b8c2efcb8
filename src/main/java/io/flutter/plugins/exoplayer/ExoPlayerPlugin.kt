package io.flutter.plugins.exoplayer

import android.content.Context
import android.content.res.Configuration

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugins.exoplayer.db.Graph

import java.util.Locale

import timber.log.Timber

/**
 * The plugin Flutter creates. Calls from Flutter arrive through ExoVideoPlayerApi; calls to
 * Flutter go out through OttApi. Replies that come back later (listings, caps data, errors) are
 * handed to the open player through its FlutterFileListener.
 */
class ExoPlayerPlugin : FlutterPlugin, Messages.ExoVideoPlayerApi {

    interface FlutterFileListener {
        fun wFileList(code: String?, wFilelist: MutableList<Messages.WFile>?, dir: String)
        fun setCapsData(absolutePath: String, uname: String, videoCapsData: Messages.VideoCapsData?, isLocal: Boolean)
        fun setPlayError(statusCode: Int)
        fun finishPlay()
    }

    private lateinit var context: Context
    private lateinit var ottApi: Messages.OttApi
    private var listener: FlutterFileListener? = null

    // From setNetParams: base URL of the NAS API, the NAS id and the session id.
    private var nasHost: String? = null
    private var nasId: String? = null
    private var sessionId: String? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        plugin = this
        context = binding.applicationContext
        Graph.provide(context)
        ottApi = Messages.OttApi(binding.binaryMessenger)
        Messages.ExoVideoPlayerApi.setup(binding.binaryMessenger, this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Messages.ExoVideoPlayerApi.setup(binding.binaryMessenger, null)
    }

    fun setFlutterFileListener(listener: FlutterFileListener?) {
        this.listener = listener
    }

    fun getHost(): String? = nasHost

    fun getNas(): String? = nasId

    fun getSid(): String? = sessionId

    // From Flutter

    override fun play(url: Messages.PlayMessage) {
        startPlayer(listOf(url), 0)
    }

    override fun playList(listName: String, playList: MutableList<Messages.PlayMessage>, position: Long?) {
        startPlayer(playList, position?.toInt() ?: 0)
    }

    override fun setNetParams(url: String, host: String, login: String) {
        nasHost = url
        nasId = host
        sessionId = login
    }

    override fun wFileList(dir: String, fileList: MutableList<Messages.WFile>, uname: String) {
        listener?.wFileList("0", fileList, dir)
    }

    // The four values line up with setCapsData: path, user, caps data, on the local network.
    override fun setPlayInfo(caps: String, info: String, callFlutter: Messages.VideoCapsData?, error: Boolean) {
        listener?.setCapsData(caps, info, callFlutter, error)
    }

    override fun setPlayError(sID: Long) {
        listener?.setPlayError(sID.toInt())
    }

    override fun finishPlay() {
        listener?.finishPlay()
    }

    /**
     * The D-pad player on a television, the touch player anywhere else.
     */
    private fun startPlayer(list: List<Messages.PlayMessage>, curr: Int) {
        val lang = Locale.getDefault().language
        val uiMode = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        if (uiMode == Configuration.UI_MODE_TYPE_TELEVISION) {
            ExoPlayerActivity.start(context, list, curr, lang)
        } else {
            MExoPlayerActivity.start(context, list, curr, lang)
        }
    }

    // To Flutter

    fun getPlayInfo(path: String?, uname: String?, caps: String) {
        ottApi.getPlayInfo(path ?: "", uname ?: "", caps) { Timber.d("getPlayInfo sent:$path") }
    }

    fun getPlayUrl(path: String?, uname: String?, caps: String, reply: Messages.OttApi.Reply<String>) {
        ottApi.getPlayUrl(path ?: "", uname ?: "", caps, reply)
    }

    fun getSubtitlePath(dir: String?, uname: String?) {
        ottApi.getSubtitlePath(dir ?: "", uname ?: "") { Timber.d("getSubtitlePath sent:$dir") }
    }

    fun getDownloadUrl(path: String?, uname: String?, callback: (String?) -> Unit) {
        ottApi.getDownloadUrl(path ?: "", uname ?: "") { url -> callback(url) }
    }

    fun addFilmToHistory(path: String?, uname: String?, position: Long, duration: Long) {
        ottApi.addFilmToHistory(path ?: "", uname ?: "", position, duration) {
            Timber.d("addFilmToHistory sent:$path, position:$position, duration:$duration")
        }
    }

    fun getPlayError(path: String?, uname: String?) {
        ottApi.getPlayError(path ?: "", uname ?: "") { Timber.d("getPlayError sent:$path") }
    }

    fun stopPlay(path: String?, uname: String?) {
        ottApi.stopPlay(path ?: "", uname ?: "") { Timber.d("stopPlay sent:$path") }
    }

    companion object {
        private lateinit var plugin: ExoPlayerPlugin

        /**
         * The instance attached last. Throws before any attach.
         */
        @JvmStatic
        fun getExoPlayerPlugin(): ExoPlayerPlugin = plugin
    }
}
