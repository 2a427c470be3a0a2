package com.melbevel.instarabbi.main;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gap between adjacent cells of a horizontal list. No top or bottom offset, since the row height
 * equals the cell size and would clip the cells.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int mSpace;

    public SpacesItemDecoration(int space) {
        this.mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every cell but the first is pushed right by the gap.
        if (parent.getChildAdapterPosition(view) > 0) {
            // A view being removed reports NO_POSITION (-1) and, like the first cell, gets no gap.
            // With a space of 8 px, three cells use 16 px of gaps.
            outRect.left = mSpace;
        } else {
            outRect.left = 0;
        }
        // Every side is set on each call, so no stale offset is kept.
        outRect.right = 0;
        outRect.top = 0;
        outRect.bottom = 0;
    }
}
