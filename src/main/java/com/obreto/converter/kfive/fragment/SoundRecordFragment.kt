/*
 * Records microphone audio to a WAV file through IdealRecorder and shows elapsed time. The user
 * can then delete the take, keep it, or confirm it, which refreshes it in the system media store
 * and posts two EventBus events. Alongside this it browses the ImageModel list with left and right
 * buttons. Most buttons only store a code in clickPos and call showVideoAd; the work runs later in
 * fragmentAdClose, which dispatches on that code. The recorder's status callbacks set startRecord,
 * which drives the once-a-second timer, and recordSuccess, which the cancel and close branches and
 * sure() read.
 */
package com.obreto.converter.kfive.fragment

import android.Manifest
import android.media.AudioFormat
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import android.widget.ScrollView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.obreto.converter.kfive.App
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdFragment
import com.obreto.converter.kfive.entity.ImageModel
import com.obreto.converter.kfive.entity.MessageEvent
import com.obreto.converter.kfive.entity.UpdateDataEvent
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.MediaUtils
import com.obreto.converter.kfive.util.MyPermissionsUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.util.QMUIDirection
import com.qmuiteam.qmui.util.QMUIViewHelper
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

import java.io.IOException

import org.greenrobot.eventbus.EventBus

import tech.oom.idealrecorder.IdealRecorder
import tech.oom.idealrecorder.StatusListener

class SoundRecordFragment : AdFragment() {
    internal lateinit var idealRecorder: IdealRecorder
    internal var mediaPlayer: MediaPlayer? = null
    private lateinit var recordConfig: IdealRecorder.RecordConfig
    private var recordSuccess = 0
    internal var savePath: String? = null
    internal var startRecord = false
    private var startTime: Long = 0
    internal var clickPos = -1
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Ticks on the main looper at whole seconds of uptime: for now = 12345 the next run is at
     * 13000. The chain goes on only while startRecord is true; once it is false the tick reposts
     * nothing, so the chain ends.
     */
    private val runnable: Runnable = object : Runnable {
        override fun run() {
            val now: Long = SystemClock.uptimeMillis()
            val next = now + (1000 - now % 1000)
            if (startRecord) {
                handler.postAtTime(this, next)
                // The first tick after onStartRecording fixes the start; onStartRecording and the
                // else branch clear it so the next recording counts from zero again.
                if (startTime == 0L) {
                    startTime = now
                }
                // Example: ms = 3725000 gives totalSeconds 3725, so hour 1, minute 2, second 5,
                // shown as "01:02:05".
                val ms: Long = now - startTime
                val totalSeconds = ms / 1000
                val hour = totalSeconds / 60 / 60
                val minute = totalSeconds / 60 % 60
                val second = totalSeconds % 60
                // The view is gone once the user has left the screen; the ticks go on unseen.
                view?.findViewById<TextView>(R.id.tv_sound_record_duration2)?.text = String.format("%02d:%02d:%02d", hour, minute, second)
            } else {
                startTime = 0
            }
        }
    }
    internal var havePermission = true

    // 素材
    private var models: List<ImageModel> = ImageModel.getData()

    override fun initKotlinWidget() {
        idealRecorder = IdealRecorder.getInstance()
        // Microphone input at 22050 Hz, mono, 16-bit PCM; record() applies this config to each
        // take.
        recordConfig = IdealRecorder.RecordConfig(MediaRecorder.AudioSource.MIC, 22050, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // This button and the four after it do nothing at once. Each stores its action code (1, 2,
        // 3, 5, 6) and calls showVideoAd, and fragmentAdClose reads the code.
        requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_sound_record).setOnClickListener(View.OnClickListener {
            clickPos = 1
            showVideoAd()

        })
        requireView().findViewById<QMUIAlphaImageButton>(R.id.tv_cancel).setOnClickListener(View.OnClickListener {
            clickPos = 2
            showVideoAd()
        })

        requireView().findViewById<QMUIAlphaImageButton>(R.id.tv_sure).setOnClickListener(View.OnClickListener {
            clickPos = 3
            showVideoAd()
        })
        requireView().findViewById<QMUIAlphaImageButton>(R.id.close).setOnClickListener(View.OnClickListener {
            clickPos = 5
            showVideoAd()
        })
        requireView().findViewById<QMUIAlphaImageButton>(R.id.save).setOnClickListener(View.OnClickListener {
            clickPos = 6
            showVideoAd()
        })

        // Left and right keep i within 0 until models.size - 1; at either end they show an error
        // tip and leave i unchanged.
        requireView().findViewById<QMUIAlphaImageButton>(R.id.left).setOnClickListener(View.OnClickListener {
            if (i > 0) {
                i -= 1
                initView(i)
            }else{
                showErrorTip(requireView().findViewById(R.id.topBar), "已经是第一条")
            }
        })
        requireView().findViewById<QMUIAlphaImageButton>(R.id.right).setOnClickListener(View.OnClickListener {
            if (i < models.size - 1) {
                i += 1
                initView(i)
            }else{
                showErrorTip(requireView().findViewById(R.id.topBar), "已经是最后一条")
            }
        })
        // The first item shown is index 5, so models must hold at least six entries, or the list
        // lookup throws.
        initView(i)
    }
     /**
      * Index of the ImageModel on screen; the arrows change it and the record branch reuses it.
      */
     var  i = 5
    /**
     * The parameter shadows the field of the same name. Both title views and both details views
     * are filled from the same model.
     */
    internal fun initView(i: Int) {
        Glide.with(mContext).load(models[i].img).into((requireView().findViewById(R.id.img) as QMUIRadiusImageView2))
        (requireView().findViewById(R.id.title) as TextView).text = models[i].title
        (requireView().findViewById(R.id.details) as TextView).text = models[i].title2
        (requireView().findViewById(R.id.tv_title) as TextView).text = models[i].title
        (requireView().findViewById(R.id.tv_details) as TextView).text = models[i].title2
    }

     override fun fragmentAdClose() {

        // Posting to the top bar defers the action to that view's message queue. clickPos is reset
        // to -1 at the end so a later call with no click does nothing.
        requireView().findViewById<QMUITopBarLayout>(R.id.topBar).post {
            if (clickPos != -1) {
                when (clickPos) {
                    // Runs only once the storage and audio permissions are granted. It slides the
                    // panel up from the bottom, scrolls to the end, refreshes the item and starts
                    // a new take.
                    1 -> // 录音
                        MyPermissionsUtils.requestPermissionsTurn(requireActivity(), object :
                            MyPermissionsUtils.HavePermissionListener {
                            override fun havePermission() {
                                slideIn2(requireView().findViewById(R.id.cl))
                                (requireView().findViewById(R.id.scrollView) as ScrollView).fullScroll(ScrollView.FOCUS_DOWN);
                                initView(i)
                                havePermission = true
                                record()
                            }
                        }, Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
                    2 -> // 取消
                        // 删除文件
                        if (!TextUtils.isEmpty(savePath)) {
                            MediaUtils.deleteAudio(mContext, savePath)
                            FileUtils.delFile(savePath)
                            // The deleted take can no longer be confirmed.
                            recordSuccess = 0
                        }
                    3 -> // 确认操作
                        sure()
                    4 -> if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                        mediaPlayer!!.pause()
                    } else {
                        if (!TextUtils.isEmpty(savePath)) {
                            playAudio(savePath!!)
                        }
                    }
                    // While recording, closing only stops the recorder and the save callbacks
                    // decide the result. Returning from the lambda here skips the reset below, so
                    // clickPos keeps 5.
                    5 -> {

                        slideOut(requireView().findViewById(R.id.cl))
                        if (startRecord) {
                            idealRecorder.stop()
                            return@post
                        } else {
                            // 删除文件
                            if (!TextUtils.isEmpty(savePath)) {
                                MediaUtils.deleteAudio(mContext, savePath)
                                FileUtils.delFile(savePath)
                                recordSuccess = 0
                            }
                        }

                    }
                    // Keeps the file: it only stops a running take. Like close, returning early
                    // skips the reset below.
                    6 -> {
                        slideOut(requireView().findViewById(R.id.cl))
                        if (startRecord) {
                            idealRecorder.stop()
                            return@post
                        }
                    }

                    else -> {}

                }
            }
            clickPos = -1
        }
    }

    /**
     * Refuses with a dialog when havePermission is false. Otherwise each call picks a new random
     * file name under the app's audio path, so earlier takes are not overwritten.
     */
    internal fun record() {
        if (!havePermission) {
            QMUIDialog.MessageDialogBuilder(mContext)
                .setMessage("您未授予相关权限，录音无法使用！")
                .addAction("确定") { dialog, index ->
                    dialog.dismiss()
                }
                .show()
            return
        }

        val path = App.getContext().audioPath
        savePath = path + "/record_" + FileUtils.getRandomFileName() + ".wav"
        // The new take has no result yet, whatever the last one had.
        recordSuccess = 0
        idealRecorder.setRecordFilePath(savePath)
        // Uses the largest Int value as the record-time limit and sets the volume callback
        // interval to 200.
        idealRecorder.setRecordConfig(recordConfig).setMaxRecordTime(Int.MAX_VALUE.toLong()).setVolumeInterval(200)
        idealRecorder.setStatusListener(object : StatusListener {
            override fun onStartRecording() {
                startRecord = true
                // A tick still pending from the last take is dropped, so one chain counts from zero.
                handler.removeCallbacks(runnable)
                startTime = 0
                handler.post(runnable)
            }

            // Clearing the flag lets the next timer tick clear startTime and end its chain.
            override fun onStopRecording() {
                startRecord = false
            }

            override fun onFileSaveFailed(error: String) {
                // recordSuccess is 0 before the take's result (or once it is deleted), 1 after a
                // failed save and 2 after a successful one; sure() checks these values.
                recordSuccess = 1
                // The partial file is removed from the media store and from disk, but savePath
                // still names it.
                MediaUtils.deleteAudio(mContext, savePath)
                FileUtils.delFile(savePath)
                Toast.makeText(mContext, "录音保存失败！", Toast.LENGTH_SHORT).show()
            }

            override fun onFileSaveSuccess(fileUri: String) {
                recordSuccess = 2
            }

            override fun onRecordData(data: ShortArray, length: Int) {
            }
        })
        idealRecorder.start()
    }

    /**
     * Any earlier player is stopped and released first, so at most one MediaPlayer exists.
     * prepare() runs synchronously, then playback starts from the beginning. An IOException is
     * only printed, and mediaPlayer then holds an unstarted player.
     */
    internal fun playAudio(url: String) {
        stopAudio()

        mediaPlayer = MediaPlayer()
        mediaPlayer!!.setOnCompletionListener {
        }

        try {
            mediaPlayer!!.reset()
            mediaPlayer!!.setDataSource(url)
            mediaPlayer!!.prepare()
            mediaPlayer!!.seekTo(0)
            mediaPlayer!!.start()
            Toast.makeText(mActivity, "正在播放", Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * 停止播放
     */
    private fun stopAudio() {
        // After release the player can't be reused, so the field is cleared; playAudio builds a
        // new one each time.
        if (mediaPlayer != null) {
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
            mediaPlayer = null
        }
    }

    /**
     * Playback ends whenever the fragment stops, so no player outlives the visible screen.
     */
    override fun onStop() {
        super.onStop()
        stopAudio()
    }

    /**
     * Only a successful save (recordSuccess 2) gets past the two checks.
     */
    internal fun sure() {

        // Confirming needs a saved file: 0 means no result yet (or the take was deleted), 1 means
        // the save failed.
        if (recordSuccess == 0) {
            QMUIDialog.MessageDialogBuilder(mContext)
                .setMessage("录音未开始或结束！")
                .addAction("确定") { dialog, index ->
                    dialog.dismiss()
                }
                .show()
            return
        } else if (recordSuccess == 1) {
            QMUIDialog.MessageDialogBuilder(mContext)
                .setMessage("录音保存失败，无法进行确认操作！")
                .addAction("确定") { dialog, index ->
                    dialog.dismiss()
                }
                .show()
            return
        }
        // Makes the saved file known to the media store before telling subscribers through
        // EventBus that a recording was made and the data changed.
        MediaUtils.refreshSystemMedia(mContext, savePath)
        Toast.makeText(mContext, "录音已保存！", Toast.LENGTH_SHORT).show()

        EventBus.getDefault().post(MessageEvent.soundRecordTurnEvent())
        EventBus.getDefault().post(UpdateDataEvent())


    }

    /**
     * Slides in from right to left over 2000 ms, making the target visible when the animation
     * ends.
     */
    private fun slideIn(target: View) {
        QMUIViewHelper.slideIn(target, 2000, object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                target.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        }, true, QMUIDirection.RIGHT_TO_LEFT)
    }
   /**
    * Same as slideIn but bottom to top over 1000 ms; the record branch uses it to show the
    * recording panel.
    */
   internal fun slideIn2(target: View) {
        QMUIViewHelper.slideIn(target, 1000, object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                target.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        }, true, QMUIDirection.BOTTOM_TO_TOP)
    }
    /**
     * Slides the target out top to bottom over 200 ms; its end callback does nothing.
     */
    internal fun slideOut(target: View) {
        QMUIViewHelper.slideOut(target, 200, object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {

            }

            override fun onAnimationRepeat(animation: Animation) {}
        }, true, QMUIDirection.TOP_TO_BOTTOM)
    }

    override fun getLayoutId() = R.layout.activity_sound_record

}
