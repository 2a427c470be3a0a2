/*
 * View holder for one row of the question filter list, showing a label and a combo or chevron
 * image, indented by category level. updateUI chooses the text, color and image from the row's
 * filter type and selection state, and a tap is reported to the listener after a short delay. The
 * cell must be built through newInstance, because that sets the listener, context wrapper and
 * colors that the click handler, updateUI and setLevel read; the private constructor leaves them
 * unset.
 */
package com.melbevel.instarabbi.main.question_list.filter;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.DB;
import com.melbevel.instarabbi.data.ThemeUtil;
import com.melbevel.instarabbi.data.model.Category;
import com.melbevel.instarabbi.data.types.QuestionType;
import com.melbevel.instarabbi.data.types.SavedPeriodType;

import io.realm.RealmResults;

public class FilterComboCell extends RecyclerView.ViewHolder{

    private CellListener mListener;
    private ContextWrapper mContextWrapper;

    /**
     * Both colors stay 0 until newInstance sets them.
     */
    private int mSelectedTextColor = 0;
    private int mDefaultTextColor = 0;

    /**
     * The indent level last applied; because it starts at 0, a level-0 row never changes the
     * layout params on its first bind.
     */
    private int mLevel = 0;

    private TextView oLabelTV;
    private ImageView oComboIV;

    public interface CellListener{
        void filterComboCell_didClicked(int pos);
    }

    private FilterComboCell(View v) {
        super(v);

        oLabelTV = Util.findViewByID(v, R.id.labelTV);
        oComboIV = Util.findViewByID(v, R.id.comboIV);

        LinearLayout rootView = Util.findViewByID(v, R.id.rootView);
        rootView.setOnClickListener(view -> {
            // The position is taken at tap time, before the 150 ms delay, so the listener gets the
            // row that was tapped; it can be RecyclerView.NO_POSITION if the holder was not bound.
            int pos = getBindingAdapterPosition();
            //Delay to let the click animation play
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                mListener.filterComboCell_didClicked(pos);
            }, 150);
        });
    }

    public void updateUI(FilterQuestionCellInfo info, DB db, ThemeUtil themeUtil, Activity activity){
        // These defaults remain when the filter type matches none of the three branches: an empty
        // label, color 0 and image id 0.
        String text = "";
        int textColor = 0;
        int imageId = 0;
        int level = 0;

        if(info.mFilterType == FilterQuestionCellInfo.FilterType.Saved){
            if(info.mSavedPeriodType == SavedPeriodType.TODAY){
                text = activity.getString(R.string.mostSavedToday);
            }else if(info.mSavedPeriodType == SavedPeriodType.THIS_WEEK){
                text = activity.getString(R.string.mostSavedThisWeek);
            }else if(info.mSavedPeriodType == SavedPeriodType.LAST_30_DAYS){
                text = activity.getString(R.string.mostSavedLast30Days);
            }else if(info.mSavedPeriodType == SavedPeriodType.THIS_YEAR){
                text = activity.getString(R.string.mostSavedThisYear);
            }else if(info.mSavedPeriodType == SavedPeriodType.ALL_TIME){
                text = activity.getString(R.string.mostSavedAllTime);
            }else {
                // Any other period value, null included, shows the "none" string.
                text = activity.getString(R.string.none);
            }
            textColor = info.mSelected? mSelectedTextColor: mDefaultTextColor;
            imageId = info.mSelected? R.drawable.combo2_sel: R.drawable.combo2;
        }else if(info.mFilterType == FilterQuestionCellInfo.FilterType.Custom){
            if(info.mCustom == QuestionType.ASHKENAZI){
                text = activity.getString(R.string.ashkenazi);
            }else if(info.mCustom == QuestionType.SEPHARDIC){
                text = activity.getString(R.string.sephardic);
            }else {
                // Any custom other than the two named ones, null included, shows "all customs".
                text = activity.getString(R.string.allCustoms);
            }
            textColor = info.mSelected? mSelectedTextColor: mDefaultTextColor;
            imageId = info.mSelected? R.drawable.combo2_sel: R.drawable.combo2;
        }else if(info.mFilterType == FilterQuestionCellInfo.FilterType.Category){
            RealmResults<Category> children = null;
            // A null category is the "all categories" row; it has no children, so it takes the
            // plain combo path below.
            if(info.mCategory == null){
                text = activity.getString(R.string.allCategories);
            }else {
                text = info.mCategory.name;
                // The level is boxed and may be null, in which case the row stays at level 0.
                if(info.mCategory.level != null){
                    level = info.mCategory.level;
                }
                children = info.mCategory.children(db);
            }

            // Leaf categories use the combo image and selection color like the other filters.
            // Categories with children always use the default text color, with a chevron pointing
            // up when selected and down otherwise.
            if(children == null || children.size() == 0){
                textColor = info.mSelected? mSelectedTextColor: mDefaultTextColor;
                imageId = info.mSelected? R.drawable.combo2_sel: R.drawable.combo2;
            }else {
                textColor = mDefaultTextColor;
                imageId = info.mSelected? themeUtil.getDrawableResourceId(activity, "chevron_up"): themeUtil.getDrawableResourceId(activity, "chevron_down");
            }
        }

        oLabelTV.setText(text);
        oLabelTV.setTextColor(textColor);
        oComboIV.setImageResource(imageId);
        // The level is applied last; setLevel changes nothing when the level is unchanged.
        setLevel(level);
    }

    private void setLevel(int level){
        // Skipping an unchanged level avoids setting the layout params again on every rebind.
        if(level == mLevel) return;
        mLevel = level;
        // Indents 20 dp per level: level 2 gives 40 dp, converted to pixels using the context
        // wrapper from newInstance.
        int left = (int) Util.convertDpToPixel(level*20, mContextWrapper);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) oLabelTV.getLayoutParams();
        params.leftMargin = left;
        oLabelTV.setLayoutParams(params);
    }

    public static FilterComboCell newInstance(ViewGroup parent, CellListener listener, ContextWrapper contextWrapper, int selectedTextColor, int defaultTextColor) {
        // The layout is inflated without attaching it to the parent, because RecyclerView attaches
        // holder views itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_filter_question_combo, parent, false);
        FilterComboCell cell = new FilterComboCell(v);
        cell.mContextWrapper = contextWrapper;
        cell.mListener = listener;
        cell.mSelectedTextColor = selectedTextColor;
        cell.mDefaultTextColor = defaultTextColor;
        return cell;
    }
}
