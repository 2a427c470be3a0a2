package com.melbevel.instarabbi.data;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView subclass whose performClick override only delegates, letting touch handlers call
 * performClick for accessibility.
 */
public class MyRecyclerView extends RecyclerView {
    public MyRecyclerView(Context paramContext) {
        super(paramContext);
    }

    public MyRecyclerView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    public MyRecyclerView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
