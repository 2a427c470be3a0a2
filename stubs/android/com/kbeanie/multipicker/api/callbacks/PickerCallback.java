// Stand-in for android-multipicker's PickerCallback.
package com.kbeanie.multipicker.api.callbacks;

public interface PickerCallback {
    void onError(String message);
}
