/*
 * Lets the user browse folders below ThisUtils.absolutePath and pick one, returning its absolute
 * path as the "path" extra with RESULT_OK. init asks for MANAGE_EXTERNAL_STORAGE, and only once it
 * is granted does getPermissionCallback build the adapter from files(). Clicking a folder descends
 * into it and pushes the clicked position onto mPositions. onBack climbs one level by cutting the
 * path at its last slash, then pops that position to restore the scroll. mCurrentFile is shared by
 * files(), isEmpty() and onBack(), so it must be set before any of them runs.
 */
package com.obreto.converter.kfive.activity

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdActivity
import com.obreto.converter.kfive.adapter.HomeFileAdapter
import com.obreto.converter.kfive.entity.HomeFileModel
import com.obreto.converter.kfive.util.ThisUtils
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import kotlinx.android.synthetic.main.activity_select.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SelectActivity : AdActivity() {

    /**
     * Dates keep only day precision, and yyyy-MM-dd strings sort correctly as plain text, so sort
     * case 3 can compare them directly.
     */
    private val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

    /**
     * Holds one clicked position per level descended, used as a stack; onBack pops the last one to
     * scroll back to the folder just left.
     */
    private val mPositions: LinkedList<Int> = LinkedList()
    /**
     * Picks the comparator in sort(): 2 orders by flag, 3 by time, and any other value by
     * lowercase name, so here folders come in name order.
     */
    private var sort = 1

    /**
     * It is first set in getPermissionCallback, so files(), isEmpty() or onBack() called before
     * permission is granted would throw.
     */
    private lateinit var mCurrentFile: File
    private lateinit var adapter: HomeFileAdapter
    private var mExecutor: ExecutorService? = null
    private var isChecked = false
    private var adCheckModels: List<HomeFileModel> = ArrayList()

    override fun getContentViewId(): Int {
        return R.layout.activity_select
    }

    override fun init() {
        topBar.setTitle("选择地址")
        topBar.addLeftBackImageButton().setOnClickListener {
            finish()
        }
        tv_home_folder.text = ThisUtils.absolutePath
        mExecutor = Executors.newSingleThreadExecutor()

        // A partial grant (all false) and a denial both end in notPermission, which shows the
        // button that opens the system permission screen.
        XXPermissions.with(mActivity).permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                        if (all) {
                            getPermissionCallback()
                        } else {
                            notPermission()
                        }
                    }

                    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                        super.onDenied(permissions, never)
                        notPermission()
                    }

                })
        qib_sys.setOnClickListener {
            // Without storage permission no adapter is made, so nothing can be chosen.
            val checkModels = if (::adapter.isInitialized) adapter.checkModels else null
            // Only the first checked model is returned; adapter.setSingle(true) is set to keep the
            // choice to a single item.
            if (checkModels == null || checkModels.size == 0) {
                Toast.makeText(this, "请先选择", Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent()
                intent.putExtra("path", checkModels[0].folderPath)
                setResult(RESULT_OK, intent)
                finish()
            }

        }
        showSecondPageAd_TwoBanner(bannerView, bannerView2)

    }

    private fun getPermissionCallback() {
        mCurrentFile = File(ThisUtils.absolutePath)
        // files() lists mCurrentFile, so the line above must run first.
        adapter = HomeFileAdapter(files())
        adapter.setSingle(true)
        adapter.setListener(object : HomeFileAdapter.Listener {
            override fun onItemClick(model: HomeFileModel, position: Int) {
                // The position is stored before mCurrentFile moves into the child, so each push
                // pairs with the pop in onBack for the same level.
                mPositions.addLast(position)
                tv_home_folder.text = "返回上一级\n" + model.folderPath
                mCurrentFile = model.file
                adapter.setList(files())
                if (adapter.itemCount > 0) {
                    recycler_home.scrollToPosition(0)
                }
                isEmpty()
            }

            override fun onItemLongClick(model: HomeFileModel, position: Int) {

            }

        })
        val layoutManager = LinearLayoutManager(mActivity)
        recycler_home.layoutManager = layoutManager
        recycler_home.adapter = adapter
        isEmpty()
        initClickListener()
    }

    private fun notPermission() {
        empty_view.show(false, "未授予相关权限",
                null, "去授权", View.OnClickListener { XXPermissions.startPermissionActivity(this, Permission.MANAGE_EXTERNAL_STORAGE) })
    }

    /**
     * Runs on return from the system permission screen; if access is now granted, the list is
     * built as on a first grant.
     */
    override fun turnSystemPermissionBack() {
        super.turnSystemPermissionBack()
        if (XXPermissions.isGranted(mActivity, Permission.MANAGE_EXTERNAL_STORAGE)) {
            empty_view.show(true, "正在加载", null, null, null)
            getPermissionCallback()
        }
    }

    private fun files(): List<HomeFileModel> {
        val models: MutableList<HomeFileModel> = ArrayList()
        // A missing path gives an empty list, and a path that is not a directory skips the loop
        // and sorts an empty list.
        if (!mCurrentFile.exists()) return models
        if (mCurrentFile.isDirectory) {
            val list = mCurrentFile.list() ?: return models
            for (fileName in list) {
                // Skips names starting with a dot and the folder named exactly "Android"; the
                // match is case-sensitive, so "android" is still listed.
                if (fileName.startsWith(".") || "Android" == fileName) {
                    continue
                }
                val file = File(mCurrentFile.absolutePath + "/" + fileName)
                if (!file.exists()) {
                    continue
                }
                val item = getItemModel(fileName, file)
                //判断是否是文件  如果是 过
                if (item.file.isFile) {
                    continue
                }
                models.add(item)
            }
        }
        return sort(models)
    }

    private fun getItemModel(fileName: String, itemFile: File): HomeFileModel {
        val model = HomeFileModel()
        model.fileName = fileName
        model.file = itemFile
        model.folderPath = model.file.absolutePath
        model.time = (simpleDateFormat.format(model.file.lastModified()))
        if (!model.file.isFile) {
            val list = model.file.list()
            // A folder holding three entries shows "3项"; a null list(), as for an unreadable
            // folder, shows "0项".
            model.setCount(if (list != null) "${list.size}项" else "0项")
            model.flag = 0
            model.icon = R.mipmap.ic_wjj
        }
        return model
    }

    private fun sort(models: MutableList<HomeFileModel>): List<HomeFileModel> {
        // The result is narrowed to -1, 0 or 1; Collections.sort is stable, so entries with equal
        // keys keep the order list() gave.
        Collections.sort(models) { o1, o2 ->
            val compare: Int = when (sort) {
                2 -> o1.flag.compareTo(o2.flag)
                3 -> o1.time.compareTo(o2.time)
                else -> o1.fileName.lowercase(Locale.getDefault()).compareTo(o2.fileName.lowercase(
                    Locale.getDefault()))
            }
            if (compare > 0) {
                return@sort 1
            } else if (compare < 0) {
                return@sort -1
            }
            0
        }
        return models
    }

    private fun isEmpty() {
        if (adapter.itemCount > 0) {
            empty_view.hide()
        } else {
            // At the root there is no level above, so no back button is offered.
            if (mCurrentFile.absolutePath == ThisUtils.absolutePath) {
                empty_view.show("空文件夹", null)
            } else {
                empty_view.show(false, "空文件夹", null, "返回上级目录") { onBack() }
            }
        }
    }

    private fun initClickListener() {

        tv_home_folder.setOnClickListener { onBack() }
    }

    /**
     * Returns true when the back step was handled, and false at the root so the caller can handle
     * it instead; it also returns true without moving when isChecked is set.
     */
    fun onBack(): Boolean {
        if (isChecked) {
            return true
        }
        val imPath = mCurrentFile.absolutePath
        if (ThisUtils.absolutePath != imPath) {
            // For "/a/b/c" the index is that of the last slash, giving "/a/b" as the parent.
            val index = imPath.lastIndexOf("/")
            val nowPath = imPath.substring(0, index)
            // On reaching the root the header shows the bare path, matching the text init sets.
            if (nowPath == ThisUtils.absolutePath) {
                tv_home_folder.text = ThisUtils.absolutePath
            } else {
                tv_home_folder.text = "返回上一级\n$nowPath"
            }
            mCurrentFile = File(nowPath)
            adapter.setList(files())
            isEmpty()
            // removeLast throws on an empty LinkedList, and the stack can be empty if onBack
            // climbs above the folder the list started from.
            if (mPositions.size > 0) {
                recycler_home.scrollToPosition(mPositions.last)
                mPositions.removeLast()
            }
        } else {
            return false
        }
        return true
    }
}
