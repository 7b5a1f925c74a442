// Replaces com.bytedance.sdk.openadsdk.TTNativeExpressAd (the Pangle/CSJ ad SDK, not served here): a plain stand-in written from the app's callers
// (ad/TTAdManagerHolder, activity/LauncherActivity, ad.AdActivity/AdFragment/AdManager); no ad is ever served.
package com.bytedance.sdk.openadsdk;

import android.view.View;

/** A loaded express (banner) ad; the stand-in never loads one. */
public interface TTNativeExpressAd {

    void render();

    View getExpressAdView();
}
