/*
 * A list row that shows one image attachment as a preview, a size label and a delete button, and
 * forwards taps to an ImageRowListener. init inflates image_row_view and finds its views by
 * position: the first child must be a LinearLayout whose children 0, 1 and 2 are the image, the
 * size text and the delete button. The owner sets attachmentInfo and calls updateUI to refresh the
 * display.
 */
package com.melbevel.instarabbi.main.ask_edit_question;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.data.Config;
import com.melbevel.instarabbi.data.ThemeUtil;
import com.melbevel.instarabbi.main.AttachmentInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class ImageRowView extends LinearLayout {

    /**
     * Implemented by the host to respond to taps on the row body and on the delete button.
     */
    public interface ImageRowListener {
        void userWantsToViewImage(ImageRowView imageRowView);
        void userWantsToDeleteImage(ImageRowView imageRowView);
    }

    public ImageRowListener mListener;

    //Outlets
    public ImageView mImageView;
    public TextView mSizeTV;
    public ImageButton mDeleteButton;

    public AttachmentInfo attachmentInfo;

    public ImageRowView(Context context) {
        super(context);
        init(context);
    }

    public ImageRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.image_row_view, this);

        //region Init Outlets
        LinearLayout mainLL = (LinearLayout) getChildAt(0);

        mImageView = (ImageView) mainLL.getChildAt(0);
        mSizeTV = (TextView) mainLL.getChildAt(1);

        mDeleteButton = (ImageButton) mainLL.getChildAt(2);

        //region Listeners
        mDeleteButton.setOnClickListener(view -> deleteButtonClicked());

        // A tap anywhere on the inner layout outside the delete button asks to view the image.
        mainLL.setOnClickListener(view -> imageRowClicked());
        //endregion Listeners
        //endregion Init Outlets
    }


//region Other Helpers
    public void setHighlight(Boolean isOn) {
        Context context = getContext();
        if (context instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) context;
            ThemeUtil themeUtil = activity.mThemeUtil;

            if (isOn) {
                this.setBackgroundColor(themeUtil.colorControlHighlight());
            } else {
                this.setBackgroundColor(themeUtil.baseBackgroundColor(true));
            }
        }
    }

    /**
     * The preview source is chosen in priority order: in-memory bitmap, thumbnail file, original
     * file, then server image, otherwise cleared.
     */
    public void updateUI() {
        if (attachmentInfo == null) { return; }

        if (attachmentInfo.thumbBitmap != null) {
            mImageView.setImageBitmap(attachmentInfo.thumbBitmap);
        } else if (attachmentInfo.thumbImagePath != null) {
            Uri uri = Uri.fromFile(new File(attachmentInfo.thumbImagePath));
            mImageView.setImageURI(uri);
        } else if (attachmentInfo.originalImagePath != null) {
            Uri uri = Uri.fromFile(new File(attachmentInfo.originalImagePath));
            mImageView.setImageURI(uri);
        } else if (attachmentInfo.remoteImgName != null) {
            ImageLoader.getInstance().displayImage(Config.serverImageRootPath + attachmentInfo.remoteImgName, mImageView);
        } else {
            mImageView.setImageDrawable(null);
        }

        // A size of 0 or more is shown through the sizeKB format, so 2 shows the resource text
        // with 2 filled in. A negative size leaves the label blank.
        if (attachmentInfo.sizeKb >= 0) {
            String sizeString = String.format(getResources().getString(R.string.sizeKB), attachmentInfo.sizeKb);
            mSizeTV.setText(sizeString);

        } else {
            mSizeTV.setText("");
        }
    }

    /**
     * Both tap handlers do nothing until a listener is set.
     */
    private void imageRowClicked() {
        if (mListener != null) {
            mListener.userWantsToViewImage(this);
        }
    }

    private void deleteButtonClicked() {
        if (mListener != null) {
            mListener.userWantsToDeleteImage(this);
        }
    }
//endregion Other Helpers
}
