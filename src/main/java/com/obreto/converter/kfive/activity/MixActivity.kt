/*
 * Lets the user pick up to five audio files, trim each with a crop slider, set its volume, preview
 * one track at a time, and mix them into one mp3 with FFmpeg. Each pick fills mMediaModelList and
 * a parallel mMergeList of MergeModel, kept index-aligned with the rows in ll_music_list, and
 * refreshView builds one row and one MediaPlayer per track. Saving checks every trim, asks for
 * storage permission and calls showVideoAd; the mix itself only starts from adCloseCallBack.
 * There, change trims each track in turn to a cache file, and mix then combines those files,
 * deletes them and closes the screen.
 */
package com.obreto.converter.kfive.activity

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.Color
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.SeekBar
import android.widget.Toast
import kotlin.concurrent.thread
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
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import kotlinx.android.synthetic.main.activity_mix.*
import kotlinx.android.synthetic.main.item_music1.view.*

class MixActivity : AdActivity() {
    // Holds only the subscriber of the FFmpeg step now running; each step replaces it, so
    // onDestroy can dispose just the latest.
    private var mRxFFmpegSubscriber: RxFFmpegSubscriber? = null

    // Same order as mMergeList and the rows of ll_music_list; a delete removes the same index from
    // all three.
    internal val mMediaModelList = ArrayList<MediaModel>()
    internal val mMergeList = ArrayList<MergeModel>()
    // Filled in order by change and used by mix as its inputs, so its order matches the tracks.
    private val mTempPaths = ArrayList<String>()

    override fun init() {
        topBar.setTitle("混音")
        topBar.addLeftBackImageButton().setOnClickListener {
            finish()
        }
        // Turns off swipe-to-go-back only when the content root is a SwipeBackLayout; any other
        // root is left alone.
        if ((findViewById<View>(Window.ID_ANDROID_CONTENT) as ViewGroup?)?.getChildAt(0) is SwipeBackLayout) {
            (findViewById<View>(Window.ID_ANDROID_CONTENT) as ViewGroup?)?.getChildAt(0)?.let {
                (it as SwipeBackLayout).setEnableSwipeBack(false)
            }
        }
        initEvent()

        showSecondPageAd_TwoBanner(bannerView,adBanner)
    }

    private fun initEvent() {
        // Activity result contracts must be registered before the activity is started, so this
        // happens once during setup rather than inside the click listener.
        val pickerAudio =
            registerForActivityResult(PickerMediaContract()) { result ->
                if (result.isPicker) {
                    // A new pick replaces the whole selection; each MergeModel is built fresh, so
                    // its trim range and volume start over, and the old rows' players are released.
                    mMediaModelList.clear()
                    mMediaModelList.addAll(result.resultData)
                    mMergeList.forEach { it.mediaPlayer?.release() }
                    mMergeList.clear()
                    mMediaModelList.forEach {
                        mMergeList.add(MergeModel(it))
                    }
                    refreshView()
                }
            }
        ll_music.setOnClickListener {
            // Caps the pick at five files and hands the picker the current selection.
            pickerAudio.launch(PickerMediaParameter().audio().max(5).pickerData(mMediaModelList))
        }
        // 混音保存
        qib_save.setOnClickListener {
            var isOk = true
            for (model in mMergeList) {
                // Times are in milliseconds, so a track trimmed to 500..1200 (700 ms) blocks the
                // whole save, even if the other tracks are long enough.
                if (model.endTime - model.startTime < 1000) {
                    isOk = false
                }
            }
            if (isOk) {
                // The ad, and so the mix, can start only from the havePermission callback.
                MyPermissionsUtils.requestPermissionsTurn(this,object :MyPermissionsUtils.HavePermissionListener{
                    override fun havePermission() {
                        showVideoAd()
                    }

                }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
            } else {
                showNormalTip(topBar,"裁剪时长最短1秒钟")
            }
        }
    }


    @SuppressLint("SetTextI18n")
    private fun refreshView() {
        // Rows are rebuilt from scratch each time, and each row gets a new MediaPlayer; a file the
        // player can't read closes the screen with a tip.
        ll_music_list.removeAllViews()
        mMergeList.forEachIndexed { index, model ->
            val view = LayoutInflater.from(this).inflate(R.layout.item_music1, ll_music_list, false)
            // Odd rows (index 1, 3) get the second set of slider images and a different color, so
            // neighbouring tracks look different.
            if (index % 2 == 1) {
                view.crop_view1.setCropMusicResource(R.mipmap.ic_crop_music2)
                view.crop_view1.setCropLeftResource(R.mipmap.ic_crop_slider_left2)
                view.crop_view1.setCropRightResource(R.mipmap.ic_crop_slider_right2)
                view.crop_view1.setViewColor(Color.parseColor("#FB476A"))
            }
            // Deferred with post so the crop view refreshes after it has been attached and
            // measured.
            view.crop_view1.post {
                view.crop_view1.refreshView()
            }

            view.tv_title1.text = model.mediaModel.name
            // Every rebuild makes a new player for the row; the model keeps it so other rows,
            // onPause and onDestroy can reach it.
            val player = MediaPlayer()
            try {
                player.setDataSource(model.mediaModel.path)
                player.isLooping = false
                player.setOnPreparedListener {
                    // isPrepared limits the slider wiring, and the reset of endTime to the full
                    // length, to the first prepare of this model.
                    if (!model.isPrepared) {
                        view.tv_time1.text = "00:00:00"
                        view.tv_time2.text = MediaUtils.updateTime3(it.duration)
                        view.crop_view1.setListener(
                            it.duration,
                            object : CropView1.Listener {
                                override fun onUpdateTime(startTime: Int, endTime: Int) {
                                    // Seeking only when the start moves keeps the preview starting
                                    // at the new trim point without jumping on every end-handle
                                    // drag.
                                    if (model.startTime != startTime) {
                                        model.startTime = startTime
                                        model.mediaPlayer?.seekTo(model.startTime)
                                    }
                                    if (model.endTime != endTime) {
                                        model.endTime = endTime
                                    }
                                    view.tv_time1.text = MediaUtils.updateTime3(startTime)
                                    view.tv_time2.text = MediaUtils.updateTime3(endTime)
                                }
                            })
                        // An untouched slider keeps the track's whole length as its end, e.g. a
                        // 7800 ms file ends at 7800.
                        model.endTime = it.duration
                        model.isPrepared = true
                    }
                }
                // prepare blocks until the file can be read; a failure goes to the catch.
                player.prepare()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, "音频有误或已被处理过！", Toast.LENGTH_SHORT).show()
                finish()
                // This return only skips the rest of this row; the loop goes on with the other
                // tracks while the activity finishes.
                return@forEachIndexed
            }
            player.setOnCompletionListener {
                view.qib_play1.setImageResource(R.mipmap.ic_play1)
            }
            model.mediaPlayer = player
            // 删除混音
            view.qib_delete1.setOnClickListener {
                if (model.mediaPlayer != null) {
                    if (model.mediaPlayer!!.isPlaying) {
                        model.mediaPlayer!!.pause()
                    }
                }
                model.mediaPlayer?.release()
                // The index is looked up at click time because earlier deletes shift positions:
                // after deleting row 0 of three, the former row 2 is at index 1.
                val position = mMergeList.indexOf(model)
                mMediaModelList.removeAt(position)
                mMergeList.removeAt(position)
                ll_music_list.removeViewAt(position)
                // A mix needs at least two tracks, so save is hidden once fewer remain.
                if (ll_music_list.childCount < 2) {
                    ll_mix_save.visibility = View.GONE
                    qib_save.visibility = View.GONE
                }
                // The row now first may still show its divider, so all dividers are set again.
                refreshLine()
            }
            // 播放混音
            view.qib_play1.setOnClickListener {
                // Pauses any other playing track and resets its icon, so only one preview plays;
                // the row view is found by the list index, which relies on the lists staying
                // aligned.
                mMergeList.forEachIndexed { index, other ->
                    if (other != model) {
                        if (other.mediaPlayer != null) {
                            if (other.mediaPlayer!!.isPlaying) {
                                other.mediaPlayer?.pause()
                                ll_music_list.getChildAt(index)
                                    .findViewById<QMUIAlphaImageButton>(R.id.qib_play1)
                                    .setImageResource(R.mipmap.ic_play1)
                            }
                        }
                    }
                }
                // Toggles this track: pause if it is playing, otherwise start from the current
                // position.
                if (model.mediaPlayer != null && model.mediaPlayer!!.isPlaying) {
                    model.mediaPlayer?.pause()
                    view.qib_play1.setImageResource(R.mipmap.ic_play1)
                } else {
                    model.mediaPlayer?.start()
                    view.qib_play1.setImageResource(R.mipmap.ic_pause1)
                }

            }
            view.sb_volume1.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Maps progress to a linear factor, e.g. 80 gives 0.8, which change passes to
                    // FFmpeg's volume filter.
                    model.volume = progress / 100f
                    view.tv_volume_p1.text = "$progress%"
                }

            })
            // Every row but the first shows a divider above it.
            view.v_line.visibility = if (index > 0) View.VISIBLE else View.GONE
            ll_music_list.addView(view)
        }
        // Save shows only when two or more rows were built.
        if (ll_music_list.childCount >= 2) {
            ll_mix_save.visibility = View.VISIBLE
            qib_save.visibility = View.VISIBLE
        } else {
            ll_mix_save.visibility = View.GONE
            qib_save.visibility = View.GONE
        }
    }

    // Sets the dividers again from the rows' current positions after a delete.
    internal fun refreshLine() {
        for (i in 0 until ll_music_list.childCount) {
            ll_music_list.getChildAt(i).v_line.visibility = if (i > 0) View.VISIBLE else View.GONE
        }
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // Posted to topBar so save runs on the UI thread after the ad callback has returned.
        topBar.post { save() }
    }

    private fun save() {
        // The loading view stays until mix finishes or a step reports an error.
        showLoadingC("混合中")
        mTempPaths.clear()
        // Starts the chain at the first track; save is only reachable with at least two rows.
        change(0)
    }

    private fun change(position: Int) {
        // Named by position, e.g. temp0.mp3, temp1.mp3, in the app's cache temp folder.
        val tempPath = App.getContext().getCacheTempPath() + "/temp" + position + ".mp3"
        mTempPaths.add(tempPath)
        val modelTemp = mMergeList[position]
        // Builds -i input -ss start -t duration -af volume output. Placing -ss after -i makes
        // FFmpeg seek by decoding, which is exact for audio.
        val commands = RxFFmpegCommandList()
        commands.append("-i")
        commands.append(modelTemp.mediaModel.path)
        commands.append("-ss") //开始时间
        // Seconds with their fraction, e.g. startTime 2500 ms gives "-ss 2.5".
        commands.append((modelTemp.startTime / 1000.0).toString())
        commands.append("-t") // 持续时间
        // Duration likewise, e.g. 7800 - 2500 = 5300 ms gives "-t 5.3".
        commands.append(((modelTemp.endTime - modelTemp.startTime) / 1000.0).toString())
        commands.append("-af")
        // FFmpeg's volume filter scales the samples by this factor.
        commands.append("volume=" + modelTemp.volume)
        commands.append(tempPath)
        mRxFFmpegSubscriber =
            object : RxFFmpegSubscriber() {
                override fun onFinish() {
                    // Each step starts the next when it finishes, and the last one starts mix; for
                    // three tracks that is change(0), change(1), change(2), then mix.
                    if (position + 1 >= mMergeList.size) {
                        mix()
                    } else {
                        change(position + 1)
                    }
                }

                override fun onProgress(progress: Int, progressTime: Long) {
                    println("Mix-change-progress: $progress")
                }

                override fun onCancel() {
                    println("Mix-change-onCancel")
                }

                // An error ends the chain; no later step or mix runs.
                override fun onError(message: String) {
                    hideLoading()
                    showErrorTip(topBar,"音频有误或已被处理过！")
                }
            }
        RxFFmpegInvoke.getInstance().runCommandRxJava(commands.build()).safeSubscribe(mRxFFmpegSubscriber)

    }

    private fun mix() {
        val audioPath =
            App.getContext().getAudioPath() + "/" + FileUtils.getRandomFileName() + ".mp3"
        val commands = RxFFmpegCommandList()
        for (path in mTempPaths) {
            commands.append("-i")
            commands.append(path)
        }
        commands.append("-filter_complex")
        // With rb_mix1 checked the result lasts as long as the longest input, else as long as the
        // shortest; e.g. inputs of 5.3 s and 8 s give 8 s or 5.3 s.
        commands.append("amix=inputs=" + mTempPaths.size + ":duration=" + if (rb_mix1.isChecked) "longest" else "shortest")
        // Forces the mp3 muxer for the output.
        commands.append("-f")
        commands.append("mp3")
        commands.append(audioPath)
        mRxFFmpegSubscriber =
            object : RxFFmpegSubscriber() {
                override fun onFinish() {
                    // Deletes the temp files on a worker thread, then returns to the UI thread to
                    // hide loading and finish.
                    thread {
                        for (path in mTempPaths) {
                            FileUtils.delFile(path)
                        }
                        runOnUiThread {
                            hideLoading()
                            // Hands the new file's path to MediaUtils.refreshSystemMedia once the
                            // mix has been written.
                            MediaUtils.refreshSystemMedia(mContext, audioPath)
                            Toast.makeText(this@MixActivity, "已保存", Toast.LENGTH_SHORT).show()
                            finish()
                        }
                    }
                }

                override fun onProgress(progress: Int, progressTime: Long) {
                    println("Mix-progress: $progress")
                }

                override fun onCancel() {
                    println("Mix-onCancel")
                }

                override fun onError(message: String) {
                    hideLoading()
                    showErrorTip(topBar,"音频有误或已被处理过！")
                }
            }
        RxFFmpegInvoke.getInstance().runCommandRxJava(commands.build()).safeSubscribe(mRxFFmpegSubscriber)
    }

    override fun onPause() {
        super.onPause()
        // Pauses any playing preview when the screen loses focus and resets its icon; the row is
        // found by index, so the lists must stay aligned.
        mMergeList.forEachIndexed { index, model ->
            if (model.mediaPlayer != null) {
                if (model.mediaPlayer!!.isPlaying) {
                    model.mediaPlayer!!.pause()
                    ll_music_list.getChildAt(index)
                        .findViewById<QMUIAlphaImageButton>(R.id.qib_play1)
                        .setImageResource(R.mipmap.ic_play1)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the latest FFmpeg subscription and releases every row's player.
        mRxFFmpegSubscriber?.dispose()
        mMergeList.forEach { it.mediaPlayer?.release() }
    }

    // Content layout for the screen, which holds the track list, the save controls and the
    // mix-mode button.
    override fun getContentViewId(): Int {
        return R.layout.activity_mix
    }


}
