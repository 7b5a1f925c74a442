/*
 * Holds one media file's path, name, size text, dimensions and MIME type. It travels both as a
 * Parcelable and as a Serializable. Equality and hash use only the path, so lists match two
 * records of the same file even when their other fields differ.
 */
package com.obreto.converter.kfive.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One audio, video or picture file. Parcelable for the typed intent reads, Serializable because
 * lists of it (and Anko extras) travel as Serializable. Two models are equal when their paths are.
 */
public class MediaModel implements Parcelable, Serializable {
    /**
     * Fixed version, so serialized lists keep loading as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String path;
    /**
     * File name with its extension.
     */
    private String name;
    /**
     * Formatted size text, e.g. "1.2MB".
     */
    private String size;
    private int width;
    private int height;
    private String mimeType;

    public MediaModel() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: three strings, two ints, then one string.
     * Changing one side without the other shifts every later field.
     */
    protected MediaModel(Parcel in) {
        path = in.readString();
        name = in.readString();
        size = in.readString();
        width = in.readInt();
        height = in.readInt();
        mimeType = in.readString();
    }

    public static final Creator<MediaModel> CREATOR = new Creator<MediaModel>() {
        @Override
        public MediaModel createFromParcel(Parcel in) {
            return new MediaModel(in);
        }

        @Override
        public MediaModel[] newArray(int size) {
            return new MediaModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(size);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(mimeType);
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no special content flags apply.
        return 0;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaModel)) return false;
        String other = ((MediaModel) o).path;
        // Two null paths count as equal. Same-path records with different names or sizes are
        // equal, which is what list contains and remove rely on.
        return path == null ? other == null : path.equals(other);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, and a null path hashes to 0.
        return path == null ? 0 : path.hashCode();
    }
}
