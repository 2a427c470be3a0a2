package com.melbevel.instarabbi;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.InputStream;

/**
 * Size and thumbnail of a picked image given as a content Uri rather than a plain file.
 */
public class FileUtils {
    private static final int kThumbnailSizePx = 256;

    /**
     * Size in bytes from the content provider; 0 when unknown.
     */
    public static long getFileSize(Context c, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = c.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
            // An empty cursor or a failed query gives 0.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                // Providers may leave SIZE null when they do not know it.
                if (index >= 0 && !cursor.isNull(index)) {
                    return cursor.getLong(index);
                }
            }
        } catch (Exception e) {
            Util.log(e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return 0;
    }

    /**
     * The image scaled down by a power of two to about kThumbnailSizePx on its shorter side; null
     * when it cannot be read.
     */
    public static Bitmap getThumbnail(Context c, Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            bounds.inJustDecodeBounds = true;
            InputStream in = c.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            try {
                BitmapFactory.decodeStream(in, null, bounds);
            } finally {
                in.close();
            }

            int sampleSize = 1;
            int shorterSide = Math.min(bounds.outWidth, bounds.outHeight);
            // For 4000x3000, the shorter side is 3000; the halving stops at 8, giving 375px. When
            // the bounds cannot be read, outWidth is -1 and the sample size stays 1.
            while (shorterSide / (sampleSize * 2) >= kThumbnailSizePx) {
                sampleSize *= 2;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = c.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Util.log(e.getMessage());
            return null;
        }
    }
}
