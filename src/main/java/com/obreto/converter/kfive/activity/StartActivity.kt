/*
 * Shows the privacy dialog when needed, then moves on to LauncherActivity or simply closes.
 */
package com.obreto.converter.kfive.activity

import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.base.BaseActivity
import com.obreto.converter.kfive.view.PrivacyDialog
import org.jetbrains.anko.startActivity

class StartActivity : BaseActivity() {
    override fun getContentViewId(): Int {
        return R.layout.activity_start
    }

    override fun init() {
        // A false return means no dialog was shown, so the app goes straight on; declining only
        // closes this screen.
        if (!PrivacyDialog.showPrivacy(this, object : PrivacyDialog.OnClickBottomListener{
                override fun onPositiveClick() {
                    startActivity<LauncherActivity>()
                    finish()
                }
                override fun onNegtiveClick() {
                    finish()
                }
            })) {
            startActivity<LauncherActivity>()
            finish()
        }
    }
}
