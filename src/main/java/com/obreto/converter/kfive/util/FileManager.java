/*
 * Lists document files on shared storage for a numeric type code, each as its absolute path and a
 * readable size. Both public getters map the code to an extension list in extensionsOf, and find
 * walks external storage with MediaUtils.walk and wraps each match in a FileBean. One instance per
 * process holds the application context.
 */
package com.obreto.converter.kfive.util;

import android.content.Context;
import android.os.Environment;
import android.text.format.Formatter;

import com.obreto.converter.kfive.entity.FileBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds documents on shared storage by extension. Walks the whole storage, so call it off the main
 * thread.
 */
public class FileManager {

    private static FileManager instance;

    private final Context context;

    private FileManager(Context context) {
        // The application context is kept, so the static instance holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create one instance; the context passed on later
     * calls is ignored.
     */
    public static synchronized FileManager getInstance(Context context) {
        if (instance == null) {
            instance = new FileManager(context);
        }
        return instance;
    }

    /** Type 0: PDF files. */
    public List<FileBean> getFilesByType(int type) {
        return find(extensionsOf(type));
    }

    /** Type 3 Word, 4 Excel, 5 PPT, 6 all documents (these three plus PDF and TXT), 7 TXT. */
    public List<FileBean> getFilesByTypejt(int type) {
        return find(extensionsOf(type));
    }

    private static List<String> extensionsOf(int type) {
        switch (type) {
            case 0:
                return Arrays.asList("pdf");
            case 3:
                return Arrays.asList("doc", "docx");
            case 4:
                return Arrays.asList("xls", "xlsx");
            case 5:
                return Arrays.asList("ppt", "pptx");
            case 6:
                return Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt");
            // Code 7 lands here, and so does any other unlisted code, such as 1 or 2, which also
            // gets TXT files.
            default:
                return Arrays.asList("txt");
        }
    }

    private ArrayList<FileBean> find(List<String> exts) {
        List<File> files = new ArrayList<>();
        MediaUtils.walk(Environment.getExternalStorageDirectory(), exts, files);
        ArrayList<FileBean> result = new ArrayList<>();
        // Results keep the order in which the walk found them; they are not sorted.
        for (File file : files) {
            result.add(new FileBean(file.getAbsolutePath(), Formatter.formatFileSize(context, file.length())));
        }
        return result;
    }
}
