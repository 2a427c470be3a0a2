// Stand-in for android-multipicker's com.kbeanie.multipicker.api.Picker: the request codes the
// pickers start their activities with.
package com.kbeanie.multipicker.api;

public interface Picker {
    int PICK_IMAGE_DEVICE = 3111;
    int PICK_IMAGE_CAMERA = 4222;
}
