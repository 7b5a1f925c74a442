/*
 * Offers six quality presets in a three-column grid and re-encodes the chosen video with FFmpeg at
 * a quality level set by the selected preset. init builds the grid adapter with the first preset
 * already selected. doExport reads that selection, writes the output to a randomly named mp4 under
 * the app's video path and runs the command through RxFFmpeg. doVideoSuccess and doVideoFail
 * handle the outcome.
 */
package com.obreto.converter.kfive.activity

import android.content.Context
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obreto.converter.kfive.App
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.adapter.BaseCheckPositionAdapter
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.MediaUtils
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke

import kotlinx.android.synthetic.main.activity_fun_compress.*

import org.jetbrains.anko.startActivity

class CompressActivity : BaseFunctionActivity() {

    private lateinit var mCompressAdapter: BaseCheckPositionAdapter<String, BaseViewHolder>

    companion object {
        fun show(context: Context?, media: String) {
            // A null context makes the call do nothing; otherwise the media path is passed to the
            // new activity under the paramsVideo key.
            context ?: return
            context.startActivity<CompressActivity>(paramsVideo to media)
        }
    }

    override fun getContentViewId(): Int = R.layout.activity_fun_compress

    override fun init() {
        super.init()
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("视频压缩")

        // 二个单Banner广告
        showSecondPageAd_TwoBanner(bannerView, bannerView2)

        // The labels run from highest to lowest quality, and their index is what doExport turns
        // into a CRF value, so their order matters.
        mCompressAdapter = object : BaseCheckPositionAdapter<String, BaseViewHolder>(R.layout.item_compress_vid, arrayListOf("超清+", "超清", "高清+", "高清", "标清", "流畅")) {
            init {
                // Preselecting position 0 means an export never runs without a valid selection.
                baseCheckPosition = 0
            }

            override fun convert(helper: BaseViewHolder, item: String) {
                val itemView = helper.getView<TextView>(R.id.tv_item)
                itemView.text = item
                // The item's position is looked up from its label, so the labels must stay
                // distinct or the wrong cell is highlighted.
                if (baseCheckPosition == getItemPosition(item)) {
                    itemView.setBackgroundResource(R.mipmap.ic_compress_sel)
                } else {
                    itemView.setBackgroundResource(R.mipmap.ic_compress_nor)
                }
            }

        }
        mCompressAdapter.setOnItemClickListener { _, _, position ->
            mCompressAdapter.updateCheckPosition(position)
        }
        recycler_compress.layoutManager = GridLayoutManager(mContext, 3)
        (recycler_compress.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recycler_compress.adapter = mCompressAdapter
    }

    override fun doExport() {
        showProgressDialog("正在导出")

        val filePath = App.getContext().videoPath +
                "/VID_" + FileUtils.getRandomFileName() + ".mp4"
        val commandList = RxFFmpegCommandList()
        commandList.append("-i").append(mVideo)
        commandList.append("-c:v").append("libx264")
        // CRF grows with the selected position: later entries mean lower quality
        commandList.append("-crf").append((30+mCompressAdapter.baseCheckPosition).toString())
        // Only the video stream is re-encoded; the audio is copied unchanged.
        commandList.append("-c:a").append("copy")
        commandList.append(filePath)
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(commandList.build())
                .subscribe(getRxFFmpegSubscriber(filePath))
    }

    override fun doVideoSuccess(savePath: String) {
        // Tells the media store about the new file so other apps can find it before this screen
        // closes.
        MediaUtils.refreshSystemMedia(mContext, savePath)
        Toast.makeText(this, "导出成功~", Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun doVideoFail(message: String?) {
        QMUIDialog.MessageDialogBuilder(mContext)
                .setMessage(if (message.isNullOrEmpty()) "压缩失败，视频有误或格式不支持！" else message)
                .setCanceledOnTouchOutside(false)
                .setCancelable(false)
                .addAction("确定") { dialog, _ -> dialog.dismiss() }
                .show()
    }
}
