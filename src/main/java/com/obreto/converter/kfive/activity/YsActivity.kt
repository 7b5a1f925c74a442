/*
 * Compresses the file whose path arrives in the launching intent into an archive. The user picks a
 * format from a six-column grid, can set a password, and can choose the output name and folder.
 * Choosing any format after the first, and pressing the start button, both go through showVideoAd;
 * the follow-up happens in adCloseCallBack, where clickTypePos tells the two apart. The command
 * runs through P7ZipApi on a single background thread, and its result is handled back on the UI
 * thread. On success it saves a ChangeModel record, posts Acfinish and finishes the activity.
 */
package com.obreto.converter.kfive.activity

import android.content.Intent
import android.text.InputType
import android.text.TextUtils
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.GridLayoutManager
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdActivity
import com.obreto.converter.kfive.adapter.YsgsAdapter
import com.obreto.converter.kfive.entity.Acfinish
import com.obreto.converter.kfive.entity.ChangeModel
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.ThisUtils
import com.obreto.converter.kfive.ys.Command
import com.hzy.libp7zip.P7ZipApi
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.android.synthetic.main.activity_ys.*
import org.greenrobot.eventbus.EventBus

class YsActivity :AdActivity(){

    /**
     * Label text of the last tapped format item; it becomes type only after the ad callback,
     * unless the first item was tapped.
     */
    private var clickType: String? = null
    /**
     * Archive format, used both as the file extension and as the format argument to Command.
     */
    var type : String? = "zip"
    /**
     * Nullable because the folder-picker result assigns getStringExtra directly.
     */
    var savepath = ThisUtils.savepath
    var size =1
    var path : String = ""
    /**
     * Random default shown in tv_ysmc; the compress path uses that field's current text, not this
     * value.
     */
    var name = FileUtils.getRandomFileName()
    /**
     * Chooses between onCompressFileWithPass and onCompressFile when compression starts.
     */
    var isSetPass =false
    var isShowPass =false
    override fun getContentViewId(): Int {
        return R.layout.activity_ys
    }

    var adapter =YsgsAdapter(ThisUtils.getyslist())
    private var mExecutor: ExecutorService? = null
    override fun init() {

        topBar.setTitle("压缩文件转换")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        // A missing extra becomes the literal string "null", since toString is called on a null
        // String?.
        path = intent.getStringExtra("path").toString()
        savepath = intent.getStringExtra("savepath").toString()
        tv_yswjccwz.text = savepath
        tv_ysmc.setText(name)
        size = intent.getIntExtra("size",1)
        // A single thread runs commands one after another; it is shut down in onDestroy.
        mExecutor = Executors.newSingleThreadExecutor()
        tv_yxwjlb.text = size.toString()+"个"
        rvysgs.layoutManager = GridLayoutManager(mActivity, 6)
        rvysgs.adapter = adapter
        // Tapping position 0 applies at once; tapping position 2 stores its label and position 2,
        // and the ad callback applies them later.
        adapter.setOnItemClickListener { _, view, position ->
            clickType = view.findViewById<TextView>(R.id.tv_name).text.toString()
            clickTypePos =  position
            if (position != 0){
                showVideoAd()
            }else{
                type = clickType
                adapter.setPos(clickTypePos)
            }
        }
        ivysjmf.setOnClickListener {
            isSetPass = false
            ivysjmf.setImageResource(R.mipmap.checked)
            ivysszmm.setImageResource(R.mipmap.unchecked)
        }
        tv_bsz.setOnClickListener {
            isSetPass = false
            ivysjmf.setImageResource(R.mipmap.checked)
            ivysszmm.setImageResource(R.mipmap.unchecked)
        }
        ivysszmm.setOnClickListener {
            isSetPass = true
            ivysjmf.setImageResource(R.mipmap.unchecked)
            ivysszmm.setImageResource(R.mipmap.checked)
            // Password mode puts the format back on the first entry, highlight and type alike.
            adapter.setPos(0)
            type = adapter.checkData
        }
        tvszmm.setOnClickListener {
            isSetPass =true
            ivysjmf.setImageResource(R.mipmap.unchecked)
            ivysszmm.setImageResource(R.mipmap.checked)
            adapter.setPos(0)
            type = adapter.checkData
        }
        passsee.setOnClickListener {
            isShowPass = !isShowPass
            // Switches the password field between visible and masked input.
            if (isShowPass){
                inpupass.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                passsee.setImageResource(R.mipmap.ares)
            }else{
                inpupass.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                passsee.setImageResource(R.mipmap.areu)
            }
        }

        // Both branches set clickTypePos to -1, so adCloseCallBack compresses instead of applying
        // a format. Password mode first requires non-empty password text.
        qib_ksys.setOnClickListener {
           if (isSetPass){
               if (TextUtils.isEmpty(inpupass.text.toString())){
                   Toast.makeText(this@YsActivity,"请先输入密码", Toast.LENGTH_SHORT).show()
                   return@setOnClickListener
               }
               clickTypePos = -1
               showVideoAd()

           }else{
               clickTypePos = -1
               showVideoAd()
           }

        }

         val selectFolder = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val data: Intent? = result.data
                savepath = data?.getStringExtra("path")
                tv_yswjccwz.text = savepath
            }
        }
        tv_yswjccwz.setOnClickListener {
            selectFolder.launch(Intent(this,SelectActivity::class.java))
        }

        showSecondPageAd_TwoBanner(this@YsActivity.bannerView,this@YsActivity.bannerView2)
    }


    /**
     * -1 means "start compression"; any other value is a pending format position.
     */
    private var clickTypePos = -1
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // post defers the work to the UI thread's message queue, where views may be touched.
        tv_bsz.post {
            // Example: clickType "7z" and position 3 select that format; position -1 compresses
            // with the current type.
            if (!TextUtils.isEmpty(clickType) && clickTypePos != -1){
                type = clickType
                adapter.setPos(clickTypePos)
                // A newly applied format also leaves password mode, matching the password click
                // handlers that reset to the first entry.
                isSetPass = false
                ivysjmf.setImageResource(R.mipmap.checked)
                ivysszmm.setImageResource(R.mipmap.unchecked)
            }else{
                if (isSetPass){
                    type?.let { onCompressFileWithPass(path,savepath, it,inpupass.text.toString()) }
                }else{
                    type?.let { onCompressFile(path,savepath, it) }
                }
            }


        }
    }


    /**
     * 压缩文件
     */
    private fun onCompressFile(filePath: String, savepath : String,type : String) {
        showLoading("压缩中")
        val compressCmd =
            Command.getCompressCmd(filePath, "$savepath/${tv_ysmc.text.toString()}.$type",type)
        runCommand(compressCmd)
    }

    /**
     * 压缩文件
     */
    private fun onCompressFileWithPass(filePath: String, savepath : String,type : String,password : String) {
        showLoading("压缩中")
        val compressCmd =
            Command.getCompressCmd(filePath, "$savepath/${tv_ysmc.text.toString()}.$type",type,password)
        runCommand(compressCmd)
    }

    /**
     * executeCommand blocks on the executor thread; a return of 0 counts as success, anything else
     * shows the failure toast.
     */
    private fun runCommand(cmd: String) {
        mExecutor?.submit {
            val result: Int = P7ZipApi.executeCommand(cmd)
            rvysgs.post {
                if (result != 0) {
                    Toast.makeText(this@YsActivity,"压缩文件中有不支持压缩文件",Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@YsActivity,"压缩成功",Toast.LENGTH_SHORT).show()
                    var changeModel = ChangeModel()
                    changeModel.setYs(1)
                    // Rebuilt from the current name field and type, so edits made during
                    // compression change the recorded path.
                    changeModel.setPath( "$savepath/${tv_ysmc.text.toString()}.$type")
                    changeModel.setDate(FileUtils.getCurrentTime())
                    changeModel.setName(tv_ysmc.text.toString())
                    changeModel.save()
                    EventBus.getDefault().post(Acfinish())
                    finish()

                }
                // Runs for both outcomes, so the loading indicator is always dismissed.
                hideLoading()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown accepts no new tasks but lets an already submitted command run to the end.
        mExecutor?.shutdown()
    }
}
