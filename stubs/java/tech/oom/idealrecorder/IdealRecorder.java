// Replaces tech.oom.idealrecorder.IdealRecorder (a library no registry serves); a replacement written from the
// app's callers: records 16-bit PCM with android.media.AudioRecord on a background thread into a WAV file,
// StatusListener callbacks on the main thread.
package tech.oom.idealrecorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class IdealRecorder {
    private static final IdealRecorder INSTANCE = new IdealRecorder();

    private String path;
    private RecordConfig config;
    private long maxRecordTime = Long.MAX_VALUE;
    private StatusListener listener;
    private volatile Thread worker;

    public static class RecordConfig {
        final int audioSource, sampleRate, channelConfig, audioFormat;

        public RecordConfig(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
            this.audioSource = audioSource;
            this.sampleRate = sampleRate;
            this.channelConfig = channelConfig;
            this.audioFormat = audioFormat;
        }
    }

    public static void init(Context context) {
        // AudioRecord needs no context.
    }

    public static IdealRecorder getInstance() {
        return INSTANCE;
    }

    public void setRecordFilePath(String path) {
        this.path = path;
    }

    public IdealRecorder setRecordConfig(RecordConfig config) {
        this.config = config;
        return this;
    }

    /** Recording stops by itself after this many milliseconds of audio. */
    public IdealRecorder setMaxRecordTime(long ms) {
        maxRecordTime = ms;
        return this;
    }

    public IdealRecorder setMaxRecordTime(int ms) {
        return setMaxRecordTime((long) ms);
    }

    public IdealRecorder setVolumeInterval(int ms) {
        // Volume callbacks are not part of StatusListener here, so there is nothing to time.
        return this;
    }

    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (worker != null) return;
        String file = path;
        RecordConfig cfg = config;
        StatusListener l = listener;
        long maxMs = maxRecordTime;
        Thread t = new Thread(() -> record(file, cfg, l, maxMs, new Handler(Looper.getMainLooper())), "IdealRecorder");
        worker = t;
        t.start();
    }

    public void stop() {
        worker = null;
    }

    private void record(String file, RecordConfig cfg, StatusListener l, long maxMs, Handler main) {
        int channels = cfg.channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        int size = Math.max(AudioRecord.getMinBufferSize(cfg.sampleRate, cfg.channelConfig, cfg.audioFormat),
                cfg.sampleRate / 10 * channels * 2);
        double maxSamples = maxMs / 1000.0 * cfg.sampleRate * channels;
        AudioRecord rec = null;
        Exception error = null;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            out.write(new byte[44]);
            rec = new AudioRecord(cfg.audioSource, cfg.sampleRate, cfg.channelConfig, cfg.audioFormat, size);
            rec.startRecording();
            main.post(l::onStartRecording);
            short[] buf = new short[size / 2];
            byte[] bytes = new byte[size];
            long samples = 0;
            while (worker == Thread.currentThread() && samples < maxSamples) {
                int n = rec.read(buf, 0, buf.length);
                if (n < 0) throw new IOException("AudioRecord.read: " + n);
                if (n == 0) continue;
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(buf, 0, n);
                out.write(bytes, 0, n * 2);
                samples += n;
                short[] chunk = Arrays.copyOf(buf, n);
                main.post(() -> l.onRecordData(chunk, chunk.length));
            }
            rec.stop();
            out.seek(0);
            out.write(wavHeader(cfg.sampleRate, channels, samples * 2));
        } catch (Exception e) {
            error = e;
        } finally {
            if (rec != null) rec.release();
            if (worker == Thread.currentThread()) worker = null;
        }
        String message = error == null ? null : String.valueOf(error.getMessage());
        main.post(() -> {
            l.onStopRecording();
            if (message == null) l.onFileSaveSuccess(file);
            else l.onFileSaveFailed(message);
        });
    }

    private static byte[] wavHeader(int rate, int channels, long dataBytes) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataBytes));
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) channels);
        b.putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataBytes);
        return b.array();
    }
}
