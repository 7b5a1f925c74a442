// Replaces com.bytedance.sdk.openadsdk.TTFullScreenVideoAd (the Pangle/CSJ ad SDK, not served here): a plain stand-in written from the app's callers
// (ad/TTAdManagerHolder, activity/LauncherActivity, ad.AdActivity/AdFragment/AdManager); no ad is ever served.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

/** A loaded full-screen video ad; the stand-in never loads one. */
public interface TTFullScreenVideoAd {

    interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener);

    void showFullScreenVideoAd(Activity activity);
}
