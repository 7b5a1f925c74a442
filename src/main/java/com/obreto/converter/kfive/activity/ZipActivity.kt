/*
 * Lets the user choose an archive format, an optional password, an output folder and a file name,
 * then packs the path it received by intent with the 7-Zip native library. Picking any format
 * except the first, and pressing start, both show a rewarded video ad. adCloseCallBack then reads
 * clickType and clickTypePos to decide whether to apply a pending format or start compression.
 * Commands run one at a time on a single-thread executor, and their results are posted back to the
 * UI thread. A successful run stores a ChangeModel record, posts Acfinish on EventBus and closes
 * the screen.
 */
package com.obreto.converter.kfive.activity

import android.content.Intent
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdActivity
import com.obreto.converter.kfive.adapter.YsgsAdapter
import com.obreto.converter.kfive.entity.Acfinish
import com.obreto.converter.kfive.entity.ChangeModel
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.ThisUtils
import com.obreto.converter.kfive.ys.Command
import com.hzy.libp7zip.P7ZipApi
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ZipActivity : AdActivity() {
    /**
     * Created in init and shut down in onDestroy; runCommand submits nothing while it is null.
     */
    private var mExecutor: ExecutorService? = null
     /**
      * True while the password option is checked; adCloseCallBack reads it to choose between the
      * plain and the password compress call.
      */
     var isSetPass=false
     var isShowPass=false
     /**
      * Archive format, used both as the command's format argument and as the output file's
      * extension.
      */
     var type: String? = "zip"
    var savepath = ThisUtils.savepath
    /**
     * Number of files passed by intent; it is only shown in a label.
     */
    var size = 1

    var path: String = ""
    var name: String? = FileUtils.getRandomFileName()
    var adapter=YsgsAdapter(ThisUtils.getyslist())
    /**
     * Format tapped in the grid that is waiting for its ad to close. A clickTypePos of -1 means no
     * format is pending, so the next ad close starts compression.
     */
    private var clickType: String? = null
    private var clickTypePos: Int = -1

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // Posted through a view so the work runs on the UI thread after the ad callback returns.
        findViewById<TextView>(R.id.tv_bsz).post(Runnable {
            // A pending format pick takes priority over compression. Applying a non-first format
            // also switches the password option off, so a password is only used together with the
            // first format.
            if (!TextUtils.isEmpty(clickType)&&clickTypePos!=-1) {
                type = clickType
                adapter.setPos(clickTypePos)
                isSetPass=false
                findViewById<ImageView>(R.id.ivysjmf).setImageResource(R.mipmap.checked)
                findViewById<ImageView>(R.id.ivysszmm).setImageResource(R.mipmap.unchecked)
            }else{
                // Reached after the start button has reset clickTypePos to -1; the password is
                // read from the field at this moment.
                if(isSetPass){
                    type?.let {
                       onCompressFileWithPass(path,savepath,
                            it,findViewById<EditText>(R.id.inpupass).text.toString())
                    }
                }else{

                    type?.let { onCompressFile(path,savepath,
                        it
                    )
                    }
                }
            }

        })


    }


    override fun init(){
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("音频压缩")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
               finish()
            }
        })

        path=intent.getStringExtra("path").toString()
        savepath=intent.getStringExtra("savepath").toString()
        findViewById<TextView>(R.id.tv_yswjccwz).text=savepath
        findViewById<EditText>(R.id.tv_ysmc).setText(name)

        size=intent.getIntExtra("size",1)
        //生成单线程的线程池
        mExecutor = Executors.newSingleThreadExecutor()
        findViewById<TextView>(R.id.tv_yxwjlb).setText(size.toString()+"个")


        // Six format cells per row.
        findViewById<RecyclerView>(R.id.rvysgs).layoutManager = GridLayoutManager(mActivity, 6);
        findViewById<RecyclerView>(R.id.rvysgs).adapter = adapter
        adapter.setOnItemClickListener(object : OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // The format is taken from the tapped cell's label text, which then becomes both
                // the command's format and the file extension.
                clickType=  view.findViewById<TextView>(R.id.tv_name).text.toString()
                clickTypePos=position
                // The first format is applied at once. Any other format is held in clickType and
                // clickTypePos until adCloseCallBack applies it.
                if(position!=0){
                    showVideoAd()
                }else{
                    type=clickType
                    this@ZipActivity.adapter.setPos(clickTypePos)

                }


            }
        } )

        // The icon and the label of the no-password option behave the same way.
        findViewById<ImageView>(R.id.ivysjmf).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                isSetPass=false
                findViewById<ImageView>(R.id.ivysjmf).setImageResource(R.mipmap.checked)
                findViewById<ImageView>(R.id.ivysszmm).setImageResource(R.mipmap.unchecked)
            }
        })
        findViewById<TextView>(R.id.tv_bsz).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                isSetPass=false
                findViewById<ImageView>(R.id.ivysjmf).setImageResource(R.mipmap.checked)
                findViewById<ImageView>(R.id.ivysszmm).setImageResource(R.mipmap.unchecked)
            }
        })
        // Turning the password on resets the grid to the first format and reads type back from the
        // adapter's checkData. A password is therefore not combined with another format picked
        // earlier.
        findViewById<ImageView>(R.id.ivysszmm).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                isSetPass=true
                findViewById<ImageView>(R.id.ivysjmf).setImageResource(R.mipmap.unchecked)
                findViewById<ImageView>(R.id.ivysszmm).setImageResource(R.mipmap.checked)
                adapter.setPos(0)
                type = adapter.checkData
            }
        })
        findViewById<TextView>(R.id.tvszmm).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                isSetPass=true
                findViewById<ImageView>(R.id.ivysjmf).setImageResource(R.mipmap.unchecked)
                findViewById<ImageView>(R.id.ivysszmm).setImageResource(R.mipmap.checked)
                adapter.setPos(0)
                type = adapter.checkData
            }
        })

        findViewById<QMUIAlphaImageButton>(R.id.passsee).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Switches the field between visible text and masked password input, and the eye
                // icon follows the state.
                isShowPass=!isShowPass
                if(isShowPass){
                    findViewById<EditText>(R.id.inpupass).inputType=InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    findViewById<QMUIAlphaImageButton>(R.id.passsee).setImageResource(R.mipmap.ares)
                }else{
                    findViewById<EditText>(R.id.inpupass).inputType=InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    findViewById<QMUIAlphaImageButton>(R.id.passsee).setImageResource(R.mipmap.areu)
                }
            }
        })


        findViewById<QMUIAlphaTextView>(R.id.qib_ksys).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // An empty password stops the action with a toast. In both other cases
                // clickTypePos is cleared, so the ad close starts compression instead of applying
                // a format.
                if (isSetPass) {
                    if (TextUtils.isEmpty(findViewById<EditText>(R.id.inpupass).text.toString())) {
                        Toast.makeText(this@ZipActivity, "请先输入密码", Toast.LENGTH_SHORT).show()
                    } else {
                        clickTypePos=-1
                        showVideoAd()

                    }
                } else {
                    clickTypePos=-1
                    showVideoAd()
                }

            }
        })
        val selectFolder = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // savepath and its label are replaced by the picker's path extra only on RESULT_OK; a
            // cancelled pick keeps the previous folder.
            if (it.resultCode == RESULT_OK) {
                val data = it.data
                savepath = data?.getStringExtra("path")
                findViewById<TextView>(R.id.tv_yswjccwz).text=savepath
            }
        }
        findViewById<TextView>(R.id.tv_yswjccwz).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                selectFolder.launch(Intent(this@ZipActivity, SelectActivity::class.java))
            }
        })

        showSecondPageAd_TwoBanner(findViewById(R.id.bannerView),findViewById(R.id.bannerView2))
    }
    /**
     * The output is savepath/name.type, with name read from the name field when the command is
     * built. For example, savepath /sd/out, name abc and type zip give /sd/out/abc.zip.
     */
    private fun onCompressFile(path: String?,savepath:String,type:String) {
        showLoading("压缩中")
        val cmd = Command.getCompressCmd(
            path, savepath + "/" + findViewById<EditText>(R.id.tv_ysmc).text.toString() + "." + type, type
        )
        runCommand(cmd)
    }

    /**
     * Uses the same output path as onCompressFile, with the password also handed to the command
     * builder.
     */
    private fun onCompressFileWithPass(path: String?,savepath:String,type:String,password:String) {
        showLoading("压缩中")
        val cmd = Command.getCompressCmd(
            path, savepath+ "/" + findViewById<EditText>(R.id.tv_ysmc).text.toString() + "." + type, type,
            password
        )
        runCommand(cmd)
    }

    /**
     * Runs the native command off the UI thread and posts the outcome back to it. A return code of
     * 0 counts as success. Any other value shows the failure toast and keeps the screen open.
     */
    private fun runCommand(cmd: String) {
        mExecutor?.submit(Runnable {
            val result = P7ZipApi.executeCommand(cmd)
            findViewById<RecyclerView>(R.id.rvysgs).post(Runnable {
                if(result!=0){
                    Toast.makeText(this@ZipActivity, "压缩文件中有不支持压缩文件", Toast.LENGTH_SHORT).show()
                }else{
                    Toast.makeText(this@ZipActivity, "压缩成功", Toast.LENGTH_SHORT).show()
                    var changeModel= ChangeModel()
                    changeModel.ys=1
                    // Rebuilt from the name field and type in the same way as the command's output
                    // path, so the stored record points at the archive just written.
                    changeModel.path=savepath + "/" + findViewById<EditText>(R.id.tv_ysmc).text.toString() + "." + type
                    changeModel.date=FileUtils.getCurrentTime()
                    changeModel.name=findViewById<EditText>(R.id.tv_ysmc).text.toString()
                    changeModel.save()
                    EventBus.getDefault().post(Acfinish())
                    finish()
                }
                // Runs after both outcomes, so the loading dialog shown by the compress methods is
                // hidden in every case.
                hideLoading()
            })

        })
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_ys
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown accepts no new tasks but lets a command that was already submitted run to its
        // end.
        mExecutor?.shutdown()
    }
}
