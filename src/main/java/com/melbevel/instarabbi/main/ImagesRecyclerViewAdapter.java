/*
 * Adapter for a grid of square image cells that load images by name from a server. Each bound name
 * is appended to a root path read from Config at construction, and the cell loads the result
 * through Universal Image Loader, showing a spinner while loading and a failure icon on error or
 * cancellation. Each cell tracks its load state: tapping a failed cell reloads it, tapping a
 * loaded cell passes the full URL to the listener, and taps during a load are ignored. setData
 * replaces the whole list and refreshes every row.
 */
package com.melbevel.instarabbi.main;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.data.Config;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class ImagesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface AdapterListener {
        void userWantsToViewImage(String imageUrl);
    }

    private List<String> mData;
    /**
     * May be null; taps on loaded images then do nothing.
     */
    private final AdapterListener mListener;
    private final int mCellDimensionPx;

    /**
     * Read once when the adapter is built, so a later change to Config.serverImageRootPath does
     * not affect this adapter.
     */
    private final String mServerImageRootPath;


    public ImagesRecyclerViewAdapter(AdapterListener listener, int cellDimensionPx) {
        mListener = listener;
        mCellDimensionPx = cellDimensionPx;

        mServerImageRootPath = Config.serverImageRootPath;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_image, parent, false);

        // square cells of the configured size
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Both sides come from the constructor value, replacing the layout's own size; e.g. 120
        // gives a 120 by 120 px cell.
        lp.width = mCellDimensionPx;
        lp.height = mCellDimensionPx;
        view.setLayoutParams(lp);

        return new ImageCell(view, this);
    }


    public void setData(List<String> data) {
        mData = data;
        // Rebinds every visible cell, but a cell whose name is unchanged skips reloading in
        // setImgName.
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String imgName = mData.get(position);
        ((ImageCell) holder).setImgName(imgName);
    }

    @Override
    public int getItemCount() {
        // A null list, as before the first setData call, shows no cells.
        return (mData == null) ? 0 : mData.size();
    }


    /**
     * Load state of a cell's current image; a tap uses it to choose between retrying and viewing
     * the image.
     */
    enum ImageURLLoadingInfo {
        NOT_LOADED,
        IS_LOADING,
        LOADED
    }

    public class ImageCell extends RecyclerView.ViewHolder {

        final ImageView theImageView;
        final ImageView failedIV;
        final ProgressBar progressBar;
        final ImagesRecyclerViewAdapter mAdapter;

        String mImgName;
        ImagesRecyclerViewAdapter.ImageURLLoadingInfo mImageLoadingInfo;

        ImageCell(View v, ImagesRecyclerViewAdapter adapter) {
            super(v);
            theImageView = v.findViewById(R.id.theImageView);
            failedIV = v.findViewById(R.id.failedIV);
            progressBar = v.findViewById(R.id.progressBar);

            mAdapter = adapter;
            theImageView.setOnClickListener(view -> {
                onImageViewClicked();
            });
            failedIV.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            mImageLoadingInfo = ImagesRecyclerViewAdapter.ImageURLLoadingInfo.NOT_LOADED;
        }


        void setImgName(String imgName) {
            // A recycled holder that is bound again to the same name keeps its loaded or loading
            // image instead of starting over.
            if (imgName.equals(mImgName)) return;

            mImgName = imgName;
            loadImage();
        }

        void loadImage(){
            mImageLoadingInfo = ImagesRecyclerViewAdapter.ImageURLLoadingInfo.IS_LOADING;

            failedIV.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // Clears the previous bitmap so a recycled cell does not show another image while the
            // new one loads.
            theImageView.setImageDrawable(null);

            // The name is appended with no separator added, so the root path must already end
            // where the name begins, e.g. with "/".
            String imgUrl = mServerImageRootPath + mImgName;
            DisplayImageListener imageLoadingListener = new DisplayImageListener();
            ImageLoader.getInstance().displayImage(imgUrl, theImageView, imageLoadingListener);
        }

        class DisplayImageListener implements ImageLoadingListener {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                failedIV.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // Resetting to NOT_LOADED makes the next tap retry the load.
                mImageLoadingInfo = ImageURLLoadingInfo.NOT_LOADED;
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                failedIV.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                mImageLoadingInfo = ImageURLLoadingInfo.LOADED;
            }

            /**
             * A cancelled load of the current image is shown like a failure so the user can tap to
             * retry; a load cancelled because the cell was rebound to another image is ignored.
             */
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (!imageUri.equals(mServerImageRootPath + mImgName)) return;
                failedIV.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                mImageLoadingInfo = ImageURLLoadingInfo.NOT_LOADED;
            }
        }


        void onImageViewClicked() {
            // IS_LOADING matches neither branch, so a tap during a load does nothing.
            if (mImageLoadingInfo == ImageURLLoadingInfo.NOT_LOADED) {
                loadImage();
            } else if (mImageLoadingInfo == ImageURLLoadingInfo.LOADED) {
                if (mAdapter.mListener != null) {
                    String imgUrl = mServerImageRootPath + mImgName;
                    mAdapter.mListener.userWantsToViewImage(imgUrl);
                }
            }
        }


    }

}
