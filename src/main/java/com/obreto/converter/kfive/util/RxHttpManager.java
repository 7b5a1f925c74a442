/*
 * Configures RxHttp with its own OkHttp client and the server base url, taken from the given
 * Application's resources.
 */
package com.obreto.converter.kfive.util;

import android.app.Application;

import com.obreto.converter.kfive.R;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import rxhttp.wrapper.param.RxHttp;

//网络请求初始化
public class RxHttpManager {

    public static void init(Application context) {
        // Connect, read and write each give up after 10 seconds, so a stalled server fails a
        // request instead of hanging it.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        RxHttp.init(client);
        // Relative urls such as "api/queryConfigByKey" are resolved against the server_url setting.
        RxHttp.setBaseUrl(context.getString(R.string.server_url));
    }
}
