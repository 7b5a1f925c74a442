package com.obreto.converter.kfive

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.obreto.converter.kfive.activity.AdjustActivity
import com.obreto.converter.kfive.activity.MixActivity
import com.obreto.converter.kfive.activity.MixingActivity
import com.obreto.converter.kfive.activity.VoiceActivity
import com.obreto.converter.kfive.activity.VolumeActivity
import com.obreto.converter.kfive.adapter.MusicAdapter
import com.obreto.converter.kfive.entity.MediaModel
import com.obreto.converter.kfive.util.MediaUtils
import org.junit.Assert.assertEquals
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

/** Sample rate / bitrate, volume, voice changer, multi-audio mix, background music. */
@RunWith(RobolectricTestRunner::class)
class AudioMixTest {
    @Before
    fun host() {
        Host.device()
    }

    /** A sine tone made with ffmpeg, as the picker hands it over. */
    private fun audio(name: String, seconds: Double, hz: Int = 440): MediaModel {
        val path = Host.media("${Environment.getExternalStorageDirectory()}/Download/$name",
            "-f", "lavfi", "-i", "sine=frequency=$hz:duration=$seconds")
        // mimeType is "MP3" whatever the name.
        return MediaModel().apply { this.path = path; this.name = name; size = "1KB"; mimeType = "MP3" }
    }

    /**
     * 首页 row tapped (after the ad stand-in's "no ad"); a picker it opens is answered with the files as
     * PickerMediaActivity returns them; then the screen started is built from its intent.
     */
    private fun <T : Activity> fromHome(cls: Class<T>, row: Int, vararg picked: MediaModel): T {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.tabList)
        // Scrolled first so the row is laid out; row() waits for its view holder.
        list.scrollToPosition(row)
        row(list, row).performClick()
        var intent = StartApp.next(main)
        if (picked.isNotEmpty()) {
            pick(main, intent, *picked)
            intent = StartApp.next(main)
        }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * arrayListOf gives an ArrayList, sent as a Serializable extra.
     */
    private fun pick(activity: Activity, picker: Intent, vararg picked: MediaModel) =
        shadowOf(activity).receiveResult(picker, 1000, Intent().putExtra("PickerMediaOptions", arrayListOf(*picked)))

    private fun outputs() = File(App.getContext().audioPath).listFiles()!!.toList()

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the view and waits for a tip dialog showing the text. */
    private fun tapTip(v: View, text: String) {
        val before = ShadowDialog.getShownDialogs().size
        v.performClick()
        // drop(before) looks only at dialogs shown after the tap.
        assertTrue(text, Host.waitFor { ShadowDialog.getShownDialogs().drop(before).any { text in texts(it.window!!.decorView) } })
    }

    /**
     * A text file with an audio name; size and mimeType stay unset.
     */
    private fun bad(name: String) = File(Environment.getExternalStorageDirectory(), name).apply { writeText("no audio") }
        .let { MediaModel().apply { path = it.path; this.name = name } }

    /** 多音频混音 (首页 row 7) with the clips added through its picker, once every row shows its length. */
    private fun mix(vararg clips: MediaModel): MixActivity {
        val m = fromHome(MixActivity::class.java, 7)
        m.findViewById<View>(R.id.ll_music).performClick()
        pick(m, StartApp.next(m), *clips)
        // Every clip's name and its length as the rows print it.
        val shown = clips.flatMap { listOf(it.name, MediaUtils.updateTime3(Host.durationMs(it.path))) }
        assertTrue(Host.waitFor(5_000) { texts(m.findViewById(R.id.ll_music_list)).containsAll(shown) })
        return m
    }

    /** 背景音乐 (首页 row 8). */
    private fun openMixing(): MixingActivity {
        // onResume seeks the source player before any file is picked: on a device that seek only reports an error,
        // Robolectric's seek completion reads the missing media info, so the players here never complete a seek.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.seekDelay = -1 }
        return fromHome(MixingActivity::class.java, 8)
    }

    /** 背景音乐 with the source picked, the tracks of assets/music listed and one put to use. */
    private fun mixing(source: MediaModel, track: Int): MixingActivity {
        val m = openMixing()
        m.findViewById<View>(R.id.add).performClick()
        pick(m, StartApp.next(m), source)
        m.findViewById<View>(R.id.addBack).performClick()
        val list = m.findViewById<RecyclerView>(R.id.recycler_audio_bg)
        assertTrue(Host.waitFor { list.isShown && list.adapter!!.itemCount == 2 })
        // The two files under assets/music, in this order.
        assertEquals(listOf("tone_440.mp3", "tone_660.mp3"), (list.adapter as MusicAdapter).data)
        row(list, track).findViewById<View>(R.id.iv_item2).performClick()
        return m
    }

    /** ffmpeg's measure of the (first) audio: "mean_volume" of volumedetect, "Zero crossings rate" of astats. */
    private fun measure(path: String, filter: String, key: String): Double =
        Regex("$key: (-?[0-9.]+)").find(Host.run("ffmpeg", "-i", path, "-af", filter, "-f", "null", "-"))!!.groupValues[1].toDouble()

    private fun zcr(path: String, filter: String = "astats") = measure(path, filter, "Zero crossings rate")

    private fun icon(v: View) = shadowOf((v as ImageView).drawable).createdFromResId

    private fun row(list: RecyclerView, i: Int): View {
        // The wait's result is ignored; a row that never shows fails at !!.
        Host.waitFor(5_000) { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Opens a list dialog, taps the row and confirms. */
    private fun choose(opener: View, row: Int) {
        opener.performClick()
        // There is nothing to wait for; this only lets 2 s pass while the dialog opens.
        Host.waitFor(2_000) { false }
        val dialog = ShadowDialog.getLatestDialog()
        row(dialog.findViewById(R.id.recycler_adjust), row).performClick()
        dialog.findViewById<View>(R.id.qib_sure).performClick()
    }

    @Test
    fun sampleRateAndBitrate() {
        val a = fromHome(AdjustActivity::class.java, 3, audio("a.mp3", 4.0))
        val ar = a.findViewById<TextView>(R.id.qtv_ar)
        val ab = a.findViewById<TextView>(R.id.qtv_ab)
        // Row 6 of the rate list is 12000 Hz and row 1 of the bitrate list is 32 kbit/s, as
        // asserted below.
        choose(ar, 6)
        choose(ab, 1)
        assertEquals("12000", ar.text.toString())
        assertEquals("32 kbit/s", ab.text.toString())
        Host.pauseHolds(a)
        a.findViewById<View>(R.id.qib_save).performClick()
        assertTrue(Host.waitFor { a.isFinishing })
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        val out = outputs().single().path
        // ffprobe reports the bitrate in bit/s, so 32 kbit/s is 32000.
        assertEquals(listOf("12000", "32000"), Host.probe(out, "stream=sample_rate,bit_rate"))
        Host.leave(a)
    }

    @Test
    fun volume() {
        val input = audio("v.mp3", 3.0)
        val a = fromHome(VolumeActivity::class.java, 4, input)
        a.findViewById<SeekBar>(R.id.seek_bar_s).progress = 8
        assertEquals("3.0x", a.findViewById<TextView>(R.id.num).text.toString())
        a.findViewById<View>(R.id.top_bar_right_text).performClick()
        assertTrue(Host.waitFor { ShadowToast.getTextOfLatestToast() == "音量放大完成" })
        val out = outputs().single().path
        val gain = measure(out, "volumedetect", "mean_volume") - measure(input.path, "volumedetect", "mean_volume")
        // Three times the amplitude is 20·log10(3) ≈ 9.54 dB louder.
        assertEquals(20 * Math.log10(3.0), gain, 0.5)
        Host.leave(a)
    }

    @Test
    fun voiceChanger() {
        val input = audio("voice.mp3", 3.5)
        val a = fromHome(VoiceActivity::class.java, 5, input)
        val play = a.findViewById<View>(R.id.qib_play)
        row(a.findViewById(R.id.recycler_voice), 1).performClick() // 萝莉: pitch × 1.6
        val temp = File(App.getContext().cacheTempPath)
        // Choosing an effect makes one temp file and starts playing it.
        assertTrue(Host.waitFor { temp.list()!!.size == 1 && icon(play) == R.mipmap.ic_pause }) // made and playing
        a.findViewById<View>(R.id.qib_save).performClick()
        assertTrue(Host.waitFor { a.isFinishing })
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        val out = outputs().single().path
        // Zero crossings scale with pitch, so the output has 1.6 times the source's rate.
        assertEquals(1.6, zcr(out) / zcr(input.path), 0.05)
        // The length is kept because the effect's tempo cancels its rate change: 1.6 × 0.625 = 1.
        assertEquals(3500.0, Host.durationMs(out).toDouble(), 100.0)
        // The temp file is gone after saving.
        assertEquals(0, temp.list()!!.size)
        Host.leave(a)
    }

    @Test
    fun multiAudioMix() {
        val clips = arrayOf(audio("m1.mp3", 2.0, 440), audio("m2.mp3", 4.0, 660))
        val m = mix(*clips)
        m.findViewById<View>(R.id.qib_save).performClick()
        assertTrue(Host.waitFor { m.isFinishing })
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        val out = outputs().single().path
        assertEquals(listOf("mp3"), Host.probe(out, "stream=codec_name"))
        assertEquals(4000.0, Host.durationMs(out).toDouble(), 150.0) // 混合时长: the longest
        // picked again, then closed: every row's player is released
        val players = m.mMergeList.map { it.mediaPlayer!! }
        m.findViewById<View>(R.id.ll_music).performClick()
        pick(m, StartApp.next(m), *clips)
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(m)
        // Both the replaced players and the new ones must end released.
        assertTrue((players + m.mMergeList.map { it.mediaPlayer!! }).all { shadowOf(it).state == ShadowMediaPlayer.State.END })
    }

    @Test
    fun backgroundMusic() {
        // The tracks play from the APK through an AssetFileDescriptor: the player is given the asset's bytes as a file.
        DataSource.setFileDescriptorTransform { _, offset ->
            val assets = RuntimeEnvironment.getApplication().assets
            // The descriptor's offset tells which asset it is; the bytes are copied to a temp file
            // the player can open by path.
            val name = assets.list("music")!!.first { assets.openFd("music/$it").startOffset == offset }
            File.createTempFile("asset", name).apply { assets.open("music/$name").use { i -> outputStream().use { i.copyTo(it) } } }.path
        }
        // Track 1 is tone_660.mp3.
        val m = mixing(audio("bg 1.mp3", 7.0), 1) // a name with a space
        assertTrue(Host.waitFor(5_000) { m.findViewById<TextView>(R.id.tv_end_time).text.toString() == "00:00:07" })
        val list = m.findViewById<RecyclerView>(R.id.recycler_audio_bg)
        row(list, 1).findViewById<View>(R.id.iv_item1).performClick() // preview
        // Lets half a second of preview pass.
        Host.waitFor(500) { false }
        assertEquals(R.mipmap.ic_audio_pause, icon(row(list, 1).findViewById(R.id.iv_item1)))
        m.findViewById<View>(R.id.top_bar_right_image).performClick()
        assertTrue(Host.waitFor { m.isFinishing })
        assertEquals("音频已保存~", ShadowToast.getTextOfLatestToast())
        val out = outputs().single().path
        assertEquals(7000.0, Host.durationMs(out).toDouble(), 150.0) // whole: the track is longer
        // A 660 Hz sine crosses zero twice a cycle: 2 × 660 / 44100 ≈ 0.0299 per sample. pan keeps
        // channel c1 alone.
        assertEquals(2 * 660 / 44100.0, zcr(out, "pan=mono|c0=c1,astats"), 0.002) // the track is the 2nd channel
    }

    /** Selections under a second, no voice change, no source or no track: a tip, nothing saved. */
    @Test
    fun tooShortOrNothingChosen() {
        val adjust = fromHome(AdjustActivity::class.java, 3, audio("s.mp3", 0.5))
        tapTip(adjust.findViewById(R.id.qib_save), "裁剪时长最短1秒钟")
        val voice = fromHome(VoiceActivity::class.java, 5, audio("u.mp3", 2.0))
        tapTip(voice.findViewById(R.id.qib_save), "没有变声，无需保存") // 原声 (entry 0) still chosen
        val m = mix(audio("s.mp3", 0.5), audio("u.mp3", 2.0))
        tapTip(m.findViewById(R.id.qib_save), "裁剪时长最短1秒钟")
        m.findViewById<ViewGroup>(R.id.ll_music_list).getChildAt(0).findViewById<View>(R.id.qib_delete1).performClick()
        assertEquals(View.GONE, m.findViewById<View>(R.id.qib_save).visibility) // mixing needs two
        val empty = openMixing()
        tapTip(empty.findViewById(R.id.addBack), "请先添加初始音频")
        tapTip(empty.findViewById(R.id.top_bar_right_image), "未使用背景音乐！")
        // A file with no audio counts as 0 s long.
        tapTip(mixing(bad("z.mp3"), 0).findViewById(R.id.top_bar_right_image), "时长不能为0秒！")
        // None of the refusals wrote a file.
        assertEquals(emptyList<File>(), outputs())
        // Refused screens stay open.
        assertTrue(listOf(adjust, voice, m).none { it.isFinishing })
    }

    /** ffmpeg failing (unreadable or vanished input) in each of the three replacements: an error, no output. */
    @Test
    fun ffmpegFailureGivesErrorAndNoOutput() {
        val volume = fromHome(VolumeActivity::class.java, 4, bad("bad.mp3"))
        volume.findViewById<View>(R.id.top_bar_right_text).performClick()
        assertTrue(Host.waitFor { ShadowToast.getTextOfLatestToast() == "修改失败" })
        val gone = audio("gone.mp3", 2.0)
        val m = mix(audio("m.mp3", 2.0), gone)
        // Deleted after the rows show their lengths, so only ffmpeg meets the missing file.
        File(gone.path).delete()
        tapTip(m.findViewById(R.id.qib_save), "音频有误或已被处理过！")
        val bg = mixing(audio("gone.mp3", 2.0), 0)
        assertTrue(Host.waitFor(5_000) { bg.findViewById<TextView>(R.id.tv_end_time).text.toString() == "00:00:02" })
        // audio() above wrote gone.mp3 again; it is removed once its length shows.
        File(gone.path).delete()
        bg.findViewById<View>(R.id.top_bar_right_image).performClick()
        assertTrue(Host.waitFor { ShadowToast.getTextOfLatestToast() == "保存失败！" })
        // None of the three failures left a file.
        assertEquals(emptyList<File>(), outputs())
        assertTrue(listOf(m, bg).none { it.isFinishing })
    }
}
