/*
 * Shows the files of the app's audio folder in a list where each row can be renamed, deleted or
 * shared. initKotlinWidget registers the fragment on EventBus and binds the kept WorkAdapter to
 * the new view's list. It reads the folder only when MANAGE_EXTERNAL_STORAGE is granted; otherwise
 * it shows the empty image. loadData hands what MediaUtils finds to the adapter through a
 * callback, and isEmpty then shows or hides the empty image from the adapter's item count. Each
 * UpdateDataEvent on the bus reloads the list, and onDestroyView unregisters so that every view
 * registers at most once.
 */
package com.obreto.converter.kfive.fragment

import android.Manifest
import android.widget.ImageView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obreto.converter.kfive.App
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdFragment
import com.obreto.converter.kfive.adapter.WorkAdapter
import com.obreto.converter.kfive.entity.MediaModel
import com.obreto.converter.kfive.entity.UpdateDataEvent
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.MediaUtils
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

import android.view.View

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WorkFragment : AdFragment() {

    /**
     * Null until initAdapter runs, then kept across view rebuilds so that rows loaded earlier stay
     * in it.
     */
    private var mAdapter: WorkAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_work
    }

    override fun initKotlinWidget() {
        requireView().findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("文件")

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // The adapter is built once and kept when the widgets are set up again; each new view's
        // list is given it.
        if (mAdapter == null) {
            initAdapter()
        }
        requireView().findViewById<RecyclerView>(R.id.recycler_work).layoutManager = LinearLayoutManager(mContext)
        (requireView().findViewById<RecyclerView>(R.id.recycler_work).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        requireView().findViewById<RecyclerView>(R.id.recycler_work).adapter = mAdapter

        if (XXPermissions.isGranted(mContext, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            loadData()
        } else {
            // The folder is never read without the permission, so the loading view is hidden and
            // the empty image shown instead.
            requireView().findViewById<QMUIEmptyView>(R.id.empty_work).hide()
            requireView().findViewById<ImageView>(R.id.iv_empty).visibility = View.VISIBLE
        }
    }

    private fun initAdapter() {
        mAdapter = WorkAdapter()
        // Only taps on these three child views reach the listener below, which tells them apart by
        // view id.
        mAdapter?.addChildClickViewIds(R.id.rename, R.id.delete, R.id.share)
        mAdapter?.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val item = mAdapter!!.getItem(position)
                when (view.id) {
                    R.id.rename -> {
                        if (item != null) {
                            val builder = QMUIDialog.EditTextDialogBuilder(mContext)
                            // The prefilled text is the name before its last dot, so "song.mp3"
                            // shows as "song".
                            builder.setDefaultText(item.name.substring(0, item.name.lastIndexOf(".")))
                            builder.addAction("取消") { dialog, _ -> dialog.dismiss() }
                            builder.addAction("确定") { dialog, _ ->
                                val newFileName = builder.editText.text.toString()
                                // Empty input keeps the dialog open and shows a toast, so a file
                                // never gets a bare extension as its name.
                                if (newFileName.isEmpty()) {
                                    Toast.makeText(requireActivity(), "请输入名称", Toast.LENGTH_SHORT).show()
                                } else {
                                    dialog.dismiss()
                                    // The original extension is kept after the new name
                                    val newFile = FileUtils.renameFile(item.path, "${App.getContext().audioPath}/$newFileName${item.name.substring(item.name.lastIndexOf("."))}")
                                    item.name = newFile.name
                                    item.path = newFile.absolutePath
                                    // Only the row at the tapped position is replaced, with the
                                    // renamed file's name and path.
                                    mAdapter?.setData(position, item)
                                }
                            }
                            builder.show()
                        }
                    }
                    R.id.delete -> {
                        if (item != null) {
                            QMUIDialog.MessageDialogBuilder(mContext)
                                .setMessage("确定删除此文件？")
                                .addAction("取消") { dialog, _ -> dialog.dismiss() }
                                .addAction("确定") { dialog, _ ->
                                    dialog.dismiss()
                                    // The item is read again by position when the user confirms,
                                    // and that object is the one deleted from disk and then
                                    // removed from the list.
                                    val deleted = mAdapter!!.getItem(position)
                                    FileUtils.delFile(deleted.path)
                                    mAdapter!!.remove(deleted)
                                    // Shows the empty image once the last row has been removed.
                                    isEmpty()
                                }
                                .show()
                        }
                    }
                    R.id.share -> {
                        if (item != null) {
                            FileUtils.shareFile(context, item.path)
                        }
                    }
                }
            }
        })
    }

    private fun loadData() {
        MediaUtils.loadAudios(mActivity, App.getContext().audioPath, object : MediaUtils.LoadMediaCallback {
            override fun callback(data: ArrayList<MediaModel>?) {
                // Replaces the whole list rather than adding to it, so a reload after an
                // UpdateDataEvent doesn't duplicate rows.
                mAdapter?.setNewInstance(data)
                // A page whose view went while the folder was read keeps the list for its next view.
                if (view == null) return
                requireView().findViewById<QMUIEmptyView>(R.id.empty_work).hide()
                isEmpty()
            }
        })
    }

    /**
     * Needs a live view, since requireView throws once the view is gone; a missing adapter counts
     * as an empty list.
     */
    private fun isEmpty() {
        if (mAdapter == null) {
            requireView().findViewById<ImageView>(R.id.iv_empty).visibility = View.VISIBLE
            return
        }

        if (mAdapter!!.itemCount > 0) {
            requireView().findViewById<ImageView>(R.id.iv_empty).visibility = View.GONE
        } else {
            requireView().findViewById<ImageView>(R.id.iv_empty).visibility = View.VISIBLE
        }
    }

    /**
     * MAIN mode delivers the event on the UI thread whatever thread posted it, so loadData starts
     * there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshEvent(event: UpdateDataEvent) {
        loadData()
    }

    /** Unregisters while the view goes; initKotlinWidget registers again with the next view. */
    override fun onDestroyView() {
        // Matches the isRegistered check in initKotlinWidget, so no event reaches the fragment
        // between its views, and the next view can register again.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

}
