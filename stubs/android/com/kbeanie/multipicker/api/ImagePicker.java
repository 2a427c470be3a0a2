// Stand-in for android-multipicker's com.kbeanie.multipicker.api.ImagePicker: picks an image
// from the device (ACTION_GET_CONTENT, image/*, request code PICK_IMAGE_DEVICE).
package com.kbeanie.multipicker.api;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.multipicker.core.ImagePickerImpl;

public class ImagePicker extends ImagePickerImpl {
    public ImagePicker(Activity activity) {
        super(activity, Picker.PICK_IMAGE_DEVICE);
    }

    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        pickInternal(intent);
    }
}
