// Helper of the ffmpeg replacements (RxFFmpeg, com.coder.ffmpeg, VideoHandle, the QCloud ASR stand-in), which
// replace native ffmpeg libraries no registry serves; written from the app's callers. Runs Debian's ffmpeg
// (the program "ffmpeg", or the system property "ffmpeg" / env FFMPEG if set) on an argv whose argv[0] is
// "ffmpeg", and reads the progress and the error message from ffmpeg's output.
package io.microshow.rxffmpeg;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FFmpegRunner {
    public interface ProgressListener { void onProgress(int percent, long timeUs); }

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d\\d):(\\d\\d(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d\\d):(\\d\\d(?:\\.\\d+)?)");
    static volatile boolean debug;

    private Process process;
    private boolean cancelled;
    private long totalUs;
    private String lastLine = "";
    private String lastError;

    public static String program() {
        String p = System.getProperty("ffmpeg", System.getenv("FFMPEG"));
        return p == null || p.isEmpty() ? "ffmpeg" : p;
    }

    /** Runs argv and returns ffmpeg's exit code; totalUs <= 0 means the first input's "Duration:". */
    public int run(String[] argv, long totalUs, ProgressListener listener) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(Arrays.asList(program(), "-nostdin"));
        cmd.addAll(Arrays.asList(argv).subList(1, argv.length));
        this.totalUs = totalUs;
        synchronized (this) {
            if (cancelled) return 255;
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        }
        Reader in = new InputStreamReader(process.getInputStream(), "UTF-8");
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) {
            if (c != '\r' && c != '\n') {
                line.append((char) c);
            } else if (line.length() > 0) {
                handle(line.toString(), listener);
                line.setLength(0);
            }
        }
        if (line.length() > 0) handle(line.toString(), listener);
        return process.waitFor();
    }

    private void handle(String s, ProgressListener listener) {
        if (debug) System.out.println(s);
        Matcher m = DURATION.matcher(s);
        if (totalUs <= 0 && m.find()) totalUs = micros(m);
        m = TIME.matcher(s);
        if (!m.find()) {
            lastLine = s.trim();
            if (s.contains("rror")) lastError = lastLine;
        } else if (listener != null && totalUs > 0) {
            long t = micros(m);
            listener.onProgress((int) Math.min(100, t * 100 / totalUs), t);
        }
    }

    private static long micros(Matcher m) {
        return (long) ((Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                + Double.parseDouble(m.group(3))) * 1_000_000);
    }

    /** Stops the run: destroys the ffmpeg process (or keeps it from starting). */
    public synchronized void cancel() {
        cancelled = true;
        if (process != null) process.destroy();
    }

    /** ffmpeg's last line naming an error, else its last line that was not a progress line. */
    public String lastLine() {
        return lastError != null ? lastError : lastLine;
    }
}
