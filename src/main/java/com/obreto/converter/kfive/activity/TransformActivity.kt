/*
 * Lets the user cut a range out of an audio file, preview it and convert it to another format and
 * sample rate with FFmpeg. init reads the MediaModel from the intent, and initMusic prepares the
 * MediaPlayer with the range set to the whole file. CropView then reports the chosen range through
 * onUpdateTime. While audio plays, a 50 ms timer posts ticks to a main-thread Handler, which moves
 * the seek bar relative to mStartTime and stops play at mEndTime. Saving runs checks, then a
 * permission request, then an ad, and only adCloseCallBack calls save, which builds and runs the
 * FFmpeg command.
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.obreto.converter.kfive.App
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdActivity
import com.obreto.converter.kfive.adapter.TransformTypeAdapter
import com.obreto.converter.kfive.entity.MediaModel
import com.obreto.converter.kfive.entity.PickerMediaResult
import com.obreto.converter.kfive.entity.TransformTypeModel
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.MediaUtils
import com.obreto.converter.kfive.util.MyPermissionsUtils
import com.obreto.converter.kfive.util.ThisUtils
import com.obreto.converter.kfive.view.CropView
import com.obreto.converter.kfive.view.PickerMediaContract
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.skin.QMUISkinManager
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.popup.QMUIPopup
import com.qmuiteam.qmui.widget.popup.QMUIPopups

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import java.util.Collections
import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_transform.*
import org.jetbrains.anko.internals.AnkoInternals

/**
 * 格式转换
 */
class TransformActivity : AdActivity(), CropView.Listener {
    /**
     * Source file; replaced from the picker result only when the picked path differs from the
     * current one.
     */
    lateinit var mMediaModel: MediaModel
    /**
     * Written both by the type grid and by the format popup, so the last choice wins; save reads
     * its type and cmd.
     */
    lateinit var mTransformType: TransformTypeModel
    private val mMediaPlayer = MediaPlayer()
    /**
     * Null until the first startSchedule; stopSchedule(false) puts a fresh executor here,
     * stopSchedule(true) leaves it null.
     */
    private var mScheduled: ScheduledThreadPoolExecutor? = null
    /**
     * True only while the tick timer runs; the handler drops ticks when it is false.
     */
    private var mIsStartScheduled: Boolean = false
    private var mIsTrackingTouch: Boolean = false
    /**
     * Makes the prepared-listener setup run once per loaded file; cleared when a new file is
     * picked.
     */
    private var mIsPrepared = false
    /**
     * Player position saved in onPause and restored in onResume; 0 before the first pause.
     */
    private var mMsec: Int = 0
    /**
     * Absolute player positions in ms for the cropped range; mEndTime starts at the full duration.
     */
    var mStartTime: Int = 0
    var mEndTime: Int = 0
    /**
     * Kept so onDestroy can dispose a conversion that is still running.
     */
    private var mRxFFmpegSubscriber: RxFFmpegSubscriber? = null

    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler(Looper.getMainLooper()) {
        // Runs on the main thread once per timer tick, so views can be touched here.
        override fun handleMessage(msg: Message) {
            // While the user drags the seek bar, ticks are ignored so they don't overwrite the
            // position being chosen; once the timer is stopped, a tick still queued does nothing.
            if (mIsTrackingTouch || !mIsStartScheduled) return
            val currentPosition: Int = mMediaPlayer.currentPosition
            // Playback past mEndTime, or to the end of the file, snaps the player back to mStartTime,
            // resets the bar and stops the timer, so play stays inside the cropped range.
            if (mMediaPlayer.isPlaying && currentPosition < mEndTime) {
                // The label shows the absolute position, while the bar below is offset: with
                // mStartTime 2000 and position 5000 the progress is 3000.
                tv_play.text = "播放：" + MediaUtils.updateTime3(currentPosition)
                sb_music.progress = (currentPosition - mStartTime)
            } else {
                if (mMediaPlayer.isPlaying) mMediaPlayer.pause()
                mMediaPlayer.seekTo(mStartTime)
                qib_play.setImageResource(R.mipmap.ic_play)
                tv_play.text = "播放：" + MediaUtils.updateTime3(mStartTime)
                sb_music.progress = (0)
                stopSchedule(true)
            }
        }
    }
    override fun getContentViewId(): Int = R.layout.activity_transform

    override fun init() {
        topBar.setTitle("格式转换")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }

        // The "Model" key must match the one used by show in the companion object.
        val parcelableExtra: MediaModel? = intent.getParcelableExtra("Model")
        if (parcelableExtra == null) {
            finish()
            return
        }
        mMediaModel = parcelableExtra
        qib_format.text = mMediaModel.mimeType
        initMusic()
        // Turns off the swipe-back gesture when the content root is a SwipeBackLayout.
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout)
            ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as SwipeBackLayout)
                .setEnableSwipeBack(false)
        // Posted so refreshView runs on a later main-thread pass, after init has returned and the
        // view has been laid out.
        crop_view.post { crop_view.refreshView() }

        val resultLauncher =
            registerForActivityResult(PickerMediaContract()) { result: PickerMediaResult ->
                if (result.isPicker) {
                    val model = result.resultData[0]
                    if (mMediaModel.path != model.path) {
                        mMediaModel = model
                        // Clearing the flag lets the prepared listener rebuild the labels, seek
                        // bar and range for the new file's duration.
                        mIsPrepared = false
                        initMusic()
                    }
                }
            }


        showSecondPageAd_TwoBanner(bannerView,mConvertView)

        // Both popups are built further down in init; the safe calls keep a click harmless if one
        // is still null.
        qib_format.setOnClickListener { mFormatPopup?.show(qib_format) }
        qib_low.setOnClickListener { mRatePopup?.show(qib_low) }

        val formatData: ArrayList<String> = ArrayList()
        Collections.addAll(formatData, *formatItems)
        val formatAdapter: ArrayAdapter<String> =
            ArrayAdapter<String>(mActivity, R.layout.simple_list_item, formatData)
        val onFormatItemClick = AdapterView.OnItemClickListener { parent, view, position, id ->
            qib_format.text = formatItems[position]
            // The popup position selects the type by index, so formatItems must stay in the same
            // order as ThisUtils.getTransformType().
            mTransformType = ThisUtils.getTransformType()[position]
            mFormatPopup?.dismiss()
        }

        // A list popup 97 dp wide and at most 300 dp tall, opening above the button with a 15 dp
        // offset.
        mFormatPopup = QMUIPopups.listPopup(
            mActivity,
            QMUIDisplayHelper.dp2px(mActivity, 97),
            QMUIDisplayHelper.dp2px(mActivity, 300),
            formatAdapter,
            onFormatItemClick
        )
            .animStyle(QMUIPopup.ANIM_GROW_FROM_CENTER)
            .preferredDirection(QMUIPopup.DIRECTION_TOP)
            .shadow(true)
            .offsetYIfTop(QMUIDisplayHelper.dp2px(mActivity, 15))
            .skinManager(QMUISkinManager.defaultInstance(mActivity))
            .onDismiss { }

        val rateData: ArrayList<String> = ArrayList()
        Collections.addAll(rateData, *rateItems)
        val rateAdapter = ArrayAdapter<String>(mActivity, R.layout.simple_list_item, rateData)
        val onRateItemClick = AdapterView.OnItemClickListener { parent, view, position, id ->
            qib_low.text = rateItems[position]
            mRatePopup?.dismiss()
        }

        mRatePopup = QMUIPopups.listPopup(
            mActivity,
            QMUIDisplayHelper.dp2px(mActivity, 97),
            QMUIDisplayHelper.dp2px(mActivity, 300),
            rateAdapter,
            onRateItemClick
        )
            .animStyle(QMUIPopup.ANIM_GROW_FROM_CENTER)
            .preferredDirection(QMUIPopup.DIRECTION_TOP)
            .shadow(true)
            .offsetYIfTop(QMUIDisplayHelper.dp2px(mActivity, 15))
            .skinManager(QMUISkinManager.defaultInstance(mActivity))
            .onDismiss { }

    }

    private fun initMusic() {
        // reset lets initMusic run again on the same player when another file is picked.
        mMediaPlayer.reset()
        try {
            mMediaPlayer.setDataSource(mMediaModel.path)
            mMediaPlayer.isLooping = false
            // Registered before prepare so it is in place when preparation completes.
            mMediaPlayer.setOnPreparedListener {
                if (!mIsPrepared) {
                    val time = MediaUtils.updateTime3(mMediaPlayer.duration)
                    tv_crop.text = "已选：" + time
                    tv_play.text = "播放：00:00:00"
                    tv_all.text = "全部：" + time
                    tv_time1.text = "00:00:00"
                    tv_time2.text = time
                    sb_music.max = (mMediaPlayer.duration)
                    sb_music.progress = (0)
                    crop_view.setListener(mMediaPlayer.duration, this)
                    // The range starts as the whole file, so with no crop the whole file is selected.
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
        // Only the icon is reset here; the next tick sees the player stopped and resets position,
        // bar and timer.
        mMediaPlayer.setOnCompletionListener { qib_play.setImageResource(R.mipmap.ic_play) }
        qib_play.setOnClickListener {
            if (mMediaPlayer.isPlaying) {
                qib_play.setImageResource(R.mipmap.ic_play)
                mMediaPlayer.pause()
                // Passing true leaves mScheduled null; startSchedule builds a new executor on the
                // next play.
                stopSchedule(true)

            } else {
                qib_play.setImageResource(R.mipmap.ic_pause)
                mMediaPlayer.start()
                startSchedule()
            }
        }
        sb_music.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // progress is an offset inside the cropped range, so this label shows time since
                // mStartTime.
                tv_time1.text = MediaUtils.updateTime3(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                mIsTrackingTouch = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                mIsTrackingTouch = false
                // Converts the bar offset back to an absolute position: start 2000 plus progress
                // 3000 seeks to 5000.
                mMediaPlayer.seekTo(mStartTime + sb_music.progress)
            }

        })

        // A new adapter is made on every initMusic, so picking a new file resets mTransformType to
        // the adapter's checked item.
        val typeAdapter = TransformTypeAdapter()
        mTransformType = typeAdapter.checkData
        typeAdapter.setOnItemClickListener { adapter, view, position ->
            if (typeAdapter.updateCheckPosition(position)) {
                mTransformType = typeAdapter.getItem(position)
            }
        }
        recycler_transform.layoutManager = GridLayoutManager(this, 3)
        (recycler_transform.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recycler_transform.adapter = typeAdapter
        qib_save.setOnClickListener {
            // 如果文件的后缀和选择的一样，则提示转换没必要
            val path = mMediaModel.path

            // Compared ignoring case, so "song.mp3" with type "MP3" counts as unchanged and
            // nothing is converted.
            if (path.endsWith(mTransformType.type, true)) {
                showNormalTip(topBar, "未改变格式，无需转换")
            } else if (mEndTime - mStartTime < 1000) {
                showNormalTip(topBar, "裁剪时长最短1秒钟")
            } else {
                MyPermissionsUtils.requestPermissionsTurn(this,
                    object : MyPermissionsUtils.HavePermissionListener {
                        override fun havePermission() {
                            // The conversion is not started here; save runs from adCloseCallBack
                            // once the ad closes.
                            showVideoAd()
                        }
                    },
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE
                )
            }
        }
    }

    private fun startSchedule() {
        if (!mIsStartScheduled) {
            // Setting the flag first gets stopSchedule past its guard so it builds a fresh
            // executor; without it mScheduled stays null on the first play and the !! below
            // throws.
            mIsStartScheduled = true
            stopSchedule(false)
            // stopSchedule clears the flag; the new executor is running from here on
            mIsStartScheduled = true
            // Ticks start at once and repeat every 50 ms; each only posts a message, and the views
            // are updated on the main thread.
            mScheduled!!.scheduleAtFixedRate(Runnable {
                mHandler.sendEmptyMessage(0)
            }, 0, 50, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Does nothing if the timer is not running; a tick already queued is then dropped by the
     * handler because the flag is false.
     */
    private fun stopSchedule(isDestroy: Boolean) {
        if (mIsStartScheduled) {
            mIsStartScheduled = false
            try {
                mScheduled?.run {
                    this.shutdown()
                    mScheduled = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs in finally, so with isDestroy false a new executor exists even if shutdown
                // threw.
                if (!isDestroy) mScheduled = ScheduledThreadPoolExecutor(2)
            }
        }
    }

    /**
     * Called by CropView with absolute ms bounds; with start 2000 and end 9000 the bar max becomes
     * 7000 and the selected length shows 7000 ms.
     */
    override fun onUpdateTime(startTime: Int, endTime: Int) {
        if (mStartTime != startTime) {
            mStartTime = startTime
            // Seeks only when the start moved, so dragging just the end handle leaves playback
            // where it is.
            mMediaPlayer.seekTo(startTime)
        }
        if (mEndTime != endTime) mEndTime = endTime
        tv_time2.text = MediaUtils.updateTime3(mEndTime - mStartTime)
        tv_crop.text = "已选：" + tv_time2.text
        tv_play.text = "播放：" + MediaUtils.updateTime3(mStartTime)
        sb_music.max = (mEndTime - mStartTime)
    }

    companion object {
        /**
         * Does nothing when context is null; the model travels under the "Model" key read in init.
         */
        fun show(context: Context?, model: MediaModel) {
            if (context != null)
                AnkoInternals.internalStartActivity(
                    context,
                    TransformActivity::class.java,
                    arrayOf("Model" to model)
                )
        }
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // Posted so save runs after the ad callback has returned, on a later main-thread pass.
        topBar.post { save() }
    }

    private fun save() {
        showLoadingC("转换中")
        val savePath =
            App.getContext().audioPath + '/' + FileUtils.getRandomFileName() + '.' + mTransformType.type.toLowerCase(
                Locale.CHINA
            )
        val command = RxFFmpegCommandList()
        // With -ss and -t after -i, ffmpeg applies them to the output: start 2500 and end 10000
        // give "-ss 2.5 -t 7.5".
        command.append("-i") // 源文件
            .append(mMediaModel.path) // 截取长度
            .append("-ss")
            .append((mStartTime / 1000.0).toString())
            .append("-t")
            .append(((mEndTime - mStartTime) / 1000.0).toString())
            // 采样率 in Hz from its label: "44.1K" gives 44100
            .append("-ar")
            .append((qib_low.text.toString().removeSuffix("K").toDouble() * 1000).toInt().toString())

        // Format-specific arguments are split on single spaces and appended token by token; a null
        // cmd adds nothing.
        mTransformType.cmd?.split(" ")?.forEach {
            command.append(it)
        }
        // 输出文件
        command.append(savePath)

        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            // Success rescans the new file into the system media library, then closes the screen.
            override fun onFinish() {
                println("Transform-onFinish")
                hideLoading()
                MediaUtils.refreshSystemMedia(mContext, savePath)
                Toast.makeText(this@TransformActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Transform-progress: $progress")
            }

            override fun onCancel() {
                println("Transform-onCancel")
            }

            // On failure the screen stays open so the user can change settings and try again.
            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(command.build()).subscribe(mRxFFmpegSubscriber!!)
    }

    override fun onResume() {
        super.onResume()
        // Returns the player to the position saved in onPause, or to 0 on the first resume.
        mMediaPlayer.seekTo(mMsec)
    }

    override fun onPause() {
        // The position is saved whether playing or paused; onResume seeks back to it.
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
        // The timer is stopped before release so no further tick reaches the released player.
        stopSchedule(true)
        mRxFFmpegSubscriber?.dispose()
        mMediaPlayer.release()
    }

    private var mFormatPopup: QMUIPopup? = null
    private var mRatePopup: QMUIPopup? = null
    /**
     * Index order must match ThisUtils.getTransformType(), since the popup picks the type by
     * position.
     */
    val formatItems: Array<String> = arrayOf("MP3", "WAV", "PCM", "AAC")
    /**
     * Each label is parsed in save by dropping "K" and multiplying by 1000, so "8K" becomes 8000
     * Hz.
     */
    val rateItems: Array<String> = arrayOf("8K", "16K", "44.1K", "96K")
}
