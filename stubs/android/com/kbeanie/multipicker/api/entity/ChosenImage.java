// Stand-in for android-multipicker's ChosenImage: a picked image, copied into the app's own
// storage.
package com.kbeanie.multipicker.api.entity;

public class ChosenImage {
    private String originalPath;
    private String thumbnailPath;

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }
}
