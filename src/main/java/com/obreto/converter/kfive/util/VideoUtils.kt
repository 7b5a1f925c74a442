/*
 * Pulls still frames out of a video and finds the audio track in a MediaExtractor. Each
 * frame-grabbing getCoverData overload hands its work to getVideoInfo. That method starts a new
 * thread, opens a MediaMetadataRetriever on a remote URL or a local Uri, runs the overload's block
 * with it and then releases it. The overloads read the duration in milliseconds, step through
 * evenly spaced timestamps below it and pass each non-null bitmap to the caller, so callbacks run
 * on that worker thread rather than the caller's. selectAudioTrack works on its own by scanning
 * the extractor's track formats.
 */
package com.obreto.converter.kfive.util

import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.obreto.converter.kfive.App
import kotlin.concurrent.thread
import kotlin.jvm.JvmStatic

object VideoUtils {

    //根据路径获取视频相关信息
    private fun getVideoInfo(videoPath: String, block: (mr: MediaMetadataRetriever) -> Unit) {
        // Each call starts its own thread and returns at once. Exceptions from setting the source
        // or from block are printed and swallowed, so the caller gets no error signal.
        thread {
            val mr = MediaMetadataRetriever()
            // A file the retriever can't read gives no frames; the retriever is released however
            // the block ends, with or without a duration.
            try {
                if (videoPath.startsWith("http:") || videoPath.startsWith("https:")) {
                    mr.setDataSource(videoPath, HashMap<String, String>())
                } else {
                    mr.setDataSource(App.getContext(), Uri.parse(videoPath))
                }
                block(mr)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                mr.release()
            }
        }
    }

    /**
     * Callbacks for the count-based overload, invoked on the worker thread: loadItemFrame runs
     * once per grabbed frame, and loadOver runs once after the loop, even when no duration could
     * be read.
     */
    interface LoadCoverBack {
        fun loadItemFrame(bitmap: Bitmap)
        fun loadOver()
    }

    //获取视频封面图 在时长内均匀截取 count 张
    @JvmStatic
    fun getCoverData(videoPath: String, count: Int, callback: LoadCoverBack) {
        getVideoInfo(videoPath) { mr: MediaMetadataRetriever ->
            val duration =
                mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
            if (duration != null) {
                // Dividing by count + 1 keeps both ends of the video out. For example, a duration
                // of 10000 ms with count 4 gives an interval of 2000, so frames are taken at 2000,
                // 4000, 6000 and 8000 ms.
                val frameInterval = duration / (count + 1)
                for (index in 1..count) {
                    if (frameInterval * index >= duration) {
                        break
                    }
                    // getFrameAtTime takes microseconds, hence the factor of 1000.
                    // OPTION_PREVIOUS_SYNC picks the sync frame at or before that time, and a null
                    // frame is skipped.
                    mr.getFrameAtTime(
                        frameInterval * index * 1000,
                        MediaMetadataRetriever.OPTION_PREVIOUS_SYNC
                    )?.let {
                        callback.loadItemFrame(it)
                    }
                }
            }
            callback.loadOver()
        }
    }

    /**
     * 获取视频帧数据
     * @param videoPath 视频文件路径
     * @param block 每隔1s截取一帧的回调
     */
    fun getCoverData(videoPath: String, block: (frameBitmap: Bitmap) -> Unit) {
        getVideoInfo(videoPath) { mr: MediaMetadataRetriever ->
            val duration =
                mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
            duration?.let {
                var index = 1
                while (true) {
                    // One frame is taken per whole second strictly below the duration, so a 3500
                    // ms video yields frames at 1, 2 and 3 s.
                    if (1000L * index >= it) {
                        break
                    }
                    mr.getFrameAtTime(
                        1000L * index * 1000,
                        MediaMetadataRetriever.OPTION_PREVIOUS_SYNC
                    )?.let {
                        block(it)
                    }
                    index++
                }
            }
        }
    }


    /**
     * 获取视频帧数据
     * @param videoPath 视频文件路径
     * @param intervalTime 截取间隔(毫秒)
     */
    @JvmStatic
    fun getCoverData(
        videoPath: String,
        intervalTime: Long, event: (frameBitmap: Bitmap) -> Unit
    ) {
        getVideoInfo(videoPath) { mr: MediaMetadataRetriever ->
            val duration =
                mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
            duration?.let {
                var index = 1
                while (true) {
                    // intervalTime is in milliseconds, so 500 with a 1200 ms video gives frames at
                    // 500 and 1000 ms.
                    if (intervalTime * index >= it) {
                        break
                    }
                    mr.getFrameAtTime(
                        intervalTime * index * 1000,
                        MediaMetadataRetriever.OPTION_PREVIOUS_SYNC
                    )?.let {
                        event(it)
                    }
                    index++
                }
            }
        }
    }


    /**
     *Find the audio channel
     */
    @JvmStatic
    fun selectAudioTrack(extractor: MediaExtractor): Int {
        //get the number of tracks sources
        val numTracks = extractor.trackCount
        for (i in 0 until numTracks) {
            val format = extractor.getTrackFormat(i)
            //获取文件类型
            val mime = format.getString(MediaFormat.KEY_MIME)
            // A null MIME type fails the == true test, so only tracks declaring an audio/ type
            // match, and the first one found is returned.
            if (mime?.startsWith("audio/") == true) {
                return i
            }
        }
        // -1 means that no track has an audio MIME type.
        return -1
    }

}
