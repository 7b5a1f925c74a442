package com.obreto.converter.kfive.ad;

import android.content.Context;
import android.content.SharedPreferences;

import com.obreto.converter.kfive.App;

/**
 * 广告配置。开关每次启动由 LauncherActivity 按服务端配置重新设置；应用 id 和各广告位 id 保存在本地，
 * 下次启动直接按应用 id 查询。
 */
public class AdConfig {

    /** 友盟 appkey; empty until the app has one, so Umeng reports nothing. */
    public static final String UmengId = "";

    /** 总开关：true 不显示任何广告 */
    public static boolean adDisable = false;

    /** 广告模式（服务端 vacation / adMode）：2 时首页加载全屏视频 */
    public static int vacation = 0;

    /**
     * Every read and write goes to the same private "AdConfig" file, so a value set by one call is
     * seen by the next one.
     */
    private static SharedPreferences sp() {
        return App.getContext().getSharedPreferences("AdConfig", Context.MODE_PRIVATE);
    }

    private static void put(String key, String value) {
        // apply changes memory at once and writes to disk in the background.
        sp().edit().putString(key, value).apply();
    }

    /** "1" until the server has given an app id. */
    public static String getAdAppId() {
        return sp().getString("adAppId", "1");
    }

    public static void setAdAppId(String adAppId) {
        put("adAppId", adAppId);
    }

    /** An empty splash id turns the ads off (LauncherActivity.showMain). */
    public static String getSplashCodeId() {
        return sp().getString("splashCodeId", "");
    }

    public static void setSplashCodeId(String splashCodeId) {
        put("splashCodeId", splashCodeId);
    }

    public static String getVideoCodeId() {
        // Empty until the server has given a video id.
        return sp().getString("videoCodeId", "");
    }

    public static void setVideoCodeId(String videoCodeId) {
        put("videoCodeId", videoCodeId);
    }

    public static void setDialogCodeId(String dialogCodeId) {
        put("dialogCodeId", dialogCodeId);
    }

    public static String getBannerCodeId() {
        // Empty until the server has given a banner id.
        return sp().getString("bannerCodeId", "");
    }

    public static void setBannerCodeId(String bannerCodeId) {
        put("bannerCodeId", bannerCodeId);
    }

    public static void setFeedCodeId(String feedCodeId) {
        put("feedCodeId", feedCodeId);
    }
}
