package com.melbevel.instarabbi.main.question_list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevel.instarabbi.R;

public class EmptySpacingCell extends RecyclerView.ViewHolder {

    private EmptySpacingCell(final View itemView) {
        super(itemView);
    }

    public static EmptySpacingCell newInstance(final ViewGroup parent) {
        // The parent is passed only for layout params; attachToRoot is false because RecyclerView
        // attaches the view itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.cell_empty_spacing, parent, false);

        return new EmptySpacingCell(view);
    }
}
