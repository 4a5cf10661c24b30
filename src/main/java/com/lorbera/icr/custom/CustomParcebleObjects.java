/*
 * Wraps an ImageButton reference behind the Parcelable interface; writeToParcel writes no data, so
 * the button is reachable only through getButton on this same instance.
 */
package com.lorbera.icr.custom;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageButton;

public class CustomParcebleObjects implements Parcelable {

    private ImageButton imgbtnRecord;

    public CustomParcebleObjects(ImageButton imgbtnRecord) {
        this.imgbtnRecord = imgbtnRecord;
    }

    public ImageButton getButton() {
        return this.imgbtnRecord;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

    }

}
