/*
 * Plays one entry of a playlist full screen with a Media3 ExoPlayer and draws its own controls,
 * gesture tips, track popups and error panel over a PlayerView. The companion start method stores
 * the list and language in static fields and launches the activity. onCreate checks the index
 * taken from the intent and asks playerModel for play info, and the answer arrives through
 * flutterListener, whose applyCapsData sets up resolutions and calls initializePlayer to fetch the
 * URL, build the player and prepare it. Switching item, resolution or subtitle each goes through
 * closeCurrentVideo, which releases the player before a new one is built. One main-thread handler
 * drives control auto-hide, buffering checks and seek step changes, and onDestroy clears all of
 * its callbacks.
 */
package io.flutter.plugins.exoplayer

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.DefaultTrackNameProvider
import androidx.media3.ui.PlayerView

import com.umeng.analytics.MobclickAgent

import io.flutter.plugins.exoplayer.browser.FileAdapter
import io.flutter.plugins.exoplayer.browser.FileBean
import io.flutter.plugins.exoplayer.browser.SubtitleHelper
import io.flutter.plugins.exoplayer.db.Graph
import io.flutter.plugins.exoplayer.tracks.ExoTracksViewHolder
import io.flutter.plugins.exoplayer.tracks.PlaylistHelper
import io.flutter.plugins.exoplayer.tracks.Resolution
import io.flutter.plugins.exoplayer.tracks.Speed
import io.flutter.plugins.exoplayer.tracks.TrackInformation
import io.flutter.plugins.exoplayer.tracks.TracksAdapter
import io.flutter.plugins.exoplayer.tracks.TracksHelper
import io.flutter.plugins.exoplayer.util.AppExecutors
import io.flutter.plugins.exoplayer.util.LanguageUtils
import io.flutter.plugins.exoplayer.util.MediaUtil
import io.flutter.plugins.exoplayer.util.StatusBarHelper
import io.flutter.plugins.exoplayer.util.Utils

import java.util.Formatter
import java.util.HashMap
import java.util.Locale

import timber.log.Timber

class MExoPlayerActivity : AppCompatActivity() {

    /**
     * Bound to the main looper, so every runnable posted here may touch views; onDestroy removes
     * all of its callbacks and messages at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var tracksHelper = TracksHelper()
    private var playlistHelper = PlaylistHelper()
    private var subtitleHelper = SubtitleHelper()

    /**
     * Set from ViewModelProvider in onCreate; its playerData holds the current item (playMessage,
     * URL, path, uname) that most methods below read.
     */
    lateinit var playerModel: PlayerModel

    /**
     * Turns track formats into readable labels for the audio, text and meta popups.
     */
    private lateinit var trackNameProvider: DefaultTrackNameProvider

    private lateinit var styledPlayerView: PlayerView
    private lateinit var touchPlayerView: View
    private lateinit var tips: TextView
    private lateinit var btnAudio: View
    private lateinit var btnText: View
    private lateinit var btnMore: View
    private lateinit var btnSpeed: TextView

    private lateinit var titleBar: View
    private lateinit var bottomBar: View
    private lateinit var back: View
    private lateinit var more: View
    private lateinit var btnTv: View
    private lateinit var btnDlna: View
    private lateinit var layoutSeekbar: View
    private lateinit var layoutBasicControls: View
    private lateinit var seekBar: TvSeekBar
    private lateinit var videoName: TextView
    private lateinit var durationView: TextView;// 时长
    private lateinit var positionView: TextView; // 当前播放位置
    private lateinit var btnPrev: View
    private lateinit var btnPlay: ImageView
    private lateinit var btnNext: View
    private lateinit var btnResolution: TextView
    private lateinit var btnOrientation: View

    private lateinit var layoutError: View
    private lateinit var errorMessageView: TextView
    private lateinit var btnReplay: Button
    private lateinit var btnExit: Button

    private lateinit var progressWaiting: View

    /**
     * Created in onCreate if still null, and again in initializePlayer if null; it receives
     * touches from touchPlayerView and gets each new player through setExoPlayer.
     */
    private var videoPlayerDelegate: VideoPlayerDelegate? = null

    /**
     * Null from releasePlayer until the URL callback in initializePlayer builds the next player,
     * so every use either null-checks it or runs only after a build.
     */
    private var mExoPlayer: ExoPlayer? = null

    /**
     * Built for the current URL in initializePlayer and cleared in releasePlayer, so prepare only
     * sees the item for the player just built.
     */
    private var mediaItem: MediaItem? = null
    /**
     * Copied from the old player's playWhenReady in updateStartPosition and applied to the next
     * player, so a paused item stays paused across a rebuild.
     */
    private var startAutoPlay = true
    private var startItemIndex = 0
    /**
     * Start offset in milliseconds; items store seconds, so a position of 90 becomes 90000 here.
     */
    private var startPosition = 0L

    // 播放相关的数据
    var currentIndex: Int = 0

    // Activity lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        // changeLocale runs before setContentView, so the inflated layout and later getString
        // calls use the language saved by start.
        super.onCreate(savedInstanceState)

        changeLocale()

        // Called again from onWindowFocusChanged, because the system bars can come back when focus
        // returns.
        StatusBarHelper.hideSystemUI(this)

        // Registers flutterListener so that caps data, file lists, errors and finish requests
        // reach this instance; onDestroy sets it back to null.
        ExoPlayerPlugin.getExoPlayerPlugin().setFlutterFileListener(flutterListener)

        // Returns the PlayerModel kept in this activity's ViewModelStore, created through the
        // application factory on first use.
        playerModel = ViewModelProvider(
            viewModelStore,
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        )[PlayerModel::class.java]

        trackNameProvider = DefaultTrackNameProvider(resources)

        setContentView(R.layout.m_player)

        styledPlayerView = findViewById(R.id.styled_player_view)
        touchPlayerView = findViewById(R.id.touch_player_view)
        tips = findViewById(R.id.tips)

        // White text on a transparent background and window with no edge; the edge colour has no
        // effect while the edge type is NONE.
        val subtitleStyle = CaptionStyleCompat(
            Color.WHITE,
            Color.TRANSPARENT,
            Color.TRANSPARENT,
            CaptionStyleCompat.EDGE_TYPE_NONE,
            Color.WHITE,
            null
        )
        // subtitleView is nullable on PlayerView, so the style is applied only when it exists.
        styledPlayerView.subtitleView?.setStyle(subtitleStyle)

        btnAudio = findViewById(R.id.btn_audio)
        // The popup reads tracks from mExoPlayer, which may be null before the first build.
        btnAudio.setOnClickListener { tracksHelper.showAudioTracks(mExoPlayer, this, btnAudio, trackNameProvider) }
        btnText = findViewById(R.id.btn_text)
        // selectTrackListener handles the download and local-file entries of the text-track list.
        btnText.setOnClickListener { tracksHelper.showTextTracks(mExoPlayer, this, btnText, trackNameProvider, selectTrackListener) }
        btnMore =findViewById(R.id.btn_more)
        // The current URL is read on each click, so the meta popup follows resolution and item
        // changes.
        btnMore.setOnClickListener {
            val currentUrl = playerModel.playerData.currentUrl
            tracksHelper.showMetaTracks(mExoPlayer, this, currentUrl, btnMore, trackNameProvider)
        }
        btnSpeed =findViewById(R.id.btn_speed)
        btnSpeed.setOnClickListener { showSpeedWindow() }

        bottomBar = findViewById(R.id.bottom_bar)
        titleBar = findViewById(R.id.layout_titlebar)
        back = findViewById(R.id.back)
        more = findViewById(R.id.more)
        btnTv = findViewById(R.id.tv)
        btnDlna = findViewById(R.id.dlna)

        layoutSeekbar = findViewById(R.id.layout_seekbar)
        layoutBasicControls = findViewById(R.id.layout_basic_controls)
        seekBar = findViewById(R.id.progress)
        videoName = findViewById(R.id.txt_video_name)
        durationView = findViewById(R.id.duration)
        positionView= findViewById(R.id.position)
        btnPrev = findViewById(R.id.btn_prev)
        btnPlay = findViewById(R.id.btn_play)
        btnNext = findViewById(R.id.btn_next)
        btnResolution = findViewById(R.id.btn_resolution)
        btnOrientation = findViewById(R.id.btn_orientation)

        layoutError = findViewById(R.id.layout_error)
        errorMessageView = findViewById(R.id.error_message)
        btnReplay = findViewById(R.id.btn_replay)
        btnExit = findViewById(R.id.btn_exit)

        progressWaiting = findViewById(R.id.progress_waiting)

        // Leaves the activity; teardown runs in onDestroy.
        back.setOnClickListener { postFinish() }
        // The dialog gets the live list and currentIndex, and its callback gets this activity.
        more.setOnClickListener {
            playlistHelper.showPlaylistDialog(
                this,
                playList,
                currentIndex,
                PlayListCallback(this)
            )
        }
        btnTv.setOnClickListener {
            val playMessage = playerModel.playerData.playMessage ?: return@setOnClickListener
            val currentPosition = playMessage.position * 1000
            if (currentPosition == 0L) startPosition
        }
        btnDlna.setOnClickListener {
            val playMessage = playerModel.playerData.playMessage ?: return@setOnClickListener
            val currentPosition = playMessage.position * 1000
            if (currentPosition == 0L) startPosition
        }
        // Same toggle as the replay button; dispatchPlayPause prepares an idle player before
        // playing.
        btnPlay.setOnClickListener { if (mExoPlayer != null) dispatchPlayPause(mExoPlayer!!) }
        // At index 0 only a toast is shown; otherwise progress of the item that is still loaded is
        // saved first, then the index is lowered, e.g. 3 becomes 2 and changeVideo(2) runs.
        btnPrev.setOnClickListener {
            if(currentIndex == 0){
                showToast(R.string.player_first_video)
            }else{
                storeHistory()
                changeVideo(--currentIndex)
            }
        }
        // A null list does nothing; at the last index (size − 1) only a toast is shown, otherwise
        // progress is saved and the index advances by one.
        btnNext.setOnClickListener {
            if(playList != null){
                if(currentIndex == playList!!.size - 1){
                    showToast(R.string.player_last_video)
                }else{
                    storeHistory()
                    changeVideo(++currentIndex)
                }
            }
        }
        // The chosen Resolution restarts the item through switchResolution at the saved position.
        btnResolution.setOnClickListener { tracksHelper.showResolutionWindow(this, btnResolution){_, resolution ->
            switchResolution(resolution)
        } }
        btnOrientation.setOnClickListener { toggleOrientation() }
        seekBar.setListener(object : TvSeekBar.TvSeekBarListener{
            // 触摸滑动开始
            override fun onStartPreview(seekBar: TvSeekBar?, progress: Int) {
                // seekTime marks only the start of a drag, because isSeeking stays true until
                // onStopPreview.
                if (!isSeeking) {
                    seekTime = SystemClock.uptimeMillis()
                }
                isSeeking = true

                // need to update frequently
                if (SystemClock.uptimeMillis() - seekTime > 700) {
                    // After more than 700 ms of dragging, updateSeekAction widens the key step
                    // from duration/1000 to duration/100; for a 600000 ms video that is 600 ms to
                    // 6000 ms.
                    handler.postDelayed(updateSeekAction, 50)
                }
            }

            // 触摸滑动结束
            override fun onStopPreview(seekBar: TvSeekBar?, progress: Int) {
                // Cleared before seeking so updateProgress resumes writing the position label and
                // seek bar.
                isSeeking = false

                // Cancels any pending widening and returns the key step to duration/1000.
                restoreSeekIncrement()
                // The bar's max is the duration in milliseconds, so its progress is used as the
                // seek target directly.
                if (seekBar != null) mExoPlayer?.seekTo(seekBar.progress.toLong())
            }

            // 用户手动拖动时
            override fun onProgressChanged(seekBar: TvSeekBar?, progress: Int, fromUser: Boolean) {
                // While dragging, the label shows the preview time; updateProgress returns early
                // during a drag, so the two don't overwrite each other.
                if (isSeeking) positionView.text = Util.getStringForTime(formatBuilder, formatter, progress.toLong())
            }

        })

        // Hides the error panel and toggles playback on the existing player without rebuilding it.
        btnReplay.setOnClickListener {
            layoutError.visibility = View.GONE
            if (mExoPlayer != null) dispatchPlayPause(mExoPlayer!!)
        }
        btnExit.setOnClickListener { finish() }

        // These lateinit runnables must exist before any handler post, so they are created here
        // before the delegate or player can trigger one.
        updateProgressAction = Runnable { updateProgress() }
        hideControlsAction = Runnable { hideControls() }
        updateSeekAction = Runnable { updateSeekIncrement() }

        if (videoPlayerDelegate == null) {
            videoPlayerDelegate = VideoPlayerDelegate(this)
        }
        videoPlayerDelegate!!.setDelegateTouchListener(object : VideoPlayerDelegate.DelegateTouchListener {

            // A tap toggles the bars, using bottomBar visibility as the current state.
            override fun click() {
                if (bottomBar.visibility == View.GONE) {
                    showControls()
                } else {
                    hideControls()
                }
            }

            override fun speed() {
                if (tips.visibility == View.GONE) {
                    tips.visibility = View.VISIBLE
                }
                tips.text = resources.getString(R.string.player_tip_3speed)
            }

            override fun volumeChange(last: Int, current: Int) {
                if (tips.visibility == View.GONE) {
                    tips.visibility = View.VISIBLE
                }
                // Shows the volume value passed by the delegate; the previous value is not used.
                tips.text = String.format(resources.getString(R.string.player_tip_volume), current)
            }

            override fun brightnessChange(current: Double) {
                if (tips.visibility == View.GONE) {
                    tips.visibility = View.VISIBLE
                }
                // Brightness arrives as a fraction, so 0.37 is shown as 37.
                tips.text = String.format(resources.getString(R.string.player_tip_brightness), (current * 100).toInt())
            }

            // Preview only: the target is clamped to 0..duration for display, e.g. position 5000
            // with change −8000 gives −3000, which shows as 0; the real seek happens in seekEnd.
            override fun seek(change: Long) {
                mExoPlayer?.let {
                    if (tips.visibility == View.GONE) {
                        tips.visibility = View.VISIBLE
                    }
                    var target = it.currentPosition + change
                    target = target.coerceAtMost(it.duration)
                    target = if (target < 0) 0 else target
                    tips.text = String.format(
                        "%s/%s",
                        Util.getStringForTime(formatBuilder, formatter, target),
                        Util.getStringForTime(formatBuilder, formatter, it.duration)
                    )
                }
            }

            // Applies the total change to the position at release time and hides the tip.
            override fun seekEnd(changed: Long) {
                mExoPlayer?.let {
                    val target = it.currentPosition + changed
                    it.seekTo(target)
                }
                if (tips.visibility == View.VISIBLE) {
                    tips.visibility = View.GONE
                }
            }

            // The delegate calls this when a gesture ends without a seek, so the seeking flag is
            // also reset here.
            override fun hideTip() {
                isSeeking = false
                if (tips.visibility == View.VISIBLE) {
                    tips.visibility = View.GONE
                }
            }
        })

        // All gestures on the video area go to the delegate, which reports back through the
        // listener set above.
        touchPlayerView.setOnTouchListener(videoPlayerDelegate)

        // Without an intent or a non-empty static list there is nothing to play, so the activity
        // closes before any play request.
        if (intent == null || playList == null || playList!!.isEmpty()) {
            finish()
            showToast(R.string.player_list_error)
            return
        }

        // The index must lie in 0 until size; with 3 items, curr = 3 or −1 closes the activity.
        val curr = intent.getIntExtra(KEY_CURR, 0)
        if (curr >= playList!!.size || curr < 0) {
            finish()
            showToast(R.string.player_list_error)
            return
        }

        currentIndex = curr
        val playMessage = playList!![currentIndex]

        startPosition = playMessage.position * 1000
        Timber.d("play.播放.position:" + startPosition + ", playMessage:" + playMessage)

        Timber.d("play.playList.curr:" + currentIndex + ",list:" + playList)

        // Playback does not start here; it starts when the reply reaches
        // flutterListener.setCapsData.
        playerModel.getPlayInfo(playMessage, flutterListener)
    }

    private fun postFinish() {
        finish()
    }

    /**
     * Applies the language to both the activity and application contexts; the locale and
     * configuration read afterwards are only logged.
     */
    private fun changeLocale() {
        LanguageUtils.changeAppLanguage(this, language)
        LanguageUtils.changeAppLanguage(applicationContext, language)
        val locale = Locale.getDefault()
        val cfg: Configuration = resources.configuration
        Timber.d("play.Locale:" + locale + ", cfg:" + cfg.locale)
    }

    /**
     * The TV and DLNA buttons follow the item's canHdmi flag; with no playMessage, both keep their
     * current visibility.
     */
    private fun updateHdmi(){
        val playMessage = playerModel.playerData.playMessage ?: return
        if(playMessage.canHdmi){
            btnTv.visibility = View.VISIBLE
            btnDlna.visibility = View.VISIBLE
        }else{
            btnTv.visibility = View.GONE
            btnDlna.visibility = View.GONE
        }
    }

    /**
     * Order matters. The player is released first, while the data still names the item that
     * stopPlay reports, then data fetching stops, then the speed label and old tracks are reset.
     * doChangeVideo runs with play=false, so playback only starts when getPlayInfo answers through
     * flutterListener and applyCapsData calls initializePlayer. The caller must keep index within
     * playList.
     */
    internal fun changeVideo(index: Int) {
        // 如果正播放， 停止
        closeCurrentVideo()

        // 停止取数据
        playerModel.changeVideo(this)

        // 重置倍速显示和轨道
        btnSpeed.text = getString(R.string.player_speed)
        tracksHelper.clearOld()

        // The list is read from the static companion field, so index must be below its size.
        val playMessage = playList!![index]

        startPosition = (playMessage.position * 1000)
        // 设置播放信息
        doChangeVideo(playMessage, index, null, false)

        // 获取新的地址
        playerModel.getPlayInfo(playMessage, flutterListener)

    }

    //保存播放历史
    internal fun storeHistory() {
       // Duration and position go from milliseconds to whole seconds by integer division, so
       // 125999 ms is stored as 125; nothing is stored while no player exists.
       mExoPlayer?.let {
           val duration = it.duration / 1000
           val position =it.contentPosition / 1000
           playerModel.storeHistory(this, duration, position)
       }
    }

    /**
     * Releases the player first, then cancels the pending progress and seek-step runnables, resets
     * the drag and subtitle flags and reports the stop to the model.
     */
    private fun closeCurrentVideo() {
        releasePlayer()

        // Nullable only because it is assigned in onCreate; it is never null after that.
        if (updateProgressAction != null) {
            handler.removeCallbacks(updateProgressAction!!)
        }
        handler.removeCallbacks(updateSeekAction)

        // addTrackToMedia sets this back to true after calling here, so only that path re-arms
        // subtitle selection.
        readyToSelectTrack = false
        isSeeking = false
        playerModel.stopPlay()
    }

    /**
     * Updates playerData and shows the spinner at once; with play set, playOne runs 800 ms later.
     * Only switchResolution passes true; changeVideo waits for the caps reply instead.
     */
    private fun doChangeVideo(
        playMessage: Messages.PlayMessage,
        index: Int,
        resolution: Resolution?,
        play: Boolean
    ) {
        playerModel.playerData.changeVideo(playMessage, index, resolution)

        showBuffer()
        if (play) {
            handler.postDelayed({ playOne(playMessage) }, 800)
        }
    }

    /**
     * Re-reads the offset from playMessage, which switchResolution has just overwritten with the
     * saved position.
     */
    private fun playOne(playMessage: Messages.PlayMessage) {
        startPosition = playMessage.position * 1000

        initializePlayer()
    }

    /**
     * Saves the position in seconds, closes the player and restarts with the new resolution; 73500
     * ms is kept as 73, so playback resumes at 73000 ms.
     */
    private fun switchResolution(resolution: Resolution?) {
        playerModel.playerData.playMessage ?: return
        btnResolution.text = resolution?.label

        // 存下播放位置
        playerModel.playerData.playMessage.position = mExoPlayer?.let { it.currentPosition / 1000} ?: 0L
        Timber.d("play.switchResolution.position:" + playerModel.playerData.playMessage.position)

        closeCurrentVideo()

        doChangeVideo(playerModel.playerData.playMessage, currentIndex, resolution, true)
    }

    /**
     * Passes the caps data and the model's resolution list to tracksHelper; the button is shown
     * only when that list is non-empty, and its label is cleared when no resolution was chosen.
     */
    private fun updateResolutionView(resolution: Resolution?, videoCapsData: Messages.VideoCapsData?) {
        tracksHelper.setCapsData(videoCapsData, playerModel.resolutions)
        if(resolution != null){
            btnResolution.text = resolution.label
        }else{
            btnResolution.text = null
        }

        if (playerModel.resolutions.size > 0) {
            btnResolution.visibility = View.VISIBLE
        } else {
            btnResolution.visibility = View.GONE
        }
    }

    /**
     * A speed of exactly 1 shows the default label instead of the speed text; the speed is applied
     * only if a player exists.
     */
    private fun showSpeedWindow() {
        tracksHelper.showSpeedWindow(this, btnSpeed){ _: Int, speed: Speed ->
            if (speed.speed == 1f) {
                btnSpeed.text = getString(R.string.player_speed)
            } else {
                btnSpeed.text = speed.text
            }
            mExoPlayer?.setPlaybackSpeed(speed.speed)
        }
    }

    // flutter回调
    private val flutterListener: ExoPlayerPlugin.FlutterFileListener = object : ExoPlayerPlugin.FlutterFileListener{
        // Reply to getPlayInfo; it forwards to applyCapsData, which starts playback.
        override fun setCapsData(
            absolutePath: String,
            uname: String,
            data: Messages.VideoCapsData?,
            isLocal: Boolean
        ) {
            applyCapsData(absolutePath, uname, data, isLocal)
        }

        // File-list replies go to the model's file browser helper, which serves the subtitle file
        // dialog.
        override fun wFileList(code: String?, wFilelist: MutableList<Messages.WFile>?, dir: String) {
            playerModel.fileBrowserHelper.wFileList(code, wFilelist, dir)
        }

        // Order: the model picks a resolution from the caps, the button is updated, playerData is
        // rebuilt for currentIndex with that resolution, the HDMI buttons follow, and only then is
        // the player built.
        fun applyCapsData(absolutePath: String, uname: String, videoCapsData: Messages.VideoCapsData?, isLocal: Boolean){
            val resolution = playerModel.updateCaps(videoCapsData, isLocal, this@MExoPlayerActivity)
            updateResolutionView(resolution, videoCapsData)
            playerModel.playerData.changeVideo(playList!![currentIndex], currentIndex, resolution)

            updateHdmi()

            // 取播放链接
            initializePlayer()
        }

        // The status code is turned into a toast by the activity's setPlayError.
        override fun setPlayError(code: Int) {
            this@MExoPlayerActivity.setPlayError(code)
        }

        // Lets the plugin side close the player screen.
        override fun finishPlay() {
            finish()
        }
    }



    /**
     * True only from addTrackToMedia until the next onTracksChanged, which then selects the newly
     * added subtitle.
     */
    private var readyToSelectTrack = false

    /**
     * 初始化
     * */
    private fun initializePlayer() {
        // The title is set first, even while the URL is still being fetched. Without a player, the
        // URL is requested and the player is built in the callback; with one, prepare runs
        // directly.
        setVideoName()

        if (mExoPlayer == null) {
            playerModel.playerData.getPlayUrl{
                // The URL callback can run after the activity is destroyed; building a player then
                // would leave it unreleased.
                if (isDestroyed) return@getPlayUrl
                // Analytics event for the first play of an item; the host is added only when the
                // URL is non-empty.
                val properties = HashMap<String, String?>()
                properties["type"] = "initial_play"
                properties["uname"] = playerModel.playerData.uname
                properties["path"] = playerModel.playerData.absolutePath
                properties["sid"] = playerModel.playerData.sid
                if (!TextUtils.isEmpty(it)) {
                    val uri = Uri.parse(it)
                    properties["host"] = uri.host
                }
                MobclickAgent.onEvent(applicationContext, "A_MENU", properties)

                // The media item is built from playerData and the fetched URL before the player
                // exists, so prepare can load it straight away.
                mediaItem = ExoSourceFactory.createMediaItem(playerModel.playerData, it, this@MExoPlayerActivity)

                // Built with the application context, so the player does not hold the activity
                // itself.
                mExoPlayer = ExoSourceFactory.buildPlayer(applicationContext);

                if(mExoPlayer != null){
                    mExoPlayer!!.addListener(playerListener)
                    mExoPlayer!!.addAnalyticsListener(EventLogger())
                    // Passing true lets the player request and react to audio focus.
                    mExoPlayer!!.setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus= */ true)
                    mExoPlayer!!.setPlayWhenReady(startAutoPlay)

                    styledPlayerView.setPlayer(mExoPlayer)

                    if (videoPlayerDelegate == null) {
                        videoPlayerDelegate = VideoPlayerDelegate(this@MExoPlayerActivity)
                    }
                    // The gesture delegate needs the new player for seek gestures and the speed
                    // gesture.
                    videoPlayerDelegate!!.setExoPlayer(mExoPlayer)

                    prepare()
                }
            }

        } else prepare()

    }

    /**
     * Requires a built mExoPlayer.
     */
    private fun prepare() {
        Timber.d("play.prepare.position:$startPosition")
        // A known start position is applied directly. Otherwise the saved progress is read on the
        // disk thread for this item's path and user, and applied later on the main thread with a
        // seek, only while the same item still plays. setMediaItem below sees 0 and resets the
        // position, and the later seek then moves it.
        val haveStartPosition = startPosition > 0
        if (haveStartPosition) {
            mExoPlayer!!.seekTo(startPosition)
        } else {
            val path = playerModel.playerData.absolutePath
            val uname = playerModel.playerData.uname
            AppExecutors.getInstance().diskIO().execute {
                // A saved position is looked up only when both path and uname are non-empty.
                if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(uname)) {
                    val progress =
                        Graph.database.progressDao().getProgress(path!!, uname!!)
                    if (progress != null) {
                        // The database stores seconds; 42 becomes 42000 ms.
                        val position = progress.currentPosition * 1000

                        if (position > 0) {
                            AppExecutors.getInstance().mainThread().execute ({
                                // If the user moved to another item while the lookup ran, the path
                                // no longer matches and the old position is dropped.
                                if (path == playerModel.playerData.absolutePath) {
                                    startPosition = position
                                    mExoPlayer?.seekTo(startPosition)
                                }
                            })
                        }
                    }
                }
            }
        }

        if (mediaItem != null)
            // resetPosition is true only when no start offset is known, so the seek made above is
            // kept when there is one.
            mExoPlayer!!.setMediaItem(mediaItem!!, startPosition <= 0)

        // Set so that the first buffering state shows the spinner at once instead of waiting one
        // second for checkBufferRunnable.
        showingBuffer = true
        mExoPlayer!!.prepare()
        mExoPlayer!!.play()

        // Shows the bars and starts the 5 second auto-hide timer.
        showControls()
    }

    private fun setVideoName() {
        videoName.text = MediaUtil.inferName(playerModel.playerData.videoName)
    }

    private val playerListener = object : Player.Listener {
        // The play/pause icon depends on state, playWhenReady and commands, so it is refreshed
        // when any of these three changes.
        override fun onEvents(player: Player, events: Player.Events) {
            super.onEvents(player, events)
            if (events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_AVAILABLE_COMMANDS_CHANGED
                )
            ) {
                updatePlayPauseButton()
            }
        }

        // The duration can become known with a new timeline, so the seek bar range is rebuilt.
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            super.onTimelineChanged(timeline, reason)

            updateTimeline()
        }

        override fun onRenderedFirstFrame() {
            super.onRenderedFirstFrame()
            Timber.d("play.onRenderedFirstFrame")
            // Rebuilds the range again once a frame is shown, as the duration can become known
            // only then.
            updateTimeline()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            super.onIsPlayingChanged(isPlaying)

            Timber.d("play.onIsPlayingChanged:$isPlaying")
        }

        // ENDED moves on to the next item and shows the bars; BUFFERING shows the spinner at once
        // if showingBuffer is set, otherwise checks again after 1 s; any other state hides the
        // spinner.
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                autoToNextVideo()
                layoutBasicControls.visibility = View.VISIBLE
                bottomBar.visibility = View.VISIBLE
            } else if (playbackState == Player.STATE_BUFFERING){
                if(showingBuffer){
                    showBuffer()
                }else{
                    handler.postDelayed(checkBufferRunnable, 1000)
                }
            }else{
                hideBuffer()
            }

            // After READY, later rebuffering goes through the delayed check, so short stalls show
            // no spinner.
            if(playbackState == Player.STATE_READY){
                showingBuffer = false
            }
        }

        // Falling behind a live window is handled by jumping to the default position and preparing
        // again. Any other error shows the error panel, logs an analytics event and picks a toast
        // by Media3 error code range: 2xxx input/output, 3xxx parsing, 4xxx decoding.
        override fun onPlayerError(error: PlaybackException) {
            Timber.d("play.error:${error.errorCode}")

            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                mExoPlayer!!.seekToDefaultPosition()
                mExoPlayer!!.prepare()
            } else {
                showControls()
                showError(error.errorCodeName)
                val properties = HashMap<String, String?>()
                properties["type"] = "play_error"
                properties["name"] = error.errorCode.toString()
                properties["value"] = playerModel.playerData.currentUrl
                MobclickAgent.onEvent(this@MExoPlayerActivity, "play_error", properties)

                if(error.errorCode in 2000..2999){
                    showToast(R.string.player_error_net_error)
                }else if(error.errorCode in 3000..3999){
                    showToast(R.string.player_error_codec_error)
                }else if(error.errorCode in 4000..4999){
                    showToast(R.string.player_error_codec_error)
                }else if(error.errorCode in 5000..5999){

                }
            }

            // Runs for every error, including the live-window case that is handled above.
            processPlayError(error)
        }

        // After a subtitle was added, the last subtitle configuration of the media item is the new
        // one, so its id is selected once, and the flag is then cleared even when nothing was
        // selected.
        override fun onTracksChanged(tracks: Tracks) {
            if (readyToSelectTrack) {
                if (mediaItem?.localConfiguration != null) {
                    val subtitles = mediaItem!!.localConfiguration!!.subtitleConfigurations
                    Timber.d("play.onTracksChanged.subtitles:$subtitles")
                    if (subtitles.size > 0) {
                        val last = subtitles[subtitles.size - 1] // 选上次加的字幕
                        ExoTracksViewHolder.selectTrack(last.id, mExoPlayer, tracks)
                    }
                }
                readyToSelectTrack = false
            }
        }
    }

    /**
     * Saves progress first, then advances unless the current item is the last one.
     */
    private fun autoToNextVideo() {
        storeHistory()
        if (currentIndex == playList!!.size - 1) {
        } else {
            changeVideo(++currentIndex)
        }
    }

    /**
     * True while a buffering state should show the spinner at once; cleared on READY, by
     * hideBuffer and by checkBufferRunnable.
     */
    private var showingBuffer = true // 上次状态是否为需要显示缓冲标志(STATE_BUFFERING)

    // 只有连续1秒以上都是缓冲状态才显示缓冲进度条
    private val checkBufferRunnable = Runnable{

        // Runs 1 s after a buffering state; the spinner appears only if under 30 % is buffered and
        // playback is not running, e.g. 25 % while stalled shows it, 45 % does not.
        mExoPlayer?.let{
            val bufferedPercentage = it.bufferedPercentage
            Timber.d("play.bufferedPercentage:${bufferedPercentage},playing:${it.isPlaying}")
            if(it.bufferedPercentage < 30 && !it.isPlaying){
                showingBuffer = true
                showBuffer()
            }else{
                showingBuffer = false
            }
        }

    }

    /**
     * Cancels any pending buffer check; no spinner is shown while the user drags the seek bar.
     */
    private fun showBuffer() {
        handler.removeCallbacks(checkBufferRunnable)
        if (isSeeking) {
            return
        }
        if (progressWaiting.visibility == View.GONE) {
            progressWaiting.visibility = View.VISIBLE
        }
    }

    /**
     * Cancels the pending check too, so a late check cannot show the spinner after buffering
     * ended.
     */
    private fun hideBuffer(){
        handler.removeCallbacks(checkBufferRunnable)
        if (progressWaiting.visibility == View.VISIBLE) {
            progressWaiting.visibility = View.GONE
        }
        showingBuffer = false
    }

    /**
     * Basic controls are left visible; only the top and bottom bars are hidden.
     */
    private fun hideControls() {
        bottomBar.visibility = View.GONE
        titleBar.visibility = View.GONE
    }

    private fun showControls() {
        layoutBasicControls.visibility = View.VISIBLE
        bottomBar.visibility = View.VISIBLE
        titleBar.visibility = View.VISIBLE
        delayHideControls()
    }

    /**
     * Each call restarts the 5 second timer, so a play press or a new tap pushes the hide back.
     */
    private fun delayHideControls() {
        handler.removeCallbacks(hideControlsAction)
        handler.postDelayed(hideControlsAction, CONTROLS_SHOW_MS)
    }

    private lateinit var hideControlsAction: Runnable

    /**
     * The Media3 error code name is shown as the error text.
     */
    private fun showError(errorTxt: String) {
        errorMessageView.text = errorTxt
        layoutError.visibility = View.VISIBLE
    }

    /**
     * Reports the failing item's path and uname to the plugin.
     */
    private fun processPlayError(error: PlaybackException) {
        Timber.d("play.error:" + error.errorCode)
        ExoPlayerPlugin.getExoPlayerPlugin().getPlayError(playerModel.playerData.absolutePath, playerModel.playerData.uname)
    }

    private fun showToast(msgId: Int) {
        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show()
    }

    /**
     * Empty messages are dropped, so codes with no mapping in setPlayError show nothing.
     */
    private fun showToast(msg: String?) {
        if (TextUtils.isEmpty(msg)) return
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Maps HTTP-style status codes to messages; 404 and 410 share one message, and any other code
     * maps to an empty string.
     */
    private fun setPlayError(code: Int) {
        Timber.d("play.statusCode:" + code + ",playerData:" + playerModel.playerData)
        var errorMsg = ""
        when (code) {
            400 -> errorMsg = getString(R.string.player_error_400)
            404, 410 -> errorMsg = getString(R.string.player_error_404)
            415 -> errorMsg = getString(R.string.player_error_415)
            429 -> errorMsg = getString(R.string.player_error_429)
            504 -> errorMsg = getString(R.string.player_error_504)
            else -> errorMsg = ""
        }

        showToast(errorMsg)
    }

    /**
     * Plays when idle, ended or not set to play when ready; otherwise pauses.
     */
    private fun dispatchPlayPause(player: Player) {
        val state = player.playbackState
        if (state == Player.STATE_IDLE || state == Player.STATE_ENDED || !player.playWhenReady) {
            dispatchPlay(player)
        } else {
            dispatchPause(player)
        }
    }

    /**
     * An idle player is prepared and an ended one rewinds to its default position before play;
     * each step runs only if the player reports the command as available.
     */
    private fun dispatchPlay(player: Player) {
        val state = player.playbackState
        if (state == Player.STATE_IDLE && player.isCommandAvailable(Player.COMMAND_PREPARE)) {
            player.prepare()
        } else if (state == Player.STATE_ENDED && player.isCommandAvailable(Player.COMMAND_SEEK_TO_DEFAULT_POSITION)) {
            player.seekToDefaultPosition()
        }
        if (player.isCommandAvailable(Player.COMMAND_PLAY_PAUSE)) {
            player.play()
            delayHideControls()
        }
    }

    private fun dispatchPause(player: Player) {
        if (player.isCommandAvailable(Player.COMMAND_PLAY_PAUSE)) {
            player.pause()
        }
    }

    private fun updatePlayPauseButton() {
        val drawable = if (shouldShowPauseButton()) R.drawable.ic_pause else R.drawable.ic_play
        btnPlay.setImageDrawable(Util.getDrawable(this, resources, drawable))
    }

    /**
     * The pause icon is shown only for an existing player that is neither ended nor idle and has
     * playWhenReady set.
     */
    private fun shouldShowPauseButton(): Boolean {
        if (mExoPlayer == null) {
            return false
        }
        if (mExoPlayer!!.playbackState == Player.STATE_ENDED) {
            return false
        }
        return if (mExoPlayer!!.playbackState != Player.STATE_IDLE) {
            mExoPlayer!!.playWhenReady
        } else false
    }

    /**
     * One builder and formatter shared by every time label; they are used only on the main thread.
     */
    private val formatBuilder: StringBuilder = StringBuilder()
    private val formatter: Formatter = Formatter(formatBuilder, Locale.getDefault())

    /**
     * The duration in milliseconds is the seek bar range, and one key press moves duration/1000,
     * e.g. 600 ms for a 600000 ms video.
     */
    private fun updateTimeline() {
        val duration:Int = if (mExoPlayer != null) mExoPlayer!!.duration.toInt() else 0
        seekBar.max = duration
        seekBar.setKeyProgressIncrement(duration / 1000)

        durationView.text = Util.getStringForTime(formatBuilder, formatter, duration.toLong())

        updateProgress()

        Timber.d("play.updateTimeline:" + seekBar.max)
    }

    private var isSeeking = false
    private var seekTime = 0L
    private var updateProgressAction: Runnable? = null

    /**
     * Skipped while the label is hidden or during a drag; otherwise it repeats every 1000 ms while
     * playing, or while the state is neither ENDED nor IDLE.
     */
    private fun updateProgress() {
        if(positionView.visibility == View.GONE) return
        if(isSeeking) return

        val player =mExoPlayer
        val position = if (player != null) player.currentPosition else 0L
        positionView.text = Util.getStringForTime(formatBuilder, formatter, position)

        // A max of 0 or 1 means no usable duration, so the bar stays at 0.
        if (seekBar.max <= 1) {
            seekBar.progress = 0
        } else {
            seekBar.progress = position.toInt()
        }

        // Removes any earlier post first, so only one progress update is ever queued on the view.
        positionView.removeCallbacks(updateProgressAction)

        val playbackState = if (player == null) Player.STATE_IDLE else player.playbackState
        if (player != null && player.isPlaying) {
            positionView.postDelayed(updateProgressAction, MAX_UPDATE_INTERVAL_MS)
        } else if (playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE) {
            positionView.postDelayed(updateProgressAction, MAX_UPDATE_INTERVAL_MS)
        }
    }

    /**
     * Called before each release and on save, so the next player keeps the same play-when-ready
     * setting.
     */
    private fun updateStartPosition() {
        if (mExoPlayer != null) {
            startAutoPlay = mExoPlayer!!.playWhenReady
            startItemIndex = mExoPlayer!!.currentMediaItemIndex
        }
    }

    private lateinit var updateSeekAction: Runnable
    /**
     * Widens the key step to duration/100 during a long drag; nothing changes while the duration
     * is unknown or 0.
     */
    private fun updateSeekIncrement() {
        val duration = if (mExoPlayer != null) mExoPlayer!!.duration.toInt() else 0
        Timber.d("play.onKeyDown.updateSeekIncrement:$duration")
        if (duration > 0) seekBar.setKeyProgressIncrement(duration / 100)
    }

    /**
     * Also removes any pending widening, so a drag that ends early never switches to the coarse
     * step.
     */
    private fun restoreSeekIncrement() {
        handler.removeCallbacks(updateSeekAction)
        val duration = if (mExoPlayer != null) mExoPlayer!!.duration.toInt() else 0
        if (duration > 0) seekBar.setKeyProgressIncrement(duration / 1000)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        Timber.d("play.onNewIntent:" + intent?.data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears every pending progress, hide, buffer and seek runnable before the views and
        // player go away.
        handler.removeCallbacksAndMessages(null)

        // Teardown reports the item as stopped, then clears data before releasing the player. The
        // plugin listener is dropped last, so no callback reaches a destroyed activity.
        playerModel.stopPlay()

        playerModel.playerData.clear()
        // Releasing after the data is cleared still works, because releasePlayer reads only the
        // player itself.
        releasePlayer()

        // Restores the window brightness that gestures may have changed.
        videoPlayerDelegate?.resetBrightness()

        ExoPlayerPlugin.getExoPlayerPlugin().setFlutterFileListener(null)
    }

    /**
     * Keeps playWhenReady before release, releases the player, then detaches the view and drops
     * the media item so nothing points at the released player.
     */
    private fun releasePlayer() {
        if (mExoPlayer != null) {
            updateStartPosition()
            mExoPlayer!!.release()
            mExoPlayer = null

            styledPlayerView.setPlayer(null)

            mediaItem = null
        }
    }

    /**
     * Above API 23 playback resumes in onStart and pauses in onStop, so it keeps running while the
     * activity is visible but not focused; API 23 and below use onResume and onPause instead.
     */
    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT > 23) {
            resumePlay()
        }
    }

    override fun onResume() {
        super.onResume()

        MobclickAgent.onResume(this)
        MobclickAgent.onPageStart(TAG)
        if (Build.VERSION.SDK_INT <= 23) {
            resumePlay()
        }
    }

    /**
     * Also resumes the PlayerView's surface handling along with playback.
     */
    private fun resumePlay(){
        mExoPlayer?.play()

        styledPlayerView.onResume()
    }

    override fun onPause() {
        super.onPause()

        MobclickAgent.onPause(this)
        MobclickAgent.onPageEnd(TAG)

        if (Build.VERSION.SDK_INT <= 23) {
            mExoPlayer?.pause()

            styledPlayerView.onPause()
        }
    }

    /**
     * Progress is saved only while the item is neither ended nor idle.
     */
    override fun onStop() {
        super.onStop()

        // 未播放结束且未空闲时保存播放进度
        mExoPlayer?.let {
            if(it.playbackState != Player.STATE_ENDED && it.playbackState != Player.STATE_IDLE){
                storeHistory()
            }
        }

        if (Build.VERSION.SDK_INT > 23) {
            mExoPlayer?.pause()

            styledPlayerView.onPause()
        }
    }

    /**
     * Records playWhenReady so the next player can start in the same state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        updateStartPosition()
    }

    /**
     * The gesture delegate needs the new screen width after rotation, and the language is applied
     * again to the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        videoPlayerDelegate?.updateScreenWidth(Utils.getScreenWidth(this))

        changeLocale()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        StatusBarHelper.hideSystemUI(this)
    }

    /**
     * Switches to portrait when the screen is landscape, and to landscape otherwise.
     */
    private fun toggleOrientation() {
        requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * The playlist and language live in static fields, so start must run before the activity is
     * created; otherwise onCreate finds no list and finishes.
     */
    companion object {
        const val TAG = "ExoPlayer"

        private const val KEY_CURR = "curr"
        private const val MAX_UPDATE_INTERVAL_MS = 1000L
        private const val CONTROLS_SHOW_MS = 5000L

        // 播放需要数据，通过类变量赋值。
        private var playList: List<Messages.PlayMessage>? = null
        /**
         * Falls back to zh when start receives a null or empty language.
         */
        private var language: String = "zh"

        /**
         * NEW_TASK lets callers start the activity from a non-activity context.
         */
        fun start(
            context: Context,
            list: List<Messages.PlayMessage>,
            curr: Int,
            lang: String?
        ) {
            val intent = Intent(context, MExoPlayerActivity::class.java)
            intent.putExtra(KEY_CURR, curr)
            playList = list
            language = if (TextUtils.isEmpty(lang)) {
                "zh"
            } else {
                lang!!
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    // 字幕轨道选择：下载字幕或选择本地字幕
    private val selectTrackListener: TracksAdapter.SelectTrackListener = object : TracksAdapter.SelectTrackListener {
        // Closes all popups first; the download entry opens the subtitle download dialog, and any
        // other entry opens the file browser for a local subtitle file.
        override fun selected(
            position: Int,
            trackInformations: List<TrackInformation>,
            trackType: Int
        ) {
            tracksHelper.hideAllPopupWindow()

            val track = trackInformations[position]

            if (TrackInformation.TYPE_DOWNLOAD_TRACK == track.type) {
                subtitleHelper.showDownloadSubtitleDialog(
                    this@MExoPlayerActivity,
                    playerModel.playerData.absolutePath,
                    playerModel.playerData.uname,
                    language,
                    object : FileAdapter.SelectFileListener {
                        override fun selected(position: Int, fileBean: FileBean) {
                            playerModel.playerData.addSubtitle(fileBean.path)
                            addTrackToMedia()
                        }
                    })
            } else {
                // 选择本地字幕
                showSubtitleDialog()
            }
        }
    }

    // 从文件浏览中选择字幕
    private fun showSubtitleDialog() {
        // Browses from the video's path and directory for the same user; the picked file is added
        // as a subtitle and the media is rebuilt.
        playerModel.fileBrowserHelper.showNasFileDialog(
            this,
            playerModel.playerData.absolutePath,
            playerModel.playerData.dir,
            playerModel.playerData.uname,
            object : FileAdapter.SelectFileListener {
                override fun selected(position: Int, fileBean: FileBean) {
                    Timber.d("添加字幕文件:$fileBean")
                    playerModel.playerData.addSubtitle(fileBean.path)
                    addTrackToMedia()
                }
            })
    }

    // 添加字幕，保持播放进度，重新播放。
    internal fun addTrackToMedia() {
        // Without a current item there is nothing to rebuild.
        playerModel.playerData.playMessage ?: return
        // 存下位置
        val progress: Long = if (mExoPlayer != null) {
            mExoPlayer!!.currentPosition / 1000
        } else {
            0L
        }
        playerModel.playerData.playMessage.position = progress

        // The position is kept in whole seconds, so the rebuilt player starts up to one second
        // earlier, e.g. 73500 ms resumes at 73000 ms.
        startPosition = progress * 1000

        closeCurrentVideo()

        tracksHelper.resetTextTracks(mExoPlayer)

        // Set after closeCurrentVideo, which clears it, so the next onTracksChanged selects the
        // added subtitle.
        readyToSelectTrack = true

        // The rebuilt media item includes the subtitle just added to playerData.
        initializePlayer()
    }
}
