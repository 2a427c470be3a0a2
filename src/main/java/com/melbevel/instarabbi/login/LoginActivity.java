/*
 * Signs a user in with a phone number or email plus a password. onCreate sets the login type and
 * country code, initOutlets wires the inputs, and each edit reruns textFieldChanges. That updates
 * the reveal-password button and enables login only when isLoginInfoValid passes.
 * loginButtonClicked sends the identifier, the password and the stored device token to
 * mWebAPI.login. On success the response is stored through mDb, and the current user's status
 * chooses between a blocked notice, RegisterVerifyActivity, the main tab screen in a cleared task,
 * or an unknown-status notice. The country code comes from PhoneListActivity via a result launcher
 * and is handed on to ForgotPasswordActivity.
 */
package com.melbevel.instarabbi.login;

import android.app.Activity;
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.data.types.LoginType;
import com.melbevel.instarabbi.data.types.UserStatus;
import com.melbevel.instarabbi.main.MainTabBarActivity;
import com.melbevel.instarabbi.phone_list.CountryCode;
import com.melbevel.instarabbi.phone_list.PhoneListActivity;
import com.melbevel.instarabbi.register.RegisterVerifyActivity;

public class LoginActivity extends BaseActivity {
    private static final int PhoneListRequestCode = 1;
    /**
     * Registered in initActivityLauncher and launched by phoneCCButtonClicked.
     */
    private ActivityResultLauncher <Intent> mPhoneListLauncher;

    private Button oPhoneCCButton;
    private EditText oEmailET;
    private EditText oPhoneET;
    private EditText oPasswordET;
    private Button oRevealPasswordButton;
    private Button oChangeLoginTypeButton;
    private Button oLoginButton;

    /**
     * updatePhoneCCButton and loginButtonClicked read its fields directly, so it must be set
     * before they run.
     */
    private CountryCode mPhoneCC;
    /**
     * Starts false, so the password is masked. It isn't saved with the instance state, so a
     * re-created activity starts with it false again.
     */
    private boolean mIsVisiblePassword = false;
    private LoginType mLoginType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // A fresh start uses phone login with the device's default code; a re-created activity
        // restores both from the keys written in onSaveInstanceState.
        if (savedInstanceState == null) {
            mLoginType = LoginType.PHONE;
            mPhoneCC = CountryCode.getDefaultCountryCode(null, this);
        } else {
            mLoginType = LoginType.fromInt(savedInstanceState.getInt("loginType"));
            mPhoneCC = savedInstanceState.getParcelable("phoneCC");
        }

        // Views are looked up first because the next two calls write to them. loginTypeChanged
        // also runs textFieldChanges, which sets the initial button states.
        initOutlets();
        updatePhoneCCButton();
        loginTypeChanged();
        initActivityLauncher();
    }

    void initActivityLauncher() {
        mPhoneListLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (result) -> {
                    // Only RESULT_OK replaces the code; a cancelled picker keeps the old one.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        mPhoneCC = data.getParcelableExtra("phoneCC");
                        updatePhoneCCButton();
                    }
                });
    }

    void initOutlets() {
        oEmailET = mFindViewById(R.id.emailET);
        oPhoneET = mFindViewById(R.id.phoneET);
        oPasswordET = mFindViewById(R.id.passwordET);
        oPhoneCCButton = mFindViewById(R.id.phoneCCButton);
        oRevealPasswordButton = mFindViewById(R.id.revealPasswordButton);
        oChangeLoginTypeButton = mFindViewById(R.id.changeLoginTypeButton);
        oLoginButton = mFindViewById(R.id.loginButton);

        // One watcher covers all three inputs, so a password edit refreshes both the reveal button
        // and the login button.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {} // Must have
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {} // Must have
            @Override
            public void afterTextChanged(Editable s) {
                LoginActivity.this.textFieldChanges();
            }
        };

        oEmailET.addTextChangedListener(textWatcher);
        oPasswordET.addTextChangedListener(textWatcher);
        oPhoneET.addTextChangedListener(textWatcher);

        // Only the password input reacts to Done. It clicks the login button when the input is
        // valid and otherwise returns false so default handling goes on.
        oPasswordET.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (isLoginInfoValid()) {
                    oLoginButton.performClick();
                    return true;
                }
            }
            return false;
        });
    }

    public void cancelButtonClicked(View view) {
        finish();
    }

    public void forgotPasswordButtonClicked(View view) {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        // ForgotPasswordActivity reads this "phoneCC" extra, so it opens with the same code chosen
        // here.
        intent.putExtra("phoneCC", mPhoneCC);
        startActivity(intent);
    }

    /**
     * The identifier is built as in ForgotPasswordActivity: code 44 and a cleaned number
     * 7700900123 give "+447700900123".
     */
    public void loginButtonClicked(View view) {
        String emailOrPhone  = "";
        if (mLoginType == LoginType.PHONE) {
            String phone = oPhoneET.getText().toString().trim();
            phone = Util.clearPhoneNumber(phone);
            phone = "+" + mPhoneCC.code + phone;
            emailOrPhone = phone;
        } else {
            emailOrPhone = oEmailET.getText().toString().trim();
        }

        // The password is not trimmed, so leading and trailing spaces are sent as part of it.
        String password = oPasswordET.getText().toString();
        Util.dismissKeyboard(this);
        showLoadingSpinner();
        // The stored device token travels with the login request.
        String deviceTokenString = mSettings.getDeviceToken();
        mWebAPI.login(this, emailOrPhone, mLoginType, password, deviceTokenString, (success, jsonObject, statusCode) -> {
            hideLoadingSpinner();
            // Replies that arrive while the app isn't visible are dropped after the spinner is
            // hidden.
            if (!MyApplication.isActivityVisible()) {
                return;
            }

            if (success) {
                // The response is stored first so that getCurrentUser returns the user who just
                // signed in.
                mDb.loginFromServerResponse(jsonObject);
                User currentUser = mDb.getCurrentUser();

                // A blocked account only gets a notice, and the user stays on this screen.
                if (currentUser.getStatus() == UserStatus.VERIFIED_BLOCKED) {
                    String message = getResources().getString(R.string.yourAccountIsBlocked);
                    mThemeUtil.showProminentToast(message, this, true);
                } else if (currentUser.getStatus() == UserStatus.UNVERIFIED) {
                    Intent intent = new Intent(LoginActivity.this, RegisterVerifyActivity.class);
                    // Unverified users are sent on to verification, with cutOffRegistration set to
                    // true.
                    intent.putExtra("cutOffRegistration", true);
                    startActivity(intent);
                } else if (currentUser.getStatus() == UserStatus.VERIFIED_OK) {
                    Intent intent = new Intent(LoginActivity.this, MainTabBarActivity.class);
                    // NEW_TASK with CLEAR_TASK starts the main screen in a fresh task and removes
                    // the login screens beneath it, so Back doesn't return to login.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("justLoggedIn", true);
                    startActivity(intent);
                } else {
                    String message = getResources().getString(R.string.yourAccountStatusIsUnknown);
                    mThemeUtil.showProminentToast(message, this, true);
                }
            } else {
                // On failure the server's "message" field is shown as a toast.
                String message = JSONUtil.getString(jsonObject, "message");
                mThemeUtil.showProminentToast(message, this, true);
            }
        });
    }

    public void changeLoginTypeButtonClicked(View view) {
        if (mLoginType == LoginType.EMAIL) {
            mLoginType = LoginType.PHONE;
        } else {
            mLoginType = LoginType.EMAIL;
        }

        loginTypeChanged();
    }

    void loginTypeChanged() {
        if (mLoginType == LoginType.EMAIL) {
            oPhoneCCButton.setVisibility(View.GONE);
            oPhoneET.setVisibility(View.GONE);
            oEmailET.setVisibility(View.VISIBLE);
            oEmailET.requestFocus();
            oChangeLoginTypeButton.setText(R.string.usePhoneInstead);
        } else {
            oEmailET.setVisibility(View.GONE);
            oPhoneCCButton.setVisibility(View.VISIBLE);
            oPhoneET.setVisibility(View.VISIBLE);
            oPhoneET.requestFocus();
            oChangeLoginTypeButton.setText(R.string.useEmailInstead);
        }
        textFieldChanges();
    }

    /**
     * A password shorter than six characters fails before either identifier is checked: "12345"
     * fails and "123456" goes on. Unlike ForgotPasswordActivity, the inputs are not trimmed here.
     */
    boolean isLoginInfoValid() {
        String password = oPasswordET.getText().toString();
        if (password.length() < 6) {
            return false;
        }
        if (mLoginType == LoginType.PHONE) {
            String phone = oPhoneET.getText().toString();
            phone = Util.clearPhoneNumber(phone);
            return Util.isValidPhoneNumber(phone);
        } else {
            String email = oEmailET.getText().toString();
            return Util.isValidEmail(email);
        }
    }

    void textFieldChanges() {
        // The reveal button shows only when the password has text. INVISIBLE keeps its space in
        // the layout, and visibility is set only when it actually changes.
        boolean showRevealButton = (oPasswordET.getText().toString().length() != 0);
        int newVisibility = (showRevealButton) ? View.VISIBLE : View.INVISIBLE;
        if (oRevealPasswordButton.getVisibility() != newVisibility) {
            oRevealPasswordButton.setVisibility(newVisibility);
        }

        boolean isLoginInfoValid = isLoginInfoValid();
        oLoginButton.setEnabled(isLoginInfoValid);
    }


    /**
     * Toggles between plain and masked text. The cursor is then moved back to the end, since
     * swapping the transformation method can move it.
     */
    public void revealPasswordButtonClicked(View view) {
        mIsVisiblePassword = !mIsVisiblePassword;

        if (mIsVisiblePassword) {
            oPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            oRevealPasswordButton.setText(R.string.hidePassword);
        } else {
            oPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
            oRevealPasswordButton.setText(R.string.revealPassword);
        }
        oPasswordET.setSelection(oPasswordET.getText().length());
    }

    public void phoneCCButtonClicked(View view) {
        Intent intent = new Intent(this, PhoneListActivity.class);
        // The current code goes along as "phoneCC"; the pick comes back through
        // mPhoneListLauncher.
        intent.putExtra("phoneCC", mPhoneCC);
        mPhoneListLauncher.launch(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys match those read in onCreate; the type is stored as its int value for
        // LoginType.fromInt.
        savedInstanceState.putInt("loginType", mLoginType.value);
        savedInstanceState.putParcelable("phoneCC", mPhoneCC);
        super.onSaveInstanceState(savedInstanceState);
    }

    void updatePhoneCCButton() {
        // The format string receives the ISO code, then the dialling code.
        String phoneCCText = String.format(getResources().getString(R.string.phoneCCText),
                mPhoneCC.ISO, mPhoneCC.code);
        oPhoneCCButton.setText(phoneCCText);
    }

}
