/*
 * Inflates a row layout with an icon and a title and exposes both views. It forwards a tap on the
 * row to a ViewListener. The owner fills in index and userData, so the listener can tell rows
 * apart.
 */
package com.melbevel.instarabbi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GeneralBottomSheetRowView extends LinearLayout {
    public interface ViewListener {
        void generalBottomSheetRowView_didClicked(GeneralBottomSheetRowView sender);
    }

    public ViewListener mListener;
    public ImageView oIconIV;
    public TextView oTitleTV;

    public int index;
    public Integer userData;

    public GeneralBottomSheetRowView(Context context) {
        super(context);
        init(context);
    }

    public GeneralBottomSheetRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GeneralBottomSheetRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.general_bottom_sheet_row_view, this);
        // The row layout is inflated into this view, so its own root is child 0.
        LinearLayout rootView = (LinearLayout) getChildAt(0);

        oIconIV = rootView.findViewById(R.id.iconIV);
        oTitleTV = rootView.findViewById(R.id.titleTV);

        // The click listener is on the inflated root, not on this outer layout.
        rootView.setOnClickListener(v -> rowClicked());
    }

    private void rowClicked() {
        // With no listener set, taps are ignored.
        if(mListener != null) {
            mListener.generalBottomSheetRowView_didClicked(this);
        }
    }
}
