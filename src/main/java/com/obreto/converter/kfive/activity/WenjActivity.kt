/*
 * Lets the user browse folders from a starting folder, select entries, delete them, extract an
 * archive, or pass the selected paths to YsActivity. init picks parentPath from the "flag" extra
 * and checks storage permission. Only after access is granted does getPermissionCallback build the
 * adapter from files() and wire the buttons. Moving through folders changes mCurrentFile and
 * reloads the adapter, while mPositions keeps the scroll positions that onBack restores. upZip
 * stores the chosen archive in the model and path fields, which adCloseCallBack later reads to
 * extract on the single-thread executor. EventBus registration in init is undone in onDestroy.
 */
package com.obreto.converter.kfive.activity

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdActivity
import com.obreto.converter.kfive.adapter.HomeFileAdapter
import com.obreto.converter.kfive.entity.Acfinish
import com.obreto.converter.kfive.entity.HomeFileModel
import com.obreto.converter.kfive.util.FileUtils
import com.obreto.converter.kfive.util.MyPermissionsUtils
import com.obreto.converter.kfive.util.ThisUtils
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.hzy.libp7zip.P7ZipApi
import com.obreto.converter.kfive.ys.Command
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Screen state lives in fields shared across callbacks. mCurrentFile is the folder being shown and
 * parentPath is the upper limit for navigation.
 */
@SuppressLint("NonConstantResourceId")
class WenjActivity : AdActivity() {
    /**
     * Assigned only in getPermissionCallback, so any use before storage access is granted would
     * throw; opListener and isEmpty are reached only after that assignment.
     */
    internal lateinit var adapter: HomeFileAdapter
    private var isChecked: Boolean = false
    /**
     * The folder that files() lists. Descending replaces it with a child, and onBack replaces it
     * with its parent.
     */
    private lateinit var mCurrentFile: File
    private var mExecutor: ExecutorService? = null
    var savepath = ""
    /**
     * Overwritten in init; onBack and isEmpty compare mCurrentFile's absolute path against it as a
     * plain string.
     */
    var parentPath: String? = ThisUtils.absolutePath

    private var isfirst = true

    override fun getContentViewId(): Int {
        return R.layout.activity_wenj
    }

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("选择压缩文件")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener {
            onBackPressed()
        }
        // Flags 0 and 1 both start at ThisUtils.absolutePath; any other value takes the "path"
        // extra instead.
        parentPath = when (intent.getIntExtra("flag", 0)) {
            0 -> {
                ThisUtils.absolutePath
            }
            1 -> {
                ThisUtils.absolutePath
            }

            else -> {
                intent.getStringExtra("path")
            }
        }
        findViewById<TextView>(R.id.tv_home_folder).text = parentPath
        // One worker thread, so extractions run one after another off the main thread; it is shut
        // down in onDestroy.
        mExecutor = Executors.newSingleThreadExecutor()
        EventBus.getDefault().register(this)

        // The listing is built straight away if either permission is held; the empty view's button
        // is shown only when both are missing.
        if (!XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)
                && !XXPermissions.isGranted(this, Permission.WRITE_EXTERNAL_STORAGE)
        ) {
            findViewById<QMUIEmptyView>(R.id.empty_view).show(false, "", "未授予储存权限，无法获取本地文档", "去授权") {
                // After the request succeeds, the loading state is shown and the list is built.
                MyPermissionsUtils.requestPermissionsTurn(mActivity,
                        {
                            findViewById<QMUIEmptyView>(R.id.empty_view).show(true, "正在加载...", null, null, null)
                            getPermissionCallback()
                        }, Permission.MANAGE_EXTERNAL_STORAGE)
            }
        } else {
            getPermissionCallback()
        }
        findViewById<QMUIAlphaTextView>(R.id.qib_sys).setOnClickListener {
            // Without storage access the list, and so the adapter, is not built yet.
            val checkedModels = if (::adapter.isInitialized) adapter.getCheckModels() else null
            if (checkedModels == null || checkedModels.size == 0) {
                Toast.makeText(this, "请先选择", Toast.LENGTH_SHORT).show()
            } else {
                // Selected paths are joined with a quote-space-quote separator
                var path = ""
                for (model in checkedModels) {
                    if (TextUtils.isEmpty(path)) {
                        path = model.folderPath
                    } else {
                        // For example, selecting /a/x.zip and then /a/y.zip gives "/a/x.zip'
                        // '/a/y.zip", in the adapter's order of checked items.
                        path = "$path' '${model.folderPath}"
                    }
                }
                // The "savepath" extra comes from the first checked item's path only, whatever the
                // number of items selected.
                startActivity<YsActivity>("path" to path, "size" to checkedModels.size,
                        "savepath" to ThisUtils.getFileNameNoEx(checkedModels[0].folderPath))
            }
        }
        showSecondPageAd_TwoBanner(findViewById<FrameLayout>(R.id.bannerView), findViewById<FrameLayout>(R.id.bannerView2))
    }


    /**
     * May run more than once, from the permission callback or turnSystemPermissionBack. Each run
     * resets mCurrentFile to parentPath and replaces the adapter and its listener.
     */
    internal fun getPermissionCallback() {
        mCurrentFile = File(parentPath)
        adapter = HomeFileAdapter(files())
        adapter.setListener(object : HomeFileAdapter.Listener {
            override fun onItemClick(model: HomeFileModel, position: Int) {
                // Flag 0 marks folders, as set in getItemModel. The clicked position is saved
                // before descending so that onBack can scroll back to it.
                if (model.flag == 0) {
                    mPositions.addLast(position)
                    findViewById<TextView>(R.id.tv_home_folder).text = "返回上一级\n" + model.folderPath
                    mCurrentFile = model.file
                    adapter.setList(files())
                    adapter.setunCheck()
                    if (adapter.itemCount > 0) findViewById<RecyclerView>(R.id.recycler_home).scrollToPosition(0)
                    isEmpty()
                } else {
                    openFile(model)
                }
            }

            override fun onItemLongClick(model: HomeFileModel, position: Int) {
            }
        })
        findViewById<RecyclerView>(R.id.recycler_home).layoutManager = LinearLayoutManager(mActivity)
        findViewById<RecyclerView>(R.id.recycler_home).adapter = adapter
        isEmpty()
        initClickListener()
    }

    private fun notPermission() {
        findViewById<QMUIEmptyView>(R.id.empty_view).show(false, "未授予相关权限", null, "去授权") {
            XXPermissions.startPermissionActivity(this, Permission.MANAGE_EXTERNAL_STORAGE)
        }
    }

    /**
     * On return from the system settings screen, only MANAGE_EXTERNAL_STORAGE is checked before
     * the list is rebuilt.
     */
    override fun turnSystemPermissionBack() {
        super.turnSystemPermissionBack()
        if (XXPermissions.isGranted(mActivity, Permission.MANAGE_EXTERNAL_STORAGE)) {
            findViewById<QMUIEmptyView>(R.id.empty_view).show(true, "正在加载", null, null, null)
            getPermissionCallback()
        }
    }


    private val mCurrentDialogStyle = R.style.QMUI_Dialog
    private val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    private val mPositions = LinkedList<Int>()
    /**
     * Selects the comparator branch in sort: 2 orders by flag, 3 by date, and any other value by
     * name.
     */
    private var sort = 1

    /**
     * Returns an empty list when the folder is missing, is not a directory, or cannot be read
     * (list() returns null). Hidden dot-entries and an entry named "Android" are skipped.
     */
    private fun files(): List<HomeFileModel> {
        val list = ArrayList<HomeFileModel>()
        if (!mCurrentFile.exists()) return list
        if (!mCurrentFile.isDirectory) return list
        val filesArr = mCurrentFile.list() ?: return list
        for (fileName in filesArr) {
            if (fileName.startsWith(".") || "Android" == fileName) {
                continue
            }
            val itemFile = File(mCurrentFile.absolutePath + "/" + fileName)
            if (itemFile.exists()) list.add(getItemModel(fileName, itemFile))
        }
        return sort(list)
    }

    private fun getItemModel(fileName: String, itemFile: File): HomeFileModel {
        val model = HomeFileModel()
        model.fileName = fileName
        model.file = itemFile
        model.folderPath = model.file.absolutePath
        // Day precision only, e.g. "2-digit month and day" in yyyy-MM-dd form, so entries changed
        // on the same day share a value.
        model.time = simpleDateFormat.format(model.file.lastModified())
        if (model.file.isFile) {
            model.setFlagAndIcon()
        } else {
            val subFiles = model.file.list()
            // A folder holding three entries shows "3项"; an unreadable folder shows "0项".
            model.count = if (subFiles != null) subFiles.size.toString() + "项" else "0项"
            model.flag = 0
            model.icon = R.mipmap.ic_wjj
        }
        return model
    }

    /**
     * Sorts the given list in place and returns the same object. The comparator reduces each
     * difference to -1, 0 or 1.
     */
    private fun sort(models: List<HomeFileModel>): List<HomeFileModel> {
        Collections.sort(models, object : Comparator<HomeFileModel> {
            override fun compare(v1: HomeFileModel, v2: HomeFileModel): Int {
                val diff: Int
                when (sort) {
                    2 -> {
                        diff = v1.flag.compareTo(v2.flag)
                    }
                    3 -> {
                        // The times are yyyy-MM-dd strings, so string order matches date order.
                        // Entries from the same day compare equal and keep their listed order,
                        // because the sort is stable.
                        diff = v1.time.compareTo(v2.time)
                    }
                    else -> {
                        // Names are compared without regard to case, so "b.zip" sorts after
                        // "A.zip".
                        diff = v1.fileName.lowercase(Locale.getDefault()).compareTo(v2.fileName.lowercase(Locale.getDefault()))
                    }
                }

                if (diff > 0) {
                    return 1
                } else if (diff < 0) {
                    return -1
                }
                return 0
            }
        })
        return models
    }

    /**
     * Shows or hides the empty view to match the adapter's current count. It must run after every
     * reload or removal.
     */
    internal fun isEmpty() {
        if (adapter.itemCount > 0) {
            findViewById<QMUIEmptyView>(R.id.empty_view).hide()
        } else {
            // At the starting folder an empty listing has no "go up" action, since onBack cannot
            // go above parentPath.
            if (mCurrentFile.absolutePath == parentPath) {
                findViewById<QMUIEmptyView>(R.id.empty_view).show("空文件夹", null)
            } else {
                findViewById<QMUIEmptyView>(R.id.empty_view).show(false, "空文件夹", null, "返回上级目录") { onBack() }
            }
        }
    }

    private fun initClickListener() {
        findViewById<TextView>(R.id.tv_home_folder).setOnClickListener {
            onBack()
        }
        findViewById<ImageView>(R.id.iv_home_file_compress).setOnClickListener(opListener)
        findViewById<ImageView>(R.id.iv_home_file_move).setOnClickListener(opListener)
        findViewById<ImageView>(R.id.iv_home_file_delete).setOnClickListener(opListener)
    }

    /**
     * A selection is required for all three buttons. Compress only copies the selection into
     * adCheckModels, and delete asks for confirmation first.
     */
    private val opListener = View.OnClickListener {
        val checkedModels = adapter.getCheckModels()
        if (checkedModels.size == 0) {
            Toast.makeText(mActivity, "您还未选择文件或文件夹！", Toast.LENGTH_LONG).show()
        } else if (it == findViewById<ImageView>(R.id.iv_home_file_compress)) {
            adCheckModels.clear()
            adCheckModels.addAll(checkedModels)

        } else if (it == findViewById<ImageView>(R.id.iv_home_file_delete)) {
            deleteFileOrDirDialog { dialog, _ ->
                var flag = true
                dialog.dismiss()
                showLoading("正在删除...")
                // Loops over a copy because checkedModels is changed inside the loop. The loop
                // stops at the first failed deletion; entries already deleted stay removed from
                // the adapter.
                for (model in checkedModels.toList()) {
                    val file = model.file
                    flag = if (file.isFile) FileUtils.delFile(file.absolutePath) else FileUtils.deleteDirectory(file.absolutePath)
                    if (!flag) break
                    adapter.remove(model)
                    checkedModels.remove(model)
                    isEmpty()
                }
                // flag holds the result of the last attempt, which is false only if the loop broke
                // on a failure.
                if (flag)
                    Toast.makeText(mActivity, "删除成功！", Toast.LENGTH_LONG).show()
                else
                    Toast.makeText(mActivity, "删除失败（部分或全部）！", Toast.LENGTH_LONG).show()
                hideLoading()
            }
        }
    }
    internal var adCheckModels = mutableListOf<HomeFileModel>()

    internal fun deleteFileOrDirDialog(listener: QMUIDialogAction.ActionListener) {
        QMUIDialog.MessageDialogBuilder(mActivity)
                .setMessage("确定删除选中文件或文件夹（包含文件夹里的内容）吗？")
                .addAction("取消") { dialog, _ -> dialog.dismiss() }
                .addAction("确定", listener).show()
    }

    /**
     * Only entries with flag 1 lead to the extraction prompt. An exception thrown while setting it
     * up is caught and shown as a tip.
     */
    private fun openFile(model: HomeFileModel) {
        if (model.file.exists()) {
            try {
                if (model.flag == 1) upZip(model)
            } catch (e: Exception) {
                e.printStackTrace()
                showNormalTip(findViewById<TextView>(R.id.tv_home_folder), "未找到能打开当前文件的程序！")
            }
        }
    }

    /**
     * Confirming stores the archive in model and path, which adCloseCallBack reads, and then calls
     * showVideoAd.
     */
    private fun upZip(model: HomeFileModel) {
        QMUIDialog.MessageDialogBuilder(mActivity)
                .setMessage("是否需要解压此文件？")
                .addAction("否") { dialog, _ -> dialog.dismiss() }.addAction("是") { dialog, _ ->
                    this@WenjActivity.model = model
                    dialog.dismiss()
                    path = model.folderPath
                    showVideoAd()
                }.show()
    }

    // Extracts the archive chosen in upZip into its own folder, then lists that folder again.
    override fun adCloseCallBack() {
        // The extraction runs on the executor. The archive's own parent folder is the target, so
        // the results appear in the current listing.
        super.adCloseCallBack()
        mExecutor?.submit {
            // A result of 0 counts as success; any other value counts as failure.
            val result = P7ZipApi.executeCommand(Command.getExtractCmd(path, model.file.parent))
            // The list and toast are updated on the main thread because they touch views.
            runOnUiThread {
                Toast.makeText(this, if (result == 0) "解压成功" else "解压失败", Toast.LENGTH_SHORT).show()
                adapter.setList(files())
                isEmpty()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // shutdown stops new tasks from being accepted but lets a running extraction finish.
        mExecutor?.shutdown()
    }

    /**
     * Written by upZip and read by adCloseCallBack, so the last confirmed archive is the one
     * extracted.
     */
    var model = HomeFileModel()
    var path = ""

    /**
     * Returns false when already at parentPath, meaning nothing was consumed. Otherwise it moves
     * up one folder and returns true.
     */
    fun onBack(): Boolean {
        if (isChecked) return true
        val currentPath = mCurrentFile.absolutePath
        if (currentPath == parentPath) {
            return false
        } else {
            // Strips the last path segment, e.g. "/a/b/c" becomes "/a/b"; this relies on the
            // current path never being the root, which holds while navigation only descends from
            // parentPath.
            val filePath = currentPath.substring(0, currentPath.lastIndexOf("/"))
            if (filePath == parentPath) {
                findViewById<TextView>(R.id.tv_home_folder).text = parentPath
            } else {
                findViewById<TextView>(R.id.tv_home_folder).text = "返回上一级\n$filePath"
            }
            mCurrentFile = File(filePath)
            adapter.setList(files())
            isEmpty()
            // Pops the position saved on the matching descent. If the stack is empty, the scroll
            // position is left alone.
            if (mPositions.size > 0) {
                findViewById<RecyclerView>(R.id.recycler_home).scrollToPosition(mPositions.last)
                mPositions.removeLast()
            }
            return true
        }
    }

    private interface ModifyListener {
        fun onSure(dialog: QMUIDialog, input: String)
    }

    /**
     * Any Acfinish event posted on the default bus closes this screen, delivered on the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acClose(event: Acfinish) {
        finish()
    }
}
