// Stand-in for android-multipicker's com.kbeanie.multipicker.api.CameraImagePicker: takes a
// photo (MediaStore.ACTION_IMAGE_CAPTURE, request code PICK_IMAGE_CAMERA) into a new file in the
// app's cache folder, named in EXTRA_OUTPUT.
package com.kbeanie.multipicker.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.kbeanie.multipicker.core.ImagePickerImpl;

import java.io.File;

public class CameraImagePicker extends ImagePickerImpl {
    public CameraImagePicker(Activity activity) {
        super(activity, Picker.PICK_IMAGE_CAMERA);
    }

    // Returns the path the photo is written to, which the caller keeps for reinitialize().
    public String pickImage() {
        File file = new File(outputDirectory(), "IMG_" + System.currentTimeMillis() + ".jpg");
        path = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        pickInternal(intent);
        return path;
    }
}
