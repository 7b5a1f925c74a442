/*
 * Mixes a music track, trimmed with a CutAudioView, into the audio of the inherited video and
 * exports the result through FFmpeg. refreshMusic loads a track into the single MediaPlayer. When
 * the player is prepared, it wires the slider listener, which updates mStartTime, mEndTime and the
 * labels, and seeks the player to each new start. doExport checks the selection and the one-second
 * minimum, then runs an FFmpeg command with the video as input 0 and the trimmed music as input 1.
 * The player lives as long as the activity and is released in onDestroy.
 */
package com.obreto.converter.kfive.activity

import android.content.Context
import android.media.MediaPlayer
import android.view.View
import android.widget.Toast

import com.obreto.converter.kfive.App
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.entity.AudioModel
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.MediaUtils
import com.obreto.converter.kfive.view.CutAudioView
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke

import kotlinx.android.synthetic.main.activity_fun_dub.*

import org.jetbrains.anko.startActivity

class DubActivity : BaseFunctionActivity() {

    private var mMusicPath: String = ""
    private var mStartTime: Int = 0
    private var mEndTime: Int = 0
    /**
     * Reset to false for each track, so the prepared callback sets up the listener and end time
     * only once per track.
     */
    private var mIsPrepared: Boolean = false
    /**
     * One player is reused across tracks through reset.
     */
    private val mMediaPlayer = MediaPlayer()

    override fun getContentViewId() = R.layout.activity_fun_dub

    override fun init() {
        super.init()
        topBar.setTitle("添加配音")

        showSecondPageAd_TwoBanner(bannerView, bannerView2)

        // Taps anywhere on the music row are forwarded to the add button.
        ll_music.setOnClickListener { qib_add_music.performClick() }

        // A model passed at launch is loaded at once.
        if (mModel != null) {
            refreshMusic(mModel!!)
        }
    }

    private fun refreshMusic(model: AudioModel) {
        mMusicPath = model.url
        mIsPrepared = false
        qib_add_music.visibility = View.GONE
        cl_music.visibility = View.VISIBLE
        tv_music.text = model.title
        cut_audio_view.post {
            cut_audio_view.refreshView()
        }
        // reset returns the player to the idle state, which setDataSource requires before a new
        // track can be loaded.
        mMediaPlayer.reset()
        try {
            mMediaPlayer.setDataSource(mMusicPath)
            mMediaPlayer.setOnPreparedListener {
                if (!mIsPrepared) {
                    tv_time1.text = "00:00"
                    tv_time2.text = MediaUtils.transformTime(it.duration)
                    cut_audio_view.setListener(it.duration, object : CutAudioView.Listener {
                        override fun onUpdateTime(startTime: Int, endTime: Int) {
                            if (mStartTime != startTime) {
                                mStartTime = startTime
                                // Moves playback to the new start so the preview follows the
                                // slider.
                                mMediaPlayer.seekTo(mStartTime)
                            }
                            if (mEndTime != endTime) {
                                mEndTime = endTime
                            }
                            tv_time1.text = MediaUtils.transformTime(startTime)
                            tv_time2.text = MediaUtils.transformTime(endTime)
                        }
                    })
                    // The selection starts out spanning the whole track.
                    mEndTime = it.duration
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
    }

    override fun doExport() {
        if (mMusicPath.isEmpty()) {
            showNormalTip(topBar, "未添加音乐，无需导出")
            return
        }

        // For example, a start of 2000 and an end of 2800 give 800 ms, which is rejected.
        if ((mEndTime - mStartTime) < 1000) {
            showNormalTip(topBar, "音乐裁剪时长最短1s")
            return
        }

        showProgressDialog("正在导出")

        val outPath = App.getContext().videoPath + "/VID_" + FileUtils.getRandomFileName() +
                mVideo.substring(mVideo.lastIndexOf("."))

        val commands = RxFFmpegCommandList()
        // Input 0 must stay the video: the filter reads its audio as [0:a] and the map takes its
        // first video stream as 0:v:0.
        commands.append("-i").append(mVideo)
        // -ss/-t placed before the second -i trim the music input, in seconds with the
        // milliseconds kept
        commands.append("-ss")
                .append((mStartTime / 1000.0).toString())
                .append("-t")
                .append(((mEndTime - mStartTime) / 1000.0).toString())
        commands.append("-i").append(mMusicPath)
        // mix the video's audio with the music and copy the video stream unchanged
        commands.append("-filter_complex")
                .append("[0:a][1:a]amix=inputs=2:duration=first[aout]")
                .append("-map").append("[aout]")
                .append("-c:v").append("copy")
                .append("-map").append("0:v:0")
        // The output keeps the video's file extension.
        commands.append(outPath)

        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(commands.build())
                .subscribe(getRxFFmpegSubscriber(outPath))
    }

    override fun doVideoFail(message: String?) {
        // A null or empty message falls back to the default text. The dialog can only be closed by
        // its button.
        QMUIDialog.MessageDialogBuilder(mContext)
                .setMessage(if (message.isNullOrEmpty())
                    "添加音乐失败，视频或音频有误或格式不支持！"
                else message)
                .setCanceledOnTouchOutside(false)
                .setCancelable(false)
                .addAction("确定") { dialog, _ -> dialog.dismiss() }
                .show()
    }

    override fun doVideoSuccess(savePath: String) {
        MediaUtils.refreshSystemMedia(mContext, savePath)
        Toast.makeText(this, "导出成功~", Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is freed only here, after super.onDestroy.
        mMediaPlayer.release()
    }

    companion object {
        fun show(context: Context?, path: String, model: AudioModel) {
            // A null context starts nothing. Otherwise the video path and the music model are
            // passed as extras.
            context?.let {
                it.startActivity<DubActivity>(paramsVideo to path, paramsModel to model)
            }
        }
    }
}
