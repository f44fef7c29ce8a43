/*
 * Crosses the binder as id, name, active, desc. Its public fields can be changed in place.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A filter list as the UI shows it; active is 1 when the list is in use, 0 when not. Two infos
 * are equal when their ids are.
 */
public class EasyListInfo implements Parcelable {
    public String id;
    public String name;
    public int active;
    public String desc;

    public EasyListInfo(String id, String name, int active, String desc) {
        this.id = id;
        this.name = name;
        this.active = active;
        this.desc = desc;
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores name, active and desc, so an updated copy of a list still matches the
        // old one in contains or indexOf. An info with a null id is never equal to anything.
        return o instanceof EasyListInfo && id != null && id.equals(((EasyListInfo) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(active);
        dest.writeString(desc);
    }

    public static final Creator<EasyListInfo> CREATOR = new Creator<EasyListInfo>() {
        @Override
        public EasyListInfo createFromParcel(Parcel in) {
            // The three readString calls and the readInt run in argument order, matching the write
            // order exactly.
            return new EasyListInfo(in.readString(), in.readString(), in.readInt(), in.readString());
        }

        @Override
        public EasyListInfo[] newArray(int size) {
            return new EasyListInfo[size];
        }
    };
}
