/*
 * Collects a contact and a message from two text fields and, on submit, either warns that nothing
 * was entered or confirms and closes. The tui image closes the screen directly.
 */
package com.obreto.converter.kfive.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.obreto.converter.kfive.R;
import com.obreto.converter.kfive.ad.AdActivity;

public class FeedbackActivity extends AdActivity {

    @BindView(R.id.etContent)
    EditText etContent;
    @BindView(R.id.etContent1)
    EditText etContent1;
    @BindView(R.id.tui) ImageView tui;

    @BindView(R.id.bannerView) FrameLayout bannerView;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_feedback;
    }


    @Override
    protected void init() {
        tui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


    /**
     * The form is accepted when at least one of the two fields has non-whitespace text. Only when
     * both are blank does the screen stay open with a warning. Example: contact "  " and content
     * "hi" gives the success toast and finishes.
     */
    @OnClick({R.id.btnSubmit})
    public void onViewClick(View view) {
        if (view.getId() == R.id.btnSubmit){
            String contact = etContent1.getText().toString();
            String content = etContent.getText().toString();
            if (contact.trim().isEmpty() && content.trim().isEmpty()){
                Toast.makeText(mActivity,"未输入内容",Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(mActivity,"提交成功",Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

}
