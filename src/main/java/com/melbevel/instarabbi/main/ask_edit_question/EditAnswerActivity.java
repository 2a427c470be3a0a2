/*
 * Lets the user edit the detail text and image attachments of an existing answer, then sends the
 * changes to the server and stores the result locally. onCreate binds the views, loads the answer
 * and its question by id, and then builds image rows either from the answer's server image names
 * or from saved instance state. Adding an image runs in this order: keyboard dismissal, a
 * storage-permission check, a bottom sheet, an optional camera-permission check, a picker,
 * onActivityResult and finally onImagesChosen, which adds rows. Removed server images are queued
 * in shouldDeleteImageNames. Rows with a local original path are uploaded as new images when Done
 * is tapped, and a successful reply is written to Realm before the activity finishes with
 * RESULT_OK.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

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
import com.melbevel.instarabbi.data.model.Answer;
import com.melbevel.instarabbi.data.model.Question;
import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.data.types.UserType;
import com.melbevel.instarabbi.main.AttachmentInfo;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.core.ImagePickerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EditAnswerActivity extends BaseActivity
        implements ImageRowView.ImageRowListener,
        ImagePickerCallback,
        GeneralBottomSheetDialogFragment.DialogListener {

    /**
     * Permission request codes, passed to requestPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERM_ADD_IMAGE_CAMERA = 0;
    private static final int REQUEST_PERM_ADD_IMAGE_WRITE_STORAGE = 1;

    /**
     * Tags stored as userData in the bottom-sheet rows and handed back as tag. Their values
     * overlap the permission codes, but the two sets are only compared in separate callbacks.
     */
    private static final int REQUEST_BOTTOM_SHEET_CAMERA = 0;
    private static final int REQUEST_BOTTOM_SHEET_PHOTO = 1;

    //Outlets
    private LinearLayout rootView;
    private LinearLayout contentLL;

    private TextView oSubjectTV;
    private Button oDoneButton;

    private EditText detailET;

    private ImageButton addImageBtn;
    private TextView oQuestionTitleTV;

    /**
     * Server image names the user removed. They are sent to editAnswer for deletion and survive
     * recreation, and any entry is enough to enable Done.
     */
    private ArrayList<String> shouldDeleteImageNames = new ArrayList<>();

    /**
     * The picker for the current request. It is null after the activity is recreated, and
     * onActivityResult then builds a picker of the matching type.
     */
    private ImagePickerImpl mImagePicker;
    /**
     * Output path returned by the camera picker. It is kept so that a recreated activity can
     * reinitialize the camera picker, and it is cleared once images arrive or an error is
     * reported.
     */
    private String mImageCameraPickerPath;
    /**
     * Rows in display order. Its size sets both the insertion index in contentLL and the
     * five-image limit on the add button.
     */
    private List<ImageRowView> imageRowViews = new ArrayList<>();
    /**
     * Set in setupEditedAnswer to true only for a superadmin or the answer's poster. It controls
     * delete-button visibility and whether images can be added.
     */
    private boolean canEditImageAttachments = true;

    private Answer editedAnswer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_answer);

        // Order matters: setupEditedAnswer writes into the views bound here, and initImageRows
        // needs editedAnswer, returning early when it is null.
        initOutlets();
        setupEditedAnswer();
        initImageRows(savedInstanceState);
    }


//region Outlets
    void initOutlets() {
        rootView = findViewById(R.id.rootView);
        contentLL = findViewById(R.id.container);

        oSubjectTV = mFindViewById(R.id.subjectTV);

        oDoneButton = mFindViewById(R.id.doneButton);
        // Done starts disabled and is re-evaluated by the text watcher below.
        oDoneButton.setEnabled(false);

        detailET = findViewById(R.id.detailET);

        addImageBtn = findViewById(R.id.addImageBtn);

        oQuestionTitleTV = mFindViewById(R.id.questionTitleTV);

        //region Listeners
        addImageBtn.setOnClickListener(view -> { addImageBtnClicked(); });

        // Every change to the detail text re-evaluates whether Done is enabled.
        detailET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateDoneButtonEnabled();
            }
        });
        //endregion Listeners
    }
//endregion Outlets



    //region Helpers: Add Image
    public void onImagesChosen(List<ChosenImage> images) {
        // Each chosen image becomes a row built from its thumbnail and original path. The camera
        // path is then cleared because the capture has been used.
        for (ChosenImage image: images) {
            addImageRow(image.getThumbnailPath(), image.getOriginalPath());
        }

        mImageCameraPickerPath = null;
    }

    public void onError(String message) {
        // No row is added on error. The spinner shown in onActivityResult is hidden here.
        mImageCameraPickerPath = null;
        hideLoadingSpinner();
    }


    void addImageBtnClicked() {
        Util.dismissKeyboard(this);
        // The storage-permission check, and the sheet after it, run 250 ms later on the main
        // thread, after the keyboard has been dismissed.
        new Handler(Looper.getMainLooper()).postDelayed(this::checkPermissionAddImage_WriteStorage, 250);
    }

    /**
     * Builds a two-row sheet. Each row's userData tag comes back to
     * generalBottomSheetDialogFragment_selectAndDismissed.
     */
    void presentAddImageOptions() {
        ArrayList<GeneralBottomSheetRowInfo> rowsInfo = new ArrayList<>();

        {
            GeneralBottomSheetRowInfo rowInfo = new GeneralBottomSheetRowInfo();
            rowInfo.title = "From Camera";
            rowInfo.iconName = "camera_icon2";
            rowInfo.userData = REQUEST_BOTTOM_SHEET_CAMERA;
            rowsInfo.add(rowInfo);
        }

        {
            GeneralBottomSheetRowInfo rowInfo = new GeneralBottomSheetRowInfo();
            rowInfo.title = "From Photo Library";
            rowInfo.iconName = "image_icon";
            rowInfo.userData = REQUEST_BOTTOM_SHEET_PHOTO;
            rowsInfo.add(rowInfo);
        }

        String title = "Add Image";
        GeneralBottomSheetDialogFragment fragment = GeneralBottomSheetDialogFragment.newInstance(title, rowsInfo);
        fragment.show(getSupportFragmentManager(), "image_options");
    }

    @Override
    public void generalBottomSheetDialogFragment_selectAndDismissed(int index, int tag) {
        // Only the tag is used; the index is ignored. The camera path still needs the camera
        // permission, while the library picker runs at once because storage permission was granted
        // before the sheet opened.
        if (tag == REQUEST_BOTTOM_SHEET_CAMERA) {
            checkPermissionAddImage_Camera();

        } else if (tag == REQUEST_BOTTOM_SHEET_PHOTO) {
            presentImageDevicePicker();
        }
    }

    void presentImageDevicePicker() {
        // Replaces any earlier picker. The result comes back through onActivityResult with
        // Picker.PICK_IMAGE_DEVICE.
        mImagePicker = new CustomImagePicker(this, this);
        ((ImagePicker) mImagePicker).pickImage();
    }

    void presentImageCameraPicker() {
        mImagePicker = new CameraImagePicker(this);
        mImagePicker.setImagePickerCallback(this);
        // The camera picker generates thumbnails but no metadata. pickImage returns the output
        // path, which is kept for recreation.
        mImagePicker.shouldGenerateMetadata(false);
        mImagePicker.shouldGenerateThumbnails(true);
        mImageCameraPickerPath = ((CameraImagePicker) mImagePicker).pickImage();
    }
    //endregion Helpers

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled pick changes nothing. The spinner shown here
        // is hidden later in addImageRow(thumb, original) or in onError.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                showLoadingSpinner();
                if (mImagePicker == null) {
                    mImagePicker = new CustomImagePicker(this, this);
                }
                mImagePicker.submit(data);

                updateDoneButtonEnabled();

            } else if (requestCode == Picker.PICK_IMAGE_CAMERA) {
                showLoadingSpinner();
                // A null picker means the activity was recreated. The camera picker is
                // reinitialized with the saved output path before it receives the result.
                if (mImagePicker == null) {
                    mImagePicker = new CameraImagePicker(this);
                    mImagePicker.setImagePickerCallback(this);
                    if (mImageCameraPickerPath != null) {
                        ((CameraImagePicker) mImagePicker).reinitialize(mImageCameraPickerPath);
                    }
                }
                mImagePicker.submit(data);

                // Done depends only on the detail text and queued deletions, so new images alone
                // do not enable it.
                updateDoneButtonEnabled();
            }
        }
    }


    //region ImageRow Helpers
    void removeImageRow(ImageRowView imageRow) {
        // Rows without attachment info are ignored. For example, removing a server row named
        // "a.jpg" queues "a.jpg" for deletion, while removing a locally picked row deletes its
        // files instead.
        if (imageRow.attachmentInfo == null)
            return;

        if (imageRow.attachmentInfo.remoteImgName != null) {
            shouldDeleteImageNames.add(imageRow.attachmentInfo.remoteImgName);
        }

        removeImageRowFiles(imageRow);

        contentLL.removeView(imageRow);
        imageRowViews.remove(imageRow);

        // The same limit of 5 as on the add paths.
        addImageBtn.setEnabled(canEditImageAttachments && imageRowViews.size() < 5);
    }

    /**
     * Only locally picked rows carry an originalImagePath, so server-only rows return early. A
     * failed delete is only logged.
     */
    void removeImageRowFiles(ImageRowView imageRow) {
        if (imageRow.attachmentInfo == null)
            return;

        if (imageRow.attachmentInfo.originalImagePath == null)
            return;

        File originalFile = new File(imageRow.attachmentInfo.originalImagePath);
        File thumbFile = imageRow.attachmentInfo.thumbImagePath != null
                ? new File(imageRow.attachmentInfo.thumbImagePath) : null;

        if (originalFile.exists() && !originalFile.delete()) {
            Util.log("originalFile is not deleted");
        }

        if (thumbFile != null && thumbFile.exists() && !thumbFile.delete()) {
            Util.log("thumbFile is not deleted");
        }
    }

    /**
     * Called on back press to delete the local files of every row still shown.
     */
    void removeImageRowsFiles() {
        for (ImageRowView imageRow: imageRowViews) {
            removeImageRowFiles(imageRow);
        }
    }

    /**
     * Re-adds saved rows in their saved order.
     */
    void restoreImageRows(ArrayList<AttachmentInfo> attachmentInfos) {
        for (AttachmentInfo attachmentInfo: attachmentInfos) {
            addImageRow(attachmentInfo);
        }
    }

    /**
     * Builds a row for an image already on the server. It is inserted after the first three
     * children of contentLL, so with two rows present the new one goes at index 5.
     */
    void addImageRow(String remoteImgName) {
        ImageRowView imageRowView = new ImageRowView(this);
        imageRowView.mListener = this;
        imageRowView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        AttachmentInfo attachmentInfo = new AttachmentInfo();
        attachmentInfo.remoteImgName = remoteImgName;

        imageRowView.attachmentInfo = attachmentInfo;

        imageRowView.mDeleteButton.setVisibility(canEditImageAttachments ? View.VISIBLE : View.GONE);

        imageRowView.updateUI();
        contentLL.addView(imageRowView, imageRowViews.size() + 3);
        imageRowViews.add(imageRowView);

        addImageBtn.setEnabled(canEditImageAttachments && imageRowViews.size() < 5);
    }

    /**
     * Builds a row from attachment info restored from saved state, with the same placement and
     * limit as the other add paths.
     */
    void addImageRow(AttachmentInfo attachmentInfo) {
        ImageRowView imageRowView = new ImageRowView(this);
        imageRowView.mListener = this;
        imageRowView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        imageRowView.attachmentInfo = attachmentInfo;

        imageRowView.mDeleteButton.setVisibility(canEditImageAttachments ? View.VISIBLE : View.GONE);

        imageRowView.updateUI();
        contentLL.addView(imageRowView, imageRowViews.size() + 3);
        imageRowViews.add(imageRowView);

        addImageBtn.setEnabled(canEditImageAttachments && imageRowViews.size() < 5);
    }

    /**
     * Builds a row for a newly picked local image after measuring its size.
     */
    void addImageRow(String thumbImagePath, String originalImagePath) {
        ImageRowView imageRowView = new ImageRowView(this);
        imageRowView.mListener = this;
        imageRowView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        imageRowView.mDeleteButton.setVisibility(canEditImageAttachments ? View.VISIBLE : View.GONE);

        AttachmentInfo attachmentInfo = new AttachmentInfo();
        attachmentInfo.thumbImagePath = thumbImagePath;
        attachmentInfo.originalImagePath = originalImagePath;
        // The parsed Uri is used only when the path is not a readable file, in which case
        // FileUtils supplies the size from the Uri.
        Uri uri = Uri.parse(originalImagePath);
        File file = new File(originalImagePath);

        if (file.exists()) {
            // Sizes round up to whole KB: 1500 bytes gives 2 KB and only an empty file gives 0.
            attachmentInfo.sizeKb =
                    (long) Math.ceil(file.length() / 1024.0);

        } else {
            long size = FileUtils.getFileSize(this, uri);
            attachmentInfo.sizeKb = (long) Math.ceil(size / 1024.0);
        }
        // The spinner is hidden before the size check, so it also disappears when the image is
        // rejected.
        hideLoadingSpinner();

        // A zero size (an empty or unreadable image) rejects the image and no row is added.
        if (attachmentInfo.sizeKb == 0) {
            mThemeUtil.showProminentToast("There's something wrong with the image", this, true);
            return;
        }

        imageRowView.attachmentInfo = attachmentInfo;

        imageRowView.updateUI();
        contentLL.addView(imageRowView, imageRowViews.size() + 3);
        imageRowViews.add(imageRowView);

        addImageBtn.setEnabled(canEditImageAttachments && imageRowViews.size() < 5);
    }
    //endregion ImageRow Helpers

    //region ImageRow Listeners
    @Override
    public void userWantsToViewImage(ImageRowView imageRowView) {
        // Locally picked images are passed as a file path under "ImagePath". Server images are
        // passed under "ImageUri" as a full URL built by prefixing Config.serverImageRootPath.
        if (imageRowView.attachmentInfo == null) {
            return;
        }

        Intent intent = new Intent(this, ImageViewerActivity.class);
        if (imageRowView.attachmentInfo.remoteImgName == null) {
            intent.putExtra("ImagePath", imageRowView.attachmentInfo.originalImagePath);
        } else {
            intent.putExtra("ImageUri", Config.serverImageRootPath + imageRowView.attachmentInfo.remoteImgName);
        }
        startActivity(intent);
    }

    @Override
    public void userWantsToDeleteImage(ImageRowView imageRowView) {
        // The row stays highlighted while the confirm dialog is open. "No" clears the highlight,
        // and "yes" removes the row and re-evaluates Done.
        imageRowView.setHighlight(true);
        Util.presentConfirmAlert(
                this,
                R.string.deleteSelectedImage,
                null,
                R.string.yes,
                R.string.no,
                (dialog, which) -> {
                    removeImageRow(imageRowView);
                    updateDoneButtonEnabled();
                },
                (dialog, which) -> imageRowView.setHighlight(false));
    }
    //endregion ImageRow Listeners

    @Override
    protected void onResume() {
        super.onResume();
    }

    //region Other Helpers
    void updateDoneButtonEnabled() {
        // Done is enabled when the trimmed detail is non-empty or a deletion is queued. For
        // example, detail "  " with one removed server image enables it, while detail "  " with
        // only new images does not.
        boolean isDetailEmpty = Util.isStringEmpty(detailET.getText().toString().trim());
        // True when at least one remote image is queued for deletion.
        boolean hasDeletedImage = shouldDeleteImageNames.size() > 0;

        boolean isOkay = !isDetailEmpty || hasDeletedImage;

        oDoneButton.setEnabled(isOkay);
    }

    void setupEditedAnswer() {
        Intent intent = getIntent();
        // -1 means the extra is missing. The answer is then looked up in Realm by "aid", and a
        // missing answer sets answerId to null so the activity finishes.
        Integer answerId = intent.getIntExtra("edited_answer_id", -1);
        Answer answer = null;
        if (answerId != -1) {
            answer = mDb.mRealm.where(Answer.class).equalTo("aid", answerId).findFirst();

        }
        if (answer == null) {
            answerId = null;
        }
        if (answerId == null) {
            finish();
            return;
        } else {
            editedAnswer = answer;
        }

        // An answer whose question is not found also finishes the activity.
        Question question = Question.findById(mDb, editedAnswer.question_id);
        if (question == null) {
            finish();
            return;
        }

        oSubjectTV.setText(R.string.editAnswer);
        oDoneButton.setText(R.string.update);
        oQuestionTitleTV.setText(question.title);

        detailET.setText(editedAnswer.detail);

        User user = mDb.getCurrentUser();
        // Only a superadmin or the user whose uid matches the poster's uid may add or delete
        // images.
        boolean isOkay = (user.getType() == UserType.SUPERADMIN) ||
                editedAnswer.poster.uid.equals(user.uid);
        canEditImageAttachments = isOkay;
        addImageBtn.setEnabled(isOkay);

        // setText above fires the text watcher, which may have enabled Done. This line turns it
        // off again so Done stays disabled until the user makes a change.
        oDoneButton.setEnabled(false);
    }

    /**
     * On a fresh start, rows come from the answer's server image names. After recreation, the
     * camera path, the deletion queue and the rows are read back under the keys written in
     * onSaveInstanceState.
     */
    void initImageRows(Bundle savedInstanceState) {
        if (editedAnswer == null) {
            return;
        }
        if (savedInstanceState == null) {
            for (String imgName : editedAnswer.getImgNamesArray()) {
                addImageRow(imgName);
            }
        } else {
            if (savedInstanceState.containsKey("mImageCameraPickerPath")) {
                mImageCameraPickerPath = savedInstanceState.getString("mImageCameraPickerPath");
            }
            if (savedInstanceState.containsKey("shouldDeleteImageNames")) {
                shouldDeleteImageNames = savedInstanceState.getStringArrayList("shouldDeleteImageNames");
            }
            ArrayList<AttachmentInfo> attachmentInfos = savedInstanceState.getParcelableArrayList("imageRowsValues");
            if (attachmentInfos != null) {
                restoreImageRows(attachmentInfos);
            }

        }
    }

    void updateAnswer() {
        EditAnswerActivity activity = this;

        String editedAnswerDetail = detailET.getText().toString().trim();

        showLoadingSpinner();

        // Stays null when no row has a local original path. Server rows are never resent, only
        // their deletions.
        List<String> newImageLocalPaths = null;
        if (imageRowViews.size() > 0) {
            for (ImageRowView imageRowView : imageRowViews) {
                if (imageRowView.attachmentInfo != null &&   imageRowView.attachmentInfo.originalImagePath != null ) {
                    if (newImageLocalPaths == null) {
                        newImageLocalPaths = new ArrayList<>();
                    }
                    newImageLocalPaths.add(imageRowView.attachmentInfo.originalImagePath);
                }
            }
        }
        mWebAPI.editAnswer(
                this,
                editedAnswer.aid,
                editedAnswerDetail,
                newImageLocalPaths,
                shouldDeleteImageNames,
                (success, jsonObject, statusCode) -> {
                    // The reply is dropped while the app is not visible, but the spinner is hidden
                    // first.
                    hideLoadingSpinner();
                    if (!MyApplication.isActivityVisible()) {
                        return;
                    }

                    if (success) {
                        // The server's detail, updated_at and img_names are copied into the Realm
                        // answer inside one write transaction. A reply without "answer" still
                        // finishes the activity.
                        JSONObject answerDict = JSONUtil.getObject(jsonObject, "answer");
                        if (answerDict != null) {
                            String updatedAtString = JSONUtil.getString(answerDict, "updated_at");
                            String imgNames = JSONUtil.getString(answerDict, "img_names");

                            mDb.beginTransaction();

                            activity.editedAnswer.detail = editedAnswerDetail;
                            activity.editedAnswer.setUpdatedAt(mDb.serverDateFormatter.parseDateTime(updatedAtString));
                            activity.editedAnswer.img_names = imgNames;

                            mDb.commitTransaction();
                        }

                        activity.didFinished();
                    } else {
                        // Falls back to "Unknown error" when the reply has no message.
                        String message = JSONUtil.getString(jsonObject, "message", "Unknown error");
                        Util.presentErrorAlert(activity, message);
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The camera path is saved only when a capture is pending. The deletion queue and the
        // attachment info of each row that has one are always saved.
        if (mImageCameraPickerPath != null) {
            outState.putString("mImageCameraPickerPath", mImageCameraPickerPath);
        }
        outState.putStringArrayList("shouldDeleteImageNames", shouldDeleteImageNames);

        ArrayList<AttachmentInfo> attachmentInfos = new ArrayList<>();
        for (ImageRowView imageRowView: imageRowViews) {
            if (imageRowView.attachmentInfo != null) {
                attachmentInfos.add(imageRowView.attachmentInfo);
            }
        }
        outState.putSerializable("imageRowsValues", attachmentInfos);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        Util.dismissKeyboard(this);
        // Local copies of picked images are deleted before leaving.
        removeImageRowsFiles();
        super.onBackPressed();
    }

    void didFinished() {
        // Reports success to the caller.
        setResult(Activity.RESULT_OK);
        finish();
    }
//endregion Other Helpers

    //region Permissions
    void checkPermissionAddImage_WriteStorage() {
        // Storage permission gates the whole add-image sheet, and camera permission is checked
        // separately afterwards.
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            presentAddImageOptions();

        } else {
            requestPermissionAddImage_WriteStorage();
        }
    }

    private void requestPermissionAddImage_WriteStorage() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When a rationale is due, an indefinite snackbar waits until OK is tapped and only then
        // makes the request.
        if (shouldProvideRationale) {
            Snackbar.make(rootView, R.string.permission_write_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, view -> ActivityCompat.requestPermissions(EditAnswerActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_PERM_ADD_IMAGE_WRITE_STORAGE))
                    .show();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERM_ADD_IMAGE_WRITE_STORAGE);
        }
    }

    void checkPermissionAddImage_Camera() {
        // With camera permission already granted, the camera opens at once; otherwise it opens
        // only after the permission result.
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            presentImageCameraPicker();

        } else {
            requestPermissionAddImage_Camera();
        }
    }

    private void requestPermissionAddImage_Camera() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CAMERA);

        if (shouldProvideRationale) {
            Snackbar.make(rootView, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, view -> ActivityCompat.requestPermissions(EditAnswerActivity.this,
                            new String[]{Manifest.permission.CAMERA},
                            REQUEST_PERM_ADD_IMAGE_CAMERA))
                    .show();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_PERM_ADD_IMAGE_CAMERA);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERM_ADD_IMAGE_CAMERA) {
            // Success requires exactly one result and that it is granted. Anything else shows a
            // short "not granted" snackbar.
            if (grantResults.length == 1 &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                presentImageCameraPicker();
            } else {
                Snackbar.make(rootView,
                        R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT)
                        .show();
            }

        } else if (requestCode == REQUEST_PERM_ADD_IMAGE_WRITE_STORAGE) {
            if (grantResults.length == 1 &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                presentAddImageOptions();
            } else {
                Snackbar.make(rootView,
                        R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT)
                        .show();
            }
        } else {
            // Codes not issued by this activity go to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //endregion Permissions

    //region Events
    public void doneButtonClicked(View view) {
        Util.dismissKeyboard(this);
        updateAnswer();
    }

    /**
     * Public handler that takes a View. It reports RESULT_CANCELED and closes the activity.
     */
    public void cancelButtonClicked(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
    //endregion Events
}
