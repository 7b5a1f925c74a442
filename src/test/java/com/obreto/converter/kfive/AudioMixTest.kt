package com.obreto.converter.kfive

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obreto.converter.kfive.activity.AdjustActivity
import com.obreto.converter.kfive.entity.MediaModel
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
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 14-16, 18, 19 of issue 11: sample rate / bitrate, volume, voice changer, multi-audio mix, background music. */
@RunWith(RobolectricTestRunner::class)
class AudioMixTest {
    @Before
    fun host() {
        Host.device()
        // Environment.isExternalStorageManager() (XXPermissions' all-files check) reads the first external dir.
        ShadowEnvironment.addExternalDir("storage")
    }

    /** A sine tone made with ffmpeg, as the picker hands it over. */
    private fun audio(name: String, seconds: Double, hz: Int = 440): MediaModel {
        val path = Host.media("${Environment.getExternalStorageDirectory()}/Download/$name",
            "-f", "lavfi", "-i", "sine=frequency=$hz:duration=$seconds")
        return MediaModel().apply { this.path = path; this.name = name; size = "1KB"; mimeType = "MP3" }
    }

    /**
     * 首页 row tapped (after the ad stand-in's "no ad"); a picker it opens is answered with the files as
     * PickerMediaActivity returns them; then the screen started is built from its intent.
     */
    private fun <T : Activity> fromHome(cls: Class<T>, row: Int, vararg picked: MediaModel): T {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.tabList)
        list.scrollToPosition(row)
        Host.waitFor(5_000) { list.findViewHolderForAdapterPosition(row) != null }
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        var intent = StartApp.next(main)
        if (picked.isNotEmpty()) {
            pick(main, intent, *picked)
            intent = StartApp.next(main)
        }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun pick(activity: Activity, picker: Intent, vararg picked: MediaModel) =
        shadowOf(activity).receiveResult(picker, 1000, Intent().putExtra("PickerMediaOptions", arrayListOf(*picked)))

    private fun outputs() = File(App.getContext().audioPath).listFiles()!!.toList()

    /** Every text the shown dialogs (tips, loading) carried. */
    private fun tips(): List<String> = ShadowDialog.getShownDialogs().flatMap { texts(it.window!!.decorView) }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Opens a list dialog, taps the row and confirms. */
    private fun choose(opener: View, row: Int) {
        opener.performClick()
        Host.waitFor(2_000) { false }
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.recycler_adjust)
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        dialog.findViewById<View>(R.id.qib_sure).performClick()
    }

    @Test
    fun sampleRateAndBitrate() {
        val a = fromHome(AdjustActivity::class.java, 3, audio("a.mp3", 4.0))
        val ar = a.findViewById<TextView>(R.id.qtv_ar)
        val ab = a.findViewById<TextView>(R.id.qtv_ab)
        choose(ar, 4)
        choose(ab, 4)
        assertEquals("22050", ar.text.toString())
        assertEquals("128 kbit/s", ab.text.toString())
        a.findViewById<View>(R.id.qib_save).performClick()
        assertTrue(Host.waitFor { a.isFinishing })
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        val out = outputs().single().path
        assertEquals(listOf("22050", "128000"), Host.probe(out, "stream=sample_rate,bit_rate"))
    }
}
