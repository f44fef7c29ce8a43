/*
 * A Parcelable with no fields, so an instance only says that a result exists.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of connecting to the location service. It carries no data: the engine never connects
 * one, so TelephonyStateMonitor hands out null.
 */
public class LocationConnectionResult implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<LocationConnectionResult> CREATOR = new Creator<LocationConnectionResult>() {
        @Override
        public LocationConnectionResult createFromParcel(Parcel in) {
            return new LocationConnectionResult();
        }

        @Override
        public LocationConnectionResult[] newArray(int size) {
            return new LocationConnectionResult[size];
        }
    };
}
