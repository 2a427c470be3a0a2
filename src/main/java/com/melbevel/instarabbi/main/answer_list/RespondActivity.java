/*
 * Shows a question with its answers and a compose cell where the current user writes a reply,
 * attaches up to five images and sends it. onCreate resolves the question from Realm, then builds
 * linearizedData, a flat list of cell infos rendered by RespondRecyclerViewAdapter, whose
 * callbacks edit that list. Adding an image runs through a storage permission check, a bottom
 * sheet, an optional camera permission check, a picker and onActivityResult before onImagesChosen
 * inserts a row. The typed text is kept as question.answer_draft on pause and on back. The send
 * callback either stores the result and finishes or re-enables sending.
 */
package com.melbevel.instarabbi.main.answer_list;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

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
import com.melbevel.instarabbi.data.MyRecyclerView;
import com.melbevel.instarabbi.data.model.Answer;
import com.melbevel.instarabbi.data.model.Question;
import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.data.types.QuestionStatus;
import com.melbevel.instarabbi.data.types.UserType;
import com.melbevel.instarabbi.main.AttachmentInfo;
import com.melbevel.instarabbi.main.ask_edit_question.ImageViewerActivity;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.core.ImagePickerImpl;

import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RespondActivity extends BaseActivity implements RespondRecyclerViewAdapter.AdapterListener,
        ImagePickerCallback, GeneralBottomSheetDialogFragment.DialogListener {

    /**
     * Permission request codes, matched in onRequestPermissionsResult. The bottom sheet values
     * below travel separately as row userData, so the equal numbers don't clash.
     */
    private static final int REQUEST_PERM_ADD_IMAGE_CAMERA = 0;
    private static final int REQUEST_PERM_ADD_IMAGE_WRITE_STORAGE = 1;

    /**
     * Row userData values for the add-image bottom sheet, checked in
     * generalBottomSheetDialogFragment_selectAndDismissed.
     */
    private static final int REQUEST_BOTTOM_SHEET_CAMERA = 0;
    private static final int REQUEST_BOTTOM_SHEET_PHOTO = 1;

    private LinearLayout rootView;
    private MyRecyclerView recyclerView;
    private RespondRecyclerViewAdapter adapter;

    /**
     * Cells in display order: the Respond cell, then attachment rows, an empty spacer, answers
     * newest first, and the question last. addImageRow relies on the Respond cell and the
     * attachment rows forming the leading run.
     */
    private List<RespondCellInfo> linearizedData;
    /**
     * The Respond cell held in linearizedData; most handlers here read or write its responseText
     * and canAddAttachment.
     */
    private RespondCellInfo responseCI; //Respond cell info
    private RealmResults<Answer> answers;
    private Question question;
    /**
     * Ensures the layout listener in setupKeyboardObserver is added only once, although onResume
     * runs many times.
     */
    private boolean hasSetupKeyboard = false;
    /**
     * Set in initOutlets before linearizeData reads it; true for the question poster or a
     * superadmin.
     */
    private boolean canEditImageAttachments = true;
    /**
     * Pixels hidden below the visible window frame, refreshed on each layout; a value above 0 is
     * taken to mean the keyboard is showing.
     */
    private int keyboardHeight = 0;

    /**
     * Null once onCreate finds no usable id or question, after which the activity finishes.
     */
    private Integer questionId;
    TextView oSubjectTV;
    Button oDoneButton;


    /**
     * Set when a permission grant arrives and consumed in onResume, so the picker or options sheet
     * opens from the resumed activity.
     */
    private boolean presentImageCameraPickerOnResume = false;
    private boolean presentAddImageOptionsOnResume = false;

    /**
     * Output path returned by the camera picker. It is saved across recreation so onActivityResult
     * can reinitialize a new picker with it.
     */
    private String mImageCameraPickerPath;
    private ImagePickerImpl mImagePicker;

    /**
     * Cleared after a successful send so saveDraft no longer writes the sent text back as a draft.
     */
    private boolean oShouldSaveDraft = true;
    /**
     * Guards doneButtonClicked against a second send until the callback resets it on failure.
     */
    private boolean mIsClickingDoneButton = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_respond_question);

        // A fresh launch reads the id from the intent, and a recreated activity reads the one
        // onSaveInstanceState stored; -1 marks an absent id.
        if (savedInstanceState == null) {
            questionId = getIntent().getIntExtra("question_id", -1);
        } else {
            questionId = savedInstanceState.getInt("question_id", -1);
        }

        if (questionId == -1) {
            questionId = null;
        }
        else {
            // The id must match a stored question's qid; otherwise the screen has nothing to show.
            question = mDb.mRealm.where(Question.class).equalTo("qid", questionId).findFirst();
            if (question == null) {
                questionId = null;
            }
        }

        // finish() does not end onCreate, so it returns here before the setup below dereferences
        // the missing question.
        if (questionId == null) {
            finish();
            return;
        }

        // Order matters here. initOutlets sets canEditImageAttachments and the done button that
        // linearizeData uses, and getAnswers must fill answers before linearizeData reads them.
        initOutlets();

        getAnswers();
        linearizeData(savedInstanceState);

        setupRecyclerView();
    }

    void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter receives linearizedData, and every later edit to that list here is followed
        // by notifyDataSetChanged.
        adapter = new RespondRecyclerViewAdapter(mThemeUtil, 
        		mDb, linearizedData, this, this);
        recyclerView.setAdapter(adapter);
    }

    void linearizeData(Bundle savedInstanceState) {
        //Respond
        {
            // An existing list is cleared rather than replaced, so the same instance stays in
            // place.
            if (linearizedData == null) {
                linearizedData = new ArrayList<>();
            }
            else {
                linearizedData.clear();
            }

            RespondCellInfo ci = new RespondCellInfo();
            ci.type = RespondCellInfo.Type.Respond;
            // The compose text starts from any saved draft, or is empty.
            ci.responseText = question.answer_draft == null ? "" : question.answer_draft;
            ci.isAsker = question.poster.uid.equals(mDb.getCurrentUser().uid);
            linearizedData.add(ci);
            responseCI = ci;
        }

        int numAttachments = 0;

        // After recreation, the pending camera path and the attachment rows are restored from the
        // bundle. The attachments follow the Respond cell directly, as addImageRow expects.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("mImageCameraPickerPath")) {
                mImageCameraPickerPath = savedInstanceState.getString("mImageCameraPickerPath");
            }

            ArrayList<AttachmentInfo> attachmentItems = savedInstanceState.getParcelableArrayList("attachmentValues");
            if (attachmentItems != null) {
                for (AttachmentInfo info : attachmentItems) {
                    RespondCellInfo item = new RespondCellInfo();
                    item.type = RespondCellInfo.Type.AttachmentRow;
                    item.attachmentInfo = info;
                    linearizedData.add(item);
                    numAttachments++;
                }
            }
        }

        // Five attachments at most: with 5 restored rows, 5 < 5 is false and the add button is
        // off.
        responseCI.canAddAttachment = canEditImageAttachments && numAttachments < 5;

        //Empty spacing
        {
            RespondCellInfo ci = new RespondCellInfo();
            ci.type = RespondCellInfo.Type.EmptySpacing;
            linearizedData.add(ci);
        }

        User questionPoster = question.poster;

        // The query sorts ascending by created_at, so walking from the last index down puts the
        // newest answer first.
        int numAnswers = answers == null ? 0 : answers.size();
        if (numAnswers > 0) {
            for (int i = numAnswers-1; i >= 0; i--) {
                Answer a = answers.get(i);

                if (a == null) {
                    continue;
                }

                RespondCellInfo ci = new RespondCellInfo();
                ci.type = RespondCellInfo.Type.Answer;
                ci.question = question;
                ci.answer = a;
                // An answer counts as the asker's when its poster matches the question poster, or
                // when the question has no poster.
                ci.isAsker = (questionPoster == null || a.poster.uid.equals(questionPoster.uid));

                //'Remove disclaimer' logic...
                if (ci.isAsker) {
                    ci.answerWithoutDisclaimer = a.detail;
                }
                else {
                    // For other people's answers, everything from the last case-insensitive
                    // "disclaimer" onward is cut and the rest trimmed. For example, "You may.
                    // Disclaimer: see rules" becomes "You may.", and text without the word is kept
                    // whole.
                    String disclaimer = "disclaimer";
                    int index = a.detail.toLowerCase().lastIndexOf(disclaimer);
                    if (index == -1) {
                        ci.answerWithoutDisclaimer = a.detail;
                    }
                    else {
                        ci.answerWithoutDisclaimer = a.detail.substring(0, index).trim();
                    }
                }

                linearizedData.add(ci);
            }
        }

        //Question
        {
            // The question cell goes last, after the answers, and is always marked as the asker's.
            RespondCellInfo ci = new RespondCellInfo();
            ci.type = RespondCellInfo.Type.Question;
            ci.question = question;
            ci.isAsker = true;
            linearizedData.add(ci);
        }

        // Sets the send button from the current text, so a restored draft of four or more
        // characters enables it at once.
        updateDoneButtonEnabled();
    }

    void getAnswers() {
        // With no question, answers stays null and linearizeData counts zero answers.
        if (question == null) {
            this.answers = null;
            return;
        }

        this.answers = mDb.mRealm.where(Answer.class)
                .equalTo("question_id", questionId)
                .sort("created_at", Sort.ASCENDING)
                .findAll();
    }

    void initOutlets() {
        rootView = findViewById(R.id.rootView);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        oSubjectTV = mFindViewById(R.id.subjectTV);
        oDoneButton = mFindViewById(R.id.doneButton);

        User currentUser = mDb.getCurrentUser();
        // Decides the title (reply for the poster, answer for others) and, together with the
        // superadmin check, whether images may be added or deleted.
        boolean isQuestionPoster = question.poster.uid.equals(currentUser.uid);

        int subject = isQuestionPoster ? R.string.reply : R.string.answer;
        oSubjectTV.setText(subject);
        oDoneButton.setText(R.string.send);

        canEditImageAttachments = currentUser.getType() == UserType.SUPERADMIN || isQuestionPoster;

        // Treats a touch on the list that ends within 5 px of where it began as a tap. A tap
        // dismisses a showing keyboard and consumes the event; larger moves return false so
        // scrolling still works.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            RespondActivity activity = RespondActivity.this;

            private float startX;
            private float startY;

            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);

                if (differenceX > 5 /* px */ || differenceY > 5 /* px */) {
                    return false;
                }

                return true;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // The start point is kept for comparison at ACTION_UP; other actions,
                        // including ACTION_MOVE, fall through to return false.
                        startX = event.getX();
                        startY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        float endX = event.getX();
                        float endY = event.getY();
                        if (isAClick(startX, endX, startY, endY)) {
                            // keyboardHeight comes from setupKeyboardObserver; at 0 no keyboard is
                            // assumed and only the click is performed.
                            if (keyboardHeight > 0) {
                                Util.dismissKeyboard(activity);
                            }
                            v.performClick();
                            return true;
                        }
                    }
                }

                return false;
            }
        });
    }

    @Override
    public void detailETChanged(String newText) {
        // Stored trimmed, so leading or trailing spaces neither count toward the length rule in
        // updateDoneButtonEnabled nor get saved in the draft.
        responseCI.responseText = newText.trim();
        updateDoneButtonEnabled();
    }

    @Override
    public void userWantsToViewImage(String path, boolean isUri) {
        // The viewer gets the path under one of two extra keys, which tells it whether the string
        // is a Uri or a file path.
        Intent intent = new Intent(this, ImageViewerActivity.class);
        if (isUri) {
            final String IMAGE_URI = "ImageUri";
            intent.putExtra(IMAGE_URI, path);
        }
        else {
            final String IMAGE_PATH = "ImagePath";
            intent.putExtra(IMAGE_PATH, path);
        }
        startActivity(intent);
    }

    @Override
    public void userWantsToDeleteAttachment(RespondRecyclerViewAdapter.AttachmentCell cell, int position) {
        // The cell stays highlighted while the confirm dialog is open, and answering no removes
        // the highlight.
        cell.setHighlight(true);

        Util.presentConfirmAlert(this, R.string.deleteSelectedImage, null, R.string.yes, R.string.no,
                (dlg, which) -> {
                    // position indexes linearizedData, so the row is read before removal and its
                    // image files can be deleted afterward.
                    RespondCellInfo deletedCI = linearizedData.get(position);
                    linearizedData.remove(position);
                    // Adding is re-enabled whenever the user may edit attachments, without
                    // recounting the rows.
                    responseCI.canAddAttachment = canEditImageAttachments;
                    removeAttachmentFile(deletedCI);
                    adapter.notifyDataSetChanged();
                    updateDoneButtonEnabled();

                },
                (dialog, which) -> {
                    cell.setHighlight(false);
                });
    }

    @Override
    public void userClicksAddImage() {
        addImageBtnClicked();
    }

    void setupKeyboardObserver() {
        if (this.hasSetupKeyboard) return;
        this.hasSetupKeyboard = true;

        // Watches the first child of the content frame. Each global layout recomputes
        // keyboardHeight as the root view height minus the visible frame's bottom; a 2000 px root
        // with a visible bottom of 1200 gives 800.
        View activityRootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            activityRootView.getWindowVisibleDisplayFrame(r);
            keyboardHeight = activityRootView.getRootView().getHeight() - r.bottom;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A pending options sheet or camera picker from a permission grant is shown here, and its
        // flag is cleared so it opens once. The keyboard observer is set up on resumes without
        // such a request.
        if (presentAddImageOptionsOnResume) {
            presentAddImageOptionsOnResume = false;
            presentAddImageOptions();
        }
        else if (presentImageCameraPickerOnResume) {
            presentImageCameraPickerOnResume = false;
            presentImageCameraPicker();
        }
        else {
            setupKeyboardObserver();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onBackPressed() {
        // Leaving by back discards the attachments: their image files are deleted, and only the
        // text is kept as a draft.
        Util.dismissKeyboard(this);
        removeAllAttachmentFiles();
        saveDraft();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Saving on each pause writes the text to Realm, including when the activity finishes
        // after a cancel or a send.
        saveDraft();
        super.onPause();
    }

    void saveDraft() {
        // Skipped once a send has succeeded, so the cleared draft isn't overwritten.
        if (!oShouldSaveDraft) {
            return;
        }

        mDb.beginTransaction();
        question.answer_draft = responseCI.responseText;
        mDb.commitTransaction();
    }

    public void doneButtonClicked(View v) {
        // A second tap before the send callback runs is ignored; the flag is reset only on
        // failure.
        if (mIsClickingDoneButton) {
            return;
        }
        mIsClickingDoneButton = true;

        Util.dismissKeyboard(this);
        respondQuestion();
    }

    public void cancelButtonClicked(View v) {
        // Cancel reports RESULT_CANCELED, and the draft is still saved by onPause as the activity
        // finishes.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    void addImageBtnClicked() {
        Util.dismissKeyboard(this);
        
        // The storage check runs 250 ms later on the main looper, after the keyboard dismissal
        // above.
        final long PERM_REQUEST_DELAY_MILLIS = 250;
        new Handler(Looper.getMainLooper()).postDelayed(this::checkPermissionAddImage_WriteStorage, PERM_REQUEST_DELAY_MILLIS);
    }

    void checkPermissionAddImage_WriteStorage() {
        // Storage permission comes first. If it is granted, the options sheet opens; otherwise a
        // request is made, and the result handler resumes the flow.
        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            presentAddImageOptions();
        }
        else {
            requestPermissionAddImage_WriteStorage();
        }
    }

    private void requestPermissionAddImage_WriteStorage() {
        // When the system says a rationale is due, the request waits until the user taps OK on an
        // indefinite snackbar; otherwise it is made at once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar.make(rootView, R.string.permission_write_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, view -> {
                        ActivityCompat.requestPermissions(RespondActivity.this,
                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                REQUEST_PERM_ADD_IMAGE_WRITE_STORAGE);
                    })
                    .show();
        }
        else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERM_ADD_IMAGE_WRITE_STORAGE);
        }
    }

    void checkPermissionAddImage_Camera() {
        // Only the camera row needs this check; the photo library row goes straight to the picker.
        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            presentImageCameraPicker();
        }
        else {
            requestPermissionAddImage_Camera();
        }
    }

    private void requestPermissionAddImage_Camera() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Snackbar.make(rootView, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, view -> {
                        ActivityCompat.requestPermissions(RespondActivity.this,
                                new String[]{ Manifest.permission.CAMERA },
                                REQUEST_PERM_ADD_IMAGE_CAMERA);
                    })
                    .show();
        }
        else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_PERM_ADD_IMAGE_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERM_ADD_IMAGE_CAMERA) {
            // A grant sets a flag that onResume acts on, instead of opening the picker here. A
            // denial or a cancelled request with empty results shows a short snackbar.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                presentImageCameraPickerOnResume = true;
            }
            else {
                Snackbar.make(rootView, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == REQUEST_PERM_ADD_IMAGE_WRITE_STORAGE) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                presentAddImageOptionsOnResume = true;
            }
            else {
                Snackbar.make(rootView, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
            }
        }
        else {
            // Request codes not issued here go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        // Display images
        for (ChosenImage image : list) {
            addImageRow(image.getThumbnailPath(), image.getOriginalPath());
        }

        mImageCameraPickerPath = null;
    }

    @Override
    public void onError(String s) {
        // Clears the pending camera path and hides the spinner shown in onActivityResult.
        mImageCameraPickerPath = null;
        hideLoadingSpinner();
    }

    void presentAddImageOptions() {
        // Builds a two-row sheet; each row's userData tells the selection callback which source
        // was picked.
        final String title = getString(R.string.additionalInfo);

        ArrayList<GeneralBottomSheetRowInfo> rows = new ArrayList<>();

        {
            GeneralBottomSheetRowInfo info = new GeneralBottomSheetRowInfo();
            info.title = getString(R.string.camera);
            info.iconName = mThemeUtil.themedDrawableName("camera_action_icon");
            info.userData = REQUEST_BOTTOM_SHEET_CAMERA;
            rows.add(info);
        }
        {
            GeneralBottomSheetRowInfo info = new GeneralBottomSheetRowInfo();
            info.title = getString(R.string.photoLibrary);
            info.iconName = mThemeUtil.themedDrawableName("image_icon");
            info.userData = REQUEST_BOTTOM_SHEET_PHOTO;
            rows.add(info);
        }

        GeneralBottomSheetDialogFragment dialog = GeneralBottomSheetDialogFragment.newInstance(title, rows);
        dialog.show(getSupportFragmentManager(), "image_options");
    }

    @Override
    public void generalBottomSheetDialogFragment_selectAndDismissed(int requestCode, int userData) {
        // requestCode is not consulted; only the row's userData selects the camera or the library.
        if (userData == REQUEST_BOTTOM_SHEET_CAMERA) {
            checkPermissionAddImage_Camera();
        }
        else if (userData == REQUEST_BOTTOM_SHEET_PHOTO) {
            presentImageDevicePicker();
        }
    }

    void presentImageDevicePicker() {
        // The picker is kept in mImagePicker so onActivityResult can submit the result to it.
        mImagePicker = new CustomImagePicker(this, this);
        ((ImagePicker) mImagePicker).pickImage();
    }

    void presentImageCameraPicker() {
        mImagePicker = new CameraImagePicker(this);
        mImagePicker.setImagePickerCallback(this);
        // Thumbnails are requested so onImagesChosen can pass a thumbnail path. The output path
        // the picker returns is kept so it survives recreation.
        mImagePicker.shouldGenerateMetadata(false);
        mImagePicker.shouldGenerateThumbnails(true);
        mImageCameraPickerPath = ((CameraImagePicker) mImagePicker).pickImage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks do nothing, so the spinner is only shown for results that will
        // be processed.
        if (resultCode != RESULT_OK) return;

        if (requestCode == Picker.PICK_IMAGE_DEVICE) {
            // IS IT POSSIBLE THAT LOADING SPINNER IS HIDDEN WHEN THIS ACTIVITY IS RESTARTED?
            showLoadingSpinner();

            // If the activity was recreated while the picker was open, mImagePicker is gone, and a
            // new one is made to receive the result.
            if (mImagePicker == null) {
                mImagePicker = new CustomImagePicker(this, this);
            }
            mImagePicker.submit(data);
            updateDoneButtonEnabled();
        }
        else if (requestCode == Picker.PICK_IMAGE_CAMERA) {
            // IS IT POSSIBLE THAT LOADING SPINNER IS HIDDEN WHEN THIS ACTIVITY IS RESTARTED?
            showLoadingSpinner();

            if (mImagePicker == null) {
                mImagePicker = new CameraImagePicker(this);
                mImagePicker.setImagePickerCallback(this);
                // The saved output path lets the new camera picker find the captured image.
                if (mImageCameraPickerPath != null) {
                    ((CameraImagePicker) mImagePicker).reinitialize(mImageCameraPickerPath);
                }
            }

            mImagePicker.submit(data);

            updateDoneButtonEnabled();
        }
    }

    void removeAttachmentFile(RespondCellInfo ci) {
        // Rows without an original path are skipped, thumbnail included; delete failures are only
        // logged.
        if (ci.attachmentInfo == null || ci.attachmentInfo.originalImagePath == null) {
            return;
        }

        File originalFile = new File(ci.attachmentInfo.originalImagePath);
        File thumbFile = ci.attachmentInfo.thumbImagePath == null ? null : new File(ci.attachmentInfo.thumbImagePath);

        if (originalFile.exists()) {
            if (!originalFile.delete()) {
                Util.log("originalFile is not deleted");
            }
        }

        if (thumbFile != null && thumbFile.exists()) {
            if (!thumbFile.delete()) {
                Util.log("Thumb File is not deleted");
            }
        }

    }

    void removeAllAttachmentFiles(){
        // Deletes the files of every attachment row; it is used when the screen is left by back.
        for (RespondCellInfo ci : linearizedData){
           if ( ci.type == RespondCellInfo.Type.AttachmentRow){
                removeAttachmentFile(ci);
            }
        }
    }

    void addImageRow(String thumbImagePath, String originalImagePath) {

        // The path may be a file path or a Uri string. An existing file is measured directly;
        // otherwise the size is read through the Uri.
        Uri imageUri = Uri.parse(originalImagePath);
        File attachedImageFile= new File(originalImagePath);
        long imageSize = 0;
        // Size is in KB rounded up, so only an empty or unreadable file gives 0 and is rejected
        // below.
        if (attachedImageFile.exists()) {
            // For example, 1500 bytes gives ceil(1.46) = 2 KB, and a 1-byte file gives 1.
            imageSize = (long) Math.ceil(attachedImageFile.length()/1024.0);
        } else {
            imageSize = (long) Math.ceil(FileUtils.getFileSize(this,imageUri)/1024.0);
        }
        // The spinner shown in onActivityResult is hidden here whether or not the image is
        // accepted.
        hideLoadingSpinner();

        if (imageSize == 0) {
            mThemeUtil.showProminentToast("There's something wrong with the image", this, true);
            return;
        }

        RespondCellInfo ci = new RespondCellInfo();
        ci.type = RespondCellInfo.Type.AttachmentRow;
        AttachmentInfo info=new AttachmentInfo();
        info.thumbImagePath = thumbImagePath;
        info.originalImagePath = originalImagePath;
        info.canDeleteAttachment = canEditImageAttachments;
        info.sizeKb = imageSize;
        // Without a thumbnail file, a bitmap is made from the image Uri instead.
        if (thumbImagePath == null) {
            info.thumbBitmap=FileUtils.getThumbnail(this, imageUri);
        }
        ci.attachmentInfo = info;

        //Insert directly below responseCI
        int insertIndex = 0;
        int numAttachments = 0;

        // Walks the leading run of Respond and attachment cells and stops at the first other cell.
        // For [Respond, Att, Att, Spacing, ...], insertIndex ends at 3 and numAttachments at 2, so
        // the new row goes after the existing attachments.
        for (int i = 0; i < linearizedData.size(); i++) {
            RespondCellInfo item = linearizedData.get(i);
            if (item.type == RespondCellInfo.Type.Respond) {
                //nop
            }
            else if (item.type == RespondCellInfo.Type.AttachmentRow) {
                numAttachments++;
            }
            else {
                break;
            }

            insertIndex++;
        }

        linearizedData.add(insertIndex, ci);
        // The count includes the new row. With 3 rows before it, 4 < 5 leaves adding on; with 4
        // before it, the fifth row turns adding off.
        responseCI.canAddAttachment = canEditImageAttachments && ((numAttachments + 1) < 5);

        adapter.notifyDataSetChanged();
    }

    void updateDoneButtonEnabled() {
        if (responseCI == null) {
            return;
        }

        // Enabled only for text longer than three characters: "okay" enables sending, "ok" does
        // not.
        boolean enabled = !Util.isStringEmpty(responseCI.responseText) && responseCI.responseText.length() > 3;
        oDoneButton.setEnabled(enabled);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves what onCreate and linearizeData read back: the camera output path, the attachment
        // infos and the question id.
        if (mImageCameraPickerPath != null) {
            savedInstanceState.putString("mImageCameraPickerPath", mImageCameraPickerPath);
        }

        ArrayList<AttachmentInfo> attachmentValues = new ArrayList<>();
        for (RespondCellInfo ci : linearizedData) {
            if (ci.type == RespondCellInfo.Type.AttachmentRow) {
                attachmentValues.add(ci.attachmentInfo);
            }
        }

        if (attachmentValues.size() > 0) {
            savedInstanceState.putParcelableArrayList("attachmentValues", attachmentValues);
        }
        
        if (question != null) {
        	savedInstanceState.putInt("question_id", question.qid);
        }
        
        super.onSaveInstanceState(savedInstanceState);
    }

    void respondQuestion() {
        // detail is the trimmed text from detailETChanged. Attachments are sent as their original
        // image paths in list order, or as null when there are none.
        String detail = responseCI.responseText;
        User currentUser = mDb.getCurrentUser();

        // The button is disabled and the spinner shown while the request runs; the callback hides
        // the spinner on every path.
        oDoneButton.setEnabled(false);
        showLoadingSpinner();

        List<String> filePathList = null;
        for(RespondCellInfo ci: linearizedData) {
            if(ci.type ==  RespondCellInfo.Type.AttachmentRow) {
                if (filePathList == null) {
                    filePathList = new ArrayList<String>();
                }
                filePathList.add(ci.attachmentInfo.originalImagePath);

            }
        }

        RespondActivity activity = RespondActivity.this;
        // Runs on callback; a failure that arrives while the activity is not visible is dropped
        // without touching Realm, and the done guard and button are reset so a later tap can
        // resend. An accepted answer (success or 429) is stored and the screen finishes either way.
        mWebAPI.submitAnswer(this, questionId, detail, null, filePathList, (success, response, statusCode) -> {
            hideLoadingSpinner();

            if (!success && statusCode != 429 && !MyApplication.isActivityVisible()) {
                mIsClickingDoneButton = false;
                updateDoneButtonEnabled();
                return;
            }

            // Uses the question field rather than a fresh query, so the object loaded in onCreate
            // is the one updated.
            Question question = activity.question;

            if (success) {
                activity.responseCI.responseText = "";
                activity.oShouldSaveDraft = false;

                // The server's answer object is completed locally with the sent text and the
                // current user as poster before it is stored.
                JSONObject answer = JSONUtil.getObject(response, "answer");
                JSONObject lockedBy = JSONUtil.getObject(response, "lockedBy");

                //Add user info
                JSONUtil.putObject(answer, "detail", detail);
                JSONObject postObj = new JSONObject();
                JSONUtil.putObject(postObj, "id", currentUser.uid);
                JSONUtil.putObject(postObj, "name", currentUser.name);
                JSONUtil.putInt(postObj, "type", currentUser.getType().value);
                JSONUtil.putObject(answer, "poster", postObj);

                JSONObject questionObj = JSONUtil.getObject(response, "question");
                QuestionStatus status = QuestionStatus.fromInt(JSONUtil.getInt(questionObj, "status"));

                // The status, lock holder, updated time and cleared draft are written to the
                // question in one transaction with the new answers.
                mDb.beginTransaction();

                question.setStatus(status);
                question.locked_by = User.getOrCreateSimpleUserInfo(activity.mDb, lockedBy, false);

                question.answer_draft = "";

                String updated_at_string = JSONUtil.getString(questionObj, "updated_at");
                question.setUpdatedAt(activity.mDb.serverDateFormatter.parseDateTime(updated_at_string));

                JSONArray answers = new JSONArray();
                answers.put(answer);

                // Any unread answers in the response are stored together with the new one in the
                // same call.
                if (response.has("unreadAnswers")) {
                    JSONArray unreadAnswers = JSONUtil.getArray(response, "unreadAnswers");
                    for (int i = 0; i < unreadAnswers.length(); i++) {
                        answers.put(JSONUtil.getObject(unreadAnswers, i));
                    }
                }

                Answer.processAnswersJSON(mDb, questionId, answers, false);

                activity.mDb.commitTransaction();

                Util.dismissKeyboard(activity);
                activity.finishUpdating();
            } else {
                // A 429 is handled as accepted but pending: the question is flagged
                // answer_pending, its draft is cleared, and the screen finishes.
                if (statusCode == 429) {
                    activity.mDb.beginTransaction();
                    question.answer_pending = true;
                    question.answer_draft = "";

                    activity.mDb.commitTransaction();
                    Util.dismissKeyboard(activity);
                    activity.finishUpdating();
                } else {
                    // Other failures keep the screen open, show the error and leave the text
                    // intact for another try.
                    Util.dismissKeyboard(activity);
                    Util.presentErrorMessage(activity, response);
                    updateDoneButtonEnabled();
                }

                // Reset on both failure branches; after a 429 the activity is finishing anyway.
                mIsClickingDoneButton = false;
            }
        });
    }

    void finishUpdating() {
        // RESULT_OK tells the caller that an answer was sent or marked pending.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
