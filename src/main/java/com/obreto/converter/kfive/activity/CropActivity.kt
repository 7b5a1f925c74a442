/*
 * An audio-cropping screen: it loads the passed-in audio file into a MediaPlayer and lets the user
 * choose a start and end through a CropView. The user can play inside that range, and saving
 * exports it with an FFmpeg command. init reads the model from the intent, calls initMusic to
 * prepare the player and wire the controls, and registers a picker so another file can replace the
 * current one. While playing, an executor posts a message every 50 ms to a main-thread handler,
 * which moves the seek bar relative to mStartTime and stops at mEndTime. save runs from
 * adCloseCallBack, not straight from the save button.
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
import android.widget.SeekBar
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
import com.qmuiteam.qmui.arch.SwipeBackLayout

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_crop.*

import org.jetbrains.anko.internals.AnkoInternals

class CropActivity : AdActivity(), CropView.Listener {
    /**
     * One player serves every file shown on this screen: initMusic resets it for each new file,
     * and only onDestroy releases it.
     */
    private val mMediaPlayer = MediaPlayer()
    private lateinit var mMediaModel: MediaModel
    /**
     * Guards the prepared listener so its setup runs once per file; it is cleared again when a
     * different file is picked.
     */
    private var mIsPrepared = false
    /**
     * The crop bounds, in milliseconds of the file. They start at 0 and the duration on prepare,
     * and onUpdateTime changes them afterwards.
     */
    var mStartTime = 0
    var mEndTime = 0

    companion object {
        /** 打开界面 */
        fun show(context: Context?, model: MediaModel) {
            if (context != null) {
                // The model goes under the key "Model", which is the key init reads back.
                AnkoInternals.internalStartActivity(context, CropActivity::class.java, arrayOf("Model" to model))
            }
        }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_crop
    }

    override fun init() {
        topBar.setTitle("音频裁剪")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        val model = intent.getParcelableExtra<MediaModel>("Model")
        // Without a model there is nothing to crop, so the screen closes before initMusic can read
        // the uninitialised lateinit mMediaModel.
        if(model == null) {
            finish()
            return
        } else {
            mMediaModel = model
        }
        initMusic()
        // 禁用侧滑返回
        if((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as SwipeBackLayout).setEnableSwipeBack(false)
        }
        // Posted so refreshView runs on a later main-thread pass, after the view has been laid
        // out.
        crop_view.post{
            crop_view.refreshView()
        }

        //注册
        val launcher = registerForActivityResult(PickerMediaContract()) { result ->
            if (result.isPicker) {
                // Only the first picked item is used, and picking the same path again leaves the
                // player and crop range untouched.
                val model = result.resultData[0]
                if(mMediaModel.path != model.path) {
                    mMediaModel = model
                    // Clearing the flag lets the prepared listener reset the labels, seek bar and
                    // crop bounds for the new file.
                    mIsPrepared = false
                    initMusic()
                }
            }
        }
        ll_music.setOnClickListener {
            launcher.launch(PickerMediaParameter().audio())
        }
        this.showSecondPageAd_TwoBanner(bannerView, tempmin)
    }

    private fun initMusic() {
        // reset returns the player to the idle state, so setDataSource can be called again when a
        // new file is picked.
        mMediaPlayer.reset()
        try {
            mMediaPlayer.setDataSource(mMediaModel.path)
            mMediaPlayer.isLooping = false
            mMediaPlayer.setOnPreparedListener {
                if (!mIsPrepared) {
                    val time = MediaUtils.updateTime3(mMediaPlayer.duration)
                    tv_crop.text = "已选：$time"
                    tv_play.text = "播放：00:00:00"
                    tv_all.text = "全部：$time"
                    tv_time1.text = "00:00:00"
                    tv_time2.text = time
                    // Here the bar spans the whole file; for example, a duration of 180000 ms
                    // gives max 180000. onUpdateTime later narrows it to the crop length.
                    sb_music.max = mMediaPlayer.duration
                    sb_music.progress = 0
                    crop_view.setListener(mMediaPlayer.duration, this@CropActivity)
                    mStartTime = 0
                    mEndTime = mMediaPlayer.duration
                    mIsPrepared = true
                }
            }
            // If setDataSource or prepare fails, the catch below shows a tip and closes the
            // screen.
            mMediaPlayer.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "音频有误或已被处理过！", Toast.LENGTH_SHORT).show()
            finish()
            // Returning here also skips wiring the controls for a file that could not be loaded.
            return
        }
        mMediaPlayer.setOnCompletionListener { qib_play.setImageResource(R.mipmap.ic_play) }
        tv_title.text = mMediaModel.name
        qib_play.setOnClickListener{
            if (mMediaPlayer.isPlaying) {
                qib_play.setImageResource(R.mipmap.ic_play)
                mMediaPlayer.pause()
                stopSchedule(true)
            } else {
                qib_play.setImageResource(R.mipmap.ic_pause)
                mMediaPlayer.start()
                startSchedule()
            }
        }
        sb_music.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is an offset from the crop start, so this label shows the time within
                // the range, not the position in the file.
                tv_time1.text = MediaUtils.updateTime3(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                mIsTrackingTouch = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mIsTrackingTouch = false
                // Converts the relative progress back into a file position: with start 10000 and
                // progress 2000, the player seeks to 12000.
                mMediaPlayer.seekTo(mStartTime + sb_music.progress)
            }
        })

        qib_save.setOnClickListener {
            // The bounds are in milliseconds, so a range of 3000 to 3800 (800 ms) is refused.
            if(mEndTime - mStartTime < 1000) {
                showNormalTip(topBar, "裁剪时长最短1秒钟")
                return@setOnClickListener
            }

            //申请权限
            MyPermissionsUtils.requestPermissionsTurn(
                this, object : MyPermissionsUtils.HavePermissionListener {
                    override fun havePermission() {
                        showVideoAd()
                    }
                }, Manifest.permission.MANAGE_EXTERNAL_STORAGE
            )
        }
    }

    /**
     * Runs on the main looper, so it can update views even though the messages come from executor
     * threads.
     */
    @Suppress("DEPRECATION")
    private val mHandler =
        @SuppressLint("HandlerLeak")
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // Skips updates while the user drags, so the thumb is not pulled back under the
                // finger, and once the timer is stopped (paused or ended).
                if (!mIsTrackingTouch && mIsStartScheduled) {
                    val currentPosition = mMediaPlayer.currentPosition
                    // Stops playback and the timer once it reaches the crop end or has completed.
                    if (mMediaPlayer.isPlaying && currentPosition < mEndTime) {
                        tv_play.text = "播放：${MediaUtils.updateTime3(currentPosition)}"
                        // For example, start 10000 and position 12500 give progress 2500.
                        sb_music.progress = currentPosition - mStartTime
                    } else {
                        if (mMediaPlayer.isPlaying) {
                            mMediaPlayer.pause()
                        }
                        // Rewinds to the crop start so the next press of play begins inside the
                        // range.
                        mMediaPlayer.seekTo(mStartTime)
                        qib_play.setImageResource(R.mipmap.ic_play)
                        tv_play.text = "播放：${MediaUtils.updateTime3(mStartTime)}"
                        sb_music.progress = 0
                        stopSchedule(true)
                    }
                }
            }
        }

    /**
     * Stays null until stopSchedule(false) creates it; startSchedule relies on that call before it
     * uses the !! below.
     */
    private var mScheduled: ScheduledThreadPoolExecutor? = null
    private var mIsStartScheduled = false

    private fun startSchedule() {
        // The flag keeps play presses from stacking schedules; polling runs until a pause, the
        // crop end or onDestroy stops it.
        if (!mIsStartScheduled) {
            mIsStartScheduled = true
            // The flag was set just above so that stopSchedule takes its branch and builds a fresh
            // executor; without it mScheduled could still be null here.
            stopSchedule(false)
            // stopSchedule clears the flag; the new executor is running from here on
            mIsStartScheduled = true
            mScheduled!!.scheduleAtFixedRate({
                mHandler.sendEmptyMessage(0)
            }, 0, 50, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * With isDestroy true, this only shuts the executor down and leaves it null; with false, it
     * replaces it with a new two-thread executor. It does nothing when no schedule is running.
     */
    private fun stopSchedule(isDestroy: Boolean) {
        if (mIsStartScheduled) {
            mIsStartScheduled = false
            try {
                if(mScheduled != null) {
                    mScheduled?.shutdown()
                    mScheduled = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (!isDestroy) {
                    mScheduled = ScheduledThreadPoolExecutor(2)
                }
            }
        }
    }

    private var mIsTrackingTouch = false

    /**
     * 获取具体位置
     */
    override fun onUpdateTime(startTime: Int, endTime: Int) {
        // Seeks only when the start moves, so dragging just the end handle does not jump playback.
        if(mStartTime != startTime) {
            mStartTime = startTime
            mMediaPlayer.seekTo(startTime)
        }
        if(mEndTime != endTime) {
            mEndTime = endTime
        }

        tv_time2.text = MediaUtils.updateTime3(mEndTime - mStartTime)
        tv_crop.text = "已选：${tv_time2.text}"
        tv_play.text = "播放：${MediaUtils.updateTime3(mStartTime)}"
        // The bar now covers only the range; for example, 5000 to 20000 gives max 15000.
        sb_music.max = mEndTime - mStartTime
    }


    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // save is posted to run on the main thread after the ad-close handling returns.
        topBar.post{
            save()
        }
    }

    /** 裁剪 */
    private fun save() {
        showLoadingC("裁剪中")
        // Each export gets a random file name ending in .mp3 inside the app's audio directory.
        val outputPath: String = App.getContext().getAudioPath() + "/" + FileUtils.getRandomFileName() + ".mp3"
        val commandList = RxFFmpegCommandList()
        commandList.append("-i")
        commandList.append(mMediaModel.path)
        // Because -ss comes after -i, FFmpeg applies it as an output option and decodes from the
        // beginning up to the start point.
        commandList.append("-ss")
        // In seconds with the milliseconds kept: start 2500 becomes 2.5 and length 3700 becomes 3.7.
        commandList.append((mStartTime/1000.0).toString())
        commandList.append("-t")
        commandList.append(((mEndTime - mStartTime)/1000.0).toString())
        commandList.append(outputPath)
        // The subscriber is kept in a field so onDestroy can dispose it if the export is still
        // running.
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                hideLoading()
                MediaUtils.refreshSystemMedia(mContext, outputPath)
                Toast.makeText(this@CropActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Crop-progress: $progress")
            }

            override fun onCancel() {
                println("Crop-onCancel")
            }

            // On an error the screen stays open, so the user can adjust the range and try again.
            override fun onError(message: String) {
                hideLoading()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commandList.build())
            .subscribe(mRxFFmpegSubscriber)
    }

    /**
     * The last playback position in milliseconds. It starts at 0, so the first onResume seeks to
     * the beginning of the file.
     */
    private var mMsec = 0
    override fun onResume() {
        super.onResume()
        mMediaPlayer.seekTo(mMsec)
    }

    override fun onPause() {
        // Saved playing or not, so onResume seeks back to where the user left it.
        mMsec = mMediaPlayer.currentPosition
        if (mMediaPlayer.isPlaying) {
            qib_play.setImageResource(R.mipmap.ic_play)
            mMediaPlayer.pause()
            stopSchedule(true)
        }
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing true means no new executor is created, so nothing keeps posting messages once
        // the screen is gone.
        stopSchedule(true)
        if(mRxFFmpegSubscriber != null) {
            mRxFFmpegSubscriber!!.dispose()
        }
        // Released last; the player cannot be used after this.
        mMediaPlayer.release()
    }

    private var mRxFFmpegSubscriber: RxFFmpegSubscriber? = null
}
