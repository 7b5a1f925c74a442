/*
 * Lets the user pick one source audio, trim it with two draggable handles, choose a bundled
 * background track from the app assets, and mix both into a new MP3 with FFmpeg. Two players share
 * the screen: modelMediaPlayer plays the picked audio and is held to startTime..endTime by
 * mHandler's polling, while mMediaPlayer previews asset tracks; starting either one pauses the
 * other. Control runs from init (buttons and picker) to initView once a file is picked (player,
 * handles, list), then loadData when the background list is opened. Saving goes copyMusic, which
 * puts the asset in a cache file, then save, which runs the FFmpeg command.
 */
package com.obreto.converter.kfive.activity

import android.Manifest
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.obreto.converter.kfive.App
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdActivity
import com.obreto.converter.kfive.adapter.MusicAdapter
import com.obreto.converter.kfive.entity.MediaModel
import com.obreto.converter.kfive.entity.PickerMediaParameter
import com.obreto.converter.kfive.util.AssetsUtils
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.ImageUtils
import com.obreto.converter.kfive.util.MediaUtils
import com.obreto.converter.kfive.util.MyPermissionsUtils
import com.obreto.converter.kfive.view.PickerMediaContract
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.util.QMUIDirection
import com.qmuiteam.qmui.util.QMUIViewHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import kotlinx.android.synthetic.main.activity_mixing.*
import java.io.File
import kotlin.concurrent.thread

/**
 * Registers itself as the adapter's listener, so onPlay below is the callback that previews a
 * track.
 */
class MixingActivity : AdActivity(), MusicAdapter.Listener {
    // Made with the screen: 保存 reads its usePosition before any source audio is picked.
    private val adapter = MusicAdapter(arrayListOf()).setListener(this)

    /**
     * Player for the picked source audio. The add button is hidden in initView, so its data source
     * is set only once per screen.
     */
    private val modelMediaPlayer = MediaPlayer()
    /**
     * Selected range in milliseconds of the source's timeline; endTime becomes the full duration
     * once the player is prepared, and both follow the trim handles after that.
     */
    private var startTime = 0
    private var endTime = 0

    // Stops playback of the source audio once it reaches the selected end time
    private val mHandler = object : Handler(Looper.getMainLooper()) {
        // A single Runnable instance is reused, so removeCallbacksAndMessages(null) cancels the
        // queued poll as well as any pending message.
        private val runnable = Runnable { start() }
        // Sends an immediate message, so the first range check runs at once; handleMessage then
        // keeps rescheduling itself through the runnable.
        fun start() {
            sendEmptyMessage(0)
        }

        override fun handleMessage(msg: Message) {
            // Polls every 50 ms while playing (a pause removes the pending poll). Once playback
            // ends or passes endTime, the player rewinds to startTime so the next play starts at
            // the selected range.
            if (!modelMediaPlayer.isPlaying || modelMediaPlayer.currentPosition >= endTime) {
                // The first test also matches natural completion, so pause is only called when the
                // player is still running past endTime.
                if (modelMediaPlayer.isPlaying)
                    modelMediaPlayer.pause()
                modelMediaPlayer.seekTo(startTime)
                ib_play.setImageResource(R.mipmap.ic_audio_play)
            } else {
                postDelayed(runnable, 50)
            }
        }
    }

    /**
     * Preview player for asset tracks; onPlay resets it before loading each new source.
     */
    private val mMediaPlayer = MediaPlayer()
    private val mMediaModelList = ArrayList<MediaModel>()
    /**
     * Asset subfolder holding the background tracks; loadData lists it, and onPlay and copyMusic
     * build asset paths from it.
     */
    private val musicFolderName = "music"

    override fun getContentViewId(): Int {
        return R.layout.activity_mixing
    }

    override fun init() {
        topBar.setTitle("音频添加背景乐")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }

        // Turns off swipe-to-go-back when the content root is a SwipeBackLayout. The lookup is
        // repeated for the cast because a call result cannot be smart-cast after the is-check.
        if ((findViewById<View>(Window.ID_ANDROID_CONTENT) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            ((findViewById<View>(Window.ID_ANDROID_CONTENT) as? ViewGroup)?.getChildAt(0) as SwipeBackLayout).setEnableSwipeBack(
                false
            )
        }
        // The result API needs launchers to be registered before the activity is started, so this
        // registration has to stay in the setup path and not move into a click handler.
        val launcher = registerForActivityResult(PickerMediaContract()) { result ->
            if (result.isPicker) {
                // The picker is asked for at most one audio, so only the first result is used.
                mediaModel = result.resultData[0]
                initView()
            }
        }


        add.setOnClickListener {
            launcher.launch(
                PickerMediaParameter()
                    .audio()
                    .max(1)
            )
        }

        // The background list can only be opened after a source exists; the button then hides
        // itself, so loadData runs once.
        addBack.setOnClickListener {
            if (mediaModel != null) {
                addBack.visibility = View.GONE
                recycler_audio_bg.slideIn()
                loadData()
            } else {
                showErrorTip(topBar, "请先添加初始音频")
            }
        }

        topBar.addRightTextButton("保存", R.id.top_bar_right_image).setOnClickListener {
            // A usePosition of -1 is treated here as no background track chosen.
            if (adapter.usePosition == -1) {
                showNormalTip(topBar, "未使用背景音乐！")
            } else {
                // The copy and mix start only from the permission callback.
                MyPermissionsUtils.requestPermissionsTurn(this, object : MyPermissionsUtils.HavePermissionListener {
                    override fun havePermission() {
                        copyMusic()
                    }
                }, Manifest.permission.MANAGE_EXTERNAL_STORAGE
                )
            }
        }

        showSecondPageAd_TwoBanner(bannerView, bannerView2)
    }

    /**
     * Slides the view in from the right over 2000 ms and sets it VISIBLE only when the animation
     * ends.
     */
    private fun View.slideIn() {
        QMUIViewHelper.slideIn(this, 2000, object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        }, true, QMUIDirection.RIGHT_TO_LEFT)
    }
    /**
     * Null until the picker returns a file; addBack checks it, and save passes its path to FFmpeg.
     */
    private var mediaModel: MediaModel? = null
    /**
     * Prepares the source synchronously, wires the trim handles and play button, and attaches the
     * background list's adapter.
     */
    private fun initView() {
        add.visibility = View.GONE
        ll_cutter_audio2.visibility = View.VISIBLE
        ib_play.visibility = View.VISIBLE
        try {
            modelMediaPlayer.setDataSource(mediaModel?.path)
            modelMediaPlayer.isLooping = false
            // Set before prepare() so it is in place when preparation completes; it fills the end
            // label and widens the range to the whole file.
            modelMediaPlayer.setOnPreparedListener {
                tv_end_time.text = MediaUtils.updateTime3(modelMediaPlayer.duration)
                endTime = modelMediaPlayer.duration
            }
            modelMediaPlayer.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "音频有误或已被处理过！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Only resets the icon; the handler's next poll sees the player stopped and rewinds it to
        // startTime.
        modelMediaPlayer.setOnCompletionListener {
            ib_play.setImageResource(R.mipmap.ic_audio_play)
        }

        // Runs after layout so handle widths are measured. Half a handle width of margin lines the
        // waveform up with the handle centres, and the measured handle positions become the drag
        // bounds leftCutX and rightCutX.
        iv_cutter_left.post {
            val layoutParams = iv_cutter_audio.layoutParams as RelativeLayout.LayoutParams
            layoutParams.marginStart = iv_cutter_left.width / 2
            layoutParams.marginEnd = iv_cutter_left.width / 2
            iv_cutter_audio.layoutParams = layoutParams

            val layoutParams2 = v_cutter_audio_bg.layoutParams as RelativeLayout.LayoutParams
            layoutParams2.height = iv_cutter_audio.height
            layoutParams2.marginStart = iv_cutter_left.width / 2
            layoutParams2.marginEnd = iv_cutter_left.width / 2
            v_cutter_audio_bg.layoutParams = layoutParams2

            val layoutParams3 = v_cutter_audio_bg1.layoutParams as RelativeLayout.LayoutParams
            layoutParams3.height = iv_cutter_audio.height
            layoutParams3.marginStart = -iv_cutter_left.width / 2
            layoutParams3.marginEnd = iv_cutter_left.width / 2
            v_cutter_audio_bg1.layoutParams = layoutParams3

            leftCutX = iv_cutter_left.x
            rightCutX = iv_cutter_right.x
        }

        // Touch x is relative to the handle. Because the handle moves with the finger, the finger
        // returns to about the same offset, so currentX minus the down offset is this event's
        // movement and lastLeftX is deliberately not updated on move.
        var lastLeftX = 0f
        iv_cutter_left.setOnTouchListener { view, motionEvent ->
            val currentX = motionEvent.x
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                lastLeftX = motionEvent.x
                return@setOnTouchListener true
            }
            if (motionEvent.action == MotionEvent.ACTION_MOVE) {
                val moveLength = currentX - lastLeftX
                // Clamps the left handle between its start position and one handle width before
                // the right handle, so the range never inverts.
                if (iv_cutter_left.x + moveLength < leftCutX) {
                    iv_cutter_left.x = leftCutX
                } else {
                    if (iv_cutter_left.x + moveLength > iv_cutter_right.x - iv_cutter_left.width) {
                        iv_cutter_left.x = iv_cutter_right.x - iv_cutter_left.width
                    } else {
                        iv_cutter_left.x = iv_cutter_left.x + moveLength
                    }
                }
                v_cutter_audio_bg1.x = iv_cutter_left.x + iv_cutter_left.width / 2
                val layoutParams = v_cutter_audio_bg1.layoutParams as RelativeLayout.LayoutParams
                layoutParams.width = (iv_cutter_right.x - iv_cutter_left.x).toInt()
                v_cutter_audio_bg1.layoutParams = layoutParams
                // startTime is proportional to position over rightCutX: with rightCutX 600, x 150
                // and duration 120000 ms, startTime is 150 / 600 * 120000 = 30000 ms.
                startTime = if (iv_cutter_left.x == 0f) {
                    0
                } else {
                    (iv_cutter_left.x / rightCutX * modelMediaPlayer.duration).toInt()
                }
                tv_start_time.text = MediaUtils.updateTime3(startTime)
                // Seeking here makes the next play start from the new left edge.
                modelMediaPlayer.seekTo(startTime)
                return@setOnTouchListener true
            }
            true
        }

        var lastRightX = 0f
        iv_cutter_right.setOnTouchListener { view, motionEvent ->
            val currentX = motionEvent.x
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                lastRightX = motionEvent.x
                return@setOnTouchListener true
            }
            if (motionEvent.action == MotionEvent.ACTION_MOVE) {
                val moveLength = currentX - lastRightX
                // Clamps the right handle between rightCutX and one handle width after the left
                // handle.
                if (iv_cutter_right.x + moveLength > rightCutX) {
                    iv_cutter_right.x = rightCutX
                } else {
                    if (iv_cutter_right.x + moveLength < iv_cutter_left.x + iv_cutter_left.width) {
                        iv_cutter_right.x = iv_cutter_left.x + iv_cutter_left.width
                    } else {
                        iv_cutter_right.x = iv_cutter_right.x + moveLength
                    }
                }
                val layoutParams = v_cutter_audio_bg1.layoutParams as RelativeLayout.LayoutParams
                layoutParams.width = (iv_cutter_right.x - iv_cutter_left.x).toInt()
                v_cutter_audio_bg1.layoutParams = layoutParams
                // Snapping to the exact duration at the far right avoids float rounding.
                // Otherwise, with rightCutX 600, x 450 and duration 120000 ms, endTime is 120000 -
                // (150 / 600 * 120000) = 90000 ms.
                endTime = if (iv_cutter_right.x == rightCutX) {
                    modelMediaPlayer.duration
                } else {
                    modelMediaPlayer.duration - (((rightCutX - iv_cutter_right.x) / rightCutX * modelMediaPlayer.duration)).toInt()
                }
                tv_end_time.text = MediaUtils.updateTime3(endTime)
                return@setOnTouchListener true
            }
            true
        }

        // Any running preview is paused first, so the two players never sound together; the rest
        // toggles the source and starts or cancels the range poll.
        ib_play.setOnClickListener {
            if (mMediaPlayer.isPlaying) {
                mMediaPlayer.pause()
                adapter.updatePlayPosition(-1)
            }
            if (modelMediaPlayer.isPlaying) {
                ib_play.setImageResource(R.mipmap.ic_audio_play)
                modelMediaPlayer.pause()
                mHandler.removeCallbacksAndMessages(null)
            } else {
                ib_play.setImageResource(R.mipmap.ic_audio_pause)
                modelMediaPlayer.start()
                mHandler.start()
            }
        }

        recycler_audio_bg.layoutManager = LinearLayoutManager(this)
        recycler_audio_bg.adapter = adapter
        (recycler_audio_bg.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false


    }

    /**
     * Lists the asset folder on a worker thread and hands the names to the adapter on the UI
     * thread. A null listing throws inside the try and ends in the error tip.
     */
    private fun loadData() {
        showLoading("")
        val list = ArrayList<String>()
        thread {
            try {
                val audioFiles = assets.list(musicFolderName)
                for (file in audioFiles) {
                    list.add(file)
                }
                runOnUiThread {
                    hideLoading()
                    adapter.setNewInstance(list)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    hideLoading()
                    showErrorTip(topBar, "加载数据失败！")
                }
            }
        }
    }

    /**
     * Pauses the source first. Tapping the row that is already playing acts as stop; any other row
     * resets the preview and loads that asset.
     */
    override fun onPlay(item: String, playPosition: Int, position: Int) {
        if (modelMediaPlayer.isPlaying) {
            modelMediaPlayer.pause()
            mHandler.removeCallbacksAndMessages(null)
            ib_play.setImageResource(R.mipmap.ic_audio_play)
        }
        try {
            if (mMediaPlayer.isPlaying) {
                mMediaPlayer.pause()
                if (playPosition == position) {
                    adapter.updatePlayPosition(-1)
                    return
                }
            }
            mMediaPlayer.reset()

            val afd = assets.openFd("$musicFolderName/$item")
            // openFd only works for assets stored uncompressed; a compressed one throws here and
            // ends in the failure toast.
            mMediaPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            // The player keeps its own reference to the descriptor once setDataSource returns, so
            // the asset descriptor can be closed at once.
            afd.close()

            mMediaPlayer.isLooping = false
            mMediaPlayer.prepare()
            // Clears the playing row when the preview ends by itself.
            mMediaPlayer.setOnCompletionListener {
                adapter.updatePlayPosition(-1)
            }
            mMediaPlayer.start()
            // 记录正在播放的item
            adapter.updatePlayPosition(position)
        } catch (e: Exception) {
            Toast.makeText(this, "播放失败！", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * Handle x positions captured after layout; both stay 0 until the posted block in initView
     * runs.
     */
    private var leftCutX = 0f
    private var rightCutX = 0f

    /** 播放 标签 */
    private var msec = 0


    /**
     * Checks the range from the displayed time labels, then copies the chosen asset to a cache
     * file and mixes from that file.
     */
    private fun copyMusic() {
        val startText = tv_start_time.text.toString()
        val duration = MediaUtils.calcTime3(startText, tv_end_time.text.toString())

        // 时长不能小于1秒
        if (duration == "00:00:00") {
            showErrorTip(topBar, "时长不能为0秒！")
            return
        }
        showLoading("")
        thread {
            // Runs on the worker thread; the track is looked up by the adapter's usePosition,
            // which the 保存 handler has already checked.
            val musicName = adapter.getItem(adapter.usePosition)
            val assetPath = "$musicFolderName/$musicName"
            val copyPath = App.getContext().cachePath + "/$musicName"


            // A copy left over from an earlier save is reused rather than copied again.
            if (File(copyPath).exists()) {
                runOnUiThread {
                    save(copyPath)
                }
            } else {
                if (AssetsUtils.copyFile(this, assetPath, copyPath)) {
                    runOnUiThread {
                        save(copyPath)
                    }
                } else {
                    // Removes whatever a failed copy left behind, so the exists() check above
                    // never picks up a partial file.
                    FileUtils.delFile(copyPath)
                    runOnUiThread {
                        hideLoading()
                        Toast.makeText(this, "保存失败！", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Output goes to audioPath under a timestamped name, so saves never overwrite each other.
     */
    private fun save(musicPath: String) {
        val outFilePath = App.getContext().audioPath + "/audio_mix_" + ImageUtils.getTimeStamp() + ".mp3"
        // Two inputs, each trimmed by its own -ss/-t. Both are cut to the selected length, in
        // seconds with their fraction. amerge joins the two streams into one multichannel stream,
        // -ac 2 downmixes it to stereo, and libmp3lame encodes it at VBR quality 4.
        val length = ((endTime - startTime) / 1000.0).toString()
        val commands = RxFFmpegCommandList()
        // -ss and -t placed before -i apply to that input, so only the selected range of the
        // source is read.
        commands.append("-ss").append((startTime / 1000.0).toString()).append("-t").append(length)
        commands.append("-i").append(mediaModel?.path)
        // The background track is always read from its own start for the same length.
        commands.append("-ss").append("00:00:00").append("-t").append(length).append("-i").append(musicPath)
        commands.append("-filter_complex").append("amerge")
        commands.append("-ac").append("2").append("-c:a").append("libmp3lame").append("-q:a").append("4")
        commands.append(outFilePath)
        RxFFmpegInvoke.getInstance().runCommandRxJava(commands.build()).subscribe(object : RxFFmpegSubscriber() {
                // On success the new file is passed to ImageUtils.refreshSystemMedia, and the
                // screen closes.
                override fun onFinish() {
                    runOnUiThread {
                        hideLoading()
                        ImageUtils.refreshSystemMedia(this@MixingActivity, outFilePath)
                        Toast.makeText(this@MixingActivity, "音频已保存~", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }

                // On failure the output is removed both through MediaUtils and from disk.
                override fun onError(message: String?) {
                    runOnUiThread {
                        hideLoading()
                        MediaUtils.deleteAudio(this@MixingActivity, outFilePath)
                        FileUtils.delFile(outFilePath)
                        Toast.makeText(this@MixingActivity, "保存失败！", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onProgress(progress: Int, progressTime: Long) {

                }

                override fun onCancel() {

                }
            })
    }

    /**
     * Puts the source back at the position saved in onPause.
     */
    override fun onResume() {
        super.onResume()
        modelMediaPlayer.seekTo(msec)
    }

    /**
     * The position is read before pausing. The pending range poll is left in place; its next run
     * sees the player paused and seeks to startTime, and onResume then seeks back to msec. A
     * running preview is reset and its row cleared.
     */
    override fun onPause() {
        msec = modelMediaPlayer.currentPosition
        ib_play.setImageResource(R.mipmap.ic_audio_play)
        if (modelMediaPlayer.isPlaying) {
            modelMediaPlayer.pause()
        }
        if (mMediaPlayer.isPlaying) {
            mMediaPlayer.pause()
            mMediaPlayer.reset()
            adapter.updatePlayPosition(-1)
        }
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending polls would touch the released player and the views.
        mHandler.removeCallbacksAndMessages(null)
        modelMediaPlayer.release()
        mMediaPlayer.release()
    }
}
