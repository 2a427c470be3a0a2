/*
 * Lets a user find their account by phone number or email so that a password reset can begin.
 * onCreate chooses the login type and country code and wires the fields in initOutlets.
 * loginTypeChanged then shows the matching input, and every edit reruns isLoginInfoValid to enable
 * or disable the search button. searchButtonClicked sends either a "+"-prefixed phone number or a
 * trimmed email to mWebAPI.findAccountInfo. On success the returned contacts and user id go to
 * RequestResetActivity; on failure the server's message appears in the info text. The country code
 * is picked on PhoneListActivity through a result launcher, and both it and the login type survive
 * re-creation through the saved bundle.
 */
package com.melbevel.instarabbi.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.types.LoginType;
import com.melbevel.instarabbi.phone_list.CountryCode;
import com.melbevel.instarabbi.phone_list.PhoneListActivity;

public class ForgotPasswordActivity extends BaseActivity {

    private static final int PhoneListRequestCode = 1;
    /**
     * Registered in initActivityLauncher and launched by phoneCCButtonClicked; its callback is the
     * only place a picked country code arrives.
     */
    private ActivityResultLauncher <Intent> mPhoneListLauncher;
    private Button oPhoneCCButton;
    private EditText oEmailET;
    private EditText oPhoneET;
    private Button oChangeLoginTypeButton;
    private Button oSearchButton;
    private TextView oInfoTV;

    /**
     * Country code whose digits are prepended to phone numbers; updatePhoneCCBtn copes with it
     * being null.
     */
    private CountryCode mPhoneCC;
    /**
     * Decides which input is shown, which one isLoginInfoValid checks, and what findAccountInfo is
     * told it receives.
     */
    private LoginType mLoginType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        // A fresh start takes the country code passed in by the caller, else the device's, and
        // defaults to phone lookup; a re-created activity restores both from the saved bundle
        // instead.
        if (savedInstanceState == null) {
            mPhoneCC = getIntent().getParcelableExtra("phoneCC");
            if (mPhoneCC == null) {
                mPhoneCC = CountryCode.getDefaultCountryCode(null, this);
            }
            mLoginType = LoginType.PHONE;
        } else {
            mLoginType = LoginType.fromInt(savedInstanceState.getInt("loginType"));
            mPhoneCC = savedInstanceState.getParcelable("phoneCC");
        }

        // Views must be looked up before updatePhoneCCBtn and loginTypeChanged touch them.
        // loginTypeChanged ends in textFieldChanges, so the search button starts enabled or
        // disabled to match any restored text.
        initOutlets();
        updatePhoneCCBtn();
        loginTypeChanged();
        // Only a fresh start hides the info text; a re-created activity leaves it as the layout
        // sets it.
        if (savedInstanceState == null) {
            oInfoTV.setVisibility(View.GONE);
        }

        // registerForActivityResult has to be called while the activity is being created, before
        // it starts, which running it from onCreate satisfies.
        initActivityLauncher();
    }

    void initActivityLauncher() {
        mPhoneListLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (result) -> {
                    // Only RESULT_OK replaces the code; a cancelled picker keeps the current one
                    // and leaves the button text as it is.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        mPhoneCC = data.getParcelableExtra("phoneCC");
                        updatePhoneCCBtn();
                    }
                });
    }

    void initOutlets() {
        oPhoneCCButton = mFindViewById(R.id.phoneCCButton);
        oChangeLoginTypeButton = mFindViewById(R.id.changeLoginTypeButton);
        oSearchButton = mFindViewById(R.id.searchButton);
        oEmailET = mFindViewById(R.id.emailET);
        oPhoneET = mFindViewById(R.id.phoneET);
        oInfoTV = mFindViewById(R.id.infoTV);

        // One watcher serves both inputs; only afterTextChanged acts, revalidating once each edit
        // is complete.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {} // Must have
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {} // Must have
            @Override
            public void afterTextChanged(Editable s) {
                ForgotPasswordActivity.this.textFieldChanges();
            }
        };

        oEmailET.addTextChangedListener(textWatcher);
        oPhoneET.addTextChangedListener(textWatcher);

        // The keyboard's Done action submits through performClick, so it takes the same
        // searchButtonClicked path as a tap, and only when the input is valid. Returning false
        // otherwise leaves the action to the default handling.
        TextView.OnEditorActionListener onEditorActionListener = (v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (isLoginInfoValid()) {
                    oSearchButton.performClick();
                    return true;
                }
            }
            return false;
        };

        oEmailET.setOnEditorActionListener(onEditorActionListener);
        oPhoneET.setOnEditorActionListener(onEditorActionListener);

    }

    private void updatePhoneCCBtn() {
        // An empty country list gives no code, so the button shows empty text rather than
        // formatting a null.
        if (mPhoneCC == null) {
            oPhoneCCButton.setText("");
            return;
        }
        // The format string receives the ISO code first and the dialling code second.
        String phoneCCText = String.format(getResources().getString(R.string.phoneCCText),
                mPhoneCC.ISO, mPhoneCC.code);
        oPhoneCCButton.setText(phoneCCText);
    }

    /**
     * Only the input for the current type is checked. The phone is trimmed and passed through
     * Util.clearPhoneNumber exactly as searchButtonClicked does, so the check sees the same digits
     * that will be sent.
     */
    boolean isLoginInfoValid() {
        if (mLoginType == LoginType.PHONE) {
            String phone = oPhoneET.getText().toString().trim();
            phone = Util.clearPhoneNumber(phone);
            return Util.isValidPhoneNumber(phone);
        } else {
            String email = oEmailET.getText().toString().trim();
            return Util.isValidEmail(email);
        }
    }

    void textFieldChanges() {
        boolean isLoginInfoValid = isLoginInfoValid();
        oSearchButton.setEnabled(isLoginInfoValid);
    }

    /**
     * With code 44 and a cleaned number 7700900123, the value sent is "+447700900123"; in email
     * mode the trimmed address is sent as typed.
     */
    public void searchButtonClicked(View view) {
        String emailOrPhone = "";
        if (mLoginType == LoginType.PHONE) {
            String phone = oPhoneET.getText().toString().trim();
            phone = Util.clearPhoneNumber(phone);
            phone = "+" + mPhoneCC.code + phone;
            emailOrPhone = phone;
        } else {
            emailOrPhone = oEmailET.getText().toString().trim();
        }

        Util.dismissKeyboard(this);
        // Clears any message from an earlier attempt before the new request goes out.
        oInfoTV.setText("");
        showLoadingSpinner();
        mWebAPI.findAccountInfo(this, emailOrPhone, mLoginType, (success, jsonObject, statusCode) -> {
            hideLoadingSpinner();
            // The spinner is hidden first; a reply that arrives while the app isn't visible is
            // then dropped, so no screen is started and no text is set.
            if (!MyApplication.isActivityVisible()) {
                return;
            }

            if (success) {
                Intent intent = new Intent(ForgotPasswordActivity.this,
                        RequestResetActivity.class);
                // The extra keys match those RequestResetActivity reads in onCreate.
                String sendToEmail = JSONUtil.getString(jsonObject, "sendToEmail");
                intent.putExtra("requestResetSendToEmail", sendToEmail);
                String sendToPhone = JSONUtil.getString(jsonObject, "sendToPhone");
                intent.putExtra("requestResetSendToPhone", sendToPhone);
                int userId = JSONUtil.getInt(jsonObject, "userId");
                intent.putExtra("requestResetUserId", userId);
                startActivity(intent);
            } else {
                // On failure the server's "message" field is shown, and the info text is made
                // visible in case onCreate hid it.
                String message = JSONUtil.getString(jsonObject, "message");
                oInfoTV.setText(message);
                oInfoTV.setVisibility(View.VISIBLE);
            }
        });
    }

    public void phoneCCButtonClicked(View view) {
        Intent intent = new Intent(this, PhoneListActivity.class);
        // The picked code comes back in the launcher callback under the same "phoneCC" key.
        intent.putExtra("phoneCC", mPhoneCC);
        mPhoneListLauncher.launch(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys match those read in onCreate; the type is stored as its int value and rebuilt
        // there with LoginType.fromInt.
        savedInstanceState.putInt("loginType", mLoginType.value);
        savedInstanceState.putParcelable("phoneCC", mPhoneCC);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Flips between the two types, then refreshes the layout for the new one.
     */
    public void changeLoginTypeButtonClicked(View view) {
        if (mLoginType == LoginType.EMAIL) {
            mLoginType = LoginType.PHONE;
        } else {
            mLoginType = LoginType.EMAIL;
        }

        loginTypeChanged();
    }

    /**
     * Shows one input, gives it focus, and labels the toggle with the other type. It ends with
     * textFieldChanges because validity depends on which input is active.
     */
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

    public void cancelButtonClicked(View view) {
        // Closes this screen and returns to whichever one started it.
        finish();
    }
}
