// Replaces com.bytedance.sdk.openadsdk.TTAdConfig (the Pangle/CSJ ad SDK, not served here): a plain stand-in written from the app's callers
// (ad/TTAdManagerHolder, activity/LauncherActivity, ad.AdActivity/AdFragment/AdManager); no ad is ever served.
package com.bytedance.sdk.openadsdk;

/** The SDK settings; a stand-in without ads has no use for them. */
public final class TTAdConfig {

    private TTAdConfig() {
    }

    /**
     * Every setting is ignored here, while the SDK applies them when it starts.
     */
    public static final class Builder {
        public Builder appId(String appId) {
            return this;
        }

        public Builder data(String data) {
            return this;
        }

        public Builder useTextureView(boolean useTextureView) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder allowShowNotify(boolean allowShowNotify) {
            return this;
        }

        public Builder supportMultiProcess(boolean supportMultiProcess) {
            return this;
        }

        public Builder directDownloadNetworkType(int... networkTypes) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig();
        }
    }
}
