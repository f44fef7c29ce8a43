/*
 * Carries a user filter rule across the binder. writeToParcel and CREATOR must keep the same field
 * order: enabled as an int, then content.
 */
package com.pelvitec.asimov.ocengine.ad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One rule the user added to the filters or to the white list, and whether it is in use.
 */
public class AdditionalFilter implements Parcelable {
    private boolean enabled;
    private String content;

    /**
     * CREATOR builds an empty filter with this constructor and fills it through the setters; a new
     * filter is disabled, with null content.
     */
    public AdditionalFilter() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean goes as 1 or 0 and is read back as true for any nonzero int.
        dest.writeInt(enabled ? 1 : 0);
        dest.writeString(content);
    }

    public static final Creator<AdditionalFilter> CREATOR = new Creator<AdditionalFilter>() {
        @Override
        public AdditionalFilter createFromParcel(Parcel in) {
            AdditionalFilter filter = new AdditionalFilter();
            filter.setEnabled(in.readInt() != 0);
            filter.setContent(in.readString());
            return filter;
        }

        @Override
        public AdditionalFilter[] newArray(int size) {
            return new AdditionalFilter[size];
        }
    };
}
