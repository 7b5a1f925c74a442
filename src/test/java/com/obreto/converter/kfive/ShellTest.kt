/*
 * Drives the app's shell screens under Robolectric on a phone-sized configuration. Before every
 * test the device is reset and the ad statics are zeroed. Each test then builds activities, taps
 * views by id or by text, and follows the screens each one starts through StartApp.next or the
 * shadow's started-activity queue. Private helpers walk view trees (views, texts, click), reach
 * pages in the 我的 tab's SettingFragment pager (mine, works, shown), read the latest dialog (tip)
 * and script what the shadow AudioRecord returns (microphone). State outside any activity stays
 * shared between steps: AdConfig and AdActivity statics, ShadowAudioRecord's source provider and
 * the Host server. Tests that need the server down change that state themselves.
 */
package com.obreto.converter.kfive

import android.app.Activity
import android.content.Intent
import android.media.AudioRecord
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.hjq.permissions.XXPermissions
import com.obreto.converter.kfive.activity.FeedbackActivity
import com.obreto.converter.kfive.activity.LauncherActivity
import com.obreto.converter.kfive.activity.MergeActivity
import com.obreto.converter.kfive.activity.PickerMediaActivity
import com.obreto.converter.kfive.activity.PrivacyActivity
import com.obreto.converter.kfive.activity.StartActivity
import com.obreto.converter.kfive.ad.AdActivity
import com.obreto.converter.kfive.ad.AdConfig
import com.obreto.converter.kfive.ad.TTAdManagerHolder
import com.obreto.converter.kfive.entity.MediaModel
import com.obreto.converter.kfive.entity.PickerMediaParameter
import com.obreto.converter.kfive.fragment.HomeFrament
import com.obreto.converter.kfive.fragment.SettingFragment
import com.obreto.converter.kfive.fragment.SoundRecordFragment
import com.obreto.converter.kfive.fragment.WorkFragment
import com.obreto.converter.kfive.view.PickerMediaContract
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import java.io.File
import java.net.Socket
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import rxhttp.wrapper.param.RxHttp

/** The app's shell: start, policy pages, feedback, ads, the 我的 tab and the media picker. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the works page has room for its rows
class ShellTest {
    /**
     * A getter rather than a stored value, so every access returns the application of the test
     * that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        Host.device()
        // A fresh process: the ad switches LauncherActivity sets live in statics.
        AdConfig.adDisable = false
        // These fields are reset before each test, so a value asserted later, such as vacation
        // becoming 2, can only come from what the launch in that test wrote.
        AdConfig.vacation = 0
        AdActivity.lastWatchVideo = 0
        AdActivity.AdDelay = 0
    }

    @Test
    fun launchAgreeOrDecline() {
        // Host.server() has to succeed: the launch path asks the config server, and the ad values
        // checked below come from its reply.
        assertTrue(Host.server())
        val declined = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // R.id.negtive is the decline button of the first-run dialog. Declining must finish
        // StartActivity and start no other screen.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.negtive).performClick()
        assertTrue(declined.isFinishing)
        assertNull(shadowOf(declined).nextStartedActivity)

        // StartApp.launch takes the agree path, which stores the agreement that the second
        // StartActivity below relies on.
        val main = StartApp.launch()
        val tabs = main.findViewById<QMUITabSegment>(R.id.tabs)
        assertEquals(listOf("首页", "工具", "我的"), (0 until tabs.tabCount).map { tabs.getTab(it).text.toString() })
        // These values are checked after LauncherActivity has applied the reply. Because the
        // @Before set vacation to 0, seeing 2 here shows the reply was read.
        assertEquals("887100001", AdConfig.getSplashCodeId())
        assertEquals(2, AdConfig.vacation)
        assertFalse(AdConfig.adDisable)

        // Once agreed: no dialog, and the launcher asks the server with the stored app id.
        val again = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // With the agreement stored, StartActivity finishes right away and only forwards to
        // LauncherActivity, whose intent StartApp.next takes from the queue.
        assertTrue(again.isFinishing)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, StartApp.next(again)).setup().get()
        assertEquals(MainActivity::class.java.name, StartApp.next(launcher).component!!.className)
    }

    @Test
    fun launcherRetriesThenGoesOnWithoutServer() {
        // No config server can be reached, so LauncherActivity has to give up on the config and
        // still start MainActivity.
        serverDown()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, StartApp.next(launcher)).setup().get()
        assertTrue("no config: ads off", AdConfig.adDisable)
        val list = fragment<HomeFrament>(main).requireView().findViewById<RecyclerView>(R.id.tabList)
        // The home list binds its rows after layout, so the test waits for the first holder before
        // tapping it.
        Host.waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // With ads off the picker opens straight from the tap.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PickerMediaActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun swipeFromTheLeftEdgeClosesAScreenUnlessItHasHandles() {
        val main = mine() // the first screen stays
        main.findViewById<View>(R.id.tv_feedback).performClick()
        // visible() attaches the window, so the root has a measured width for the gesture below.
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java, StartApp.next(main)).setup().visible().get()
        val merge = Robolectric.buildActivity(MergeActivity::class.java).setup().visible().get()
        // Both screens get the same gesture with one timestamp, at half the root's height: down 2
        // px from the left edge, a move to 60 px, then a move and an up at 60% of the width. On a
        // 1000 px root the last two events land at x = 600.
        for (screen in listOf(feedback, merge)) {
            val root = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
            val t = SystemClock.uptimeMillis()
            listOf(MotionEvent.ACTION_DOWN to 2f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to root.width * 0.6f,
                MotionEvent.ACTION_UP to root.width * 0.6f).forEach { (action, x) ->
                root.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, root.height / 2f, 0))
            }
        }
        assertTrue(feedback.isFinishing)
        assertFalse("merge turns swipe-back off for its crop handles", merge.isFinishing)
    }

    @Test
    fun policyPagesFromServerOrAssets() {
        assertTrue(Host.server())
        val main = mine()
        // base is the server_url string resource with m/ appended. While the server is up, both
        // policy rows must load a page under it.
        val base = app.getString(R.string.server_url) + "m/"
        val pages = listOf(R.id.tv_policy, R.id.tv_agreement).map { page(main, it) }
        assertEquals(listOf("隐私政策" to base + "privacy_policy.html", "用户协议" to base + "user_agreement.html"), pages)
        // Each address is fetched over the network, so the check also covers that the server
        // serves an HTML page, not only that the app built the address.
        pages.forEach { assertTrue(URL(it.second).readText().contains("</html>")) }

        // Once the server is down, both rows have to fall back to pages bundled in assets.
        serverDown()
        // the loading dialog closes on the failure as well
        val assets = listOf(R.id.tv_policy, R.id.tv_agreement).map { page(main, it).second.also { assertFalse(ShadowDialog.getLatestDialog().isShowing) } }
        assertEquals(listOf("privacy_policy.html", "user_agreement.html").map { "file:///android_asset/$it" }, assets)
        // Each asset is opened by its file name, which fails if the fallback URL names a file that
        // is not packaged.
        assets.forEach { app.assets.open(it.substringAfterLast('/')).close() }
    }

    @Test
    fun feedback() {
        val main = mine()
        main.findViewById<View>(R.id.tv_feedback).performClick()
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java, StartApp.next(main)).setup().get()
        // Submitting an empty box must toast 未输入内容 and leave the screen open.
        feedback.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals("未输入内容", ShadowToast.getTextOfLatestToast())
        assertFalse(feedback.isFinishing)
        shadowOf(Looper.getMainLooper()).idle() // ButterKnife's click debounce
        feedback.findViewById<TextView>(R.id.etContent).text = "好用"
        // With text entered, the submit toasts 提交成功 and closes the screen.
        feedback.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        assertTrue(feedback.isFinishing)
    }

    @Test
    fun adsOnToolsStillRunAndPersonalisedAdsSwitchIsStored() {
        assertTrue(Host.server())
        val main = StartApp.launch()
        assertFalse(AdConfig.adDisable)
        val list = fragment<HomeFrament>(main).requireView().findViewById<RecyclerView>(R.id.tabList)
        Host.waitFor { list.findViewHolderForAdapterPosition(0) != null }
        // With ads on, tapping the first home entry still leads straight to the picker, and the
        // parcelable parameter it carries must have type 3.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val picker = StartApp.next(main)
        assertEquals(PickerMediaActivity::class.java.name, picker.component!!.className)
        assertEquals(3, picker.getParcelableExtra<PickerMediaParameter>("PickerMediaOptions")!!.type)

        // mine(main) switches the same MainActivity to 我的. The personalised-ads switch starts
        // checked.
        val switch = mine(main).findViewById<SwitchCompat>(R.id.switch_notice)
        assertTrue(switch.isChecked)
        switch.performClick()
        // The tap is stored: TTAdManagerHolder reports the state as off, and a freshly built
        // MainActivity shows the switch unchecked.
        assertFalse(TTAdManagerHolder.getNoticeState())
        assertFalse(mine().findViewById<SwitchCompat>(R.id.switch_notice).isChecked)
    }

    @Test
    fun pickerMaxMinPrecheckedAndResult() {
        val dir = Environment.getExternalStorageDirectory().path + "/Music/in"
        // Three one-second sine MP3s are rendered with ffmpeg's lavfi source, and destructuring
        // gives their paths.
        val (a, b, c) = listOf("a", "b", "c").map { Host.media("$dir/$it.mp3", "-f", "lavfi", "-i", "sine=duration=1") }
        val contract = PickerMediaContract()
        // a is passed in as already picked, so its cell must start checked.
        val pre = arrayListOf(MediaModel().apply { path = a; name = "a.mp3" })
        // max(2).min(2) bounds the pick to exactly two files. requestCode 7 must come back in the
        // parsed result.
        val intent = contract.createIntent(app, PickerMediaParameter().audio().max(2).min(2).requestCode(7).pickerData(pre))
        val picker = Robolectric.buildActivity(PickerMediaActivity::class.java, intent).setup().visible().get()
        val grid = picker.findViewById<RecyclerView>(R.id.recycler_picker_media)
        assertTrue(Host.waitFor { grid.childCount == 3 })
        // cell finds the grid child whose only non-blank text is the file name. It is a lambda, so
        // each call searches the children as they are at that moment.
        val cell = { p: String -> (0 until 3).map { grid.getChildAt(it) }.first { texts(it) == listOf(File(p).name) } }
        // A cell counts as checked when its check icon shares the constant state of
        // R.mipmap.checked.
        val checked = ContextCompat.getDrawable(app, R.mipmap.checked)!!.constantState
        val isChecked = { p: String -> cell(p).findViewById<ImageView>(R.id.iv_check).drawable.constantState == checked }
        val ok = picker.findViewById<View>(R.id.top_bar_right_text)
        assertEquals(listOf(true, false, false), listOf(a, b, c).map(isChecked))

        // a and b are now checked, so picking c would make three. The picker refuses with 最多2个音频
        // and leaves c unchecked.
        cell(b).performClick()
        cell(c).performClick()
        assertEquals(listOf("最多2个音频"), tip())
        assertEquals(listOf(true, true, false), listOf(a, b, c).map(isChecked))
        // Unchecking b leaves only a, which is one below the minimum.
        cell(b).performClick()
        ok.performClick()
        assertEquals(listOf("最少2个音频"), tip())
        // With nothing checked, the tip 请选择音频 is shown instead of the minimum tip.
        cell(a).performClick()
        ok.performClick()
        assertEquals(listOf("请选择音频"), tip())
        assertFalse(picker.isFinishing)

        // Tapping c and then a gives two files in tap order. The result lists c before a, even
        // though a was preselected.
        cell(c).performClick()
        cell(a).performClick()
        ok.performClick()
        assertTrue(picker.isFinishing)
        val result = contract.parseResult(shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals(7, result.requestCode)
        assertEquals(listOf(c, a), result.resultData.map { it.path })
    }

    @Test
    fun worksRenameDeleteShare() {
        // The works list shows the files in audioPath, so files made there appear as rows.
        val dir = App.getContext().audioPath
        val (one, two) = listOf("one", "two").map { Host.media("$dir/$it.mp3", "-f", "lavfi", "-i", "sine=duration=1") }
        val list = works(mine())
        assertTrue(Host.waitFor { list.childCount == 2 })
        // row matches a list child by its first non-blank text, which is the file name.
        val row = { name: String -> (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it)[0] == name } }

        row("one.mp3").findViewById<View>(R.id.rename).performClick()
        val rename = ShadowDialog.getLatestDialog()
        // The rename dialog has one EditText, and it starts with the name without its .mp3
        // extension.
        val edit = views(rename.window!!.decorView).filterIsInstance<EditText>().single()
        assertEquals("one", edit.text.toString())
        // An empty name is refused with a toast, and the dialog stays open.
        edit.setText("")
        click(rename.window!!.decorView, "确定")
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast())
        assertTrue(rename.isShowing)
        edit.setText("renamed")
        click(rename.window!!.decorView, "确定")
        // The condition never holds, so this call only lets two seconds pass for the rename to
        // reach the disk and the list.
        Host.waitFor(2_000) { false }
        // On disk the file is renamed with .mp3 kept, and the list shows the new name next to
        // two.mp3.
        assertFalse(File(one).exists())
        val renamed = File(dir, "renamed.mp3")
        assertTrue(renamed.exists())
        assertEquals(setOf("renamed.mp3", "two.mp3"), (0 until list.childCount).map { texts(list.getChildAt(it))[0] }.toSet())

        // Delete asks for confirmation first. Only after 确定 is the row gone and the file removed.
        row("two.mp3").findViewById<View>(R.id.delete).performClick()
        click(ShadowDialog.getLatestDialog().window!!.decorView, "确定")
        assertTrue(Host.waitFor { list.childCount == 1 })
        assertFalse(File(two).exists())

        // Share opens a chooser that wraps an ACTION_SEND, and its stream is a FileProvider
        // content URI.
        row("renamed.mp3").findViewById<View>(R.id.share).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The authority is the package name followed by .fileprovider. The path puts the works
        // folder under Music/<app_name> below the provider's external root.
        assertEquals("com.obreto.converter.kfive.fileprovider", uri.authority)
        assertEquals("/external/Music/${app.getString(R.string.app_name)}/renamed.mp3", uri.path)
    }

    @Test
    fun soundRecordConfirmShowsInWorks() {
        // ffmpeg renders 2 s of 440 Hz as raw signed 16-bit little-endian mono at 22050 Hz. That
        // is 2 × 22050 = 44100 samples, or 88200 bytes, which microphone then feeds to
        // AudioRecord.
        val pcm = File(app.cacheDir, "in.pcm").path
        Host.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-f", "s16le", "-ar", "22050", "-ac", "1", pcm)
        // left counts the samples not yet read, starting at 44100.
        val left = microphone(File(pcm).readBytes())
        // The works list of a main screen closed before takes no later save.
        Robolectric.buildActivity(MainActivity::class.java).setup().visible().also { works(mine(it.get())) }.pause().stop().destroy()
        val main = mine()
        // A works page seen before: 首页 and back to 我的 make new pages.
        works(main)
        main.findViewById<QMUITabSegment>(R.id.tabs).selectTab(0)
        // The condition never holds, so this is a one-second pause that lets the tab switch settle
        // before 我的 is opened again.
        Host.waitFor(1_000) { false }
        mine(main)
        val setting = fragment<SettingFragment>(main)
        // Page 0 of setting_pager holds the recorder. page is a lambda, so it always finds the
        // fragment view attached at that moment.
        setting.requireView().findViewById<ViewPager2>(R.id.setting_pager).currentItem = 0
        val page = { shown<SoundRecordFragment>(setting) }
        assertTrue(Host.waitFor { page() != null })
        page()!!.findViewById<View>(R.id.ib_sound_record).performClick()
        // Recording continues until all 44100 samples have been consumed.
        assertTrue("all read", Host.waitFor { left.get() == 0 })
        page()!!.findViewById<View>(R.id.save).performClick()
        // The take is the only file in the works folder whose name starts with record_.
        val wav = { File(App.getContext().audioPath).listFiles()!!.single { it.name.startsWith("record_") } }
        // Byte 40 starts the data-size field of a 44-byte WAV header. For 88200 bytes of data the
        // low byte is 0x88, so a non-zero value means the header has been finished.
        assertTrue("saved", Host.waitFor { wav().readBytes()[40] != 0.toByte() })
        // After the 44-byte header, the data must equal the input PCM byte for byte.
        assertTrue(wav().readBytes().copyOfRange(44, wav().length().toInt()).contentEquals(File(pcm).readBytes()))
        page()!!.findViewById<View>(R.id.tv_sure).performClick()
        assertTrue(Host.waitFor { ShadowToast.getTextOfLatestToast() == "录音已保存！" })
        // The file must keep the 22050 Hz rate and last 2000 ms, which is 44100 samples ÷ 22050
        // Hz.
        assertEquals(listOf("22050"), Host.probe(wav().path, "stream=sample_rate"))
        assertEquals(2000, Host.durationMs(wav().path))

        // Confirming a take switches the pager to page 1, the works list, where the take is the
        // only row.
        assertEquals(1, setting.requireView().findViewById<ViewPager2>(R.id.setting_pager).currentItem)
        val list = works(main)
        assertTrue(Host.waitFor { list.childCount == 1 })
        assertEquals(wav().name, texts(list.getChildAt(0))[0])

        // A new take can't be confirmed before it ends, nor once cancelled.
        fun unconfirmed() {
            page()!!.findViewById<View>(R.id.tv_sure).performClick()
            assertEquals(listOf("录音未开始或结束！", "确定"), tip())
            ShadowDialog.getLatestDialog().apply { assertTrue(isShowing) }.dismiss()
        }
        // A second take is recorded from the same PCM. It is tried for confirmation before it has
        // been saved.
        setting.requireView().findViewById<ViewPager2>(R.id.setting_pager).currentItem = 0
        assertTrue(Host.waitFor { page() != null })
        val again = microphone(File(pcm).readBytes())
        page()!!.findViewById<View>(R.id.ib_sound_record).performClick()
        assertTrue(Host.waitFor { again.get() == 0 })
        unconfirmed()
        page()!!.findViewById<View>(R.id.save).performClick()
        // takes counts the files in the works folder whose WAV byte 40 is non-zero, which are the
        // finished takes.
        val takes = { File(App.getContext().audioPath).listFiles()!!.filter { it.readBytes()[40] != 0.toByte() }.size }
        assertTrue(Host.waitFor { takes() == 2 })
        // Cancel removes the new take and leaves only the first.
        page()!!.findViewById<View>(R.id.tv_cancel).performClick()
        assertTrue(Host.waitFor { takes() == 1 })
        unconfirmed()
    }

    @Test
    fun recordingNotSavedIsNotConfirmed() {
        // Every read returns AudioRecord.ERROR, so any recording fails straight away.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean) = AudioRecord.ERROR
            }
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
        val setting = fragment<SettingFragment>(mine(main.get()))
        assertTrue(Host.waitFor { shown<SoundRecordFragment>(setting) != null })
        val page = shown<SoundRecordFragment>(setting)!!
        // Confirming before any take shows the not-started tip with its 确定 button.
        page.findViewById<View>(R.id.tv_sure).performClick()
        assertEquals(listOf("录音未开始或结束！", "确定"), tip())
        page.findViewById<View>(R.id.ib_sound_record).performClick()
        // The failed take toasts 录音保存失败！ and leaves no file in the works folder.
        assertTrue(Host.waitFor { ShadowToast.getTextOfLatestToast() == "录音保存失败！" })
        assertEquals(emptyList<String>(), File(App.getContext().audioPath).list()!!.toList())
        page.findViewById<View>(R.id.tv_sure).performClick()
        // After a failed save, confirming shows a different refusal from the one for a take that
        // was never started.
        assertEquals(listOf("录音保存失败，无法进行确认操作！", "确定"), tip())

        // Left while it records: its timer ticks on unseen until the take ends.
        val quiet = AtomicBoolean(true)
        // While quiet is true, each read yields zero samples after 10 ms, which keeps the take
        // open. Once quiet is cleared, reads fail with ERROR.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean) =
                    if (quiet.get()) 0.also { Thread.sleep(10) } else AudioRecord.ERROR
            }
        }
        page.findViewById<View>(R.id.ib_sound_record).performClick()
        // The take's file appears in the works folder while it is still recording.
        assertTrue(Host.waitFor { File(App.getContext().audioPath).list()!!.isNotEmpty() })
        // The screen is destroyed mid-take. idleFor then moves the main looper's clock on two
        // seconds, so any timer ticks posted for the take run with no window.
        main.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        quiet.set(false)
        // Once reads fail, the unfinished file is removed and the folder ends up empty.
        assertTrue(Host.waitFor { File(App.getContext().audioPath).list()!!.isEmpty() })
    }

    @Test
    fun withoutAllFilesAccess() {
        // The file is made before access is withdrawn, so an empty list shows that the app can no
        // longer see an existing file.
        val file = Host.media(App.getContext().audioPath + "/kept.mp3", "-f", "lavfi", "-i", "sine=duration=1")
        Host.noStorage()

        // The works list shows its empty image and lists nothing.
        val list = works(mine())
        Host.waitFor(2_000) { false }
        // The adapter holds no items, and the list's sibling iv_empty is shown.
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, (list.parent as View).findViewById<View>(R.id.iv_empty).visibility)

        // The picker offers 去授权: the all-files settings page, and back from it with access, the list.
        val picker = Robolectric.buildActivity(PickerMediaActivity::class.java,
            PickerMediaContract().createIntent(app, PickerMediaParameter().audio())).setup().visible().get()
        val empty = picker.findViewById<View>(R.id.empty_picker_media)
        // The picker's empty view carries the storage refusal text and the 去授权 button.
        assertTrue(texts(empty).contains("未授予访问存储权限，无法访问本地音频！"))
        click(empty, "去授权")
        Host.waitFor(1_000) { false }
        // 去授权 starts the system all-files access page for a result, with XXPermissions' request
        // code.
        val settings = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.action)
        assertEquals(XXPermissions.REQUEST_CODE, settings.requestCode)
        // Host.device is run again before the result is delivered, so the picker comes back to a
        // device with access.
        Host.device()
        shadowOf(picker).receiveResult(settings.intent, Activity.RESULT_OK, null)
        val grid = picker.findViewById<RecyclerView>(R.id.recycler_picker_media)
        // The returning result makes the picker reload, and its grid shows the one file.
        assertTrue(Host.waitFor { grid.childCount == 1 })
        assertEquals(listOf(File(file).name), texts(grid.getChildAt(0)))
    }

    /** Feeds Robolectric's AudioRecord these 16-bit samples; then reads give nothing. Returns the samples left. */
    private fun microphone(pcm: ByteArray): AtomicInteger {
        // The buffer reads the bytes as little-endian 16-bit samples, matching s16le, so 88200
        // bytes give 44100 shorts.
        val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val left = AtomicInteger(samples.remaining())
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // Each read hands over up to size samples. Once the buffer is empty, reads
                    // return 0 after sleeping 10 ms.
                    val n = minOf(size, samples.remaining())
                    if (n == 0) Thread.sleep(10)
                    samples.get(data, offset, n)
                    // left is updated after every read, so a test thread can wait for it to reach
                    // zero.
                    left.set(samples.remaining())
                    return n
                }
            }
        }
        return left
    }

    /** The works list on 我的's second page. */
    private fun works(main: MainActivity): RecyclerView {
        val setting = fragment<SettingFragment>(main)
        // Page 1 of setting_pager is the works page. The test waits until a WorkFragment view is
        // attached, so the list returned is the one on screen.
        setting.requireView().findViewById<ViewPager2>(R.id.setting_pager).currentItem = 1
        val work = { shown<WorkFragment>(setting) }
        assertTrue(Host.waitFor { work() != null })
        return work()!!.findViewById(R.id.recycler_work)
    }

    /** The texts of the latest dialog, once shown. */
    private fun tip(): List<String> {
        // The condition never holds, so this is a one-second pause that lets a dialog posted from
        // a click be shown before the latest one is read.
        Host.waitFor(1_000) { false }
        return texts(ShadowDialog.getLatestDialog().window!!.decorView)
    }

    /**
     * single throws if no TextView, or more than one, has exactly that text, so the click never
     * lands on an ambiguous view.
     */
    private fun click(root: View, text: String) =
        views(root).filterIsInstance<TextView>().single { it.text.toString() == text }.performClick()

    /**
     * Depth-first, in pre-order: the root comes first, then each child's subtree in index order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Stops this run's server stand-in; one another run started can't be: then the app is pointed at a closed port. */
    private fun serverDown() {
        Host.stopServer()
        // A successful connect means something still listens on Host.PORT, so the app is sent to
        // port 1 on localhost instead.
        if (runCatching { Socket("127.0.0.1", Host.PORT).close() }.isSuccess) RxHttp.setBaseUrl("http://127.0.0.1:1/")
    }

    /** The title and the url PrivacyActivity loads when the row is tapped. */
    private fun page(main: MainActivity, row: Int): Pair<String, String> {
        main.findViewById<View>(row).performClick()
        val page = Robolectric.buildActivity(PrivacyActivity::class.java, StartApp.next(main)).setup().get()
        val web = page.findViewById<WebView>(R.id.webView)
        // The test waits for the WebView's first load. If none came, the url falls back to an
        // empty string.
        Host.waitFor { shadowOf(web).lastLoadedUrl != null }
        return page.findViewById<QMUITopBarLayout>(R.id.topbar).topBar.title.toString() to (shadowOf(web).lastLoadedUrl ?: "")
    }

    /** MainActivity on its 我的 tab. */
    private fun mine(main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()): MainActivity {
        // Tab 2 is 我的. Its switch_notice view exists only once the setting page is laid out, so
        // the wait allows up to 5 s for it.
        main.findViewById<QMUITabSegment>(R.id.tabs).selectTab(2)
        Host.waitFor(5_000) { main.findViewById<View>(R.id.switch_notice) != null }
        return main
    }

    /**
     * first throws NoSuchElementException if no fragment of that type is attached.
     */
    private inline fun <reified T : Fragment> fragment(main: MainActivity): T =
        main.supportFragmentManager.fragments.filterIsInstance<T>().first()

    /** The view of the page of 我的 on screen. */
    private inline fun <reified T : Fragment> shown(setting: SettingFragment): View? =
        setting.childFragmentManager.fragments.filterIsInstance<T>().mapNotNull { it.view }.firstOrNull { it.isAttachedToWindow }

    /**
     * Blank texts are dropped, so empty labels do not shift indices such as texts(row)[0].
     */
    private fun texts(v: View): List<String> =
        views(v).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }
}
