package com.obreto.converter.kfive.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import butterknife.ButterKnife;

import com.qmuiteam.qmui.arch.QMUIActivity;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

/**
 * Sets the layout, binds ButterKnife, then calls init(); subclasses only supply the layout id and
 * init.
 */
public abstract class BaseActivity extends QMUIActivity {

    protected Context mContext;
    protected Activity mActivity;

    /** The one loading dialog of this screen; null while none is shown. */
    private QMUITipDialog mLoadingDialog;

    protected abstract int getContentViewId();

    protected abstract void init();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before init(), so ButterKnife fields and synthetic views exist there.
        setContentView(getContentViewId());
        // Must follow setContentView, since binding looks up views in that content.
        ButterKnife.bind(this);
        // Set before init(), so init can already use them.
        mContext = this;
        mActivity = this;
        init();
    }

    //显示等待框，可按返回键关闭
    public void showLoading(String msg) {
        showLoadingDialog(msg, true);
    }

    //显示等待框，处理文件时不可取消
    public void showLoadingC(String msg) {
        showLoadingDialog(msg, false);
    }

    //隐藏等待框；处理回调可能不在主线程
    public void hideLoading() {
        runOnUiThread(this::dismissLoading);
    }

    private void showLoadingDialog(String msg, boolean cancelable) {
        // Posted to the main thread, so worker threads may call it; the dialog is built there.
        runOnUiThread(() -> {
            // Any dialog already shown is closed first, so repeated calls never stack dialogs.
            dismissLoading();
            mLoadingDialog = new QMUITipDialog.Builder(this)
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord(msg)
                    .create();
            // Not cancelable: the back key does not close it while files are processed.
            mLoadingDialog.setCancelable(cancelable);
            mLoadingDialog.show();
        });
    }

    @Override
    protected void onDestroy() {
        // Closed with the screen, so a late hideLoading finds nothing left to dismiss.
        dismissLoading();
        super.onDestroy();
    }

    private void dismissLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        // Always cleared, so a dismissed dialog is never reused.
        mLoadingDialog = null;
    }
}
