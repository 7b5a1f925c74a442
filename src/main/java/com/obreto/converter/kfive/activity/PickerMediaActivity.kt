/*
 * Lets the user pick pictures, videos or audio files from device storage in a four-column grid and
 * hands the chosen items back to the calling screen. The type in the PickerMediaParameter extra
 * decides the title, which loader runs and the measure word used in prompts, while any items from
 * the "PickerMedia" extra are passed to the adapter as earlier picks. init wires the top bar, the
 * adapter and the grid, then either shows a permission prompt or loads media. Each loader's
 * callback replaces the adapter's data and then isEmpty switches between the empty view and the
 * grid. The confirm button checks adapter.checkModels against the minimum and returns the picks
 * with result code 1000.
 */
package com.obreto.converter.kfive.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdActivity
import com.obreto.converter.kfive.adapter.PickerMediaAdapter
import com.obreto.converter.kfive.entity.MediaModel
import com.obreto.converter.kfive.entity.PickerMediaParameter
import com.obreto.converter.kfive.util.MediaUtils
import com.obreto.converter.kfive.util.MyPermissionsUtils
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import java.io.Serializable

class PickerMediaActivity : AdActivity() {

    private lateinit var title: String
    private lateinit var pickerMediaParameter: PickerMediaParameter
    private lateinit var adapter: PickerMediaAdapter

    override fun getContentViewId(): Int {
        return R.layout.activity_picker_media
    }

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar)
            .addLeftBackImageButton()
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    finish()
                }
            })

        findViewById<QMUITopBarLayout>(R.id.topBar)
            .addRightTextButton("确定", R.id.top_bar_right_text)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    nextStep()
                }
            })

        // A missing extra falls back to a default PickerMediaParameter, so type, min and max then
        // come from that class's defaults.
        pickerMediaParameter =
            intent.getParcelableExtra<PickerMediaParameter>("PickerMediaOptions") ?: PickerMediaParameter()
        // Media type: 1 = picture, 2 = video, anything else = audio
        title = if (pickerMediaParameter.type == 1) {
            "图片"
        } else if (pickerMediaParameter.type == 2) {
            "视频"
        } else {
            "音频"
        }
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("选择${title}")

        val beforeRecord = intent.getParcelableArrayListExtra<MediaModel>("PickerMedia")

        // isNullOrEmpty treats a missing list and an empty list the same, so both use the
        // constructor without earlier picks.
        adapter = if (beforeRecord.isNullOrEmpty()) {
            PickerMediaAdapter(ArrayList(), pickerMediaParameter.max)
        } else {
            PickerMediaAdapter(ArrayList(), pickerMediaParameter.max, beforeRecord)
        }

        adapter.setListener(object : PickerMediaAdapter.Listener {
            override fun maxPickerPrompt() {
                // Type 1 (pictures) gets one measure word and every other type gets the other,
                // following the same mapping as the title.
                val unit = if (pickerMediaParameter.type == 1) {
                    "张"
                } else {
                    "个"
                }
                showNormalTip(
                    findViewById(R.id.topBar),
                    "最多${pickerMediaParameter.max}${unit}${title}"
                )
            }

        })
        // The grid has four columns; the lines after setting the adapter turn off change
        // animations so a rebound item, such as one whose check state flips, does not cross-fade.
        findViewById<RecyclerView>(R.id.recycler_picker_media).layoutManager =
            GridLayoutManager(this@PickerMediaActivity, 4)

        findViewById<RecyclerView>(R.id.recycler_picker_media).adapter = adapter

        (findViewById<RecyclerView>(R.id.recycler_picker_media).itemAnimator as SimpleItemAnimator)
            .supportsChangeAnimations = false

        // Loading goes ahead if either storage permission is held; the prompt appears only when
        // both MANAGE_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE are missing.
        if (!XXPermissions
                .isGranted(
                    this@PickerMediaActivity,
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE
                ) &&
            !XXPermissions
                .isGranted(
                    this@PickerMediaActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
        ) {
            noPermission()
        } else {
            loadData()
        }
        // The banner and native ad containers are filled on both branches, with or without
        // permission.
        showSecondPageAd_TwoBanner(
            findViewById(R.id.bannerView),
            findViewById(R.id.native_ad_container)
        )
    }

    /**
     * Shows the empty view with a retry button; the request asks only for MANAGE_EXTERNAL_STORAGE,
     * and a grant loads data directly without a loading state.
     */
    private fun noPermission() {
        findViewById<QMUIEmptyView>(R.id.empty_picker_media).show(
            false,
            "未授予访问存储权限，无法访问本地$title！"
            , "",
            "去授权",
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    MyPermissionsUtils.requestPermissionsTurn(mActivity as Activity,
                        object : MyPermissionsUtils.HavePermissionListener{
                            override fun havePermission() {
                                loadData()
                            }

                        },Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                }
            }
        )
    }

    /**
     * Base-class hook; after super runs, only a granted MANAGE_EXTERNAL_STORAGE shows the loading
     * state and reloads, and WRITE_EXTERNAL_STORAGE is not checked here.
     */
    override fun turnSystemPermissionBack() {
        super.turnSystemPermissionBack()
        if (XXPermissions
                .isGranted(
                    this@PickerMediaActivity,
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE
                )
        ) {
            findViewById<QMUIEmptyView>(R.id.empty_picker_media).show(
                true,
                "正在加载..."
                , null,
                null,
                null
            )
            loadData()
        }
    }

    private fun loadData() {
        // Same mapping as the title: 1 loads pictures, 2 loads videos, any other value loads
        // audio.
        when (pickerMediaParameter.type) {
            1 -> {
                loadPic()
            }
            2 -> {
                loadVideo()
            }
            else -> {
                loadAudio()
            }
        }
    }

    private fun loadPic() {
        MediaUtils.loadPictures(this@PickerMediaActivity,
            object : MediaUtils.LoadMediaCallback {
                override fun callback(medias: ArrayList<MediaModel>) {
                    // setNewInstance must run before isEmpty so that itemCount reflects the newly
                    // loaded list.
                    adapter.setNewInstance(medias)
                    isEmpty()
                }
            })
    }

    private fun loadVideo() {
        MediaUtils.loadVideos(this@PickerMediaActivity,
            object : MediaUtils.LoadMediaCallback {
                override fun callback(medias: ArrayList<MediaModel>) {
                    adapter.setNewInstance(medias)
                    isEmpty()
                }
            })
    }

    private fun loadAudio() {
        MediaUtils.loadAudios(this@PickerMediaActivity,
            object : MediaUtils.LoadMediaCallback {
                override fun callback(medias: ArrayList<MediaModel>) {
                    adapter.setNewInstance(medias)
                    isEmpty()
                }
            })
    }

    private fun isEmpty() {
        // A non-empty list hides the empty view and makes the grid visible; an empty list shows a
        // message with no button.
        if (adapter.itemCount > 0) {
            findViewById<QMUIEmptyView>(R.id.empty_picker_media).hide()
            findViewById<RecyclerView>(R.id.recycler_picker_media).visibility = View.VISIBLE
        } else {
            findViewById<QMUIEmptyView>(R.id.empty_picker_media).show(
                false,
                "暂无$title"
                , null,
                null,
                null
            )
        }
    }


    private fun nextStep() {
        // The empty check runs first, so with no picks the user sees the plain choose prompt even
        // when min is 0.
        if (adapter.checkModels.isEmpty()) {
            showNormalTip(findViewById(R.id.topBar), "请选择$title")
            return
        }

        // Only the lower bound is checked here. For example, with min 2 and one item checked, the
        // minimum tip shows and no result is set.
        if (adapter.checkModels.size < pickerMediaParameter.min) {
            val unit = if (pickerMediaParameter.type == 1) {
                "张"
            } else {
                "个"
            }
            showNormalTip(
                findViewById(R.id.topBar),
                "最少${pickerMediaParameter.min}${unit}${title}"
            )
            return
        }

        val intent = Intent()
        // The picks are returned under the same "PickerMediaOptions" key that carried the input
        // parameter, but here they are a Serializable list.
        intent.putExtra("PickerMediaOptions", adapter.checkModels as Serializable)
        // The result code is 1000, not RESULT_OK, so the caller must match 1000 to read the picks.
        setResult(1000, intent)
        finish()
    }
}
