/*
 * View holder for the loading spinner row; it keeps no state, and the adapter binds no data to it,
 * only reporting to its listener that the row was bound.
 */
package com.melbevel.instarabbi.main.question_list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevel.instarabbi.R;

public class SpinnerCell extends RecyclerView.ViewHolder {

    private SpinnerCell(View v) {
        super(v);
    }

    public static SpinnerCell newInstance(ViewGroup parent) {
        View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_question_list_spinner, parent, false);
        return new SpinnerCell(cell);
    }
}
