package com.melbevel.instarabbi.main.question_list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.ThemeUtil;
import com.melbevel.instarabbi.data.model.Question;

import org.joda.time.DateTime;

/**
 * Holds one row; the rabbi, live and notification flags are fixed at creation and decide which
 * layout was inflated and which views exist.
 */
class QuestionCell extends RecyclerView.ViewHolder {

    final private boolean mIsRabbiCell;
    final private boolean mIsLiveCell;
    final private boolean mIsNotificationCell;
    private CellListener mListener;
    // References to the views that hold the questionInfo's data
    final private View mView;
    final private TextView mSubjectTV;
    final private TextView mDetailTV;
    final private TextView mFromTV;
    final private TextView mDateTV;
    final private View oUnreadDotView;
    private View mGoldLockContainer;
    private TextView mLockedByInitialTV;
    public boolean currentlyIsRead;
    private int mBgStatusDefaultColor;
    private int mBgStatusRedColor;
    private int mBgStatusGoldColor;
    private int mReadColor;
    private int mUnreadColor;
    private int rowIndex;
    final private ThemeUtil mThemeUtil;

    interface CellListener {
        void questionCell_onCellClicked(final int rowIndex);
    }

    private QuestionCell(final View itemView, final boolean isRabbi, final boolean isLiveRabbi,
                         final boolean isNotificationCell, final CellListener listener,
                         final ThemeUtil themeUtil) {
        super(itemView);
        mView = itemView;
        mListener = listener;
        mIsRabbiCell = isRabbi;
        mIsLiveCell = isLiveRabbi;
        mIsNotificationCell = isNotificationCell;
        mThemeUtil = themeUtil;

        mSubjectTV = Util.findViewByID(itemView, R.id.subjectTV);
        mDetailTV = Util.findViewByID(itemView, R.id.detailTV);

        // The notification layout has no from or date views, so these stay null and every use of
        // them is guarded by the notification flag.
        if (isNotificationCell) {
            mFromTV = null;
            mDateTV = null;
        } else {
            mFromTV = Util.findViewByID(itemView, R.id.fromTV);
            mDateTV = Util.findViewByID(itemView, R.id.dateTV);
        }
        oUnreadDotView = Util.findViewByID(itemView, R.id.unreadDotView);

        // The lock views exist only in the live rabbi layout; in every other cell they remain
        // null.
        if (isLiveRabbi && isRabbi) {
            mGoldLockContainer = Util.findViewByID(itemView, R.id.goldLockContainer);
            mLockedByInitialTV = Util.findViewByID(itemView, R.id.lockedByInitialTV);
        }

        // Set the click listeners
        final LinearLayout oRootInfoView = Util.findViewByID(itemView, R.id.rootView);
        // The listener receives the row index from the last updateUI call, not the adapter
        // position at click time.
        oRootInfoView.setOnClickListener(view -> QuestionCell.this.onCellClick());
    }

    private void onCellClick() {
        mListener.questionCell_onCellClicked(rowIndex);
    }

    // ██╗  ██╗    /////// UPDATE UI ///////   ██╗  ██╗
    // ██╚══╝██║   ██████████████████████████   ██║╚══╝██
    public void updateUI(final QuestionListCellInfo questionInfo, final int rowIndex) {
        Question question = questionInfo.mQuestion;
        this.rowIndex = rowIndex;

        mSubjectTV.setText(question.title);

        // Two or more consecutive line breaks (with or without carriage returns) collapse into
        // one, so "a\n\n\nb" becomes "a\nb".
        final String detail = question.detail.replaceAll("(\r?\n){2,}", "\n");
        // A null is_rtf counts as plain text.
        if (!Util.isTrue(question.is_rtf, false)) {
            mDetailTV.setText(detail);
        } else {
            mDetailTV.setText(Util.fromHtml(detail));
        }

        if (!mIsNotificationCell) {
            mFromTV.setText(question.poster.name);
            final DateTime date = question.getUpdatedAt();
            mThemeUtil.updateDateTV(date, mDateTV);
            // Read colours and the unread dot only apply to non-notification cells; notification
            // rows keep their layout defaults.
            setRead(question.read, questionInfo.mShowUnreadCircle);
            currentlyIsRead = question.read;
        }

        // #LockedByRabbi
        if (mIsRabbiCell && mIsLiveCell && !mIsNotificationCell) {
            // Both branches set visibility and text, so a recycled cell never keeps the lock of a
            // previous question.
            final boolean locked = question.locked_by != null;
            if (locked) {
                mGoldLockContainer.setVisibility(View.VISIBLE);
                // The locker's name is reduced to initials, with 4 passed as the limit.
                final String initial = Util.getInitial(question.locked_by.name, 4);
                mLockedByInitialTV.setText(initial);
                // Only a lock held by the current user gets the gold background; others' locks
                // show on a transparent one.
                if (questionInfo.mLockedByMe) {
                    mGoldLockContainer.setBackgroundResource(R.drawable.gold_lock_container);
                } else {
                    mGoldLockContainer.setBackgroundResource(android.R.color.transparent);
                }
            } else {
                mLockedByInitialTV.setText("");
                // INVISIBLE rather than GONE keeps the row width stable whether or not a lock is
                // shown.
                mGoldLockContainer.setVisibility(View.INVISIBLE);
            }
        }

        // Background colours are set only for live rabbi cells, so other cells keep their layout
        // background.
        if (mIsRabbiCell && mIsLiveCell && !mIsNotificationCell) {
            if (questionInfo.mBackgroundType == QuestionListCellInfo.BackgroundType.Red) {
                mView.setBackgroundColor(mBgStatusRedColor);
            } else if (questionInfo.mBackgroundType == QuestionListCellInfo.BackgroundType.Gold) {
                mView.setBackgroundColor(mBgStatusGoldColor);
            } else {
                mView.setBackgroundColor(mBgStatusDefaultColor);
            }
        }
    }

    // set the read/unread text color, and show/hide the unread circle
    private void setRead(final boolean read, final boolean showUnreadCircle) {
        if (read) {
            mSubjectTV.setTextColor(mReadColor);
            mDetailTV.setTextColor(mReadColor);
            oUnreadDotView.setVisibility(View.INVISIBLE);
        } else {
            mSubjectTV.setTextColor(mUnreadColor);
            mDetailTV.setTextColor(mUnreadColor);
            if (showUnreadCircle) {
                // show the unread circle
                oUnreadDotView.setVisibility(View.VISIBLE);
            } else {
                oUnreadDotView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The colours are assigned after construction and before the cell is returned, so they are in
     * place before any updateUI call.
     */
    public static QuestionCell newInstance(final ViewGroup parent, final boolean isRabbi, final boolean isLiveRabbi,
                                           final boolean isNotificationCell, final CellListener listener,
                                           final int bgStatusDefaultColor, final int bgStatusRedColor,
                                           final int bgStatusGoldColor, final int readColor,
                                           final int unreadColor, final ThemeUtil themeUtil) {
        int layout = R.layout.cell_question_list_question_normal;
        if (isNotificationCell) {
            layout = R.layout.cell_question_list_notification;
        } else if (isLiveRabbi && isRabbi) {
            layout = R.layout.cell_question_list_question_rabbi;
        }
        final View view = LayoutInflater.from(parent.getContext()).inflate(
                layout, parent, false);

        QuestionCell cell = new QuestionCell(view, isRabbi, isLiveRabbi, isNotificationCell, listener, themeUtil);
        cell.mBgStatusDefaultColor = bgStatusDefaultColor;
        cell.mBgStatusRedColor = bgStatusRedColor;
        cell.mBgStatusGoldColor = bgStatusGoldColor;
        cell.mReadColor = readColor;
        cell.mUnreadColor = unreadColor;
        return cell;
    }
}
