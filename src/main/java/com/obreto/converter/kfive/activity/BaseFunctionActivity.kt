/*
 * Base screen for editing one video or a list of videos. It reads the input path or paths and an
 * AudioModel from the launching intent and closes if neither input is usable. It then builds a top
 * bar with back and save actions and sets up a filtered video player with play, mute and
 * position/duration controls. Pressing save pauses playback, then runs the subclass's doExport
 * either directly or, when ads are enabled, after a video ad closes. Export progress is shown in
 * one non-cancelable dialog, which is driven either by an RxFFmpeg subscriber or by editor
 * listeners that refresh or delete the output file. On destroy the temp cache folder is deleted,
 * the subscriber is disposed and the player is released.
 */
package com.obreto.converter.kfive.activity

import VideoHandle.OnEditorListener

import android.app.Dialog
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import com.obreto.converter.kfive.App
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdActivity
import com.obreto.converter.kfive.ad.AdConfig
import com.obreto.converter.kfive.entity.AudioModel
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.MediaUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.xiao.nicevideoplayer.NiceUtil
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer
import com.xiao.nicevideoplayer.NoneVideoPlayerController

import io.microshow.rxffmpeg.RxFFmpegSubscriber

import java.io.File
import java.util.ArrayList

abstract class BaseFunctionActivity : AdActivity() {
    /**
     * Intent extra keys read in init; callers starting a subclass must put the inputs under these
     * same keys.
     */
    companion object {
        const val paramsModel = "model"
        const val paramsVideo = "Video"
        const val paramsVideos = "Videos"
    }

    private var mVideoPlayerView: NiceVideoFilterPlayer? = null

    private var mVoiceBtn: QMUIAlphaImageButton? = null
    private var mPlayBtn: QMUIAlphaImageButton? = null
    private var mTimeView: TextView? = null
    private var mTopBar: QMUITopBarLayout? = null

    /**
     * Null when the intent has no model extra; the nullable cast still throws if the extra is some
     * other Serializable type.
     */
    protected var mModel: AudioModel? = null

    /**
     * An empty string means no single input was given; init uses this together with mVideos to
     * decide whether to close.
     */
    protected var mVideo: String = ""
    /**
     * Assigned in init (an empty list when the extra is missing), so reading it before init runs
     * throws.
     */
    protected lateinit var mVideos: ArrayList<String>
    /**
     * Volume restored when the mute button is switched off; set in playVideo.
     */
    private var mCurrentVolume = 0

    override fun init() {
        mVideo = intent.getStringExtra(paramsVideo) ?: ""
        mModel = intent.getSerializableExtra(paramsModel) as AudioModel?
        mVideos = intent.getStringArrayListExtra(paramsVideos) ?: arrayListOf()
        // The screen stays open if the single path names an existing file or the list is
        // non-empty. For example, a missing single file with two list entries still proceeds, and
        // list entries are not checked for existence.
        if (mVideo.isEmpty() || !File(mVideo).exists()) {
            if (mVideos.isEmpty()) {
                Toast.makeText(this, "视频有误或不存在！", Toast.LENGTH_SHORT).show()
                // Returning here keeps the top bar and player from being set up on a screen that
                // is closing.
                finish()
                return
            }
        }
        initTopBar()
        initVideoPlayerView()
    }

    private fun initTopBar() {
        mTopBar = findViewById(R.id.topBar)
        mTopBar?.run {
            // 左边的返回按钮
            addLeftBackImageButton()?.setOnClickListener {
                finish()
            }
            // 右边的按钮
            addRightTextButton("保存", R.id.top_bar_right_image)?.setOnClickListener {
                // A selected play button means playback is running, so a simulated click goes
                // through its listener and pauses the player before export starts.
                if (mPlayBtn != null) {
                    if (mPlayBtn!!.isSelected) {
                        mPlayBtn!!.performClick()
                    }
                }
                // With ads on, export is deferred to adCloseCallBack instead of running here.
                if (AdConfig.adDisable) {
                    doExport()
                } else {
                    showVideoAd()
                }
            }
        }
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // Posting through the top bar queues doExport on the UI thread to run after the ad-close
        // handling returns.
        mTopBar?.post { this.doExport() }
    }

    /**
     * Called from the save button or after the ad closes; subclasses run their export here.
     */
    abstract fun doExport()

    private fun initVideoPlayerView() {
        mVideoPlayerView = findViewById(R.id.video_player)
        mVoiceBtn = findViewById(R.id.qib_voice)
        mPlayBtn = findViewById(R.id.qib_play)
        mTimeView = findViewById(R.id.tv_time)
        // Maps player state changes to the play button's selected state, to the progress timer and
        // to the open hooks below.
        val controller: NoneVideoPlayerController =
            object : NoneVideoPlayerController(this@BaseFunctionActivity) {
                override fun onPlayStateChanged(playState: Int) {
                    when (playState) {
                        // 出错或播放完成
                        -1, 7 -> {
                            cancelUpdateProgressTimer()
                            // When isLoop is true, the play button keeps its playing look after
                            // completion or error.
                            if (!isLoop()) {
                                mPlayBtn?.isSelected = false
                            }
                            playCompleted()
                        }
                        // 准备完成
                        2 -> {
                            // The progress timer starts once playback is prepared and is cancelled
                            // again on error or completion.
                            startUpdateProgressTimer()
                            loadTotalTime()

                        }
                        // 播放中
                        3, 5 -> {
                            mPlayBtn?.isSelected = true
                            playStart()
                        }
                        // 暂停
                        4, 6 -> {
                            mPlayBtn?.isSelected = false
                            playPause()
                        }
                        // 视频尺寸已知
                        8 -> loadVideoSize()
                    }
                }

                // Rewritten on each timer tick as current position, a slash, then total duration.
                override fun updateProgress() {
                    mTimeView?.let {
                        it.text = NiceUtil.formatTime(
                            mNiceVideoPlayer.currentPosition
                        ) + "/" + NiceUtil.formatTime(mNiceVideoPlayer.duration)
                    }
                }
            }
        mVideoPlayerView?.setController(controller)
        // The loop flag is set before the optional autoplay below, so the first playback already
        // uses it.
        mVideoPlayerView?.loop(isLoop())
        if (isPlay()) {
            playVideo()
        }

    }

    /**
     * Also read by the controller on every completion or error, so an override changes both the
     * player's looping and the button state.
     */
    protected open fun isLoop(): Boolean {
        return true
    }

    /**
     * 是否播放视频
     */
    protected open fun isPlay(): Boolean {
        // When this returns false, playVideo is not called in init, so the mute and play buttons
        // have no listeners until a subclass calls playVideo.
        return true
    }

    protected open fun loadVideoSize() {}

    protected open fun loadTotalTime() {}

    protected open fun playStart() {}

    protected open fun playPause() {}

    protected open fun playCompleted() {}

    /**
     * Starts playback and binds the mute and play buttons. The default path is mVideo, so a
     * subclass that only has mVideos must pass a path.
     */
    protected fun playVideo(path: String = mVideo) {
        mVideoPlayerView?.setUpStart(path)
        mCurrentVolume = mVideoPlayerView?.volume ?: 0
        // A starting volume of 0 is treated as muted. Half the max volume is remembered for
        // unmuting, using integer division (max 15 gives 7), and the mute button is shown
        // selected.
        if (mCurrentVolume == 0) {
            mCurrentVolume = (mVideoPlayerView?.maxVolume ?: 0) / 2
            mVoiceBtn?.isSelected = true
        }
        mVoiceBtn?.setOnClickListener { v ->
            if (v.isSelected) {
                mVideoPlayerView?.volume = mCurrentVolume
                v.isSelected = false
            } else {
                mVideoPlayerView?.volume = 0
                v.isSelected = true
            }
        }
        mPlayBtn?.setOnClickListener {
            // Buffering during playback counts as playing, so a tap then pauses instead of
            // restarting.
            if (mVideoPlayerView?.isPlaying == true || mVideoPlayerView?.isBufferingPlaying == true) {
                mVideoPlayerView?.pause()
            } else {
                mVideoPlayerView?.restart()
            }
        }
    }

    private var mProgressDialog: Dialog? = null
    /**
     * Always ends with a freshly created dialog. If one is already showing, it is dismissed and
     * the method calls itself once, which then takes the first branch. An empty title keeps the
     * layout's own text.
     */
    protected fun showProgressDialog(title: String = "", progress: Int = 0) {
        if (mProgressDialog == null || !mProgressDialog!!.isShowing) {
            mProgressDialog = Dialog(mContext, R.style.CustomDialog)
            mProgressDialog?.setContentView(R.layout.dialog_progress)
            // 提示框文字
            if (title.isNotEmpty()) {
                mProgressDialog?.findViewById<TextView>(R.id.tv_dialog_title)?.text = title
            }
            mProgressDialog?.findViewById<ProgressBar>(R.id.progress_bar_dialog)?.progress = progress
            if (mProgressDialog != null) {
                mProgressDialog!!.setCanceledOnTouchOutside(false)
                mProgressDialog!!.setCancelable(false)
                mProgressDialog!!.show()
            }
        } else {
            if (mProgressDialog != null) {
                mProgressDialog!!.dismiss()
            }
            mProgressDialog = null
            showProgressDialog(title, progress)
        }
    }

    /**
     * 更新进度等数据，没有，直接创建
     */
    protected fun updateProgressDialog(progress: Int) {
        if (mProgressDialog == null || !mProgressDialog!!.isShowing) {
            // With no dialog showing, a new one is created with the layout's default title.
            showProgressDialog(progress = progress)
        } else {
            mProgressDialog?.findViewById<ProgressBar>(R.id.progress_bar_dialog)?.progress = progress
        }
    }

    protected fun hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog!!.isShowing) {
            mProgressDialog!!.dismiss()
        }
        // Cleared even when the dialog was not showing, so the next show or update builds a new
        // one.
        mProgressDialog = null
    }

    override fun onPause() {
        super.onPause()
        mVideoPlayerView?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Deletes the whole folder returned by getCacheTempPath, not only files made by this
        // screen.
        FileUtils.deleteFolder(App.getContext().getCacheTempPath())
        // Only the subscriber most recently created by getRxFFmpegSubscriber is stored here, so
        // only that one is disposed.
        if (mRxFFmpegSubscriber != null) {
            mRxFFmpegSubscriber!!.dispose()
        }
        mVideoPlayerView?.release()
    }

    private var mRxFFmpegSubscriber: RxFFmpegSubscriber? = null

    /**
     * Each call replaces the stored subscriber. Finish and error hide the dialog and pass the
     * outcome to doVideoSuccess or doVideoFail, progress updates the dialog, and cancel only hides
     * it.
     */
    protected fun getRxFFmpegSubscriber(savePath: String): RxFFmpegSubscriber {
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                hideProgressDialog()
                doVideoSuccess(savePath)

            }

            override fun onProgress(progress: Int, progressTime: Long) {
                updateProgressDialog(progress)
            }

            override fun onCancel() {
                hideProgressDialog()
            }

            override fun onError(message: String?) {
                hideProgressDialog()
                doVideoFail(message)

            }
        }
        return mRxFFmpegSubscriber!!
    }

    protected open fun doVideoSuccess(savePath: String) {}
    protected open fun doVideoFail(message: String?) {}

    /**
     * Overload for a plain VideoView that loops by hand, seeking to 0 and starting again on each
     * completion.
     */
    protected open fun playVideo(videoView: VideoView, path: String?) {
        videoView.setVideoPath(path)
        videoView.setOnCompletionListener {
            videoView.seekTo(0)
            videoView.start()
        }
        videoView.start()
    }

    /**
     * Both result callbacks switch to the UI thread with runOnUiThread before touching views. On
     * success the output is added to the media store, played, announced and the screen is closed.
     * On failure the output is removed from the media store's video and picture entries and from
     * disk. Progress is only printed.
     */
    protected open fun onEditorListener(savePath: String): OnEditorListener {
        return object : OnEditorListener {
            override fun onSuccess() {
                println("onSuccess: ")
                runOnUiThread(Runnable {
                    hideLoading()
                    MediaUtils.refreshSystemMedia(mContext, savePath)
                    playVideo(savePath)
                    showToast("保存成功~")
                    finish()
                })


            }

            override fun onFailure() {
                println("onFailure: ")

                runOnUiThread(Runnable {
                    hideLoading()
                    MediaUtils.deleteVideo(mContext, savePath)
                    MediaUtils.deletePicture(mContext, savePath)
                    FileUtils.deleteFile(savePath)
                    showToast("处理失败，可能格式不支持或已处理过！");
                })


            }

            override fun onProgress(progress: Float) {
                println("progress: $progress")
            }
        }
    }

    /**
     * Same as onEditorListener, except that success does not play the result. savePath must be
     * non-null because both callbacks assert it with !!.
     */
    protected open fun onEditorListenerShowVideo(savePath: String?): OnEditorListener {
        return object : OnEditorListener {
            override fun onSuccess() {
                println("onSuccess: ")
                runOnUiThread(Runnable {
                    hideLoading()
                    MediaUtils.refreshSystemMedia(mContext, savePath!!)
                    Toast.makeText(mContext, "保存成功~", Toast.LENGTH_SHORT).show()
                    finish()
                })


            }

            override fun onFailure() {
                println("onFailure: ")
                runOnUiThread(Runnable {
                    hideLoading()
                    MediaUtils.deleteVideo(mContext, savePath!!)
                    MediaUtils.deletePicture(mContext, savePath)
                    FileUtils.delFile(savePath)
                    Toast.makeText(mContext, "处理失败，可能格式不支持或已处理过！", Toast.LENGTH_SHORT).show()

                })


            }

            override fun onProgress(progress: Float) {
                println("progress: $progress")
            }
        }
    }
}
