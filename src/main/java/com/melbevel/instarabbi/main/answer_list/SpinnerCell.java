/*
 * A view holder with no behaviour of its own, holding the cell_spinner layout. It can only be made
 * through newInstance, which inflates against the parent without attaching to it.
 */
package com.melbevel.instarabbi.main.answer_list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevel.instarabbi.R;

public class SpinnerCell extends RecyclerView.ViewHolder {
    private SpinnerCell(View view) {
        super (view);
    }

    public static SpinnerCell newInstance(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_spinner, parent, false);
        return new SpinnerCell(itemView);
    }
}
