/*
 * Previews an audio file passed in as a MediaModel extra, lets the user pick a gain factor on a
 * stepped seek bar, and saves a volume-changed copy through FFmpeg. init reads the extra and calls
 * initView only when it is present; initView prepares the MediaPlayer synchronously and wires the
 * play button and both seek bars. While playback runs, mHandler polls the player every 50 ms to
 * move the position bar. The fields msec and isScrollSeekBar keep the position consistent across
 * the handler, bar dragging and pause/resume. Saving runs the FFmpeg command on GlobalScope, and
 * its callback switches to the UI thread to report the result and refresh or delete the output
 * file.
 */
package com.obreto.converter.kfive.activity

import android.content.Context
import android.content.res.AssetManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.widget.SeekBar
import android.widget.Toast

import com.coder.ffmpeg.call.CommonCallBack
import com.coder.ffmpeg.jni.FFmpegCommand
import com.coder.ffmpeg.utils.FFmpegUtils
import com.obreto.converter.kfive.App
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdActivity
import com.obreto.converter.kfive.entity.MediaModel
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.MediaUtils
import com.obreto.converter.kfive.util.ThisUtils
import com.obreto.converter.kfive.util.ToastUtils

import kotlinx.android.synthetic.main.activity_volume.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.internals.AnkoInternals

class VolumeActivity : AdActivity() {

    /**
     * The handler, the play button, the position bar and onPause/onResume all read and write this
     * value in milliseconds, so playback restarts where it last stopped.
     */
    var msec = 0 //记录进度条数值
    /**
     * Set while the user drags the position bar, so the polling handler does not pull the thumb
     * back under the finger.
     */
    var isScrollSeekBar = false
    private var assetMgr: AssetManager? = null //资产管理对象
    private var audioMgr: AudioManager? = null //音频管理器

    private var maxVolume = 50 //最大音量
    private var curVolume = 20 //当前音量
    private var stepVolume = 0 //每次调整的音量幅度

    private lateinit var mediaModel: MediaModel

    val mMediaPlayer = MediaPlayer()
    private var name:String = FileUtils.getRandomFileName()

    private var targetPath: String = App.getContext().getAudioPath()

    /**
     * 0.1-4.0
     */
    private var reduce:Float = 1f
    /**
     * Each message reads the current position and reposts itself after 50 ms. The loop ends as
     * soon as the player is not playing, so start must be called again every time playback
     * resumes.
     */
    private val mHandler = object : Handler(Looper.getMainLooper()) {

        fun start() {
            sendEmptyMessage(0)
        }

        private val runnable = Runnable { start() }
        override fun handleMessage(msg: Message) {
            if (mMediaPlayer.isPlaying) {
                msec = mMediaPlayer.currentPosition
                if (!isScrollSeekBar)
                    seek_bar_audio.progress = msec
                postDelayed(runnable, 50)
            } else {
                return
            }
        }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_volume
    }

    override fun init() {
        topBar.setTitle("音量放大")
        topBar.addLeftBackImageButton().setOnClickListener {
            finish()
        }
        topBar.addRightTextButton("保存",R.id.top_bar_right_text).setOnClickListener {
            changeVolume()
        }
        // The key matches the one the companion's show method uses to put the model.
        val model = intent.getParcelableExtra<MediaModel>("mediaModel")
        if (model != null) {
            mediaModel = model
            initView()
            showSecondPageAd_TwoBanner(bannerView,bannerView2);
        } else {
            Toast.makeText(this, "音频文件有误！", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    fun changeVolume() {
        val s = App.getContext().getAudioPath() + "/audio_volume_" + FileUtils.getRandomFileName()+FileUtils.getSuffix(mediaModel.name)
        // The command runs off the main thread, which is why every callback method wraps its UI
        // work in runOnUiThread.
        GlobalScope.launch {
            FFmpegCommand.runCmd(FFmpegUtils.changeVolume(mediaModel.path,reduce,s),callback("音频音量修改",s))
        }
    }

    private fun initView() {
        audioMgr = getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        maxVolume = audioMgr?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)!!
        // Integer division; for example, a stream maximum of 15 gives a step of 2.
        stepVolume = (maxVolume / 6)
        try {
            mMediaPlayer.setDataSource(mediaModel.path)
            mMediaPlayer.isLooping = false
            // The listener is set before the synchronous prepare() so it fires during that call.
            // Setting the bar's max to the duration makes the bar's progress units milliseconds.
            mMediaPlayer.setOnPreparedListener {
                tv_end_time.text = ThisUtils.updateTime(mMediaPlayer.duration)
                seek_bar_audio.max = mMediaPlayer.duration
            }
            mMediaPlayer.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "音频有误或已被处理过！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // Rewinding to 0 makes the next press play from the start. The polling loop has already
        // stopped because isPlaying is false.
        mMediaPlayer.setOnCompletionListener {
            ib_play.setImageResource(R.mipmap.ic_play)
            msec = 0
            seek_bar_audio.progress = msec
            mMediaPlayer.seekTo(msec)
        }
        ib_play.setOnClickListener {
            if (mMediaPlayer.isPlaying) {
                msec = mMediaPlayer.currentPosition
                ib_play.setImageResource(R.mipmap.ic_play)
                mMediaPlayer.pause()
            } else {
                // Seeking to the stored position first applies any drag the user made while
                // playback was paused.
                mMediaPlayer.seekTo(msec)
                ib_play.setImageResource(R.mipmap.ic_pause)
                mMediaPlayer.start()
                mHandler.start()
            }
        }


        seek_bar_s.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The chosen gain is applied to the preview at once and shown with an "x" suffix;
                // for example, step 6 gives 2.0 and shows "2.0x".
                updateReduce(progress)
                mMediaPlayer.setVolume(reduce,reduce)
                num.setText(reduce.toString()+"x")
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })

        seek_bar_audio.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                tv_start_time.text = ThisUtils.updateTime(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isScrollSeekBar = true
            }

            // The seek happens only when the drag ends, not on every progress change, and msec
            // stores the new position for the next play.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isScrollSeekBar = false
                msec = seek_bar_audio.progress
                mMediaPlayer.seekTo(msec)
            }

        })
    }

    private fun adjustVolume() {
        audioMgr?.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, AudioManager.FLAG_PLAY_SOUND)
    }

    override fun onResume() {
        super.onResume()
        // Restores the position saved in onPause.
        mMediaPlayer.seekTo(msec)
    }

    override fun onPause() {
        // The position is saved before pausing and the icon is reset, because the polling loop
        // stops once playback stops.
        msec = mMediaPlayer.currentPosition
        ib_play.setImageResource(R.mipmap.ic_play)
        if (mMediaPlayer.isPlaying) {
            mMediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The polling posts stop before the player they read is released.
        mHandler.removeCallbacksAndMessages(null)
        mMediaPlayer.release()
    }


    /**
     * 操作回调
     * @return CommonCallBack
     */
    private fun callback(msg: String,targetPath:String):CommonCallBack{
        // targetPath here is the parameter, not the field; it names the output file that is
        // indexed on success or deleted on cancel or error.
        return object : CommonCallBack(){
            override fun onStart() {
                runOnUiThread {
                    showLoading("修改中")
                }
            }
            override fun onProgress(progress: Int, pts: Long) {

            }
            override fun onCancel() {
                runOnUiThread {
                    hideLoading()
                    ToastUtils.show("用户取消")
                    FileUtils.delFile(targetPath)
                }
            }

            override fun onComplete() {
                runOnUiThread {
                    hideLoading()
                    ToastUtils.show("音量放大完成")
                    MediaUtils.refreshSystemMedia(mActivity,targetPath)
                }
            }
            /**
             * Logging happens on the callback's own thread; only the UI cleanup moves to the main
             * thread.
             */
            override fun onError(errorCode: Int, errorMsg: String?) {
                errorMsg?.let {
                    Log.d("FFmpegCmd", errorMsg)
                }
                runOnUiThread {
                    hideLoading()
                    MediaUtils.deleteAudio(mActivity, targetPath)
                    ToastUtils.show("修改失败")
                }
            }
        }
    }

    /**
     * Maps the eleven steps 0 to 10 to gain factors, with step 4 leaving the level unchanged at
     * 1.0; for example, step 7 gives 2.5. Steps outside that range keep the previous value.
     */
    fun updateReduce(step: Int) {
        when (step) {
            0 -> {
                reduce = 0.1f
            }
            1 -> {
                reduce = 0.2f
            }
            2 -> {
                reduce = 0.5f
            }
            3 -> {
                reduce = 0.75f
            }
            4 -> {
                reduce = 1f
            }
            5 -> {
                reduce = 1.5f
            }
            6 -> {
                reduce = 2f
            }
            7 -> {
                reduce = 2.5f
            }
            8 -> {
                reduce = 3f
            }
            9 -> {
                reduce = 3.5f
            }
            10 -> {
                reduce = 4f
            }
            else -> {

            }
        }
    }

    companion object{
        private val paramsType: String = "paramsType"

        /**
         * 传递参数
         */
        private val mediaModel: String = "mediaModel"

        /**
         * Does nothing for a null context; otherwise it starts this screen with the model under
         * the key that init reads.
         */
        @JvmStatic
        fun show(context: Context?, model: MediaModel) {
            if (context != null) {
                AnkoInternals.internalStartActivity(context, VolumeActivity::class.java, arrayOf(Pair(mediaModel, model)))
            }
        }
    }
}
