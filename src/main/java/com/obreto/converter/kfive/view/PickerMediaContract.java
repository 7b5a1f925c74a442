/*
 * Launches PickerMediaActivity with the picker parameters as extras and turns its reply into a
 * PickerMediaResult tagged with the request code of the latest launch.
 */
package com.obreto.converter.kfive.view;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.Nullable;

import com.obreto.converter.kfive.activity.PickerMediaActivity;
import com.obreto.converter.kfive.entity.PickerMediaParameter;
import com.obreto.converter.kfive.entity.PickerMediaResult;

import java.util.ArrayList;

public class PickerMediaContract extends ActivityResultContract<PickerMediaParameter, PickerMediaResult> {

    /**
     * Written by createIntent and read by parseResult, so the result carries the code from the
     * last launch; it stays 1001 when the input is null.
     */
    private int requestCode = 1001;

    @Override
    public Intent createIntent(Context context, PickerMediaParameter input) {
        Intent intent = new Intent(context, PickerMediaActivity.class);

        if (input != null) {
            requestCode = input.getRequestCode();
            intent.putExtra("PickerMediaOptions", input);
            intent.putExtra("PickerMedia", input.getPickerData());
        }

        return intent;
    }

    @Override
    public PickerMediaResult parseResult(int resultCode, @Nullable Intent intent) {

        PickerMediaResult result = new PickerMediaResult(requestCode);
        // Only result code 1000 with a non-empty list under the PickerMediaOptions key adds data;
        // any other reply yields an empty result.
        if (resultCode == 1000 && intent != null) {
            ArrayList mediaData = intent.getParcelableArrayListExtra("PickerMediaOptions");
            if (mediaData != null && mediaData.size() > 0) {
                result.addData(mediaData);
            }
        }

        return result;
    }
}
