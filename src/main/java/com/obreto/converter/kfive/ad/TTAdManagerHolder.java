/*
 * Initializes the ad SDK once per process and keeps the user's personalized-ads choice in shared
 * preferences. init passes to doInit, which calls TTAdSdk.init with a config from buildConfig the
 * first time and afterwards calls the callback's success straight away. buildConfig and
 * updateNotice both turn the stored flag into SDK data through getData. updateNotice writes the
 * preference first and then pushes the new data to the already running SDK.
 */
package com.obreto.converter.kfive.ad;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.obreto.converter.kfive.App;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 可以用一个单例来保存TTAdManager实例，在需要初始化sdk的时候调用
 *
 */
public class TTAdManagerHolder {

    /**
     * Set as soon as TTAdSdk.init has been called, not when its callback fires, so a later init
     * call reports success without waiting for the first one to finish.
     */
    private static boolean sInit;

    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }

    public static void init(final TTAdSdk.InitCallback initCallback) {
        doInit(initCallback);
    }

    //广告sdk的初始化操作，已初始化时直接回调成功
    private static void doInit(final TTAdSdk.InitCallback initCallback) {
        if (!sInit) {
            TTAdSdk.init(App.getContext(), buildConfig(), initCallback);
            sInit = true;
        } else if (initCallback != null) {
                initCallback.success();
        }
    }

    private static TTAdConfig buildConfig() {
        // The two builders differ only in that other values of vacation also call
        // directDownloadNetworkType() with no arguments.
        if(AdConfig.vacation==2){
            return new TTAdConfig.Builder()
                    .appId(AdConfig.getAdAppId())
                    .data(getData(getNoticeState()))
                    .useTextureView(true) //使用TextureView控件播放视频,默认为SurfaceView,当有SurfaceView冲突的场景，可以使用TextureView
                    .debug(false)
                    .allowShowNotify(true) //是否允许sdk展示通知栏提示
                    .supportMultiProcess(false)
                    .build();
        }else{
            return new TTAdConfig.Builder()
                    .appId(AdConfig.getAdAppId())
                    .directDownloadNetworkType()
                    .data(getData(getNoticeState()))
                    .useTextureView(true) //使用TextureView控件播放视频,默认为SurfaceView,当有SurfaceView冲突的场景，可以使用TextureView
                    .allowShowNotify(true) //是否允许sdk展示通知栏提示
                    .debug(false)
                    .supportMultiProcess(false)
                    .build();
        }
    }

    /**
     * 广告是否开启个性化推荐  true 开启  false 关闭
     */
    public static void updateNotice(boolean isOpen){
        App.getContext().getSharedPreferences("ADNotice",Context.MODE_PRIVATE)
                .edit().putBoolean("isOpen",isOpen).apply();
        TTAdSdk.updateAdConfig(new TTAdConfig.Builder().data(getData(isOpen)).build());
    }

    /**
     * 广告是否开启状态  true 开启  false 关闭
     */
    public static boolean getNoticeState(){
        // Defaults to true when nothing has been stored, so personalized ads stay on until
        // updateNotice(false) is called.
        return App.getContext().getSharedPreferences("ADNotice",Context.MODE_PRIVATE)
                  .getBoolean("isOpen",true);
    }

    private static String getData(boolean flag){
        try {
            JSONArray jsonArray=new JSONArray();
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("name", "personal_ads_type");
            // getData(true) yields [{"name":"personal_ads_type","value":"1"}], and false gives the
            // same array with "0".
            jsonObject.put("value",flag? "1":"0");
            jsonArray.put(jsonObject);
            return jsonArray.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reached only when building the JSON throws, in which case the SDK receives an empty
        // string.
        return "";
    }

}
