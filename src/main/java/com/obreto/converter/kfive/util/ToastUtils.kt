/*
 * Shows the given text as a short toast using the application context.
 */
package com.obreto.converter.kfive.util

import android.widget.Toast
import com.obreto.converter.kfive.App

object ToastUtils {

    fun show(msg: String) {
        Toast.makeText(App.getContext(), msg, Toast.LENGTH_SHORT).show()
    }

}
