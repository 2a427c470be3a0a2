/*
 * Lets the user change the account email. A new address must differ from the current one ignoring
 * case and be a valid email, and accounts with a password must also enter one of at least six
 * characters. Each edit runs that check again to enable or disable the update button. Updating
 * asks the web API to check the change; on success it opens AccountUpdateVerifyActivity with the
 * login type and new address, and otherwise it shows the server's message as a toast and inline.
 * mHasPassword, taken from the current user, decides whether the password field and its reveal
 * button are used at all.
 */
package com.melbevel.instarabbi.main.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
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
import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.data.types.LoginType;

public class AccountEmailActivity extends BaseActivity {
    private EditText oEmailET;
    private Button oUpdateButton;
    private EditText oPasswordET;
    private Button oRevealPasswordButton;
    private TextView oInfoTV;

    private String oldEmail;
    private boolean mIsVisiblePassword = false;
    private boolean mHasPassword = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_email);

        User currentUser = mDb.getCurrentUser();
        // Util.isTrue is given true as its fallback argument when reading the user's has_password
        // flag.
        mHasPassword = Util.isTrue(currentUser.has_password, true);
        oldEmail = currentUser.email;

        initOutlets();
        // A fresh start disables update and pre-fills the current email; a restore only reapplies
        // the reveal state, and only for accounts with a password.
        if (savedInstanceState == null) {
            oUpdateButton.setEnabled(false);
            oInfoTV.setVisibility(View.GONE);
            String email = currentUser.email;
            if (!Util.isStringEmpty(email)) {
                oEmailET.setText(email);
            }
        }
        else if (mHasPassword) {
            mIsVisiblePassword = savedInstanceState.getBoolean("isVisiblePassword");
            updateVisiblePassword();
        }
    }

    void initOutlets() {
        ((TextView)mFindViewById(R.id.subjectTV)).setText(R.string.editEmail);
        oEmailET = mFindViewById(R.id.emailET);
        oUpdateButton = mFindViewById(R.id.updateButton);
        oPasswordET = mFindViewById(R.id.passwordET);
        oRevealPasswordButton = mFindViewById(R.id.revealPasswordButton);
        oInfoTV = mFindViewById(R.id.infoTV);
        oEmailET.addTextChangedListener(new TextWatcher() {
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

        // The Done key submits only when the input is valid; otherwise it returns false so the
        // event is not consumed.
        oEmailET.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && isInputValid()) {
                oUpdateButton.performClick();
                return true;
            }
            return false;
        });

        if (mHasPassword) {
            oPasswordET.addTextChangedListener(new TextWatcher() {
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
        }
        else {
            // Passwordless accounts hide both controls, and isInputValid then skips the password
            // length check.
            oPasswordET.setVisibility(View.GONE);
            oRevealPasswordButton.setVisibility(View.GONE);
        }
    }

    boolean isInputValid() {
        String newEmail = oEmailET.getText().toString().trim();
        String password = oPasswordET.getText().toString();
        return !newEmail.equalsIgnoreCase(oldEmail) && Util.isValidEmail(newEmail) && (!mHasPassword || password.length() >= 6);
    }

    void textFieldChanges() {
        oUpdateButton.setEnabled(isInputValid());
        oInfoTV.setVisibility(View.GONE);

        if (mHasPassword) {
            // The reveal button shows only while the password field has text.
            boolean isEmptyPassword = (oPasswordET.getText().toString().length() == 0);
            int newVisibility = isEmptyPassword ? View.GONE : View.VISIBLE;
            if (oRevealPasswordButton.getVisibility() != newVisibility) {
                oRevealPasswordButton.setVisibility(newVisibility);
            }
        }
    }

    public void revealPasswordButtonClicked(View view) {
        mIsVisiblePassword = !mIsVisiblePassword;
        updateVisiblePassword();
    }

    void updateVisiblePassword() {
        if (mIsVisiblePassword) {
            // HideReturnsTransformationMethod shows the characters plainly, while
            // PasswordTransformationMethod masks them.
            oPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            oRevealPasswordButton.setText(R.string.hidePassword);
        }
        else {
            oPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
            oRevealPasswordButton.setText(R.string.revealPassword);
        }
        // Puts the cursor back at the end of the text after the transformation is swapped.
        oPasswordET.setSelection(oPasswordET.getText().length());
    }


    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean("isVisiblePassword", mIsVisiblePassword);
        super.onSaveInstanceState(bundle);
    }

    public void updateButtonClicked(View view) {
        oInfoTV.setVisibility(View.GONE);
        Util.dismissKeyboard(this);
        showLoadingSpinner();
        String newEmail = oEmailET.getText().toString().trim();
        // Passwordless accounts send an empty password.
        String password = "";
        if (mHasPassword) {
            password = oPasswordET.getText().toString();
        }
        AccountEmailActivity thisActivity = this;
        mWebAPI.checkChangingInfo(this, newEmail, LoginType.EMAIL, password, (success, jsonData, statusCode) -> {
            hideLoadingSpinner();
            // When MyApplication reports no visible activity, the result is dropped without
            // touching the UI.
            if (!MyApplication.isActivityVisible()) {
                return;
            }
            if (success) {
                Intent intent = new Intent(thisActivity, AccountUpdateVerifyActivity.class);
                // The verify screen receives the login type value and the new address; the address
                // is not stored locally here.
                intent.putExtra("verifyType", LoginType.EMAIL.value);
                intent.putExtra("verifyInfo", newEmail);
                thisActivity.startActivity(intent);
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
