/*
 * Fills a RecyclerView for one question thread from a list of RespondCellInfo rows. Each row's
 * Type value picks one of five view holders, and that holder fills its layout from the row. User
 * actions go to the AdapterListener given by the host: viewing an image, adding or deleting an
 * attachment, and editing the reply text. Thumbnail strip sizes are computed once from the
 * screen's shorter side and kept in static fields shared by every instance. The constructor
 * computes them before any holder is built, because the holders read them in their own
 * constructors.
 */
package com.melbevel.instarabbi.main.answer_list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.Config;
import com.melbevel.instarabbi.data.DB;
import com.melbevel.instarabbi.data.ThemeUtil;
import com.melbevel.instarabbi.data.model.Answer;
import com.melbevel.instarabbi.data.model.Question;
import com.melbevel.instarabbi.data.types.QuestionStatus;
import com.melbevel.instarabbi.data.types.QuestionType;
import com.melbevel.instarabbi.main.ImagesRecyclerViewAdapter;
import com.melbevel.instarabbi.main.SpacesItemDecoration;
import com.melbevel.instarabbi.main.question_list.EmptySpacingCell;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;

public class RespondRecyclerViewAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ThemeUtil mThemeUtil;
    /**
     * These three sizes stay 0 until calculateImageAttachmentOneRowHeight first runs. After that
     * they hold pixel values for the rest of the process.
     */
    private static int kImageAttachmentOneRowHeightPx;
    private static  int kImageAttachmentCellSpacingPx;
    private static int kImageAttachmentCellDimensionPx;
    /**
     * The adapter keeps the caller's list itself. Rows changed there show up only once
     * RecyclerView rebinds them, for example after a notify call.
     */
    private final List<RespondCellInfo> mData;
    private final RespondRecyclerViewAdapter.AdapterListener mListener;
    public DB mDb;
    /**
     * The tradition indicator styles are loaded once here, so QuestionCell binds don't look up
     * resources each time.
     */
    private final Drawable ashkenaziDrawable;
    private final Drawable sephardicDrawable;
    private final int ashkenaziColor;
    private final int sephardicColor;
    private final Activity mActivity;

    RespondRecyclerViewAdapter(ThemeUtil themeUtil, DB db, List<RespondCellInfo> data,
                                      RespondRecyclerViewAdapter.AdapterListener listener,
                                      Activity activity) {
        mData = data;
        mDb = db;
        mListener = listener;
        mThemeUtil = themeUtil;
        mActivity = activity;
        // This must follow the assignment of mActivity, which the size calculation reads. It must
        // also come before any holder exists.
        calculateImageAttachmentOneRowHeight();
        this.ashkenaziDrawable = ContextCompat.getDrawable(activity, R.drawable.ashkenazi_border);
        this.sephardicDrawable = ContextCompat.getDrawable(activity, R.drawable.sephardic_border);
        this.ashkenaziColor = ContextCompat.getColor(activity, R.color.ashkenaziColor);
        this.sephardicColor = ContextCompat.getColor(activity, R.color.sephardicColor);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == RespondCellInfo.Type.Question.value) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_answer_question, parent, false);
            vh = new QuestionCell(view, this, mActivity);
        } else if (viewType == RespondCellInfo.Type.Answer.value) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_answer_answer, parent, false);
            vh = new AnswerCell(view, this, mActivity);
        } else if (viewType == RespondCellInfo.Type.Respond.value) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_respond, parent, false);
            vh = new RespondCell(view, this);
        } else if (viewType == RespondCellInfo.Type.AttachmentRow.value) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_respond_attachment, parent, false);
            vh = new AttachmentCell(view, this, mActivity);
        } else {
            vh = EmptySpacingCell.newInstance(parent);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int linearPosition) {
        // Each cast relies on getItemViewType having built the matching holder for this position.
        // EmptySpacing rows need no binding.
        RespondCellInfo info = mData.get(linearPosition);
        if ( info.type == RespondCellInfo.Type.Question) {
            ((RespondRecyclerViewAdapter.QuestionCell)holder).customizeWithInfo(info);
        } else if ( info.type == RespondCellInfo.Type.Answer) {
            ((RespondRecyclerViewAdapter.AnswerCell)holder).customizeWithInfo(info);
        } else if ( info.type == RespondCellInfo.Type.Respond) {
            ((RespondRecyclerViewAdapter.RespondCell)holder).customizeWithInfo(info);
        } else if ( info.type == RespondCellInfo.Type.AttachmentRow) {
            ((RespondRecyclerViewAdapter.AttachmentCell)holder).customizeWithInfo(info, linearPosition);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mData.get(position).type.value;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Shows the question at the top of the thread: poster, date, title, detail, image strip,
     * privacy marker and tradition indicator.
     */
    public class QuestionCell extends RecyclerView.ViewHolder implements ImagesRecyclerViewAdapter.AdapterListener {
        final RespondRecyclerViewAdapter mAdapter;
        public final View rootView;
        final TextView visibilityTV;
        final View titleDotView2;
        final TextView posterNameTV;
        final TextView dateTV;
        final TextView theTitleTV;
        final TextView theDetailTV;
        QuestionStatus questionStatus;
        final TextView typeIndicatorTV;
        final RecyclerView imageRecyclerView;
        final ImagesRecyclerViewAdapter imagesRecyclerViewAdapter;

        QuestionCell(View view, RespondRecyclerViewAdapter adapter, Context context) {
            super(view);
            rootView = view;
            visibilityTV = view.findViewById(R.id.visibilityTV);
            titleDotView2 = view.findViewById(R.id.titleDotView2);
            posterNameTV = view.findViewById(R.id.posterNameTV);
            dateTV = view.findViewById(R.id.dateTV);
            theTitleTV = view.findViewById(R.id.theTitleTV);
            theDetailTV = view.findViewById(R.id.theDetailTV);

            // This screen hides the save button and categories that the shared question layout
            // contains.
            LinearLayout saveButton = view.findViewById(R.id.saveButton);
            saveButton.setVisibility(View.GONE);

            typeIndicatorTV = view.findViewById(R.id.typeIndicatorTV);

            LinearLayout categoryLL = view.findViewById(R.id.categoryContainer);
            categoryLL.setVisibility(View.GONE);

            imageRecyclerView = view.findViewById(R.id.imageRecyclerView);
            // Thumbnails scroll horizontally in a strip fixed to one row height. Because the
            // strip's size never depends on its content, setHasFixedSize is allowed.
            imageRecyclerView.addItemDecoration(new SpacesItemDecoration(kImageAttachmentCellSpacingPx));
            imageRecyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            imageRecyclerView.setLayoutManager(layoutManager);

            ViewGroup.LayoutParams params = imageRecyclerView.getLayoutParams();
            params.height = kImageAttachmentOneRowHeightPx;
            imageRecyclerView.setLayoutParams(params);

            imagesRecyclerViewAdapter = new ImagesRecyclerViewAdapter(this, kImageAttachmentCellDimensionPx);
            imageRecyclerView.setAdapter(imagesRecyclerViewAdapter);

            mAdapter = adapter;
        }

        void customizeWithInfo(RespondCellInfo info) {
            Question question = info.question;
            questionStatus = question.getStatus();
            posterNameTV.setText(question.poster.name);

            theTitleTV.setText(question.title);

            // Rich-text details are rendered as HTML, so newlines are first turned into br tags.
            // "\r\n" is replaced first, so "a\r\nb\nc" becomes "a<br>b<br>c" rather than keeping a
            // stray carriage return.
            if (Util.isTrue(question.is_rtf, false)) {
                String modifiedStr = question.detail.replace("\r\n", "<br>").replace("\n", "<br>");
                theDetailTV.setText(Util.fromHtml(modifiedStr));
            } else {
                theDetailTV.setText(question.detail);
            }

            // date
            DateTime date = question.getCreatedAt();
            mThemeUtil.updateDateTV(date, dateTV);

            // images
            List<String> imageArray = question.getImgNamesArray();
            imagesRecyclerViewAdapter.setData(imageArray);
            // Hiding the strip when there are no images removes its fixed-height gap.
            if (imageArray.size() > 0) {
                imageRecyclerView.setVisibility(View.VISIBLE);
            } else {
                imageRecyclerView.setVisibility(View.GONE);
            }

            // Notification questions stop here, so the privacy and tradition indicator updates
            // below are skipped for them.
            if (question.isItNotification()) {
                return;
            }

            // The private label and its separator dot are shown or hidden together.
            if (question.is_private) {
                visibilityTV.setVisibility(View.VISIBLE);
                titleDotView2.setVisibility(View.VISIBLE);
            } else {
                visibilityTV.setVisibility(View.GONE);
                titleDotView2.setVisibility(View.GONE);
            }

            // Any type other than SEPHARDIC gets the ashkenazi style. Both branches set text,
            // color and background, so a recycled view never keeps the previous question's look.
            if (question.getType() == QuestionType.SEPHARDIC) {
                typeIndicatorTV.setBackground(sephardicDrawable);
                typeIndicatorTV.setTextColor(sephardicColor);

                typeIndicatorTV.setText(R.string.sephardic);
            } else {
                typeIndicatorTV.setText(R.string.ashkenazi);
                typeIndicatorTV.setTextColor(ashkenaziColor);
                typeIndicatorTV.setBackground(ashkenaziDrawable);
            }
        }

        @Override
        public void userWantsToViewImage(String filename) {
            // Question images are server file names, so remote is true.
            mAdapter.mListener.userWantsToViewImage(filename, true);
        }
    }

    /**
     * Shows one answer: poster, date, detail text and a strip of its image thumbnails, sized like
     * the question's strip.
     */
    public class AnswerCell extends RecyclerView.ViewHolder implements ImagesRecyclerViewAdapter.AdapterListener  {
        final RespondRecyclerViewAdapter mAdapter;
        public final View rootView;
        final TextView posterNameTV;
        final TextView dateTV;
        final TextView theDetailTV;
        final RecyclerView imageRecyclerView;
        final ImagesRecyclerViewAdapter imagesRecyclerViewAdapter;

        AnswerCell(View view, RespondRecyclerViewAdapter adapter, Context context) {
            super(view);
            rootView = view;
            posterNameTV = view.findViewById(R.id.posterNameTV);
            dateTV = view.findViewById(R.id.dateTV);
            theDetailTV = view.findViewById(R.id.theDetailTV);

            mAdapter = adapter;

            imageRecyclerView = view.findViewById(R.id.imageRecyclerView);
            imageRecyclerView.addItemDecoration(new SpacesItemDecoration(kImageAttachmentCellSpacingPx));
            imageRecyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            imageRecyclerView.setLayoutManager(layoutManager);

            ViewGroup.LayoutParams params = imageRecyclerView.getLayoutParams();
            params.height = kImageAttachmentOneRowHeightPx;
            imageRecyclerView.setLayoutParams(params);

            imagesRecyclerViewAdapter = new ImagesRecyclerViewAdapter(this, kImageAttachmentCellDimensionPx);
            imageRecyclerView.setAdapter(imagesRecyclerViewAdapter);
        }

        @Override
        public void userWantsToViewImage(String filename) {
            mAdapter.mListener.userWantsToViewImage(filename, true);
        }

        void customizeWithInfo(RespondCellInfo info) {
            Answer answer = info.answer;
            posterNameTV.setText(answer.poster.name);
            DateTime date = answer.getCreatedAt();
            mThemeUtil.updateDateTV(date, dateTV);

            if ( Util.isTrue(answer.is_rtf, false )) {
                // This uses the same newline-to-br conversion as the question detail, applied to
                // the stored answerWithoutDisclaimer text.
                String modifiedStr = info.answerWithoutDisclaimer.replace("\r\n", "<br>").replace("\n", "<br>");
                theDetailTV.setText(Util.fromHtml(modifiedStr));
            } else {
                theDetailTV.setText(info.answerWithoutDisclaimer);
            }

            List<String> imageArray = answer.getImgNamesArray();
            imagesRecyclerViewAdapter.setData(imageArray);
            if (imageArray.size() > 0) {
                imageRecyclerView.setVisibility(View.VISIBLE);
            } else {
                imageRecyclerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The reply input row: a text box and an add-image button, both reporting straight to the
     * listener.
     */
    public class RespondCell extends RecyclerView.ViewHolder {
        final RespondRecyclerViewAdapter mAdapter;
        final EditText detailET;
        final ImageButton addImageBtn;

        RespondCell(View view, RespondRecyclerViewAdapter adapter) {
            super(view);
            mAdapter = adapter;

            detailET = view.findViewById(R.id.detailET);
            addImageBtn = view.findViewById(R.id.addImageBtn);

            // mListener is the enclosing adapter's field, reachable because this holder is an
            // inner class.
            addImageBtn.setOnClickListener(v -> {
                mListener.userClicksAddImage();
            });

            detailET.addTextChangedListener( new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // After every edit the listener receives the whole text, trimmed, so
                    // whitespace-only input arrives as an empty string.
                    String text = detailET.getText().toString().trim();
                    mListener.detailETChanged(text);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
        }

        void customizeWithInfo(RespondCellInfo info) {
            // Setting the text here also fires the watcher above, so each bind reports
            // responseText, trimmed, back to the listener.
            detailET.setText(info.responseText);
            addImageBtn.setEnabled(info.canAddAttachment);
            if (info.isAsker) {
                detailET.setHint("Your detailed response");
            } else {
                detailET.setHint("Your detailed answer");
            }
        }
    }

    public class AttachmentCell extends RecyclerView.ViewHolder {
        public View rootView;
        final RespondRecyclerViewAdapter mAdapter;
        /**
         * This is the adapter position from the last bind, and it is what a delete tap reports.
         */
        int mLinearizeDataIndex;
        public RespondCellInfo info;
        ImageView mImageView;
        TextView mSizeTV;
        ImageButton mDeleteButton;
        Context mContext;

        AttachmentCell(View view, RespondRecyclerViewAdapter adapter, Context context) {
            super(view);
            mAdapter = adapter;
            mContext = context;
            rootView = view;

            mImageView = view.findViewById(R.id.theImageView);
            mSizeTV = view.findViewById(R.id.sizeKb);
            mDeleteButton = view.findViewById(R.id.deleteImgButton);
            mDeleteButton.setOnClickListener(v -> mAdapter.mListener.userWantsToDeleteAttachment(AttachmentCell.this, mLinearizeDataIndex));

            // A tap opens the local original image with remote set to false. Rows without an
            // attachment ignore the tap.
            rootView.setOnClickListener(v -> {
                if (info.attachmentInfo == null) {
                    return;
                }
                mAdapter.mListener.userWantsToViewImage(info.attachmentInfo.originalImagePath, false);
            });
        }

        void customizeWithInfo(RespondCellInfo info, int linearizedDataIndex) {
            // The row and index are stored before the early return, so the click handlers always
            // refer to the current row.
            this.info = info;
            this.mLinearizeDataIndex = linearizedDataIndex;

            if (info.attachmentInfo == null) {
                return;
            }

            // The preview source is chosen in order: in-memory bitmap, local thumbnail file, local
            // original file, then the remote name loaded from the server root. If none is set, the
            // image is cleared so a recycled view shows nothing stale.
            if (info.attachmentInfo.thumbBitmap != null) {
                mImageView.setImageBitmap(info.attachmentInfo.thumbBitmap);
            } else if (info.attachmentInfo.thumbImagePath != null ) {
                Uri uri = Uri.fromFile(new File(info.attachmentInfo.thumbImagePath));
                mImageView.setImageURI(uri);
            } else if (info.attachmentInfo.originalImagePath != null) {
                Uri uri = Uri.fromFile(new File(info.attachmentInfo.originalImagePath));
                mImageView.setImageURI(uri);
            } else if (info.attachmentInfo.remoteImgName != null) {
                ImageLoader.getInstance().displayImage(Config.serverImageRootPath + info.attachmentInfo.remoteImgName, mImageView);
            } else {
                mImageView.setImageDrawable(null);
            }

            // A negative size hides the label, while 0 is still shown. For example, 120 is
            // formatted through the sizeKB string resource.
            if (info.attachmentInfo.sizeKb >= 0) {
                String sizeString = String.format(rootView.getResources().getString(R.string.sizeKB), info.attachmentInfo.sizeKb );
                mSizeTV.setText(sizeString);
            } else {
                mSizeTV.setText("");
            }

            // INVISIBLE rather than GONE keeps the button's space, so the row layout doesn't
            // shift.
            if (info.attachmentInfo.canDeleteAttachment) {
                mDeleteButton.setVisibility(View.VISIBLE);
            } else {
                mDeleteButton.setVisibility(View.INVISIBLE);
            }

            // Every bind clears the highlight, so a recycled highlighted view doesn't carry it to
            // another row.
            setHighlight(false);
        }

        void setHighlight(Boolean highlight) {
            // When the context is not a BaseActivity, the background is left unchanged.
            if (mContext instanceof BaseActivity) {
                ThemeUtil themeUtil = ((BaseActivity) mContext).mThemeUtil;
                if (highlight) {
                    rootView.setBackgroundColor(themeUtil.colorControlHighlight());
                } else {
                    rootView.setBackgroundColor(themeUtil.baseBackgroundColor(true));
                }
            }
        }
    }

    /**
     * Callbacks the host implements. In userWantsToViewImage, remote is true for server image
     * names and false for a local file path.
     */
    public interface AdapterListener {
        void userWantsToDeleteAttachment(RespondRecyclerViewAdapter.AttachmentCell cell, int dataIndex);
        void userWantsToViewImage(String imageName, boolean remote);
        void userClicksAddImage();
        void detailETChanged(String text);
    }

    /**
     * Takes the screen's shorter side in dp, so rotation doesn't change the result. Row height is
     * 35% of that side, spacing is 4dp scaled by side/400, and both are then converted to pixels.
     * For a 360dp side: 360 * 0.35 = 126dp row, and 0.9 * 4 = 3.6, rounded to 4dp spacing. Cells
     * are square, with their dimension equal to the row height.
     */
    private void calculateImageAttachmentOneRowHeight() {
        // A nonzero height means an earlier instance already filled the static sizes.
        if (kImageAttachmentOneRowHeightPx != 0) {
            return;
        }

        Point pt = Util.getRealScreenSizeDp(mActivity);
        Integer screenWidthDp = pt.x;
        Integer screenHeightDp = pt.y;

        Integer shortSize = Math.min(screenWidthDp, screenHeightDp);
        double bestSize = shortSize * 0.35;
        kImageAttachmentOneRowHeightPx = (int)Math.round(bestSize);
        double coef = shortSize / 400.0;
        kImageAttachmentCellSpacingPx = (int)Math.round(coef * 4);

        kImageAttachmentOneRowHeightPx = (int)Util.convertDpToPixel(kImageAttachmentOneRowHeightPx, mActivity);
        kImageAttachmentCellSpacingPx = (int)Util.convertDpToPixel(kImageAttachmentCellSpacingPx, mActivity);

        kImageAttachmentCellDimensionPx = kImageAttachmentOneRowHeightPx;
    }
}
