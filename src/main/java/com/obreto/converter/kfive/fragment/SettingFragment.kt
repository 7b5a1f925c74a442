package com.obreto.converter.kfive.fragment

import androidx.viewpager2.widget.ViewPager2
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.activity.FeedbackActivity
import com.obreto.converter.kfive.activity.PrivacyActivity
import com.obreto.converter.kfive.ad.AdFragment
import com.obreto.converter.kfive.ad.TTAdManagerHolder
import com.obreto.converter.kfive.adapter.FragmentAdapter2
import com.obreto.converter.kfive.base.BaseFragment
import com.obreto.converter.kfive.entity.MessageEvent
import kotlinx.android.synthetic.main.fragment_setting.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.internals.AnkoInternals

class SettingFragment : AdFragment() {

    override fun getLayoutId() = R.layout.fragment_setting

    override fun initKotlinWidget() {
        topBar.setTitle("我的")
        tv_feedback.setOnClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), FeedbackActivity::class.java, emptyArray())
        }
        tv_policy.setOnClickListener { PrivacyActivity.showRule(requireContext(), PrivacyActivity.ShowPolicy) }
        tv_agreement.setOnClickListener { PrivacyActivity.showRule(requireContext(), PrivacyActivity.ShowUserAgreement) }
        // The stored state is shown before the listener is set, so showing it stores nothing.
        switch_notice.isChecked = TTAdManagerHolder.getNoticeState()
        switch_notice.setOnCheckedChangeListener { _, isChecked -> TTAdManagerHolder.updateNotice(isChecked) }

        // Page order matters: onMessageEvent turns to index 1, which must stay 我的作品.
        val pagerAdapter = FragmentAdapter2(
            this,
            arrayListOf<BaseFragment>(SoundRecordFragment(), WorkFragment()),
            arrayListOf("录音", "我的作品")
        )
        setting_pager.adapter = pagerAdapter
        pagerAdapter.setupWithViewPager(setting_tab, setting_pager)

        // initKotlinWidget can run again for a new view, and EventBus throws when the same
        // subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Unregisters while the view goes, and drops the pager's adapter so its pages leave the child
     * fragment manager with the view; the next view gets fresh pages.
     */
    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        view?.findViewById<ViewPager2>(R.id.setting_pager)?.adapter = null
        super.onDestroyView()
    }

    /**
     * The only MessageEvent posted is SoundRecordFragment's soundRecordTurnEvent() after a
     * recording is saved: turn to 我的作品.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        // Delivered on the main thread. It is registered only between initKotlinWidget and
        // onDestroyView, so setting_pager exists here.
        setting_pager.currentItem = 1
    }
}
