/*
 * Records microphone audio to a WAV file, then sends the saved file to Tencent Cloud file speech
 * recognition and shows the returned text for copying. Pressing the record button shows a video
 * ad, and the ad-close callback asks for permissions and calls record(), which starts
 * IdealRecorder or stops the running recording. StatusListener callbacks keep startRecord, the
 * button icon and the main-thread duration ticker in step. A successful save triggers recognition
 * unless isReset is set, and the same flag hides any late result.
 */
package com.obreto.converter.kfive.activity

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.media.AudioFormat
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import com.obreto.converter.kfive.App
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdActivity
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.ImageUtils
import com.obreto.converter.kfive.util.MediaUtils
import com.obreto.converter.kfive.util.MyPermissionsUtils
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.tencent.cloud.qcloudasrsdk.common.QCloudSourceType
import com.tencent.cloud.qcloudasrsdk.models.QCloudFileRecognitionParams
import com.tencent.cloud.qcloudasrsdk.recognizer.QCloudFileRecognizer
import com.tencent.cloud.qcloudasrsdk.recognizer.QCloudFileRecognizerListener
import java.io.FileInputStream
import kotlinx.android.synthetic.main.fragment_sound_record.*
import tech.oom.idealrecorder.IdealRecorder
import tech.oom.idealrecorder.StatusListener

class LuyinActivity : AdActivity(), QCloudFileRecognizerListener {
    private val handler = Handler(Looper.getMainLooper())
    private var savePath: String? = null
    private lateinit var recordConfig: IdealRecorder.RecordConfig

    /**
     * Save outcome of the latest recording: 0 before any save, 1 after a failed save, 2 after a
     * successful one.
     */
    private var recordSuccess = 0
    private var startTime: Long = 0
    /**
     * Set and cleared only by the recorder's start and stop callbacks, so record() acts as a
     * start/stop toggle based on what the recorder reported.
     */
    private var startRecord = false
    /**
     * Starts true and becomes false only when the permission callback reports that not every
     * permission was granted.
     */
    private var havePermission = true
    /**
     * Set by the reset button and cleared just before a new recording, so a recording stopped by
     * reset is neither sent for recognition nor shown.
     */
    var isReset = false

    override fun getContentViewId(): Int {
        return R.layout.fragment_sound_record
    }

    override fun init() {
        topBar.setTitle("录音转文字")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        idealRecorder = IdealRecorder.getInstance()
        // Mono 16-bit PCM from the microphone at 22050 Hz.
        recordConfig = IdealRecorder.RecordConfig(
                MediaRecorder.AudioSource.MIC, 22050, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        )
        showSecondPageAd_TwoBanner(bannerView, jh_cj)
        getPermission()
        // The button does not record directly; recording starts from adCloseCallBack once the ad
        // closes.
        ib_sound_record.setOnClickListener {
            showVideoAd()
        }
        fuzhi.setOnClickListener { fuzhiText() }
        reset.setOnClickListener {
            // The flag must be set before stop(), because stopping leads to onFileSaveSuccess,
            // which checks it before calling toText().
            isReset = true
            tv_sound_record_duration.text = "00:00:00"
            Toast.makeText(mContext, "重置成功", Toast.LENGTH_SHORT).show()
            idealRecorder.stop()
        }
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // Posting to the button's queue runs the permission request after the close callback has
        // returned.
        ib_sound_record.post {
            MyPermissionsUtils.requestPermissionsTurn(mActivity, object : MyPermissionsUtils.HavePermissionListener {
                override fun havePermission() {
                    isReset = false
                    record()
                }
            }, Manifest.permission.RECORD_AUDIO, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        }
    }

    private fun fuzhiText() {
        if (ed_to_text.text.isNotEmpty()){
            val cm = mActivity?.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // 将文本内容放到系统剪贴板里。
            val clipData = ClipData.newPlainText("Label", ed_to_text.text)
            cm.setPrimaryClip(clipData)
            Toast.makeText(mActivity, "复制成功！", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(mActivity, "没有可以复制的内容！", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 请求权限
     */
    private fun getPermission() {
        XXPermissions.with(this)
                .permission(Manifest.permission.RECORD_AUDIO, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                .request(object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
                        // all is true only when every requested permission was granted; a partial
                        // grant still blocks recording.
                        if (all) {
                            havePermission = true
                        } else {
                            havePermission = false
                            Toast.makeText(mActivity, "获取权限失败，录音无法使用！", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

    private lateinit var idealRecorder:IdealRecorder

    /**
     * 开始或结束录音
     */
    internal fun record() {
        if(!havePermission){
            QMUIDialog.MessageDialogBuilder(mActivity)
                    .setMessage("您未授予相关权限，录音无法使用！")
                    .addAction("确定") { dialog, which -> dialog.dismiss() }.show()
            return
        }
        //判断是否结束录音
        if (startRecord) {
            idealRecorder.stop()
            return
        }
        // Each recording gets a new timestamped file, such as audioPath +
        // "/record_<timestamp>.wav", so earlier files are not overwritten.
        savePath =
            App.getContext().audioPath + "/record_" + ImageUtils.getTimeStamp() + ".wav"
        idealRecorder.setRecordFilePath(savePath)
        // Int.MAX_VALUE as the limit leaves the length bounded only by the user pressing stop.
        idealRecorder.setRecordConfig(recordConfig).setMaxRecordTime(Int.MAX_VALUE.toLong())
            .setVolumeInterval(200)
        idealRecorder.setStatusListener(statusListener)
        idealRecorder.start()
    }

    private val statusListener: StatusListener
        /**
         * Each access builds a new listener object, and all of its state lives in activity fields.
         */
        private get() = object : StatusListener {
            override fun onStartRecording() {
                startRecord = true
                // Starts the duration ticker; its first run happens right away and records
                // startTime.
                handler.post(runnable)
                ib_sound_record.setImageResource(R.mipmap.pause_icon)
            }

            override fun onStopRecording() {
                startRecord = false
                ib_sound_record.setImageResource(R.mipmap.start_icon)
            }

            override fun onFileSaveFailed(error: String) {
                recordSuccess = 1
                // Removes both the media store entry and the file, so a failed save leaves nothing
                // behind.
                MediaUtils.deleteAudio(mActivity, savePath)
                FileUtils.delFile(savePath)
                Toast.makeText(mActivity, "录音保存失败！", Toast.LENGTH_SHORT).show()
            }

            override fun onFileSaveSuccess(fileUri: String) {
                recordSuccess = 2
                ImageUtils.refreshSystemMedia(mActivity, savePath)
                if (!isReset){
                    toText()
                }
                Log.d("TAG", "onFileSaveSuccess: $savePath")
            }
        }

    // 录音期间每整秒刷新一次时长显示
    private val runnable: Runnable = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            // Rounds up to the next whole second of uptime: now = 12345 gives 12345 + 1000 - 345 =
            // 13000.
            val nextLapTime = now + 1000 - now % 1000
            if (startRecord) {
                handler.postAtTime(this, nextLapTime)
                if (startTime == 0L) {
                    startTime = now
                }
                // Elapsed whole seconds split into h:m:s, for example 3725 s shows as 01:02:05.
                val time = (now - startTime) / 1000
                val hours = time / 60 / 60
                val minutes = time / 60 % 60
                val seconds = time % 60
                tv_sound_record_duration.text =
                    String.format("%02d:%02d:%02d", hours, minutes, seconds)
            } else {
                // One last tick after stopping clears startTime and does not reschedule, so the
                // next recording counts from zero.
                startTime = 0
            }
        }
    }

    private fun sure() {
        // Any state other than a failed save shows the "not started or finished" message.
        if(recordSuccess  != 1) {
            QMUIDialog.MessageDialogBuilder(mActivity)
                    .setMessage("录音未开始或结束！")
                    .addAction("确定") { dialog, which -> dialog.dismiss() }.show()
        }else{
            QMUIDialog.MessageDialogBuilder(mActivity)
                    .setMessage("录音保存失败，无法进行确认操作！")
                    .addAction("确定") { dialog, which -> dialog.dismiss() }.show()
        }
    }

    private fun toText() {
        showLoading("")
        val recognizer = QCloudFileRecognizer("YOUR_APP_ID", "YOUR_SECRET_ID",
                "YOUR_SECRET_KEY")
        recognizer.setCallback(this)
        // Reads the whole WAV file into memory in one read, using available() as its size, and
        // sends the bytes as data rather than a URL.
        val stream = FileInputStream(savePath)
        val bytes = ByteArray(stream.available())
        stream.read(bytes)
        stream.close()
        val params = QCloudFileRecognitionParams.defaultRequestParams()

        params.setData(bytes)
        params.setSourceType(QCloudSourceType.QCloudSourceTypeData)
        params.setFilterDirty(2)
        params.setFilterModal(0)
        params.setConvertNumMode(1)
        params.setHotwordId("")
        recognizer.recognize(params)
    }

    override fun recognizeResult(recognizer: QCloudFileRecognizer, requestId: Long, result: String?, status: Int, exception: Exception?) {
        println("recognizer=$recognizer")
        println("requestId=$requestId")
        println("result=$result")
        println("status=$status")
        println("exception=$exception")
        // Only status 3 (failure) and 2 (success) are handled; any other status leaves the loading
        // indicator up.
        when (status) {
            3 -> {
                hideLoading()
                showErrorTip(topBar, "转文字失败了！")
            }
            2 -> {
                // The loading indicator goes either way; a result that arrives after a reset is
                // not shown.
                hideLoading()
                if (!isReset){
                    // Drops everything up to and including the first "]", so
                    // "[0:0.000,0:2.000]text" becomes "text"; with no "]" indexOf gives -1 and the
                    // whole string is kept.
                    ed_to_text.text = result!!.substring(result.indexOf("]") + 1)
                }
            }
        }
    }



}
