/*
 * Shows either the privacy policy or the user agreement in a WebView, chosen by an int extra set
 * through showRule. It asks the server for the page's path and loads it under the server URL. On a
 * non-200 code or a request error, it falls back to a bundled HTML asset. Once any page finishes
 * loading, two JavaScript calls put the company and app names into it.
 */
package com.obreto.converter.kfive.activity;

import android.content.Context;
import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;

import com.obreto.converter.kfive.R;
import com.obreto.converter.kfive.base.BaseActivity;
import com.obreto.converter.kfive.entity.ChannelIdConfig;
import com.obreto.converter.kfive.entity.PolicyInfoModel;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.observers.ResourceObserver;

import rxhttp.wrapper.param.RxHttp;

public class PrivacyActivity extends BaseActivity {
    /**
     * Starts the screen from the given context; type should be ShowPolicy or ShowUserAgreement.
     */
    public static void showRule(Context context, int type) {
        Intent it = new Intent(context, PrivacyActivity.class);
        it.putExtra("type", type);
        context.startActivity(it);
    }

    public final static int ShowPolicy = 0;
    public final static int ShowUserAgreement = 1;

    @BindView(R.id.webView)
    WebView webView;
    @BindView(R.id.topbar)
    QMUITopBarLayout topBar;


    @Override
    protected int getContentViewId() {
        return R.layout.privacy_ui;
    }

    @Override
    protected void init() {
        // A missing extra means the policy; any value other than ShowPolicy shows the user
        // agreement.
        int type = getIntent().getIntExtra("type", ShowPolicy);

        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the setCompany and textModify calls injected below.
        settings.setJavaScriptEnabled(true);    //支持js
        settings.setDefaultTextEncodingName("UTF-8");    //默认编码UTF-8
        //页面加载完成后注入公司名和应用名
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.evaluateJavascript("setCompany('" + getString(R.string.companyname) + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
                webView.evaluateJavascript("textModify('" + getString(R.string.app_name) + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            }
        });
        // The title is set before the request, so it shows while the page loads.
        if (type == ShowPolicy) {
            topBar.setTitle("隐私政策");
            getPolicyInfo();
        } else {
            topBar.setTitle("用户协议");
            getUserRule();
        }

        topBar.addLeftBackImageButton().setOnClickListener(view -> finish());
    }

    /**
     * Differs from getPolicyInfo only in the umengid value and the fallback asset.
     */
    private void getUserRule() {
        // The dialog is hidden in onError or onComplete, not in onNext.
        showLoading("加载中...");//显示等待框
        RxHttp.postForm("api/getPolicyInfo")
                .add("umengid", "com.obreto.converter.kfive.UserRule")
                .add("channelId", ChannelIdConfig.getValue())
                .asClass(PolicyInfoModel.class)
                .to(RxLife.toMain(this))
                .subscribe(new ResourceObserver<PolicyInfoModel>() {
                    @Override
                    public void onNext(@NonNull PolicyInfoModel model) {
                        System.out.println("onNext: " + model);
                        // Code 200 loads server_url + "m/" + the returned page path, so the path
                        // "a.html" becomes server_url followed by "m/a.html". Any other code loads
                        // the bundled agreement.
                        if (model.getCode() == 200) {
                            webView.loadUrl(getString(R.string.server_url) + "m/" + model.getObj().getPageUrl());
                        } else {
                            webView.loadUrl("file:///android_asset/user_agreement.html");
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        System.out.println("onError: " + e.getMessage());
                        webView.loadUrl("file:///android_asset/user_agreement.html");
                        hideLoading();//隐藏等待框
                    }

                    @Override
                    public void onComplete() {
                        System.out.println("onComplete");
                        hideLoading();//隐藏等待框
                    }
                });
    }

    private void getPolicyInfo() {
        showLoading("加载中...");//显示等待框
        RxHttp.postForm("api/getPolicyInfo")
                .add("umengid", "com.obreto.converter.kfive")
                .add("channelId", ChannelIdConfig.getValue())
                .asClass(PolicyInfoModel.class)
                .to(RxLife.toMain(this))
                .subscribe(new ResourceObserver<PolicyInfoModel>() {
                    @Override
                    public void onNext(@NonNull PolicyInfoModel model) {
                        System.out.println("onNext: " + model);
                        // Same rule as the user agreement, with the bundled privacy policy as the
                        // fallback.
                        if (model.getCode() == 200) {
                            webView.loadUrl(getString(R.string.server_url) + "m/" + model.getObj().getPageUrl());
                        } else {
                            webView.loadUrl("file:///android_asset/privacy_policy.html");
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        System.out.println("onError: " + e.getMessage());
                        // A request error still shows the bundled policy before the dialog is
                        // hidden.
                        webView.loadUrl("file:///android_asset/privacy_policy.html");
                        hideLoading();//隐藏等待框
                    }

                    @Override
                    public void onComplete() {
                        System.out.println("onComplete");
                        hideLoading();//隐藏等待框
                    }
                });
    }
}
