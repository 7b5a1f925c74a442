package com.obreto.converter.kfive

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Looper

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.Socket
import java.time.Duration
import java.util.concurrent.ExecutorService

/** What the device, its user and the app's server do for the app when Robolectric hosts it. */
object Host {
    /**
     * Fixed so that both server() and listening() use the same port.
     */
    const val PORT = 8765
    private var server: java.lang.Process? = null

    /** Grants what the app asks for and lets the media shadows report real durations and sizes. */
    fun device() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // All-files access is an app-op, not a permission, so it is set apart.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // Player durations come from ffprobe of the real file behind each data source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(durationMs(pathOf(it)), 0) }
        // Environment.isExternalStorageManager() (all-files access) asks about the first external dir.
        ShadowEnvironment.addExternalDir("external")
        // Music/, Movies/... lie on shared storage as on a device (Robolectric keeps them apart).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // Registered under MediaStore.AUTHORITY, so the app's media store calls reach
        // MediaStoreHost.
        Robolectric.setupContentProvider(MediaStoreHost::class.java, MediaStore.AUTHORITY)
    }

    /** Storage access not granted yet: no all-files access, no write permission. */
    fun noStorage() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** The device's media store with nothing indexed (Robolectric's own refuses a delete by path). */
    class MediaStoreHost : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Robolectric keeps the path in a private field; reflection breaks if that field is renamed.
     */
    private fun pathOf(source: DataSource): String =
        DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String

    fun probe(path: String, entries: String): List<String> {
        val p = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", path).start()
        // csv=p=0 prints bare values; "320,240\n" gives ["320", "240"], and blank parts are
        // dropped.
        return p.inputStream.bufferedReader().readText().trim().split(',', '\n').filter { it.isNotBlank() }
    }

    /**
     * A missing or unreadable duration counts as 0; "1.000000" gives 1000.
     */
    fun durationMs(path: String): Int = ((probe(path, "format=duration").firstOrNull()?.toDoubleOrNull() ?: 0.0) * 1000).toInt()

    /** Makes a media file with ffmpeg and tells the metadata retriever what ffprobe says of it. */
    fun media(path: String, vararg ffmpegArgs: String): String {
        File(path).parentFile!!.mkdirs()
        run("ffmpeg", "-y", "-v", "error", *ffmpegArgs, path)
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs(path).toString())
        val size = probe(path, "stream=width,height")
        // Audio has no width or height, so only its duration is registered.
        if (size.size >= 2) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, size[0])
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, size[1])
        }
        return path
    }

    fun run(vararg cmd: String): String {
        // stderr is merged so a failure message holds ffmpeg's or 7z's error; output is read
        // before waitFor so a full pipe can't block.
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "${cmd.joinToString(" ")}: $out" }
        return out
    }

    /** Starts the config-server stand-in on this machine unless one is already listening. */
    fun server(): Boolean {
        if (listening()) return true
        // Started from this machine's working directory.
        val started = ProcessBuilder("java", "stubs/server/ConfigServer.java", PORT.toString()).inheritIO().start()
        server = started
        // Kills the server if the run ends without stopServer.
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
        return waitFor(20_000) { listening() }
    }

    fun stopServer() {
        // Waits for exit so the port is free for the next start.
        server?.destroy(); server?.waitFor(); server = null
    }

    /**
     * The port counts as taken when a connection succeeds.
     */
    private fun listening() = try { Socket("127.0.0.1", PORT).close(); true } catch (e: Exception) { false }

    /** Runs the main looper (and background work) until the condition holds or the time is up. */
    fun waitFor(ms: Long = 30_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // Each round advances the looper 50 ms, then sleeps so background threads can run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(50)
        }
        // One last check after the time is up.
        return condition()
    }

    /**
     * Only fields declared on the activity's own class are found, not inherited ones.
     */
    fun field(a: Activity, name: String): Any? = a.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(a)

    /** Plays [a]'s player (qib_play) for a second and pauses it: the timer's ticks leave it there. Then plays on. */
    fun pauseHolds(a: Activity) {
        val player = field(a, "mMediaPlayer") as MediaPlayer
        val play = a.findViewById<View>(R.id.qib_play)
        play.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        play.performClick()
        val at = player.currentPosition
        // The real-time wait lets the timer's ticks run; the position must stay put.
        waitFor(300) { false }
        assertEquals("paused where it was", at, player.currentPosition)
        play.performClick()
    }

    /** Leaves [a]: its progress timer, if it has one, is shut down and its player released. */
    fun leave(a: Activity) {
        // Read before destroy, since the check is on that same executor; no such field counts as
        // passing.
        val timer = a.javaClass.declaredFields.firstOrNull { it.name == "mScheduled" }?.let { field(a, it.name) as ExecutorService? }
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(a); callActivityOnStop(a); callActivityOnDestroy(a) }
        assertTrue("timer shut down", timer?.isShutdown ?: true)
        // END means the player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(field(a, "mMediaPlayer") as MediaPlayer).state)
    }

    /**
     * Only visible, non-blank texts, in layout order.
     */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() && view.getGlobalVisibleRect(android.graphics.Rect()) }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun png(view: View, file: File) {
        // createBitmap throws on a zero size, so an unmeasured view still gives a 1x1 image.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
