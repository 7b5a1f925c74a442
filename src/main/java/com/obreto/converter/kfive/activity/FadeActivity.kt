/*
 * Edits the fades of one audio file: the file comes from the "Model" intent extra, and a CropView
 * reports the chosen range in milliseconds through onUpdateTime. The user sets whole-second
 * fade-in and fade-out lengths, each between 0 and mMaxTime. Playback of the selection is tracked
 * by a 50 ms executor whose ticks reach the main-thread mHandler, which moves the SeekBar or
 * resets to the selection start. The fields mIsStartScheduled and mScheduled are changed only
 * through startSchedule and stopSchedule. Saving is asked for by the save button and runs from
 * adCloseCallBack, where an FFmpeg command cuts the range, applies the fades and writes a new mp3.
 */
package com.obreto.converter.kfive.activity

import android.Manifest
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher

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

class FadeActivity : AdActivity(), CropView.Listener {
    /**
     * One player per activity; initMusic resets it for each newly picked file, and it is released
     * only in onDestroy.
     */
    private val mMediaPlayer = MediaPlayer()
    /**
     * Assigned in init from the intent extra; init returns right after finish when the extra is
     * missing, so initMusic never reads it unset.
     */
    private lateinit var mMediaModel: MediaModel
    /**
     * Lets the prepared listener fill the screen only once per loaded file; the picker callback
     * clears it before loading another file.
     */
    private var mIsPrepared = false
    /**
     * Selection bounds in ms on the player's timeline; SeekBar progress is relative to mStartTime,
     * so player position = mStartTime + progress.
     */
    private var mStartTime = 0
    private var mEndTime = 0
    /**
     * Player position saved in onPause and restored in onResume; 0 until the first pause.
     */
    private var mMsec = 0
    private var mRxFFmpegSubscriber: RxFFmpegSubscriber? = null
    private var mScheduled: ScheduledThreadPoolExecutor? = null
    private var mIsStartScheduled = false
    private var mIsTrackingTouch = false
    /**
     * Fade lengths in whole seconds, kept between 0 and mMaxTime by enabling and disabling the
     * plus and minus buttons.
     */
    private var mTimeIn = 0
    private var mTimeOut = 0
    private var mMaxTime = 0

    //歌曲播放
    private val mHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // While the user drags the SeekBar, ticks are ignored so they don't overwrite the
            // dragged position; so are those still queued once the timer is stopped.
            if (mIsTrackingTouch || !mIsStartScheduled) {
                return
            }
            val msec = mMediaPlayer.currentPosition
            // The else branch is taken once the position reaches mEndTime or the player has
            // stopped, e.g. after completion; it rewinds to the selection start and stops the
            // timer.
            if (mMediaPlayer.isPlaying && msec < mEndTime) {
                findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.updateTime3(msec)}"
                // Progress is relative; with mStartTime 2000 and a position of 3500 the bar shows
                // 1500.
                findViewById<SeekBar>(R.id.sb_music).progress = msec - mStartTime
            } else {
                if (mMediaPlayer.isPlaying) {
                    mMediaPlayer.pause()
                }
                mMediaPlayer.seekTo(mStartTime)
                findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play)
                findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.updateTime3(mStartTime)}"
                findViewById<SeekBar>(R.id.sb_music).progress = 0
                stopSchedule(true)
            }
        }
    }

    override fun init() {

        findViewById<QMUITopBarLayout>(R.id.topBar).run {
            setTitle("淡入淡出")
            addLeftBackImageButton().setOnClickListener {
                finish()
            }
        }

        //禁用侧滑返回
        if (findViewById<View>(android.R.id.content) is ViewGroup && (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) is SwipeBackLayout) {
            val swipeBackLayout = (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as SwipeBackLayout
            swipeBackLayout.setEnableSwipeBack(false)
        }


        // Returning here skips initMusic and initEvent, so no listener is set on a closing screen.
        intent.getParcelableExtra<MediaModel>("Model").run {
            if (this == null) {
                finish()
                return
            } else {
                mMediaModel = this
            }
        }


        initMusic()
        initEvent()
        // post queues the refresh on the view's message queue, so it runs after init has returned.
        findViewById<CropView>(R.id.crop_view).post {
            findViewById<CropView>(R.id.crop_view).refreshView()
        }
        showSecondPageAd_TwoBanner(
            findViewById(R.id.bannerView),
            findViewById(R.id.two_banner_view)
        )
    }

    //加载歌曲信息
    private fun initMusic() {
        // reset lets the same player take a new data source when another file is picked.
        mMediaPlayer.run {
            reset()
            try {
                setDataSource(mMediaModel.path)
                setLooping(false)
                // The listener is set before prepare(), so it is in place when the player reports
                // that it is ready.
                setOnPreparedListener {
                    if (!mIsPrepared) {
                        val time = MediaUtils.updateTime3(mMediaPlayer.getDuration())
                        findViewById<TextView>(R.id.tv_crop).text = "已选：$time"
                        findViewById<TextView>(R.id.tv_play).text = "播放：00:00:00"
                        findViewById<TextView>(R.id.tv_all).text = "全部：$time"
                        findViewById<TextView>(R.id.tv_time1).text = "00:00:00"
                        findViewById<TextView>(R.id.tv_time2).text = time
                        findViewById<SeekBar>(R.id.sb_music).max = mMediaPlayer.duration
                        findViewById<SeekBar>(R.id.sb_music).progress = 0
                        // Hands the crop view the full length and this activity, so its range
                        // changes arrive in onUpdateTime.
                        findViewById<CropView>(R.id.crop_view).setListener(mMediaPlayer.duration, this@FadeActivity)
                        mStartTime = 0
                        mEndTime = mMediaPlayer.duration
                        mIsPrepared = true
                        // Each fade is capped at a third of the length, in whole seconds. For example,
                        // 10000 ms / 3000 = 3, so the in and out fades can each go up to 3 s. Anything
                        // under 3000 ms gives 0, and then the plus buttons are off.
                        mMaxTime = mMediaPlayer.duration / 3000
                        findViewById<QMUIAlphaImageButton>(R.id.qib_add_in).isEnabled = mMaxTime > 0
                        findViewById<QMUIAlphaImageButton>(R.id.qib_add_out).isEnabled = mMaxTime > 0
                    }
                }
                prepare()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@FadeActivity, "音频有误或已被处理过！", Toast.LENGTH_SHORT).show()
                finish()
                return
            }
            // Only the icon is reset here; the handler's next tick, if the timer is still running,
            // rewinds to mStartTime and stops the timer.
            setOnCompletionListener {
                findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play)
            }
        }


        findViewById<TextView>(R.id.tv_title).text = mMediaModel.name


        // Playback resumes from the current position, which is mStartTime after a handler reset or
        // after a start change in onUpdateTime.
        findViewById<QMUIAlphaImageButton>(R.id.qib_play).setOnClickListener {
            if (mMediaPlayer.isPlaying) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play)
                mMediaPlayer.pause()
                stopSchedule(true)
            } else {
                findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_pause)
                mMediaPlayer.start()
                //开始进度条
                startSchedule()
            }
        }

        findViewById<SeekBar>(R.id.sb_music).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Also fires for the handler's progress updates, so tv_time1 always shows time
            // relative to the selection start.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                //更新当前时间
                val time = MediaUtils.updateTime3(progress)
                findViewById<TextView>(R.id.tv_time1).text = time
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                mIsTrackingTouch = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mIsTrackingTouch = false
                // Maps the relative progress back to the player; mStartTime 2000 plus progress
                // 1500 seeks to 3500.
                mMediaPlayer.seekTo(mStartTime + findViewById<SeekBar>(R.id.sb_music).progress)
            }
        })

        findViewById<QMUIAlphaImageButton>(R.id.qib_save).setOnClickListener {
            // Checked in order: no fade means nothing to save; a selection under 1000 ms, e.g.
            // 800, is refused; otherwise permission is asked before the ad.
            if (mTimeIn == 0 && mTimeOut == 0) {
                showNormalTip(findViewById<QMUITopBarLayout>(R.id.topBar), "未改变，无需保存")
            } else if (mEndTime - mStartTime < 1000) {
                showNormalTip(findViewById<QMUITopBarLayout>(R.id.topBar), "裁剪时长最短1秒钟")
            } else {
                // Once the permission is held, havePermission shows the video ad; the save itself
                // starts in adCloseCallBack.
                MyPermissionsUtils.requestPermissionsTurn(this@FadeActivity, object : MyPermissionsUtils.HavePermissionListener {
                    override fun havePermission() {
                        showVideoAd()
                    }
                }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
            }
        }

    }

    private fun initEvent() {
        // Only the first picked item is used; picking the file already loaded leaves playback and
        // the selection untouched.
        val launcher: ActivityResultLauncher<PickerMediaParameter> = registerForActivityResult(
            PickerMediaContract()
        ) { result ->
            if (result.isPicker) {
                result.resultData[0].let {
                    if (!mMediaModel.path.equals(it.path)) {
                        mMediaModel = it
                        mIsPrepared = false
                        initMusic()
                    }
                }
            }
        }

        findViewById<LinearLayout>(R.id.ll_music).setOnClickListener {
            launcher.launch(PickerMediaParameter().audio())
        }

        // Both fades start at 0, so the minus buttons start disabled.
        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_in).isEnabled = false
        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_in).setOnClickListener {
            // Going down re-enables plus and disables minus at 0, keeping mTimeIn from going
            // negative.
            mTimeIn--
            findViewById<TextView>(R.id.tv_time_in_v).text = mTimeIn.toString() + "秒"
            findViewById<QMUIAlphaImageButton>(R.id.qib_add_in).isEnabled = true
            if (mTimeIn == 0) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_in).isEnabled = false
            }
        }
        findViewById<QMUIAlphaImageButton>(R.id.qib_add_in).setOnClickListener {
            mTimeIn++
            findViewById<TextView>(R.id.tv_time_in_v).text = mTimeIn.toString() + "秒"
            findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_in).isEnabled = true
            // The plus buttons are off while mMaxTime is 0, so == is reached. onUpdateTime resets
            // both fades to 0 whenever the limit changes.
            if (mTimeIn == mMaxTime) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_add_in).isEnabled = false
            }
        }

        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_out).isEnabled = false
        // Same handling as the fade-in buttons, applied to mTimeOut.
        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_out).setOnClickListener {
            mTimeOut--
            findViewById<TextView>(R.id.tv_time_out_v).text = mTimeOut.toString() + "秒"
            findViewById<QMUIAlphaImageButton>(R.id.qib_add_out).isEnabled = true
            if (mTimeOut == 0) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_out).isEnabled = false
            }
        }
        findViewById<QMUIAlphaImageButton>(R.id.qib_add_out).setOnClickListener {
            mTimeOut++
            findViewById<TextView>(R.id.tv_time_out_v).text = mTimeOut.toString() + "秒"
            findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_out).isEnabled = true
            if (mTimeOut == mMaxTime) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_add_out).isEnabled = false
            }
        }
    }

    //开始进度条
    private fun startSchedule() {
        // mIsStartScheduled is set to true before calling stopSchedule(false). That call then
        // takes its branch, shuts down any old executor and creates a new one. Without this order,
        // mScheduled would still be null at the next line. The flag is set again afterwards, so
        // later calls do not add a second timer and stopSchedule(true) shuts this one down.
        if (!mIsStartScheduled) {
            mIsStartScheduled = true
            //停止进度调整
            stopSchedule(false)
            // stopSchedule clears the flag; the new executor is running from here on
            mIsStartScheduled = true
            // Starts at once and repeats every 50 ms, about 20 ticks a second; each tick only
            // sends message 0 to mHandler.
            mScheduled!!.scheduleAtFixedRate({
                mHandler.sendEmptyMessage(0)
            }, 0, 50, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Does nothing when no timer is marked as running. With isDestroy true mScheduled stays null;
     * with false a fresh two-thread executor is left for startSchedule.
     */
    private fun stopSchedule(isDestroy: Boolean) {
        if (mIsStartScheduled) {
            mIsStartScheduled = false
            try {
                mScheduled?.run {
                    shutdown()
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

    /**
     * The player seeks only when the start moved, so dragging just the end does not jump playback.
     */
    override fun onUpdateTime(startTime: Int, endTime: Int) {
        if (mStartTime != startTime) {
            mStartTime = startTime
            mMediaPlayer.seekTo(startTime)
        }
        if (mEndTime != endTime) {
            mEndTime = endTime
        }
        findViewById<TextView>(R.id.tv_time2).text = MediaUtils.updateTime3(mEndTime - mStartTime)
        findViewById<TextView>(R.id.tv_crop).text = "已选：${findViewById<TextView>(R.id.tv_time2).getText()}"
        findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtils.updateTime3(mStartTime)}"
        // The bar now spans only the selection, e.g. 2000 to 9500 gives max 7500.
        findViewById<SeekBar>(R.id.sb_music).max = mEndTime - mStartTime
        // Uses the same third-of-length rule as the initial duration. For example, a 7500 ms
        // selection gives 7500 / 3000 = 2, and one under 3000 ms turns the plus buttons off.
        mMaxTime = ((endTime - startTime) / 3000)

        // Both fades go back to 0 because old values could exceed the new mMaxTime.
        mTimeIn = 0
        mTimeOut = 0
        findViewById<TextView>(R.id.tv_time_in_v).text = mTimeIn.toString() + "秒"
        findViewById<TextView>(R.id.tv_time_out_v).text = mTimeOut.toString() + "秒"
        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_in).isEnabled = false
        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_out).isEnabled = false
        findViewById<QMUIAlphaImageButton>(R.id.qib_add_in).isEnabled = mMaxTime > 0
        findViewById<QMUIAlphaImageButton>(R.id.qib_add_out).isEnabled = mMaxTime > 0
    }

    /**
     * Posting puts save on the main queue after this callback returns, rather than running it
     * inside the ad-close handling.
     */
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        findViewById<QMUITopBarLayout>(R.id.topBar).post {
            save()
        }
    }

    private fun save() {
        showLoadingC("保存中")
        // A random name under the app's audio path; the .mp3 extension makes ffmpeg pick the
        // output format from the file name.
        val savePath =
            App.getContext().audioPath + "/" + FileUtils.getRandomFileName() + ".mp3"
        // For mStartTime 2000, mEndTime 9500, mTimeIn 1 and mTimeOut 2 the command is -ss 2.0 -t
        // 7.5 -i path -af afade=t=in:ss=0:d=1,afade=t=out:st=5.5:d=2 savePath.
        val commandList: RxFFmpegCommandList = RxFFmpegCommandList()
        //裁剪开始
        commandList.append("-ss")
        // In seconds with the milliseconds kept. For example, 2500 ms becomes -ss 2.5.
        commandList.append("" + (mStartTime / 1000.0))
        //持续时间
        val time = (mEndTime - mStartTime) / 1000.0
        commandList.append("-t")
        commandList.append("" + time)
        // -ss/-t stand before -i, so the cut clip starts at 0 and afade's times are the clip's.
        //声音文件
        commandList.append("-i")
        //路径
        commandList.append(mMediaModel.path)
        //设置淡入淡出
        commandList.append("-af")
        // The fade-in starts at 0 of the cut clip. The fade-out starts at time - mTimeOut so that
        // it ends at the clip end. For example, time 7.5 and mTimeOut 2 give st=5.5:d=2. A fade of 0
        // is left out, since afade with d=0 falls back to its default of 44100 samples (1 s).
        commandList.append(
            listOfNotNull(
                if (mTimeIn > 0) "afade=t=in:ss=0:d=${mTimeIn}" else null,
                if (mTimeOut > 0) "afade=t=out:st=${(time - mTimeOut)}:d=${mTimeOut}" else null
            ).joinToString(",")
        )

        //保存文件
        commandList.append(savePath)

        //执行
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            // On success the new file goes to MediaUtils.refreshSystemMedia and the screen closes.
            override fun onFinish() {
                hideLoading()
                MediaUtils.refreshSystemMedia(mContext, savePath)
                Toast.makeText(this@FadeActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Fade-progress: $progress")
            }

            override fun onCancel() {
                println("Fade-onCancel")
            }

            // On failure the loading view is hidden and the screen stays open, so the user can
            // change the settings and try again.
            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(findViewById<QMUITopBarLayout>(R.id.topBar), "音频有误或已被处理过！")
            }
        }
        // The subscriber is held in mRxFFmpegSubscriber so onDestroy can dispose it while the
        // command runs.
        RxFFmpegInvoke.getInstance().runCommandRxJava(commandList.build())
            .subscribe(mRxFFmpegSubscriber!!)
    }


    override fun onResume() {
        super.onResume()
        // On the first resume mMsec is still 0, so the player seeks to the start of the file.
        mMediaPlayer.seekTo(mMsec)
    }

    /**
     * The position is stored whether or not playback was running, so onResume seeks back to where
     * the user left it.
     */
    override fun onPause() {
        mMsec = mMediaPlayer.currentPosition
        if (mMediaPlayer.isPlaying) {
            findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.ic_play)
            mMediaPlayer.pause()
            stopSchedule(true)
        }
        super.onPause()
    }

    /**
     * Stops the progress timer for good, disposes the FFmpeg subscriber, so its callbacks no
     * longer reach this finished activity, and releases the player.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopSchedule(true)
        mRxFFmpegSubscriber?.dispose()
        mMediaPlayer.release()
    }

    companion object {
        /**
         * A null context does nothing; the model goes under the "Model" key that init reads back.
         */
        fun show(context: Context?, model: MediaModel) {
            context?.let {
                AnkoInternals.internalStartActivity(it, FadeActivity::class.java, arrayOf("Model" to model))
            }
        }
    }

    /**
     * Layout that holds every view id looked up in this activity.
     */
    override fun getContentViewId(): Int {
        return R.layout.activity_fade
    }
}
