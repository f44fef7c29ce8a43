/*
 * Crosses the binder as name, time, then the typed object list. The list read back is a fresh
 * ArrayList in the receiving process, but within one process the same list instance is shared by
 * every holder of this object.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the filter log: the objects blocked for an app (its package name) in one burst,
 * and the time of the latest of them. The object list is mutable; the UI removes duplicates in
 * place.
 */
public class BlockDataInfo implements Parcelable {
    private final String appName;
    private final long time;
    private final List<BlockObjectInfo> blockedObjList;

    public BlockDataInfo(String appName, long time, List<BlockObjectInfo> blockedObjList) {
        this.appName = appName;
        this.time = time;
        // The list is stored by reference, not copied, so changes made through getBlockedObjList
        // appear here.
        this.blockedObjList = blockedObjList;
    }

    public String getAppName() {
        return appName;
    }

    public long getTime() {
        return time;
    }

    public List<BlockObjectInfo> getBlockedObjList() {
        return blockedObjList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appName);
        dest.writeLong(time);
        // writeTypedList writes each element through its own writeToParcel. A null list is written
        // as a length of -1, which createTypedArrayList reads back as null.
        dest.writeTypedList(blockedObjList);
    }

    public static final Creator<BlockDataInfo> CREATOR = new Creator<BlockDataInfo>() {
        @Override
        public BlockDataInfo createFromParcel(Parcel in) {
            String appName = in.readString();
            long time = in.readLong();
            // The reads must follow the write order: string, long, list.
            ArrayList<BlockObjectInfo> objects = in.createTypedArrayList(BlockObjectInfo.CREATOR);
            return new BlockDataInfo(appName, time, objects);
        }

        @Override
        public BlockDataInfo[] newArray(int size) {
            return new BlockDataInfo[size];
        }
    };
}
