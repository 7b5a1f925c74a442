// Replaces com.tencent.cloud.qcloudasrsdk.recognizer.QCloudFileRecognizer (Tencent Cloud ASR, a cloud speech
// recogniser shipped as a local AAR no registry serves); a replacement written from the app's callers. It
// recognises locally and in US English only: ffmpeg turns the audio into 16 kHz mono 16-bit WAV, then Debian's
// pocketsphinx (pocketsphinx_continuous, or pocketsphinx 5's `pocketsphinx single`) reads it.
package com.tencent.cloud.qcloudasrsdk.recognizer;

import android.os.Handler;
import android.os.Looper;
import com.tencent.cloud.qcloudasrsdk.models.QCloudFileRecognitionParams;
import io.microshow.rxffmpeg.FFmpegRunner;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QCloudFileRecognizer {
    private static final AtomicLong REQUEST_IDS = new AtomicLong();
    private static final Pattern JSON_TEXT = Pattern.compile("\"t\"\\s*:\\s*\"([^\"]*)\"");
    private QCloudFileRecognizerListener callback;

    /** The cloud account's keys; the local recogniser needs none. */
    public QCloudFileRecognizer(String appId, String secretId, String secretKey) {
    }

    public void setCallback(QCloudFileRecognizerListener callback) {
        this.callback = callback;
    }

    /** Recognises on a background thread and answers recognizeResult on the main thread; returns the request id. */
    public long recognize(QCloudFileRecognitionParams params) {
        long requestId = REQUEST_IDS.incrementAndGet();
        byte[] data = params.getData();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                String result = transcribe(data);
                main.post(() -> callback.recognizeResult(this, requestId, result, 2, null));
            } catch (Exception e) {
                main.post(() -> callback.recognizeResult(this, requestId, null, 3, e));
            }
        }).start();
        return requestId;
    }

    private static String transcribe(byte[] data) throws Exception {
        File in = File.createTempFile("asr", ".audio");
        File wav = File.createTempFile("asr", ".wav");
        try {
            try (FileOutputStream out = new FileOutputStream(in)) {
                out.write(data);
            }
            FFmpegRunner ffmpeg = new FFmpegRunner();
            String[] argv = {"ffmpeg", "-y", "-i", in.getPath(), "-ar", "16000", "-ac", "1", "-c:a", "pcm_s16le",
                    "-fflags", "+bitexact", "-map_metadata", "-1", wav.getPath()};
            if (ffmpeg.run(argv, 0, null) != 0) throw new IOException(ffmpeg.lastLine());
            double seconds = (wav.length() - 44) / 32000.0; // bitexact WAV: 44-byte header, 32000 bytes a second
            return String.format(Locale.US, "[0:0.000,0:%.3f]  %s", seconds, pocketsphinx(wav));
        } finally {
            in.delete();
            wav.delete();
        }
    }

    private static String pocketsphinx(File wav) throws IOException, InterruptedException {
        boolean continuous = onPath("pocketsphinx_continuous");
        String[] cmd = continuous
                ? new String[]{"pocketsphinx_continuous", "-infile", wav.getPath(), "-logfn", "/dev/null"}
                : new String[]{"pocketsphinx", "single", wav.getPath()};
        Process p = new ProcessBuilder(cmd).redirectError(new File("/dev/null")).start();
        p.getOutputStream().close();
        StringBuilder text = new StringBuilder();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        for (String line; (line = out.readLine()) != null; ) {
            // pocketsphinx_continuous prints one utterance a line; pocketsphinx 5 one JSON object with "t" a line
            Matcher m = JSON_TEXT.matcher(line);
            String words = continuous ? line.trim() : m.find() ? m.group(1).trim() : "";
            if (!words.isEmpty()) text.append(text.length() > 0 ? " " : "").append(words);
        }
        int code = p.waitFor();
        if (code != 0) throw new IOException(cmd[0] + " exited with " + code);
        return text.toString();
    }

    private static boolean onPath(String program) {
        String path = System.getenv("PATH");
        if (path == null) return false;
        for (String dir : path.split(File.pathSeparator)) {
            if (new File(dir, program).canExecute()) return true;
        }
        return false;
    }
}
