/*
 * Shows one image with pinch zoom from PhotoViewAttacher. A local file under "ImagePath" takes
 * precedence; otherwise the "ImageUri" URL is loaded through Universal Image Loader.
 */
package com.melbevel.instarabbi.main.ask_edit_question;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewerActivity extends BaseActivity {

    private ImageView mImageView;
    PhotoViewAttacher mAttacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        mImageView = findViewById(R.id.imageView);

        Intent intent = getIntent();
        if (intent.hasExtra("ImagePath")) {
            String imagePath = intent.getStringExtra("ImagePath");
            Uri uri = Uri.fromFile(new File(imagePath));
            mImageView.setImageURI(uri);
        } else {
            String imageUri = intent.getStringExtra("ImageUri");
            ImageLoader.getInstance().displayImage(imageUri, mImageView);
        }

        // The attacher is created after the image is set and fits the image to the view.
        mAttacher = new PhotoViewAttacher(mImageView);
        mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);


    }

    /**
     * Closing behaves exactly like pressing back.
     */
    public void onCloseClicked(View view) {
        onBackPressed();
    }
}
