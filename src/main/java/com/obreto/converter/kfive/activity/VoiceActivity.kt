/*
 * Lets the user hear a voice-changing filter on an audio file, pick a time range, and save the
 * filtered, cropped result as a new WAV file. init reads the input MediaModel from the intent,
 * prepares the shared MediaPlayer and wires the controls. Choosing a grid item runs FFmpeg with
 * that item's filter into a cache file, and refreshMusic then plays it. Saving asks for a
 * permission, shows an ad, and on ad close runs FFmpeg again on the original file with the crop
 * and filter. The crop bounds mStartTime and mEndTime, in milliseconds, come from CropView through
 * onUpdateTime. A scheduled executor posts ticks every 50 ms to a main-thread handler, which moves
 * the seek bar and stops playback at mEndTime.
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

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.obreto.converter.kfive.App
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdActivity
import com.obreto.converter.kfive.adapter.TransformTypeAdapter
import com.obreto.converter.kfive.entity.MediaModel
import com.obreto.converter.kfive.entity.PickerMediaParameter
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.MediaUtils
import com.obreto.converter.kfive.util.MyPermissionsUtils
import com.obreto.converter.kfive.util.ThisUtils
import com.obreto.converter.kfive.view.CropView
import com.obreto.converter.kfive.view.PickerMediaContract
import com.qmuiteam.qmui.arch.SwipeBackLayout

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_voice.*
import org.jetbrains.anko.startActivity

/**
 * As CropView.Listener, it receives the crop bounds in onUpdateTime; CropView is given this
 * activity each time a source finishes preparing.
 */
class VoiceActivity : AdActivity(), CropView.Listener {

    /**
     * A single player serves the original file and every preview file; it is reset before each new
     * source and released in onDestroy.
     */
    private val mMediaPlayer = MediaPlayer()
    private lateinit var mMediaModel: MediaModel  //输入文件Model
    lateinit var mAdapter: TransformTypeAdapter

    /**
     * The handler uses the main looper, so ticks sent from the executor's threads are handled on
     * the main thread, where the views are updated.
     */
    private val mHandler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // While the user drags the seek bar, ticks are ignored so the timer does not overwrite
            // the thumb position; once the timer is stopped, a tick still queued does nothing.
            if (mIsTrackingTouch || !mIsStartScheduled) {
                return
            }

            // The seek bar's range is the crop length, so progress is the position minus
            // mStartTime; for example, start 2000 and position 3500 give progress 1500.
            val currentPositionMsec = mMediaPlayer.currentPosition
            if (mMediaPlayer.isPlaying && currentPositionMsec < mEndTime) {
                tv_play.text = "播放：${MediaUtils.updateTime3(currentPositionMsec)}"
                sb_music.progress = currentPositionMsec - mStartTime
            } else {
                if (mMediaPlayer.isPlaying) {
                    mMediaPlayer.pause()
                }
                mMediaPlayer.seekTo(mStartTime)
                //改变UI
                qib_play.setImageResource(R.mipmap.ic_play)
                tv_play.text = "播放：${MediaUtils.updateTime3(mStartTime)}"
                sb_music.progress = 0
                stopSchedule(true)
            }
        }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_voice
    }

    override fun init() {
        topBar.setTitle("音频修改")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }

        // Without a "Model" extra the activity finishes and init stops here, before any player
        // setup.
        val model = intent.getParcelableExtra<MediaModel>("Model") ?: run { finish();return }
        this.mMediaModel = model

        //设置播放器
        initMusic()
        //初始化事件监听
        initEvent()

        //去除滑动返回事件
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as SwipeBackLayout).setEnableSwipeBack(
                false
            )
        }

        //裁剪时间轴
        crop_view.post(Runnable { crop_view.refreshView() })

        // Only the first picked item is used, and picking the same path again changes nothing.
        val audioLauncher = registerForActivityResult(
            PickerMediaContract()
        ) { result ->
            if (result.isPicker) {
                val mediaModel = result.resultData[0]
                if (mMediaModel.path != mediaModel.path) {
                    this.mMediaModel = mediaModel
                    // Clearing the flag lets the prepared listener in initMusic reload the UI and
                    // crop range for the new file.
                    mIsPrepared = false
                    //只需要重新配置播放器
                    initMusic()
                    //滤镜重置
                    mAdapter.updateCheckPosition(0)
                }
            }
        }
        ll_music.setOnClickListener {
            audioLauncher.launch(PickerMediaParameter().audio())
        }

        //二级页面横幅广告
        showSecondPageAd_TwoBanner(bannerView, adBottomLinear)
    }

    /**
     * Sets the input file as the player's source and prepares it synchronously. The prepared
     * listener is registered before prepare and fills the labels, the seek bar and the crop view.
     * On any exception it shows a toast and finishes, and the completion listener and title are
     * then left unset.
     */
    private fun initMusic() {
        mMediaPlayer.reset()
        try {
            mMediaPlayer.setDataSource(mMediaModel.path)//设置播放文件
            mMediaPlayer.isLooping = false

            //等待Media准备完毕回调
            mMediaPlayer.setOnPreparedListener {
                //加载UI数据
                if (!mIsPrepared) {
                    val timeAll = MediaUtils.updateTime3(mMediaPlayer.duration)
                    tv_crop.text = "已选：${timeAll}"
                    tv_play.text = "播放：00:00:00"
                    tv_all.text = "全部：${timeAll}"
                    tv_time1.text = "00:00:00"
                    tv_time2.text = timeAll
                    sb_music.max = mMediaPlayer.duration
                    sb_music.progress = 0

                    // The crop view gets the full duration, and the crop range resets to the whole
                    // file, from 0 to the duration.
                    crop_view.setListener(mMediaPlayer.duration, this)
                    mStartTime = 0
                    mEndTime = mMediaPlayer.duration//容错设置

                    mIsPrepared = true
                }
            }
            mMediaPlayer.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "音频有误或已被处理过！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        mMediaPlayer.setOnCompletionListener { qib_play.setImageResource(R.mipmap.ic_play) }
        tv_title.text = mMediaModel.name

    }

    /**
     * Guards the prepared listeners, so UI setup for one source runs once; every place that sets a
     * new source clears it first.
     */
    private var mIsPrepared = false
    /**
     * Path of the latest FFmpeg preview in the cache, or the original path after item 0 is chosen;
     * empty until then.
     */
    private var mTempAudio: String = ""
    /**
     * Works like initMusic, but plays mTempAudio and, once prepared, clicks the play button. That
     * click runs the play handler, so playback and the progress timer both start.
     */
    private fun refreshMusic() {
        mIsPrepared = false

        mMediaPlayer.reset()
        mMediaPlayer.setDataSource(mTempAudio)//设置播放文件
        mMediaPlayer.isLooping = false
        mMediaPlayer.setOnPreparedListener {
            //加载UI数据
            if (!mIsPrepared) {
                val timeAll = MediaUtils.updateTime3(mMediaPlayer.duration)
                tv_crop.text = "已选：${timeAll}"
                tv_play.text = "播放：00:00:00"
                tv_all.text = "全部：${timeAll}"
                tv_time1.text = "00:00:00"
                tv_time2.text = timeAll
                sb_music.max = mMediaPlayer.duration
                sb_music.progress = 0

                crop_view.setListener(mMediaPlayer.duration, this)
                mStartTime = 0
                mEndTime = mMediaPlayer.duration//容错设置
                mIsPrepared = true

                //自动开始播放
                qib_play.performClick()
            }
        }
        mMediaPlayer.setOnCompletionListener { qib_play.setImageResource(R.mipmap.ic_play) }
        mMediaPlayer.prepare()
    }

    private fun initEvent() {
        // Toggles playback; pausing stops the timer without a new executor, and playing starts it
        // again.
        qib_play.setOnClickListener {
            if (mMediaPlayer.isPlaying) {
                //改变UI
                qib_play.setImageResource(R.mipmap.ic_play)
                mMediaPlayer.pause()
                stopSchedule(true)
            } else {
                //改变UI
                qib_play.setImageResource(R.mipmap.ic_pause)
                mMediaPlayer.start()
                // Each play starts the progress timer again, which posts ticks to mHandler.
                startSchedule()
            }
        }

        //seek播放进度
        sb_music.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Progress is relative to the crop start, so this label shows time elapsed inside the
            // crop range.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                tv_time1.text = MediaUtils.updateTime3(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                mIsTrackingTouch = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                mIsTrackingTouch = false
                // Converts the relative progress back to an absolute position; for example,
                // progress 1500 with start 2000 seeks to 3500.
                mMediaPlayer.seekTo(sb_music.progress + mStartTime)
            }
        })

        //适配器初始化
        mAdapter = TransformTypeAdapter(ThisUtils.getVoiceType())
        // Playback is paused first. When updateCheckPosition returns true, item 0 reloads the
        // original file and any other item renders a filtered preview.
        mAdapter.setOnItemClickListener { _, _, position ->

            //音频暂停
            if (mMediaPlayer.isPlaying) {
                qib_play.setImageResource(R.mipmap.ic_play)
                mMediaPlayer.pause()
                stopSchedule(true)
            }

            if (mAdapter.updateCheckPosition(position)) {
                if (position != 0) {
                    mAuditionPosition = position
                    audition()//音频试听
                } else {
                    //刷新播放器
                    mTempAudio = mMediaModel.path
                    refreshMusic()
                }
            }
        }
        // The voice types are laid out four per row.
        recycler_voice.layoutManager = GridLayoutManager(this, 4)
        (recycler_voice.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        recycler_voice.adapter = mAdapter


        //保存点击事件
        qib_save.setOnClickListener {

            // Saving needs a non-zero voice type and a crop of at least 1000 ms; a crop from 2000
            // to 2900 is 900 ms and is rejected.
            if (mAdapter.baseCheckPosition == 0) {
                showNormalTip(topBar, "没有变声，无需保存")
                return@setOnClickListener
            }

            //是否选择裁剪
            if (mEndTime - mStartTime < 1000) {
                showNormalTip(topBar, "裁剪时长最短1秒钟")
                return@setOnClickListener
            }

            //获取权限后播放广告，广告关闭后保存
            MyPermissionsUtils.requestPermissionsTurn(
                this,
                MyPermissionsUtils.HavePermissionListener { showVideoAd() },
                Manifest.permission.MANAGE_EXTERNAL_STORAGE
            )
        }

    }


    //播放定时器线程
    private var mScheduled: ScheduledThreadPoolExecutor? = null
    /**
     * True while the timer runs. The handler ignores ticks when it is false, and both timer
     * methods read it to decide whether to act.
     */
    private var mIsStartScheduled = false

    /**
     * 启动定时器线程，刷新播放进度
     */
    private fun startSchedule() {
        // The flag is set first so that stopSchedule runs its body. That call shuts down any
        // previous executor and creates the new one in its finally block, so mScheduled is
        // non-null below.
        if (!mIsStartScheduled) {
            mIsStartScheduled = true
            stopSchedule(false)
            // stopSchedule clears the flag; the new executor is running from here on
            mIsStartScheduled = true
            // The first tick fires at once and then one every 50 ms. Each tick only sends a
            // message, so all view work stays in the handler.
            mScheduled!!.scheduleAtFixedRate({
                mHandler.sendEmptyMessage(0)
            }, 0, 50, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * 停止定时器线程
     */
    private fun stopSchedule(isDestroy: Boolean) {
        // Does nothing unless the timer is marked running. With isDestroy true it shuts the
        // executor down and leaves it null. With false, the finally block builds a fresh
        // two-thread executor for startSchedule; the early return does not skip finally, but the
        // check inside it does.
        if (mIsStartScheduled) {
            mIsStartScheduled = false
            try {
                if (mScheduled != null) {
                    mScheduled!!.shutdown()
                    mScheduled = null
                }
                if (isDestroy) return
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (!isDestroy) mScheduled = ScheduledThreadPoolExecutor(2)
            }
        }
    }

    /**
     * Called by CropView with absolute bounds in milliseconds. The player seeks only when the
     * start changes, and the seek bar's maximum becomes the crop length; for example, 1000 to 5000
     * gives a maximum of 4000.
     */
    override fun onUpdateTime(startTime: Int, endTime: Int) {
        if (mStartTime != startTime) {
            mStartTime = startTime
            //系统滚动
            mMediaPlayer.seekTo(mStartTime)

        }

        if (mEndTime != endTime) {
            mEndTime = endTime
        }

        tv_time2.text = MediaUtils.updateTime3(mEndTime - mStartTime)
        // Reuses the crop-length text just written to tv_time2.
        tv_crop.text = "已选：${tv_time2.text}"
        tv_play.text = "播放：${MediaUtils.updateTime3(mStartTime)}"
        sb_music.max = mEndTime - mStartTime
    }


    /**
     * Holds the latest FFmpeg subscriber so onDestroy can dispose it; each audition or save
     * replaces it.
     */
    private var mRxFFmpegSubscriber: RxFFmpegSubscriber? = null
    /**
     * The grid item last previewed; save reads its filter command, so the saved file matches the
     * last preview.
     */
    private var mAuditionPosition = 0
    /**
     * Save is posted to topBar's queue and runs after the ad-close callback returns.
     */
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        topBar.post {
            //保存代码
            save()
        }
    }

    /**
     * Runs FFmpeg as "-i input [-filter_complex cmd] output.wav" into the cache, without cropping.
     * An item with an empty command just converts the file.
     */
    private fun audition() {
        showLoadingC("变声中")

        //命令行创建
        val context = App.getContext()
        val savePath = context.cacheTempPath + "/" + FileUtils.getRandomFileName() + ".wav"
        val command = RxFFmpegCommandList()
        command.append("-i")        //输入地址，参数
        command.append(mMediaModel.path) //输入文件位置
        val cmd = mAdapter.getItem(mAuditionPosition).cmd
        if (!cmd.isNullOrEmpty()) {        //滤镜
            command.append("-filter_complex")
            command.append(cmd)   //滤镜地址
        }
        command.append(savePath) //输出地址，参数,文件位置


        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                println("Voice-change-onFinish")
                hideLoading()
                // Deletes only an earlier preview; the original file is never removed. mTempAudio
                // then points at the new preview, which refreshMusic plays.
                if (mTempAudio.isNotEmpty() && mTempAudio != mMediaModel.path) {
                    FileUtils.delFile(mTempAudio)
                }
                mTempAudio = savePath

                //刷新播放器
                refreshMusic()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Voice-change-progress: $progress")
            }

            override fun onCancel() {
                println("Voice-change-onCancel")
            }

            // On error mTempAudio keeps its old value, so the earlier preview stays the current
            // one.
            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }
        }

        RxFFmpegInvoke
            .getInstance()
            .runCommandRxJava(command.build())
            .subscribe(mRxFFmpegSubscriber)

    }

    /**
     * Set while the seek bar thumb is dragged, so handler ticks do not move it.
     */
    private var mIsTrackingTouch = false    //是否正在拖拽
    /**
     * Milliseconds, absolute in the file; both bounds reset to the full file whenever a source is
     * prepared.
     */
    private var mStartTime = 0             //音频开始截取时间
    private var mEndTime = 0               //音频结束截取时间

    //保存
    private fun save() {
        // Always reads the original file, not the preview, and applies crop and filter in one
        // FFmpeg pass. The output goes to the app's audio directory under a random name.
        showLoadingC("保存中")

        //输入文件，裁剪时间，指定输出目录，随机文件名
        //命令行创建

        val context = App.getContext()
        val savePath = context.audioPath + "/" + FileUtils.getRandomFileName() + ".wav"
        val command = RxFFmpegCommandList()
        command.append("-i")        //输入地址，参数
        command.append(mMediaModel.path) //输入文件位置
        // Cropping is sent in seconds with their fraction. For example, start 1500 and end 4200
        // give -ss 1.5 and -t 2.7.
        command.append("-ss")       //裁剪命令
        // Doubles are printed in decimal form; for example, 1500 ms gives "1.5".
        command.append((mStartTime / 1000.0).toString())
        command.append("-t")        //裁剪命令
        command.append(((mEndTime - mStartTime) / 1000.0).toString())
        val cmd = mAdapter.getItem(mAuditionPosition).cmd
        if (!cmd.isNullOrEmpty()) {    //滤镜
            command.append("-filter_complex")
            command.append(cmd) //滤镜地址
        }
        command.append(savePath) //输出地址，参数,文件位置


        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                println("Voice-save-onFinish")
                hideLoading()
                //临时试听文件删除，原文件保留
                if (mTempAudio.isNotEmpty() && mTempAudio != mMediaModel.path) {
                    FileUtils.delFile(mTempAudio)
                }

                // The new file is registered with the system media store before the activity
                // closes.
                MediaUtils.refreshSystemMedia(mContext, savePath)
                Toast.makeText(this@VoiceActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Voice-save-progress: $progress")
            }

            override fun onCancel() {
                println("Voice-save-onCancel")
            }

            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }
        }


        RxFFmpegInvoke
            .getInstance()
            .runCommandRxJava(command.build())
            .subscribe(mRxFFmpegSubscriber!!)
    }


    // 记录播放位置
    private var mMsec = 0

    /**
     * After returning to the activity, the player seeks to the recorded position.
     */
    override fun onResume() {
        super.onResume()
        // Restores the position recorded in onPause. mMsec stays 0 until then.
        mMediaPlayer.seekTo(mMsec)
    }

    override fun onPause() {
        // The position is recorded whether or not audio was playing.
        mMsec = mMediaPlayer.currentPosition
        if (mMediaPlayer.isPlaying) {
            qib_play.setImageResource(R.mipmap.ic_play)
            mMediaPlayer.pause()
            stopSchedule(true)
        }
        super.onPause()
    }

    /**
     * Stops the timer without creating a new executor, disposes any running FFmpeg subscription,
     * then releases the player; it cannot be used after this.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopSchedule(true)
        mRxFFmpegSubscriber?.dispose()
        mMediaPlayer.release()
    }

    companion object {
        /**
         * Does nothing when context is null; the model goes under the "Model" key that init reads.
         */
        fun show(context: Context?, model: MediaModel) {
            context?.startActivity<VoiceActivity>("Model" to model)
        }
    }
}
