/*
 * Turns a list of AnswerCellInfo rows into RecyclerView items. getItemViewType returns each row's
 * Type code, onCreateViewHolder inflates the matching holder, and onBindViewHolder casts that
 * holder and fills it from the row. The holders are inner classes that share the adapter's
 * listener, ThemeUtil, activity and the drawables and colors loaded in the constructor. Each tap,
 * save, category edit or image view request is forwarded to the AdapterListener, so the adapter
 * keeps no state about user actions.
 */
package com.melbevel.instarabbi.main.answer_list;

import static com.melbevel.instarabbi.Util.fromHtml;
import static com.melbevel.instarabbi.data.ThemeUtil.calculateImageAttachmentOneRowHeight;
import static com.melbevel.instarabbi.data.ThemeUtil.kImageAttachmentCellDimensionPx;
import static com.melbevel.instarabbi.data.ThemeUtil.kImageAttachmentCellSpacingPx;
import static com.melbevel.instarabbi.data.ThemeUtil.kImageAttachmentOneRowHeightPx;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.DB;
import com.melbevel.instarabbi.data.ThemeUtil;
import com.melbevel.instarabbi.data.model.Answer;
import com.melbevel.instarabbi.data.model.Question;
import com.melbevel.instarabbi.data.types.QuestionStatus;
import com.melbevel.instarabbi.data.types.QuestionType;
import com.melbevel.instarabbi.main.ImagesRecyclerViewAdapter;
import com.melbevel.instarabbi.main.SpacesItemDecoration;
import com.melbevel.instarabbi.main.answer_list.AnswerCellInfo.Type;

import java.util.List;

import org.joda.time.DateTime;

public class AnswersRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TextDoubleCell.CellListener {

    /**
     * Receives every user action from the holders; the adapter only forwards, passing a position,
     * the bound AnswerCellInfo, the QuestionCell itself, an image name or nothing.
     */
    public interface AdapterListener {
        void onAnswerCellButtonClicked(AnswerCellInfo info);
        void onAskAndQuoteButtonClicked();
        void onCellClicked(int position);
        void onQuotedQuestionClicked();
        void userClickedSaveButton(QuestionCell questionCell);
        void userWantsToEditQuestionCategory();
        void userWantsToViewImage(String imgName);
    }

    /**
     * Holder for an Answer row: poster name, date, answer text and a horizontal strip of image
     * attachments, whose taps it relays to the adapter listener.
     */
    public class AnswerCell extends RecyclerView.ViewHolder implements ImagesRecyclerViewAdapter.AdapterListener {
        final View rootView;
        final TextView posterNameTV;
        final TextView dateTV;
        final TextView theDetailTV;
        final RecyclerView imageRecyclerView;
        final ImagesRecyclerViewAdapter imagesRecyclerViewAdapter;
        final AnswersRecyclerViewAdapter mAdapter;

        AnswerCell(View view, AnswersRecyclerViewAdapter adapter, Context context) {
            super(view);
            rootView = view;
            posterNameTV = view.findViewById(R.id.posterNameTV);
            dateTV = view.findViewById(R.id.dateTV);
            theDetailTV = view.findViewById(R.id.theDetailTV);
            mAdapter = adapter;

            // The position is read at click time with getBindingAdapterPosition rather than
            // captured here, because a recycled holder is bound to different positions over its
            // life.
            rootView.setOnClickListener(v -> mListener.onCellClicked(getBindingAdapterPosition()));

            imageRecyclerView = view.findViewById(R.id.imageRecyclerView);
            imageRecyclerView.addItemDecoration(new SpacesItemDecoration(kImageAttachmentCellSpacingPx));
            imageRecyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
            imageRecyclerView.setLayoutManager(layoutManager);
            // The strip height is pinned to one attachment row; the adapter constructor calls
            // calculateImageAttachmentOneRowHeight before any holder can be built.
            ViewGroup.LayoutParams params = imageRecyclerView.getLayoutParams();
            params.height = kImageAttachmentOneRowHeightPx;
            imageRecyclerView.setLayoutParams(params);
            imagesRecyclerViewAdapter = new ImagesRecyclerViewAdapter(this, kImageAttachmentCellDimensionPx);
            imageRecyclerView.setAdapter(imagesRecyclerViewAdapter);
        }

        @Override
        public void userWantsToViewImage(String imgName) {
            mListener.userWantsToViewImage(imgName);
        }

        /**
         * The text shown is info.answerWithoutDisclaimer, not a field of the answer itself, so the
         * caller must fill it for every Answer row.
         */
        void customizeWithInfo(AnswerCellInfo info) {
            Answer answer = info.answer;

            posterNameTV.setText(answer.poster.name);
            DateTime date = answer.getCreatedAt();

            mThemeUtil.updateDateTV(date, dateTV);

            // Rich-text answers are rendered as HTML, and newlines become <br> first. CRLF is
            // replaced before lone LF, so "a\r\nb" becomes "a<br>b"; in the other order it would
            // become "a\r<br>b".
            if(Util.isTrue(answer.is_rtf, false)) {
                String text = info.answerWithoutDisclaimer.replace("\r\n", "<br>").replace("\n", "<br>");
                theDetailTV.setText(fromHtml(text));
            }
            else {
                theDetailTV.setText(info.answerWithoutDisclaimer);
            }

            List<String> imgNames = answer.getImgNamesArray();
            // setData runs even for an empty list, so a recycled holder drops the previous
            // answer's images.
            imagesRecyclerViewAdapter.setData(imgNames);

            // An empty list hides the strip, so a row without attachments takes no height for it.
            if(imgNames.size() > 0) {
                imageRecyclerView.setVisibility(View.VISIBLE);
            }
            else {
                imageRecyclerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holder for the logo row; whether it shows is decided per item in onBindViewHolder.
     */
    public class LogoCell extends RecyclerView.ViewHolder {
        final View containerView;
        final AnswersRecyclerViewAdapter mAdapter;

        LogoCell(View view, AnswersRecyclerViewAdapter adapter) {
            super(view);
            containerView = view;
            mAdapter = adapter;

            containerView.setOnClickListener(v -> mListener.onCellClicked(getBindingAdapterPosition()));
        }
    }

    /**
     * Holder for a single-button row.
     */
    public class ButtonCell extends RecyclerView.ViewHolder {
        final Button button;
        final AnswersRecyclerViewAdapter mAdapter;
        /**
         * Replaced on every bind, so the click listener set once in the constructor always reports
         * the row currently shown.
         */
        AnswerCellInfo cellInfo;

        ButtonCell(View view, AnswersRecyclerViewAdapter adapter) {
            super(view);
            button = view.findViewById(R.id.button);
            mAdapter = adapter;

            button.setOnClickListener(v -> {
                mListener.onAnswerCellButtonClicked(cellInfo);
            });

            view.setOnClickListener(v -> mListener.onCellClicked(getBindingAdapterPosition()));
        }
    }

    /**
     * Holder for both Question and Notification rows. The two layouts differ, so many views are
     * looked up and null-checked, and the quoted-question section is optional. saved, totalSaved
     * and questionStatus keep the bound question's state for the listener that receives this
     * holder.
     */
    public class QuestionCell extends RecyclerView.ViewHolder implements ImagesRecyclerViewAdapter.AdapterListener {
        boolean saved;
        Integer totalSaved;
        QuestionStatus questionStatus;

        final View rootView;
        final TextView visibilityTV;
        final View titleDotView2;
        final TextView posterNameTV;
        final TextView dateTV;
        final TextView theTitleTV;
        final TextView theDetailTV;
        final RecyclerView imageRecyclerView;
        final ImagesRecyclerViewAdapter imagesRecyclerViewAdapter;
        final TextView followTV;
        final ImageView loveIV;
        final LinearLayout saveButton;
        final TextView totalSavedTV;
        final TextView typeIndicatorTV;
        final AnswersRecyclerViewAdapter mAdapter;
        final TextView categoryNamesTV;
        // quoted question
        final LinearLayout qqContentView;
        final View qqTitleDotView2;
        final TextView qqVisibilityTV;
        final TextView qqPosterNameTV;
        final TextView qqDateTV;
        final TextView qqTheTitleTV;
        final TextView qqTheDetailTV;
        final RecyclerView qqImageRecyclerView;
        final ImagesRecyclerViewAdapter qqImagesRecyclerViewAdapter;

        QuestionCell(View view, AnswersRecyclerViewAdapter adapter, Context context, boolean showCategory, boolean showAskAndQuoteButton) {
            super(view);

            rootView = view;
            visibilityTV = view.findViewById(R.id.visibilityTV);
            titleDotView2 = view.findViewById(R.id.titleDotView2);
            posterNameTV = view.findViewById(R.id.posterNameTV);
            dateTV = view.findViewById(R.id.dateTV);
            theTitleTV = view.findViewById(R.id.theTitleTV);
            theDetailTV = view.findViewById(R.id.theDetailTV);
            followTV = view.findViewById(R.id.followTV);
            typeIndicatorTV = view.findViewById(R.id.typeIndicatorTV);
            loveIV = view.findViewById(R.id.loveIV);
            saveButton = view.findViewById(R.id.saveButton);
            totalSavedTV = view.findViewById(R.id.totalSavedTV);
            // A layout may lack the save button, so its click is wired only when the view exists.
            if(saveButton != null) {
                saveButton.setOnClickListener(v -> {
                    saveButtonClicked();
                });
            }

            LinearLayout categoryContainer = view.findViewById(R.id.categoryContainer);
            // categoryNamesTV ends up null when category display is off, when the container is
            // missing or when the view itself is missing. customizeWithInfo checks for null before
            // writing to it.
            if(showCategory && categoryContainer != null) {
                categoryNamesTV = view.findViewById(R.id.categoryNamesTV);

                if(categoryNamesTV != null) {
                    categoryNamesTV.setOnClickListener(v -> editCategoryButtonClicked());
                }
            }
            else {
                categoryNamesTV = null;
                if(categoryContainer != null) {
                    categoryContainer.setVisibility(View.GONE);
                }
            }

            imageRecyclerView = view.findViewById(R.id.imageRecyclerView);
            imageRecyclerView.addItemDecoration(new SpacesItemDecoration(kImageAttachmentCellSpacingPx));
            imageRecyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
            imageRecyclerView.setLayoutManager(layoutManager);
            ViewGroup.LayoutParams params = imageRecyclerView.getLayoutParams();
            params.height = kImageAttachmentOneRowHeightPx;
            imageRecyclerView.setLayoutParams(params);
            imagesRecyclerViewAdapter = new ImagesRecyclerViewAdapter(this, kImageAttachmentCellDimensionPx);
            imageRecyclerView.setAdapter(imagesRecyclerViewAdapter);

            mAdapter = adapter;
            rootView.setOnClickListener(v -> mListener.onCellClicked(getBindingAdapterPosition()));

            // Quoted question
            qqContentView = view.findViewById(R.id.qqContentView);
            qqVisibilityTV = view.findViewById(R.id.qqVisibilityTV);
            qqTitleDotView2 = view.findViewById(R.id.qqTitleDotView2);
            qqPosterNameTV = view.findViewById(R.id.qqPosterNameTV);
            qqDateTV = view.findViewById(R.id.qqDateTV);
            qqTheTitleTV = view.findViewById(R.id.qqTheTitleTV);
            qqTheDetailTV = view.findViewById(R.id.qqTheDetailTV);
            qqImageRecyclerView = view.findViewById(R.id.qqImageRecyclerView);
            // The quoted-question strip is set up like the main one; its adapter stays null when
            // the layout has no such strip.
            if(qqImageRecyclerView != null) {
                qqImageRecyclerView.addItemDecoration(new SpacesItemDecoration(kImageAttachmentCellSpacingPx));
                qqImageRecyclerView.setHasFixedSize(true);
                LinearLayoutManager qqLayoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
                qqImageRecyclerView.setLayoutManager(qqLayoutManager);
                ViewGroup.LayoutParams qqParams = qqImageRecyclerView.getLayoutParams();
                qqParams.height = kImageAttachmentOneRowHeightPx;
                qqImageRecyclerView.setLayoutParams(qqParams);
                qqImagesRecyclerViewAdapter = new ImagesRecyclerViewAdapter(this, kImageAttachmentCellDimensionPx);
                qqImageRecyclerView.setAdapter(qqImagesRecyclerViewAdapter);
            }
            else {
                qqImagesRecyclerViewAdapter = null;
            }

            // When the feature is off the button is hidden rather than left without a listener;
            // Notification rows always pass false here.
            ImageButton askButton = view.findViewById(R.id.askTV);

            if(askButton != null) {
                if (showAskAndQuoteButton) {
                    askButton.setOnClickListener(v -> mListener.onAskAndQuoteButtonClicked());
                } else {
                    askButton.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Hands over this holder, whose saved and totalSaved fields hold the state from the last
         * bind.
         */
        void saveButtonClicked() {
            mListener.userClickedSaveButton(this);
        }

        void editCategoryButtonClicked() {
            mListener.userWantsToEditQuestionCategory();
        }

        void customizeWithInfo(AnswerCellInfo info) {
            Question question = info.question;

            // Set before the notification early return, so it reflects the bound question for both
            // row kinds.
            questionStatus = question.getStatus();

            theTitleTV.setText(question.title);
            // The detail gets the same newline-to-<br> conversion as answers; the title is always
            // set as plain text.
            if(!Util.isTrue(question.is_rtf, false)) {
                theDetailTV.setText(question.detail);
            }
            else {
                String theDetailText = question.detail.replace("\r\n", "<br>").replace("\n", "<br>");
                theDetailTV.setText(fromHtml(theDetailText));
            }

            // The poster name and date views are optional in the layouts, hence the null checks.
            if(posterNameTV != null) {
                posterNameTV.setText(question.poster.name);
            }

            if(dateTV != null) {
                DateTime date = question.getCreatedAt();
                mThemeUtil.updateDateTV(date, dateTV);
            }

            List<String> imgNames = question.getImgNamesArray();
            imagesRecyclerViewAdapter.setData(imgNames);
            if(imgNames.size() > 0) {
                imageRecyclerView.setVisibility(View.VISIBLE);
            }
            else {
                imageRecyclerView.setVisibility(View.GONE);
            }

            // Notification rows stop here, so the quoted block, privacy badge, category, type
            // indicator and save button are never touched for them.
            if(question.isItNotification()) {
                // nothing else to configure
                return;
            }

            Question quotedQuestion = info.quotedQuestion;

            // Clearing the quoted-image adapter stops a recycled holder from keeping the previous
            // row's quoted images.
            if(quotedQuestion == null) {
                qqImagesRecyclerViewAdapter.setData(null);
                qqContentView.setVisibility(View.GONE);
            }
            else {
                qqContentView.setVisibility(View.VISIBLE);
                // The click carries no data; the listener learns only that the quoted block was
                // tapped.
                qqContentView.setOnClickListener(v -> mListener.onQuotedQuestionClicked());
                qqTheTitleTV.setText(quotedQuestion.title);

                if(!Util.isTrue(quotedQuestion.is_rtf, false)) {
                    qqTheDetailTV.setText(quotedQuestion.detail);
                }
                else {
                    String theDetailText = quotedQuestion.detail.replace("\r\n", "<br>").replace("\n", "<br>");
                    qqTheDetailTV.setText(fromHtml(theDetailText));
                }

                if(qqPosterNameTV != null) {
                    qqPosterNameTV.setText(quotedQuestion.poster.name);
                }

                if(qqDateTV != null) {
                    DateTime date = quotedQuestion.getCreatedAt();
                    mThemeUtil.updateDateTV(date, qqDateTV);
                }

                // The label and its separator dot are shown or hidden together, and only private
                // questions show them.
                if (quotedQuestion.is_private) {
                    qqVisibilityTV.setVisibility(View.VISIBLE);
                    qqTitleDotView2.setVisibility(View.VISIBLE);
                } else {
                    qqVisibilityTV.setVisibility(View.GONE);
                    qqTitleDotView2.setVisibility(View.GONE);
                }

                List<String> quotedQuestionImgNames = quotedQuestion.getImgNamesArray();
                qqImagesRecyclerViewAdapter.setData(quotedQuestionImgNames);
                if(quotedQuestionImgNames.size() > 0) {
                    qqImageRecyclerView.setVisibility(View.VISIBLE);
                }
                else {
                    qqImageRecyclerView.setVisibility(View.GONE);
                }
            }

            // The same pairing as for the quoted question, applied to the main question's label
            // and dot.
            if(question.is_private) {
                visibilityTV.setVisibility(View.VISIBLE);
                titleDotView2.setVisibility(View.VISIBLE);
            } else {
                visibilityTV.setVisibility(View.GONE);
                titleDotView2.setVisibility(View.GONE);
            }

            if(categoryNamesTV != null) {
                categoryNamesTV.setText(info.categoryNamesText);
            }

            // Any type other than SEPHARDIC, including null, gets the ashkenazi text, color and
            // border.
            if(question.getType() == QuestionType.SEPHARDIC) {
                typeIndicatorTV.setBackground(sephardicDrawable);
                typeIndicatorTV.setTextColor(sephardicColor);
                typeIndicatorTV.setText(R.string.sephardic);
            }
            else {
                typeIndicatorTV.setText(R.string.ashkenazi);
                typeIndicatorTV.setTextColor(ashkenaziColor);
                typeIndicatorTV.setBackground(ashkenaziDrawable);
            }

            // The fields are stored before drawing, so they match what updateSaveButton shows.
            saved = Util.isTrue(question.saved, false);
            totalSaved = question.total_saved;

            updateSaveButton(saved, question.total_saved);
        }

        /**
         * Picks a selected or plain heart icon, border and text color from isSaved. The count
         * label shows only for a positive count, so null, 0 and negative counts hide it. For
         * example, true with 3 gives love_sel, love_border_sel and "3" in yellowColor.
         */
        void updateSaveButton(boolean isSaved, Integer savedCount) {
            int iconImageResId;
            int drawableResId;
            int textColor;

            if(isSaved) {
                // love_sel && love_border_sel
                iconImageResId = R.drawable.love_sel;
                drawableResId = R.drawable.love_border_sel;
                textColor = ContextCompat.getColor(mActivity, R.color.yellowColor);
            }
            else {
                // love && love_border
                iconImageResId = R.drawable.love;
                drawableResId = R.drawable.love_border;
                textColor = mThemeUtil.baseTextColorGray(true);
            }

            loveIV.setImageResource(iconImageResId);
            saveButton.setBackgroundResource(drawableResId);
            followTV.setTextColor(textColor);
            if(savedCount != null && savedCount > 0) {
                totalSavedTV.setVisibility(View.VISIBLE);
                totalSavedTV.setText(String.valueOf(savedCount));
                totalSavedTV.setTextColor(textColor);
            }
            else {
                // The text is cleared as well as hidden, so no old count stays in the view.
                totalSavedTV.setText("");
                totalSavedTV.setVisibility(View.GONE);
            }
        }

        @Override
        public void userWantsToViewImage(String imgName) {
            mListener.userWantsToViewImage(imgName);
        }
    }

    /**
     * Shared by all holders to format dates and pick the gray text color.
     */
    private ThemeUtil mThemeUtil;
    public DB mDb;

    private final List<AnswerCellInfo> mData;
    private final AdapterListener mListener;
    private final Activity mActivity;
    private final boolean mShowCategory;
    private final boolean mShowAskAndQuoteButton;

    /**
     * Resolved once here and reused by every QuestionCell bind instead of being loaded per row.
     */
    private final Drawable ashkenaziDrawable;
    private final Drawable sephardicDrawable;
    private final int ashkenaziColor;
    private final int sephardicColor;

    AnswersRecyclerViewAdapter(ThemeUtil themeUtil, DB db, List<AnswerCellInfo> data, AdapterListener listener, Activity activity, boolean showCategory, boolean showAskAndQuote) {

        mData = data;
        mDb = db;
        mListener = listener;
        mActivity = activity;
        mShowCategory = showCategory;
        mShowAskAndQuoteButton = showAskAndQuote;

        // Runs before any holder exists, because holders read kImageAttachmentOneRowHeightPx when
        // they size their image strips.
        calculateImageAttachmentOneRowHeight(activity);

        mThemeUtil = themeUtil;

        ashkenaziDrawable = ContextCompat.getDrawable(activity, R.drawable.ashkenazi_border);
        sephardicDrawable = ContextCompat.getDrawable(activity, R.drawable.sephardic_border);
        ashkenaziColor = ContextCompat.getColor(activity, R.color.ashkenaziColor);
        sephardicColor = ContextCompat.getColor(activity, R.color.sephardicColor);
    }

    /**
     * The Notification type gets the question holder with category and ask-and-quote disabled.
     * NetworkError gets a text cell for its message; every unmatched view type gets a logo cell.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolderResult;

        // Branches on the code from getItemViewType, so each branch must match a Type value; Logo
        // (6) has no branch of its own and reaches the final else.
        if(viewType == Type.Question.value) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_answer_question, parent, false);
            viewHolderResult = new QuestionCell(view, this, mActivity, mShowCategory, mShowAskAndQuoteButton);
        }
        else if(viewType == Type.Notification.value) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_answer_question_notification, parent, false);
            // Notification rows reuse QuestionCell with their own layout, whatever the adapter's
            // flags say.
            viewHolderResult = new QuestionCell(view, this, mActivity, false, false);
        }
        else if(viewType == Type.Answer.value) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_answer_answer, parent, false);
            viewHolderResult = new AnswerCell(view, this, mActivity);
        }
        else if(viewType == Type.Loading.value) {
            // SpinnerCell builds its own view, and Loading rows are never bound in
            // onBindViewHolder.
            viewHolderResult = SpinnerCell.newInstance(parent);
        }
        else if(viewType == Type.ButtonSingle.value) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_answer_button, parent, false);
            viewHolderResult = new ButtonCell(view, this);
        }
        else if(viewType == Type.Text.value || viewType == Type.NetworkError.value) {
            // TextDoubleCell gets this adapter as its CellListener, so its taps arrive at
            // onTextDoubleCellClicked.
            viewHolderResult = TextDoubleCell.newInstance(parent, this);
        }
        else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_logo, parent, false);
            viewHolderResult = new LogoCell(view, this);
        }

        return viewHolderResult;
    }

    /**
     * The casts rely on getItemViewType returning item.type.value, so the holder always matches
     * the item type.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final AnswerCellInfo item = mData.get(position);

        // Loading rows match no branch and need no binding.
        if (item.type == Type.Question) {
            QuestionCell cell = (QuestionCell) holder;
            cell.customizeWithInfo(item);
        }
        else if (item.type == Type.Notification) {
            QuestionCell cell = (QuestionCell) holder;
            cell.customizeWithInfo(item);
        }
        else if (item.type == Type.Answer) {
            AnswerCell cell = (AnswerCell) holder;
            cell.customizeWithInfo(item);
        }
        else if (item.type == Type.ButtonSingle) {
            ButtonCell cell = (ButtonCell) holder;
            cell.cellInfo = item;
            cell.button.setText(item.text0);
        }
        else if (item.type == Type.Text || item.type == Type.NetworkError) {
            TextDoubleCell cell = (TextDoubleCell) holder;
            cell.setText0(item.text0);
            cell.setText1(item.text1);
        }
        else if (item.type == Type.Logo) {
            LogoCell cell = (LogoCell) holder;
            // A Logo row with shouldShowLogo false hides its whole container, not just the image.
            if (item.shouldShowLogo) {
                cell.containerView.setVisibility(View.VISIBLE);
            }
            else {
                cell.containerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returning the row's own code means a position whose row changes type gets a new matching
     * holder, which keeps the casts in onBindViewHolder valid.
     */
    @Override
    public int getItemViewType(int position) {
        AnswerCellInfo item = mData.get(position);
        return item.type.value;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Text and NetworkError rows report taps here with the position TextDoubleCell supplies, and
     * it is forwarded unchanged.
     */
    @Override
    public void onTextDoubleCellClicked(int position) {
        mListener.onCellClicked(position);
    }
}
