/*
 * Runs the startup screen: it fetches remote ad settings into AdConfig and into AdActivity's
 * static fields, then after a short pause either shows a full-screen splash ad or goes straight to
 * MainActivity. init picks one of two config requests, and each one retries on network error and
 * then calls showMain. showMain decides whether ads run, initializes analytics and the ad SDK, and
 * calls loadSplashAd. Ad close, load or render failure, SDK init failure and disabled ads all end
 * in goToMainActivity, which starts MainActivity and finishes this screen.
 */
package com.obreto.converter.kfive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.obreto.converter.kfive.BuildConfig;
import com.obreto.converter.kfive.MainActivity;
import com.obreto.converter.kfive.R;
import com.obreto.converter.kfive.ad.AdActivity;
import com.obreto.converter.kfive.ad.AdConfig;
import com.obreto.converter.kfive.ad.TTAdManagerHolder;
import com.obreto.converter.kfive.ad.UIUtils;
import com.obreto.converter.kfive.base.BaseActivity;
import com.obreto.converter.kfive.entity.AdConfigModel;
import com.rxjava.rxlife.RxLife;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.reactivex.rxjava3.observers.ResourceObserver;

import java.util.Map;

import rxhttp.wrapper.param.RxHttp;

public class LauncherActivity extends BaseActivity {

    @BindView(R.id.splash_container)
    FrameLayout mSplashContainer;
    //开屏广告加载超时时间
    private static final int AD_TIME_OUT = 3500;
    /**
     * Counts config request attempts and is shared by both request methods. Starting at 1, the
     * first two failures retry, and the third failed attempt gives up and calls showMain.
     */
    private int loadCount = 1;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_launcher;
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so the no-title and fullscreen
        // setup runs ahead of super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //全屏设置，隐藏窗口所有装饰
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        // When a launch only brings an already running task to the front, this extra instance
        // closes at once instead of repeating the ad flow.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // 如果这个activity已在运行，直接结束
            finish();
            return;
        }

        // Resets AdActivity's static lastWatchVideo, lastShowDialog and onlyOneVideo at each fresh
        // start, because static fields keep their values across activities in the same process.
        AdActivity.lastWatchVideo = 0;
        AdActivity.lastShowDialog = 0;
        AdActivity.onlyOneVideo = true;

        // With app id "1" or an empty splash code id, the fixed key is queried to fill in the ad
        // ids. Otherwise the stored app id is used as the key and only the switches are fetched.
        if ("1".equals(AdConfig.getAdAppId()) || TextUtils.isEmpty(AdConfig.getSplashCodeId())) {
            queryAdMethod();
        } else {
            initAdConfig();
        }
    }

    /**
     * Called only from the delayed task in showMain, and only when ads are enabled, using the
     * channel string resource.
     */
    private void initUmeng() {
        UMConfigure.init(this, AdConfig.UmengId, getString(R.string.channel), UMConfigure.DEVICE_TYPE_PHONE, "");
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 turns off the exit animation for each finish, including the one in
        // goToMainActivity.
        overridePendingTransition(0, 0);
    }

    private void showMain() {
        // An empty splash code id forces ads off, whatever the server returned.
        if (TextUtils.isEmpty(AdConfig.getSplashCodeId())) {
            AdConfig.adDisable = true;
        }

        // Waits 500 ms before deciding. The ad SDK is initialized only when it is not already up,
        // and an init failure marks ads disabled before moving on.
        new Handler().postDelayed(() -> {
            if (!AdConfig.adDisable) {
                initUmeng();

                Log.i("广告TAG", "开始初始化");
                if (TTAdSdk.isInitSuccess()) {
                    Log.i("广告TAG", "初始化成功1");
                    loadSplashAd();
                } else {
                    TTAdManagerHolder.init(new TTAdSdk.InitCallback() {
                        @Override
                        public void success() {
                            Log.i("广告TAG", "初始化成功");
                            loadSplashAd();
                        }

                        @Override
                        public void fail(int i, String s) {
                            Log.i("广告TAG", "初始化失败");
                            AdConfig.adDisable = true;
                            goToMainActivity();
                        }
                    });
                }
            } else {
                goToMainActivity();
            }
        }, 500);
    }

    /**
     * Queries with a fixed key and copies the returned map into AdConfig's ad ids. Map keys are
     * read as named, so a missing key passes null to the setter.
     */
    private void queryAdMethod() {
        RxHttp.postForm("api/queryConfigByKey")
                .add("key", "com.obreto.converter.kfive")
                .asClass(AdConfigModel.class)
                .to(RxLife.toMain(this))
                .subscribe(new ResourceObserver<AdConfigModel>() {
                    @Override
                    public void onNext(@io.reactivex.rxjava3.annotations.NonNull AdConfigModel model) {
                        if (model.getCode() == 200) {
                            Map<String, String> map = model.getObj();
                            if (map != null) {
                                AdConfig.setAdAppId(map.get("appName"));
                                AdConfig.setSplashCodeId(map.get("huawei"));
                                AdConfig.setVideoCodeId(map.get("vivo"));
                                AdConfig.setDialogCodeId(map.get("xiaomi"));
                                AdConfig.setBannerCodeId(map.get("oppo"));
                                AdConfig.setFeedCodeId(map.get("three"));

                                // Here closeAd 1 only turns ads off; any other value leaves
                                // adDisable as it was.
                                if (model.getCloseAd() == 1) {
                                    AdConfig.adDisable = true;
                                }

                                // vacation is applied in order: the server value, then 0 when
                                // status is "0", then adMode "1" or "2" overrides both. Example:
                                // vacation 3, status "0" and adMode "2" ends as 2.
                                AdConfig.vacation = model.getVacation();
                                if ("0".equals(map.get("status"))) {
                                    AdConfig.vacation = 0;
                                }

                                String adMode = map.get("adMode");
                                if ("1".equals(adMode)) {
                                    AdConfig.vacation = 1;
                                } else if ("2".equals(adMode)) {
                                    AdConfig.vacation = 2;
                                }

                                String adDelay = map.get("adDelay");
                                if (!TextUtils.isEmpty(adDelay)) {
                                    try {
                                        // The value is in minutes: "5" becomes 5 × 60 × 1000 =
                                        // 300000 ms. A non-numeric value is logged and the
                                        // previous AdDelay is kept.
                                        AdActivity.AdDelay = Integer.parseInt(adDelay) * 60 * 1000;
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }

                            } else {
                                // Without a map, adDisable is assigned directly from closeAd, so
                                // it can also become false here.
                                AdConfig.adDisable = model.getCloseAd() == 1;
                            }
                        } else {
                            AdConfig.adDisable = model.getCloseAd() == 1;
                        }

                        // Called for every delivered response, whatever its code, so startup
                        // continues.
                        showMain();
                    }

                    @Override
                    public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                        // Retries the same request until loadCount passes 2, then proceeds with
                        // whatever AdConfig already holds.
                        if (loadCount > 2) {
                            showMain();
                        } else {
                            loadCount++;
                            queryAdMethod();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Uses the stored app id as the key and reads only on/off switches and timing, not ad ids.
     */
    private void initAdConfig() {
        RxHttp.postForm("api/queryConfigByKey")
                .add("key", AdConfig.getAdAppId())
                .asClass(AdConfigModel.class)
                .to(RxLife.toMain(this))
                .subscribe(new ResourceObserver<AdConfigModel>() {
                    @Override
                    public void onNext(@io.reactivex.rxjava3.annotations.NonNull AdConfigModel model) {
                        if (model.getCode() == 200) {
                            Map<String, String> map = model.getObj();
                            if (map != null) {
                                String status = map.get("status");
                                // Ads are switched off when status is "0" and the map's entry
                                // under this build's channel name equals the version name,
                                // ignoring case.
                                if ("0".equals(status) && BuildConfig.VERSION_NAME.equalsIgnoreCase(map.get(getString(R.string.channel)))) {
                                    AdConfig.adDisable = true;
                                }

                                if (model.getCloseAd() == 1) {
                                    AdConfig.adDisable = true;
                                }

                                AdConfig.vacation = model.getVacation();
                                if ("0".equals(status)) {
                                    AdConfig.vacation = 0;
                                }

                                String adMode = map.get("adMode");
                                if ("1".equals(adMode)) {
                                    AdConfig.vacation = 1;
                                } else if ("2".equals(adMode)) {
                                    AdConfig.vacation = 2;
                                }

                                String adDelay = map.get("adDelay");
                                if (!TextUtils.isEmpty(adDelay)) {
                                    try {
                                        AdActivity.AdDelay = Integer.parseInt(adDelay) * 60 * 1000;
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }

                            } else {
                                AdConfig.adDisable = model.getCloseAd() == 1;
                            }
                        } else {
                            AdConfig.adDisable = model.getCloseAd() == 1;
                        }

                        showMain();
                    }

                    @Override
                    public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                        // Same retry rule as queryAdMethod: three attempts in total.
                        if (loadCount > 2) {
                            showMain();
                        } else {
                            loadCount++;
                            initAdConfig();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * Sizes the request to the full screen, in dp for the express view and in pixels for the
     * image. It waits up to AD_TIME_OUT (3500 ms) for the ad.
     */
    final void loadSplashAd() {
        int screenWidthInPx = UIUtils.getScreenWidthInPx(this);
        int heightPixels = UIUtils.getScreenHeight(this);

        float width = UIUtils.getScreenWidthDp(this);
        float height = UIUtils.px2dip(this, heightPixels);

        //创建开屏广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdConfig.getSplashCodeId())
                .setExpressViewAcceptedSize(width, height)
                .setImageAcceptedSize(screenWidthInPx, heightPixels)
                .build();

        //创建TTAdNative对象
        TTAdNative adNative = TTAdManagerHolder.get().createAdNative(this);

        //请求广告，调用开屏广告异步请求接口，对请求回调的广告作渲染处理
        adNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {

            // Loading alone shows nothing; the ad is displayed only once rendering succeeds.
            @Override
            public void onSplashLoadSuccess() {

            }

            @Override
            public void onSplashLoadFail(CSJAdError error) {
                goToMainActivity();
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                // With a null ad, nothing is shown and this callback does not navigate.
                if (csjSplashAd == null) {
                    return;
                }

                mSplashContainer.setVisibility(View.VISIBLE);

                csjSplashAd.showSplashView(mSplashContainer);

                //设置开屏广告交互监听
                csjSplashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                    @Override
                    public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                        Log.d("广告TAG", "onAdShow");
                    }

                    @Override
                    public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                        Log.d("广告TAG", "onAdClicked");
                    }

                    @Override
                    public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {

                        // Any closeType leads on to MainActivity.
                        goToMainActivity();
                    }
                });
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError error) {
                goToMainActivity();
            }
        }, AD_TIME_OUT);

    }

    /**
     * 进入MainActivity
     */
    final void goToMainActivity() {
        // Can be reached from several ad callbacks. It clears the container so the ad view is
        // detached before this screen finishes.
        Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
        startActivity(intent);
        if (mSplashContainer != null) {
            mSplashContainer.removeAllViews();
        }
        this.finish();
    }
}
