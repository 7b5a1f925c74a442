/*
 * Keeps the single application instance in a static field and, when the process starts, sets up
 * the libraries the app uses: permission handling, swipe-back, HTTP, the LitePal database,
 * analytics pre-init and FFmpeg logging. The helper methods build folder paths under the app cache
 * or the shared public media directories. The public media paths end in the app name, and each
 * helper creates its folder before returning the path. A clipboard helper copies plain text.
 */
package com.obreto.converter.kfive;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;

import androidx.multidex.MultiDex;

import com.obreto.converter.kfive.ad.AdConfig;
import com.obreto.converter.kfive.util.FileUtils;
import com.obreto.converter.kfive.util.RxHttpManager;
import com.hjq.permissions.XXPermissions;
import com.qmuiteam.qmui.arch.QMUISwipeBackActivityManager;
import com.umeng.commonsdk.UMConfigure;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.io.File;

import org.litepal.LitePal;

public class App extends Application {

    /**
     * Set in onCreate, so getContext returns null for any code that runs before that, such as code
     * running inside attachBaseContext.
     */
    private static App context;

    //返回应用程序实例
    public static App getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first, so getContext is valid for everything that runs after it during startup.
        context = this;

        // Set once at startup so that XXPermissions treats the app as using scoped storage.
        XXPermissions.setScopedStorage(true);

        //侧滑返回
        QMUISwipeBackActivityManager.init(this);

        //初始化HttpManager
        RxHttpManager.init(this);
        //初始化数据库
        LitePal.initialize(this);
        //友盟
        UMConfigure.preInit(this, AdConfig.UmengId, getString(R.string.channel));
        //关闭调试模式
        RxFFmpegInvoke.getInstance().setDebug(false);



    }

    //方法数超过64K限制解决
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached and before onCreate runs, so classes
        // in secondary dex files can be loaded by the time onCreate starts.
        MultiDex.install(this);
    }

    /**
     * 获取默认目录
     */
    public String getCachePath() {
        // The external cache directory can be null when shared storage is unavailable. In that
        // case, or when the folder does not exist, the internal cache directory is returned
        // instead.
        File externalCacheDir = getExternalCacheDir();
        if (externalCacheDir != null && externalCacheDir.exists()) {
            return externalCacheDir.getAbsolutePath();
        } else {
            return getCacheDir().getAbsolutePath();
        }
    }

    /**
     * @return 返回临时缓存目录
     */
    public String getCacheTempPath() {
        String path = getCachePath() + "/temp";
        // The temp folder is created on every call, so callers can write into it straight away.
        FileUtils.createFolder(path);
        return path;
    }

    /**
     * 获取数据库路径
     */
    public String getDatabasePath(){
        String path = getCachePath() + "/databases";
        // Only prints the result of createFolder; the path is returned whether or not the folder
        // was created.
        System.out.println(FileUtils.createFolder(path));
        return path;
    }

    /*
     * 获取图片路径
     */
    public String getImgPath() {
        // For example, a Pictures directory of /storage/emulated/0/Pictures gives
        // /storage/emulated/0/Pictures followed by a slash and the app name. The Movies, Music,
        // Downloads and Documents methods below build their paths the same way.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + "/" + getText(R.string.app_name);

        System.out.println(FileUtils.createFolder(path));
        return path;
    }

    /*
     * 获取视频路径
     */
    public String getVideoPath() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                .getAbsolutePath() + "/" + getText(R.string.app_name);

        System.out.println(FileUtils.createFolder(path));
        return path;
    }

    /*
     * 获取音频路径
     */
    public String getAudioPath() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                .getAbsolutePath() + "/" + getText(R.string.app_name);

        System.out.println(FileUtils.createFolder(path));
        return path;
    }

    /*
     * 获取下载路径
     */
    public String getDownloadPath() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath() + "/" + getText(R.string.app_name);

        System.out.println(FileUtils.createFolder(path));
        return path;
    }

    /*
     * 获取文档路径
     */
    public  String getDocumentsPath() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                .getAbsolutePath() + "/" +getText(R.string.app_name);

        System.out.println(FileUtils.createFolder(path));
        return path;
    }

    /**
     * 获取系统截图路径
     * @param type
     * 1：DCIM目录
     * 其他：Pictures目录
     */
    public String getSystemScreenshotPath(int type) {
        // A type of 1 picks DCIM and any other value picks Pictures, so type 1 gives
        // .../DCIM/Screenshots and type 0 gives .../Pictures/Screenshots. Unlike the other path
        // methods, this one does not append the app name.
        String path = Environment.getExternalStoragePublicDirectory(type ==
                        1? Environment.DIRECTORY_DCIM: Environment.DIRECTORY_PICTURES)
                .getAbsolutePath();
        path = path + "/Screenshots";
        System.out.println("getSystemScreenshotPath: " + path);
        FileUtils.createFolder(path);
        return path;
    }

    /**
     * 复制文本到剪贴板
     */
    public void copyText(String text){
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The label "text" is only the clip's description; the content placed on the clipboard is
        // the given string.
        ClipData clipData = ClipData.newPlainText("text", text);
        clipboardManager.setPrimaryClip(clipData);
    }
}
