/*
 * Crosses the binder as package name, then label. Its fields are public and mutable.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An installed app: its package name and its label.
 */
public class SSLAppInfo implements Parcelable {
    public String appName;
    public String appLabel;

    public SSLAppInfo(String appName, String appLabel) {
        this.appName = appName;
        this.appLabel = appLabel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appName);
        dest.writeString(appLabel);
    }

    public static final Creator<SSLAppInfo> CREATOR = new Creator<SSLAppInfo>() {
        @Override
        public SSLAppInfo createFromParcel(Parcel in) {
            // The first string read is the package name and the second the label, the same order
            // writeToParcel used.
            return new SSLAppInfo(in.readString(), in.readString());
        }

        @Override
        public SSLAppInfo[] newArray(int size) {
            return new SSLAppInfo[size];
        }
    };
}
