/*
 * Lets the user pick images, choose one of three conversion modes and an output format, then
 * writes a converted copy of every picked image. init registers the picker and adapter first, then
 * wires the controls. A picker result fills the adapter; the save button checks the input, asks
 * for storage permission and calls compression. compression runs on a worker thread and reads the
 * checked mode, the seek bars, the size fields, mFormat and the tv_format text. It then returns to
 * the UI thread to close the screen.
 */
package com.obreto.converter.kfive.activity

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import android.widget.SeekBar
import android.widget.Toast

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.obreto.converter.kfive.App
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdActivity
import com.obreto.converter.kfive.adapter.CompressAdapter
import com.obreto.converter.kfive.adapter.CompressFormatAdapter
import com.obreto.converter.kfive.entity.PickerMediaParameter
import com.obreto.converter.kfive.entity.PickerMediaResult
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.ImageUtils
import com.obreto.converter.kfive.util.MediaUtils
import com.obreto.converter.kfive.util.MyPermissionsUtils
import com.obreto.converter.kfive.view.PickerMediaContract
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.popup.QMUIPopup
import com.qmuiteam.qmui.widget.popup.QMUIPopups

import kotlinx.android.synthetic.main.activity_image_format.*

import kotlin.concurrent.thread

class ImageFormatActivity : AdActivity() {

    /**
     * Holds the picked images. Its item count gates saving, and its data list is what compression
     * walks through.
     */
    private var mAdapter : CompressAdapter? = null
    /**
     * Assigned in initPickerPicture, which init runs before initCompression wires ll_picker, so
     * launch never sees it unset.
     */
    private lateinit var pickerPicture : ActivityResultLauncher<PickerMediaParameter>
    /**
     * Built on the first tap of ll_format and reused after that.
     */
    private var popup : QMUIPopup? = null
    /**
     * Encoder handed to ImageUtils.compress. It starts as JPEG and changes only through the format
     * popup.
     */
    private var mFormat = Bitmap.CompressFormat.JPEG

    override fun getContentViewId(): Int {
        return R.layout.activity_image_format
    }

    override fun init() {
        topBar.setTitle("图片格式转换")
        topBar.addLeftBackImageButton().setOnClickListener {
            finish()
        }
        showSecondPageAd_TwoBanner(bannerView,bannerView2)
        // Order matters: the adapter and launcher must exist before the save and picker listeners
        // can use them.
        initPickerPicture()
        initCompression()
    }


    private fun initPickerPicture(){
        // A picked result replaces the adapter list instead of appending, so picking again drops
        // the earlier selection. A result with isPicker false leaves the list as it was.
        pickerPicture = registerForActivityResult(PickerMediaContract(), object : ActivityResultCallback<PickerMediaResult> {
                override fun onActivityResult(result: PickerMediaResult) {
                    if (result.isPicker){
                        mAdapter?.setNewInstance(result.resultData)
                        updatePickerSize()
                    }
                }
        })

        mAdapter = CompressAdapter()
        mAdapter?.addChildClickViewIds(R.id.iv_item2)
        // Tapping the item's iv_item2 view removes that image and refreshes the count label.
        mAdapter?.setOnItemChildClickListener { adapter, view, position ->
            mAdapter?.removeAt(position)
            updatePickerSize()
        }

        recycler_picture.layoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false)
        recycler_picture.adapter = mAdapter
        (recycler_picture.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

    }


    /**
     * An empty adapter clears the label; for example, three items put 3 into the count text.
     */
    private fun updatePickerSize(){
        val size = mAdapter?.itemCount ?: 0
        tv_picker_size.text = if (size > 0) "已选择${size}张图片" else ""
    }


    private fun initCompression(){

        // Keeps exactly one panel visible for the checked radio button. compression reads the same
        // radio state to choose its mode.
        rg_type.setOnCheckedChangeListener { group, checkedId ->
            when(checkedId){
                R.id.rb_type1 -> {
                    cl_type1.visibility = View.VISIBLE
                    cl_type2.visibility = View.GONE
                    cl_type3.visibility = View.GONE
                }
                R.id.rb_type2 -> {
                    cl_type1.visibility = View.GONE
                    cl_type2.visibility = View.VISIBLE
                    cl_type3.visibility = View.GONE
                }
                R.id.rb_type3 -> {
                    cl_type1.visibility = View.GONE
                    cl_type2.visibility = View.GONE
                    cl_type3.visibility = View.VISIBLE
                }
            }
        }

        sb_quality.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The displayed quality is progress plus 10, so progress 0 shows 10 and progress
                // 70 shows 80. compression applies the same offset.
                tv_quality.text = (progress + 10).toString()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) { }
            override fun onStopTrackingTouch(seekBar: SeekBar) { }
        })

        sb_proportion.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Same plus-10 offset, shown as a percent: progress 40 shows 50%, which
                // compression turns into a scale of 0.5.
                tv_proportion.text = (progress + 10).toString()+"%"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) { }
            override fun onStopTrackingTouch(seekBar: SeekBar) { }
        })

        ll_picker.setOnClickListener {
            // Asks only for pictures, at most 100 at a time.
            pickerPicture.launch(PickerMediaParameter().picture().max(100))
        }

        ll_format.setOnClickListener {
            if (popup == null) initSaveFormat()
            popup?.show(tv_format)
        }

        qib_save.setOnClickListener{
            // Saving needs at least one picked image; the size mode also needs both width and
            // height as numbers before the permission request.
            if ((mAdapter?.itemCount ?: 0) > 0){
                // The size mode needs both fields to parse as floats; otherwise a tip is shown and
                // nothing runs. Both branches then request the same permission and call
                // compression.
                if (rb_type2.isChecked){
                    if (et_width.text.toString().toFloatOrNull() == null){
                        showNormalTip(topBar, "请输入压缩宽")
                        return@setOnClickListener
                    }
                    if (et_height.text.toString().toFloatOrNull() == null){
                        showNormalTip(topBar, "请输入压缩高")
                        return@setOnClickListener
                    }
                    MyPermissionsUtils.requestPermissionsTurn(this@ImageFormatActivity, object : MyPermissionsUtils.HavePermissionListener {
                        override fun havePermission() {
                            compression()
                        }
                    }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                }else {
                    MyPermissionsUtils.requestPermissionsTurn(this@ImageFormatActivity, object : MyPermissionsUtils.HavePermissionListener {
                        override fun havePermission() {
                            compression()
                        }
                    }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                }
            }else showNormalTip(topBar, "请选择图片")
        }
    }


    private fun initSaveFormat(){
        // The list order matters, because the click handler maps by position, not by text.
        val listView = CompressFormatAdapter(this, arrayListOf("jpg","jpeg","webp"))
        val listener = AdapterView.OnItemClickListener { parent, view, position, id ->
            tv_format.text = listView.getItem(position)
            // Only position 2 selects WEBP, so jpg and jpeg both encode as JPEG and differ only in
            // the file extension taken from tv_format.
            mFormat = if (position == 2) Bitmap.CompressFormat.WEBP else Bitmap.CompressFormat.JPEG
            if (popup != null) popup?.dismiss()
        }
        popup = QMUIPopups.listPopup(this,
            QMUIDisplayHelper.dpToPx(97), QMUIDisplayHelper.dpToPx(100),
            listView, listener)
            .bgColor(Color.WHITE)
            .radius(QMUIDisplayHelper.dpToPx(8))
            .arrow(true)
            .offsetYIfBottom(QMUIDisplayHelper.dpToPx(15))
            .offsetYIfTop(QMUIDisplayHelper.dpToPx(15))
            .edgeProtection(QMUIDisplayHelper.dpToPx(16))
    }


    fun compression(){
        // The loading indicator stays up until the UI-thread block at the end hides it.
        showLoading("正在转换...")
        thread {
            if (rb_type2.isChecked){
                mAdapter?.data?.forEach {
                    // The output name is imgPath, a slash, a random file name, a dot and the
                    // tv_format text, for example <random>.webp in the app image folder.
                    val path = App.getContext().imgPath+"/"+ FileUtils.getRandomFileName()+"."+tv_format.text
                    // Width and height are known to be numbers only because the save click
                    // checks them.
                    ImageUtils.compress(it.path,et_width.text.toString().toFloat(),et_height.text.toString().toFloat(),mFormat,path)
                    // Each written file is passed to the media refresh right after it is produced,
                    // one image at a time.
                    MediaUtils.refreshSystemMedia(this,path)
                }
            }else {
                val qualitySize : Float
                val quality : Int
                // The quality and scale modes share one compress call, with a scale factor and an
                // encoder quality.
                if (rb_type1.isChecked){
                    // Quality mode keeps full size: progress 50 gives quality 60 at scale 1.
                    quality = sb_quality.progress + 10
                    qualitySize = 1f
                }else {
                    // scale matches the percentage shown in tv_proportion
                    qualitySize = (sb_proportion.progress + 10) / 100f
                    // Scale mode fixes the encoder quality at 90 and varies only the size.
                    quality = 90
                }
                mAdapter?.data?.forEach {
                    val path = App.getContext().imgPath+"/"+ FileUtils.getRandomFileName()+"."+tv_format.text
                    ImageUtils.compress(it.path,qualitySize,mFormat,quality,path)
                    MediaUtils.refreshSystemMedia(this,path)
                }
            }

            // After every image is written, this hides the loading indicator, shows the done toast
            // and closes the activity.
            runOnUiThread {
                hideLoading()
                Toast.makeText(mContext,"转换完成", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }
}
