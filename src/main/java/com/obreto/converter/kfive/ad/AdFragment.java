/*
 * Fragment counterpart of AdActivity's video and tip helpers. It reads the same static timing
 * fields in AdActivity and passes its own fragmentAdClose to the manager as a Runnable. A single
 * field holds the fragment's loading dialog, so that only one is open at a time.
 */
package com.obreto.converter.kfive.ad;

import android.view.View;

import com.obreto.converter.kfive.base.BaseFragment;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

public abstract class AdFragment extends BaseFragment {

    private QMUITipDialog mLoadingDialog;

    /** Same rules as AdActivity.showVideoAd; fragmentAdClose runs after the ad, or at once without one. */
    public void showVideoAd() {
        if (AdConfig.adDisable
                || System.currentTimeMillis() - AdActivity.lastWatchVideo < AdActivity.AdDelay) {
            fragmentAdClose();
            return;
        }
        // The fragment's own method is passed instead of the boolean form, which would call the
        // host activity's adCloseCallBack rather than fragmentAdClose.
        AdManager.getInstance().setActivity(requireActivity()).loadFullVideoAd(this::fragmentAdClose);
    }

    //视频广告关闭（或未显示）后回调
    protected void fragmentAdClose() {
    }

    public void showLoading(String msg) {
        // Closing the previous dialog first keeps at most one loading dialog in mLoadingDialog.
        hideLoading();
        mLoadingDialog = new QMUITipDialog.Builder(requireContext())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(msg)
                .create();
        mLoadingDialog.show();
    }

    public void hideLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        mLoadingDialog = null;
    }

    public void showErrorTip(View view, String msg) {
        AdActivity.showTip(requireContext(), view, QMUITipDialog.Builder.ICON_TYPE_FAIL, msg);
    }
}
