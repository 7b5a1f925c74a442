/*
 * Lets the user pick a start and end point on a CutVideoView and exports that span of the
 * inherited video through FFmpeg. loadTotalTime reads the player's duration, starts the selection
 * as the whole video and registers a listener that keeps mStartTime and mEndTime and the two time
 * labels in step with the slider, all in milliseconds. doExport checks that selection, builds the
 * FFmpeg command and subscribes the subscriber from getRxFFmpegSubscriber. Results come back
 * through doVideoSuccess or doVideoFail.
 */
package com.obreto.converter.kfive.activity

import android.content.Context
import android.widget.Toast

import com.obreto.converter.kfive.App
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.MediaUtils
import com.obreto.converter.kfive.view.CutVideoView
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke

import kotlinx.android.synthetic.main.activity_fun_cut.*

import org.jetbrains.anko.startActivity

class CutActivity : BaseFunctionActivity() {

    private var mTotalTime: Int = 0
    private var mStartTime: Int = 0
    private var mEndTime: Int = 0

    override fun getContentViewId() = R.layout.activity_fun_cut

    override fun init() {
        super.init()
        topBar.setTitle("视频裁剪")

        showSecondPageAd_TwoBanner(bannerView, bannerView2)

        // post defers refreshView to the UI thread's queue, so it runs once the view is attached.
        cut_video_view.post {
            cut_video_view.refreshView(mVideo)
        }
    }

    override fun loadTotalTime() {
        // Times are kept in milliseconds, as the division by 1000 in doExport shows.
        mTotalTime = video_player.duration.toInt()
        mStartTime = 0
        mEndTime = mTotalTime

        cut_video_view.setListener(mTotalTime, object : CutVideoView.Listener {
            override fun onUpdateTime(startTime: Int, endTime: Int) {
                if (mStartTime != startTime) {
                    mStartTime = startTime
                }
                if (mEndTime != endTime) {
                    mEndTime = endTime
                }
                tv_time1.text = MediaUtils.transformTime(startTime)
                tv_time2.text = MediaUtils.transformTime(endTime)
            }
        })
    }

    override fun doExport() {
        // Both still zero means loadTotalTime never gave a usable duration.
        if (mStartTime == 0 && mEndTime == 0) {
            showNormalTip(topBar, "视频加载失败")
            return
        }
        // An untouched full-length selection has nothing to trim.
        if (mStartTime == 0 && mEndTime == mTotalTime) {
            showNormalTip(topBar, "未裁剪，无需导出")
            return
        }

        showProgressDialog("正在导出")

        val outPath = App.getContext().videoPath + "/VID_" + FileUtils.getRandomFileName() +
                mVideo.substring(mVideo.lastIndexOf("."))

        val commands = RxFFmpegCommandList()
        commands.append("-i").append(mVideo)
        // With -ss after -i, FFmpeg seeks in the output. For example, a start of 1500 and an end
        // of 4000 give "-ss 1.5 -t 2.5".
        commands.append("-ss")
                .append((mStartTime / 1000f).toString())
                .append("-t")
                .append(((mEndTime - mStartTime) / 1000f).toString())
        commands.append(outPath)

        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(commands.build())
                .subscribe(getRxFFmpegSubscriber(outPath))
    }

    /**
     * A null or empty message falls back to the default text. The dialog can only be closed by its
     * button.
     */
    override fun doVideoFail(message: String?) {
        QMUIDialog.MessageDialogBuilder(mContext)
                .setMessage(if (message.isNullOrEmpty())
                    "裁剪失败，视频有误或格式不支持！" else message)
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

    companion object {
        /**
         * A null context starts nothing.
         */
        fun show(context: Context?, media: String) {
            context?.let {
                it.startActivity<CutActivity>(paramsVideo to media)
            }
        }
    }
}
