package com.obreto.converter.kfive.entity;

/**
 * A document found by FileManager: its path and its size as display text (e.g. "1.2MB").
 */
public class FileBean {
    private String path;
    private String size;

    public FileBean(String path, String size) {
        // size is display text; sort or compare by the file, not by this.
        this.path = path;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
