/*
 * Lists the device's audio files for multiple selection and hands the chosen ones to YsActivity.
 * On init it registers with EventBus, attaches a YpAdapter to the recycler and starts loading
 * through MediaUtils. The callback fills the adapter and hides the loading indicator. The confirm
 * button joins the selected paths into one string and starts YsActivity. An Acfinish event closes
 * this screen, and the subscription is removed in onDestroy.
 */
package com.obreto.converter.kfive.activity

import android.text.TextUtils
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdActivity
import com.obreto.converter.kfive.adapter.YpAdapter
import com.obreto.converter.kfive.entity.Acfinish
import com.obreto.converter.kfive.entity.MediaModel
import com.obreto.converter.kfive.util.MediaUtils
import com.obreto.converter.kfive.util.ThisUtils
import kotlinx.android.synthetic.main.activity_ypactivity.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.internals.AnkoInternals

class YPActivity : AdActivity() {

    /**
     * Starts with an empty list, which loadyp replaces once the audio query calls back.
     */
    var adapter = YpAdapter(ArrayList())

    override fun init() {
        EventBus.getDefault().register(this)
        topBar.setTitle("选择音频")
        //添加顶部返回按钮
        topBar.addLeftBackImageButton().setOnClickListener { onBackPressed() }

        recycler_mine.layoutManager = LinearLayoutManager(mActivity)
        recycler_mine.adapter = adapter

        qib_sys.setOnClickListener {
            val checkModels = adapter.checkModels
            if (checkModels == null || checkModels.size == 0) {
                Toast.makeText(this, "请先选择", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Joins the paths with a quote, space, quote separator. Two selections a.mp3 and b.mp3
            // give "a.mp3' 'b.mp3".
            var paths = ""
            for (model in checkModels) {
                if (TextUtils.isEmpty(paths)) {
                    paths = model.path
                } else {
                    paths = paths + "' '" + model.path
                }

            }

            // Passes the joined paths, the number of selected items and a save name taken from the
            // first selected file's name through getFileNameNoEx.
            AnkoInternals.internalStartActivity(
                this,
                YsActivity::class.java,
                arrayOf(
                    "path" to paths,
                    "size" to checkModels.size,
                    "savepath" to ThisUtils.getFileNameNoEx(checkModels.get(0).path)
                )
            )

        }

        loadyp()

        showSecondPageAd_TwoBanner(bannerView,bannerView2)

    }

    override fun getContentViewId(): Int {
        return R.layout.activity_ypactivity
    }

    /**
     * Runs on the main thread, so finish() is safe to call here whatever thread posted the
     * Acfinish event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acClose(acfinish: Acfinish) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun loadyp() {
        showLoading("加载中")
        MediaUtils.loadAudios(this, object : MediaUtils.LoadMediaCallback {
            override fun callback(list: ArrayList<MediaModel>) {
                // Replaces the adapter's whole list rather than appending, so repeated loads do
                // not duplicate entries.
                adapter.setNewInstance(list);
                hideLoading()
            }

        })

    }

}
