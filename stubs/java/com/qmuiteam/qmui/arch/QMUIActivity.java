// Replaces com.qmuiteam.qmui.arch.QMUIActivity (QMUI's arch module, not served here); a replacement
// written from the app's callers (base.BaseActivity extends it; screens find a SwipeBackLayout as child 0
// of android.R.id.content).
package com.qmuiteam.qmui.arch;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.qmuiteam.qmui.skin.QMUISkinManager;

/**
 * An AppCompatActivity whose content view sits inside a {@link SwipeBackLayout}, registered with
 * QMUI's default skin manager while started, so QMUI widgets take their skin values from the theme
 * (the top bar's back arrow its image tint).
 */
public class QMUIActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        QMUISkinManager.defaultInstance(this).register(this);
    }

    @Override
    protected void onStop() {
        QMUISkinManager.defaultInstance(this).unRegister(this);
        super.onStop();
    }

    @Override
    public void setContentView(int layoutResID) {
        SwipeBackLayout swipeBackLayout = new SwipeBackLayout(this);
        LayoutInflater.from(this).inflate(layoutResID, swipeBackLayout, true);
        super.setContentView(swipeBackLayout);
    }

    @Override
    public void setContentView(View view) {
        SwipeBackLayout swipeBackLayout = new SwipeBackLayout(this);
        swipeBackLayout.addView(view);
        super.setContentView(swipeBackLayout);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        SwipeBackLayout swipeBackLayout = new SwipeBackLayout(this);
        swipeBackLayout.addView(view, params);
        super.setContentView(swipeBackLayout);
    }
}
