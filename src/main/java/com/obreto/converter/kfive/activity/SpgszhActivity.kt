/*
 * Batch-converts the chosen videos to the format picked in a popup list, writing each result under
 * the app's video folder. The videos arrive through the "paths" extra, and the picker can replace
 * them. Saving shows a video ad. Closing the ad requests the storage permission, resets
 * completedCount and calls change(). Each FFmpeg callback then advances completedCount and calls
 * change() again until every entry in list is done, so completedCount is the only cursor shared by
 * change() and the callbacks.
 */
package com.obreto.converter.kfive.activity

import android.Manifest
import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.PopupWindow
import android.widget.Toast

import com.coder.ffmpeg.call.CommonCallBack
import com.coder.ffmpeg.jni.FFmpegCommand
import com.coder.ffmpeg.utils.FFmpegUtils
import com.obreto.converter.kfive.App
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdActivity
import com.obreto.converter.kfive.entity.MediaModel
import com.obreto.converter.kfive.entity.PickerMediaParameter
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.MediaUtils
import com.obreto.converter.kfive.view.PickerMediaContract
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.skin.QMUISkinManager
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.popup.QMUIPopup
import com.qmuiteam.qmui.widget.popup.QMUIPopups

import kotlinx.android.synthetic.main.activity_spgszh.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.startActivity

/**
 * Shows the chosen videos, the format to convert them to and the saved paths, then runs their
 * FFmpeg conversions one at a time.
 */
class SpgszhActivity : AdActivity() {
    private var mNormalPopup: QMUIPopup? = null
    /**
     * Index of the next file to convert. It also counts the files already finished, whether they
     * succeeded or failed.
     */
    var completedCount = 0
    var list = ArrayList<MediaModel>()
    
    
    companion object {
        // Starts this screen with data under the "paths" key, which init reads back. Nothing
        // happens when context is null.
        fun show(context: Context?, data: List<MediaModel>) {
            context?.startActivity<SpgszhActivity>("paths" to data)
        }
    }

    /**
     * Popup positions index this array directly, so its order must match the adapter data built
     * from it in initListener.
     */
    val listItems = arrayOf(
        "MP4",
        "M4V",
        "MOV",
        "MKV",
        "MPEG",
        "AVI",
        "FLV"
    )
    var name = FileUtils.getRandomFileName()
    var nametype = "MP4"
    override fun init() {

        topBar.addLeftBackImageButton()
            .setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    finish()
                }
            })
        topBar.setTitle("视频转换")

        // Rebuilds the list from the extra that show() put under "paths".
        list = intent.getParcelableArrayListExtra<MediaModel>("paths") as ArrayList<MediaModel>
        
        initListener()

        qib_audionum.text = "已选择" + list.size + "个视频"
        showSecondPageAd_TwoBanner(bannerView, bannerView2)
    }

    private fun initListener() {
        // A picker result replaces the whole list rather than adding to it, and the count label is
        // refreshed to match.
        val pickerVideo =
            registerForActivityResult(PickerMediaContract()) { result ->
                if (result.isPicker) {

                    list = result.resultData
                    qib_audionum.text = "已选择" + list.size + "个视频"

                }
            }



        qib_audionum.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Opens the picker for videos only, allowing at most 9.
                pickerVideo.launch(PickerMediaParameter().video().max(9))
            }
        })

        qib_save.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //广告
                showVideoAd()


            }


        })
        qib_gs.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                
                mNormalPopup?.show(findViewById(R.id.qib_gs));
            }
        })

        val data: MutableList<String> = ArrayList()
        data.addAll(listItems)

        // The popup is built once. The chosen item's text goes into qib_gs, and change() later
        // uses that text as the file extension.
        mNormalPopup = QMUIPopups.listPopup(
            mActivity,
            QMUIDisplayHelper.dp2px(mActivity, 97),
            QMUIDisplayHelper.dp2px(mActivity, 300),
            ArrayAdapter(mActivity, R.layout.simple_list_item, data),
            AdapterView.OnItemClickListener { _, _, position, _ ->

                qib_gs.text = listItems[position]
                
                mNormalPopup?.dismiss();
            }
        )
            .animStyle(QMUIPopup.ANIM_GROW_FROM_CENTER)
            .preferredDirection(QMUIPopup.DIRECTION_TOP)
            .shadow(true)
            .offsetYIfTop(QMUIDisplayHelper.dp2px(mActivity, 15))
            .skinManager(QMUISkinManager.defaultInstance(mActivity))
            .onDismiss(object : PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    
                }
            })

            .show(findViewById(R.id.qib_gs));

    }


    override fun getContentViewId(): Int {
        return R.layout.activity_spgszh
    }
    
    /**
     * After the ad closes, the conversion batch starts, but only once the storage permission
     * callback reports a grant.
     */
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        topBar.post {
            XXPermissions.with(this)
                .permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                .request(object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
                        if (all) {
                            showLoading("转码中")
                            
                        }
                        // The count is reset so the batch starts again from the first entry of
                        // list.
                        completedCount = 0
                        change()


                    }

                    override fun onDenied(permissions: MutableList<String>?, never: Boolean) {

                    }
                })
        }
    }

    /**
     * Converts the single entry list[completedCount]; the batch advances one file per FFmpeg
     * completion, so the index must be in range for list when this runs.
     */
    fun change() {
        // For example, with videoPath ".../Video" and MKV selected, the output is
        // ".../Video/转换<random>.MKV". The random part keeps names from colliding.
        GlobalScope.launch {
            val targetPath =
                App.getContext().videoPath + "/转换" + FileUtils.getRandomFileName() + "." + qib_gs.text
            //设置转码参数
            FFmpegCommand.runCmd(
                FFmpegUtils.transformVideo(list[completedCount].path, targetPath),
                callback("视频转码完成", targetPath)
            )
            Log.d("FFmpegCmd", "index=" + completedCount)
            Log.d("Tag", "targetPath=" + targetPath)

        }


    }

    //设置回调函数
    private fun callback(msg: String, targetPath: String): CommonCallBack {
        // Each conversion gets its own callback, which holds that file's targetPath for logging
        // the save location and for copying it.
        return object : CommonCallBack() {
            override fun onProgress(progress: Int, pts: Long) {

            }

            override fun onStart() {
                Log.d("FFmpegCmd", "onStart")
            }

            override fun onComplete() {
                Log.d("FFmpegCmd", "onComplete")
                // Advancing the index here is what moves the batch on to the next file.
                completedCount++
                runOnUiThread {
                    // Each finished file adds one line to the save-path text, so a batch of three
                    // leaves three lines.
                    tv_savepath.append("保存地址：" + targetPath + "\n")

                    // Example with 3 files: the counts 1 and 2 each call change() again, and at 3
                    // the batch ends. At that point only this last file's path is passed to the
                    // media refresh.
                    if (completedCount == list.size) {
                        MediaUtils.refreshSystemMedia(mActivity, targetPath)
                        showToast("转换成功")
                        
                        hideLoading()
                        
                        // Tapping the path text copies the last converted file's path.
                        tv_savepath.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                if (!TextUtils.isEmpty(targetPath)) {
                                    App.getContext().copyText(targetPath)
                                    Toast.makeText(mActivity, "复制成功！", Toast.LENGTH_SHORT).show()
                                }

                            }
                        })

                    } else {
                        // Starts the next conversion with the updated index.
                        change()
                    }


                }


            }

            override fun onCancel() {
                Log.d("FFmpegCmd", "Cancel")
            }

            /**
             * Counts the failed file as done and goes on with the next one, as onComplete does;
             * the loading state is hidden once the last file is done.
             */
            override fun onError(errorCode: Int, errorMsg: String?) {
                runOnUiThread {

                    showToast("格式不支持或该视频已经是所转格式")
                    
                    completedCount++
                    if (completedCount < list.size) change() else hideLoading()

                }
                Log.d("FFmpegCmd", "onError")
            }
        }
    }

}
