/*
 * Holds one bottom-sheet row, an icon name, a title and an integer userData, and flattens it into
 * a Parcel so the list can go into saved state. The private constructor reads the fields in the
 * same order writeToParcel writes them.
 */
package com.melbevel.instarabbi;

import android.os.Parcel;
import android.os.Parcelable;

public class GeneralBottomSheetRowInfo implements Parcelable {
    public String iconName;
    public String title;
    public Integer userData;

    public static final Parcelable.Creator<GeneralBottomSheetRowInfo> CREATOR = new Parcelable.Creator<GeneralBottomSheetRowInfo>() {
        @Override
        public GeneralBottomSheetRowInfo createFromParcel(Parcel in) {
            return new GeneralBottomSheetRowInfo(in);
        }

        @Override
        public GeneralBottomSheetRowInfo[] newArray(int size) {
            return new GeneralBottomSheetRowInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(iconName);
        parcel.writeString(title);
        // writeInt unboxes userData, so userData must be non-null when the row is parcelled.
        parcel.writeInt(userData);
    }

    // Reads the fields back from a Parcel, in the order they were written.
    private GeneralBottomSheetRowInfo(Parcel parcel) {
        iconName = parcel.readString();
        title = parcel.readString();
        userData = parcel.readInt();
    }

    /**
     * Callers build rows with this constructor and then set the public fields directly.
     */
    public GeneralBottomSheetRowInfo() {}
}
