// Stand-in for android-multipicker's com.kbeanie.multipicker.core.ImagePickerImpl: starts the
// picking activity for result, then, given its result in submit(), copies the picked image into
// the app's cache folder and calls back with it (or with an error). The copy is its own
// thumbnail; no metadata is read, since the app reads neither.
package com.kbeanie.multipicker.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class ImagePickerImpl {
    protected final Activity activity;
    protected final int pickerType;
    protected ImagePickerCallback callback;
    // Where the camera writes the photo.
    protected String path;
    private boolean generateThumbnails = true;

    public ImagePickerImpl(Activity activity, int pickerType) {
        this.activity = activity;
        this.pickerType = pickerType;
    }

    public void setImagePickerCallback(ImagePickerCallback callback) {
        this.callback = callback;
    }

    /**
     * The flag is ignored here, whereas in android-multipicker turning it on fills in image
     * details such as width, height and orientation.
     */
    public void shouldGenerateMetadata(boolean generateMetadata) {
    }

    public void shouldGenerateThumbnails(boolean generateThumbnails) {
        this.generateThumbnails = generateThumbnails;
    }

    // Sets the camera's output path again, after the activity was recreated.
    public void reinitialize(String path) {
        this.path = path;
    }

    /**
     * Copies the file and calls back on the calling thread, whereas android-multipicker processes
     * the picked file on a background thread and calls back on the UI thread.
     */
    public void submit(Intent data) {
        File file;
        try {
            if (pickerType == Picker.PICK_IMAGE_CAMERA && path != null && new File(path).length() > 0) {
                file = new File(path);
            } else if (data != null && data.getData() != null) {
                file = copyToOutputDirectory(data.getData());
            } else {
                callback.onError("No image was picked");
                return;
            }
        } catch (IOException | SecurityException e) {
            callback.onError(e.getMessage());
            return;
        }
        ChosenImage image = new ChosenImage();
        image.setOriginalPath(file.getAbsolutePath());
        if (generateThumbnails) {
            image.setThumbnailPath(file.getAbsolutePath());
        }
        List<ChosenImage> images = new ArrayList<>();
        // Exactly one image is delivered here, whereas the library can return several when
        // multiple selection is allowed.
        images.add(image);
        callback.onImagesChosen(images);
    }

    protected void pickInternal(Intent intent) {
        activity.startActivityForResult(intent, pickerType);
    }

    protected File outputDirectory() {
        File directory = new File(activity.getCacheDir(), "multipicker");
        directory.mkdirs();
        return directory;
    }

    private File copyToOutputDirectory(Uri uri) throws IOException {
        File file = new File(outputDirectory(), System.currentTimeMillis() + "_" + displayName(uri));
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Could not read " + uri);
        }
        try (InputStream input = in; OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
        return file;
    }

    private String displayName(Uri uri) {
        String name = null;
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.isEmpty()) {
            name = "image.jpg";
        }
        return name.replace('/', '_');
    }
}
