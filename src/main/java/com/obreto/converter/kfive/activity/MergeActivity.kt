/*
 * Lets the user pick audio files, trim each one with a crop view, set a volume per clip and join
 * the clips into one MP3. Each pick becomes a MergeModel row in mMergeList, which stays
 * index-aligned with mMediaModelList and with the child views of ll_music_list; refreshView
 * rebuilds those rows, each with its own MediaPlayer. Saving runs from adCloseCallBack as a chain:
 * change trims one clip to a temp file, and its onFinish starts the next clip, until merge joins
 * the temp files and deletes them. mRxFFmpegSubscriber always holds the FFmpeg job started last,
 * so onDestroy can dispose it.
 */
package com.obreto.converter.kfive.activity

import android.Manifest
import android.graphics.Color
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Toast

import androidx.activity.result.ActivityResultCallback

import com.obreto.converter.kfive.App
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdActivity
import com.obreto.converter.kfive.entity.MediaModel
import com.obreto.converter.kfive.entity.MergeModel
import com.obreto.converter.kfive.entity.PickerMediaParameter
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.MediaUtils
import com.obreto.converter.kfive.util.MyPermissionsUtils
import com.obreto.converter.kfive.view.CropView1
import com.obreto.converter.kfive.view.PickerMediaContract
import com.qmuiteam.qmui.arch.SwipeBackLayout

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import kotlin.concurrent.thread

import kotlinx.android.synthetic.main.activity_merge.*
import kotlinx.android.synthetic.main.item_music.view.*

class MergeActivity : AdActivity() {

    // Each change and merge call overwrites this field, so onDestroy disposes only the latest job.
    private var mRxFFmpegSubscriber: RxFFmpegSubscriber? = null
    // The delete handler removes the same index from this list, mMergeList and ll_music_list, so
    // all three must stay in the same order.
    private val mMediaModelList = ArrayList<MediaModel>()
    private val mMergeList = ArrayList<MergeModel>()
    // Filled in clip order as each trim succeeds; merge joins the files in this order and then
    // deletes them.
    private val mTempPaths = ArrayList<String>()

    override fun getContentViewId(): Int {
        return R.layout.activity_merge
    }

    override fun init() {
        topBar.setTitle("音频合并")
        topBar.addLeftBackImageButton().setOnClickListener {
            finish()
        }
        // Swipe-back is switched off only when the content view's first child is a
        // SwipeBackLayout; with any other root nothing changes.
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)?.let {
                (it as SwipeBackLayout).setEnableSwipeBack(false)
            }
        }
        initEvent()


        showSecondPageAd_TwoBanner(bannerView, tou_bu_ad_container_view_page2)
    }

    private fun initEvent() {
        // registerForActivityResult must be called before the activity reaches STARTED, so this
        // registration has to stay on the init path and cannot move into a click handler.
        val pickerAudio = registerForActivityResult(PickerMediaContract(), ActivityResultCallback {
            // A new pick replaces the whole selection, so trim times and volumes set earlier are
            // lost, and the old rows' players are released.
            if (it.isPicker) {
                mMediaModelList.clear()
                mMediaModelList.addAll(it.resultData)
                mMergeList.forEach { model -> model.mediaPlayer?.release() }
                mMergeList.clear()
                for (mediaModel in mMediaModelList) {
                    mMergeList.add(MergeModel(mediaModel))
                }
                refreshView()
            }
        })
        ll_music.setOnClickListener {
            // Each pick allows at most two audio files and is given the current selection.
            pickerAudio.launch(
                    PickerMediaParameter()
                            .audio()
                            .max(2)
                            .pickerData(mMediaModelList)
            )
        }
        qib_save.setOnClickListener {
            var canClip = true
            for (mergeModel in mMergeList) {
                // Every clip must keep at least 1000 ms.
                if (mergeModel.endTime - mergeModel.startTime < 1000) {
                    canClip = false
                }
            }
            // canClip turns false if any clip is too short, for example a clip trimmed to
            // 2000–2500 ms. That shows the tip instead of asking for permission.
            if (canClip) {
                // The permission result only shows the video ad; the merge itself starts later,
                // from adCloseCallBack.
                MyPermissionsUtils.requestPermissionsTurn(this@MergeActivity, object : MyPermissionsUtils.HavePermissionListener {
                    override fun havePermission() {
                        showVideoAd()
                    }
                }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
            } else {
                showNormalTip(topBar, "裁剪时长最短1秒钟")
            }
        }
    }

    private fun refreshView() {
        // refreshView is called only from the pick callback, which has already released the
        // previous rows' players, so every row here gets a fresh MediaPlayer.
        ll_music_list.removeAllViews()
        mMergeList.forEachIndexed { index, mergeModel ->
            val view = LayoutInflater.from(this).inflate(R.layout.item_music, ll_music_list, false)
            // Odd-index rows, which are the second clip of a pair, get other slider images and a
            // different colour, so the two clips can be told apart.
            if (index % 2 == 1) {
                view.crop_view1.setCropMusicResource(R.mipmap.ic_crop_music2)
                view.crop_view1.setCropLeftResource(R.mipmap.ic_crop_slider_left2)
                view.crop_view1.setCropRightResource(R.mipmap.ic_crop_slider_right2)
                view.crop_view1.setViewColor(Color.parseColor("#FB476A"))
            }
            // The crop view's refresh is posted, so it runs in a later main-thread message after
            // the row has been inflated and added.
            view.crop_view1.post { view.crop_view1.refreshView() }
            view.tv_title1.text = mergeModel.mediaModel.name
            val mediaPlayer = MediaPlayer()
            try {
                mediaPlayer.setDataSource(mergeModel.mediaModel.path)
                mediaPlayer.isLooping = false//不循环播放
                mediaPlayer.setOnPreparedListener {
                    // isPrepared limits this setup to the first preparation of each MergeModel, so
                    // a later prepare of the same model keeps its trim range.
                    if (!mergeModel.isPrepared) {
                        //音频裁剪时间线
                        view.tv_time1.text = "00:00:00"
                        view.tv_time2.text = MediaUtils.updateTime3(mediaPlayer.duration)
                        //初始化音频裁剪view
                        view.crop_view1.setListener(mediaPlayer.duration, object : CropView1.Listener {
                            override fun onUpdateTime(startTime: Int, endTime: Int) {
                                // Playback jumps only when the start handle moves; moving the end
                                // handle just records endTime.
                                if (mergeModel.startTime != startTime) {
                                    mergeModel.startTime = startTime
                                    mergeModel.mediaPlayer?.seekTo(startTime)
                                }
                                if (mergeModel.endTime != endTime) {
                                    mergeModel.endTime = endTime
                                }
                                //更新音频裁剪时间线
                                view.tv_time1.text = MediaUtils.updateTime3(startTime)
                                view.tv_time2.text = MediaUtils.updateTime3(endTime)
                            }
                        })
                        // With no dragging, the whole file is kept: endTime is the full duration
                        // in ms.
                        mergeModel.endTime = mediaPlayer.duration
                        mergeModel.isPrepared = true
                    }
                }
                mediaPlayer.prepare()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, "音频有误或已被处理过！", Toast.LENGTH_SHORT).show()
                finish()
                return@forEachIndexed
            }
            mediaPlayer.setOnCompletionListener {
                view.qib_play1.setImageResource(R.mipmap.ic_play1)
            }
            // The player is stored only after prepare() succeeded, so rows whose file failed never
            // get one.
            mergeModel.mediaPlayer = mediaPlayer
            view.qib_delete1.setOnClickListener {
                if (mergeModel.mediaPlayer != null && mergeModel.mediaPlayer!!.isPlaying) {
                    mergeModel.mediaPlayer?.pause()
                }
                mergeModel.mediaPlayer?.release()
                // The index is looked up at click time, because earlier deletes shift the
                // positions of later rows.
                mMergeList.indexOf(mergeModel).also {
                    mMediaModelList.removeAt(it)
                    mMergeList.removeAt(it)
                    ll_music_list.removeViewAt(it)
                    // Merging needs two rows, so deleting one of two hides the save button.
                    if (ll_music_list.childCount < 2) {
                        qib_save.visibility = View.GONE
                    }
                }
            }
            view.qib_play1.setOnClickListener {
                // Only one clip plays at a time. Other playing clips are paused, and their icons
                // are reset through the row at the same index.
                mMergeList.forEachIndexed { otherIndex, other ->
                    if (other != mergeModel) {
                        if (other.mediaPlayer != null && other.mediaPlayer!!.isPlaying) {
                            other.mediaPlayer?.pause()
                            ll_music_list.getChildAt(otherIndex).qib_play1.setImageResource(R.mipmap.ic_play1)
                        }
                    }
                }
                if (mergeModel.mediaPlayer != null && mergeModel.mediaPlayer!!.isPlaying) {
                    mergeModel.mediaPlayer?.pause()
                    view.qib_play1.setImageResource(R.mipmap.ic_play1)
                } else {
                    mergeModel.mediaPlayer?.start()
                    view.qib_play1.setImageResource(R.mipmap.ic_pause1)
                }
            }
            view.sb_volume1.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Progress 80 becomes 0.8, which change later passes as volume=0.8. Only the
                    // saved file is affected, not preview playback.
                    mergeModel.volume = progress / 100f
                    view.tv_volume_p1.text = "${progress}%"
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            ll_music_list.addView(view)
        }
        // The save button is shown only with at least two rows.
        if (ll_music_list.childCount > 1) {
            qib_save.visibility = View.VISIBLE
        } else {
            qib_save.visibility = View.GONE
        }
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // Posting runs save in a later main-thread message instead of inside the ad's close
        // callback.
        topBar.post { save() }
    }

    private fun save() {
        showLoadingC("合并中")
        // Paths from an earlier save are dropped before the chain starts again at clip 0.
        mTempPaths.clear()
        change(0)
    }

    // With two clips, the calls run change(0), then temp0.mp3, then change(1), then temp1.mp3,
    // then merge(). Each FFmpeg job starts only in the previous job's onFinish, so jobs never
    // overlap.
    private fun change(position: Int) {
        // Names depend only on position, so each save overwrites the temp files of an earlier run
        // at the same index.
        val tempPath = "${App.getContext().cacheTempPath}/temp${position}.mp3"
        val mergeModel = mMergeList[position]
        val rxFFmpegCommandList = RxFFmpegCommandList().apply {
            append("-i")
            append(mergeModel.mediaModel.path)
            append("-ss")
            // FFmpeg gets seconds with their fraction, so 2500–7900 ms becomes -ss 2.5 -t 5.4.
            append((mergeModel.startTime / 1000.0).toString())
            append("-t")
            append(((mergeModel.endTime - mergeModel.startTime) / 1000.0).toString())
            append("-af")
            append("volume=${mergeModel.volume}")
            // One sample rate and channel layout for every clip, so the joined frames match.
            append("-ar")
            append("44100")
            append("-ac")
            append("2")
            // The .mp3 extension of the output path makes FFmpeg pick the MP3 muxer and encoder,
            // so the clip is re-encoded here with the volume filter applied.
            append(tempPath)
        }
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                // The path is recorded only after success, before moving on, so mTempPaths keeps
                // clip order.
                mTempPaths.add(tempPath)
                if (position + 1 >= mMergeList.size) {
                    merge()
                } else {
                    change(position + 1)
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Merge-change-progress: $progress")
            }

            override fun onCancel() {
                println("Merge-change-onCancel")
            }

            // An error ends the chain: no later clip is trimmed and merge is never called.
            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(rxFFmpegCommandList.build())
                .safeSubscribe(mRxFFmpegSubscriber)
    }

    private fun merge() {
        // The joined file goes to the app's audio folder under a random name.
        val outFilePath = "${App.getContext().audioPath}/${FileUtils.getRandomFileName()}.mp3"
        val rxFFmpegCommandList = RxFFmpegCommandList().apply {
            append("-i")
            val strPath = StringBuffer()
            // With two clips the input becomes "concat:.../temp0.mp3|.../temp1.mp3"; substring
            // drops the trailing pipe.
            strPath.append("concat:")
            for (tempPath in mTempPaths) {
                strPath.append(tempPath)
                strPath.append("|")
            }
            append(strPath.substring(0, strPath.length - 1))
            append("-acodec")
            // Stream copy joins the MP3 frames as they are, with no re-encoding, so every temp
            // file needs a compatible encoding; the trim step makes all of them 44.1 kHz stereo MP3.
            append("copy")
            append(outFilePath)
        }
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                // Temp files are deleted off the main thread. The UI updates and finish() then go
                // back through runOnUiThread.
                thread {
                    for (tempPath in mTempPaths) {
                        FileUtils.delFile(tempPath)
                    }
                    runOnUiThread {
                        hideLoading()
                        MediaUtils.refreshSystemMedia(mContext, outFilePath)
                        Toast.makeText(this@MergeActivity, "已保存", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Merge-progress: $progress")
            }

            override fun onCancel() {
                println("Merge-onCancel")
            }

            override fun onError(message: String?) {
                // Temp files are removed on failure too, so a failed join leaves none behind.
                thread {
                    for (tempPath in mTempPaths) {
                        FileUtils.delFile(tempPath)
                    }
                }
                hideLoading()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(rxFFmpegCommandList.build())
                .safeSubscribe(mRxFFmpegSubscriber)
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen pauses any playing clip and resets its row's icon, found by the same
        // index.
        mMergeList.forEachIndexed { index, mergeModel ->
            if (mergeModel.mediaPlayer != null && mergeModel.mediaPlayer!!.isPlaying) {
                mergeModel.mediaPlayer?.pause()
                ll_music_list.getChildAt(index).qib_play1.setImageResource(R.mipmap.ic_play1)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops the current FFmpeg job's callbacks, and every row's player is released.
        mRxFFmpegSubscriber?.dispose()
        mMergeList.forEach { it.mediaPlayer?.release() }
    }

}
