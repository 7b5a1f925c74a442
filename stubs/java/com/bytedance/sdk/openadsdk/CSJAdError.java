// Replaces com.bytedance.sdk.openadsdk.CSJAdError (the Pangle/CSJ ad SDK, not served here): a plain stand-in written from the app's callers
// (ad/TTAdManagerHolder, activity/LauncherActivity, ad.AdActivity/AdFragment/AdManager); no ad is ever served.
package com.bytedance.sdk.openadsdk;

public final class CSJAdError {

    private final int mCode;
    private final String mMsg;

    public CSJAdError(int code, String msg) {
        mCode = code;
        mMsg = msg;
    }

    public int getCode() {
        return mCode;
    }

    public String getMsg() {
        return mMsg;
    }
}
