/*
 * Builds the rows of the category editor. Positions below mCategories.size() are category cells,
 * and one extra position, present while mShowsSpinner is set, is the spinner. The listener
 * activity assigns mCategories, mSelectedCategoryIds and mShowsSpinner directly and then notifies.
 * getItemCount reads mCategories, so the list must be set before the list lays out. A tapped row
 * reports its position to the listener, which toggles the selection and asks for that row to be
 * rebound.
 */
package com.melbevel.instarabbi.main.answer_list.edit_question_category;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.model.Category;
import com.melbevel.instarabbi.main.question_list.SpinnerCell;

import java.util.ArrayList;

/**
 * Category rows, indented by level, each with a check that shows whether the category is
 * selected; a trailing spinner row is shown while the categories download.
 */
class EditQuestionCategoryCellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int CategoryViewType = 0;
    private static final int SpinnerViewType = 1;

    interface AdapterListener {
        void editQuestionCategoryAdapter_didSelectCellAtPosition(int position);
    }

    ArrayList<Category> mCategories;
    ArrayList<Integer> mSelectedCategoryIds;
    boolean mShowsSpinner;

    private final AdapterListener mListener;
    private final int mSelectedTextColor;
    private final int mDefaultTextColor;

    EditQuestionCategoryCellAdapter(AdapterListener listener, int selectedTextColor, int defaultTextColor) {
        mListener = listener;
        mSelectedTextColor = selectedTextColor;
        mDefaultTextColor = defaultTextColor;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 categories and the spinner on, the count is 4, positions 0 to 2 are categories
        // and position 3 is the spinner.
        return (position < mCategories.size()) ? CategoryViewType : SpinnerViewType;
    }

    @Override
    public int getItemCount() {
        return mCategories.size() + (mShowsSpinner ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == CategoryViewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_filter_question_combo, parent, false);
            return new CategoryCell(v);
        } else {
            return SpinnerCell.newInstance(parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Spinner rows need no binding; only category cells read the list and the selection.
        if (holder instanceof CategoryCell) {
            Category category = mCategories.get(position);
            boolean selected = mSelectedCategoryIds.contains(category.cid);
            ((CategoryCell) holder).updateUI(category, selected);
        }
    }

    class CategoryCell extends RecyclerView.ViewHolder {
        private final TextView oLabelTV;
        private final ImageView oComboIV;

        CategoryCell(View view) {
            super(view);
            oLabelTV = Util.findViewByID(view, R.id.labelTV);
            oComboIV = Util.findViewByID(view, R.id.comboIV);
            LinearLayout rootView = Util.findViewByID(view, R.id.rootView);
            // The position is read at click time, so it stays correct after rows shift. The
            // activity ignores out-of-range values such as NO_POSITION.
            rootView.setOnClickListener(v -> mListener.editQuestionCategoryAdapter_didSelectCellAtPosition(getBindingAdapterPosition()));
        }

        void updateUI(Category category, boolean selected) {
            oLabelTV.setText(category.name);
            oLabelTV.setTextColor(selected ? mSelectedTextColor : mDefaultTextColor);
            oComboIV.setImageResource(selected ? R.drawable.combo2_sel : R.drawable.combo2);

            // Each level indents the label by 20 dp; a null level is no indent.
            int level = (category.level == null) ? 0 : category.level;
            Context context = itemView.getContext();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) oLabelTV.getLayoutParams();
            // Level 2, for example, gives a 40 dp left margin, converted to pixels for the
            // device's density.
            params.leftMargin = (int) Util.convertDpToPixel(level * 20, context);
            oLabelTV.setLayoutParams(params);
        }
    }
}
