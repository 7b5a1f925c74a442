/*
 * Builder-style options for the media picker. Each setter returns this for chaining. The defaults
 * are audio, at least 1 and at most 1 item, and request code 1001. Fields are written to and read
 * from the parcel in the same order, and the already-checked items travel as a typed list of
 * MediaModel.
 */
package com.obreto.converter.kfive.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Options for PickerMediaActivity. Parcelable only: being Serializable too would make
 * intent.putExtra(key, parameter) ambiguous.
 */
public class PickerMediaParameter implements Parcelable {
    /**
     * 1 = picture, 2 = video, anything else = audio.
     */
    private int type = 3;
    private int max = 1;
    private int min = 1;
    private int requestCode = 1001;
    /**
     * Items to show as already checked; may be null.
     */
    private ArrayList<MediaModel> pickerData;

    public PickerMediaParameter() {
    }

    protected PickerMediaParameter(Parcel in) {
        type = in.readInt();
        max = in.readInt();
        min = in.readInt();
        requestCode = in.readInt();
        // createTypedArrayList returns null when writeTypedList wrote a null list, so a missing
        // pickerData stays null after the trip.
        pickerData = in.createTypedArrayList(MediaModel.CREATOR);
    }

    public static final Creator<PickerMediaParameter> CREATOR = new Creator<PickerMediaParameter>() {
        @Override
        public PickerMediaParameter createFromParcel(Parcel in) {
            return new PickerMediaParameter(in);
        }

        @Override
        public PickerMediaParameter[] newArray(int size) {
            return new PickerMediaParameter[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(max);
        dest.writeInt(min);
        dest.writeInt(requestCode);
        dest.writeTypedList(pickerData);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The type setters overwrite one another, so the last one called in a chain wins.
     */
    public PickerMediaParameter picture() {
        type = 1;
        return this;
    }

    public PickerMediaParameter video() {
        type = 2;
        return this;
    }

    public PickerMediaParameter audio() {
        type = 3;
        return this;
    }

    /**
     * Stored as given.
     */
    public PickerMediaParameter max(int max) {
        this.max = max;
        return this;
    }

    public PickerMediaParameter min(int min) {
        this.min = min;
        return this;
    }

    public PickerMediaParameter requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /**
     * Keeps the caller's list itself, so changes made to it before the parcel is written are
     * included.
     */
    public PickerMediaParameter pickerData(ArrayList<MediaModel> pickerData) {
        this.pickerData = pickerData;
        return this;
    }

    public int getType() {
        return type;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public ArrayList<MediaModel> getPickerData() {
        return pickerData;
    }
}
