package com.melbevel.instarabbi;

import android.app.Activity;

import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;

/**
 * Gallery image picker set up like the camera picker of the same screens: the callback is
 * registered here, thumbnails are made and metadata is not.
 */
public class CustomImagePicker extends ImagePicker {
    public CustomImagePicker(Activity activity, ImagePickerCallback callback) {
        super(activity);
        setImagePickerCallback(callback);
        // Metadata is off and thumbnails are on, matching the camera picker of the same screens.
        shouldGenerateMetadata(false);
        shouldGenerateThumbnails(true);
    }
}
