/*
 * An immutable blocked object that crosses the binder as type, then host. equals and hashCode use
 * the same two fields, so duplicates collapse in hash-based collections.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One blocked object: its data category (a bit mask, 0x20 ads, 0x40000000 tracker, 0x04 video,
 * 0x10 audio, 0x08 image, 0x40 apk, 0x02 background) and the host it was requested from. Two
 * objects are equal when both match.
 */
public class BlockObjectInfo implements Parcelable {
    private final int dataType;
    private final String hostName;

    public BlockObjectInfo(int dataType, String hostName) {
        this.dataType = dataType;
        this.hostName = hostName;
    }

    public int getDataType() {
        return dataType;
    }

    public String getHostName() {
        return hostName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BlockObjectInfo)) return false;
        BlockObjectInfo other = (BlockObjectInfo) o;
        // The host comparison handles null: two null hosts with the same type are equal, while a
        // null host and a non-null host are not.
        return dataType == other.dataType && (hostName == null ? other.hostName == null : hostName.equals(other.hostName));
    }

    @Override
    public int hashCode() {
        // For example, type 0x20 with a null host hashes to 31 × 32 + 0 = 992. Equal objects
        // always get equal hashes because both use the same fields.
        return 31 * dataType + (hostName == null ? 0 : hostName.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dataType);
        dest.writeString(hostName);
    }

    public static final Creator<BlockObjectInfo> CREATOR = new Creator<BlockObjectInfo>() {
        @Override
        public BlockObjectInfo createFromParcel(Parcel in) {
            return new BlockObjectInfo(in.readInt(), in.readString());
        }

        @Override
        public BlockObjectInfo[] newArray(int size) {
            return new BlockObjectInfo[size];
        }
    };
}
