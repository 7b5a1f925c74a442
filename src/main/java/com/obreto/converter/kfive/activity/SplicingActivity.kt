/*
 * Lets the user collect up to five videos, shows each as a strip of thumbnail frames in
 * ll_splicing, plays them one after another, and exports them joined into one MP4 through FFmpeg.
 * The first entry is mVideo, added without a remove button; later ones come from
 * PickerMediaContract. mVideos and the strips in ll_splicing are kept in step, and mPlayIndex
 * marks both the playing entry and the highlighted strip. Export scales every input to the size of
 * the first video the player reports.
 */
package com.obreto.converter.kfive.activity

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaExtractor
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.obreto.converter.kfive.App
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.entity.MediaModel
import com.obreto.converter.kfive.entity.PickerMediaParameter
import com.obreto.converter.kfive.entity.PickerMediaResult
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.MediaUtils
import com.obreto.converter.kfive.util.VideoUtils
import com.obreto.converter.kfive.view.PickerMediaContract
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.layout.QMUILinearLayout
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import kotlinx.android.synthetic.main.activity_fun_splicing.*
import org.jetbrains.anko.startActivity

class SplicingActivity : BaseFunctionActivity() {
    /**
     * Given in dp here and turned into pixels once in init, so these hold pixels only after that
     * call.
     */
    var mItemFrameWidth = 24
    var mItemFrameHeight = 42
    private var mVideoWidth = 0
    private var mVideoHeight = 0
    /**
     * Index into mVideos of the playing video; its strip sits at child mPlayIndex*2 of
     * ll_splicing.
     */
    private var mPlayIndex = 0
    /**
     * Also dp until init converts it to pixels.
     */
    private var mRemoveBtnSize = 22

    override fun init() {
        super.init()
        topBar.setTitle("视频合并")

        showSecondPageAd_TwoBanner(bannerView, bannerView2)
        mItemFrameWidth = QMUIDisplayHelper.dp2px(mContext, mItemFrameWidth)
        mItemFrameHeight = QMUIDisplayHelper.dp2px(mContext, mItemFrameHeight)
        mRemoveBtnSize = QMUIDisplayHelper.dp2px(mContext, mRemoveBtnSize)
        // The starting video goes in first, with no remove button and a highlighted border, so it
        // holds index 0 and is the one playing at mPlayIndex 0.
        addVideo(false)
        //选择媒体文件
        val pickerVideo = registerForActivityResult(PickerMediaContract()) { result: PickerMediaResult ->
            if (result.isPicker) {
                // Only the first picked item is used.
                val media: MediaModel = result.resultData[0]
                addVideo(true, media.path)
            }
        }
        qib_add_video.setOnClickListener {
            // Caps the list at five videos, the starting one included.
            if (mVideos.size == 5) {
                showNormalTip(topBar, "最多5个视频")
            } else pickerVideo.launch(PickerMediaParameter().video())
        }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_fun_splicing
    }

    /**
     * Only the first call skips the button, so children run frame0, btn1, frame1, btn2, frame2 and
     * so on: frame k is at child 2k, and child index/2 maps back to its mVideos position, e.g. a
     * frame at child 4 gives 2.
     */
    private fun addVideo(showRemove: Boolean = true, video: String = mVideo) {
        val itemFrame = QMUILinearLayout(mContext).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mItemFrameHeight)
            setRadius(QMUIDisplayHelper.dp2px(mContext, 5))
            orientation = LinearLayout.HORIZONTAL
            setOnClickListener {
                // Read at click time, so the position stays right after earlier entries are
                // removed.
                val playIndex = ll_splicing.indexOfChild(this)/2
                if (playIndex!=mPlayIndex) {
                    playPosition(playIndex)
                }
            }
        }
        // The strip is placed in the layout at once and fills in as thumbnails arrive; each is
        // added on the UI thread because the callback may come from elsewhere.
        VideoUtils.getCoverData(video, 8, object : VideoUtils.LoadCoverBack{
            override fun loadItemFrame(bitmap: Bitmap) {
                runOnUiThread {
                    itemFrame.addView(ImageView(mContext).apply {
                        layoutParams = ViewGroup.LayoutParams(mItemFrameWidth, mItemFrameHeight)
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setImageBitmap(bitmap)
                    })
                }
            }
            override fun loadOver() {
                // Scrolls to the end after a 200 ms delay so the newest strip comes into view.
                hsl_splicing.postDelayed({ hsl_splicing.fullScroll(View.FOCUS_RIGHT) }, 200)
            }
        })
        if (showRemove) {
            val btnRemove = QMUIAlphaImageButton(mContext).apply {
                layoutParams = LinearLayout.LayoutParams(mRemoveBtnSize, mRemoveBtnSize)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                setImageResource(R.mipmap.ic_video_remove)
                setOnClickListener {
                    // The index is taken before removal; if the removed video is playing, playback
                    // falls back to the first video, and if it lies before the playing one, the
                    // playing index moves down with it.
                    val playIndex = ll_splicing.indexOfChild(itemFrame)/2
                    if (mPlayIndex==playIndex) {
                        playPosition(0)
                    } else if (playIndex<mPlayIndex) {
                        mPlayIndex--
                    }
                    // Views go first, then the path at the same index, keeping frame k at child 2k
                    // for the entries that remain; frame 0 has no button, so it can never be
                    // removed here.
                    ll_splicing.removeView(this)
                    ll_splicing.removeView(itemFrame)
                    mVideos.removeAt(playIndex)
                }
            }
            ll_splicing.addView(btnRemove)
        } else {
            // The starting strip is highlighted because it is the first one played.
            itemFrame.setBorderColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
            itemFrame.setBorderWidth(QMUIDisplayHelper.dp2px(mContext, 1))
        }
        ll_splicing.addView(itemFrame)
        mVideos.add(video)
    }

    override fun loadVideoSize() {
        // Only the first size reported is kept; later videos do not change it.
        if (mVideoWidth==0 || mVideoHeight==0) {
            mVideoWidth = video_player.videoWidth
            mVideoHeight = video_player.videoHeight
        }
    }

    override fun playCompleted() {
        val videoIndex = mPlayIndex + 1
        // Wraps to the start after the last video: with 3 videos and mPlayIndex 2, index 3 is out
        // of range, so playback goes back to 0.
        playPosition(if (videoIndex>=mVideos.size) 0 else videoIndex)
    }

    private fun playPosition(position: Int) {
        // Frames sit at even child positions, so only those are cleared before the new one is
        // highlighted.
        for (i in 0 until ll_splicing.childCount) {
            if (i%2==0) {
                val itemFrame = ll_splicing.getChildAt(i)
                if (itemFrame is QMUILinearLayout) {
                    itemFrame.setBorderColor(Color.TRANSPARENT)
                    itemFrame.setBorderWidth(0)
                }
            }
        }
        mPlayIndex = position
        video_player.setUpResetStart(mVideos[mPlayIndex])

        val itemFrame = ll_splicing.getChildAt(mPlayIndex * 2)
        if (itemFrame is QMUILinearLayout) {
            itemFrame.setBorderColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
            itemFrame.setBorderWidth(QMUIDisplayHelper.dp2px(mContext, 1))
        }
    }

    override fun doExport() {
        // With only the starting video there is nothing to join.
        if (mVideos.size==1) {
            showNormalTip(topBar, "未拼接视频，无需导出");
            return
        }
        showProgressDialog("正在导出")
        val savePath = App.getContext().videoPath + "/VID_" + FileUtils.getRandomFileName() + ".mp4"
        val commandList = RxFFmpegCommandList()
        val command = StringBuilder()
        for ((i, v) in mVideos.withIndex()) {
            commandList.append("-i").append(v)
            // For two videos the graph becomes
            // [0:v]scale=W:H,setdar=W/H[outv0];[1:v]scale=W:H,setdar=W/H[outv1];[outv0][outv1]concat=n=2:v=1:a=0[outv],
            // W and H being the stored size.
            command.append("[$i:v]scale=$mVideoWidth:$mVideoHeight,")
            command.append("setdar=$mVideoWidth/$mVideoHeight[outv$i];")
        }
        for (i in 0 until mVideos.size) {
            command.append("[outv");command.append(i.toString());command.append("]")
        }
        command.append("concat=n=");command.append(mVideos.size.toString())
        command.append(":v=1:a=0[outv]")
        // Audio is joined only when every input has an audio track; otherwise the output gets
        // video alone.
        val haveAudioTrack = isHaveAudioTrack()
        if (haveAudioTrack) {
            command.append(";")
            for (i in mVideos.indices) {
                command.append("[");command.append(i.toString());command.append(":a]")
            }
            command.append("concat=n=");command.append(mVideos.size.toString())
            command.append(":v=0:a=1[outa]")
        }
        commandList.append("-filter_complex");commandList.append(command.toString())
        commandList.append("-map").append("[outv]")
        if (haveAudioTrack) {
            commandList.append("-map").append("[outa]")
        }
        commandList.append("-preset").append("superfast")
        commandList.append(savePath)
        // Prints each argument to standard output.
        for (content in commandList.build()) {
            println(content)
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(commandList.build()).subscribe(getRxFFmpegSubscriber(savePath))
    }

    /**
     * Returns false as soon as one input has no audio track (selectAudioTrack gives -1). A file
     * that throws while being read is logged and skipped, so it does not count against the result.
     * The extractor is released on each path.
     */
    private fun isHaveAudioTrack(): Boolean {
        for (video in mVideos) {
            val dataSource = MediaExtractor()
            try {
                dataSource.setDataSource(video)
                val audioExtractorTrack: Int = VideoUtils.selectAudioTrack(dataSource)
                if (audioExtractorTrack==-1) {
                    dataSource.release()
                    return false
                }
                dataSource.release()
            } catch (e: Exception) {
                e.printStackTrace()
                dataSource.release()
            }
        }
        return true
    }

    override fun isLoop(): Boolean {
        return false
    }

    override fun doVideoFail(message: String?) {
        // Falls back to a default failure text when the message is null or empty; the dialog can
        // only be closed with its button.
        QMUIDialog.MessageDialogBuilder(mContext)
                .setMessage(if(message==null||message.isEmpty()) "拼接失败，视频有误或格式不支持！" else message)
                .setCanceledOnTouchOutside(false)
                .setCancelable(false)
                .addAction("确定") { dialog: QMUIDialog, _: Int ->
                    dialog.dismiss()
                }.show()
    }

    override fun doVideoSuccess(savePath: String) {
        MediaUtils.refreshSystemMedia(mContext, savePath)
        Toast.makeText(this@SplicingActivity, "导出成功~", Toast.LENGTH_SHORT).show()
        finish()
    }

    companion object {
        fun show(context: Context?, media: String) {
            // Does nothing when context is null; the path is passed under the paramsVideo key.
            context?.startActivity<SplicingActivity>(paramsVideo to media)
        }
    }
}
