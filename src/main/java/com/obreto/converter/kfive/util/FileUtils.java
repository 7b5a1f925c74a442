package com.obreto.converter.kfive.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.core.content.FileProvider;

import com.obreto.converter.kfive.App;
import com.obreto.converter.kfive.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * File helpers: folders, names, deleting, renaming, sharing and the PDF-to-image conversion.
 */
public class FileUtils {

    /** Authority of the FileProvider declared in the manifest (paths in res/xml/file_paths.xml). */
    public static final String AUTHORITY = "com.obreto.converter.kfive.fileprovider";

    /**
     * Creates the folder (and its parents) if it is missing.
     *
     * @return true when the folder exists after the call
     */
    public static boolean createFolder(String path) {
        File dir = new File(path);
        // isDirectory comes first because mkdirs returns false for a folder that already exists. A
        // plain file at the path gives false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * A base name made of the current time and a random number, so two calls in the same second
     * still differ.
     */
    public static String getRandomFileName() {
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        // nextInt(9000) + 1000 ranges from 1000 to 9999, so the name is always 14 time digits plus
        // 4 random digits.
        return time + (new Random().nextInt(9000) + 1000);
    }

    /**
     * Deletes one file. A null path deletes nothing.
     */
    public static boolean delFile(String path) {
        if (path == null) return false;
        File file = new File(path);
        // A folder or a missing path returns false without trying to delete it.
        return file.isFile() && file.delete();
    }

    public static boolean deleteFile(String path) {
        return delFile(path);
    }

    /**
     * Deletes a folder and everything in it.
     */
    public static void deleteFolder(String path) {
        deleteDirectory(path);
    }

    /**
     * Deletes a folder and everything in it.
     *
     * @return true when nothing is left at the path
     */
    public static boolean deleteDirectory(String path) {
        if (path == null) return false;
        deleteRecursively(new File(path));
        // Success is judged by existence, so a path that never existed also gives true.
        return !new File(path).exists();
    }

    private static void deleteRecursively(File file) {
        // listFiles is null for a plain file or an unreadable folder, so those go straight to
        // delete. Children go first because a folder must be empty to be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Renames (moves) a file.
     *
     * @return the renamed file, or the old file when the rename failed
     */
    public static File renameFile(String oldPath, String newPath) {
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        // On failure the old file comes back, so callers compare the result to tell whether the
        // rename worked.
        return oldFile.renameTo(newFile) ? newFile : oldFile;
    }

    /**
     * Shares one file with other apps through the app's FileProvider and the system chooser.
     */
    public static void shareFile(Context context, String path) {
        // Throws IllegalArgumentException when the file lies outside the paths configured for the
        // provider.
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, "分享");
        // Starting an activity from a non-Activity context needs NEW_TASK, otherwise startActivity
        // throws.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * @return the extension with its dot (".mp3"), or "" when the name has none
     */
    public static String getSuffix(String name) {
        // Only the last dot counts: "a.tar.gz" gives ".gz".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Renders every page of a PDF and stacks the pages top to bottom in one bitmap, as wide as the
     * widest page.
     *
     * @return the bitmap, or null when the file cannot be read as a PDF
     */
    public static Bitmap pdfToBitmap(File pdfFile) {
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            int count = renderer.getPageCount();
            int width = 0;
            int height = 0;
            // First pass only measures. PdfRenderer allows one open page at a time, so each page
            // is closed before the next is opened.
            for (int i = 0; i < count; i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                width = Math.max(width, page.getWidth());
                height += page.getHeight();
                page.close();
            }
            // Zero pages gives null here, since createBitmap throws on a zero size.
            if (width == 0 || height == 0) return null;
            // Example: three 600x800 pages give 600x2400 pixels, which at 4 bytes each is
            // 5,760,000 bytes.
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            // White fill so pages narrower than the widest get white margins on the right instead
            // of transparent ones.
            canvas.drawColor(Color.WHITE);
            int top = 0;
            for (int i = 0; i < count; i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                Bitmap pageBitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                // Pre-filled white because render draws onto the bitmap and leaves unpainted areas
                // transparent.
                pageBitmap.eraseColor(Color.WHITE);
                page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                canvas.drawBitmap(pageBitmap, 0, top, null);
                top += page.getHeight();
                page.close();
                // Frees each page's pixels right away instead of holding every page at once.
                pageBitmap.recycle();
            }
            return result;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saves the bitmap as a PNG into the app's Pictures folder and has the media scanner pick it up.
     * A null bitmap (a failed conversion) saves nothing.
     */
    public static void saveImageToGallery(Context context, Bitmap bitmap) {
        if (bitmap == null) return;
        // If the folder is missing, opening the stream fails and nothing is scanned.
        String path = App.getContext().getImgPath() + "/" + getRandomFileName() + ".png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Runs after the stream is closed, so the scanner sees the complete file.
        MediaUtils.refreshSystemMedia(context, path);
    }

    /**
     * @return the last segment of the path
     */
    public static String getFileName(String path) {
        return new File(path).getName();
    }

    public static String getModifiedTime(String path) {
        // A missing file has lastModified 0 and shows the epoch's start.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                .format(new Date(new File(path).lastModified()));
    }

    /**
     * @return the icon of the document type, chosen by extension
     */
    public static int getFileIconByPath(String path) {
        // Lower-cased with Locale.ROOT so ".PDF" matches whatever the device locale.
        String suffix = getSuffix(path).toLowerCase(Locale.ROOT);
        switch (suffix) {
            case ".pdf":
                return R.mipmap.ic_file_pdf;
            case ".doc":
            case ".docx":
                return R.mipmap.ic_file_word;
            case ".xls":
            case ".xlsx":
                return R.mipmap.ic_file_excel;
            case ".ppt":
            case ".pptx":
                return R.mipmap.ic_file_ppt;
            default:
                return R.mipmap.ic_file_other;
        }
    }
}
