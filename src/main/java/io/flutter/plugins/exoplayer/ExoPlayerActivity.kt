/*
 * Plays a list of videos full screen with ExoPlayer, driven by a TV-style D-pad, with its own
 * bottom bar, seek bar, clock, buffering spinner and error panel. The list and starting index come
 * through the companion's start, which stores the list in a static field and the index in the
 * intent. Each item is first resolved through PlayerModel and the Flutter bridge; setCapsData then
 * records the chosen resolution and calls initializePlayer, which fetches the play URL, builds the
 * player and calls prepare. Switching items, resolutions or subtitles always tears the player down
 * through closeCurrentVideo and builds a new one. Viewing progress is saved through
 * PlayerModel.storeHistory and read back from the progress table when no start position is given.
 */
package io.flutter.plugins.exoplayer

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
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
import androidx.media3.common.PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
import androidx.media3.common.Player
import androidx.media3.common.Player.COMMAND_PLAY_PAUSE
import androidx.media3.common.Player.COMMAND_PREPARE
import androidx.media3.common.Player.COMMAND_SEEK_TO_DEFAULT_POSITION
import androidx.media3.common.Player.STATE_ENDED
import androidx.media3.common.Player.STATE_IDLE
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.DefaultTrackNameProvider
import androidx.media3.ui.PlayerView

import com.umeng.analytics.MobclickAgent

import io.flutter.plugins.exoplayer.Messages.PlayMessage
import io.flutter.plugins.exoplayer.browser.FileAdapter
import io.flutter.plugins.exoplayer.browser.FileBean
import io.flutter.plugins.exoplayer.browser.SubtitleHelper
import io.flutter.plugins.exoplayer.db.Graph
import io.flutter.plugins.exoplayer.tracks.ExoTracksViewHolder
import io.flutter.plugins.exoplayer.tracks.PlaylistAdapter
import io.flutter.plugins.exoplayer.tracks.PlaylistHelper
import io.flutter.plugins.exoplayer.tracks.Resolution
import io.flutter.plugins.exoplayer.tracks.TrackInformation
import io.flutter.plugins.exoplayer.tracks.TracksAdapter
import io.flutter.plugins.exoplayer.tracks.TracksHelper
import io.flutter.plugins.exoplayer.util.AppExecutors
import io.flutter.plugins.exoplayer.util.StatusBarHelper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Formatter
import java.util.HashMap
import java.util.Locale

import timber.log.Timber

/**
 * Several fields here are lateinit views and runnables assigned in onCreate, so every listener and
 * handler callback relies on onCreate having run first.
 */
class ExoPlayerActivity : AppCompatActivity() {

    /**
     * Main-looper handler shared by the clock, buffer check, auto-hide and seek-step runnables;
     * onDestroy clears all of them at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var tracksHelper = TracksHelper()
    private var playlistHelper = PlaylistHelper()
    private var subtitleHelper = SubtitleHelper()

    private lateinit var bottomBar: View
    private lateinit var mTime:TextView
    private var startAutoPlay = true
    private lateinit var seekBar: TvSeekBar
    private lateinit var durationView: TextView
    private lateinit var positionView: TextView
    private var updateProgressAction: Runnable? = null
    private lateinit var hideControlsAction: Runnable
    private lateinit var updateSeekAction: Runnable
    private lateinit var videoName: TextView

    /**
     * True means the next buffering state shows the spinner at once; false means buffering during
     * playback waits a second for checkBufferRunnable. prepare sets it, and it is cleared on READY
     * and by hideBuffer.
     */
    private var showingBuffer = true
    /**
     * Posted one second after a buffering state while the spinner is not showing. It shows the
     * spinner only if less than 30 percent is buffered and playback has stalled; for example 20
     * percent and not playing shows it, while 20 percent and still playing just clears the flag.
     */
    private val checkBufferRunnable = Runnable {
        mExoPlayer?.apply {
            Timber.d("bufferedPercentage:$bufferedPercentage,playing:$isPlaying")
            if (bufferedPercentage < 30) {
                if (!isPlaying) {
                    showingBuffer = true
                    showBuffer()
                    return@Runnable
                }
            }
            showingBuffer = false
        }
    }

    /**
     * Null between releasePlayer and the next player build in initializePlayer, so callbacks use
     * safe calls on it.
     */
    private var mExoPlayer: ExoPlayer? = null
    /**
     * Item built together with each player; onTracksChanged reads its subtitle configurations to
     * pick the newest one.
     */
    private var mediaItem: MediaItem? = null
    private var startItemIndex = 0
    /**
     * Start offset in milliseconds. Play messages store positions in whole seconds, so every
     * assignment multiplies by 1000.
     */
    private var startPosition: Long = 0
    private lateinit var styledPlayerView: PlayerView
    private lateinit var btnAudio: View
    private lateinit var btnText: View
    private lateinit var btnPrev:View
    private lateinit var btnNext:View
    private lateinit var btnPlaylist:View
    private lateinit var btnResolution: TextView
    private lateinit var btnSpeed:TextView
    private lateinit var btnPlay: ImageView
    private lateinit var progressWaiting:View
    private lateinit var btnMore: View
    private lateinit var trackNameProvider: DefaultTrackNameProvider
    /**
     * Set by addTrackToMedia so that the first tracks change of the rebuilt player selects the
     * newly added subtitle; closeCurrentVideo clears it.
     */
    private var readyToSelectTrack = false

    private lateinit var layoutError: View
    private lateinit var errorMessageView: TextView
    private lateinit var btnReplay: Button
    private lateinit var btnExit: Button
    private lateinit var layoutSeekbar:View
    private lateinit var layoutBasicControls:View
    /**
     * Reposts itself every second until hideControls or onDestroy removes it.
     */
    private val mTimeRunnable:Runnable = object :Runnable{
        override fun run() {
            val date = Date()
            val sdf =
                SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
            mTime.text = sdf.format(date)
            handler.postDelayed(this, 1000)
        }

    }

    /**
     * True while the seek bar is being stepped; it stops progress updates from overwriting the
     * preview position and keeps the spinner hidden.
     */
    private var isSeeking = false

    /**
     * Shared buffer and formatter reused by every Util.getStringForTime call, so time strings are
     * not reallocated on each progress tick.
     */
    private val formatBuilder = StringBuilder()
    private val formatter = Formatter(formatBuilder, Locale.getDefault())

    /**
     * Uptime when the current seek hold began, used to spot a long press.
     */
    private var seekTime = 0L

    /**
     * A download-type entry opens the subtitle download dialog for the current file and language;
     * any other entry opens the file browser. Both routes add the chosen file to the player data
     * and rebuild the player through addTrackToMedia.
     */
    private val selectTrackListener = object :TracksAdapter.SelectTrackListener{
        override fun selected(position: Int, trackInformations: List<TrackInformation>, trackType: Int) {
            tracksHelper.hideAllPopupWindow()
            val track = trackInformations[position]
            if (TrackInformation.TYPE_DOWNLOAD_TRACK == track.type){
                subtitleHelper.showDownloadSubtitleDialog(this@ExoPlayerActivity,playerModel.playerData.absolutePath
                    ,playerModel.playerData.uname, language,object : FileAdapter.SelectFileListener {
                        override fun selected(position: Int, fileBean: FileBean) {
                            playerModel.playerData.addSubtitle(fileBean.path)
                            addTrackToMedia()
                        }
                    })
            }else{
                showSubtitleDialog()
            }
        }

    }

    lateinit var playerModel: PlayerModel

    /**
     * Callbacks from the Flutter side, registered in onCreate and removed in onDestroy.
     */
    private val flutterListener = object : ExoPlayerPlugin.FlutterFileListener{
        override fun wFileList(code: String?, wFilelist: MutableList<Messages.WFile>?, dir:String) {
            playerModel.fileBrowserHelper.wFileList(code,wFilelist,dir)
        }

        // Runs after play info for the current item is fetched. The resolution picked by
        // updateCaps updates the button and is stored with the current list entry, then
        // initializePlayer builds the player; playList must be set here.
        override fun setCapsData(absolutePath: String, uname: String, videoCapsData: Messages.VideoCapsData?, isLocal: Boolean) {
            val need = playerModel.updateCaps(videoCapsData, isLocal,this@ExoPlayerActivity)
            updateResolutionView(need,videoCapsData)
            val message = playList!![currentIndex]
            playerModel.playerData.changeVideo(message,currentIndex,need)
            initializePlayer()
        }

        override fun setPlayError(statusCode: Int) {
            this@ExoPlayerActivity.setPlayError(statusCode)
        }

        override fun finishPlay() {
            finish()
        }

    }

    private val playerListener = object : Player.Listener {
        // The play/pause icon is refreshed only when state, play-when-ready or available commands
        // change, which are the inputs shouldShowPauseButton reads.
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

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            super.onTimelineChanged(timeline, reason)
            updateTimeline()
        }

        override fun onRenderedFirstFrame() {
            super.onRenderedFirstFrame()
            Timber.d("onRenderedFirstFrame")
            updateTimeline()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            super.onIsPlayingChanged(isPlaying)
            Timber.d("onIsPlayingChanged:$isPlaying")
        }

        // On end the next item is started; on the last item autoToNextVideo does nothing, so the
        // controls stay up with focus on the next button. Buffering shows the spinner at once only
        // when showingBuffer is set, otherwise the one-second check decides.
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                autoToNextVideo()
                layoutBasicControls.visibility = View.VISIBLE
                bottomBar.visibility = View.VISIBLE
                btnNext.requestFocus()
            } else if (playbackState == Player.STATE_BUFFERING) {
                if (showingBuffer){
                    showBuffer()
                }else{
                    handler.postDelayed(checkBufferRunnable,1000)
                }

            } else {
                hideBuffer()
            }
            if (playbackState == Player.STATE_READY){
                showingBuffer = false
            }
        }

        // A live stream that fell behind its window is recovered by jumping to the default
        // position and preparing again with no error shown. Other errors show the panel, send an
        // analytics event with the URL and pick a toast by Media3 error-code group: 2xxx
        // input/output, 3xxx parsing and 4xxx decoding. processPlayError runs in both cases.
        override fun onPlayerError(error: PlaybackException) {
            Timber.d("error:${error.errorCode}")
            if (error.errorCode == ERROR_CODE_BEHIND_LIVE_WINDOW) {
                mExoPlayer!!.seekToDefaultPosition()
                mExoPlayer!!.prepare()
            } else {
                showControls()
                showError(error.errorCodeName)
                val properties = HashMap<String,String?>()
                properties.put("type","play_error")
                properties.put("name",error.errorCode.toString())
                properties.put("value",playerModel.playerData.currentUrl)
                MobclickAgent.onEvent(this@ExoPlayerActivity, "play_error", properties)
                btnPlay.requestFocus()
                when (error.errorCode) {
                    in 2000..2999 -> {
                        showToast(R.string.player_error_net_error)
                    }
                    in 3000..3999 -> {
                        showToast(R.string.player_error_codec_error)
                    }
                    in 4000..4999 -> {
                        showToast(R.string.player_error_codec_error)
                    }
                    else -> {
                    }
                }
            }
            processPlayError(error)
        }

        override fun onTracksChanged(tracks: Tracks) {
            // Runs once per rebuild: the flag is cleared after the first tracks change whether or
            // not a subtitle was found.
            if (readyToSelectTrack){
                mediaItem?.apply {
                    if(localConfiguration != null){
                        val subtitles = localConfiguration!!.subtitleConfigurations
                        Timber.d("onTracksChanged.subtitles:$subtitles")
                        if (subtitles.size > 0) {
                            // select the most recently added subtitle
                            val subtitle = subtitles[subtitles.size-1]
                            ExoTracksViewHolder.selectTrack(subtitle.id, mExoPlayer, tracks)
                        }
                    }

                }

                readyToSelectTrack = false
            }
        }
    }

    /**
     * Opens the file browser at the current file's directory; a picked file is added as a subtitle
     * and the player is rebuilt so the new track is loaded.
     */
    private fun showSubtitleDialog() {

        playerModel.fileBrowserHelper.showNasFileDialog(this, playerModel.playerData.absolutePath
            ,playerModel.playerData.dir,playerModel.playerData.uname,object : FileAdapter.SelectFileListener {
                override fun selected(position: Int, bean: FileBean) {
                    Timber.d("添加字幕文件:$bean")
                    playerModel.playerData.addSubtitle(bean.path)
                    addTrackToMedia()
                }
            })
    }

    /**
     * Rebuilds the player at the current position so a newly added subtitle is loaded. The
     * position is cut to whole seconds, for example 83,750 ms becomes 83 s and playback restarts
     * at 83,000 ms. readyToSelectTrack is set after closeCurrentVideo because that call clears it.
     */
    fun addTrackToMedia() {
        if (playerModel.playerData.playMessage == null){
            return
        }
        val currentPosition = (mExoPlayer?.currentPosition?: 0L) / 1000
        playerModel.playerData.playMessage.position = currentPosition
        startPosition = currentPosition * 1000
        closeCurrentVideo()
        tracksHelper.resetTextTracks(mExoPlayer)
        readyToSelectTrack = true
        initializePlayer()

    }

    /**
     * Views and listeners are wired first, then the list and index are checked; a missing or empty
     * list, or an index outside it, ends the activity with a toast. Nothing here builds the
     * player; it is built from setCapsData, addTrackToMedia or a delayed playOne.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarHelper.hideSystemUI(this)
        ExoPlayerPlugin.getExoPlayerPlugin().setFlutterFileListener(flutterListener)
        // The model is scoped to this activity's ViewModelStore.
        playerModel = ViewModelProvider(
            this.viewModelStore,
            ViewModelProvider.AndroidViewModelFactory.getInstance(this.application)
        ).get(PlayerModel::class.java)
        trackNameProvider = DefaultTrackNameProvider(resources)

        setContentView(R.layout.player)

        styledPlayerView = findViewById(R.id.styled_player_view)
        // White captions with no background, window or edge effect.
        val subtitleStyle = CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT,
        CaptionStyleCompat.EDGE_TYPE_NONE, Color.WHITE,null)
        styledPlayerView.subtitleView?.setStyle(subtitleStyle)
        btnAudio = findViewById(R.id.btn_audio)
        btnAudio.setOnClickListener {
            tracksHelper.showAudioTracks(mExoPlayer, this@ExoPlayerActivity, btnAudio, trackNameProvider)
        }
        btnText = findViewById(R.id.btn_text)
        btnText.setOnClickListener {
            tracksHelper.showTextTracks(mExoPlayer, this@ExoPlayerActivity, btnText, trackNameProvider,selectTrackListener)
        }
        btnMore = findViewById(R.id.btn_more)
        btnMore.setOnClickListener {
            tracksHelper.showMetaTracks(mExoPlayer, this@ExoPlayerActivity, playerModel.playerData.currentUrl,btnMore,trackNameProvider)
        }
        btnSpeed = findViewById(R.id.btn_speed)
        btnSpeed.setOnClickListener(){
            showSpeedWindow()
        }
        bottomBar = findViewById(R.id.bottom_bar)
        btnPlaylist = findViewById(R.id.btn_playlist)
        layoutSeekbar = findViewById(R.id.layout_seekbar)
        layoutBasicControls = findViewById(R.id.layout_basic_controls)
        seekBar = findViewById(R.id.progress)
        videoName = findViewById(R.id.txt_video_name)
        durationView = findViewById(R.id.duration)
        positionView = findViewById(R.id.position)
        btnPrev = findViewById(R.id.btn_prev)
        btnPlay = findViewById(R.id.btn_play)
        btnNext = findViewById(R.id.btn_next)
        btnResolution = findViewById(R.id.btn_resolution)
        layoutError = findViewById(R.id.layout_error)
        errorMessageView = findViewById(R.id.error_message)
        btnReplay = findViewById(R.id.btn_replay)
        btnExit = findViewById(R.id.btn_exit)
        progressWaiting = findViewById(R.id.progress_waiting)
        mTime = findViewById(R.id.tv_sys_time)

        btnPlay.requestFocus()

        btnPlaylist.setOnClickListener(){
            // Picking an entry saves progress for the current item before switching to it.
            playlistHelper.showPlaylistDialog(this@ExoPlayerActivity, playList,currentIndex, object : PlaylistAdapter.PlayListener {
                override fun selected(position: Int, playMessage: PlayMessage?) {
                    storeHistory()
                    currentIndex = position
                    changeVideo(currentIndex)
                }
            })
        }

        btnPlay.setOnClickListener(){
            mExoPlayer?.apply {
                dispatchPlayPause(this)
            }
        }
        // Bounded at the first entry with a toast; progress is stored before the index moves.
        btnPrev.setOnClickListener(){
            if (currentIndex == 0){
                showToast(R.string.player_first_video)
                return@setOnClickListener
            }
            storeHistory()
            currentIndex--
            changeVideo(currentIndex)
        }
        btnNext.setOnClickListener(){
            // Does nothing when there is no list; at the last entry only a toast is shown.
            val list = playList ?: return@setOnClickListener
            if (currentIndex == list.size-1){
                showToast(R.string.player_last_video)
                return@setOnClickListener
            }
            storeHistory()
            currentIndex++
            changeVideo(currentIndex)
        }
        btnResolution.setOnClickListener(){
            tracksHelper.showResolutionWindow(this@ExoPlayerActivity, btnResolution) { _, resol ->
                switchResolution(resol)
            }
        }
        seekBar.setListener(object :TvSeekBar.TvSeekBarListener{
            // Called for each preview step. seekTime is recorded only on the first step of a hold,
            // so the elapsed time measures the whole hold.
            override fun onStartPreview(seekBar: TvSeekBar?, progress: Int) {
                if (!isSeeking){
                    seekTime = SystemClock.uptimeMillis()
                }
                isSeeking = true
                // The focused bar takes left/right, so onKeyDown never sees them: each counts here.
                delayHideControls()
                // after a long press, switch to a larger seek step
                if (SystemClock.uptimeMillis() - seekTime > 700){
                    handler.postDelayed(updateSeekAction,50)
                }
            }

            // The real seek happens only when the preview ends, to the bar's progress in
            // milliseconds, and the step size goes back to 0.1 percent.
            override fun onStopPreview(seekBar: TvSeekBar?, progress: Int) {
                isSeeking = false
                restoreSeekIncrement()
                seekBar?.apply {
                    mExoPlayer?.seekTo(this.progress.toLong())
                }
            }

            // Only the position label follows the preview; the player is not touched until
            // onStopPreview.
            override fun onProgressChanged(seekBar: TvSeekBar?, progress: Int, fromUser: Boolean) {
                if (isSeeking){
                    positionView.text = Util.getStringForTime(
                        formatBuilder,
                        formatter,
                        progress.toLong()
                    )
                }
            }

        })
        btnReplay.setOnClickListener(){
            layoutError.visibility = View.GONE
            mExoPlayer?.apply {
                dispatchPlayPause(this)
            }

        }
        btnExit.setOnClickListener(){
            finish()
        }
        // The runnables are created here, before any code path that posts or removes them.
        updateProgressAction = Runnable { updateProgress() }
        hideControlsAction = Runnable {hideControls()}
        updateSeekAction = Runnable {updateSeekIncrement()}

        // playList is a static field set by start; this check stops the activity when it was never
        // filled.
        if (intent == null || playList == null || playList!!.isEmpty()){
            finish()
            showToast(R.string.player_list_error)
            return
        }
        val curr = intent.getIntExtra(KEY_CURR, 0)
        if (curr >= playList!!.size || curr < 0){
            finish()
            showToast(R.string.player_list_error)
            return
        }
        currentIndex = curr
        val playMessage = playList!![curr]
        // Saved position is in seconds; for example 95 becomes a start at 95,000 ms.
        startPosition = playMessage.position * 1000
        Timber.d("播放.position:$startPosition, playMessage:$playMessage")
        Timber.d("playList.curr:$curr,list:$playList")
        playerModel.getPlayInfo(playMessage,flutterListener)
    }

    /**
     * Saves progress, tears the player down and resets speed and track state. doChangeVideo is
     * called with play false, so it only updates the player data and shows the spinner; the player
     * is rebuilt once play info for the new entry arrives.
     */
    fun changeVideo(index:Int){
        mExoPlayer?.apply {
            playerModel.storeHistory(this@ExoPlayerActivity, this.duration / 1000,this.contentPosition/1000)
        }
        closeCurrentVideo()
        playerModel.changeVideo(this@ExoPlayerActivity)
        btnSpeed.text = getString(R.string.player_speed)
        //清除字幕，音轨
        tracksHelper.clearOld()
        val message = playList!![index]
        startPosition = message.position * 1000
        doChangeVideo(message, index, null, false)
        playerModel.getPlayInfo(message,flutterListener)
    }

    fun storeHistory(){
        mExoPlayer?.apply {
            playerModel.storeHistory(this@ExoPlayerActivity, this.duration / 1000,this.contentPosition/1000)
        }
    }

    /**
     * The shared teardown for every switch: release the player, stop progress and seek-step
     * callbacks, reset per-item flags and stop the model.
     */
    private fun closeCurrentVideo(){
        //close current video
        releasePlayer()
        updateProgressAction?.apply {
            handler.removeCallbacks(this)
        }
        handler.removeCallbacks(updateSeekAction)
        readyToSelectTrack = false
        isSeeking = false

        playerModel.stopPlay()
    }

    /**
     * With play true the rebuild is posted 800 ms later; with play false it only updates the data
     * and shows the spinner.
     */
    private fun doChangeVideo(playMessage: PlayMessage, index:Int, resol: Resolution?, play:Boolean){
        playerModel.playerData.changeVideo(playMessage, index, resol)
        showBuffer()
        if (play){
            handler.postDelayed({
                playOne(playMessage)
            },800)
        }
    }

    /**
     * Turns the message's saved seconds into the start offset before building the player.
     */
    private fun playOne(playMessage: PlayMessage){
        startPosition = playMessage.position * 1000
        initializePlayer()
    }

    /**
     * Saves the current position in seconds into the play message, so the rebuild started by
     * doChangeVideo resumes at that second with the new resolution.
     */
    private fun switchResolution(resolution: Resolution?) {
        if (playerModel.playerData.playMessage == null){
            return
        }
        btnResolution.text = resolution?.label
        val currentPosition = mExoPlayer?.currentPosition ?: 0
        playerModel.playerData.playMessage.position = currentPosition/1000
        Timber.d("switchResolution.position:${playerModel.playerData.playMessage.position}")
        closeCurrentVideo()
        doChangeVideo(playerModel.playerData.playMessage, currentIndex, resolution, true)
    }

    /**
     * The button is shown only when the model offers at least one resolution; with a null
     * resolution the label is cleared.
     */
    private fun updateResolutionView(resolution: Resolution?, capsData: Messages.VideoCapsData?) {
        tracksHelper.setCapsData(capsData, playerModel.resolutions)
        if (resolution != null) btnResolution.text = resolution.label else btnResolution.text = null
        if (playerModel.resolutions.size > 0){
            btnResolution.visibility = View.VISIBLE
        }else{
            btnResolution.visibility = View.GONE
        }
    }

    /**
     * Normal speed shows the default label, any other speed shows its own text; the speed goes
     * straight to the current player.
     */
    private fun showSpeedWindow() {
        tracksHelper.showSpeedWindow(this,btnSpeed) { _, speed ->
            if (speed.speed == 1f){
                btnSpeed.text = getString(R.string.player_speed)
            }else{
                btnSpeed.text = speed.text
            }
            mExoPlayer?.apply {
                setPlaybackSpeed(speed.speed)
            }
        }
    }

    /**
     * With a live player only prepare runs again. Otherwise the URL is fetched through a callback
     * that may arrive after the activity is gone, which is why isDestroyed is checked first. The
     * new player is then bound to the view, and tapping the video surface toggles the bar.
     */
    private fun initializePlayer(){
        setVideoName()
        if (mExoPlayer == null){
            playerModel.playerData.getPlayUrl { uri ->
                Timber.d("播放地址:$uri")
                if (isDestroyed) return@getPlayUrl
                val properties = HashMap<String,String?>()
                properties.put("type","initial_play")
                properties.put("uname",playerModel.playerData.uname)
                properties.put("path",playerModel.playerData.absolutePath)
                properties.put("sid",playerModel.playerData.sid)
                properties.put("name",playerModel.playerData.videoName)
                properties.put("time",System.currentTimeMillis().toString())
                if (!TextUtils.isEmpty(uri)){
                    properties.put("host", Uri.parse(uri).host)
                }
                MobclickAgent.onEvent(applicationContext, "A_MENU", properties)
                mediaItem = ExoSourceFactory.createMediaItem(playerModel.playerData, uri,this@ExoPlayerActivity)
                mExoPlayer = ExoSourceFactory.buildPlayer(applicationContext)
                mExoPlayer?.apply {
                    addListener(playerListener)
                    addAnalyticsListener(EventLogger())
                    setAudioAttributes(AudioAttributes.DEFAULT, true)
                    // startAutoPlay holds the play-when-ready flag saved from the previous player
                    // by updateStartPosition.
                    playWhenReady = startAutoPlay

                    styledPlayerView.player = this
                    styledPlayerView.videoSurfaceView?.setOnClickListener(){
                        if (bottomBar.visibility == View.GONE){
                            showControls()
                        }else{
                            hideControls()
                        }
                    }
                    // Qualified because inside apply a bare prepare would resolve to the player's
                    // own prepare.
                    this@ExoPlayerActivity.prepare()
                }
            }
        }else{
            prepare()
        }

    }

    /**
     * Needs mExoPlayer to be set. A positive startPosition is applied by seeking before
     * setMediaItem, and resetPosition is passed as false in that case so the seek is kept.
     */
    private fun prepare(){
        Timber.d("prepare.position:$startPosition")
        if (startPosition>0){
            mExoPlayer!!.seekTo(startPosition)
        }else{
            // With no start position, the saved progress for this path and user is looked up off
            // the main thread. Any seek it finds is posted back to the main thread and lands after
            // prepare has already started, and only while the same item still plays.
            val path = playerModel.playerData.absolutePath
            val user = playerModel.playerData.uname
            AppExecutors.getInstance().diskIO().execute{
                var uname = user
                if (TextUtils.isEmpty(uname)){
                    // Fixed fallback user name used when the player data has no user.
                    uname = "U1000"
                }
                if (!TextUtils.isEmpty(path)){
                    val progressDao = Graph.database.progressDao()
                    val progress = progressDao.getProgress(path!!,uname!!)
                    Timber.d("prepare.progress:$progress")
                    if (progress != null){
                        val position = progress.currentPosition * 1000
                        if (position > 0){
                            //play from history
                            AppExecutors.getInstance().mainThread().execute(){
                                if (path == playerModel.playerData.absolutePath) {
                                    startPosition = position
                                    mExoPlayer?.apply {
                                        seekTo(startPosition)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (mediaItem != null){
            // For example, startPosition 95,000 passes false and keeps the seek; startPosition 0
            // passes true and starts from the default position.
            mExoPlayer!!.setMediaItem(mediaItem!!, startPosition <= 0)
        }
        showingBuffer = true
        mExoPlayer!!.apply {
            this.prepare()
            this.play()
        }
        showControls()
        btnPlay.requestFocus()
    }

    private fun setVideoName() {
        videoName.text = playerModel.playerData.videoName
    }

    /**
     * Saves progress and moves to the next entry unless the current one is last.
     */
    private fun autoToNextVideo() {
        storeHistory()
        val list = playList!!
        if (currentIndex == list.size-1){
            return
        }
        currentIndex++
        changeVideo(currentIndex)
    }
    /**
     * Also cancels any pending buffer check, since the spinner decision is made here.
     */
    private fun showBuffer(){
        handler.removeCallbacks(checkBufferRunnable)
        if (isSeeking){
            //拖动进度时候，不显示加载框
            return
        }
        if (progressWaiting.visibility == View.GONE){
            progressWaiting.visibility = View.VISIBLE
        }
    }

    /**
     * Cancels any pending buffer check and clears showingBuffer, so later buffering waits for the
     * check again.
     */
    private fun hideBuffer(){
        handler.removeCallbacks(checkBufferRunnable)
        if (progressWaiting.visibility == View.VISIBLE){
            progressWaiting.visibility = View.GONE
        }
        showingBuffer = false
    }

    /**
     * Stopping the clock here keeps it from ticking while hidden; showControls restarts it.
     */
    private fun hideControls(){
        bottomBar.visibility = View.GONE
        mTime.visibility = View.GONE
        handler.removeCallbacks(mTimeRunnable)
    }

    /**
     * Shows the full bar and the clock, then schedules auto-hide CONTROLS_SHOW_MS later.
     */
    private fun showControls(){
        layoutBasicControls.visibility= View.VISIBLE
        bottomBar.visibility = View.VISIBLE
        mTime.visibility = View.VISIBLE
        handler.post(mTimeRunnable)
        delayHideControls()
    }

    /**
     * Removing first keeps a single pending hide, so each call restarts the five-second countdown.
     */
    private fun delayHideControls(){
        handler.removeCallbacks(hideControlsAction)
        handler.postDelayed(hideControlsAction, CONTROLS_SHOW_MS)
    }

    private fun showError(errorTxt: String) {
        errorMessageView.text = errorTxt
        layoutError.visibility = View.VISIBLE
        btnExit.requestFocus()
    }

    /**
     * Reports the failing file and user back through the plugin.
     */
    private fun processPlayError(playerError: PlaybackException){
        Timber.d("play.error:${playerError.errorCode}")
        ExoPlayerPlugin.getExoPlayerPlugin().getPlayError(playerModel.playerData.absolutePath,playerModel.playerData.uname)
    }

    private fun showToast(msgId: Int){
        Toast.makeText(this,msgId,Toast.LENGTH_LONG).show()
    }
    /**
     * An empty or null text shows nothing, which is how setPlayError skips unmapped statuses.
     */
    private fun showToast(msg:String?){
        if (TextUtils.isEmpty(msg)){
            return
        }
        Toast.makeText(this,msg,Toast.LENGTH_LONG).show()
    }

    /**
     * Maps a status code to a message; 404 and 410 share one, and any other code gives an empty
     * string and so no toast.
     */
    private fun setPlayError(statusCode:Int){
        Timber.d("statusCode:$statusCode,playerData:${playerModel.playerData}")
        val error = when(statusCode){
            400 -> getString(R.string.player_error_400)
            404,410 -> getString(R.string.player_error_404)
            415 -> getString(R.string.player_error_415)
            429 -> getString(R.string.player_error_429)
            504 -> getString(R.string.player_error_504)
            else -> ""
        }
        showToast(error)
    }

    /**
     * Plays when the player is idle, ended or not set to play when ready; otherwise pauses.
     */
    private fun dispatchPlayPause(player: Player) {
        val state: @Player.State Int = player.playbackState
        if (state == STATE_IDLE || state == STATE_ENDED || !player.playWhenReady) {
            dispatchPlay(player)
        } else {
            dispatchPause(player)
        }
    }

    /**
     * An idle player is prepared and an ended one is moved back to its default position before
     * play, each only if the player allows that command.
     */
    private fun dispatchPlay(player: Player) {
        val state: @Player.State Int = player.playbackState
        if (state == STATE_IDLE && player.isCommandAvailable(COMMAND_PREPARE)) {
            player.prepare()
        } else if (state == STATE_ENDED && player.isCommandAvailable(COMMAND_SEEK_TO_DEFAULT_POSITION)
        ) {
            player.seekToDefaultPosition()
        }
        if (player.isCommandAvailable(COMMAND_PLAY_PAUSE)) {
            player.play()
            delayHideControls()
        }
    }
    private fun dispatchPause(player: Player) {
        if (player.isCommandAvailable(COMMAND_PLAY_PAUSE)) {
            player.pause()
        }
    }
    private fun updatePlayPauseButton() {
        val drawable = if (shouldShowPauseButton()) R.drawable.ic_pause else R.drawable.ic_play
        btnPlay.setImageDrawable(Util.getDrawable(this,resources,drawable))
    }
    /**
     * The pause icon shows only while a player exists, is neither ended nor idle, and is set to
     * play when ready.
     */
    private fun shouldShowPauseButton(): Boolean {
        val player = mExoPlayer
        return (player != null
                && player.playbackState != Player.STATE_ENDED
                && player.playbackState != Player.STATE_IDLE
                && player.playWhenReady)
    }
    /**
     * Sets the bar range to the duration in milliseconds and the key step to 0.1 percent of it;
     * for example a 3,600,000 ms video steps 3,600 ms per press.
     */
    private fun updateTimeline() {
        val player = mExoPlayer
        val duration = player?.duration?.toInt() ?: 0
        seekBar.max = duration
        seekBar.keyProgressIncrement = duration / 1000
        durationView.text = Util.getStringForTime(
            formatBuilder,
            formatter, duration.toLong())

        updateProgress()
        Timber.d("updateTimeline:${seekBar.max}")
    }

    /**
     * Skips updates while the label is hidden or during a seek preview. A bar max of 1 or less
     * pins progress at 0. The pending update is removed before reposting so only one stays queued,
     * and it repeats every second while playing, buffering or ready.
     */
    private fun updateProgress() {
        if (positionView.visibility == View.GONE){
            return
        }
        if (isSeeking){
            return
        }
        val player = mExoPlayer
        val position = player?.currentPosition ?: 0
        positionView.text = Util.getStringForTime(
            formatBuilder,
            formatter,
            position
        )

        if (seekBar.max <= 1){
            seekBar.progress = 0
        }else{
            seekBar.progress = position.toInt()
        }
        positionView.removeCallbacks(updateProgressAction)
        val playbackState: @Player.State Int = player?.playbackState ?: Player.STATE_IDLE
        if (player != null && player.isPlaying) {
            positionView.postDelayed(updateProgressAction, MAX_UPDATE_INTERVAL_MS)
        } else if (playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE) {
            positionView.postDelayed(updateProgressAction, MAX_UPDATE_INTERVAL_MS)
        }
    }

    /**
     * Captures play-when-ready and item index just before release.
     */
    private fun updateStartPosition() {
        mExoPlayer?.apply {
            startAutoPlay = playWhenReady
            startItemIndex = currentMediaItemIndex
        }

    }

    /**
     * Centre on a hidden bar pauses, shows the controls and focuses play, then cancels the
     * auto-hide that showControls scheduled so the controls stay until another key restarts the
     * timer. The event is consumed.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event == null){
            return super.dispatchKeyEvent(event)
        }
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
            if (bottomBar.visibility == View.GONE){
                pause()
                showControls()
                btnPlay.requestFocus()
                handler.removeCallbacks(hideControlsAction)
                return true
            }
        }

        return super.dispatchKeyEvent(event)
    }


    /**
     * Back only logs here, so the default finish never runs; exit goes through back from
     * onKeyDown.
     */
    override fun onBackPressed() {
        Timber.d("onKeyDown:onBackPressed")
    }

    /**
     * The file browser gets the key first, then a visible bar is hidden. Otherwise two presses
     * within 2000 ms are needed: a press at 10,000 ms shows the tip, and a second at 11,200 ms is
     * 1,200 ms later and finishes.
     */
    private fun back(){
        if (playerModel.fileBrowserHelper.onBackPressed()){
            return
        }
        val currTime = SystemClock.uptimeMillis()
        if (bottomBar.visibility == View.VISIBLE){
            bottomBar.visibility = View.GONE
            return
        }
        Timber.d("exitTime:$exitTime, uptimeMillis:$currTime")
        if (exitTime < 0 || currTime - exitTime > 2000){
            showToast(R.string.player_exit_tip)
        }else{
            finish()
        }
        exitTime = currTime
    }

    /**
     * Raises the step to 1 percent of the duration during a long press; for example 3,600,000 ms
     * gives 36,000 ms per step.
     */
    private fun updateSeekIncrement(){
        val duration = mExoPlayer?.duration?.toInt() ?: 0
        Timber.d("onKeyDown.updateSeekIncrement:$duration")
        if (duration > 0){
            seekBar.keyProgressIncrement = duration / 100
        }
    }

    /**
     * Cancels a pending step raise and goes back to the 0.1 percent step, only when the duration
     * is known and positive.
     */
    private fun restoreSeekIncrement(){
        handler.removeCallbacks(updateSeekAction)
        val duration = mExoPlayer?.duration?.toInt() ?: 0
        if (duration > 0){
            seekBar.keyProgressIncrement = duration / 1000
        }
    }



    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Timber.d("onKeyDown:$keyCode,keyProgressIncrement:${seekBar.keyProgressIncrement}, duration:${mExoPlayer?.duration}, repeatCount:${event?.repeatCount}")
        when(keyCode){
            // Up shows only the seek row, hides the basic buttons and focuses the bar.
            KeyEvent.KEYCODE_DPAD_UP ->{
                layoutBasicControls.visibility = View.GONE
                if (bottomBar.visibility == View.GONE){
                    bottomBar.visibility = View.VISIBLE
                }
                seekBar.requestFocus()
                delayHideControls()
                return true
            }
            // Down brings back the full controls when any part is hidden; either way it restarts
            // the auto-hide and consumes the key.
            KeyEvent.KEYCODE_DPAD_DOWN ->{
                if(bottomBar.visibility == View.GONE || layoutBasicControls.visibility == View.GONE){
                    showControls()
                    btnPlay.requestFocus()
                    delayHideControls()
                    return true
                }
                delayHideControls()
                return true
            }
            // With the bar hidden, left or right reveals only the seek row and consumes the key;
            // with it visible the key falls through to normal focus handling.
            KeyEvent.KEYCODE_DPAD_LEFT,KeyEvent.KEYCODE_DPAD_RIGHT ->{
                delayHideControls()
                if (bottomBar.visibility == View.GONE){
                    bottomBar.visibility = View.VISIBLE
                    layoutBasicControls.visibility = View.GONE
                    seekBar.requestFocus()
                    return true
                }
            }
            KeyEvent.KEYCODE_BACK ->{
                back()
            }
            else -> {}
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Any key release ends a seek preview; only left or right also restores the step size.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
            restoreSeekIncrement()
        }
        isSeeking = false
        return super.onKeyUp(keyCode, event)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Timber.d("onNewIntent:${intent?.data}")
    }

    /**
     * Removes every handler callback, including the clock and buffer check, before releasing the
     * player and unregistering the Flutter listener.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        playerModel.stopPlay()
        playerModel.playerData.clear()
        releasePlayer()
        ExoPlayerPlugin.getExoPlayerPlugin().setFlutterFileListener(null)
    }

    /**
     * Saves start state before release and unbinds the view, so a later initializePlayer builds
     * everything fresh.
     */
    private fun releasePlayer() {
        if (mExoPlayer != null) {
            updateStartPosition()
            mExoPlayer!!.release()
            mExoPlayer = null
            styledPlayerView.player = null
            mediaItem = null
        }

    }

    /**
     * Above API 23 playback follows start and stop, which keeps video running in multi-window; at
     * 23 and below it follows resume and pause.
     */
    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT > 23) {
            mExoPlayer?.play()
            styledPlayerView.onResume()
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        MobclickAgent.onPageStart(TAG)
        if (Build.VERSION.SDK_INT <= 23) {
            mExoPlayer?.play()
            styledPlayerView.onResume()
        }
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
     * Saves progress unless playback ended or never started, then pauses on newer APIs.
     */
    override fun onStop() {
        super.onStop()
        mExoPlayer?.apply {
            if (playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE){
                playerModel.storeHistory(this@ExoPlayerActivity, this.duration / 1000,this.contentPosition/1000)
            }
        }
        if (Build.VERSION.SDK_INT > 23){
            mExoPlayer?.pause()
            styledPlayerView.onPause()
        }
    }

    private fun pause(){
        mExoPlayer?.apply {
            this.pause()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        updateStartPosition()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        StatusBarHelper.hideSystemUI(this)
    }


     companion object {
        const val TAG = "ExoPlayer"
        private const val MAX_UPDATE_INTERVAL_MS: Long = 1_000L
        private const val KEY_CURR = "curr"
        /**
         * Static hand-off from start to the activity, since the list is not put in the intent; it
         * stays set after the activity ends.
         */
        private var playList: List<PlayMessage>? = null
        /**
         * Language passed to the subtitle download dialog; empty or null input falls back to "zh".
         */
        private var language = "zh"

        fun start(
            context: Context,
            list: List<PlayMessage>,
            curr: Int,
            lang: String?
        ){
            val intent = Intent(context, ExoPlayerActivity::class.java)
            intent.putExtra(KEY_CURR, curr)
            playList = list
            language = if (TextUtils.isEmpty(lang)){
                "zh"
            }else{
                lang!!
            }
            // Needed so start can be called with a non-activity context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    /**
     * Index into playList of the item now shown; prev, next, the playlist dialog and auto-advance
     * keep it in range.
     */
    var currentIndex = 0

    /**
     * Uptime of the last back press that reached the exit check; 0 until then.
     */
    private var exitTime = 0L

    private val CONTROLS_SHOW_MS = 5 * 1000L
}
