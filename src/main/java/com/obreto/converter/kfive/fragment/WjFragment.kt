/*
 * Lists documents of one type in a single-choice list and converts the chosen file, read as a PDF,
 * into an image saved to the gallery. initKotlinWidget wires the list, starts loadwj and hooks up
 * the convert button, while loadwj fills the adapter from a worker thread. Tapping an item's check
 * view stores that item in checkModel, which the convert button reads once storage permission is
 * granted. Both slow jobs run on plain threads, each between showLoading and hideLoading.
 */
package com.obreto.converter.kfive.fragment

import android.Manifest
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obreto.converter.kfive.App
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdFragment
import com.obreto.converter.kfive.adapter.ChoiceAdapter
import com.obreto.converter.kfive.entity.FileBean
import com.obreto.converter.kfive.util.FileManager
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.MyPermissionsUtils
import com.obreto.converter.kfive.util.ToastUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import java.io.File
import kotlin.concurrent.thread

class WjFragment() : AdFragment() {
    // The type is kept in the arguments, so a page the system recreates lists the same documents.
    constructor(pos: Int) : this() { arguments = Bundle().apply { putInt("pos", pos) } }
    /**
     * Read from the arguments on each access; 0 takes the getFilesByType(0) branch in loadwj, and
     * any other value goes to getFilesByTypejt.
     */
    private val pos get() = requireArguments().getInt("pos")
    var list = ArrayList<FileBean>()
    /**
     * Starts empty, and loadwj later hands it the loaded list through setNewInstance.
     */
    var adapter = ChoiceAdapter(ArrayList())
    override fun initKotlinWidget() {
        view!!.findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(mActivity)
        view!!.findViewById<RecyclerView>(R.id.rv).adapter = adapter
        loadwj()
        // Child clicks reach the listener below only for views registered here.
        adapter.addChildClickViewIds(R.id.check)
        adapter.setOnItemChildClickListener { _, view, position ->
            checkModel = this.adapter.getItem(position)
            this.adapter.updateCheckPosition(position)
        }
        view!!.findViewById<QMUIAlphaTextView>(R.id.qib_sys).setOnClickListener {
            MyPermissionsUtils.requestPermissionsTurn(
                requireActivity(),
                object : MyPermissionsUtils.HavePermissionListener {
                    override fun havePermission() {
                        if (checkModel != null) {
                            showLoading("正在转化")
                            thread {
                                // Decoding and saving both run on this worker thread, and the
                                // bitmap goes straight to saveImageToGallery.
                                val pdfToBitmap = FileUtils.pdfToBitmap(File(checkModel!!.path))
                                FileUtils.saveImageToGallery(mContext, pdfToBitmap)
                                // A page that has left its screen meanwhile shows nothing.
                                activity?.runOnUiThread {
                                    hideLoading()
                                    ToastUtils.show("转化图片完成")
                                }
                            }
                        } else {
                            ToastUtils.show("请选择文件")
                        }
                    }
                },
                Manifest.permission.MANAGE_EXTERNAL_STORAGE
            )
        }
    }

    /**
     * Null until an item is checked, and not cleared after a conversion, so the same file can be
     * converted again.
     */
    private var checkModel: FileBean? = null
    private fun loadwj() {
        showLoading("加载中")
        thread {
            if (pos != 0) {
                list = FileManager.getInstance(App.getContext())
                    .getFilesByTypejt(pos) as ArrayList<FileBean>
            } else {
                list = FileManager.getInstance(App.getContext())
                    .getFilesByType(0) as ArrayList<FileBean>
            }
            // The adapter is touched only on the UI thread, so the list built on the worker thread
            // is handed over inside runOnUiThread (unless the page has left its screen meanwhile).
            activity?.runOnUiThread {
                adapter.setNewInstance(list)
                // When no files are found, the adapter shows this layout in place of rows.
                adapter.setEmptyView(R.layout.enptyview)
                hideLoading()
            }
        }
    }

    /**
     * This layout must hold the rv list and the qib_sys button that initKotlinWidget looks up.
     */
    override fun getLayoutId() = R.layout.fragment_wj
}
