/*
 * Lets the user select a span of an audio file, preview it, choose an output sample rate and
 * bitrate, and export that span as a new mp3 through ffmpeg. The activity reads a MediaModel from
 * its intent and prepares one MediaPlayer on it. The selected span lives in mStartTime and
 * mEndTime, which the crop view updates through onUpdateTime. While audio plays, a scheduled
 * executor posts a message every 50 ms to a main-thread handler, which moves the seekbar and stops
 * playback at the span's end. Saving asks for a permission and shows an ad, and only once the ad
 * closes does it build the ffmpeg command from the span and the two dialog labels.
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
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obreto.converter.kfive.App
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdActivity
import com.obreto.converter.kfive.adapter.AdjustAdapter
import com.obreto.converter.kfive.entity.MediaModel
import com.obreto.converter.kfive.entity.PickerMediaParameter
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.MediaUtils
import com.obreto.converter.kfive.util.MyPermissionsUtils
import com.obreto.converter.kfive.view.CropView
import com.obreto.converter.kfive.view.PickerMediaContract
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_adjust.*

import org.jetbrains.anko.startActivity

/**
 * Implements CropView.Listener so the crop view can report span changes; the player, timer and
 * ffmpeg subscription are owned here and released in onDestroy.
 */
class AdjustActivity : AdActivity(),CropView.Listener {
    /**
     * One player is reused for every picked file; initMusic resets it before giving it a new data
     * source.
     */
    private val mMediaPlayer = MediaPlayer()
    private var mIsTrackingTouch = false //判断是否已经接触seekbar进度条

    private lateinit var mMediaModel:MediaModel
    /**
     * Guards the prepared callback so the UI set-up runs once per file; it is cleared before a
     * newly picked file is loaded.
     */
    private var mIsPrepared = false

    private var mAbDialog : BottomSheetDialog?= null //音频比特率
    private var mArDialog : BottomSheetDialog?= null // 采样率

    /**
     * Playback position saved in onPause and sought back to in onResume.
     */
    private var mMsec = 0
    private var mScheduled : ScheduledThreadPoolExecutor?= null
    /**
     * True only while the timer runs; stopSchedule does nothing while it is false, and the handler
     * drops ticks then.
     */
    private var mIsStartScheduled = false
    /**
     * Kept so onDestroy can dispose a running ffmpeg job.
     */
    private var mRxFFmpegSubscriber : RxFFmpegSubscriber?= null

    private val mHandler = object : Handler(Looper.getMainLooper()){
        override fun handleMessage(msg: Message) {
            // While the user drags the seekbar, skip updates so the ticks do not fight the thumb,
            // and skip ticks still queued once the timer is stopped.
            if (mIsTrackingTouch || !mIsStartScheduled) return
            // Seekbar progress is relative to the span start: with mStartTime 2000 and position
            // 3500, progress is 1500, matching a max of mEndTime - mStartTime.
            val  currentPosition = mMediaPlayer.currentPosition
            if (mMediaPlayer.isPlaying && currentPosition < mEndTime){
                tv_play.text = "播放：${MediaUtils.updateTime3(currentPosition)}"
                sb_music.progress = currentPosition - mStartTime
            }else{
                // Reached when playback has passed mEndTime or is no longer playing: rewind to the
                // span start, reset the icon and bar, and end the timer without creating a new
                // executor.
                if (mMediaPlayer.isPlaying) mMediaPlayer.pause()
                mMediaPlayer.seekTo(mStartTime)
                qib_play.setImageResource(R.mipmap.ic_play)
                tv_play.text = "播放：${MediaUtils.updateTime3(mStartTime)}"
                sb_music.progress = 0
                stopSchedule(true)
            }
        }
    }

    override fun getContentViewId()= R.layout.activity_adjust

    override fun init() {
        topBar.setTitle("参数调整")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }

        // The key matches the one written by show() in the companion object; without a model the
        // screen closes at once.
        val model = intent.getParcelableExtra<MediaModel>("Model")
        if (model == null){
            finish()
            return
        }
        mMediaModel = model

        initMusic()


        // Turns off the swipe-back gesture only when the content root's first child is a
        // SwipeBackLayout; otherwise nothing changes.
        val contentView = findViewById<View>(android.R.id.content) as? ViewGroup
        if (contentView?.getChildAt(0) is SwipeBackLayout) {
            (contentView.getChildAt(0) as SwipeBackLayout).setEnableSwipeBack(false)
        }

        // Queued on the view so refreshView runs later on the main thread, not inside init.
        crop_view.post {
            crop_view.refreshView()
        }

        // Only the first picked item is used; picking the same path again is ignored, otherwise
        // mIsPrepared is cleared so the prepared callback redoes the UI set-up for the new file.
        val launcher = registerForActivityResult(PickerMediaContract()) {
            if (it.isPicker){  //选好音乐后没有back
                val pickerModel = it.resultData[0]
                if (mMediaModel.path != pickerModel.path){
                    mMediaModel = pickerModel
                    mIsPrepared = false
                    initMusic()
                }
            }
        }

        ll_music.setOnClickListener {
            launcher.launch(PickerMediaParameter().audio())
        }

        showSecondPageAd_TwoBanner(bannerView,bottomLL)
    }

    /**
     * Resets the player, loads and prepares the current model, and on any failure shows a toast
     * and closes the screen. Each call also installs the click and seekbar listeners again.
     */
    private fun initMusic() {
        mMediaPlayer.reset()
        try {
            mMediaPlayer.setDataSource(mMediaModel.path)
            mMediaPlayer.isLooping = false
            // Registered before prepare() so the callback is in place when preparation completes.
            mMediaPlayer.setOnPreparedListener {
                if (!mIsPrepared) {  //重复prepared
                    val time = MediaUtils.updateTime3(mMediaPlayer.duration)
                    tv_crop.text = "已选：$time"
                    tv_play.text = "播放：00:00:00"
                    tv_all.text = "全部：$time"
                    tv_time1.text = "00:00:00"
                    tv_time2.text = time
                    // The bar first spans the whole file; onUpdateTime later narrows its max to
                    // the selected span.
                    sb_music.max = mMediaPlayer.duration
                    sb_music.progress = 0
                    crop_view.setListener(mMediaPlayer.duration,this)
                    // The selection starts as the whole file, also after another file is picked.
                    mStartTime = 0
                    mEndTime = mMediaPlayer.duration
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
        // Completion only resets the icon; position reset and timer stop are left to the handler.
        mMediaPlayer.setOnCompletionListener {
            qib_play.setImageResource(R.mipmap.ic_play)
        }
        tv_title.text = mMediaModel.name
        // Play starts the timer and pause stops it, so ticks run only while audio plays.
        qib_play.setOnClickListener {
            if (mMediaPlayer.isPlaying) {
                qib_play.setImageResource(R.mipmap.ic_play)
                mMediaPlayer.pause()
                stopSchedule(true)
            }
            else {
                qib_play.setImageResource(R.mipmap.ic_pause)
                mMediaPlayer.start()
                startSchedule()
            }
        }

        sb_music.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                tv_time1.text = MediaUtils.updateTime3(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                mIsTrackingTouch = true
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                mIsTrackingTouch = false
                // Converts the relative bar value back to a file position: start 2000 and bar 1500
                // seek to 3500.
                mMediaPlayer.seekTo(sb_music.progress + mStartTime)
            }
        })

        qtv_ar.setOnClickListener {
            showArDialog()
        }
        qtv_ab.setOnClickListener {
            showAbDialog()
        }
        qib_save.setOnClickListener {
            // A selection under 1000 ms is refused before any permission or ad step.
            if (mEndTime - mStartTime < 1000){
                showNormalTip(topBar, "裁剪时长最短1秒钟")
            }else{
                // With the permission granted only the ad is shown; the export itself starts in
                // adCloseCallBack.
                MyPermissionsUtils.requestPermissionsTurn(this,object : MyPermissionsUtils.HavePermissionListener{
                    override fun havePermission() {
                        showVideoAd()
                    }
                },Manifest.permission.MANAGE_EXTERNAL_STORAGE)
            }
        }
    }
    /**
     * Committed list indexes: 1 is "44100" in the sample rate list and 2 is "64 kbit/s" in the
     * bitrate list.
     */
    private var mArPosition = 1
    private var mAbPosition = 2
    /**
     * Builds the bitrate dialog once and reuses it. Tapping an item only moves the adapter's check
     * mark; confirm stores the index and copies the label into qtv_ab, which save() reads, while
     * cancel keeps the previous choice.
     */
    private fun showAbDialog() {
        if (mAbDialog == null) {
            mAbDialog = BottomSheetDialog(this, R.style.CustomDialog).apply {
                setContentView(R.layout.dialog_adjust)
                findViewById<TextView>(R.id.tv_title)!!.text = "音频比特率"
                val list = arrayListOf("16 kbit/s", "32 kbit/s","64 kbit/s","96 kbit/s","128 kbit/s","160 kbit/s","192 kbit/s","256 kbit/s")
                val adapter = AdjustAdapter(list)
                adapter.setOnItemClickListener { _, _, position -> adapter.updateCheckPosition(position)}
                findViewById<RecyclerView>(R.id.recycler_adjust)!!.layoutManager = LinearLayoutManager(this@AdjustActivity)
                findViewById<RecyclerView>(R.id.recycler_adjust)!!.adapter = adapter
                dismissWithAnimation = true
                findViewById<QMUIAlphaImageButton>(R.id.qib_cancel)!!.setOnClickListener {
                    if (isShowing) cancel()
                }
                findViewById<QMUIAlphaImageButton>(R.id.qib_sure)!!.setOnClickListener {
                    if (isShowing){
                        cancel()
                        mAbPosition = adapter.getBaseCheckPosition()
                        this@AdjustActivity.qtv_ab.text = adapter.getCheckData()
                    }
                }
            }
        }
        // After showing, the check is reset to the committed index, so a pick left unconfirmed
        // last time is discarded.
        if (!mAbDialog!!.isShowing){
            mAbDialog!!.show()
            (mAbDialog!!.findViewById<RecyclerView>(R.id.recycler_adjust)!!.adapter as AdjustAdapter).updateCheckPosition(mAbPosition)
        }
    }

    /**
     * Same pattern as showAbDialog; these labels go to ffmpeg unchanged as -ar, so entries must
     * stay plain Hz numbers.
     */
    private fun showArDialog() {
        if (mArDialog == null) {
            mArDialog = BottomSheetDialog(this,R.style.CustomDialog).apply {
                setContentView(R.layout.dialog_adjust)
                findViewById<TextView>(R.id.tv_title)!!.text = "音频采样率"
                val list = arrayListOf("48000", "44100","32000","24000","22050","16000","12000","8000")
                val adapter = AdjustAdapter(list)
                adapter.setOnItemClickListener { _, _, position -> adapter.updateCheckPosition(position)}
                findViewById<RecyclerView>(R.id.recycler_adjust)!!.layoutManager = LinearLayoutManager(this@AdjustActivity)
                findViewById<RecyclerView>(R.id.recycler_adjust)!!.adapter = adapter
                dismissWithAnimation = true
                findViewById<QMUIAlphaImageButton>(R.id.qib_cancel)!!.setOnClickListener {
                    if (isShowing) cancel()
                }
                findViewById<QMUIAlphaImageButton>(R.id.qib_sure)!!.setOnClickListener {
                    if (isShowing){
                        cancel()
                        mArPosition = adapter.getBaseCheckPosition()
                        this@AdjustActivity.qtv_ar.text = adapter.getCheckData()
                    }
                }
            }
        }
        if (!mArDialog!!.isShowing){
            mArDialog!!.show()
            (mArDialog!!.findViewById<RecyclerView>(R.id.recycler_adjust)!!.adapter as AdjustAdapter).updateCheckPosition(mArPosition)
        }
    }

    private fun startSchedule() {
        // The flag is set before calling stopSchedule(false). That call sees it true, clears it,
        // shuts down any old executor and creates a new one in its finally block. The flag is
        // set again after it, so the running timer is not stacked and stopSchedule(true) ends it.
        if (!mIsStartScheduled){  //重复start
            mIsStartScheduled = true
            stopSchedule(false)
            // stopSchedule clears the flag; the new executor is running from here on
            mIsStartScheduled = true
            // Fires immediately and then every 50 ms; each tick only posts a message, so all view
            // work runs on the main looper.
            mScheduled!!.scheduleAtFixedRate(object : Runnable {
                override fun run() {
                    mHandler.sendEmptyMessage(0)
                }
            }, 0, 50, TimeUnit.MILLISECONDS)
        }
    }
    /**
     * Shuts down the current executor. With needStop true it leaves mScheduled null; with false it
     * creates a fresh two-thread executor for startSchedule to use.
     */
    private fun stopSchedule(needStop: Boolean) {
        if (mIsStartScheduled) {  //关闭重复
            mIsStartScheduled = false
            try {
                if (mScheduled != null) {
                    mScheduled!!.shutdown()
                    mScheduled = null
                }
                if (needStop) {
                    // The finally block still runs after this return, but its needStop check keeps
                    // it from creating an executor.
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (!needStop) {
                    // Being in finally, this runs even if shutdown throws, so startSchedule's
                    // non-null access finds an executor.
                    mScheduled = ScheduledThreadPoolExecutor(2)
                }
            }
        }
    }

    private var mStartTime = 0
    private var mEndTime = 0
    /**
     * Called by the crop view. Playback seeks only when the start changes, so dragging just the
     * end leaves the position alone. A span of 2000 to 7300 sets the bar max to 5300 and shows
     * that length as the selection.
     */
    override fun onUpdateTime(startTime: Int, endTime: Int) {
        if (mStartTime != startTime){
            mStartTime = startTime
            mMediaPlayer.seekTo(mStartTime)
        }
        if (mEndTime != endTime){
            mEndTime = endTime
        }
        tv_time2.text = MediaUtils.updateTime3(mEndTime - mStartTime)
        tv_crop.text = "已选：${tv_time2.text}"
        tv_play.text = "播放：${MediaUtils.updateTime3(mStartTime)}"
        sb_music.max = mEndTime - mStartTime
    }


    /**
     * save() is posted to the top bar so it runs after this callback and the ad close have
     * finished.
     */
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        topBar.post{
            save()
        }
    }

    private fun save(){
        showLoadingC("调整中")
        // A random name in the app audio folder; the .mp3 extension tells ffmpeg which output
        // format to write.
        val savePath = "${App.getContext().getAudioPath()}/${FileUtils.getRandomFileName()}.mp3"
        val cmdlist = RxFFmpegCommandList()
        cmdlist.append("-i")
        cmdlist.append(mMediaModel.path)
        cmdlist.append("-ss")
        // In seconds with the milliseconds kept: mStartTime 2500 gives "-ss 2.5", and a span of
        // 5300 ms gives "-t 5.3".
        cmdlist.append((mStartTime/1000.0).toString())
        cmdlist.append("-t")
        cmdlist.append(((mEndTime - mStartTime)/1000.0).toString())
        cmdlist.append("-ar")
        cmdlist.append(qtv_ar.text.toString())
        cmdlist.append("-ab")
        // The dialog label in ffmpeg's kbit/s form, so "128 kbit/s" becomes "128k". Labels must
        // keep that exact suffix.
        cmdlist.append(qtv_ab.text.toString().replace(" kbit/s","k"))
        cmdlist.append(savePath)

        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            // On success the new file is passed to MediaUtils.refreshSystemMedia and the screen
            // closes; onError only hides the loader and shows a tip, so the user stays on this
            // screen.
            override fun onFinish() {
                hideLoading()
                MediaUtils.refreshSystemMedia(mContext,savePath)
                Toast.makeText(this@AdjustActivity,"已保存",Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Adjust-progress: $progress")
            }

            override fun onCancel() {
                println("Adjust-onCancel")
            }

            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }
        }
        // The command runs asynchronously and reports through the subscriber kept in
        // mRxFFmpegSubscriber.
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(cmdlist.build())
                .subscribe(mRxFFmpegSubscriber)
    }

    override fun onResume() {
        super.onResume()
        // On the first resume mMsec is 0, so this seeks to the file start.
        mMediaPlayer.seekTo(mMsec)
    }

    /**
     * The position is saved whether or not audio was playing, so onResume seeks back to where the
     * user left it.
     */
    override fun onPause() {
        mMsec = mMediaPlayer.currentPosition
        if (mMediaPlayer.isPlaying) {
            qib_play.setImageResource(R.mipmap.ic_play)
            mMediaPlayer.pause()
            stopSchedule(true)
        }
        super.onPause()
    }
    /**
     * The timer is stopped first, which clears mIsStartScheduled so ticks still queued return
     * early instead of reading the released player.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopSchedule(true)
        mRxFFmpegSubscriber?.dispose()
        mMediaPlayer.release()
    }

    companion object {
        /**
         * Does nothing when context is null; the model travels under the "Model" key that init
         * reads.
         */
        fun show(context: Context?,model : MediaModel){
            context?.startActivity<AdjustActivity>("Model" to model)
        }
    }
}
