package com.obreto.converter.kfive.ys;

/**
 * 7-Zip command lines for P7ZipApi.executeCommand. Every path sits in single quotes, so a
 * filePath made of several paths joined with "' '" becomes separate arguments.
 */
public class Command {

    /**
     * Packs filePath into a new archive of the given type (7z -t type, e.g. "zip") at outPath.
     */
    public static String getCompressCmd(String filePath, String outPath, String type) {
        return String.format("7z a -t%s '%s' '%s'", type, outPath, filePath);
    }

    /**
     * As above, encrypting the archive with password.
     */
    public static String getCompressCmd(String filePath, String outPath, String type, String password) {
        // The quotes keep "-p" and the password as one argument, joined as 7z wants, even when the
        // password has spaces.
        return String.format("7z a -t%s '-p%s' '%s' '%s'", type, password, outPath, filePath);
    }

    /**
     * Unpacks the archive at archivePath into outDir, overwriting files already there.
     */
    public static String getExtractCmd(String archivePath, String outDir) {
        // -y answers yes to every prompt, so 7z never stops to ask.
        return String.format("7z x '%s' '-o%s' -y", archivePath, outDir);
    }
}
