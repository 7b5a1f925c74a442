/*
 * Base for screens that show ads and tip dialogs. showVideoAd either runs adCloseCallBack at once
 * or hands this screen to the shared AdManager, which calls adCloseCallBack when the video closes
 * or fails to load. Subclasses put the action that must follow the ad inside adCloseCallBack. The
 * static timing fields are shared by every screen and by AdFragment, so one watched video starts
 * the wait for all of them. Banners load asynchronously into the containers the caller passes in.
 */
package com.obreto.converter.kfive.ad;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.hjq.permissions.XXPermissions;
import com.obreto.converter.kfive.base.BaseActivity;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.util.List;

public abstract class AdActivity extends BaseActivity {

    /** 上次看完视频广告的时间（毫秒） */
    public static long lastWatchVideo = 0;
    /** 上次弹窗广告的时间（毫秒） */
    public static long lastShowDialog = 0;
    public static boolean onlyOneVideo;
    /** 两次视频广告的最短间隔（毫秒），服务端 adDelay 按分钟给出 */
    public static long AdDelay = 0;

    /**
     * 显示全屏视频广告，关闭后回调 adCloseCallBack。广告关闭、间隔未到或没有广告时直接回调，
     * so the caller's action always runs from adCloseCallBack.
     */
    public void showVideoAd() {
        // Example: with AdDelay 180000 (adDelay of 3 minutes) and a video closed 60000 ms ago,
        // 60000 < 180000, so no ad is requested and the callback runs at once. With lastWatchVideo
        // still 0, the difference is the whole current epoch time, so the first video passes any
        // such delay.
        if (AdConfig.adDisable || System.currentTimeMillis() - lastWatchVideo < AdDelay) {
            adCloseCallBack();
            return;
        }
        // setActivity must come before loadFullVideoAd because the manager reads the stored
        // activity when the load starts. Passing true makes the manager call this screen's
        // adCloseCallBack.
        AdManager.getInstance().setActivity(this).loadFullVideoAd(true);
    }

    //视频广告关闭（或未显示）后回调
    protected void adCloseCallBack() {
    }

    //从系统权限设置页返回
    protected void turnSystemPermissionBack() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return carrying the permission library's request code triggers the hook, whatever
        // resultCode is, so subclasses must check the permission state themselves.
        if (requestCode == XXPermissions.REQUEST_CODE) {
            turnSystemPermissionBack();
        }
    }

    //二级页面两个横幅广告
    public void showSecondPageAd_TwoBanner(ViewGroup bannerView, ViewGroup secondView) {
        if (AdConfig.adDisable) {
            return;
        }
        // Each container gets its own load request, and a null container is skipped inside
        // loadBanner.
        loadBanner(bannerView);
        loadBanner(secondView);
    }

    private void loadBanner(final ViewGroup container) {
        if (container == null) {
            return;
        }
        // The requested width is the screen width in dp, for example 1080 px at density 3 gives
        // 360. The height is passed as 0.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdConfig.getBannerCodeId())
                .setExpressViewAcceptedSize(UIUtils.getScreenWidthDp(this), 0)
                .build();
        TTAdManagerHolder.get().createAdNative(this).loadBannerExpressAd(adSlot,
                new TTAdNative.NativeExpressAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        Log.i("广告TAG", "横幅加载失败 " + code + " " + message);
                    }

                    @Override
                    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                        // The load finishes asynchronously, so the screen may already be closing;
                        // the ad view is then not added.
                        if (ads == null || ads.isEmpty() || isFinishing()) {
                            return;
                        }
                        // Only the first ad of the returned list is shown.
                        TTNativeExpressAd ad = ads.get(0);
                        // Added, not swapped in: some second containers also hold the screen's own views.
                        container.addView(ad.getExpressAdView());
                        ad.render();
                    }
                });
    }

    public void showNormalTip(View view, String msg) {
        showTip(this, view, QMUITipDialog.Builder.ICON_TYPE_INFO, msg);
    }

    public void showErrorTip(View view, String msg) {
        showTip(this, view, QMUITipDialog.Builder.ICON_TYPE_FAIL, msg);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /** A tip dialog shown through the view's queue (safe from worker threads), closed after 1.5 s. */
    static void showTip(final Context context, final View view, final int iconType, final String msg) {
        view.post(() -> {
            final QMUITipDialog dialog = new QMUITipDialog.Builder(context)
                    .setIconType(iconType)
                    .setTipWord(msg)
                    .create();
            dialog.show();
            // The dismiss is posted 1500 ms after show on the same view, so it runs on the main
            // thread as well.
            view.postDelayed(() -> {
                // A view detached with its screen means the dialog's window is gone too.
                if (view.isAttachedToWindow() && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }, 1500);
        });
    }
}
