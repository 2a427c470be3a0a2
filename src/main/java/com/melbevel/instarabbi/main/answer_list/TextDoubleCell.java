/*
 * A list row with two text lines and a click callback. Each line is hidden when its text is empty,
 * so the row shrinks to whatever is present. A tap reports the row's current adapter position to
 * an optional listener.
 */
package com.melbevel.instarabbi.main.answer_list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;

public class TextDoubleCell extends RecyclerView.ViewHolder {
    public interface CellListener {
        void onTextDoubleCellClicked(int position);
    }
    public CellListener mListener;
    private final TextView mTextView0;
    private final TextView mTextView1;

    private TextDoubleCell(View view, CellListener listener) {
        super (view);
        mListener = listener;
        mTextView0 = view.findViewById(R.id.textView0);
        mTextView1 = view.findViewById(R.id.textView1);

        // The listener is checked at tap time because it is public and may be set or cleared after
        // construction. getBindingAdapterPosition can be NO_POSITION while the row is being
        // removed.
        itemView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onTextDoubleCellClicked(getBindingAdapterPosition());
            }
        });
    }

    void setText0(String text) {
        // GONE also frees the line's space, so a row with only text1 set shows one line.
        if (Util.isStringEmpty(text)) {
            mTextView0.setVisibility(View.GONE);
        } else {
            mTextView0.setVisibility(View.VISIBLE);
            mTextView0.setText(text);
        }
    }

    void setText1(String text) {
        if (Util.isStringEmpty(text)) {
            mTextView1.setVisibility(View.GONE);
        } else {
            mTextView1.setVisibility(View.VISIBLE);
            mTextView1.setText(text);
        }
    }

    /**
     * The row is inflated with the parent's layout parameters but not attached, since RecyclerView
     * attaches it itself.
     */
    public static TextDoubleCell newInstance(ViewGroup parent,CellListener listener) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_text_double, parent, false);
        return new TextDoubleCell(itemView, listener);
    }
}
