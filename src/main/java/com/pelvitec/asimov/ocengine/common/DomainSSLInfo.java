/*
 * Crosses the binder as domain, then flag. Its fields are public and mutable, so any holder can
 * change an instance in place.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A domain of the HTTPS filtering list and its flag: 1 listed, 0 removed. The native engine
 * builds these with the (String, int) constructor.
 */
public class DomainSSLInfo implements Parcelable {
    public String domain;
    public int sslFlag;

    public DomainSSLInfo(String domain, int sslFlag) {
        this.domain = domain;
        this.sslFlag = sslFlag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(domain);
        dest.writeInt(sslFlag);
    }

    public static final Creator<DomainSSLInfo> CREATOR = new Creator<DomainSSLInfo>() {
        @Override
        public DomainSSLInfo createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the string is read before the int,
            // matching writeToParcel.
            return new DomainSSLInfo(in.readString(), in.readInt());
        }

        @Override
        public DomainSSLInfo[] newArray(int size) {
            return new DomainSSLInfo[size];
        }
    };
}
