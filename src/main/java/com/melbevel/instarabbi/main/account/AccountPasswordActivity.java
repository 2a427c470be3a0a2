/*
 * Lets the current user change their password, or create one when the stored user has none, by
 * checking the fields locally before sending them to the web API. onCreate reads has_password from
 * the stored user. That flag decides whether the current-password field takes part in the title,
 * validation, reveal toggling and the request. checkValidInput runs each field through
 * isEditTextError and, at the first failure, marks only that field as errored through
 * updateErrorTF and opens the keyboard on it. updateButtonClicked sends the passwords, and on
 * success it flags the stored user as having a password and closes the screen.
 */
package com.melbevel.instarabbi.main.account;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.model.User;

import java.util.ArrayList;

public class AccountPasswordActivity extends BaseActivity {
  private EditText oCurrentPasswordET, oNewPasswordET, oConfirmNewPasswordET;
  private Button oRevealPasswordButton;
  private TextView oInfoTV;

  private boolean mIsVisiblePassword = false;
  /**
   * Set in onCreate from the stored user. When false, the current-password field is left out of
   * validation, reveal toggling and the request, and the title asks to create a password instead
   * of editing it.
   */
  private boolean mHasPassword = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_account_password);

    User currentUser = mDb.getCurrentUser();
    mHasPassword = Util.isTrue(currentUser.has_password, true);

    // Must run after mHasPassword is set, because initOutlets picks the title string from it.
    initOutlets();

    // On a fresh start the info label starts hidden. On recreation only the reveal flag is read
    // back from the bundle and reapplied to the fields.
    if (savedInstanceState == null) {
      oInfoTV.setVisibility(View.GONE);
    } else {
      mIsVisiblePassword = savedInstanceState.getBoolean("isVisiblePassword");
      updateVisiblePassword();
    }
  }

  /**
   * A null or empty message hides the label, so updateErrorTF(null, null) clears it.
   */
  void updateInfoLabel(String errorMessage) {
    if (Util.isStringEmpty(errorMessage)) {
      oInfoTV.setVisibility(View.GONE);
    } else {
      oInfoTV.setVisibility(View.VISIBLE);
      oInfoTV.setText(errorMessage);
    }
  }

  /**
   * Marks at most one field as errored and resets every other field. Passing null resets them all,
   * since no field equals null.
   */
  void updateErrorTF(EditText errorEditText, String errorText) {
    ArrayList<EditText> editTexts = getAllTextFields();

    for (int i = 0; i < editTexts.size(); ++i) {
      EditText et = editTexts.get(i);
      if (et == errorEditText) {
        updateETBackground(et, true);
      } else {
        updateETBackground(et, false);
      }
    }
    updateInfoLabel(errorText);
  }

  void updateETBackground(EditText et, boolean isError) {
    if (isError) {
      et.setBackgroundResource(mThemeUtil.editTextBackgroundErrorDrawable());
    } else {
      et.setBackgroundResource(mThemeUtil.editTextBackgroundDrawable());
    }
  }

  /**
   * The order sets which error is reported first: new password, then confirmation, then current
   * password. For example, if both the new and the current password are too short, only the
   * new-password message appears.
   */
  ArrayList<EditText> getAllTextFields() {
    ArrayList<EditText> ets = new ArrayList<>();

    ets.add(oNewPasswordET);
    ets.add(oConfirmNewPasswordET);
    if (mHasPassword) ets.add(oCurrentPasswordET);

    return ets;
  }

  /**
   * Returns the message for the first rule this field breaks, or null. It also repaints the
   * field's background as a side effect. Every field needs at least 6 characters, and the
   * confirmation must also equal the new-password text exactly. For example, new "abcdef" with
   * confirm "abcdeg" passes the length check and then fails the match.
   */
  @Nullable String isEditTextError(EditText et) {
    String errorText = null;
    if (et == oNewPasswordET) {
      int passwordLength = et.getText().toString().length();
      if (passwordLength < 6) {
        errorText = getString(R.string.newPasswordIsTooShort);
      }
    } else if (et == oConfirmNewPasswordET) {
      String confirmPassword = et.getText().toString();
      if (confirmPassword.length() < 6) {
        errorText = getString(R.string.confirmPasswordIsTooShort);
      } else if (!confirmPassword.equals(oNewPasswordET.getText().toString())) {
        errorText = getString(R.string.newPasswordAndConfirmPasswordDontMatch);
      }
    } else if (et == oCurrentPasswordET) {
      int passwordLength = et.getText().toString().length();
      if (passwordLength < 6) {
        errorText = getString(R.string.currentPasswordIsTooShort);
      }
    }

    if (errorText == null) {
      updateETBackground(et, false);
    } else {
      updateETBackground(et, true);
    }

    return errorText;
  }

  /**
   * Stops at the first invalid field. Only when all fields pass are every error background and the
   * info label cleared.
   */
  boolean checkValidInput() {
    ArrayList<EditText> ets = getAllTextFields();
    for (int i = 0; i < ets.size(); ++i) {
      EditText et = ets.get(i);
      String errorText = isEditTextError(et);
      if (errorText != null) {
        updateErrorTF(et, errorText);
        Util.openSoftKeyboard(this, et);
        return false;
      }
    }

    updateErrorTF(null, null);
    return true;
  }

  void initOutlets() {
    TextView subjectTV = mFindViewById(R.id.subjectTV);
    subjectTV.setText(getString(mHasPassword ? R.string.editPassword : R.string.createPassword));

    oCurrentPasswordET = mFindViewById(R.id.currentPasswordET);
    oNewPasswordET = mFindViewById(R.id.newPasswordET);
    oConfirmNewPasswordET = mFindViewById(R.id.confirmNewPasswordET);
    oRevealPasswordButton = mFindViewById(R.id.revealPasswordButton);
    oInfoTV = mFindViewById(R.id.infoTV);
  }

  public void revealPasswordButtonClicked(View v) {
    mIsVisiblePassword = !mIsVisiblePassword;
    updateVisiblePassword();
  }

  /**
   * Plain text comes from HideReturnsTransformationMethod, masked text from
   * PasswordTransformationMethod. The current-password field is touched only when it is in use.
   */
  void updateVisiblePassword() {
    if (mIsVisiblePassword) {
      oNewPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
      oConfirmNewPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
      oRevealPasswordButton.setText(R.string.hidePassword);
      if (mHasPassword) oCurrentPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    } else {
      oNewPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
      oConfirmNewPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
      oRevealPasswordButton.setText(R.string.revealPassword);
      if (mHasPassword) oCurrentPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    // Puts the cursor back at the end of each field's text after the transformation changes.
    oNewPasswordET.setSelection(oNewPasswordET.getText().length());
    oConfirmNewPasswordET.setSelection(oConfirmNewPasswordET.getText().length());
    if (mHasPassword) oCurrentPasswordET.setSelection(oCurrentPasswordET.getText().length());
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    // The key matches the one read back in onCreate.
    outState.putBoolean("isVisiblePassword", mIsVisiblePassword);
    super.onSaveInstanceState(outState);
  }

  /**
   * If validation fails, the form keeps its error marking and nothing is sent. The current
   * password goes as an empty string when the user has none.
   */
  public void updateButtonClicked(View v) {
    if (!checkValidInput()) return;

    oInfoTV.setVisibility(View.GONE);
    Util.dismissKeyboard(this);
    showLoadingSpinner();

    String currentPassword = mHasPassword ? oCurrentPasswordET.getText().toString() : "";
    String newPassword = oNewPasswordET.getText().toString();

    mWebAPI.updatePassword(this, newPassword, currentPassword, ((success, response, statusCode) -> {
      hideLoadingSpinner();

      // When MyApplication reports no visible activity, the result is dropped after the spinner is
      // hidden, and no view is touched.
      if (!MyApplication.isActivityVisible()) {
        return;
      }

      if (success) {
        // The flag is written inside a database transaction, so later screens see the user as
        // having a password.
        mDb.beginTransaction();
        this.mDb.getCurrentUser().has_password = true;
        mDb.commitTransaction();
        finish();
      } else {
        // The server's "message" field is shown both in the info label and as a toast.
        String message = JSONUtil.getString(response, "message");
        updateInfoLabel(message);
        mThemeUtil.showProminentToast(message, this, true);
      }
    }));
  }

  public void cancelButtonClicked(View v) {
    finish();
  }
}
