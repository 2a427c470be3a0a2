/*
 * Collects free-text feedback and submits it through the web API, keeping the Done button disabled
 * while the trimmed text is empty. A Done tap first checks a flag that blocks repeat taps while a
 * request is pending, then hides the keyboard and sends. The callback hides the spinner and then
 * either finishes with RESULT_OK or shows the server's message and clears the flag so the user can
 * retry.
 */
package com.melbevel.instarabbi.main;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;

public class FeedbackFormActivity extends BaseActivity {

    private Button oDoneButton;
    private EditText oFeedbackET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback_form);

        initOutlets();
    }


    void initOutlets(){
        oFeedbackET = findViewById(R.id.feedbackET);

        oDoneButton = mFindViewById(R.id.doneButton);
        // Starts disabled; afterTextChanged re-evaluates the button after every edit.
        oDoneButton.setEnabled(false);

        oFeedbackET.addTextChangedListener(new TextWatcher() {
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

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void updateDoneButtonEnabled(){
        // Trimming keeps the button disabled for input that is only whitespace.
        String feedback = oFeedbackET.getText().toString().trim();
        boolean feedbackIsEmpty = Util.isStringEmpty(feedback);

        oDoneButton.setEnabled(!feedbackIsEmpty);
    }

    /**
     * Set on the first Done tap and cleared only on failure; a success finishes the activity, so
     * at most one request is in flight at a time.
     */
    private boolean mIsClickingDoneButton = false;

    void sendFeedback(){
        showLoadingSpinner();

        String feedback = oFeedbackET.getText().toString().trim();

        final FeedbackFormActivity activity = this;
        mWebAPI.sendUserFeedback(this, feedback, (success, response, statusCode) -> {
            hideLoadingSpinner();

            // If the app went to the background meanwhile, a failure shows no alert and the guard
            // is reset so the user can retry; a success still closes the form.
            if (!success && !MyApplication.isActivityVisible()) {
                mIsClickingDoneButton = false;
                return;
            }

            if (success) {
                activity.setResult(RESULT_OK);
                activity.finish();
            } else {
                // Uses a generic message when the response has no "message" value.
                String error = JSONUtil.getString(response, "message", "Unknown error");
                Util.presentErrorAlert(activity, error);
                mIsClickingDoneButton = false;
            }
        });
    }


    public void cancelButtonClicked(View theButton){
        finish();

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onBackPressed() {
        // Hides the soft keyboard before the normal back handling closes the form.
        Util.dismissKeyboard(this);
        super.onBackPressed();
    }

    public void doneButtonClicked(View theButton){
        // Ignores the tap while a send is still pending.
        if (mIsClickingDoneButton) {
            return;
        }
        mIsClickingDoneButton = true;

        Util.dismissKeyboard(this);

        sendFeedback();
    }

}
