/*
 * Binds the rows in the processor's shared mRowsData list to RecyclerView view holders for the
 * question list. getItemViewType maps each row's cell type to a view type, onCreateViewHolder
 * builds the matching cell for that view type, and onBindViewHolder fills the holder from the same
 * row. The adapter reads the list directly, so the item count and row contents follow whatever the
 * processor holds at call time. Clicks on question cells, and the binding of a load-more row, are
 * reported to the AdapterListener.
 */
package com.melbevel.instarabbi.main.question_list;

import android.content.ContextWrapper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevel.instarabbi.data.DB;
import com.melbevel.instarabbi.data.ThemeUtil;
import com.melbevel.instarabbi.data.types.QuestionListType;
import com.melbevel.instarabbi.data.types.UserType;

public class QuestionListRVAdapter extends RecyclerView.Adapter implements QuestionCell.CellListener {
    private DB mDb;
    private QuestionListProcessor mProcessor;
    private QuestionListRVAdapter.AdapterListener mListener;

    private final int mBgStatusDefaultColor;
    private final int mBgStatusRedColor;
    private final int mBgStatusGoldColor;
    private final int mReadColor;
    private final int mUnreadColor;

    private final ThemeUtil mThemeUtil;

    /**
     * Theme colors are read once here and handed to every question cell this adapter creates, so
     * cells built later keep these values even if the theme changes.
     */
    QuestionListRVAdapter(ThemeUtil themeUtil, DB db, QuestionListProcessor processor, AdapterListener listener, ContextWrapper contextWrapper) {
        mDb = db;
        mProcessor = processor;
        mListener = listener;
        mThemeUtil = themeUtil;
        mReadColor = themeUtil.questionReadColor(true);
        mUnreadColor = themeUtil.questionUnreadColor(true);
        mBgStatusDefaultColor = themeUtil.baseBackgroundColor(true);
        mBgStatusRedColor = themeUtil.alarmRedBgColor();
        mBgStatusGoldColor = themeUtil.alarmGoldBgColor();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the holder's current binding position instead of the position argument; the check
        // skips binding when the list is null or the position is past its end.
        int pos = holder.getBindingAdapterPosition();
        if (mProcessor.mRowsData != null && pos < mProcessor.mRowsData.size()) {
            QuestionListCellInfo info = mProcessor.mRowsData.get(pos);
            if (info.mType == QuestionListCellInfo.Type.Text) {
                TextCell textCell = (TextCell) holder;
                textCell.setText0(info.mText0);
                textCell.setText1(info.mText1);
            } else if (info.mType == QuestionListCellInfo.Type.Question || info.mType == QuestionListCellInfo.Type.Notification) {
                ((QuestionCell) holder).updateUI(info, pos);
            } else if (info.mType == QuestionListCellInfo.Type.LoadMore) {
                // The holder is not touched for this row type; binding it only tells the listener,
                // and this happens each time such a row is bound again.
                mListener.questionListRVAdapter_onLoadMoreShowing();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // LoadStart rows are also reported with this view type (see getItemViewType), so both get
        // a spinner cell.
        if (viewType == QuestionListCellInfo.Type.LoadMore.value) {
            return SpinnerCell.newInstance(parent);
        }
        if (viewType == QuestionListCellInfo.Type.TopSeparator.value) {
            return SeparatorCell.newInstance(parent);
        }
        if (viewType == QuestionListCellInfo.Type.Text.value) {
            return TextCell.newInstance(parent);
        }
        // The first flag is true for any user whose type is not NORMAL, and the second only when
        // the list type is LIVE_QUESTIONS. Both are fixed when the holder is created, so a
        // recycled holder keeps them.
        if (viewType == QuestionListCellInfo.Type.Question.value) {
            return QuestionCell.newInstance(
                    parent,
                    mDb.getCurrentUser().getType() != UserType.NORMAL ,
                    mProcessor.mListType == QuestionListType.LIVE_QUESTIONS,
                    false, //isNotification
                    this,
                    mBgStatusDefaultColor, mBgStatusRedColor, mBgStatusGoldColor, mReadColor, mUnreadColor, mThemeUtil
                    );
        }
        if (viewType == QuestionListCellInfo.Type.Notification.value) {
            return QuestionCell.newInstance(
                    parent,
                    false, false, true,
                    this,mBgStatusDefaultColor, mBgStatusRedColor, mBgStatusGoldColor, mReadColor, mUnreadColor, mThemeUtil
                    );
        }
        // Any view type not matched above gets an empty spacing cell.
        return EmptySpacingCell.newInstance(parent);
    }

    @Override
    public int getItemViewType(int position){
        QuestionListCellInfo info = mProcessor.mRowsData.get(position);
        // Folding LoadStart into LoadMore makes both share one holder type; every other row uses
        // its own enum value.
        if (info.mType == QuestionListCellInfo.Type.LoadMore || info.mType == QuestionListCellInfo.Type.LoadStart) {
            return QuestionListCellInfo.Type.LoadMore.value;
        }
        return info.mType.value;
    }

    @Override
    public int getItemCount() {
        return mProcessor.mRowsData.size();
    }

    interface AdapterListener{
        void questionListRVAdapter_onLoadMoreShowing();
        void questionListRVAdapter_didSelectQuestion(int pos);
    }

    //QuestionCellListener
    @Override
    public void questionCell_onCellClicked(int position) {
        // Passes on the position reported by the cell unchanged.
        mListener.questionListRVAdapter_didSelectQuestion(position);
    }
}
