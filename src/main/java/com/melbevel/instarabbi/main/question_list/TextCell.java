/*
 * Shows up to two lines of text in an info row of the question list. Each setter hides its
 * TextView when Util.isStringEmpty reports the text as empty, and otherwise shows it with the
 * text, so a recycled cell never keeps a stale line.
 */
package com.melbevel.instarabbi.main.question_list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;

class TextCell extends RecyclerView.ViewHolder {
    private final TextView mTextView0;
    private final TextView mTextView1;

    private TextCell(View v) {
        super(v);
        mTextView0 = v.findViewById(R.id.textView0);
        mTextView1 = v.findViewById(R.id.textView1);
    }

    void setText0(String text){
        if(Util.isStringEmpty(text)){
            mTextView0.setVisibility(View.GONE);
        }else{
            mTextView0.setVisibility(View.VISIBLE);
            mTextView0.setText(text);
        }
    }

    void setText1(String text){
        if(Util.isStringEmpty(text)){
            mTextView1.setVisibility(View.GONE);
        }else{
            mTextView1.setVisibility(View.VISIBLE);
            mTextView1.setText(text);
        }
    }

    /**
     * The layout is inflated without attaching it to the parent; the RecyclerView adds the view
     * itself.
     */
    public static TextCell newInstance(ViewGroup parent) {
        View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_question_list_text, parent, false);
        return new TextCell(cell);
    }
}
