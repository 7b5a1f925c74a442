package com.obreto.converter.kfive

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.obreto.converter.kfive.activity.CropActivity
import com.obreto.converter.kfive.activity.FadeActivity
import com.obreto.converter.kfive.activity.MergeActivity
import com.obreto.converter.kfive.activity.SpeedActivity
import com.obreto.converter.kfive.activity.TransformActivity
import com.obreto.converter.kfive.entity.MediaModel
import com.obreto.converter.kfive.entity.MergeModel
import com.obreto.converter.kfive.fragment.HomeFrament
import com.obreto.converter.kfive.fragment.ToolFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.io.Serializable

/** Audio crop, merge, format conversion, speed / tone and fade. */
@RunWith(RobolectricTestRunner::class)
class AudioEditTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = Environment.getExternalStorageDirectory().path + "/Music/in"

    @Before
    fun host() {
        Host.device()
    }

    /** A 44.1 kHz MP3 sine of [seconds], as the picker lists it. */
    private fun song(name: String, seconds: Number) =
        Host.media("$dir/$name", "-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds")

    /**
     * mimeType comes from the extension, so "a.wav" gives "WAV"; size is always "1KB".
     */
    private fun model(path: String) = MediaModel().apply {
        this.path = path; name = File(path).name; size = "1KB"; mimeType = path.substringAfterLast('.').uppercase()
    }

    /** Taps entry [pos] of MainActivity's tab [tab] (ToolFragment / HomeFrament), then builds the screen it starts. */
    private fun <T : Activity> entry(tab: Class<*>, pos: Int, cls: Class<T>, vararg picked: String): T {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // single() fails the test unless exactly one fragment of the tab's type is attached.
        val list = main.supportFragmentManager.fragments.single { tab.isInstance(it) }.requireView()
        list.findViewById<RecyclerView>(R.id.tabList).findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        return started(main, cls, *picked)
    }

    /** Answers the picker [from] opened with [picked], as PickerMediaActivity does. */
    private fun pick(from: Activity, picked: Array<out String>) {
        var req: Intent? = null
        // The request is kept so the answer goes to that same request; waitFor lets the picker
        // start late.
        Host.waitFor { shadowOf(from).nextStartedActivityForResult?.also { req = it.intent } != null }
        // The cast picks putExtra's Serializable overload for the list.
        shadowOf(from).receiveResult(req!!, 1000,
            Intent().putExtra("PickerMediaOptions", ArrayList(picked.map(::model)) as Serializable))
        shadowOf(Looper.getMainLooper()).idle() // the players report prepared
    }

    private fun <T : Activity> started(from: Activity, cls: Class<T>, vararg picked: String): T {
        if (picked.isNotEmpty()) pick(from, picked)
        var intent: Intent? = null
        // Taking the next started activity consumes it, so a later call sees only newer starts.
        Host.waitFor { shadowOf(from).nextStartedActivity?.also { intent = it } != null }
        assertEquals(cls.name, intent!!.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun outputs() = File(App.getContext().audioPath).listFiles()!!.toSet()

    /** Taps 保存 and waits for ffmpeg: the new file in the app's audio folder once the screen closes with 已保存. */
    private fun save(a: Activity): File {
        val before = outputs()
        a.findViewById<View>(R.id.qib_save).performClick()
        // On a timeout the message carries the latest dialog's text, to show what the screen said.
        assertTrue("saved " + ShadowDialog.getLatestDialog()?.let { words(it.window!!.decorView) },
            Host.waitFor(60_000) { a.isFinishing })
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        // Exactly one new file, or the test fails.
        return (outputs() - before).single()
    }

    /** Taps 保存 and returns the tip shown (ffmpeg runs first if the rules let it). */
    private fun refused(a: Activity): String {
        val before = outputs()
        // The dialog shown before the tap, so an older tip is not taken for this one.
        val old = ShadowDialog.getLatestDialog()
        a.findViewById<View>(R.id.qib_save).performClick()
        var tip = ""
        Host.waitFor(60_000) {
            val d = ShadowDialog.getLatestDialog()
            tip = if (d != null && d !== old) words(d.window!!.decorView) else ""
            // A text ending in 中 is treated as still at work, and the wait goes on past it to the
            // final tip.
            tip.isNotEmpty() && !tip.endsWith("中")
        }
        assertFalse(a.isFinishing)
        // A refusal must leave the folder as it was.
        assertEquals("no output", before, outputs())
        return tip
    }

    /**
     * Depth-first and joined with no separator, so a dialog's title and message run together.
     */
    private fun words(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString("") { words(v.getChildAt(it)) }
        else -> ""
    }

    /** A finger put on the middle of [v], moved by dx pixels and lifted, sent through the window: only what shows there gets it. */
    private fun touch(v: View, dx: Float = 0f) {
        // Window coordinates, since the events go to the root view and reach whatever is drawn on
        // top at that point.
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val (x, y) = at[0] + v.width / 2f to at[1] + v.height / 2f
        // Move and up both land dx away from the down, so the finger is lifted where it moved to.
        for ((action, moved) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dx, MotionEvent.ACTION_UP to dx))
            v.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + moved, y, 0))
        shadowOf(Looper.getMainLooper()).idle() // a tap's click is posted
    }

    /** Drags a CropView handle by dx pixels, as a finger does. */
    private fun drag(a: Activity, handle: Int, dx: Float) = touch(a.findViewById<View>(R.id.crop_view).findViewById(handle), dx)

    /** Both handles of a trim bar show whole, at the two ends of its track. */
    private fun handlesAtTrackEnds(bar: View) {
        val (track, left, right) = listOf(R.id.iv_crop_music, R.id.iv_crop_left, R.id.iv_crop_right)
            .map { android.graphics.Rect().also { r -> bar.findViewById<View>(it).getGlobalVisibleRect(r) } }
        // getGlobalVisibleRect gives only the shown part, so a clipped handle fails both checks.
        assertEquals(listOf(track.left, track.right), listOf(left.left, right.right))
        assertEquals(List(2) { bar.findViewById<View>(R.id.iv_crop_left).width }, listOf(left.width(), right.width()))
    }

    private fun lists(v: View): List<ListView> =
        if (v is ListView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { lists(v.getChildAt(it)) } else listOf()

    /**
     * Used as the pixel length of the whole song: cutX × 0.3 on an 8 s song moves a handle 2.4 s.
     */
    private fun cutX(a: Activity) = a.findViewById<View>(R.id.crop_view).findViewById<View>(R.id.iv_crop_right).x

    private fun seconds(path: String) = Host.probe(path, "format=duration")[0].toDouble()

    /**
     * END is the state after release().
     */
    private fun released(p: Any?) = shadowOf(p as MediaPlayer).state == ShadowMediaPlayer.State.END

    /** Loudest sample of the 0.1 s from [at] seconds, in dB. */
    private fun volume(path: String, at: Double = 0.0) = Regex("max_volume: (-?[\\d.]+) dB").find(
        Host.run("ffmpeg", "-ss", "$at", "-i", path, "-t", "0.1", "-af", "volumedetect", "-f", "null", "-"))!!.groupValues[1].toDouble()

    /** The pitch of a sine, from its rising zero crossings. */
    private fun hz(path: String): Double {
        // Mono 16-bit little-endian at 44100 Hz goes to stdout; -v error keeps the log short.
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-ac", "1", "-ar", "44100", "-f", "s16le", "-").start()
        val b = p.inputStream.readBytes()
        // The high byte keeps its sign and the low byte is masked, so bytes 0x00, 0xFF give -256.
        val s = IntArray(b.size / 2) { (b[2 * it + 1].toInt() shl 8) or (b[2 * it].toInt() and 0xff) }
        // Rising crossings per second is the frequency: 1320 crossings in 3 s is 440 Hz.
        return (1 until s.size).count { s[it - 1] < 0 && s[it] >= 0 } / (s.size / 44100.0)
    }

    @Test
    fun cropSavesTheSelectedRange() {
        val a = entry(ToolFragment::class.java, 1, CropActivity::class.java, song("crop.mp3", 8))
        assertEquals("已选：00:00:08", a.findViewById<TextView>(R.id.tv_crop).text.toString())
        handlesAtTrackEnds(a.findViewById(R.id.crop_view))
        val cut = cutX(a)
        // Another song picked after a drag: the range is the whole new song, from its start.
        drag(a, R.id.iv_crop_left, cut * 0.5f)
        a.findViewById<View>(R.id.ll_music).performClick()
        pick(a, arrayOf(song("crop2.mp3", 8)))
        // A new pick resets the start to 0.
        assertEquals(0, Host.field(a, "mStartTime"))
        drag(a, R.id.iv_crop_right, 0f)
        assertEquals("已选：00:00:08", a.findViewById<TextView>(R.id.tv_crop).text.toString())
        drag(a, R.id.iv_crop_left, cut * 0.3f)   // 2.4 s
        drag(a, R.id.iv_crop_right, -cut * 0.2f) // 6.4 s
        // From 2.4 s to 6.4 s leaves 4 s selected.
        assertEquals("已选：00:00:04", a.findViewById<TextView>(R.id.tv_crop).text.toString())
        Host.pauseHolds(a)
        val out = save(a)
        assertEquals(4.0, seconds(out.path), 0.15)
        Host.leave(a)
    }

    @Test
    fun mergeJoinsThePickedAudios() {
        val a = entry(ToolFragment::class.java, 2, MergeActivity::class.java) // 音频合并
        a.findViewById<View>(R.id.ll_music).performClick()
        // a 22.05 kHz mono WAV and a 48 kHz stereo MP3
        pick(a, arrayOf(Host.media("$dir/a.wav", "-f", "lavfi", "-i", "sine=duration=2", "-ar", "22050"),
            Host.media("$dir/b.mp3", "-f", "lavfi", "-i", "sine=duration=4", "-ar", "48000", "-ac", "2")))
        val rows = a.findViewById<ViewGroup>(R.id.ll_music_list)
        assertEquals(2, rows.childCount)
        (rows.parent as View).scrollBy(0, rows.height) // the second row, under the first
        val bar = rows.getChildAt(1).findViewById<View>(R.id.crop_view1)
        handlesAtTrackEnds(bar)
        val cut = bar.findViewById<View>(R.id.iv_crop_right).x
        touch(bar.findViewById(R.id.iv_crop_left), cut * 0.3f) // 1.2 s
        touch(bar.findViewById(R.id.iv_crop_right), -cut * 0.2f) // 3.2 s: -ss 1 -t 2
        assertEquals(listOf("00:00:01", "00:00:03"), listOf(R.id.tv_time1, R.id.tv_time2).map { rows.getChildAt(1).findViewById<TextView>(it).text.toString() })
        val out = save(a).path
        // Both inputs come out in one format, 44100 Hz stereo, whatever their own rate and
        // channels.
        assertEquals(listOf("44100", "2"), Host.probe(out, "stream=sample_rate,channels"))
        assertEquals(setOf("2"), Host.probe(out, "frame=channels").toSet()) // every frame alike
        // 2 s from a.wav plus the 2 s cut from b.mp3.
        assertEquals(4.0, seconds(out), 0.2)
        // closed: the rows' players are released
        val players = (Host.field(a, "mMergeList") as List<*>).map { (it as MergeModel).mediaPlayer }
        // Runs onDestroy directly; that alone must release the players.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a)
        assertTrue(players.all(::released))
    }

    @Test
    fun transformWritesThePickedFormat() {
        val a = entry(HomeFrament::class.java, 0, TransformActivity::class.java, song("t.mp3", 3))
        val grid = a.findViewById<RecyclerView>(R.id.recycler_transform)
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick() // WAV
        a.findViewById<View>(R.id.qib_low).performClick()
        lists(shadowOf(app).latestPopupWindow.contentView).single().performItemClick(null, 0, 0) // 8K
        val out = save(a)
        assertTrue(out.name.endsWith(".wav"))
        // 8K sets the sample rate to 8000 Hz.
        assertEquals(listOf("pcm_s16le", "8000"), Host.probe(out.path, "stream=codec_name,sample_rate"))
        assertEquals(3.0, seconds(out.path), 0.1)
        Host.leave(a)
    }

    @Test
    fun speedAndToneChangeLengthAndPitch() {
        val a = entry(HomeFrament::class.java, 1, SpeedActivity::class.java, song("s.mp3", 6))
        // touch goes through the window, so a disabled or covered button is not pressed the way
        // performClick would press it.
        touch(a.findViewById(R.id.qib_reduce_speed)) // nothing below 1.0x
        assertEquals("0", a.findViewById<TextView>(R.id.tv_speed_v).text.toString())
        repeat(4) { a.findViewById<View>(R.id.qib_add_speed).performClick() }
        assertEquals("2.0", a.findViewById<TextView>(R.id.tv_speed_v).text.toString())
        repeat(10) { a.findViewById<View>(R.id.qib_add_tone).performClick() }
        val temp = File(App.getContext().cacheTempPath)
        val out = save(a)
        // 6 s played at 2.0x lasts 3 s.
        assertEquals(3.0, seconds(out.path), 0.15)
        // 10 semitones is 2^(10/12) ≈ 1.7818, so about 784 Hz.
        assertEquals(440 * 1.7818, hz(out.path), 15.0) // 10 semitones up
        assertEquals("tone step's temp file removed", 0, temp.listFiles()!!.size)

        // Speed alone: the selection 2.4-6 s, cut as -ss 2.4 -t 3.6, slowed to 0.5x; played once meanwhile.
        val b = entry(HomeFrament::class.java, 1, SpeedActivity::class.java, song("s.mp3", 6))
        // 0.4 of 6 s puts the start at 2.4 s.
        drag(b, R.id.iv_crop_left, cutX(b) * 0.4f)
        b.findViewById<View>(R.id.qib_add_speed).performClick()
        b.findViewById<View>(R.id.qib_play).performClick()
        // 3.6 s at 0.5x lasts 7.2 s.
        assertEquals(7.2, seconds(save(b).path), 0.15)
        Host.leave(b)
    }

    @Test
    fun fadeSilencesTheStart() {
        val path = song("f.mp3", 10)
        val a = entry(HomeFrament::class.java, 2, FadeActivity::class.java, path)
        drag(a, R.id.iv_crop_left, cutX(a) * 0.35f) // from 3.5 s: -ss 3.5 -t 6.5
        a.findViewById<View>(R.id.qib_add_in).performClick()
        // Two taps give a 2 s fade out, from 4.5 s to the 6.5 s end.
        repeat(2) { a.findViewById<View>(R.id.qib_add_out).performClick() }
        Host.pauseHolds(a)
        val out = save(a).path
        assertEquals(6.5, seconds(out), 0.15)
        // fades in over the clip's first second, full from 1 s to 4.5 s, fades out to its end
        assertEquals(listOf(true, false, true), listOf(0.0, 2.5, 6.4).map { volume(out, it) < volume(path) - 15 })
        Host.leave(a)
    }

    @Test
    fun fadeOutAloneLeavesTheStartAtFullVolume() {
        val path = song("f.mp3", 6)
        val a = entry(HomeFrament::class.java, 2, FadeActivity::class.java, path)
        repeat(2) { a.findViewById<View>(R.id.qib_add_out).performClick() }
        // A third of 6 s is 2 s, reached after two taps.
        assertFalse("fades are capped at a third of the length", a.findViewById<View>(R.id.qib_add_out).isEnabled)
        // Within 1 dB of the source at 0 s.
        assertEquals(volume(path), volume(save(a).path), 1.0)
        // under 3 s, a file or a selection, leaves no room for a fade
        val b = entry(HomeFrament::class.java, 2, FadeActivity::class.java, path)
        // 0.6 of 6 s leaves 2.4 s selected.
        drag(b, R.id.iv_crop_left, cutX(b) * 0.6f)
        val short = entry(HomeFrament::class.java, 2, FadeActivity::class.java, song("f2.mp3", 2))
        assertFalse(listOf(b, short).any { it.findViewById<View>(R.id.qib_add_in).isEnabled || it.findViewById<View>(R.id.qib_add_out).isEnabled })
    }

    @Test
    fun tooShortOrUnchangedIsRefused() {
        val crop = entry(ToolFragment::class.java, 1, CropActivity::class.java, song("c.mp3", 2))
        // The right handle is moved onto the left one, so nothing is selected.
        drag(crop, R.id.iv_crop_right, -cutX(crop))
        assertEquals("裁剪时长最短1秒钟", refused(crop))

        val merge = entry(ToolFragment::class.java, 2, MergeActivity::class.java)
        merge.findViewById<View>(R.id.ll_music).performClick()
        // A whole file of 0.5 s is below the one-second minimum.
        pick(merge, arrayOf(song("short.mp3", 0.5), song("b.mp3", 3)))
        assertEquals("裁剪时长最短1秒钟", refused(merge))

        val transform = entry(HomeFrament::class.java, 0, TransformActivity::class.java, song("t.mp3", 2))
        transform.findViewById<RecyclerView>(R.id.recycler_transform).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        transform.findViewById<View>(R.id.qib_format).performClick()
        lists(shadowOf(app).latestPopupWindow.contentView).single().performItemClick(null, 0, 0) // MP3
        assertEquals("MP3", transform.findViewById<TextView>(R.id.qib_format).text.toString())
        assertEquals("未改变格式，无需转换", refused(transform))

        for ((pos, cls) in listOf(1 to SpeedActivity::class.java, 2 to FadeActivity::class.java))
            assertEquals("未改变，无需保存", refused(entry(HomeFrament::class.java, pos, cls, song("u.mp3", 3))))

        // A file the player can't read: the error, and the screen closes. (On a device the resume's seek of the
        // unprepared player only reports an error; Robolectric's seek completion reads the missing media info.)
        val bad = song("bad.mp3", 2)
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), IOException("bad"))
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.seekDelay = -1 }
        // isFinishing is already true once setup returns.
        assertTrue(entry(HomeFrament::class.java, 0, TransformActivity::class.java, bad).isFinishing)
        assertEquals("音频有误或已被处理过！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun ffmpegFailureShowsAnErrorAndWritesNothing() {
        val path = song("gone.mp3", 3)
        val a = entry(ToolFragment::class.java, 1, CropActivity::class.java, path)
        // Deleted after the screen opened, so only the ffmpeg step meets the missing file.
        File(path).delete()
        assertEquals("音频有误或已被处理过！", refused(a))
    }
}
