/*
 * An immutable per-app count that crosses the binder as name, then count. Its natural order
 * compares counts only, so apps with equal counts tie whatever their names.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The number of items the engine blocked for one app (its package name), in some period.
 * Ordered by count, highest first.
 */
public class BlockDataCountInfo implements Parcelable, Comparable<BlockDataCountInfo> {
    private final String appName;
    private final long count;

    public BlockDataCountInfo(String appName, long count) {
        this.appName = appName;
        this.count = count;
    }

    public String getAppName() {
        return appName;
    }

    public long getCount() {
        return count;
    }

    @Override
    public int compareTo(BlockDataCountInfo other) {
        // The arguments are swapped to sort descending. With counts 5 and 9, Long.compare(9, 5)
        // returns 1, so the 5 sorts after the 9.
        return Long.compare(other.count, count);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appName);
        dest.writeLong(count);
    }

    public static final Creator<BlockDataCountInfo> CREATOR = new Creator<BlockDataCountInfo>() {
        @Override
        public BlockDataCountInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the string is read before the long, in
            // the same order writeToParcel wrote them.
            return new BlockDataCountInfo(in.readString(), in.readLong());
        }

        @Override
        public BlockDataCountInfo[] newArray(int size) {
            return new BlockDataCountInfo[size];
        }
    };
}
