/*
 * Builds a document-picking screen with six tabs, each page a WjFragment created with its own
 * integer argument. On init it sets up the top bar and checks whether either the
 * manage-external-storage or the write-external-storage permission is granted. If one is, the
 * pager is built at once. Otherwise an empty view offers a button that requests the manage
 * permission and builds the pager once the permission callback fires. Banner ads are requested
 * after the permission branch, whichever way it went.
 */
package com.obreto.converter.kfive.activity

import android.Manifest
import android.view.View
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.ad.AdActivity
import com.obreto.converter.kfive.fragment.WjFragment
import com.obreto.converter.kfive.util.MyPermissionsUtils
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.arch.QMUIFragmentPagerAdapter
import kotlinx.android.synthetic.main.activity_wj.*

class WjActivity : AdActivity() {
    override fun init() {
        topBar.setTitle("选择文档")
        //添加顶部返回按钮
        topBar.addLeftBackImageButton().setOnClickListener { onBackPressed() }
        //判断文件读写权限
        if (XXPermissions.isGranted(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE) || XXPermissions.isGranted(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            initPagers()
        } else {
            // On this path the pager is not built, so the tabs stay empty until the request
            // succeeds; the button requests only the manage permission, even though either
            // permission passes the check above.
            empty_view.show(false, "", "未授予储存权限，无法获取本地文档", "去授权", View.OnClickListener {
                MyPermissionsUtils.requestPermissionsTurn(
                    mActivity,
                    object : MyPermissionsUtils.HavePermissionListener {
                        override fun havePermission() {

                            // Shows a loading state while the pager is built, then hides the
                            // empty view so the pager shows.
                            empty_view.show(true, "正在加载...", null, null, null)
                            initPagers()
                            empty_view.hide()
                        }
                    },
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE
                )
            })
        }


        //广告布局
        showSecondPageAd_TwoBanner(bannerView, bannerView2)
    }

    // Binds a new adapter every time it runs, so a second call replaces the pages rather than
    // adding to them.
    fun initPagers() {
        //根pageradapter
        var pagerAdapter = object : QMUIFragmentPagerAdapter(supportFragmentManager) {

            // Maps each tab position to a fragment argument. Positions 0 to 4 have their own
            // branch, and position 5, the last one getCount allows, falls to the else branch and
            // gets WjFragment(7).
            override fun createFragment(position: Int): QMUIFragment {
                if (position == 0) {
                    return WjFragment(6)
                } else if (position == 1) {
                    return WjFragment(3)
                } else if (position == 2) {
                    return WjFragment(4)
                } else if (position == 3) {
                    return WjFragment(5)
                } else if (position == 4) {
                    return WjFragment(0)
                } else {
                    return WjFragment(7)
                }
            }

            // The titles must follow the same order as createFragment. For example, position 3
            // gets the title "PPT" and is paired with WjFragment(5).
            override fun getPageTitle(position: Int): CharSequence {
                if (position == 0) {
                    return "全部"
                } else if (position == 1) {
                    return "Word"
                } else if (position == 2) {
                    return "Excel"
                } else if (position == 3) {
                    return "PPT"
                } else if (position == 4) {
                    return "PDF"
                } else {
                    return "TXT"
                }
            }

            // This count must match the branches above. A larger count would make every extra page
            // repeat the else branch's fragment and title.
            override fun getCount(): Int {
                return 6
            }
        }
        contentViewPager.setAdapter(pagerAdapter)
        // The tab segment is bound after the adapter is set, so it can read the page titles from
        // that adapter.
        tabSegment.setupWithViewPager(contentViewPager)

    }


    override fun getContentViewId(): Int {
        return R.layout.activity_wj
    }

}
