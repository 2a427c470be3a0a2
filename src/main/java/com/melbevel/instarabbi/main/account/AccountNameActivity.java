/*
 * Edits the signed-in user's display name. The update button is enabled only while the trimmed
 * name has at least four characters. Tapping it, or pressing Done when the name is valid, sends
 * the name through the web API. On success the name is written to the current user inside a DB
 * transaction and the screen closes; on failure the server's message is shown as a toast and as
 * inline text.
 */
package com.melbevel.instarabbi.main.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;

public class AccountNameActivity extends BaseActivity {
    private EditText oNameET;
    private Button oUpdateButton;
    private TextView oInfoTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_name);
        initOutlets();
        // Only a fresh start pre-fills the stored name. Because the watcher is already attached,
        // setText re-runs textFieldChanges, so a stored name of four or more characters enables
        // the button despite the line above.
        if (savedInstanceState == null) {
            oUpdateButton.setEnabled(false);
            oInfoTV.setVisibility(View.GONE);
            oNameET.setText(mDb.getCurrentUser().name);
        }
    }

    void initOutlets() {
        ((TextView)mFindViewById(R.id.subjectTV)).setText(R.string.editName);
        oNameET = mFindViewById(R.id.nameET);
        oUpdateButton = mFindViewById(R.id.updateButton);
        oInfoTV = mFindViewById(R.id.infoTV);
        oNameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                textFieldChanges();
            }
        });

        oNameET.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && isNameValid()) {
                oUpdateButton.performClick();
                return true;
            }
            return false;
        });

        // Starts disabled, and textFieldChanges recomputes the state on every edit.
        oUpdateButton.setEnabled(false);
    }

    boolean isNameValid() {
        String newName = oNameET.getText().toString().trim();
        // For example, "  Dan " trims to three characters and is rejected, while "Dana" passes.
        return (newName.length() >= 4);
    }

    void textFieldChanges() {
        oUpdateButton.setEnabled(isNameValid());
        oInfoTV.setVisibility(View.GONE);
    }

    public void updateButtonClicked(View view) {
        oInfoTV.setVisibility(View.GONE);
        Util.dismissKeyboard(this);
        showLoadingSpinner();
        String newName = oNameET.getText().toString().trim();
        AccountNameActivity thisActivity = this;
        mWebAPI.updateBasicInfo(this, newName, (success, jsonData, statusCode) -> {
            hideLoadingSpinner();
            // When MyApplication reports no visible activity, the result is dropped without
            // touching the UI.
            if (!MyApplication.isActivityVisible()) {
                return;
            }
            if (success) {
                // The local copy changes only after the server accepts, and the write sits between
                // beginTransaction and commitTransaction.
                mDb.beginTransaction();
                mDb.getCurrentUser().name = newName;
                mDb.commitTransaction();
                finish();
            }
            else {
                String errMessage = JSONUtil.getString(jsonData, "message");
                mThemeUtil.showProminentToast(errMessage, thisActivity, true);
                oInfoTV.setVisibility(View.VISIBLE);
                oInfoTV.setText(errMessage);
            }
        });
    }

    public void cancelButtonClicked(View view) {
        finish();
    }
}
