/*
 * Runs the video tools end to end under Robolectric. Each test opens a MainActivity tab entry and
 * answers the media picker with files rendered by ffmpeg. It then builds the tool screen from the
 * intent the app started, drives it, and checks the export with Host.probe and volume
 * measurements. Rendered videos are registered with ShadowMediaExtractor, and unreadable files
 * with ShadowMediaPlayer and ShadowMediaMetadataRetriever, so the app's Android media calls see
 * what a device would. Outputs go to videoPath or audioPath, and the checks read the single file
 * there, so that folder has to hold only that output.
 */
package com.obreto.converter.kfive

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obreto.converter.kfive.activity.AudioActivity
import com.obreto.converter.kfive.activity.CompressActivity
import com.obreto.converter.kfive.activity.CutActivity
import com.obreto.converter.kfive.activity.DubActivity
import com.obreto.converter.kfive.activity.SpgszhActivity
import com.obreto.converter.kfive.activity.SplicingActivity
import com.obreto.converter.kfive.entity.MediaModel
import com.obreto.converter.kfive.fragment.HomeFrament
import com.obreto.converter.kfive.fragment.ToolFragment
import androidx.fragment.app.Fragment
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.io.Serializable

/** Video cut, splicing, audio extraction, compress, dub, format conversion. */
@RunWith(RobolectricTestRunner::class)
class VideoJobsTest {
    /**
     * Both getters read on each access, so they follow the application and App context of the test
     * that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val videos get() = File(App.getContext().videoPath)

    /** Host.device(), and the primary external volume a device has (Environment.isExternalStorageManager reads it). */
    @Before
    fun host() {
        Host.device()
    }

    /** A test video (testsrc, with a sine or the given sound) that MediaExtractor also reports, as a device's would. */
    private fun video(name: String, sec: Double = 4.0, size: String = "320x240", audio: String? = "sine=frequency=440", rate: Int = 10): String {
        // With audio null, no second lavfi input is added and the video has no sound track.
        // Otherwise -shortest ends the file with the shorter stream. For example, audio
        // sine=frequency=440 and sec 4.0 give sine=frequency=440:duration=4.0.
        val sound = if (audio == null) emptyArray() else arrayOf("-f", "lavfi", "-i", "$audio:duration=$sec", "-shortest")
        val path = Host.media(File(Environment.getExternalStorageDirectory(), "in/$name").path,
            "-f", "lavfi", "-i", "testsrc=duration=$sec:size=$size:rate=$rate", *sound, "-pix_fmt", "yuv420p")
        val source = DataSource.toDataSource(path)
        // The extractor is told of a 320x240 AVC track, plus a 44.1 kHz mono AAC track when there
        // is sound, whatever size was actually rendered.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 240), ByteArray(0))
        if (audio != null) ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), ByteArray(0))
        return path
    }

    /** A file that is no video: the device's MediaPlayer and MediaMetadataRetriever fail to open it. */
    private fun corrupt(name: String) = File(Environment.getExternalStorageDirectory(), "in/$name")
        .apply { parentFile!!.mkdirs(); writeText("not a video ".repeat(200)) }.path
        .also { ShadowMediaPlayer.addException(DataSource.toDataSource(it), IOException("not a video")) }
        .also { ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(it), IllegalArgumentException("not a video")) }

    /**
     * Builds the MediaModel the picker would return, with the path and its file name.
     */
    private fun model(path: String) = MediaModel().apply { this.path = path; name = File(path).name }

    /** The screen the app started last, built from the intent it started it with. */
    private fun <T : Activity> opened(cls: Class<T>): T {
        var intent: Intent
        // Started intents for other screens are discarded along the way. If the queue runs out
        // before one targets cls, the null it yields makes the assignment throw.
        do intent = shadowOf(app).nextStartedActivity while (intent.component?.className != cls.name)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Answers the open media picker as PickerMediaActivity does: result 1000 with the picked models. */
    private fun pick(activity: Activity, vararg paths: String) {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The pending for-result request is answered with code 1000. The two-second pause after it
        // lets the screen handle the result before the test goes on.
        shadowOf(activity).receiveResult(request, 1000,
            Intent().putExtra("PickerMediaOptions", ArrayList(paths.map { model(it) }) as Serializable))
        Host.waitFor(2_000) { false }
    }

    /** Opens MainActivity and taps entry [position] of a tab; the ad stand-in has no ad, so the picker opens. */
    private fun entry(tab: Class<out Fragment>, position: Int): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        val fragment = main.supportFragmentManager.fragments.first { tab.isInstance(it) }
        // item scrolls the entry into view before it is tapped. The wait then holds until a
        // for-result start is queued. peek leaves that start in the queue for pick to take.
        item(fragment.requireView().findViewById(R.id.tabList), position).performClick()
        assertTrue(Host.waitFor(5_000) { shadowOf(main).peekNextStartedActivityForResult() != null })
        return main
    }

    private fun tool(position: Int) = entry(ToolFragment::class.java, position)

    private fun save(activity: Activity) = activity.findViewById<View>(R.id.top_bar_right_image).performClick()

    /**
     * A video counts as prepared once the player reports a non-zero width.
     */
    private fun prepared(activity: Activity) =
        assertTrue(Host.waitFor { activity.findViewById<NiceVideoFilterPlayer>(R.id.video_player).videoWidth > 0 })

    /**
     * Texts are collected depth-first. Blank strings are kept.
     */
    private fun words(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { words(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The texts of the dialogs Robolectric has recorded as shown, plus the latest toast if there
     * is one.
     */
    private fun shown() = ShadowDialog.getShownDialogs().flatMap { words(it.window!!.decorView) } +
        listOfNotNull(ShadowToast.getTextOfLatestToast())

    /**
     * Passes when any text contains the given text within 5 s, so partial matches such as an
     * ffmpeg error line count.
     */
    private fun assertShown(text: String) = assertTrue("$text in ${shown()}", Host.waitFor(5_000) { shown().any { text in it } })

    private fun item(list: RecyclerView, position: Int): View {
        // The row has to be scrolled into view first, because holders exist only for laid-out
        // positions.
        list.scrollToPosition(position)
        Host.waitFor(2_000) { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun drag(handle: View, dx: Float) {
        // A down at the handle's own origin, then a move to dx and an up there, 10 ms apart. A
        // negative dx drags left.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, dx, 0f, 0))
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, dx, 0f, 0))
    }

    /**
     * The duration in seconds, read from the container's format field.
     */
    private fun seconds(path: String) = Host.probe(path, "format=duration")[0].toDouble()

    /**
     * single fails unless the folder holds exactly one file.
     */
    private fun only(dir: File) = dir.listFiles()!!.single().path

    /**
     * Allows up to 60 s for the export. On failure, the message lists the texts on screen.
     */
    private fun finished(activity: Activity) = assertTrue(shown().toString(), Host.waitFor(60_000) { activity.isFinishing })

    @Test
    fun cutKeepsTheSelectedRange() {
        // Tool 0 opens CutActivity after the pick.
        pick(tool(0), video("a.mp4"))
        val cut = opened(CutActivity::class.java)
        prepared(cut)
        // right.x is the right handle's distance from the strip's start. Moving that handle left
        // by a quarter, and the left handle right by a quarter, keeps the middle half: 1 s to 3 s
        // of the 4 s video. So the start label ends in 00:01 and the export lasts 2 s.
        val right = cut.findViewById<View>(R.id.iv_cut_right)
        val quarter = right.x / 4
        drag(right, -quarter)
        drag(cut.findViewById(R.id.iv_cut_left), quarter)
        assertEquals("00:01", cut.findViewById<TextView>(R.id.tv_time1).text.toString().takeLast(5))
        save(cut)
        finished(cut)
        assertShown("导出成功~")
        assertEquals(2.0, seconds(only(videos)), 0.25)
    }

    @Test
    fun splicingJoinsTheVideos() {
        // a is silent, from anullsrc, and 2 s long, so a quiet first stretch in the output shows
        // it was joined first.
        val a = video("a.mp4", 2.0, audio = "anullsrc=r=44100:cl=mono")
        pick(tool(3), a)
        val splicing = opened(SplicingActivity::class.java)
        prepared(splicing)
        // b is 3 s at 160x120. It and a second copy of a are added through the picker.
        for (next in listOf(video("b.mp4", 3.0, "160x120"), a)) {
            splicing.findViewById<View>(R.id.qib_add_video).performClick()
            pick(splicing, next)
        }
        // The strip: a, remove + b, remove + a. Removing the second a leaves a, b.
        splicing.findViewById<ViewGroup>(R.id.ll_splicing).getChildAt(3).performClick()
        save(splicing)
        finished(splicing)
        val out = only(videos)
        // 2 s + 3 s = 5 s. The output takes the first video's 320x240 size with H.264 and AAC,
        // listed in stream order.
        assertEquals(5.0, seconds(out), 0.3)
        assertEquals(listOf("h264", "320", "240", "aac"), Host.probe(out, "stream=codec_name,width,height"))
        // The first 1.5 s come from silent a, so their mean volume is below -80 dB.
        assertTrue("silent a first", meanVolume(out, 1.5) < -80)
    }

    @Test
    fun audioExtractionKeepsOnlyTheSound() {
        pick(tool(4), video("a.mp4"))
        val audio = opened(AudioActivity::class.java)
        Host.pauseHolds(audio)
        audio.findViewById<View>(R.id.qib_save).performClick()
        finished(audio)
        assertShown("已保存")
        val out = only(File(App.getContext().audioPath))
        // The output has one MP3 audio stream and no video stream, and it lasts as long as the 4 s
        // input.
        assertEquals(listOf("mp3", "audio"), Host.probe(out, "stream=codec_name,codec_type"))
        assertEquals(4.0, seconds(out), 0.3)
        Host.leave(audio)
    }

    @Test
    fun compressLowersTheSizeByTheChosenOption() {
        val input = video("a.mp4", size = "640x480")
        // Options 0 and 5 are run on the same 640x480 input. Each output is deleted after its size
        // is read, so only() sees one file in the next round.
        val sizes = listOf(0, 5).map { option ->
            pick(tool(5), input)
            val compress = opened(CompressActivity::class.java)
            item(compress.findViewById(R.id.recycler_compress), option).performClick()
            save(compress)
            finished(compress)
            val out = File(only(videos))
            assertEquals(listOf("h264", "aac"), Host.probe(out.path, "stream=codec_name"))
            out.length().also { out.delete() }
        }
        // Option 5 must give a smaller file than option 0, and both must be smaller than the
        // input.
        assertTrue("$sizes, input ${File(input).length()}", sizes[1] < sizes[0] && sizes[0] < File(input).length())
    }

    /** 首页 → 添加配音: a video, then a music, both through the picker; a phone's screen, with room under the trimmer. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun dubPutsTheMusicIntoTheVideo() {
        // The video's own sound is silent, so any loudness in the output has to come from the
        // music.
        val input = video("a.mp4", audio = "anullsrc=r=44100:cl=mono")
        // silent up to 2.5 s; the trim below starts at 2.7 s
        val music = Host.media(File(Environment.getExternalStorageDirectory(), "in/m.mp3").path,
            "-f", "lavfi", "-i", "sine=frequency=1000:duration=6", "-af", "volume=0:enable='lt(t,2.5)'")
        // Entry 6 of 首页 asks for two picks in turn: the video first, then the music.
        val main = entry(HomeFrament::class.java, 6)
        pick(main, input)
        pick(main, music)
        val dub = opened(DubActivity::class.java)
        assertEquals("m.mp3", dub.findViewById<TextView>(R.id.tv_music).text.toString())
        // The trimmer is as tall as its handles, its time labels show under it, and 添加音乐 is gone.
        val trimmer = dub.findViewById<View>(R.id.cut_audio_view)
        assertEquals(trimmer.findViewById<View>(R.id.iv_cut_left).height, trimmer.height)
        assertTrue(listOf(R.id.tv_time1, R.id.tv_time2).all { dub.findViewById<View>(it).getGlobalVisibleRect(android.graphics.Rect()) })
        assertTrue("添加音乐" !in Host.texts(dub.window.decorView))
        // The left handle is moved to 45% of the right handle's x. On the 6 s music, 0.45 × 6 =
        // 2.7 s, which is past the silent first 2.5 s.
        drag(trimmer.findViewById(R.id.iv_cut_left), trimmer.findViewById<View>(R.id.iv_cut_right).x * 0.45f)
        save(dub)
        finished(dub)
        val out = only(videos)
        assertEquals(4.0, seconds(out), 0.3)
        assertTrue(Host.probe(out, "stream=codec_name").containsAll(listOf("h264", "aac")))
        // The input is silent, below -80 dB. The output must be loud over its whole length and
        // already within its first 0.4 s, since the trimmed music starts at 2.7 s.
        assertTrue(meanVolume(input) < -80 && meanVolume(out) > -40 && meanVolume(out, 0.4) > -40)
        Host.leave(dub)
    }

    /** The mean volume of the first [seconds], in dB. */
    private fun meanVolume(path: String, seconds: Double = 99.0) = Regex("mean_volume: (-?[\\d.]+)")
        .find(Host.run("ffmpeg", "-t", "$seconds", "-i", path, "-af", "volumedetect", "-f", "null", "-"))!!.groupValues[1].toDouble()


    /** 首页 → 视频格式转换: several H.264 + AAC videos picked, MPEG chosen (a container that takes no AAC). */
    @Test
    fun formatConversionOfSeveralVideos() {
        // Entry 9 of 首页 opens format conversion after a pick of three videos.
        val main = entry(HomeFrament::class.java, 9)
        pick(main, video("a.mp4", 2.0, rate = 30), video("b.mp4", 2.0, rate = 30), video("c.mp4", 2.0, rate = 30))
        val convert = opened(SpgszhActivity::class.java)
        // the picker opened again and left without a pick: the three stay chosen
        convert.findViewById<View>(R.id.qib_audionum).performClick()
        shadowOf(convert).receiveResult(shadowOf(convert).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("已选择3个视频", convert.findViewById<TextView>(R.id.qib_audionum).text.toString())
        choose(convert, "MPEG")
        convert.findViewById<View>(R.id.qib_save).performClick()
        assertShown("转换成功")
        // tv_savepath has one 保存地址： line per output, and stripping that prefix gives each path.
        val outs = convert.findViewById<TextView>(R.id.tv_savepath).text.lines().filter { it.isNotEmpty() }
            .map { File(it.removePrefix("保存地址：")) }
        // Three distinct paths, and exactly three files in the folder.
        assertEquals(3, outs.toSet().size)
        assertEquals(3, videos.list()!!.size)
        for (out in outs) {
            assertTrue(out.name.endsWith(".MPEG"))
            assertTrue("mpeg" in Host.probe(out.path, "format=format_name").toString())
            // Each output is decoded in full with -xerror, which makes ffmpeg stop on its first
            // decode error.
            Host.run("ffmpeg", "-v", "error", "-xerror", "-i", out.path, "-f", "null", "-")
            assertEquals(2.0, seconds(out.path), 0.3)
        }
    }

    private fun choose(convert: Activity, format: String) {
        // The format button opens a popup. The first AdapterView in it is searched for the item
        // equal to format, and that item is clicked by position.
        convert.findViewById<View>(R.id.qib_gs).performClick()
        Host.waitFor(1_000) { false }
        val list = findList(shadowOf(app).latestPopupWindow.contentView)!!
        val position = (0 until list.count).first { list.getItemAtPosition(it) == format }
        // The child index is taken to be the same as the position, which holds while the popup
        // list is not scrolled.
        list.performItemClick(list.getChildAt(position), position, position.toLong())
        assertEquals(format, convert.findViewById<TextView>(R.id.qib_gs).text.toString())
    }

    /**
     * Depth-first search that returns the first AdapterView found, or null.
     */
    private fun findList(v: View): AdapterView<*>? = when (v) {
        is AdapterView<*> -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findList(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun refusalsBeforeExport() {
        // For a path with no file behind it, CutActivity finishes at once with an error.
        pick(tool(0), File(Environment.getExternalStorageDirectory(), "gone.mp4").path)
        assertTrue(opened(CutActivity::class.java).isFinishing)
        assertShown("视频有误或不存在！")

        // Saving without moving a handle is refused.
        pick(tool(0), video("a.mp4"))
        val cut = opened(CutActivity::class.java)
        prepared(cut)
        save(cut)
        assertShown("未裁剪，无需导出")

        // A splice with only the first video is refused.
        pick(tool(3), video("v0.mp4", 1.0))
        val splicing = opened(SplicingActivity::class.java)
        prepared(splicing)
        save(splicing)
        assertShown("未拼接视频，无需导出")
        // Four more 1 s videos make five in total. v4 has no sound track.
        for (i in 1..4) {
            splicing.findViewById<View>(R.id.qib_add_video).performClick()
            pick(splicing, video("v$i.mp4", 1.0, audio = if (i == 4) null else "sine=frequency=880"))
        }
        // A sixth add is refused.
        splicing.findViewById<View>(R.id.qib_add_video).performClick()
        assertShown("最多5个视频")
        // One input without sound: the joined video has none either.
        save(splicing)
        finished(splicing)
        // 5 × 1 s, and only a video stream, because v4 had no sound.
        assertEquals(5.0, seconds(only(videos)), 0.3)
        assertEquals(listOf("video"), Host.probe(only(videos), "stream=codec_type"))
    }

    @Test
    fun tooShortOrUnloadedSelections() {
        // 0.6 s is under the 1 s minimum for extraction.
        pick(tool(4), video("short.mp4", 0.6))
        opened(AudioActivity::class.java).findViewById<View>(R.id.qib_save).performClick()
        assertShown("裁剪时长最短1秒钟")

        val main = entry(HomeFrament::class.java, 6)
        pick(main, video("a.mp4"))
        // A 0.6 s music is under the 1 s minimum for its trim.
        pick(main, Host.media(File(Environment.getExternalStorageDirectory(), "in/m.mp3").path, "-f", "lavfi", "-i", "sine=duration=0.6"))
        save(opened(DubActivity::class.java))
        assertShown("音乐裁剪时长最短1s")

        var crash: Throwable? = null // the frame strip reads the video off the main thread
        // This handler catches anything thrown on other threads during the two-second pause. It is
        // cleared before the assert, so later tests do not inherit it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        pick(tool(0), corrupt("bad.mp4"))
        val cut = opened(CutActivity::class.java)
        Host.waitFor(2_000) { false }
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertNull(crash)
        // With a file that failed to load, saving is refused.
        save(cut)
        assertShown("视频加载失败")

        // setup() resumes the closed screen, whose player holds no file: on a device that seek only reports an error
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.seekDelay = -1 }
        pick(tool(4), corrupt("bad.mp4"))
        assertTrue(opened(AudioActivity::class.java).isFinishing)
        assertShown("音频有误或已被处理过！")
        // None of the refusals leaves a file in either output folder.
        assertTrue(videos.list()!!.isEmpty() && File(App.getContext().audioPath).list()!!.isEmpty())
    }

    @Test
    fun ffmpegFailureShowsTheErrorAndLeavesNoOutput() {
        pick(tool(5), corrupt("bad.mp4"))
        val compress = opened(CompressActivity::class.java)
        save(compress)
        // ffmpeg's error text reaches a dialog with a 确定 button. The screen stays open and no
        // output is left.
        assertShown("Invalid data found")
        assertShown("确定")
        assertTrue(!compress.isFinishing && videos.list()!!.isEmpty())

        val main = entry(HomeFrament::class.java, 9)
        pick(main, corrupt("bad.mp4"))
        val convert = opened(SpgszhActivity::class.java)
        convert.findViewById<View>(R.id.qib_save).performClick()
        // A lone bad video in conversion gets a refusal, and nothing is written.
        assertShown("格式不支持或该视频已经是所转格式")
        assertTrue(videos.list()!!.isEmpty())
        // a bad video in a batch: the one after it is still converted
        pick(entry(HomeFrament::class.java, 9), corrupt("bad.mp4"), video("a.mp4", 1.0))
        opened(SpgszhActivity::class.java).findViewById<View>(R.id.qib_save).performClick()
        assertShown("转换成功")
        // Only a.mp4 produced a file.
        assertEquals(1, videos.list()!!.size)
    }
}
