/*
 * Runs the donation screen, where the user picks monthly or one-time giving, a preset or custom
 * dollar amount, and pays through a Stripe PaymentSheet. The state is held in isRecurring,
 * amountType and the derived realAmount. Each UI event changes the first two and then calls
 * updateButtonTexts, updateState and updateRealAmount to redraw the labels, the selection
 * highlight and the donate button text. donateButtonClicked asks the web API for a payment intent,
 * decrypts the returned client secret, ephemeral key and customer id, and presents the sheet. The
 * sheet's result callback either shows an error or finishes with RESULT_OK.
 */
package com.melbevel.instarabbi.main.account;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.Config;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;

import info.hoang8f.android.segmented.SegmentedGroup;

public class AccountDonateActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private Button amount1Button;
    private Button amount2Button;
    private Button amount3Button;
    private Button amount4Button;
    private LinearLayout otherAmountLL;
    private EditText otherAmountET;
    private LinearLayout otherAmountChosenLL;
    private TextView otherAmountNotChosenTV;
    private Button donateButton;
    private RadioButton recurringMonthlyRB;
    private RadioButton recurringOneTimeRB;
    private TextView usdPerMoTV;

    private boolean isRecurring;
    private AmountType amountType;
    /**
     * Whole dollars, recomputed by updateRealAmount from amountType or the custom field; zero or
     * less means there is no usable amount and blocks donating.
     */
    private int realAmount;
    private int otherAmount;
    private String productName;
    /**
     * Built in onCreate, before the activity starts, because the PaymentSheet constructor
     * registers the activity-result callback that delivers onPaymentSheetResult.
     */
    private PaymentSheet paymentSheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_donate);
        // The Stripe SDK is configured with the publishable key before any sheet can be presented.
        PaymentConfiguration.init(
                getApplicationContext(),
                Config.StripePublishableKey
        );
        paymentSheet = new PaymentSheet(this, this::onPaymentSheetResult);
        // A fresh start defaults to monthly giving with the third preset; a restore reads the
        // saved values, and any missing key falls back to those same defaults.
        if (savedInstanceState == null) {
            isRecurring = true;
            amountType = AmountType.Amount3;
            otherAmount = 0;
        }
        else {
            isRecurring = savedInstanceState.getBoolean("isRecurring", true);
            amountType = AmountType.fromInt(savedInstanceState.getInt("amountType", AmountType.Amount3.getValue()));
            otherAmount = savedInstanceState.getInt("otherAmount", 0);
        }
        initOutlets();
    }

    void initOutlets() {
        SegmentedGroup oSG = findViewById(R.id.recurringSG);
        recurringMonthlyRB = findViewById(R.id.recurringMonthly);
        recurringOneTimeRB = findViewById(R.id.recurringOnce);

        amount1Button = findViewById(R.id.amount1Button);
        amount2Button = findViewById(R.id.amount2Button);
        amount3Button = findViewById(R.id.amount3Button);
        amount4Button = findViewById(R.id.amount4Button);

        otherAmountLL = mFindViewById(R.id.otherAmountLL);
        otherAmountChosenLL = mFindViewById(R.id.otherAmountChosenLL);
        otherAmountNotChosenTV = mFindViewById(R.id.otherAmountNotChosenTV);
        otherAmountET = mFindViewById(R.id.otherAmountET);
        otherAmountET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit of the custom amount is parsed again, so the donate label follows the
                // typed value as it changes.
                updateRealAmount();
            }
        });
        usdPerMoTV = mFindViewById(R.id.usdPerMoTV);

        donateButton = mFindViewById(R.id.donateButton);

        updateButtonTexts();
        updateState();
        // Set after updateState checks the restored choice, so that does not reset the amount.
        oSG.setOnCheckedChangeListener(this);
        // Runs last, once isRecurring and amountType are final, so the donate label reflects the
        // restored choice.
        updateRealAmount();
    }

    void updateState() {
        recurringMonthlyRB.setChecked(isRecurring);
        recurringOneTimeRB.setChecked(!isRecurring);

        amount1Button.setSelected(amountType == AmountType.Amount1);
        amount2Button.setSelected(amountType == AmountType.Amount2);
        amount3Button.setSelected(amountType == AmountType.Amount3);
        amount4Button.setSelected(amountType == AmountType.Amount4);

        // The custom-amount area swaps a placeholder text for the editable field, so the input
        // shows only while the custom option is chosen.
        if (amountType == AmountType.AmountOther) {
            otherAmountLL.setSelected(true);
            otherAmountNotChosenTV.setVisibility(View.GONE);
            otherAmountChosenLL.setVisibility(View.VISIBLE);
        }
        else {
            otherAmountLL.setSelected(false);
            otherAmountNotChosenTV.setVisibility(View.VISIBLE);
            otherAmountChosenLL.setVisibility(View.GONE);
        }
    }

    void updateButtonTexts() {
        // These labels must stay in step with the dollar values hard-coded in updateRealAmount
        // (10, 20, 40, 100); in monthly mode each label gets the divMonth suffix appended.
        String[] amounts = {"$10", "$20", "$40", "$100" };
        Button[] amountButtons = new Button[] {amount1Button, amount2Button, amount3Button, amount4Button};
        String divMo = getString(R.string.divMonth);
        for (int i = 0; i < 4; i++) {
            String text = amounts[i];
            Button oButton = amountButtons[i];
            if (isRecurring) {
                text += divMo;
            }
            oButton.setText(text);
        }

        if (isRecurring) {
            usdPerMoTV.setVisibility(View.VISIBLE);
        }
        else {
            usdPerMoTV.setVisibility(View.GONE);
        }
    }

    public void fixedAmountButtonClicked(View view) {
        // Each preset button's tag holds its AmountType value from 1 to 4; a tag that is not
        // numeric throws NumberFormatException, and an unknown number becomes Amount3 through
        // fromInt.
        int newAmountIndex = Integer.parseInt(view.getTag().toString());
        // Tapping the preset that is already selected does nothing.
        if (amountType.getValue() == newAmountIndex) {
            return;
        }
        amountType = AmountType.fromInt(newAmountIndex);
        updateState();
        updateRealAmount();
        Util.dismissKeyboard(this, otherAmountET);
    }

    public void donateButtonClicked(View view) {
        // A custom amount that is blank, not a whole number, zero or negative leaves realAmount at
        // or below 0, so the tap is ignored.
        if (realAmount <= 0) {
            return;
        }
        Util.dismissKeyboard(this, otherAmountET);

        // The amount is sent in cents, for example $40 becomes 4000.
        int amountInCents = realAmount * 100;
        // productName is rebuilt from the current amount and mode just before the request uses it.
        updateProductName();

        showLoadingSpinner();
        AccountDonateActivity thisActivity = this;
        mWebAPI.createDonationPaymentIntentForPaymentSheet(this, true, isRecurring, amountInCents, productName, (success, jsonData, error) -> {
            hideLoadingSpinner();

            // When MyApplication reports no visible activity, the response is dropped, so neither
            // a sheet nor a toast is shown.
            if (!MyApplication.isActivityVisible()) {
                return;
            }

            if (success) {
                // The response carries the three values encrypted under the keys cs, ek and ci,
                // and each one is decrypted through mWebAPI before the sheet uses it.
                String encryptedClientSecret = JSONUtil.getString(jsonData, "cs");
                String clientSecret = mWebAPI.decryptStringForWeb(encryptedClientSecret);
                String encryptedEphemeralKey = JSONUtil.getString(jsonData, "ek");
                String ephemeralKey = mWebAPI.decryptStringForWeb(encryptedEphemeralKey);
                String encryptedCustomerId = JSONUtil.getString(jsonData, "ci");
                String customerId = mWebAPI.decryptStringForWeb(encryptedCustomerId);

                presentPaymentSheet(clientSecret, ephemeralKey, customerId);
            }
            else {
                String errMessage = JSONUtil.getString(jsonData, "message");
                mThemeUtil.showProminentToast(errMessage, thisActivity, true);
            }
        });
    }

    public void cancelButtonClicked(View view) {
        finish();
    }

    public void otherAmountButtonClicked(View view) {
        // Tapping the custom option again is ignored, so the keyboard opens only when switching to
        // it.
        if (amountType == AmountType.AmountOther) {
            return;
        }
        amountType = AmountType.AmountOther;
        updateState();
        updateRealAmount();
        Util.openSoftKeyboard(this, otherAmountET);
    }

    void updateRealAmount() {
        // Preset dollar amounts, which must match the labels built in updateButtonTexts.
        if (amountType == AmountType.Amount1) {
            realAmount = 10;
        }
        else if (amountType == AmountType.Amount2) {
            realAmount = 20;
        }
        else if (amountType == AmountType.Amount3) {
            realAmount = 40;
        }
        else if (amountType == AmountType.Amount4) {
            realAmount = 100;
        }
        else {
            try {
                // Parses the custom amount as a whole number, so text such as "12.50" or an empty
                // field throws and gives 0.
                realAmount = Integer.parseInt(otherAmountET.getText().toString());
            }
            catch (NumberFormatException ignored) {
                realAmount = 0;
            }
        }

        // With no valid amount, the format placeholder receives an empty string instead of a
        // dollar figure.
        String dollarAmountString = "";
        if (realAmount > 0) {
            dollarAmountString = "$" + realAmount;
        }
        String donateString;

        if (isRecurring) {
            // For example, 25 in monthly mode formats donateTextButtonPerMonth with "$25".
            donateString = String.format(getResources().getString(R.string.donateTextButtonPerMonth), dollarAmountString);
        }
        else {
            donateString = String.format(getResources().getString(R.string.donateTextButton), dollarAmountString);
        }

        donateButton.setText(donateString);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Switching between monthly and one-time always resets the choice to the third preset,
        // custom amount included.
        amountType = AmountType.Amount3;
        // Any checked id other than the monthly button means a one-time donation.
        isRecurring = (i == R.id.recurringMonthly);

        updateButtonTexts();
        updateState();
        updateRealAmount();
        Util.dismissKeyboard(this, otherAmountET);
    }

    /**
     * realAmount is not saved because initOutlets recomputes it from the restored mode and amount
     * type.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("isRecurring", isRecurring);
        savedInstanceState.putInt("amountType", amountType.getValue());
        savedInstanceState.putInt("otherAmount", otherAmount);
    }

    void updateProductName() {
        // For example, 20 in one-time mode formats the one-time donation string with "$20".
        String dollarAmountString = "$" + realAmount;
        if (isRecurring) {
            productName = String.format(getResources().getString(R.string.InstaRabbiMonthlyDonation), dollarAmountString);
        }
        else {
            productName = String.format(getResources().getString(R.string.InstaRabbiOneTimeDonation), dollarAmountString);
        }
    }

    private void onPaymentSheetResult(
            final PaymentSheetResult paymentSheetResult
    ) {
        // Failed shows the error text and Completed returns RESULT_OK and closes, while any other
        // result, such as the user cancelling the sheet, leaves the screen open.
        if (paymentSheetResult instanceof PaymentSheetResult.Failed) {
            String errMessage;
            // An exception thrown while reading the error falls back to a generic unknown-error
            // text.
            try {
                Throwable error = ((PaymentSheetResult.Failed) paymentSheetResult).getError();
                errMessage = "Error: " + error.getLocalizedMessage();
            }
            catch (Exception ignored) {
                errMessage = "Error: " + " Unknown Error";
            }
            mThemeUtil.showProminentToast(errMessage, this, true);
        } else if (paymentSheetResult instanceof PaymentSheetResult.Completed) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void presentPaymentSheet(
            String clientSecret,
            String ephemeralKey,
            String customerId
    ) {
        // The customer configuration links the sheet to the customer created on the server,
        // through the id and ephemeral key decrypted from the response.
        final PaymentSheet.Configuration configuration = new PaymentSheet.Configuration(
                "InstaRabbi",
                new PaymentSheet.CustomerConfiguration(
                        customerId,
                        ephemeralKey
                )
        );
        paymentSheet.presentWithPaymentIntent(
                clientSecret,
                configuration
        );
    }

    /**
     * The numeric values are what the preset buttons' tags and the saved bundle hold; fromInt maps
     * any other number, for example 0 or 9, to Amount3.
     */
    enum AmountType {
        Amount1(1),
        Amount2(2),
        Amount3(3),
        Amount4(4),
        AmountOther(5);

        private final int value;
        AmountType(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }

        public static AmountType fromInt(int x) {
            if (x == Amount1.getValue()) {
                return Amount1;
            }
            else if (x == Amount2.getValue()) {
                return Amount2;
            }
            else if (x == Amount3.getValue()) {
                return Amount3;
            }
            else if (x == Amount4.getValue()) {
                return Amount4;
            }
            else if (x == AmountOther.getValue()) {
                return AmountOther;
            }
            else {
                return Amount3; // default
            }
        }
    }
}
