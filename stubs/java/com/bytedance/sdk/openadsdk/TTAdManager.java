// Replaces com.bytedance.sdk.openadsdk.TTAdManager (the Pangle/CSJ ad SDK, not served here): a plain stand-in written from the app's callers
// (ad/TTAdManagerHolder, activity/LauncherActivity, ad.AdActivity/AdFragment/AdManager); no ad is ever served.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdManager {

    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
