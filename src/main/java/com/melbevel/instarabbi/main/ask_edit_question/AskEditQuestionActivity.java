/*
 * Runs the screen for writing a new question or editing an existing one: title and detail text, a
 * public or private choice, up to five image attachments and an optional quoted question. onCreate
 * wires the views, loads the edited or quoted question and any saved draft, rebuilds image rows
 * and then fixes the visibility choice. Adding an image goes through a delayed storage permission
 * check, a bottom sheet choice, an optional camera permission check, an external picker,
 * onActivityResult and onImagesChosen, which adds a row under the text fields. The done button
 * either creates or edits the question through mWebAPI and then finishes. Draft text and privacy
 * for new questions are stored in mDb.miscShared on pause and back.
 */
package com.melbevel.instarabbi.main.ask_edit_question;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.CustomImagePicker;
import com.melbevel.instarabbi.FileUtils;
import com.melbevel.instarabbi.GeneralBottomSheetDialogFragment;
import com.melbevel.instarabbi.GeneralBottomSheetRowInfo;
import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.Config;
import com.melbevel.instarabbi.data.JSONCompletionHandler;
import com.melbevel.instarabbi.data.ThemeUtil;
import com.melbevel.instarabbi.data.model.Question;
import com.melbevel.instarabbi.data.model.QuestionResultCreate;
import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.data.types.QuestionType;
import com.melbevel.instarabbi.data.types.UserType;
import com.melbevel.instarabbi.main.AttachmentInfo;
import com.melbevel.instarabbi.main.ImagesRecyclerViewAdapter;
import com.melbevel.instarabbi.main.SpacesItemDecoration;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.core.ImagePickerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Activity that is also the listener for its image rows, the image picker results and the bottom
 * sheet row choice. Its fields hold the loaded questions, the current visibility and the list of
 * attachment rows that the submit, save-state and draft code all read.
 */
public class AskEditQuestionActivity extends BaseActivity implements ImageRowView.ImageRowListener, ImagePickerCallback, GeneralBottomSheetDialogFragment.DialogListener {
    /**
     * userData values put on the two bottom sheet rows and matched in
     * generalBottomSheetDialogFragment_selectAndDismissed.
     */
    private static final int REQUEST_BOTTOM_SHEET_CAMERA = 0;
    private static final int REQUEST_BOTTOM_SHEET_PHOTO = 1;
    /**
     * Permission request codes matched in onRequestPermissionsResult. They share the numbers 0 and
     * 1 with the bottom sheet values, but the two pairs are used in different callbacks.
     */
    private static final int REQUEST_PERM_ADD_IMAGE_CAMERA = 0;
    private static final int REQUEST_PERM_ADD_IMAGE_WRITE_STORAGE = 1;
    private LinearLayout rootView;
    private LinearLayout contentLL;
    private TextView oSubjectTV;
    private Button oDoneButton;
    /**
     * Null for a new question. setupQuestion also sets it to null when the id is -1 or not found
     * in mDb, and saveDraft only writes drafts while it is null.
     */
    private Integer editedQuestionId;
    private Question editedQuestion;
    private Question quotedQuestion;
    private Button publicRB;
    private Button privateRB;
    private TextView visibilitySCInfoTV;
    /**
     * False when the question must stay private, that is when a question is quoted or the edited
     * question is already private; set only in updateCanChangeVisibility.
     */
    private boolean oCanEditVisibility = true;
    /**
     * Visibility sent to the server on submit or update; updateVisibilityUI mirrors it onto the
     * two selection buttons.
     */
    private boolean isPrivate = false;
    private EditText titleET;
    private EditText detailET;
    private LinearLayout qqContentView;
    private TextView qqVisibilityTV;
    private View qqTitleDotView2;
    private TextView qqPosterNameTV;
    private TextView qqDateTV;
    private TextView qqTheTitleTV;
    private TextView qqTheDetailTV;
    private RecyclerView qqImageRecyclerView;
    private ImagesRecyclerViewAdapter qqImagesRecyclerViewAdapter;
    /**
     * Server image names whose rows the user removed; sent with editQuestion and kept across
     * recreation in the saved state.
     */
    private ArrayList<String> shouldDeleteImageNames = new ArrayList<>();
    private ImagePickerImpl mImagePicker;
    /**
     * File path returned by the camera picker, kept so a recreated activity can reinitialize the
     * picker in onActivityResult; cleared once images arrive or the picker reports an error.
     */
    private String mImageCameraPickerPath;
    /**
     * Attachment rows in display order; their count decides the insert index of the next row and
     * the five-row limit on the add button.
     */
    private List<ImageRowView> imageRowViews = new ArrayList<>();
    /**
     * The image rows go into contentLL after its first three children, so row n is at child index
     * n + 3.
     */
    private static final int imageAttachmentStartRowIdx = 3;
    /**
     * False when editing a question whose poster is not the current user and the user is not a
     * super admin; hides row delete buttons and keeps the add button disabled.
     */
    private boolean canEditImageAttachments = true;
    private ImageButton addImageBtn;
    /**
     * Set in onRequestPermissionsResult after a grant and consumed once in onResume, which then
     * opens the camera picker or the add-image options.
     */
    private boolean presentImageCameraPickerOnResume = false;
    private boolean presentAddImageOptionsOnResume = false;
    /**
     * Turned off after a successful new submission so the onPause that follows finish does not
     * write the sent text back as a draft.
     */
    private boolean oShouldSaveDraft = true;
    /**
     * Server message from the can-ask check in onResume; when non-empty, submitQuestion shows it
     * and sends nothing.
     */
    private String mCantAskQuestionErrorMessage;
    /**
     * Guards doneButtonClicked against a second tap while a request is in flight; reset on failure
     * or when the activity is no longer visible, and left set on success because the activity
     * finishes.
     */
    private boolean mIsClickingDoneButton = false;
    /**
     * Makes the can-ask server check in onResume run once per activity instance.
     */
    private boolean mHasCheckCanAskQuestion = false;

    /**
     * The order of the calls matters: the row height must be computed before initOutlets sizes the
     * quoted image list, setupQuestion must load editedQuestion and canEditImageAttachments before
     * initImageRows adds rows, and the visibility rule needs both questions loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_edit_question);

        ThemeUtil.calculateImageAttachmentOneRowHeight(this);

        initOutlets();
        setupQuestion(savedInstanceState);
        initImageRows(savedInstanceState);
        updateCanChangeVisibility(true);
    }

    /**
     * Binds the views, hooks the add button and text listeners, and prepares the horizontal list
     * for the quoted question's images.
     */
    void initOutlets() {
        rootView = findViewById(R.id.rootView);
        contentLL = findViewById(R.id.container);
        oSubjectTV = mFindViewById(R.id.subjectTV);
        oDoneButton = mFindViewById(R.id.doneButton);
        oDoneButton.setEnabled(false); //disabled by default
        publicRB = findViewById(R.id.visibilitySCPublic);
        privateRB = findViewById(R.id.visibilitySCPrivate);
        visibilitySCInfoTV = findViewById(R.id.visibilitySCInfoTV);
        titleET = findViewById(R.id.titleET);
        detailET = findViewById(R.id.detailET);
        addImageBtn = findViewById(R.id.addImageBtn);
        addImageBtn.setOnClickListener(v -> addImageBtnClicked());

        // Both text watchers are attached before setupQuestion fills the fields, so setting the
        // text there already runs updateDoneButtonEnabled.
        titleET.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateDoneButtonEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        detailET.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateDoneButtonEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        qqContentView = findViewById(R.id.qqContentView);
        qqVisibilityTV = findViewById(R.id.qqVisibilityTV);
        qqTitleDotView2 = findViewById(R.id.qqTitleDotView2);
        qqPosterNameTV = findViewById(R.id.qqPosterNameTV);
        qqDateTV = findViewById(R.id.qqDateTV);
        qqTheTitleTV = findViewById(R.id.qqTheTitleTV);
        qqTheDetailTV = findViewById(R.id.qqTheDetailTV);

        // The quoted question's images are shown in one horizontal row whose height is fixed to
        // the computed one-row height from ThemeUtil.
        qqImageRecyclerView = findViewById(R.id.qqImageRecyclerView);
        qqImageRecyclerView.addItemDecoration(new SpacesItemDecoration(ThemeUtil.kImageAttachmentCellSpacingPx));
        qqImageRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        qqImageRecyclerView.setLayoutManager(layoutManager);
        ViewGroup.LayoutParams imageRVLayoutParams = qqImageRecyclerView.getLayoutParams();
        imageRVLayoutParams.height = ThemeUtil.kImageAttachmentOneRowHeightPx;
        qqImageRecyclerView.setLayoutParams(imageRVLayoutParams);

        // Starts with no data; updateQuotedQuestionUI supplies the quoted question's image names
        // or sets it back to null.
        qqImagesRecyclerViewAdapter = new ImagesRecyclerViewAdapter(null, ThemeUtil.kImageAttachmentCellDimensionPx );
        qqImageRecyclerView.setAdapter(qqImagesRecyclerViewAdapter);
    }

    /*
    ImagePickerCallback methods START
     */
    @Override
    public void onImagesChosen(List<ChosenImage> images) {
        // Each chosen image becomes a row built from its thumbnail and original paths; addImageRow
        // also hides the spinner shown in onActivityResult and may reject an image whose size is
        // zero.
        for (final ChosenImage image : images) {
            addImageRow(image.getThumbnailPath(), image.getOriginalPath());
        }
        mImageCameraPickerPath = null;
    }

    /**
     * On a picker error no row is added, so the spinner is hidden here and the stored camera path
     * is dropped.
     */
    @Override
    public void onError(String s) {
        mImageCameraPickerPath = null;
        hideLoadingSpinner();
    }
    /*
    ImagePickerCallback methods END
    */

    void addImageBtnClicked() {
        // The keyboard is dismissed first and the permission check runs 250 ms later on the main
        // thread, so the bottom sheet opens after the keyboard has started closing.
        Util.dismissKeyboard(this);

        final Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(
                () -> checkPermissionAddImage_WriteStorage(),
                250
        );

    }

    /**
     * Builds a two-row bottom sheet whose rows carry the camera and photo library userData values,
     * which come back in generalBottomSheetDialogFragment_selectAndDismissed.
     */
    void presentAddImageOptions() {
        //present options
        ArrayList<GeneralBottomSheetRowInfo> rows = new ArrayList<GeneralBottomSheetRowInfo>();

        GeneralBottomSheetRowInfo row0Camera = new GeneralBottomSheetRowInfo();
        row0Camera.title = getString(R.string.camera);
        row0Camera.iconName = mThemeUtil.themedDrawableName("camera_action_icon");
        row0Camera.userData = REQUEST_BOTTOM_SHEET_CAMERA;
        rows.add(row0Camera);

        GeneralBottomSheetRowInfo row1Photo = new GeneralBottomSheetRowInfo();
        row1Photo.title = getString(R.string.photoLibrary);
        row1Photo.iconName = mThemeUtil.themedDrawableName("image_icon");
        row1Photo.userData = REQUEST_BOTTOM_SHEET_PHOTO;
        rows.add(row1Photo);


        GeneralBottomSheetDialogFragment bottomSheetDialog
                = GeneralBottomSheetDialogFragment.newInstance(getString(R.string.addImage), rows);
        bottomSheetDialog.show(getSupportFragmentManager(), "image_options");
    }

    //callback from GeneralBottomSheetDialogFragment
    @Override
    public void generalBottomSheetDialogFragment_selectAndDismissed(int dialogId, int userData) {
        // The camera path checks the camera permission first; the photo library path opens the
        // gallery picker at once, since storage permission was already checked before the sheet
        // was shown.
        if(userData == REQUEST_BOTTOM_SHEET_CAMERA) {
            checkPermissionAddImage_Camera();
        } else if(userData == REQUEST_BOTTOM_SHEET_PHOTO) {
            presentImageDevicePicker();
        }
    }

    /**
     * The gallery picker is kept in mImagePicker so onActivityResult can submit the returned data
     * to the same object.
     */
    void presentImageDevicePicker() {
        mImagePicker = new CustomImagePicker(this, this);
        ((ImagePicker) mImagePicker).pickImage();
    }

    /**
     * Thumbnails are requested so that onImagesChosen gets a thumbnail path; metadata is not
     * generated.
     */
    void presentImageCameraPicker() {
        mImagePicker = new CameraImagePicker(this);
        mImagePicker.setImagePickerCallback(this);
        mImagePicker.shouldGenerateMetadata(false);
        mImagePicker.shouldGenerateThumbnails(true);
        // The returned path is stored so it survives recreation through onSaveInstanceState and
        // can be passed to reinitialize.
        mImageCameraPickerPath = ((CameraImagePicker) mImagePicker).pickImage();
    }

    /**
     * Only successful results are handled; a cancelled pick leaves mImagePicker and the UI
     * unchanged.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The request codes are the ones the gallery and camera pickers use when they start
            // their activities. The picker is rebuilt here when the activity was recreated and
            // mImagePicker was lost.
            if(requestCode == Picker.PICK_IMAGE_DEVICE) {
                // The spinner is hidden later by addImageRow with local paths or by onError.
                showLoadingSpinner();
                if(mImagePicker == null) {
                    mImagePicker = new CustomImagePicker(this, this);
                }
                mImagePicker.submit(data);

                updateDoneButtonEnabled();
            } else if(requestCode == Picker.PICK_IMAGE_CAMERA) {
                showLoadingSpinner();
                if(mImagePicker == null) {
                    mImagePicker = new CameraImagePicker(this);
                    mImagePicker.setImagePickerCallback(this);
                    if(mImageCameraPickerPath != null) {
                        mImagePicker.reinitialize(mImageCameraPickerPath);
                    }
                }
                mImagePicker.submit(data);

                updateDoneButtonEnabled();
            }
        }
    }

    /**
     * Removes one row after the user confirms. Rows with no attachment info are ignored.
     */
    void removeImageRow(ImageRowView imageRowView) {
        if(imageRowView.attachmentInfo == null) {
            return;
        }

        // A row that came from the server is only recorded here; the image is deleted on the
        // server when updateQuestion sends this list.
        if(imageRowView.attachmentInfo.remoteImgName != null) {
            shouldDeleteImageNames.add(imageRowView.attachmentInfo.remoteImgName);
        }

        // Local picked files are deleted from disk before the view is taken out of the layout and
        // the list.
        removeImageRowFiles(imageRowView);
        contentLL.removeView(imageRowView);
        imageRowViews.remove(imageRowView);

        // Removing a row can bring the count back under five and enable the add button again, when
        // attachments may be edited.
        addImageBtn.setEnabled(canEditImageAttachments && imageRowViews.size() < 5);
    }

    /**
     * Deletes the original and thumbnail files behind a row. Server-only rows have no original
     * path and are skipped, and a failed delete is only logged.
     */
    void removeImageRowFiles(ImageRowView imageRowView) {
        if(imageRowView.attachmentInfo == null) { return; }

        if(imageRowView.attachmentInfo.originalImagePath == null) { return; }

        File originalFile = new File(imageRowView.attachmentInfo.originalImagePath);
        File thumbFile = imageRowView.attachmentInfo.thumbImagePath == null ? null : new File(imageRowView.attachmentInfo.thumbImagePath);
        if (originalFile.exists()) {
            if (!originalFile.delete()) {
                Util.log("originalFile is not deleted");
            }
        }

        if (thumbFile != null && thumbFile.exists()) {
            if (!thumbFile.delete()) {
                Util.log("thumbFile is not deleted");
            }
        }
    }

    /**
     * Used on back press to delete the local files of every row still attached.
     */
    void removeImageRowsFiles() {
        for(ImageRowView imageRowView : imageRowViews) {
            removeImageRowFiles(imageRowView);
        }
    }

    /**
     * Rebuilds rows from saved attachment info, in saved order, through the same insert logic as
     * new rows.
     */
    void restoreImageRows(ArrayList<AttachmentInfo> values) {
        for(AttachmentInfo attachmentInfo : values) {
            addImageRow(attachmentInfo);
        }
    }

    /**
     * Adds a row for an image that already exists on the server, known only by its name; removing
     * it later adds the name to shouldDeleteImageNames.
     */
    void addImageRow(String remoteImgName) {
        ImageRowView imageRowView = new ImageRowView(this);
        imageRowView.mListener = this;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageRowView.setLayoutParams(layoutParams);

        AttachmentInfo attachmentInfo = new AttachmentInfo();
        attachmentInfo.remoteImgName = remoteImgName;
        imageRowView.attachmentInfo = attachmentInfo;

        imageRowView.mDeleteButton.setVisibility(canEditImageAttachments?View.VISIBLE:View.GONE);
        imageRowView.updateUI();

        // New rows are placed after the existing ones: with two rows already shown, the new one
        // goes in at child index 5.
        int insertIdx = imageRowViews.size() + imageAttachmentStartRowIdx;
        contentLL.addView(imageRowView, insertIdx);
        imageRowViews.add(imageRowView);
        addImageBtn.setEnabled(canEditImageAttachments && imageRowViews.size() < 5);
    }

    /**
     * Adds a row from attachment info restored from saved state, keeping whatever local paths or
     * server name it had.
     */
    void addImageRow(AttachmentInfo attachmentInfo) {
        ImageRowView imageRowView = new ImageRowView(this);
        imageRowView.mListener = this;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageRowView.setLayoutParams(layoutParams);

        imageRowView.attachmentInfo = attachmentInfo;

        imageRowView.mDeleteButton.setVisibility(canEditImageAttachments?View.VISIBLE:View.GONE);
        imageRowView.updateUI();

        int insertIdx = imageRowViews.size() + imageAttachmentStartRowIdx;
        contentLL.addView(imageRowView, insertIdx);
        imageRowViews.add(imageRowView);
        addImageBtn.setEnabled(canEditImageAttachments && imageRowViews.size() < 5);
    }

    /**
     * Adds a row for a newly picked local image, storing both paths and a size in KB before the
     * row is shown.
     */
    void addImageRow(String thumbImagePath, String originalImagePath) {
        ImageRowView imageRowView = new ImageRowView(this);
        imageRowView.mListener = this;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageRowView.setLayoutParams(layoutParams);

        imageRowView.mDeleteButton.setVisibility(canEditImageAttachments?View.VISIBLE:View.GONE);

        AttachmentInfo attachmentInfo = new AttachmentInfo();
        attachmentInfo.thumbImagePath = thumbImagePath;
        attachmentInfo.originalImagePath = originalImagePath;

        // The same path is used both as a file and as a Uri, so the size and the fallback
        // thumbnail can be read either way.
        Uri uri=Uri.parse(originalImagePath);
        File originalImageFile = new File(originalImagePath);
        if(originalImageFile.exists()) {
            final double kb = 1024;
            // The size is rounded up to whole KB: a 1500-byte file gives 2 and a 500-byte file 1.
            // Only an empty file gives 0 and is rejected by the check below.
            attachmentInfo.sizeKb = (long)Math.ceil(originalImageFile.length() / kb);
        } else {
            // Same rounding as above. This path is used when the picker's path is not a plain file
            // on disk, so the size is looked up through the content resolver using the parsed Uri.
            attachmentInfo.sizeKb = (long)Math.ceil(FileUtils.getFileSize(this, uri) / 1024.0);
        }



        // Hidden here before the zero-size check, so a rejected image also clears the spinner
        // shown in onActivityResult.
        hideLoadingSpinner();

        // A zero size means the image could not be read, or is empty. The row is then dropped
        // before it is added to the layout or to imageRowViews, so nothing is left to clean up.
        if(attachmentInfo.sizeKb == 0) {
            mThemeUtil.showProminentToast("There's something wrong with the image", this, true);
            return;
        }

        // When the picker gave no thumbnail path, a bitmap thumbnail is fetched from the image Uri
        // instead.
        if (thumbImagePath == null) {
            //get android generated
            attachmentInfo.thumbBitmap = FileUtils.getThumbnail(this, uri);
        }


        imageRowView.attachmentInfo = attachmentInfo;
        imageRowView.updateUI();

        int insertIdx = imageRowViews.size() + imageAttachmentStartRowIdx;
        contentLL.addView(imageRowView, insertIdx);
        imageRowViews.add(imageRowView);
        addImageBtn.setEnabled(canEditImageAttachments && imageRowViews.size() < 5);
    }

    /**
     * Opens the full-size viewer with either the local file path or a server URL built from
     * Config.serverImageRootPath and the stored image name.
     */
    @Override
    public void userWantsToViewImage(ImageRowView imageRowView) {
        if(imageRowView.attachmentInfo == null) {
            return;
        }

        Intent intent = new Intent(this, ImageViewerActivity.class);
        if(imageRowView.attachmentInfo.remoteImgName == null) {
            //local image, yet to upload to remote
            intent.putExtra("ImagePath", imageRowView.attachmentInfo.originalImagePath);
        } else {
            intent.putExtra("ImageUri", Config.serverImageRootPath + imageRowView.attachmentInfo.remoteImgName);
        }

        startActivity(intent);
    }

    /**
     * The row stays highlighted while the confirm dialog is open; confirming removes it and
     * re-checks the done button, cancelling only clears the highlight.
     */
    @Override
    public void userWantsToDeleteImage(ImageRowView imageRowView) {
        imageRowView.setHighlight(true);
        Util.presentConfirmAlert(this, R.string.deleteSelectedImage, null, R.string.yes, R.string.no, (confirmed, iDontWantToUseThis) -> {
            removeImageRow(imageRowView);
            updateDoneButtonEnabled();
        },  (cancelled, iDontWantToUseThis) -> {
            imageRowView.setHighlight(false);
        });
    }

    /**
     * At most one branch runs per resume. The two picker flags come from permission grants, so the
     * dialogs open only once the activity is in front again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (presentAddImageOptionsOnResume) {
            presentAddImageOptionsOnResume = false;
            presentAddImageOptions();
        } else if(presentImageCameraPickerOnResume) {
            presentImageCameraPickerOnResume = false;
            presentImageCameraPicker();
        } else if(!mHasCheckCanAskQuestion) {
            // Set before the request is sent, so later resumes do not repeat the check even while
            // it is still pending.
            mHasCheckCanAskQuestion = true;
            //check for error
            JSONCompletionHandler askCompletion = new JSONCompletionHandler() {
                @Override
                public void handle(boolean okay, JSONObject jsonResult, int errorCode ) {
                    if (okay) {
                        //no error
                    } else {
                        String errorMsg = JSONUtil.getString(jsonResult, "message", "Unknown error");
                        mCantAskQuestionErrorMessage = errorMsg;
                        Util.presentGeneralAlert(AskEditQuestionActivity.this, null, errorMsg);
                    }
                }
            };
            mWebAPI.checkCanAsksQuestions(this, askCompletion);
        }
    }

    /**
     * Enables the done button when any one of three conditions holds: both fields have text, a
     * server image was removed, or the visibility of an edited question changed.
     */
    void updateDoneButtonEnabled() {
        final String title = titleET.getText().toString().trim();
        final String detail = detailET.getText().toString().trim();
        // Text is trimmed first, so a title of only spaces counts as empty; both title and detail
        // are required.
        final boolean passPlainText = !Util.isStringEmpty(title) && !Util.isStringEmpty(detail);
        // This flag is true only when at least one server image has been removed. Newly added
        // local images do not enable the button by themselves through this flag.
        final boolean hasDeletedImage = shouldDeleteImageNames.size() > 0;
        // This is true when the visibility selection differs from the stored value of an edited,
        // non-notification question. Any one of the three conditions below is enough to enable the
        // done button.
        final boolean visibilityChanged = editedQuestion != null
                && !editedQuestion.isItNotification()
                && privateRB.isSelected() != editedQuestion.is_private;

        oDoneButton.setEnabled(passPlainText
                || hasDeletedImage
                || visibilityChanged);
    }

    /**
     * Reads the edited and quoted question ids from the launching intent on first start, or from
     * the saved state after recreation, with -1 meaning none.
     */
    void setupQuestion(Bundle savedInstanceState) {
        int quotedQuestionId;
        if(savedInstanceState == null) {
            Intent intent = getIntent();
            editedQuestionId = intent.getIntExtra("edited_question_id", -1);
            quotedQuestionId = intent.getIntExtra("quoted_question_id", -1);
        } else {
            editedQuestionId = savedInstanceState.getInt("edited_question_id", -1);
            quotedQuestionId = savedInstanceState.getInt("quoted_question_id", -1);
        }

        // An id that is not found in mDb is treated the same as no id, so the screen falls back to
        // asking a new question.
        if (editedQuestionId == -1) {
            editedQuestionId = null; //treat as not exits
        } else {
            editedQuestion = mDb.getQuestionById(editedQuestionId);
            if (editedQuestion == null) {
                editedQuestionId = null;
            }
        }

        // A new question starts from the stored draft text, and a quoted question is only looked
        // up for ids of zero or more.
        if(editedQuestion == null) {
            titleET.setText(mDb.miscShared.draftTitle());
            detailET.setText(mDb.miscShared.draftDetail());
            if (quotedQuestionId > -1) {
                quotedQuestion = mDb.getQuestionById(quotedQuestionId);
            }
            updateDoneButtonEnabled();
            updateAskQuestionScreenTitle();
        } else {
            oSubjectTV.setText(R.string.editQuestion);
            oDoneButton.setText(R.string.update);

            titleET.setText(editedQuestion.title);
            detailET.setText(editedQuestion.detail);

            // Attachments may be changed only by a super admin or by the question's poster; a
            // question without a poster therefore counts as someone else's.
            final User currentUser = mDb.getCurrentUser();

            if (currentUser.getType() == UserType.SUPERADMIN || (editedQuestion.poster != null &&
                    editedQuestion.poster.uid.equals(currentUser.uid))) {
                canEditImageAttachments = true;
            } else {
                canEditImageAttachments = false;
            }
            addImageBtn.setEnabled(canEditImageAttachments);

            // Filling the fields above already ran updateDoneButtonEnabled, which would enable the
            // button for any question with text; this turns it off again until the user changes
            // something.
            oDoneButton.setEnabled(false);
            // An edited question shows the question it already quotes, when that question is in
            // mDb.
            if (editedQuestion.quoted_qid != null) {
                int quoted_qid = editedQuestion.quoted_qid;
                if (quoted_qid > -1) {
                    quotedQuestion = mDb.getQuestionById(quoted_qid);
                }
            }
        }

        updateQuotedQuestionUI();
    }

    /**
     * Picks the screen title for a new question depending on whether a question is quoted.
     */
    void updateAskQuestionScreenTitle() {
        if (quotedQuestion == null) {
            oSubjectTV.setText(R.string.askAQuestion);
        } else {
            oSubjectTV.setText(R.string.askQuestionWithQuote);
        }
    }

    /**
     * Selects exactly one of the two visibility buttons from isPrivate and shows the matching help
     * text.
     */
    void updateVisibilityUI() {
        if (isPrivate) {
            publicRB.setSelected(false);
            privateRB.setSelected(true);
            visibilitySCInfoTV.setText(R.string.onlyYouAndRabbisCanSeeThisQuestion);
        } else {
            publicRB.setSelected(true);
            privateRB.setSelected(false);
            visibilitySCInfoTV.setText(R.string.otherCanSeeThisQuestion);
        }
    }

    /**
     * Shows the quoted question as a preview card, or hides the card and clears its image data
     * when there is none.
     */
    void updateQuotedQuestionUI() {
        if(quotedQuestion == null) {
            qqImagesRecyclerViewAdapter.setData(null);
            qqContentView.setVisibility(View.GONE);
        } else {
            qqContentView.setVisibility(View.VISIBLE);
            qqTheTitleTV.setText(quotedQuestion.title);

            // is_rtf treated as false when missing; rich detail has its line breaks turned into br
            // tags before being parsed as HTML, so they still appear as breaks.
            final boolean noHTML = !Util.isTrue(quotedQuestion.is_rtf, false);
            if(noHTML) {
                qqTheDetailTV.setText(quotedQuestion.detail);
            } else {
                final String html = quotedQuestion.detail.replace("\r\n", "<br>").replace("\n", "<br>");
                qqTheDetailTV.setText(Util.fromHtml(html));
            }

            if (qqPosterNameTV != null) {
                qqPosterNameTV.setText(quotedQuestion.poster.name);
            }
            //fill in data
            if (qqDateTV != null) {
                final DateTime date = quotedQuestion.getCreatedAt();
                mThemeUtil.updateDateTV(date, qqDateTV);
            }


            // The private label and its separator dot show only for a private quoted question.
            if(quotedQuestion.is_private) {
                qqVisibilityTV.setVisibility(View.VISIBLE);
                qqTitleDotView2.setVisibility(View.VISIBLE);
            } else {
                qqVisibilityTV.setVisibility(View.GONE);
                qqTitleDotView2.setVisibility(View.GONE);
            }

            // The image list is hidden when the quoted question has no images, so the card keeps
            // no empty row.
            List<String> quotedImages = quotedQuestion.getImgNamesArray();

            //images
            qqImagesRecyclerViewAdapter.setData(quotedImages);
            if(quotedImages.size() > 0) {
                qqImageRecyclerView.setVisibility(View.VISIBLE);
            } else {
                qqImageRecyclerView.setVisibility(View.GONE);
            }

            // The listener is attached each time a quoted question is shown.
            mFindViewById(R.id.deleteQQButton).setOnClickListener(v -> deleteQuotedQuestionButtonClicked());
        }

    }

    /**
     * After the user confirms, the quote is dropped and the visibility rule is run again without
     * reading the draft, so a question forced private keeps isPrivate true but can now be
     * switched.
     */
    void deleteQuotedQuestionButtonClicked() {
        Util.presentConfirmAlert(this, R.string.deleteQuotedQuestion, null, R.string.yes, R.string.no, (confirmed, iDontWantToUseThis) -> {
            quotedQuestion = null;
            updateCanChangeVisibility(false);
            updateQuotedQuestionUI();
            if(editedQuestion == null) {
                updateAskQuestionScreenTitle();
            }
        },  null);
    }

    /**
     * Only edited questions get rows here; for a new question, rows from saved state are rebuilt
     * by onRestoreInstanceState, which finds imageRowViews empty.
     */
    void initImageRows(Bundle savedInstanceState) {
        if(editedQuestion == null) {
            return;
        }

        // On first start the rows come from the edited question's server image names; after
        // recreation they come from the saved attachment list with the pending deletes.
        if (savedInstanceState == null) {
            List<String> qImages = editedQuestion.getImgNamesArray();
            for (String imgName : qImages) { addImageRow(imgName); }
        } else {
            if (savedInstanceState.containsKey("mImageCameraPickerPath")) {
                mImageCameraPickerPath = savedInstanceState.getString("mImageCameraPickerPath");
            }
            if (savedInstanceState.containsKey("shouldDeleteImageNames")) {
                shouldDeleteImageNames = savedInstanceState.getStringArrayList("shouldDeleteImageNames");
            }

            ArrayList<AttachmentInfo> imageRowsValues = savedInstanceState.getParcelableArrayList("imageRowsValues");
            if(imageRowsValues != null) {
                restoreImageRows(imageRowsValues);
            }
        }
    }

    /**
     * Switching to public is blocked with a message when visibility is locked; the message names
     * the quoted question when one is present, and otherwise the question's earlier private state.
     */
    public void onPublicButtonClicked(View view) {
        if(publicRB.isSelected()) {
            return;
        }


        if(!oCanEditVisibility) {
            String errMsg = quotedQuestion == null ?
                    getString(R.string.cantMakePublicWhenPreviouslyIsPrivate)
                    : getString(R.string.cantMakePublicWhenQuotedQuestionAdded);
            mThemeUtil.showProminentToast(errMsg, this, true);
            return;
        }

        isPrivate = false;
        updateVisibilityUI();
        updateDoneButtonEnabled();
    }

    /**
     * When visibility is locked the tap is ignored without a message, as isPrivate is already true
     * in that case.
     */
    public void onPrivateButtonClicked(View view) {
        if (oCanEditVisibility) {
            if (privateRB.isSelected()) {
                return;
            }
            isPrivate = true;
            updateVisibilityUI();
            updateDoneButtonEnabled();
        }

    }

    /**
     * Sends the edited text, the edited question's type, the visibility, new local images and
     * removed server images to editQuestion.
     */
    void updateQuestion() {
        final String title = titleET.getText().toString().trim();
        final String detail = detailET.getText().toString().trim();

        // The edited question keeps its own type, unlike a new question, which takes the type from
        // the current user.
        QuestionType type = editedQuestion.getType();

        showLoadingSpinner();

        // Only rows with a local original path are uploaded; server rows are left out. The list
        // stays null when no new image was added.
        List<String> tempPathsToUpload = null;
        if(imageRowViews.size() > 0) {
            tempPathsToUpload = null;
            for (ImageRowView imageRowView : imageRowViews) {
                if (imageRowView.attachmentInfo != null && imageRowView.attachmentInfo.originalImagePath != null) {
                    if (tempPathsToUpload == null) { //lazy init
                        tempPathsToUpload = new ArrayList<String>();
                    }
                    tempPathsToUpload.add(imageRowView.attachmentInfo.originalImagePath);
                }
            }
        } //END imageRowViews.size() > 0


        // Passing null when the quote was removed or never set.
        Integer quoteQid = quotedQuestion == null ? null : quotedQuestion.qid;
        mWebAPI.editQuestion(this, editedQuestion.qid, title, detail, type.value, isPrivate, tempPathsToUpload, shouldDeleteImageNames, quoteQid, (okay, jsonResult, errorCode) -> {
            hideLoadingSpinner();
            // When the activity is no longer visible, the result is dropped and only the
            // double-tap guard is reset, so the screen stays open.
            if(!MyApplication.isActivityVisible()) {
                mIsClickingDoneButton = false;
                return;
            }
            // On success the returned question is stored through createFromJSON and kept as
            // editedQuestion before the activity finishes with RESULT_OK.
            if(okay) {
                JSONObject jsonQuestion = JSONUtil.getObject(jsonResult, "question");
                if (jsonQuestion != null) {
                    JSONObject jsonQuotedQuestion = JSONUtil.getObject(jsonResult, "quotedQuestion");
                    QuestionResultCreate questionResultInfo = Question.createFromJSON(mDb, jsonQuestion, jsonQuotedQuestion, false, true);
                    if (questionResultInfo != null) {
                        editedQuestion = questionResultInfo.question;
                    }
                }
                didSubmitQuestion();
            } else {
                String errorMsg = JSONUtil.getString(jsonResult, "message", "Unknown error");
                Util.presentErrorAlert(this, errorMsg);
                mIsClickingDoneButton = false;
            }
        });

    }

    /**
     * Creates a new question unless the earlier can-ask check returned an error message.
     */
    void submitQuestion() {
        if(!Util.isStringEmpty(mCantAskQuestionErrorMessage)) {
            Util.presentGeneralAlert(this, null, mCantAskQuestionErrorMessage);
            mIsClickingDoneButton = false;
            return;
        }

        final String title = titleET.getText().toString().trim();
        final String detail = detailET.getText().toString().trim();
        // The question type for a new question is taken from the current user's getCustom value.
        final QuestionType type = mDb.getCurrentUser().getCustom();

        showLoadingSpinner();

        List<String> tempPathsToUpload = null;
        if(imageRowViews.size() > 0) {
            tempPathsToUpload = null;
            for (ImageRowView imageRowView : imageRowViews) {
                if (imageRowView.attachmentInfo != null && imageRowView.attachmentInfo.originalImagePath != null) {
                    if (tempPathsToUpload == null) { //lazy init
                        tempPathsToUpload = new ArrayList<String>();
                    }
                    tempPathsToUpload.add(imageRowView.attachmentInfo.originalImagePath);
                }
            }
        } //END imageRowViews.size() > 0

        // Local images are gathered the same way as in updateQuestion; a new question has no
        // server images to delete.
        Integer quoteQid = quotedQuestion != null?quotedQuestion.qid: null;
        // On success the new question is stored in mDb, the draft is cleared and draft saving is
        // turned off before finishing. On failure the text is saved as a draft and the button may
        // be tapped again.
        mWebAPI.submitQuestion(this, type.value, isPrivate, title, detail, tempPathsToUpload, quoteQid, (okay, jsonResult, errorCode)-> {
            hideLoadingSpinner();
            if(!MyApplication.isActivityVisible()) {
                mIsClickingDoneButton = false;
                return;
            }
            if(okay) {

                JSONObject jsonQuestion = JSONUtil.getObject(jsonResult, "question");
                if(jsonQuestion != null) {
                    JSONObject jsonQuotedQuestion = JSONUtil.getObject(jsonResult, "quotedQuestion");
                    Question.createFromJSON(mDb, jsonQuestion, jsonQuotedQuestion, false, true);
                }

                clearDraft();
                //added to db, do not save draft
                oShouldSaveDraft = false;
                didSubmitQuestion();
            } else {
                //error
                String errorMsg = JSONUtil.getString(jsonResult, "message", "Unknown error");
                Util.presentErrorAlert(this, errorMsg);
                saveDraft();
                mIsClickingDoneButton = false;
            }
        });
    }

    /**
     * Saves what onCreate and onRestoreInstanceState need to rebuild the screen: the camera path,
     * pending server deletes, every row's attachment info and both question ids.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(mImageCameraPickerPath != null) {
            outState.putString("mImageCameraPickerPath", mImageCameraPickerPath);
        }

        outState.putStringArrayList("shouldDeleteImageNames", shouldDeleteImageNames);

        // Rows without attachment info are not saved, so they are not rebuilt.
        final ArrayList<AttachmentInfo> values = new ArrayList<AttachmentInfo>();
        for(ImageRowView imageRowView : imageRowViews) {
            if(imageRowView.attachmentInfo != null) {
                values.add(imageRowView.attachmentInfo);
            }
        }
        outState.putSerializable("imageRowsValues", values);

        // No edited id is stored for a new question, so setupQuestion reads -1 on restore and
        // stays in new-question mode.
        if(editedQuestion != null) {
            outState.putInt("edited_question_id", editedQuestion.qid);
        }

        if(quotedQuestion != null) {
            outState.putInt("quoted_question_id", quotedQuestion.qid);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Restores the camera path and delete list again, and rebuilds rows only when initImageRows
     * has not already done so, so rows are not added twice.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey("mImageCameraPickerPath")) {
            mImageCameraPickerPath = savedInstanceState.getString("mImageCameraPickerPath");
        }
        if (savedInstanceState.containsKey("shouldDeleteImageNames")) {
            shouldDeleteImageNames = savedInstanceState.getStringArrayList("shouldDeleteImageNames");
        }

        ArrayList<AttachmentInfo> imageRowsValues = savedInstanceState.getParcelableArrayList("imageRowsValues");
        //rows may already be restored in initImageRows
        if(imageRowsValues != null && imageRowViews.isEmpty()) {
            restoreImageRows(imageRowsValues);
        }
    }


    /**
     * Going back deletes the local files of every attached image and keeps only the text and
     * privacy draft.
     */
    @Override
    public void onBackPressed() {
        Util.dismissKeyboard(this);
        //remove local image files
        removeImageRowsFiles();

        saveDraft();

        super.onBackPressed();
    }

    /**
     * Tells the caller the question was created or updated, then closes the screen.
     */
    void didSubmitQuestion() {
        setResult(RESULT_OK);
        finish();
    }


    /**
     * Storage permission is checked before the add-image options open. When it must be requested,
     * the options open later from onResume after a grant.
     */
    void checkPermissionAddImage_WriteStorage() {
        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            presentAddImageOptions();
        } else {
            requestPermissionAddImage_WriteStorage();
        }
    }

    /**
     * When the system says a rationale should be shown, a snackbar that stays until dismissed
     * explains it and requests the permission only when OK is tapped.
     */
    private void requestPermissionAddImage_WriteStorage() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Util.log("shouldShowRequestPermissionRationale");
            Snackbar.make(rootView, R.string.permission_write_rationale, Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, v -> ActivityCompat.requestPermissions(AskEditQuestionActivity.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_PERM_ADD_IMAGE_WRITE_STORAGE)).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_PERM_ADD_IMAGE_WRITE_STORAGE);
        }
    }

    /**
     * Camera permission is checked only after the camera row is chosen; when it must be requested,
     * the camera opens from onResume after a grant.
     */
    void checkPermissionAddImage_Camera() {
        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            presentImageCameraPicker();
        } else {
            requestPermissionAddImage_Camera();
        }
    }

    /**
     * Same rationale handling as for storage, for the camera permission.
     */
    private void requestPermissionAddImage_Camera() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Snackbar.make(rootView, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, v -> ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERM_ADD_IMAGE_CAMERA)).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERM_ADD_IMAGE_CAMERA);
        }
    }

    /**
     * A grant needs exactly one result equal to PERMISSION_GRANTED. The picker is not opened here;
     * a flag is set and onResume acts on it. Denials show a short snackbar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERM_ADD_IMAGE_CAMERA) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                presentImageCameraPickerOnResume = true;
            } else {
                Snackbar.make(rootView, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_PERM_ADD_IMAGE_WRITE_STORAGE) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                presentAddImageOptionsOnResume = true;
            } else {
                Snackbar.make(rootView, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    //region IBOutlets

    public void doneButtonClicked(View view) {
        // A second tap while a request is in flight is ignored until the request fails, or until
        // the activity is no longer visible when the result arrives.
        if(mIsClickingDoneButton) {
            return;
        }

        mIsClickingDoneButton = true;

        Util.dismissKeyboard(this);
        if(editedQuestion == null) {
            submitQuestion();
        } else {
            updateQuestion();
        }
    }

    /**
     * Closes without sending; onPause still runs afterwards and saves the draft of a new question.
     */
    public void cancelButtonClicked(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The draft is saved on every pause, including the pause that happens when the activity
     * finishes.
     */
    @Override
    protected void onPause() {
        saveDraft();
        super.onPause();
    }

    /**
     * Drafts exist only for new questions and stop after a successful submission; they store the
     * trimmed text and which visibility button is selected.
     */
    void saveDraft() {
        if(editedQuestionId == null && oShouldSaveDraft) {
            final String title = titleET.getText().toString().trim();
            final String detail = detailET.getText().toString().trim();

            mDb.miscShared.setDraftTitle(title);
            mDb.miscShared.setDraftDetail(detail);
            boolean isNewQuestionPrivate = privateRB.isSelected();
            mDb.miscShared.setDraftIsPrivate(isNewQuestionPrivate);
        }
    }

    /**
     * Resets the stored draft to empty text and public visibility.
     */
    void clearDraft() {
        mDb.miscShared.setDraftTitle("");
        mDb.miscShared.setDraftDetail("");
        mDb.miscShared.setDraftIsPrivate(false);
    }

    /**
     * Decides whether visibility may change: a quoted question, or an edited question that is
     * already private, locks it to private. When it may change and updateFromDraft is true, a new
     * question takes the draft's privacy (false by default) and an edited one starts public.
     */
    void updateCanChangeVisibility(boolean updateFromDraft) {
        boolean canChange = true;
        if(quotedQuestion != null) {
            canChange = false;
        } else if(editedQuestion != null) {
            if(editedQuestion.is_private){
                canChange = false;
            }
        }

        oCanEditVisibility = canChange;

        if(canChange) {
            if(updateFromDraft) {
                if(editedQuestion == null) {
                    isPrivate = mDb.miscShared.draftIsPrivate(false);
                } else {
                    isPrivate = false;
                }
            }
        } else {
            // A locked question is always private, whatever the draft or the earlier choice held.
            isPrivate = true;
        }

        updateVisibilityUI();
    }
}
