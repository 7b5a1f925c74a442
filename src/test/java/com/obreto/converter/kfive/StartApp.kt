package com.obreto.converter.kfive

import android.app.Activity
import android.content.Intent
import com.obreto.converter.kfive.activity.LauncherActivity
import com.obreto.converter.kfive.activity.StartActivity
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start of the app under Robolectric, its host here: the launcher intent, 同意 in the privacy
 * dialog, LauncherActivity asking the config server, then MainActivity, whose three tabs are saved
 * as PNGs in target/start/ with the texts they show printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Before
    fun host() {
        Host.device()
        // Every run of start() needs the config server up, or LauncherActivity takes its offline
        // path instead.
        assertTrue("config server", Host.server())
    }

    @Test
    fun start() {
        val main = launch()
        val tabs = main.findViewById<QMUITabSegment>(R.id.tabs)
        for ((i, name) in listOf("首页", "工具", "我的").withIndex()) {
            tabs.selectTab(i)
            // Waits a fixed 2 s so the tab's content is laid out before the capture.
            Host.waitFor(2_000) { false }
            val root = main.window.decorView
            Host.png(root, File("target/start/tab$i.png"))
            println("== $name: " + Host.texts(root).joinToString(" | "))
        }
    }

    companion object {
        /** Launcher intent → privacy dialog → 同意 → LauncherActivity → MainActivity. */
        fun launch(): MainActivity {
            val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.obreto.converter.kfive", StartActivity::class.java.name)
            val start = Robolectric.buildActivity(StartActivity::class.java, launcherIntent).setup().get()
            // positive is the 同意 button of the privacy dialog.
            ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.positive).performClick()
            val launcher = Robolectric.buildActivity(LauncherActivity::class.java, next(start)).setup().get()
            // visible() attaches the window so the tabs can lay out and be drawn.
            return Robolectric.buildActivity(MainActivity::class.java, next(launcher)).setup().visible().get()
        }

        fun next(activity: Activity): Intent {
            var intent: Intent? = null
            // Polls up to 30 s. Each start is consumed, so the next call returns the one after it.
            Host.waitFor(30_000) { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
            // Throws when nothing was started within the wait.
            return intent!!
        }
    }
}
