/*
 * RecyclerView adapter that shows the rows the activity assigns to mRowsData, building a
 * FilterComboCell for combo rows and a SpinnerCell for any other view type, and passing each combo
 * cell click position on to the AdapterListener. The adapter never copies or rebuilds the list;
 * whoever replaces or edits mRowsData must call notifyDataSetChanged.
 */
package com.melbevel.instarabbi.main.question_list.filter;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevel.instarabbi.data.DB;
import com.melbevel.instarabbi.data.ThemeUtil;
import com.melbevel.instarabbi.main.question_list.SpinnerCell;

import java.util.ArrayList;

public class FilterQuestionCellAdapter extends RecyclerView.Adapter implements
        FilterComboCell.CellListener {

    /**
     * Assigned directly by the activity; when null the item count is zero.
     */
    ArrayList<FilterQuestionCellInfo> mRowsData;
    public AdapterListener mListener;
    private int mSelectedTextColor;
    private int mDefaultTextColor;
    private DB mDb;
    private ThemeUtil mThemeUtil;
    private Activity mActivity;

    FilterQuestionCellAdapter(DB db, ThemeUtil themeUtil, AdapterListener listener,
                              Activity activity,
                              int selectedTextColor,
                              int defaultTextColor) {
        mDb = db;
        mThemeUtil = themeUtil;
        mListener = listener;
        mActivity = activity;
        mSelectedTextColor = selectedTextColor ;
        mDefaultTextColor = defaultTextColor;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the holder's binding position instead of the position argument, and skips indexes
        // past the end of the list.
        int index = holder.getBindingAdapterPosition();

        if (mRowsData == null || index >= mRowsData.size()) return;
        FilterQuestionCellInfo row = mRowsData.get(index);
        // Spinner rows are left unbound.
        if (row.mCellType == FilterQuestionCellInfo.CellType.Combo) {
            ((FilterComboCell) holder).updateUI(row, mDb, mThemeUtil, mActivity);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == FilterQuestionCellInfo.CellType.Combo.value) {
            return FilterComboCell.newInstance(parent, this, mActivity, mSelectedTextColor, mDefaultTextColor);
        } else {
            return SpinnerCell.newInstance(parent);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The row's CellType value is the view type; onCreateViewHolder maps Combo.value back to a
        // combo cell and anything else to a spinner.
        return mRowsData.get(position).mCellType.value;
    }

    @Override
    public int getItemCount() {
        return mRowsData == null ? 0 : mRowsData.size();
    }

    // delegates - CellListener

    @Override
    public void filterComboCell_didClicked(int position) {
        mListener.filterQuestionAdapter_didSelectCell(position);
    }

    interface AdapterListener {
        void filterQuestionAdapter_didSelectCell(int position);
    }
}
