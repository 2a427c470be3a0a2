/*
 * Lets the user change the phone number on their account. It prefills the field from the stored
 * phone, split into a country code and local digits. It enables Update only when the composed
 * number differs from the stored one and passes the length checks. Update asks the server to check
 * the change, and on success opens AccountUpdateVerifyActivity with the new number. The country is
 * picked in PhoneListActivity through an activity-result launcher, and it is kept across
 * recreation in the saved bundle together with the reveal flag. The password field is shown and
 * required only when the stored user has a password.
 */
package com.melbevel.instarabbi.main.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.data.types.LoginType;
import com.melbevel.instarabbi.phone_list.CountryCode;
import com.melbevel.instarabbi.phone_list.PhoneListActivity;

import java.util.ArrayList;

public class AccountPhoneActivity extends BaseActivity {
  private EditText oPhoneET, oPasswordET;
  private Button oUpdateButton, oRevealPasswordButton, oPhoneCCButton;
  private TextView oInfoTV;

  /**
   * Compared as an exact string with getTypedPhone's "+code digits" result; Update stays disabled
   * while the two are equal.
   */
  private String oldPhone;
  private boolean mHasPassword = true;
  private boolean mIsVisiblePassword = false;
  private CountryCode mPhoneCC;
  private ActivityResultLauncher<Intent> mPhoneListLauncher;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_account_phone);

    User currentUser = mDb.getCurrentUser();
    mHasPassword = Util.isTrue(currentUser.has_password, true);
    oldPhone = currentUser.phone;

    initOutlets();

    // Setting the phone text below fires the watcher added in initOutlets. That recomputes the
    // button state with the mPhoneCC already chosen at that point.
    if (savedInstanceState == null) {
      oUpdateButton.setEnabled(false);
      oInfoTV.setVisibility(View.GONE);

      ArrayList<CountryCode> countryCodes = CountryCode.createCountryCodeList(getResources());
      // The default country serves as the parsing hint for the stored phone and as the fallback
      // when no match is found.
      mPhoneCC = CountryCode.getDefaultCountryCode(countryCodes, this);

      // init input text, phone cc if possible
      if (!Util.isStringEmpty(oldPhone)) {
        String currentISO = mPhoneCC.ISO;
        // For a stored "+16505551234" the result would look like "+1 650-555-1234". That gives idx
        // 2, sCC "1" and local digits "6505551234".
        String internationalPhoneNumber = PhoneNumberUtils.formatNumber(oldPhone, null, currentISO);
        if (!Util.isStringEmpty(internationalPhoneNumber)) {
          // Expects the country code to sit between the first character and the first space.
          int idx = internationalPhoneNumber.indexOf(" ");
          if (idx > 0) {
            String sCC = internationalPhoneNumber.substring(1, idx); // ignore the first character '+'
            // Several countries can share one calling code, so a list comes back.
            ArrayList<CountryCode> listCCs = CountryCode.getCCFromCountryCode(sCC, countryCodes, this);
            if (listCCs.size() > 0) {
              // if listCCs contains the mPhoneCC, use it. Otherwise, use the first in the list
              CountryCode foundCC = null;
              for (CountryCode cc : listCCs) {
                if (cc.equals(mPhoneCC)) {
                  foundCC = cc;
                  break;
                }
              }
              mPhoneCC = foundCC != null ? foundCC : listCCs.get(0);

              // Everything after the first space, stripped to digits, becomes the field text. If
              // no country matches, the field stays empty and the default country is kept.
              String phone = internationalPhoneNumber.substring(idx + 1).replaceAll("[^0-9]", "");
              oPhoneET.setText(phone);
            }
          }
        }
      }
    } else {
      mIsVisiblePassword = savedInstanceState.getBoolean("isVisiblePassword");
      updateVisiblePassword();

      // Only the country is read back here; the phone text is not rebuilt from the stored phone.
      mPhoneCC = savedInstanceState.getParcelable("mPhoneCC");
    }
    // Runs in both branches, because mPhoneCC is set in each by this point.
    updatePhoneCCButton();

    // registerForActivityResult is called during onCreate because AndroidX requires registration
    // before the activity starts.
    initActivityLauncher();
  }

  void initActivityLauncher() {
    mPhoneListLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
          if (result.getResultCode() == Activity.RESULT_OK) {
            // There are no request codes
            Intent data = result.getData();
            // Reads the result under "phoneCC", the same key used to send the current choice in
            // phoneCCButtonClicked. A cancelled pick leaves the previous country unchanged.
            mPhoneCC = data.getParcelableExtra("phoneCC");
            updatePhoneCCButton();
          }
        });
  }

  void initOutlets() {
    TextView subjectTV = mFindViewById(R.id.subjectTV);
    subjectTV.setText(R.string.editPhone);

    oPhoneET = mFindViewById(R.id.phoneET);
    oUpdateButton = mFindViewById(R.id.updateButton);
    oPasswordET = mFindViewById(R.id.passwordET);
    oRevealPasswordButton = mFindViewById(R.id.revealPasswordButton);
    oPhoneCCButton = mFindViewById(R.id.phoneCCButton);
    oInfoTV = mFindViewById(R.id.infoTV);

    // One watcher serves the phone field and, when present, the password field, so any edit
    // re-evaluates the Update button.
    TextWatcher textWatcher = new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      public void afterTextChanged(Editable s) {
        textFieldChanges();
      }
    };
    oPhoneET.addTextChangedListener(textWatcher);
    // The keyboard's Done action submits only when the input is valid. Otherwise it returns false
    // and leaves the default handling in place.
    oPhoneET.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        if (isInputValid()) {
          oUpdateButton.performClick();
          return true;
        }
      }
      return false;
    });

    // Without a stored password, the field and its reveal button are hidden, and isInputValid does
    // not require a password.
    if (mHasPassword) {
      oPasswordET.addTextChangedListener(textWatcher);
    } else {
      oPasswordET.setVisibility(View.GONE);
      oRevealPasswordButton.setVisibility(View.GONE);
    }
  }

  /**
   * Example: code 44 and typed "020 7946-0000" give "02079460000" after non-digits are removed.
   * Dropping the leading zero gives "2079460000", so the result is "+442079460000".
   */
  String getTypedPhone() {
    // normalize phone number
    String normalizedPhoneText = oPhoneET.getText().toString().trim().replaceAll("[^0-9]", "").replaceAll("^[0]+", ""); // replace any leading sequence of 0
    return "+" + mPhoneCC.code + normalizedPhoneText;
  }

  boolean isInputValid() {
    String typedPhone = getTypedPhone();
    String password = oPasswordET.getText().toString();

    // The length counts the "+" and the country code. For example, "+1" followed by "2345" makes
    // "+12345", 6 characters, which is rejected. The password needs at least 6 characters only
    // when one exists.
    return !typedPhone.equals(this.oldPhone) &&
        typedPhone.length() >= 7 &&
        (!mHasPassword || password.length() >= 6);
  }

  /**
   * Any previous server message is hidden on each edit. The reveal button becomes INVISIBLE, not
   * GONE, while the password is empty, so it keeps its layout space.
   */
  void textFieldChanges() {
    oUpdateButton.setEnabled(isInputValid());

    oInfoTV.setVisibility(View.GONE);
    
    if (mHasPassword) {
      boolean isEmptyPassword = oPasswordET.getText().toString().length() == 0;
      int visibility = isEmptyPassword ? View.INVISIBLE : View.VISIBLE;
      if (oRevealPasswordButton.getVisibility() != visibility) {
        oRevealPasswordButton.setVisibility(visibility);
      }
    }
  }

  public void revealPasswordButtonClicked(View v) {
    mIsVisiblePassword = !mIsVisiblePassword;
    updateVisiblePassword();
  }

  /**
   * Shows the password as plain text or masks it according to mIsVisiblePassword, and sets the
   * button label to match.
   */
  void updateVisiblePassword() {
    if (mIsVisiblePassword) {
      oPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
      oRevealPasswordButton.setText(R.string.hidePassword);
    } else {
      oPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
      oRevealPasswordButton.setText(R.string.revealPassword);
    }

    // Puts the cursor back at the end of the text after the transformation changes.
    oPasswordET.setSelection(oPasswordET.getText().length());
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    outState.putBoolean("isVisiblePassword", mIsVisiblePassword);
    // Stored under the keys read back in onCreate.
    outState.putParcelable("mPhoneCC", mPhoneCC);
    super.onSaveInstanceState(outState);
  }

  /**
   * Does not re-validate. The button is enabled only while isInputValid passes, and the Done path
   * checks it before clicking.
   */
  public void updateButtonClicked(View v) {
    oInfoTV.setVisibility(View.GONE);
    Util.dismissKeyboard(this);
    showLoadingSpinner();

    final String typedPhone = getTypedPhone();
    String password = mHasPassword ? oPasswordET.getText().toString() : "";

    // On success this screen stays on the back stack beneath the verify screen. The new number and
    // LoginType.PHONE's int value are passed as extras.
    mWebAPI.checkChangingInfo(this, typedPhone, LoginType.PHONE, password, (success, response, statusCode) -> {
      hideLoadingSpinner();

      if (!MyApplication.isActivityVisible()) {
        return;
      }

      if (success) {
        Intent intent = new Intent(this, AccountUpdateVerifyActivity.class);
        intent.putExtra("verifyType", LoginType.PHONE.value);
        intent.putExtra("verifyInfo", typedPhone);
        startActivity(intent);
      } else {
        // The server's "message" field is shown as a toast and in the info label.
        String message = JSONUtil.getString(response, "message");
        mThemeUtil.showProminentToast(message, this, true);
        oInfoTV.setVisibility(View.VISIBLE);
        oInfoTV.setText(message);
      }
    });
  }

  void updatePhoneCCButton() {
    // The format string takes the ISO code first and then the calling code.
    String text = String.format(getResources().getString(R.string.phoneCCText), mPhoneCC.ISO, mPhoneCC.code);
    oPhoneCCButton.setText(text);
  }

  public void phoneCCButtonClicked(View v) {
    Intent intent = new Intent(this, PhoneListActivity.class);
    intent.putExtra("phoneCC", mPhoneCC);
    mPhoneListLauncher.launch(intent);
  }

  public void cancelButtonClicked(View v) {
    finish();
  }
}
