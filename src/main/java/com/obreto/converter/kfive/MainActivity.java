/*
 * Main screen with three bottom tabs (home, tools, mine) linked to a non-swipeable pager of three
 * fragments, plus banner ads. The layout comes from getContentViewId. The init override builds the
 * tabs, then the pages, links the two, starts the ad flow and initializes the recorder library.
 * Tabs and pages are matched by position, so their order in initTabs and initPages must stay the
 * same.
 */
package com.obreto.converter.kfive;

import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import butterknife.BindView;

import com.obreto.converter.kfive.ad.AdActivity;
import com.obreto.converter.kfive.ad.AdConfig;
import com.obreto.converter.kfive.ad.AdManager;
import com.obreto.converter.kfive.base.BaseFragment;
import com.obreto.converter.kfive.fragment.HomeFrament;
import com.obreto.converter.kfive.fragment.SettingFragment;
import com.obreto.converter.kfive.fragment.ToolFragment;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIViewPager;
import com.qmuiteam.qmui.widget.tab.QMUITab;
import com.qmuiteam.qmui.widget.tab.QMUITabBuilder;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tech.oom.idealrecorder.IdealRecorder;

public class MainActivity extends AdActivity {
    @BindView(R.id.pager)
    QMUIViewPager viewPager;
    @BindView(R.id.tabs)
    QMUITabSegment tabSegment;
    @BindView(R.id.bannerView)
    FrameLayout bannerView;

    private ArrayList<BaseFragment> mPages;
    /**
     * Serves the fixed fragment list by index. It keeps the caller's list reference, so the pager
     * works with the same three fragment instances held in mPages.
     */
    private class PageAdapter extends FragmentPagerAdapter {
        private List<BaseFragment> list;

        public PageAdapter(FragmentManager fm, List<BaseFragment> _list) {
            super(fm);
            list = _list;
        }

        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }
    }
    private Map<String, Boolean> dialogMap = new HashMap<>();



    @Override
    protected void init() {
        // Applies a fade transition when the screen opens.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        // The tabs have to exist before initPages links the segment to the pager in its last step.
        initTabs();
        initPages();

        //开启弹窗
        showDialogAd();

        IdealRecorder.init(this);
    }

    private void showDialogAd(){
        // No ads are shown when ads are disabled. Otherwise the full-screen video ad loads only
        // when vacation equals 2, and the two banners are shown in every enabled case.
        if (AdConfig.adDisable) return;
        if (AdConfig.vacation == 2) {
            AdManager.getInstance().setActivity(this).loadFullVideoAd(false);
        }
        // 第二个页面 底部 banner + sp banner
        showSecondPageAd_TwoBanner(bannerView, (ViewGroup) findViewById(R.id.spBannerView));
    }

    //底部tab设置
    private void initTabs() {
        // One builder is reused for all three tabs. Each tab overrides the icons and text before
        // build, while the bold typeface, the 9sp text size and the icon settings set here carry
        // over to every tab.
        QMUITabBuilder tabBuilder = tabSegment.tabBuilder();

        tabBuilder.setTypeface(null, Typeface.DEFAULT_BOLD);
        tabBuilder.setSelectedIconScale(1f)
                .setTextSize(QMUIDisplayHelper.sp2px(this, 9), QMUIDisplayHelper.sp2px(this, 9))
                .setDynamicChangeIconColor(false);

        QMUITab homeTab = tabBuilder.setNormalDrawable(ContextCompat.getDrawable(this, R.mipmap.tab1_nor)).
                setSelectedDrawable(ContextCompat.getDrawable(this, R.mipmap.tab1_sel))
                .setText("首页")
                .setDynamicChangeIconColor(false).skinChangeWithTintColor(false)
                .build(this);
        QMUITab toolTab = tabBuilder.setNormalDrawable(ContextCompat.getDrawable(this, R.mipmap.tab2_nor))
                .setSelectedDrawable(ContextCompat.getDrawable(this, R.mipmap.tab2_sel))
                .setText("工具")
                .setDynamicChangeIconColor(false).skinChangeWithTintColor(false)
                .build(this);
        QMUITab mineTab = tabBuilder.setNormalDrawable(ContextCompat.getDrawable(this, R.mipmap.tab5_nor))
                .setSelectedDrawable(ContextCompat.getDrawable(this, R.mipmap.tab5_sel))
                .setText("我的")
                .setDynamicChangeIconColor(false).skinChangeWithTintColor(false)
                .build(this);

        tabSegment.addTab(homeTab);
        tabSegment.addTab(toolTab);
        tabSegment.addTab(mineTab);

        // Refreshes the segment after the three tabs are added.
        tabSegment.notifyDataChanged();
    }

    private void initPages() {
        mPages = new ArrayList<>();
        mPages.add(new HomeFrament());
        mPages.add(new ToolFragment());
        mPages.add(new SettingFragment());

        PageAdapter pageAdapter = new PageAdapter(getSupportFragmentManager(), mPages);
        viewPager.setAdapter(pageAdapter);
        // Pages change only when a tab is tapped, never by swiping.
        viewPager.setSwipeable(false);

        // Segment index i follows pager page i: home, tools, settings.
        tabSegment.setupWithViewPager(viewPager, false);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_main;
    }

}
