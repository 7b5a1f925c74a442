/*
 * Lets the user play a picked media file, choose a start and end on a CropView, and write that
 * span out as an MP3 with RxFFmpeg. A MediaPlayer plays the file while a timer posts a message
 * every 50 ms to a main-thread handler, which moves the seek bar and stops playback at the crop
 * end. The crop view reports new bounds through onUpdateTime, which makes the seek bar count from
 * mStartTime. Saving asks for storage permission and shows a video ad, and the FFmpeg command runs
 * only once the ad-close callback fires. On success the activity finishes.
 */
package com.obreto.converter.kfive.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.obreto.converter.kfive.App
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdActivity
import com.obreto.converter.kfive.entity.MediaModel
import com.obreto.converter.kfive.entity.PickerMediaParameter
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.MediaUtils
import com.obreto.converter.kfive.util.MyPermissionsUtils
import com.obreto.converter.kfive.view.CropView
import com.obreto.converter.kfive.view.PickerMediaContract
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.internals.AnkoInternals

class AudioActivity : AdActivity(),CropView.Listener {

    /**
     * Created with the activity and reused for each picked file through reset(); released only in
     * onDestroy.
     */
    private val mMediaPlayer = MediaPlayer()
    /**
     * Guards the prepared listener so the labels, seek bar and crop bounds are set once per file;
     * cleared when a different file is picked so the next prepare sets them again.
     */
    private var mIsPrepared = false
    private var mIsTrackingTouch = false
    /**
     * Null until the first startSchedule; stopSchedule(true) shuts it down without a replacement,
     * while stopSchedule(false) swaps in a new two-thread executor.
     */
    private var mScheduled: ScheduledThreadPoolExecutor? = null
    /**
     * True while the 50 ms tick is meant to run; stopSchedule acts only when it is set, so
     * repeated stops do nothing.
     */
    private var mIsStartScheduled = false
    private lateinit var mMediaModel: MediaModel
    /**
     * Bound to the main looper so ticks sent from the executor's thread can touch the views.
     */
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        @SuppressLint("SetTextI18n")
        override fun handleMessage(msg: Message) {
            // While the user drags the seek bar, ticks are ignored so the bar isn't pulled back
            // under the finger; so are ticks still queued once the timer is stopped.
            if (mIsTrackingTouch || !mIsStartScheduled) {
                return
            }
            val currentPosition = mMediaPlayer.currentPosition
            if (mMediaPlayer.isPlaying && currentPosition < mEndTime) {
                val res = MediaUtils.updateTime3(currentPosition)
                findViewById<TextView>(R.id.tv_play).text = "播放：$res"
                // The bar counts from the crop start: with a crop of 2000–8000 ms and a position
                // of 5000 ms, the progress is 3000 of a max of 6000.
                findViewById<SeekBar>(R.id.sb_music).progress = currentPosition - mStartTime
            } else {
                // Once playback has completed or reached mEndTime, the tick rewinds to the crop
                // start, resets the button, label and bar, and stops the timer.
                if (mMediaPlayer.isPlaying) {
                    mMediaPlayer.pause()
                }
                mMediaPlayer.seekTo(mStartTime)
                findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play)
                val res = MediaUtils.updateTime3(mStartTime)
                findViewById<TextView>(R.id.tv_play).text = "播放：$res"
                findViewById<SeekBar>(R.id.sb_music).progress = 0
                stopSchedule(true)
            }
        }
    }
    private var mRxFFmpegSubscriber: RxFFmpegSubscriber? = null
    /**
     * Playback position saved in onPause and restored in onResume; starts at 0.
     */
    private var mMsec = 0
    /**
     * Crop bounds in milliseconds of the file, set to 0 and the duration when a file is prepared
     * and updated by onUpdateTime.
     */
    var mStartTime = 0
    var mEndTime = 0

    override fun getContentViewId(): Int {
        return R.layout.activity_audio
    }

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("音频提取")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        // The model arrives from show() under the key "Model"; without it there is nothing to
        // play, so the activity closes.
        val model = intent.getParcelableExtra<MediaModel>("Model")
        if (model == null) {
            finish()
            return
        }
        mMediaModel = model
        initMusic()

        // Disable swipe-back so it doesn't conflict with dragging the crop view
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as SwipeBackLayout).setEnableSwipeBack(
                false)
        }

        findViewById<CropView>(R.id.crop_view).setCropMusicResource(R.mipmap.icon_wave)
        // Posted so refreshView runs later from the view's message queue rather than during this
        // setup.
        findViewById<CropView>(R.id.crop_view).post {
            findViewById<CropView>(R.id.crop_view).refreshView()
        }
        // Only the first picked item is used, and the player is rebuilt only when its path differs
        // from the current one, so picking the same file again keeps the crop.
        val launcher = registerForActivityResult(PickerMediaContract()) { result ->
            if (result.isPicker) {
                val mediaModel = result.getResultData()[0]
                if (mMediaModel.path != mediaModel.path) {
                    mMediaModel = mediaModel
                    mIsPrepared = false
                    initMusic()
                }
            }
        }
        findViewById<LinearLayout>(R.id.ll_music).setOnClickListener {
            launcher.launch(PickerMediaParameter().video())
        }

        showSecondPageAd_TwoBanner(findViewById<FrameLayout>(R.id.bannerView),findViewById(R.id.adContain))
    }

    private fun initMusic() {
        // reset() returns the player to idle so setDataSource can be called again when a new file
        // is picked.
        mMediaPlayer.reset()
        try {
            mMediaPlayer.setDataSource(mMediaModel.path)
            mMediaPlayer.isLooping = false
            mMediaPlayer.setOnPreparedListener {
                if (!mIsPrepared) {
                    val allTime = MediaUtils.updateTime3(mMediaPlayer.duration)
                    findViewById<TextView>(R.id.tv_crop).text = "已选：$allTime"
                    findViewById<TextView>(R.id.tv_play).text = "播放：00:00:00"
                    findViewById<TextView>(R.id.tv_all).text = "全部：$allTime"
                    findViewById<TextView>(R.id.tv_time1).text = "00:00:00"
                    findViewById<TextView>(R.id.tv_time2).text = allTime
                    findViewById<SeekBar>(R.id.sb_music).max = mMediaPlayer.duration
                    findViewById<SeekBar>(R.id.sb_music).progress = 0
                    // CropView gets the full duration as its range and this activity as the
                    // listener for onUpdateTime.
                    findViewById<CropView>(R.id.crop_view).setListener(mMediaPlayer.duration, this)
                    mStartTime = 0
                    mEndTime = mMediaPlayer.duration
                    mIsPrepared = true
                }
            }
            // prepare() is synchronous; an unreadable file throws here, and the catch closes the
            // activity before the controls below are wired.
            mMediaPlayer.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "音频有误或已被处理过！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // Only restores the play icon; the rewind to mStartTime happens on the next tick, which
        // sees that isPlaying is false.
        mMediaPlayer.setOnCompletionListener {
            findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play)
        }

        findViewById<TextView>(R.id.tv_title).text = mMediaModel.name
        findViewById<QMUIAlphaImageButton>(R.id.qib_play).setOnClickListener {
            if (mMediaPlayer.isPlaying) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play)
                mMediaPlayer.pause()
                stopSchedule(true)
            } else {
                findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_pause)
                mMediaPlayer.start()
                startSchedule()
            }
        }

        findViewById<SeekBar>(R.id.sb_music).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            // Shows the progress, which is relative to the crop start, so tv_time1 reads the
            // elapsed time within the selection.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val res = MediaUtils.updateTime3(progress)
                findViewById<TextView>(R.id.tv_time1).text = res
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                mIsTrackingTouch = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                mIsTrackingTouch = false
                // Progress is relative, so the absolute position is mStartTime plus it; a start of
                // 2000 and a progress of 1500 seek to 3500 ms.
                mMediaPlayer.seekTo(mStartTime + findViewById<SeekBar>(R.id.sb_music).progress)
            }
        })
        findViewById<QMUIAlphaImageButton>(R.id.qib_save).setOnClickListener {
            // Spans under 1000 ms are refused.
            if (mEndTime - mStartTime < 1000) {
                showNormalTip(findViewById(R.id.topBar),"裁剪时长最短1秒钟")
                return@setOnClickListener
            }

            // The extraction does not start here: once permission is granted the ad is shown, and
            // save runs from adCloseCallBack.
            MyPermissionsUtils.requestPermissionsTurn(this, object :MyPermissionsUtils.HavePermissionListener{
                override fun havePermission() {
                   showVideoAd()
                }
            },Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        }
    }

    private fun startSchedule() {
        if (mIsStartScheduled.not()) {
            mIsStartScheduled = true
            stopSchedule(false)
            // Setting the flag first makes stopSchedule run its body, which shuts down any earlier
            // executor, creates a fresh one and clears the flag again, so mScheduled is non-null
            // here.
            // stopSchedule clears the flag; the new executor is running from here on
            mIsStartScheduled = true
            // The first tick is sent at once and then every 50 ms; each tick only posts message 0
            // to mHandler, which does the UI work on the main thread.
            mScheduled!!.scheduleAtFixedRate(
                { mHandler.sendEmptyMessage(0) },
                0,
                50,
                TimeUnit.MILLISECONDS
            )
        }
    }

    /**
     * With isDestroy true, mScheduled is left null so nothing runs until the next startSchedule;
     * false is passed only by startSchedule to get a fresh executor.
     */
    private fun stopSchedule(isDestroy: Boolean) {
        if (mIsStartScheduled) {
            mIsStartScheduled = false
            try {
                mScheduled?.shutdown()
                mScheduled = null
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (isDestroy.not()) {
                    mScheduled = ScheduledThreadPoolExecutor(2)
                }
            }
        }
    }

    override fun onUpdateTime(startTime: Int, endTime: Int) {
        // The player seeks only when the start moves; if only the end changes, the next tick picks
        // it up and stops playback at mEndTime.
        if (mStartTime != startTime) {
            mStartTime = startTime
            mMediaPlayer.seekTo(mStartTime)
        }
        if (mEndTime != endTime) {
            mEndTime = endTime
        }
        // tv_time2 shows the span (2000 to 8000 ms gives the formatted 6000 ms), and tv_crop
        // reuses that text.
        findViewById<TextView>(R.id.tv_time2).text = MediaUtils.updateTime3(mEndTime - mStartTime)
        findViewById<TextView>(R.id.tv_crop).text = "已选：${findViewById<TextView>(R.id.tv_time2).text}"
        findViewById<TextView>(R.id.tv_play).text = "播放：" + MediaUtils.updateTime3(mStartTime)
        // Max matches the relative progress set by the tick and used by onStopTrackingTouch.
        findViewById<SeekBar>(R.id.sb_music).max = mEndTime - mStartTime
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // Posted to the top bar so save runs on the main thread after this callback returns.
        findViewById<QMUITopBarLayout>(R.id.topBar).post {
            save()
        }
    }

    private fun save() {
        showLoadingC("提取中")
        val context = App.getContext()
        // Output goes under the App context's audioPath with a name from
        // FileUtils.getRandomFileName and an .mp3 extension that matches the mp3 codec set below.
        val savePath = context.audioPath+"/" + FileUtils.getRandomFileName() + ".mp3"
        val commandList: RxFFmpegCommandList = RxFFmpegCommandList()
        commandList.append("-i")
        commandList.append(mMediaModel.path)
        // Because -ss comes after the input, ffmpeg applies it to the output, decoding from the
        // start and dropping the audio before that point.
        commandList.append("-ss")
        // Times in seconds with the milliseconds kept. A start of 2500 ms becomes "2.5" and a
        // span of 3700 ms becomes "3.7".
        commandList.append((mStartTime / 1000.0).toString())
        commandList.append("-t")
        commandList.append(((mEndTime - mStartTime) / 1000.0).toString())
        // 禁用视频
        commandList.append("-vn")
        commandList.append("-acodec")
        commandList.append("mp3")
        commandList.append(savePath)

        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            // On success the new path is handed to MediaUtils.refreshSystemMedia and the activity
            // closes.
            override fun onFinish() {
                hideLoading()
                MediaUtils.refreshSystemMedia(mContext, savePath)
                Toast.makeText(this@AudioActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Audio-progress: $progress")
            }

            override fun onCancel() {
                println("Audio-onCancel")
            }

            // Only hides the loading view and shows a tip, so the activity stays open and the user
            // can try again.
            override fun onError(message: String?) {
                hideLoading()
               showErrorTip(findViewById(R.id.topBar),"音频有误或已被处理过！")
            }

        }
        // The subscriber is kept in a field so onDestroy can dispose of it if the command is still
        // running.
        RxFFmpegInvoke.getInstance().runCommandRxJava(commandList.build())
            .subscribe(mRxFFmpegSubscriber)
    }

    override fun onResume() {
        super.onResume()
        // Restores the position saved by onPause; on the first resume mMsec is 0.
        mMediaPlayer.seekTo(mMsec)
    }

    override fun onPause() {
        // The position is stored whether or not audio was playing, so onResume seeks back to
        // where the user left it.
        mMsec = mMediaPlayer.currentPosition
        if (mMediaPlayer.isPlaying) {
            findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play)
            mMediaPlayer.pause()
            stopSchedule(true)
        }
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the tick flag before the release makes any queued handler message return early
        // instead of reading the released player.
        stopSchedule(true)
        mRxFFmpegSubscriber?.dispose()
        mMediaPlayer.release()
    }

    companion object {
        fun show(context: Context?, model: MediaModel) {
            // A null context starts nothing; the model travels as the "Model" extra that init
            // reads.
            val ctx = context ?: return
            AnkoInternals.internalStartActivity(ctx, AudioActivity::class.java, arrayOf(
                "Model" to model
            ))
        }
    }
}
