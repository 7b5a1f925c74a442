/*
 * Robolectric tests that drive the app's file tools screen by screen: picture format conversion,
 * recording with speech-to-text, compressing audio into archives, browsing with delete and
 * extract, and listing documents by type. Each test reaches its screen through the home fragment's
 * list in home(), acts on real views, and checks the result in toasts, dialogs, view text, and
 * files that ffprobe or 7z inspect on the host machine. Host supplies permissions, media metadata
 * and looper waits; host() runs before every test so ThisUtils points at this run's external
 * storage. Media and archives are made with ffmpeg, espeak-ng and 7z, which must be on the PATH.
 */
package com.obreto.converter.kfive

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obreto.converter.kfive.activity.ImageFormatActivity
import com.obreto.converter.kfive.activity.LuyinActivity
import com.obreto.converter.kfive.activity.SelectActivity
import com.obreto.converter.kfive.activity.WenjActivity
import com.obreto.converter.kfive.activity.WjActivity
import com.obreto.converter.kfive.activity.YPActivity
import com.obreto.converter.kfive.activity.YsActivity
import com.obreto.converter.kfive.activity.ZipActivity
import com.obreto.converter.kfive.adapter.HomeFileAdapter
import com.obreto.converter.kfive.entity.MediaModel
import com.obreto.converter.kfive.fragment.HomeFrament
import com.obreto.converter.kfive.util.FileManager
import com.obreto.converter.kfive.util.MediaUtils
import com.obreto.converter.kfive.util.ThisUtils
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.Serializable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** Pictures, record → text, archives, documents, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilesTest {
    /**
     * Read on each access, so every test gets the application Robolectric made for that test, not
     * one cached from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val ext get() = Environment.getExternalStorageDirectory().absolutePath

    @Before
    fun host() {
        // Permissions, all-files access, media shadows and the media-store provider must be in
        // place before any activity is built, or the screens would start without storage access.
        Host.device()
        // A new process on a device: the storage root ThisUtils keeps is this run's, not an earlier test's.
        ThisUtils.absolutePath = ext
        ThisUtils.savepath = "$ext/${Environment.DIRECTORY_DOWNLOADS}"
    }

    /** Taps entry [pos] of the 首页 tab (run after the ad stand-in's "no ad") and starts the screen it opens. */
    private fun <T : Activity> home(pos: Int, type: Class<T>): T {
        // MainActivity is fully set up and made visible so the home fragment has a laid-out view
        // that tabList can be read from.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        val home = main.supportFragmentManager.fragments.first { it is HomeFrament }
        item(home.requireView().findViewById(R.id.tabList), pos).performClick()
        // A tap only records the next activity start in the shadow, so the screen is built by hand
        // from the intent that StartApp.next gives back for main.
        return start(type, StartApp.next(main))
    }

    private fun <T : Activity> start(type: Class<T>, intent: Intent) = Robolectric.buildActivity(type, intent).setup().visible().get()

    private fun item(rv: RecyclerView, pos: Int): View {
        // Scrolling first makes the recycler bind the row; waitFor then runs the looper until the
        // holder exists, and the !! fails the test if it never appears within 5 s.
        rv.scrollToPosition(pos)
        Host.waitFor(5_000) { rv.findViewHolderForAdapterPosition(pos) != null }
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * Pre-order walk: the view itself first, then each child's subtree in child order. A plain
     * View gives a one-element list.
     */
    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /**
     * The match is on exact text and any TextView subclass, so Buttons count too, which is how
     * dialog() finds its action button.
     */
    private fun find(root: View, text: String) = all(root).firstOrNull { it is TextView && it.text.toString() == text }

    /** Waits for the latest dialog to show [text], then taps [action] in it, if given. */
    private fun dialog(text: String, action: String? = null) {
        var root: View? = null
        // root is set inside the condition so the action click below uses the same decor view
        // where the text was found. The assertion message is the expected text.
        assertTrue(text, Host.waitFor(3_000) { root = ShadowDialog.getLatestDialog()?.window?.decorView; root?.let { find(it, text) } != null })
        action?.let { find(root!!, it)!!.performClick() }
    }

    /**
     * waitFor defaults to 30 s, so a toast shown late by background work still counts.
     */
    private fun toasted(text: String) = assertTrue(text, Host.waitFor { ShadowToast.showedToast(text) })

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Names come from the adapter's data, not from the views on screen, so rows that are scrolled
     * out of view are listed too.
     */
    private fun rows(rv: RecyclerView) = (rv.adapter as HomeFileAdapter).data.map { it.fileName }

    /**
     * The name must be in the adapter data; item() then scrolls to that row and clicks the child
     * view with the given id, such as the check box or the row body.
     */
    private fun row(rv: RecyclerView, name: String, id: Int) = item(rv, rows(rv).indexOf(name)).findViewById<View>(id).performClick()

    /** Picks pictures in ImageFormatActivity, answering its picker launch as PickerMediaActivity does (MediaUtils' models, code 1000). */
    private fun pickPictures(act: Activity) {
        click(act, R.id.ll_picker)
        // Reading the recorded launch before replying makes receiveResult answer that exact
        // request intent.
        val launch = shadowOf(act).nextStartedActivityForResult
        var found: ArrayList<MediaModel>? = null
        // loadPictures delivers through a callback, so waitFor pumps the looper until found is
        // set.
        MediaUtils.loadPictures(app) { found = it }
        Host.waitFor { found != null }
        shadowOf(act).receiveResult(launch.intent, 1000, Intent().putExtra("PickerMediaOptions", found as Serializable))
    }

    private fun image(dir: String, name: String, size: String) =
        Host.media("$dir/$name", "-f", "lavfi", "-i", "testsrc=size=$size", "-frames:v", "1")

    /**
     * One entry per output file: ffprobe's codec, width and height, then the file extension. A set
     * keeps the check independent of file order, but two identical outputs would merge into one
     * entry.
     */
    private fun outputs(dir: String) = File(dir).listFiles()!!.map { Host.probe(it.path, "stream=codec_name,width,height") + it.extension }.toSet()

    @Test
    fun imageFormatBySizeRatio() {
        image("$ext/DCIM", "a.png", "320x240")
        image("$ext/DCIM", "b.jpg", "200x100")
        val act = home(10, ImageFormatActivity::class.java)
        pickPictures(act)
        assertEquals("已选择2张图片", text(act, R.id.tv_picker_size))
        click(act, R.id.rb_type3)
        // Worked check: progress 15 shows 25%, and the expected outputs below are a quarter of
        // each side, 320x240 → 80x60 and 200x100 → 50x25.
        act.findViewById<SeekBar>(R.id.sb_proportion).progress = 15
        assertEquals("25%", text(act, R.id.tv_proportion))
        click(act, R.id.ll_format)
        val list = all(shadowOf(app).latestPopupWindow.contentView).filterIsInstance<ListView>().first()
        // Index 2 of the format popup's list is expected to read webp. The list must be laid out
        // for getChildAt(2) to be non-null.
        list.performItemClick(list.getChildAt(2), 2, 2)
        assertEquals("webp", text(act, R.id.tv_format))
        click(act, R.id.qib_save)
        assertTrue(Host.waitFor { act.isFinishing })
        toasted("转换完成")
        assertEquals(setOf(listOf("webp", "80", "60", "webp"), listOf("webp", "50", "25", "webp")), outputs(App.getContext().imgPath))
    }

    @Test
    fun imageRules() {
        val act = home(10, ImageFormatActivity::class.java)
        click(act, R.id.qib_save)
        dialog("请选择图片")
        image("$ext/DCIM", "a.png", "320x240")
        image("$ext/DCIM", "b.png", "64x64")
        pickPictures(act)
        // Tapping iv_item2 on row 1 takes that picture out of the selection, leaving one.
        item(act.findViewById(R.id.recycler_picture), 1).findViewById<View>(R.id.iv_item2).performClick()
        assertEquals("已选择1张图片", text(act, R.id.tv_picker_size))
        click(act, R.id.rb_type2)
        click(act, R.id.qib_save)
        dialog("请输入压缩宽")
        // A lone "." does not parse as a width, so the same prompt must come back.
        act.findViewById<EditText>(R.id.et_width).setText(".") // no number
        click(act, R.id.qib_save)
        dialog("请输入压缩宽")
        act.findViewById<EditText>(R.id.et_width).setText("120")
        click(act, R.id.qib_save)
        dialog("请输入压缩高")
        act.findViewById<EditText>(R.id.et_height).setText("90")
        click(act, R.id.qib_save)
        assertTrue(Host.waitFor { act.isFinishing })
        // the newest picture is the one left; the default format jpg
        assertEquals(setOf(listOf("mjpeg", "120", "90", "jpg")), outputs(App.getContext().imgPath))
    }

    /** Feeds Robolectric's AudioRecord with espeak-ng's "hello world" at the recorder's 22050 Hz, mono, 16 bit; counts the samples read. */
    private fun speech(): () -> Boolean {
        val wav = "$ext/speech.wav"
        Host.run("espeak-ng", "-w", wav, "hello world")
        // The raw output is headerless little-endian 16-bit mono at 22050 Hz, so every 2 bytes are
        // one sample; 1 s of speech is 22050 samples, or 44100 bytes.
        Host.run("ffmpeg", "-y", "-v", "error", "-i", wav, "-ar", "22050", "-ac", "1", "-f", "s16le", "$wav.raw")
        val bytes = File("$wav.raw").readBytes()
        val samples = ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        File(wav).delete(); File("$wav.raw").delete()
        var fed = 0
        // Each read copies at most the requested size from where the last read ended. Once every
        // sample is given, reads sleep 5 ms and return 0, so the recorder gets silence instead of
        // a busy loop or an error.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    val n = minOf(size, samples.size - fed)
                    if (n <= 0) Thread.sleep(5) else System.arraycopy(samples, fed, a, offset, n).also { fed += n }
                    return maxOf(n, 0)
                }
            }
        }
        // The returned check is true only once every sample has reached the recorder; tests wait
        // on it before they stop or reset the recording.
        return { fed == samples.size }
    }

    @Test
    fun recordToText() {
        val done = speech()
        val act = home(11, LuyinActivity::class.java)
        click(act, R.id.ib_sound_record)
        // The first tap starts recording, and the second tap below stops it only after all the
        // speech has been read.
        assertTrue(Host.waitFor(condition = done))
        click(act, R.id.ib_sound_record)
        // Recognition runs off the main thread, so up to 60 s are allowed before text shows.
        assertTrue(Host.waitFor(60_000) { text(act, R.id.ed_to_text).isNotBlank() })
        val recording = File(App.getContext().audioPath).listFiles()!!.single()
        assertEquals(listOf("pcm_s16le", "22050", "1"), Host.probe(recording.path, "stream=codec_name,sample_rate,channels"))
        // pocketsphinx's English words (it may mishear), the "[start,end]" time prefix cut off
        val words = text(act, R.id.ed_to_text)
        // Only lower-case letters, apostrophes and spaces may remain, so the check fails if any
        // time prefix or other character is left in the text.
        assertTrue(words, words.trim().matches(Regex("[a-z' ]+")))
        click(act, R.id.fuzhi)
        toasted("复制成功！")
        assertEquals(words, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun recordRules() {
        val done = speech()
        val act = home(11, LuyinActivity::class.java)
        click(act, R.id.fuzhi)
        toasted("没有可以复制的内容！")
        click(act, R.id.ib_sound_record)
        assertTrue(Host.waitFor(condition = done))
        // 重置 stops the recorder; the recording is kept but not sent for recognition
        click(act, R.id.reset)
        toasted("重置成功")
        assertEquals("00:00:00", text(act, R.id.tv_sound_record_duration))
        // Expected false: for 3 s neither a dialog nor any text may appear, which shows nothing
        // was sent for recognition.
        assertFalse(Host.waitFor(3_000) { ShadowDialog.getLatestDialog() != null || text(act, R.id.ed_to_text).isNotEmpty() })
        // The kept file must hold more than 500 ms of audio, so it has to contain the fed speech
        // and not only a header.
        assertTrue(Host.durationMs(File(App.getContext().audioPath).listFiles()!!.single().path) > 500)
        // 重置 while a recording is being recognised: the loading goes, no text is shown
        val again = speech()
        click(act, R.id.ib_sound_record)
        assertTrue(Host.waitFor(condition = again))
        click(act, R.id.ib_sound_record)
        assertTrue(Host.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        click(act, R.id.reset)
        // Only the loading dialog's hiding is awaited; the assertion after it checks that no late
        // result filled the text field.
        assertTrue(Host.waitFor(60_000) { !ShadowDialog.getLatestDialog().isShowing })
        assertEquals("", text(act, R.id.ed_to_text))
    }

    private fun audios(vararg names: String) =
        names.map { Host.media("$ext/Music/$it", "-f", "lavfi", "-i", "sine=duration=1") }

    /** YPActivity from its 首页 entry with its rows loaded. */
    private fun audioList(count: Int): Pair<YPActivity, RecyclerView> {
        val yp = home(12, YPActivity::class.java)
        val rv = yp.findViewById<RecyclerView>(R.id.recycler_mine)
        assertTrue(Host.waitFor { rv.adapter!!.itemCount == count })
        return yp to rv
    }

    @Test
    fun compressAudiosWithPassword() {
        // Destructuring keeps only the first path, a.wav, which ZipActivity is started with below.
        val (a) = audios("a.wav", "b.wav")
        val (yp, rv) = audioList(2)
        item(rv, 0).performClick()
        item(rv, 1).performClick()
        click(yp, R.id.qib_sys)
        val ys = start(YsActivity::class.java, StartApp.next(yp))
        assertEquals("2个", text(ys, R.id.tv_yxwjlb))
        item(ys.findViewById(R.id.rvysgs), 1).performClick()
        // The format row is picked first and the looper is idled so the click's UI change is done
        // before the password switch is toggled.
        shadowOf(Looper.getMainLooper()).idle()
        click(ys, R.id.tvszmm)
        ys.findViewById<EditText>(R.id.inpupass).setText("s3cret")
        click(ys, R.id.qib_ksys)
        assertTrue(Host.waitFor { ys.isFinishing })
        toasted("压缩成功")
        assertTrue("Acfinish closes the list", yp.isFinishing)
        // a password puts the format back to zip, highlight and type alike
        val archive = "${text(ys, R.id.tv_yswjccwz)}/${text(ys, R.id.tv_ysmc)}.zip"
        val listing = Host.run("7z", "l", "-ps3cret", archive)
        assertTrue(listing, listing.contains("Type = zip") && listing.contains("a.wav") && listing.contains("b.wav"))
        // Standard input is /dev/null so 7z cannot wait at a password prompt. Reading its output
        // before waitFor keeps a full pipe from stalling the process; a non-zero exit means
        // testing failed without the password.
        val noPassword = ProcessBuilder("7z", "t", archive).redirectInput(File("/dev/null")).start()
        assertNotEquals(0, noPassword.also { it.inputStream.readBytes() }.waitFor())
        // Exactly one changemodel row must exist, with ys "1", the archive path and the name shown
        // on screen.
        LitePal.getDatabase().rawQuery("SELECT ys, path, name FROM changemodel", null).use {
            assertTrue(it.moveToFirst())
            assertEquals(listOf("1", archive, text(ys, R.id.tv_ysmc)), (0..2).map(it::getString))
            assertFalse(it.moveToNext())
        }
        // ZipActivity, the same screen again: the zip shown is the zip made
        val zip = start(ZipActivity::class.java, Intent().putExtra("path", a).putExtra("savepath", ext))
        item(zip.findViewById(R.id.rvysgs), 1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        click(zip, R.id.tvszmm)
        zip.findViewById<EditText>(R.id.inpupass).setText("s3cret")
        click(zip, R.id.qib_ksys)
        assertTrue(Host.waitFor { zip.isFinishing })
        // Here the archive lands in the savepath extra (ext), not beside the source file.
        assertTrue(File("$ext/${text(zip, R.id.tv_ysmc)}.zip").exists())
    }

    @Test
    fun compressRules() {
        val (a) = audios("a.wav")
        File(ext, "out").mkdirs()
        val (yp, rv) = audioList(1)
        click(yp, R.id.qib_sys)
        toasted("请先选择")
        item(rv, 0).performClick()
        click(yp, R.id.qib_sys)
        val ys = start(YsActivity::class.java, StartApp.next(yp))
        // The default folder is the source file's folder plus its name without the extension:
        // Music/a.wav gives Music/a.
        assertEquals("$ext/Music/a", text(ys, R.id.tv_yswjccwz))
        // 保存位置 picks a folder in SelectActivity
        click(ys, R.id.tv_yswjccwz)
        val launch = shadowOf(ys).nextStartedActivityForResult
        val select = start(SelectActivity::class.java, launch.intent)
        click(select, R.id.qib_sys)
        toasted("请先选择")
        row(select.findViewById(R.id.recycler_home), "out", R.id.iv_item_home_file_check)
        click(select, R.id.qib_sys)
        // Robolectric does not route SelectActivity's result back on its own, so its result intent
        // is handed to the waiting launch here.
        shadowOf(ys).receiveResult(launch.intent, Activity.RESULT_OK, shadowOf(select).resultIntent)
        assertEquals("$ext/out", text(ys, R.id.tv_yswjccwz))
        // without all-files access 确定 tips as well
        Host.noStorage()
        // Clearing earlier toasts means only a toast from this new SelectActivity can pass the
        // next check.
        ShadowToast.reset()
        click(start(SelectActivity::class.java, launch.intent), R.id.qib_sys)
        toasted("请先选择")
        // Access is granted again so the remaining steps run with storage permissions in place.
        Host.device()
        click(ys, R.id.tvszmm)
        // The password switch is on but the field is empty, so compression must not start.
        click(ys, R.id.qib_ksys)
        toasted("请先输入密码")
        // the file went away before compressing: 7z fails
        File(a).delete()
        click(ys, R.id.tv_bsz)
        click(ys, R.id.qib_ksys)
        toasted("压缩文件中有不支持压缩文件")
        assertFalse(ys.isFinishing)
        // The back arrow shows in the top bar's image tint, and closes the screen.
        val back = ys.findViewById<View>(R.id.qmui_topbar_item_left_back)
        // With resolveRefs true the attribute resolves through any reference, and data holds the
        // final ARGB color that drawn pixels are compared against.
        val tint = TypedValue().also { ys.theme.resolveAttribute(R.attr.qmui_skin_support_topbar_image_tint_color, it, true) }.data
        val shot = Bitmap.createBitmap(back.width, back.height, Bitmap.Config.ARGB_8888).also { back.draw(Canvas(it)) }
        // Any one pixel of exactly the tint color passes; the back view must already be laid out,
        // since a zero width or height would fail createBitmap.
        assertTrue((0 until shot.width).any { x -> (0 until shot.height).any { y -> shot.getPixel(x, y) == tint } })
        back.performClick()
        assertTrue(ys.isFinishing)
    }

    @Test
    fun browseDeleteExtract() {
        val dir = File(ext, "docs").apply { mkdirs() }
        File(dir, "old.txt").writeText("old")
        File(ext, "inner.txt").writeText("inner")
        // inner.txt is deleted after packing, so it can only reappear in docs through extraction.
        Host.run("7z", "a", "-tzip", "$dir/pack.zip", "$ext/inner.txt")
        File(ext, "inner.txt").delete()
        val act = home(13, WenjActivity::class.java)
        val rv = act.findViewById<RecyclerView>(R.id.recycler_home)
        // A long press on a folder opens nothing.
        val docs = item(rv, rows(rv).indexOf("docs")).findViewById<View>(R.id.ll_item_home_file)
        // DOWN at time 0, one second of looper time (past the long-press timeout), then UP at 1000
        // ms makes a long press, not a tap. The listing must still show the top folder afterwards.
        docs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        docs.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("docs" in rows(rv))
        row(rv, "docs", R.id.ll_item_home_file)
        assertEquals(listOf("old.txt", "pack.zip"), rows(rv))
        row(rv, "old.txt", R.id.iv_item_home_file_check)
        click(act, R.id.iv_home_file_delete)
        // The dialog text must match exactly, and 确定 is found as a TextView inside the dialog.
        dialog("确定删除选中文件或文件夹（包含文件夹里的内容）吗？", "确定")
        toasted("删除成功！")
        assertFalse(File(dir, "old.txt").exists())
        assertEquals(listOf("pack.zip"), rows(rv))
        click(act, R.id.qib_sys) // the deleted file is no longer checked
        toasted("请先选择")
        row(rv, "pack.zip", R.id.ll_item_home_file)
        dialog("是否需要解压此文件？", "是")
        toasted("解压成功")
        assertEquals(listOf("inner.txt", "pack.zip"), rows(rv))
        assertEquals("inner", File(dir, "inner.txt").readText())
        click(act, R.id.tv_home_folder)
        // The folder label acts as an up control: tapping it returns to the storage root and shows
        // that path.
        assertEquals(ext, text(act, R.id.tv_home_folder))
        assertTrue("docs" in rows(rv))
    }

    @Test
    fun extractRules() {
        val dir = File(ext, "docs").apply { mkdirs() }
        File(ext, "s.txt").writeText("s")
        // An encrypted 7z archive; the screen offers no way to enter the key, so extraction is
        // expected to fail.
        Host.run("7z", "a", "-t7z", "-pkey", "$dir/locked.7z", "$ext/s.txt")
        val act = home(13, WenjActivity::class.java)
        click(act, R.id.qib_sys)
        toasted("请先选择")
        click(act, R.id.iv_home_file_delete)
        toasted("您还未选择文件或文件夹！")
        val rv = act.findViewById<RecyclerView>(R.id.recycler_home)
        row(rv, "docs", R.id.ll_item_home_file)
        // no password can be given: 7z can't extract
        row(rv, "locked.7z", R.id.ll_item_home_file)
        dialog("是否需要解压此文件？", "是")
        toasted("解压失败")
        // A failed extraction leaves the listing unchanged, with no locked folder added.
        assertEquals(listOf("locked.7z"), rows(rv))
        // a checked file goes on to YsActivity to be packed
        row(rv, "locked.7z", R.id.iv_item_home_file_check)
        click(act, R.id.qib_sys)
        val next = shadowOf(act).nextStartedActivity
        assertEquals(YsActivity::class.java.name, next.component!!.className)
        // The extras carry the file path, the count of checked files (1), and a save path made
        // from the file path without its extension.
        assertEquals(listOf("$dir/locked.7z", "1", "$dir/locked"),
            listOf(next.getStringExtra("path"), next.getIntExtra("size", 0).toString(), next.getStringExtra("savepath")))
        // no storage access yet: nothing listed, nothing chosen
        Host.noStorage()
        // The new screen opens without storage access, so its list stays empty and the toast is
        // read at once.
        click(home(13, WenjActivity::class.java), R.id.qib_sys)
        assertEquals("请先选择", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun documentsByType() {
        val docs = File(ext, "Documents/sub").apply { mkdirs() }
        for (n in listOf("a.pdf", "b.docx", "c.xls", "d.pptx", "e.txt", "f.mp3")) File(docs, n).writeText(n)
        Host.noStorage()
        val act = home(14, WjActivity::class.java)
        // Access is granted only after the screen started without it, so the empty view with 去授权
        // must be tapped before the pager appears.
        Host.device() // granted, then 去授权 tapped: the pager shows
        find(act.findViewById(R.id.empty_view), "去授权")!!.performClick()
        assertEquals(View.GONE, act.findViewById<View>(R.id.empty_view).visibility)
        fun page(p: Int, a: WjActivity = act): View {
            a.findViewById<QMUITabSegment>(R.id.tabSegment).selectTab(p)
            // The tag follows the FragmentPagerAdapter naming, android:switcher:<pager
            // id>:<position>, so each page's fragment can be found by its index.
            val view = { a.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.contentViewPager}:$p")?.view }
            Host.waitFor { view()?.let { v -> all(v).any { it.id == R.id.tv_filename } } == true }
            return view()!!
        }
        fun names(v: View) = all(v).filter { it.id == R.id.tv_filename }.map { (it as TextView).text.toString() }.sorted()
        assertEquals(listOf("a.pdf", "b.docx", "c.xls", "d.pptx", "e.txt"), names(page(0)))
        // Pages 1 to 3 and 5 together list each office or text file once; f.mp3 shows on no page,
        // and page 4 is checked on its own below.
        assertEquals(listOf("b.docx", "c.xls", "d.pptx", "e.txt"), (1..3).flatMap { names(page(it)) } + names(page(5)))
        // Turned, the screen's pages are made anew by the system and list what they did.
        assertEquals(listOf("c.xls"), names(page(2, Robolectric.buildActivity(WjActivity::class.java).setup().visible().recreate().get())))
        // Closed while its lists still load (the search held up): nothing fails after.
        var crash: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        // Holding FileManager's class lock blocks any code that locks on it until destroy() has
        // run, so loading cannot finish before the screen closes.
        synchronized(FileManager::class.java) { Robolectric.buildActivity(WjActivity::class.java).setup().visible().destroy() }
        // A one-second wait that always runs out, which lets the looper and background work finish
        // so any late crash reaches the handler.
        Host.waitFor(1_000) { false }
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertNull(crash)
        val pdf = page(4)
        assertEquals(listOf("a.pdf"), names(pdf))
        pdf.findViewById<View>(R.id.qib_sys).performClick()
        toasted("请选择文件")
        pdf.findViewById<View>(R.id.check).performClick()
        pdf.findViewById<View>(R.id.qib_sys).performClick()
        // the conversion starts; PdfRenderer has no implementation under Robolectric, so no picture comes of it
        dialog("正在转化")
    }
}
