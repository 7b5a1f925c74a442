/*
 * Loads and shows full-screen video ads through one process-wide instance. setActivity stores the
 * activity that the next load uses. The load, show and close steps run in SDK callbacks. A close
 * updates AdActivity.lastWatchVideo, and both a close and a load error post the optional onClose
 * to the activity's main thread.
 */
package com.obreto.converter.kfive.ad;

import android.app.Activity;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

//全屏视频广告
public class AdManager {

    private static AdManager instance;

    private Activity mActivity;

    /**
     * Created on the first call and reused afterwards, so mActivity stays whatever the last
     * setActivity call stored.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public AdManager setActivity(Activity activity) {
        mActivity = activity;
        return this;
    }

    /**
     * @param callBack true: the activity's adCloseCallBack() runs once the video is closed or
     *                 fails to load; false (the video shown on entering MainActivity): nothing runs.
     */
    public void loadFullVideoAd(boolean callBack) {
        // Read once here, so only activities that are AdActivity instances can get their callback
        // wired.
        Activity activity = mActivity;
        Runnable onClose = null;
        // For any other activity, or with callBack false, onClose stays null and done runs
        // nothing.
        if (callBack && activity instanceof AdActivity) {
            onClose = ((AdActivity) activity)::adCloseCallBack;
        }
        loadFullVideoAd(onClose);
    }

    /** onClose (may be null) runs on the main thread when the video closes or no video loads. */
    void loadFullVideoAd(final Runnable onClose) {
        // Copied into a final local, so the listeners keep this request's activity even if
        // setActivity is called again before they fire.
        final Activity activity = mActivity;
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdConfig.getVideoCodeId())
                .build();
        TTAdManagerHolder.get().createAdNative(activity).loadFullScreenVideoAd(adSlot,
                new TTAdNative.FullScreenVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        Log.i("广告TAG", "全屏视频加载失败 " + code + " " + message);
                        // A failed load counts as a close, so the caller's action still runs.
                        // lastWatchVideo is not updated, so the next request tries again at once.
                        done(activity, onClose);
                    }

                    @Override
                    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                        ad.setFullScreenVideoAdInteractionListener(
                                new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                                    @Override
                                    public void onAdShow() {
                                    }

                                    @Override
                                    public void onAdVideoBarClick() {
                                    }

                                    @Override
                                    public void onAdClose() {
                                        // Only a closed video starts the AdDelay wait that
                                        // showVideoAd in AdActivity and AdFragment checks.
                                        AdActivity.lastWatchVideo = System.currentTimeMillis();
                                        done(activity, onClose);
                                    }

                                    @Override
                                    public void onVideoComplete() {
                                    }

                                    @Override
                                    public void onSkippedVideo() {
                                    }
                                });
                        // The video is shown as soon as it loads, without waiting for
                        // onFullScreenVideoCached.
                        ad.showFullScreenVideoAd(activity);
                    }

                    @Override
                    public void onFullScreenVideoCached() {
                    }
                });
    }

    private static void done(Activity activity, Runnable onClose) {
        if (onClose != null) {
            // runOnUiThread runs the callback at once when already on the main thread and posts it
            // otherwise, so SDK callbacks on other threads can touch views.
            activity.runOnUiThread(onClose);
        }
    }
}
