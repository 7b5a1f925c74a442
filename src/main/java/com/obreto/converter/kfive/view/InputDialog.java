/*
 * Shows the dialog_input layout in the CustomDialog style; the folder icon and the save text each
 * only dismiss it and pass nothing back to the caller.
 */
package com.obreto.converter.kfive.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.obreto.converter.kfive.R;

public class InputDialog extends Dialog {

    public InputDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input);
        initView();
    }

    private void initView(){
        findViewById(R.id.iv_input_folder).setOnClickListener(v -> dismiss());
        findViewById(R.id.tv_input_save).setOnClickListener(v -> dismiss());
    }
}
