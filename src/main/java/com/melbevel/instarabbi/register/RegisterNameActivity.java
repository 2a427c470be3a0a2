/*
 * First registration step: the user types a name, the next button is enabled once the trimmed name
 * has at least four characters, and tapping it asks the server whether the name is acceptable. An
 * accepted name is passed to RegisterEmailPhoneActivity as the registerName extra; a rejected one
 * shows the server's message as a toast and in the info text, which is cleared again on the next
 * edit or submission.
 */
package com.melbevel.instarabbi.register;

import android.content.Intent;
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

public class RegisterNameActivity extends BaseActivity {

    private EditText oNameET;
    private Button oNextButton;
    private TextView oInfoTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_name);

        initOutlets();

        // On a fresh start the button begins disabled and the info text empty, since the watcher
        // only runs after an edit.
        if (savedInstanceState == null) {
            oNextButton.setEnabled(false);
            oInfoTV.setText("");
        }
    }

    void initOutlets() {
        oNameET = mFindViewById(R.id.nameET);
        oNextButton = mFindViewById(R.id.verifyButton);
        oInfoTV = mFindViewById(R.id.infoTV);

        oNameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                textFieldChanges();
            }
        });
        // Done submits only a valid name; returning false otherwise keeps the default handling.
        oNameET.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && isNameValid()) {
                oNextButton.performClick();
                return true;
            } else {
                return false;
            }
        });
    }

    /**
     * Spaces at the ends do not count: "  Abc " trims to three characters and fails, while "Ab c"
     * has four and passes.
     */
    boolean isNameValid() {
        int length = oNameET.getText().toString().trim().length();
        return length >= 4;
    }

    void textFieldChanges() {
        oNextButton.setEnabled(isNameValid());
        oInfoTV.setText("");
    }

    public void nextButtonClicked(View sender) {
        oInfoTV.setText("");
        Util.dismissKeyboard(this);
        showLoadingSpinner();

        // The trimmed name is both checked and forwarded, so the next screen gets exactly the text
        // the server accepted.
        String name = oNameET.getText().toString().trim();

        mWebAPI.checkValidName(this, name, (success, response, statusCode) -> {
            hideLoadingSpinner();

            // The spinner is hidden first, and nothing else happens while the app is not visible.
            if (!MyApplication.isActivityVisible()) {return;}

            if (success) {
                Intent intent = new Intent(this, RegisterEmailPhoneActivity.class);
                intent.putExtra("registerName", name);

                startActivity(intent);

            } else {
                String message = JSONUtil.getString(response, "message");
                mThemeUtil.showProminentToast(message, this, true);
                oInfoTV.setText(message);
            }
        });
    }

    public void cancelButtonClicked(View sender) {
        this.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
}
