/*
 * One row of the file browser. setFlagAndIcon derives flag and icon from fileName, so it needs
 * setFileName to have run first. flag and icon can also be set directly, as a folder row would be.
 */
package com.obreto.converter.kfive.entity;

import com.obreto.converter.kfive.R;

import java.io.File;
import java.util.Locale;

/**
 * One row of the file browser. flag: 0 folder, 1 archive, 9 image (shown as a thumbnail),
 * 2 any other file.
 */
public class HomeFileModel {
    private String fileName;
    private File file;
    private String folderPath;
    private String time;
    /**
     * Starts at 0 (folder) until setFlagAndIcon or setFlag changes it.
     */
    private int flag;
    private int icon;
    /**
     * Item count of a folder, e.g. "12项"; empty for files.
     */
    private String count;

    /**
     * Sets flag and icon of a file from the extension of its name.
     */
    public void setFlagAndIcon() {
        // Lowercasing lets "PHOTO.JPG" match "jpg". A null name becomes empty and falls to the
        // default case.
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        // With no dot, lastIndexOf returns -1 and the extension is the whole name. For example,
        // "README" becomes "readme" and gets flag 2, while "archive.tar.gz" gives "gz" and flag 1.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "zip":
            case "7z":
            case "rar":
            case "tar":
            case "gz":
            case "bz2":
            case "xz":
                flag = 1;
                icon = R.mipmap.ic_file_zip;
                break;
            case "jpg":
            case "jpeg":
            case "png":
            case "webp":
            case "gif":
            case "bmp":
                // Images get the generic icon; flag 9 is what marks them for a thumbnail.
                flag = 9;
                icon = R.mipmap.ic_file_other;
                break;
            default:
                flag = 2;
                icon = R.mipmap.ic_file_other;
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }
}
