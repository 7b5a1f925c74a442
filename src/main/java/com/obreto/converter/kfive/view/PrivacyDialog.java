/*
 * Shows a consent dialog that cannot be cancelled, with message text linking to the user agreement
 * and privacy policy screens of PrivacyActivity. showPrivacy checks the first flag in the
 * LuckyPrivacy preferences and shows the dialog only while that flag is true. Agreeing clears the
 * flag; declining leaves it, so the dialog comes back on a later call. onCreate sets the text
 * through initView and then refreshView, and show calls refreshView again, so the refreshView text
 * is the one left on screen.
 */
package com.obreto.converter.kfive.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obreto.converter.kfive.R;
import com.obreto.converter.kfive.activity.PrivacyActivity;

public class PrivacyDialog extends Dialog {

    private Button negtiveBn;
    private Button positiveBn;
    private TextView messageTv;
    public OnClickBottomListener onClickBottomListener;

    public PrivacyDialog(Context context, OnClickBottomListener onClickBottomListener) {
        super(context, R.style.CustomDialog);
        this.onClickBottomListener = onClickBottomListener;
    }

    //弹窗显示方式
    public static boolean showPrivacy(Context context, OnClickBottomListener onClickBottomListener) {
        // Returns true and shows the dialog until agreement has been stored, so the caller can
        // wait for a button before going on.
        SharedPreferences preferences = context.getSharedPreferences("LuckyPrivacy", Context.MODE_PRIVATE);
        boolean needShow = preferences.getBoolean("first", true);
        if (needShow) {
            PrivacyDialog privacyDialog = new PrivacyDialog(context, onClickBottomListener);
            privacyDialog.show();
        }
        return needShow;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_dialog_layout);
        // Back presses and outside taps do nothing, so the two buttons are the only way to close
        // the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initView();
        refreshView();
        initEvent();
    }

    private void initEvent() {
        positiveBn.setOnClickListener(v -> {
            SharedPreferences preferences = getContext().getSharedPreferences("LuckyPrivacy", Context.MODE_PRIVATE);
            // apply writes to disk in the background, but the in-memory value changes at once, so
            // a later showPrivacy in the same process already sees false.
            preferences.edit().putBoolean("first", false).apply();
            // The listener runs before dismiss and is required; a null one given to the
            // constructor throws here.
            onClickBottomListener.onPositiveClick();
            dismiss();
        });

        negtiveBn.setOnClickListener(v -> {
            // Declining stores nothing, so the next showPrivacy shows the dialog again.
            onClickBottomListener.onNegtiveClick();
            dismiss();
        });
    }

    /**
     * Builds a four-line message whose two clickable ranges open the matching PrivacyActivity
     * screens; updateDrawState colours them and drops the underline, and LinkMovementMethod is
     * needed for taps to reach the spans.
     */
    private void refreshView() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String ruleStr = "(1)《隐私政策》中我们如何收集信息。\n(2)《隐私政策》中我们如何共享、转让、公开披露您的个人信息。\n用户协议和隐私政策说明：\n阅读完整的《用户协议》和《隐私政策》了解详情信息内容。";
        ssb.append(ruleStr);

        ClickableSpan spanRule = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                PrivacyActivity.showRule(getContext(), PrivacyActivity.ShowUserAgreement);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#FD7B7F"));      //设置文字颜色
                ds.setUnderlineText(false);      //去掉下划线
                ds.clearShadowLayer();
            }
        };
        ClickableSpan spanPolicy = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                PrivacyActivity.showRule(getContext(), PrivacyActivity.ShowPolicy);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#FD7B7F"));      //设置文字颜色
                ds.setUnderlineText(false);      //去掉下划线
                ds.clearShadowLayer();
            }
        };
        // 最后一行中的“用户协议”和“隐私政策”
        ssb.setSpan(spanRule, 71, 75, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Offsets are character indices into ruleStr with exclusive ends, so any change to the
        // text means both pairs must be recounted.
        ssb.setSpan(spanPolicy, 78, 82, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        messageTv.setMovementMethod(LinkMovementMethod.getInstance());
        messageTv.setText(ssb);
    }

    @Override
    public void show() {
        super.show();
        // On first use super.show creates the dialog and runs onCreate, so this call rebuilds the
        // same text just after it.
        refreshView();
    }

    /**
     * Sets the initial paragraph, linking characters 9–13 and 16–20 and colouring them with
     * ForegroundColorSpan because these ClickableSpans keep the default draw state.
     */
    private void initView() {
        negtiveBn = findViewById(R.id.negtive);
        positiveBn = findViewById(R.id.positive);
        messageTv = findViewById(R.id.message);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String ruleStr = "请您先阅读并了解《用户协议》和《隐私政策》我们将严格按照上述协议为您提供服务，保护您的信息安全，点击“同意”即表示您已阅读并同意全部条款，可以继续使用我们的产品和服务。";
        ssb.append(ruleStr);
        ClickableSpan spanRule = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                PrivacyActivity.showRule(getContext(), PrivacyActivity.ShowUserAgreement);
            }
        };
        ClickableSpan spanPolicy = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                PrivacyActivity.showRule(getContext(), PrivacyActivity.ShowPolicy);
            }
        };
        // 书名号内的“用户协议”和“隐私政策”
        ssb.setSpan(spanRule, 9, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(spanPolicy, 16, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        messageTv.setText(ssb);

        ForegroundColorSpan ruleSpan = new ForegroundColorSpan(Color.parseColor("#7A46FF"));        //设置字体颜色
        ForegroundColorSpan policySpan = new ForegroundColorSpan(Color.parseColor("#7A46FF"));        //设置字体颜色

        ssb.setSpan(ruleSpan, 9, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(policySpan, 16, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        messageTv.setMovementMethod(LinkMovementMethod.getInstance());
        messageTv.setText(ssb);
    }

    /**
     * Receives the user's choice; each method runs before the dialog is dismissed.
     */
    public interface OnClickBottomListener {
        void onPositiveClick();

        void onNegtiveClick();
    }
}
