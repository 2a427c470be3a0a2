/*
 * Wraps the inflated separator layout in a view holder that carries no data and is never bound
 * with any; newInstance inflates it without attaching it to the parent.
 */
package com.melbevel.instarabbi.main.question_list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevel.instarabbi.R;

public class SeparatorCell extends RecyclerView.ViewHolder {

    private SeparatorCell(View v) {
        super(v);
    }

    public static SeparatorCell newInstance(ViewGroup parent) {
        View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_question_list_separator, parent, false);
        return new SeparatorCell(cell);
    }
}
