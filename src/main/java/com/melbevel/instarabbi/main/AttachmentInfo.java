/*
 * Holds one attachment's thumbnail, image paths, remote name and size, and is Parcelable so it can
 * travel in Intents or saved state. Only the two paths, remoteImgName and sizeKb are written;
 * after unparcelling, thumbBitmap comes back null and canDeleteAttachment comes back false.
 */
package com.melbevel.instarabbi.main;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class AttachmentInfo implements Parcelable {

    public Bitmap thumbBitmap;
    public String originalImagePath;
    public String thumbImagePath;

    public String remoteImgName; // when sending attachment
    /**
     * Stays -1 until a size is assigned; the value is carried through parcelling.
     */
    public long sizeKb = -1;

    public boolean canDeleteAttachment;

    public AttachmentInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other swaps values between fields.
     */
    private AttachmentInfo(Parcel in) {
        thumbImagePath = in.readString();
        originalImagePath = in.readString();

        remoteImgName = in.readString();
        sizeKb = in.readLong();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(thumbImagePath);
        dest.writeString(originalImagePath);

        dest.writeString(remoteImgName);
        dest.writeLong(sizeKb);
    }

    public int describeContents() {
        return 0;
    }

    public static final Creator<AttachmentInfo> CREATOR = new Creator<AttachmentInfo>() {
        public AttachmentInfo createFromParcel(Parcel in) {
            return new AttachmentInfo(in);
        }

        public AttachmentInfo[] newArray(int size) {
            return new AttachmentInfo[size];
        }
    };


}
