// Replaces com.hzy.libp7zip.P7ZipApi (libp7zip, a native library no registry serves); a replacement written from
// the app's callers: runs Debian's 7z with the command line split as a shell splits single-quoted words.
package com.hzy.libp7zip;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class P7ZipApi {
    /** Returns 7z's exit code (0 ok, 1 warning, 2 fatal, 7 command line error ...), -1 if 7z could not run. */
    public static int executeCommand(String command) {
        List<String> argv = split(command);
        if (argv.isEmpty() || !argv.get(0).startsWith("7z")) argv.add(0, "7z");
        else argv.set(0, "7z");
        try {
            Process p = new ProcessBuilder(argv).redirectErrorStream(true).start();
            p.getOutputStream().close();
            InputStream in = p.getInputStream();
            byte[] buf = new byte[8192];
            while (in.read(buf) != -1) {
                // 7z's messages are drained, not shown
            }
            return p.waitFor();
        } catch (Exception e) {
            return -1;
        }
    }

    /** 'a b' c -> [a b, c]: whitespace splits words except inside single quotes. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false, inWord = false;
        for (char c : line.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
                inWord = true;
            } else if (!quoted && Character.isWhitespace(c)) {
                if (inWord) words.add(word.toString());
                word.setLength(0);
                inWord = false;
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inWord) words.add(word.toString());
        return words;
    }
}
