/*
 * Lets the user cut an audio file to a time window, change its speed and pitch, and save the
 * result with FFmpeg. A MediaPlayer plays the chosen window. A fixed-rate executor posts ticks to
 * a main-thread handler, which moves the seek bar and stops at the window end. CropView reports
 * the window through onUpdateTime. Saving asks for a permission and calls showVideoAd;
 * adCloseCallBack then runs changeTone when the pitch changed, and changeTone hands its temporary
 * output to changeSpeed when the speed changed too. Otherwise changeSpeed cuts and retimes the
 * source alone. mStartTime and mEndTime, in milliseconds, are shared by playback, the seek bar and
 * both commands.
 */
package com.obreto.converter.kfive.activity

import android.Manifest
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import com.obreto.converter.kfive.App
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdActivity
import com.obreto.converter.kfive.entity.MediaModel
import com.obreto.converter.kfive.entity.PickerMediaParameter
import com.obreto.converter.kfive.entity.PickerMediaResult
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
import kotlinx.android.synthetic.main.activity_speed.*
import org.jetbrains.anko.startActivity

class SpeedActivity : AdActivity(), CropView.Listener {

    /**
     * Null until the first play, then replaced on every startSchedule and set to null again by
     * each stop.
     */
    private var mScheduled: ScheduledThreadPoolExecutor? = null
    /**
     * Gates both the handler's ticks and startSchedule/stopSchedule, so repeated play or pause
     * taps never stack executors.
     */
    private var mIsStartScheduled: Boolean = false
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch.
     */
    private var mIsTrackingTouch: Boolean = false
    /**
     * Runs on the main looper because it touches views; the 50 ms scheduler only posts empty
     * messages here. While the user drags the seek bar, ticks are ignored so the thumb isn't
     * pulled back; once the timer is off, ticks still queued are ignored too.
     */
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (mIsTrackingTouch || !mIsStartScheduled) {
                return
            }
            val currentPosition: Int = mMediaPlayer.currentPosition
            // Playback is bounded to the crop window [mStartTime, mEndTime). Reaching the end (or
            // the end of the file) rewinds to the crop start, resets the UI to the start state and
            // stops the ticks; a pause stops the ticks itself, so it keeps its position.
            if (mMediaPlayer.isPlaying && currentPosition < mEndTime) {
                tv_play.text = "播放：" + MediaUtils.updateTime3(currentPosition)
                sb_music.progress = currentPosition - mStartTime
            } else {
                if (mMediaPlayer.isPlaying) {
                    mMediaPlayer.pause()
                }
                mMediaPlayer.seekTo(mStartTime)
                qib_play.setImageResource(R.mipmap.ic_play)
                tv_play.text = "播放：" + MediaUtils.updateTime3(mStartTime)
                sb_music.progress = 0
                stopSchedule(true)
            }
        }
    }

    /**
     * One player serves the whole activity: it is reset for each picked file and released in
     * onDestroy.
     */
    private val mMediaPlayer = MediaPlayer()
    /**
     * Lets the prepared listener fill the UI once per file; initEvent clears it before loading a
     * newly picked file.
     */
    private var mIsPrepared: Boolean = false
    /**
     * The crop window in milliseconds; seek bar progress is an offset from mStartTime, not an
     * absolute position.
     */
    private var mStartTime: Int = 0
    private var mEndTime: Int = 0
    /**
     * Index into mSpeedData, kept in 0..4 by the speed buttons; 0 means the speed is unchanged.
     */
    private var mSpeedPosition: Int = 0
    /**
     * Semitone shift, kept in -10..10 by the tone buttons.
     */
    private var mTone: Int = 0
    /**
     * Playback position saved in onPause and restored in onResume.
     */
    private var mMsec: Int = 0
    private var mRxFFmpegSubscriber: RxFFmpegSubscriber? = null
    private lateinit var mMediaModel: MediaModel
    /**
     * Mixed Int and Float values, hence Any; index 2 shows "0.75" and produces atempo=0.75. Index
     * 0 never reaches atempo, because a save at index 0 is either refused or finishes inside
     * changeTone.
     */
    private val mSpeedData: ArrayList<Any> = arrayListOf(0, 0.5f, 0.75f, 1.5f, 2f)

    override fun getContentViewId(): Int {
        return R.layout.activity_speed
    }

    override fun init() {

        topBar.setTitle("变速")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        // 禁用滑动返回
        val rootView: ViewGroup? = findViewById(android.R.id.content)
        // Swipe-back is turned off only when the content root's first child is a SwipeBackLayout.
        if (rootView?.getChildAt(0) is SwipeBackLayout) {
            val swipeBackLayout = findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
            (swipeBackLayout as SwipeBackLayout).setEnableSwipeBack(false)
        }
        // Reads the same "Model" key that show() writes.
        intent.getParcelableExtra<MediaModel>("Model")?.also { model ->
            mMediaModel = model
            initMusic()
            initEvent()
            crop_view.post {
                // 布局完成后刷新裁剪视图
                crop_view.refreshView()
            }
        } ?: let {
            // The return also skips the banner setup for an activity that is already finishing.
            finish()
            return
        }

        showSecondPageAd_TwoBanner(bannerView, findViewById<ViewGroup>(R.id.listLayout))

    }

    private fun initMusic() {
        // reset puts the player back to idle so setDataSource can be called again when another
        // file is picked.
        mMediaPlayer.reset()
        try {
            mMediaPlayer.setDataSource(mMediaModel.path)
            mMediaPlayer.isLooping = false
            mMediaPlayer.setOnPreparedListener {
                if (!mIsPrepared) {
                    val duration: String = MediaUtils.updateTime3(mMediaPlayer.duration)
                    tv_crop.text = "已选：$duration"
                    tv_play.text = "播放：00:00:00"
                    tv_all.text = "全部：$duration"
                    tv_time1.text = "00:00:00"
                    tv_time2.text = duration
                    sb_music.max = mMediaPlayer.duration
                    sb_music.progress = 0
                    crop_view.setListener(mMediaPlayer.duration, this)
                    mStartTime = 0
                    mEndTime = mMediaPlayer.duration
                    mIsPrepared = true
                }
            }
            // Synchronous prepare; a bad file throws into the catch, which shows a toast and
            // closes the screen.
            mMediaPlayer.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "音频有误或已被处理过！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // Only restores the icon; rewinding to the window start is done by the handler.
        mMediaPlayer.setOnCompletionListener { qib_play.setImageResource(R.mipmap.ic_play) }
        tv_title.text = mMediaModel.name
        qib_play.setOnClickListener {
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
        sb_music.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                tv_time1.text = MediaUtils.updateTime3(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                mIsTrackingTouch = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mIsTrackingTouch = false
                // Progress is relative, so with mStartTime 2000 and progress 1500 the player seeks
                // to 3500.
                mMediaPlayer.seekTo(mStartTime + sb_music.progress)
            }
        })
        qib_save.setOnClickListener {
            // Nothing is saved when both controls are at their neutral values, or when the window
            // is shorter than 1000 ms, for example 500 ms.
            if (mTone == 0 && mSpeedPosition == 0) {
                showNormalTip(topBar, "未改变，无需保存")
            } else if (mEndTime - mStartTime < 1000) {
                showNormalTip(topBar, "裁剪时长最短1秒钟")
            } else {
                MyPermissionsUtils.requestPermissionsTurn(this, object : MyPermissionsUtils.HavePermissionListener{
                    override fun havePermission() {
                        showVideoAd()
                    }
                }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
            }
        }
    }

    private fun initEvent() {
        val pick = registerForActivityResult(
            PickerMediaContract(),
            ActivityResultCallback { result: PickerMediaResult ->
                // 解析返回数据
                if (result.isPicker) {
                    // Only the first picked item is used; picking the current path again is
                    // ignored, so the crop is not reset.
                    val m = result.resultData[0]
                    if (mMediaModel.path != m.path) {
                        mMediaModel = m
                        mIsPrepared = false
                        initMusic()
                    }
                }
            })

        // 原始文件
        ll_music.setOnClickListener { view ->
            pick.launch(PickerMediaParameter().audio())
        }
        // 速度: android:enabled is not read by an image button, so the start state is set here.
        qib_reduce_speed.isEnabled = false
        qib_reduce_speed.setOnClickListener {
            // Each button disables itself at its end of the range, so the index never leaves
            // mSpeedData.
            mSpeedPosition--
            tv_speed_v.text = mSpeedData[mSpeedPosition].toString()
            qib_add_speed.isEnabled = true
            if (mSpeedPosition == 0) {
                qib_reduce_speed.isEnabled = false
            }
        }
        qib_add_speed.setOnClickListener {
            mSpeedPosition++
            tv_speed_v.text = mSpeedData[mSpeedPosition].toString()
            qib_reduce_speed.isEnabled = true
            if (mSpeedPosition == mSpeedData.size - 1) {
                qib_add_speed.isEnabled = false
            }
        }
        qib_reduce_tone.setOnClickListener {
            mTone--
            tv_tone_v.text = mTone.toString()
            qib_add_tone.isEnabled = true
            // The tone buttons follow the same pattern with fixed bounds of -10 and 10.
            if (mTone == -10) {
                qib_reduce_tone.isEnabled = false
            }
        }
        qib_add_tone.setOnClickListener {
            mTone++
            tv_tone_v.text = mTone.toString()
            qib_reduce_tone.isEnabled = true
            if (mTone == 10) {
                qib_add_tone.isEnabled = false
            }
        }
    }

    private fun startSchedule() {
        if (!mIsStartScheduled) {
            // The flag must already be true, or stopSchedule would do nothing and no new executor
            // would be built for mScheduled!! below.
            mIsStartScheduled = true
            stopSchedule(false)
            // stopSchedule clears the flag; the new executor is running from here on
            mIsStartScheduled = true
            // The first tick comes at once, then one every 50 ms.
            mScheduled!!.scheduleAtFixedRate({
                mHandler.sendEmptyMessage(0)
            }, 0, 50, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * isDestroy false means the old executor is replaced with a fresh one; true means it is only
     * shut down.
     */
    private fun stopSchedule(isDestroy: Boolean) {
        if (mIsStartScheduled) {
            mIsStartScheduled = false
            try {
                mScheduled?.also {
                    it.shutdown()
                    mScheduled = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // On a stop (pause, range end) or destroy no replacement executor is created, so no
                // ticks survive it; the next play makes a new one.
                if (!isDestroy) {
                    mScheduled = ScheduledThreadPoolExecutor(2)
                }
            }
        }
    }

    /**
     * Called by CropView; for example 2000 and 7000 set the seek bar max to 5000, and the player
     * seeks only when the start itself moved.
     */
    override fun onUpdateTime(startTime: Int, endTime: Int) {
        if (mStartTime != startTime) {
            mStartTime = startTime
            mMediaPlayer.seekTo(mStartTime)
        }
        if (mEndTime != endTime) {
            mEndTime = endTime
        }
        tv_time2.text = MediaUtils.updateTime3(mEndTime - mStartTime)
        tv_crop.text = "已选：${tv_time2.text}"
        tv_play.text = "播放：" + MediaUtils.updateTime3(mStartTime)
        sb_music.max = mEndTime - mStartTime
    }

    /**
     * Posted to the top bar's queue so the FFmpeg work starts on the main thread after the close
     * callback returns.
     */
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        topBar.post {
            if (mTone != 0) {
                changeTone()
            } else {
                changeSpeed(null)
            }
        }
    }

    private fun changeTone() {
        showLoadingC("变调中")
        val savePath: String
        // Without a later speed pass this output is final; otherwise it is a temporary input for
        // changeSpeed.
        if (mSpeedPosition == 0) {
            savePath = App.getContext().getAudioPath() + "/" + FileUtils.getRandomFileName() + ".mp3"
        } else {
            savePath = App.getContext().getCacheTempPath() + "/" + FileUtils.getRandomFileName() + ".mp3"
        }
        val commands: RxFFmpegCommandList = RxFFmpegCommandList()
        // Here -ss comes after the input, so FFmpeg cuts on the output side.
        commands.append("-i")
        commands.append(mMediaModel.path)
        commands.append("-ss")
        // -ss and -t take seconds with their fraction. For example, 2500 ms becomes "2.5".
        commands.append((mStartTime / 1000.0).toString())
        commands.append("-t")
        commands.append(((mEndTime - mStartTime) / 1000.0).toString())
        commands.append("-filter_complex")
        // The input is first resampled to 48000, the rate asetrate starts from. asetrate scales it
        // by 2^(n/12), which shifts pitch by n semitones and also changes the length. atempo by
        // the inverse restores the duration. For example, n = 12 gives a rate of 96000 and atempo
        // of 1/2.
        commands.append("aresample=48000,asetrate=48000*2^(" + mTone + "/12),atempo=1/2^(" + mTone + "/12)")
        commands.append(savePath)
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                hideLoading()
                // A speed change still pending makes this pass hand its file on instead of
                // finishing.
                if (mSpeedPosition == 0) {
                    MediaUtils.refreshSystemMedia(mContext, savePath)
                    Toast.makeText(this@SpeedActivity, "已保存", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    changeSpeed(savePath)
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Speed-Change-Tone-progress: $progress")
            }

            override fun onCancel() {
                println("Speed-Change-Tone-onCancel")
            }

            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(commands.build()).subscribe(mRxFFmpegSubscriber)
    }

    private fun changeSpeed(path: String?) {
        showLoadingC("变速中")
        val savePath: String = App.getContext().getAudioPath() + "/" + FileUtils.getRandomFileName() + ".mp3"
        val commands: RxFFmpegCommandList = RxFFmpegCommandList()
        // A null path means no tone step came first, so the original file is used directly and
        // this pass cuts it, as changeTone does, before atempo.
        if (path.isNullOrEmpty()) {
            // Placed before -i, so the cut is applied while reading the input; a tone-pass file is
            // already cut and skips this.
            commands.append("-ss").append((mStartTime / 1000.0).toString())
            commands.append("-t").append(((mEndTime - mStartTime) / 1000.0).toString())
        }
        commands.append("-i")
        if (path.isNullOrEmpty()) {
            commands.append(mMediaModel.path)
        } else {
            commands.append(path)
        }
        commands.append("-filter_complex")
        commands.append("atempo=" + mSpeedData[mSpeedPosition])
        commands.append(savePath)
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                hideLoading()
                // When this pass follows changeTone, path is its temporary file and is removed
                // once the final file exists.
                FileUtils.delFile(path)
                MediaUtils.refreshSystemMedia(mContext, savePath)
                Toast.makeText(this@SpeedActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Speed-progress: $progress")
            }

            override fun onCancel() {
                println("Speed-onCancel")
            }

            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(commands.build()).subscribe(mRxFFmpegSubscriber)
    }

    override fun onResume() {
        super.onResume()
        // On the first resume mMsec is 0, which seeks to the file start.
        mMediaPlayer.seekTo(mMsec)
    }

    override fun onPause() {
        // The position is stored whether or not playback was running, so onResume seeks back to
        // where the user left it.
        mMsec = mMediaPlayer.currentPosition
        if (mMediaPlayer.isPlaying) {
            qib_play.setImageResource(R.mipmap.ic_play)
            mMediaPlayer.pause()
            // Stopping with true leaves no executor, so no ticks arrive while the screen is
            // hidden.
            stopSchedule(true)
        }
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopSchedule(true)
        // Disposing the subscriber stops its callbacks from touching this finished activity;
        // release frees the player after the ticks have stopped.
        mRxFFmpegSubscriber?.dispose()
        mMediaPlayer.release()
    }

    companion object {

        /**
         * A null context starts nothing.
         */
        fun show(context: Context?, model: MediaModel) {
            context?.startActivity<SpeedActivity>("Model" to model)
        }
    }

}
