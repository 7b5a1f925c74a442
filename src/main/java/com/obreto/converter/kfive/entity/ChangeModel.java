package com.obreto.converter.kfive.entity;

import org.litepal.crud.LitePalSupport;

/**
 * LitePal record of a finished compression. ys 1 = compressed; path is the archive, date the
 * time it was made, name the archive name without extension.
 */
public class ChangeModel extends LitePalSupport {
    /**
     * LitePal stores each field as a column, so renaming a field changes the table.
     */
    private int ys;
    private String path;
    private String date;
    private String name;

    public int getYs() {
        return ys;
    }

    public void setYs(int ys) {
        this.ys = ys;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
