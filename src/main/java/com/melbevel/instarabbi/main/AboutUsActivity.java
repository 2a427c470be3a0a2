/*
 * Shows the about screen: a title, plus a text in which two phrases become tappable spans, one
 * opening the feedback form and one opening the app's store page, and a linkified web address. The
 * feedback form is started through a result launcher registered in onCreate; when the form returns
 * RESULT_OK, a toast tells the user the feedback will be handled. Rating first tries a market:
 * link and falls back to a web store URL when no installed app handles that scheme.
 */
package com.melbevel.instarabbi.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.R;

import java.util.regex.Pattern;

public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_us);

        initOutlets();

        // registerForActivityResult must be called during creation, before the activity is
        // started, so the launcher is ready for any later tap on the feedback span.
        initActivityLauncher();
    }


    private ActivityResultLauncher<Intent> mFeedbackFormLauncher;
    void initActivityLauncher(){
        mFeedbackFormLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only RESULT_OK shows the toast; FeedbackFormActivity sets it after a
                    // successful send. Cancelling or pressing back shows nothing.
                    if (result.getResultCode() == Activity.RESULT_OK){
                        mThemeUtil.showProminentToast(getString(R.string.weWillGetToThisASAP), this, false);
                    }
                }
        );
    }


    void initOutlets() {
        TextView tv = mFindViewById(R.id.subjectTV);
        tv.setText(R.string.about);

        TextView aboutUsTV = mFindViewById(R.id.aboutUsTV);
        final String aboutText = getString(R.string.aboutText);
        SpannableString spannableAboutText = new SpannableString(aboutText);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                sendFeedbackClicked();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);  // No underlining
            }
        };
        String sendFeedbackStr = getString(R.string.sendFeedback2);
        // The span covers the first occurrence of the phrase inside the about text, so that phrase
        // resource must appear verbatim within it.
        int startIdx = aboutText.indexOf(sendFeedbackStr);
        spannableAboutText.setSpan(clickableSpan, startIdx, startIdx + sendFeedbackStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                rateApp();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);  // No underlining
            }
        };
        String rateAppStr = getString(R.string.rateApp2);
        startIdx = aboutText.indexOf(rateAppStr);
        spannableAboutText.setSpan(clickableSpan, startIdx, startIdx + rateAppStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        aboutUsTV.setText(spannableAboutText);
        // LinkMovementMethod delivers taps to the ClickableSpans; without it the spans are drawn
        // but onClick never fires.
        aboutUsTV.setMovementMethod(LinkMovementMethod.getInstance());

        Pattern pattern = Pattern.compile("sampleapp.example/about");
        String scheme = "https://";
        Linkify.addLinks(aboutUsTV, pattern, scheme);
    }

    public void cancelButtonClicked(View view) {
        finish();
    }

    public void rateApp() {
        try {
            Intent rateIntent = rateIntentForUrl("market://details");
            startActivity(rateIntent);
        }
        catch (ActivityNotFoundException e) {
            Intent rateIntent = rateIntentForUrl("https://play.google.com/store/apps/details");
            startActivity(rateIntent);
        }
    }

    private Intent rateIntentForUrl(String url) {
        // Appends the package as a query, e.g. the base URL followed by "?id=" and the result of
        // getPackageName().
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        // The store page opens as a separate document and task, and it is not kept in history once
        // the user leaves it.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        intent.addFlags(flags);
        return intent;
    }


    void sendFeedbackClicked(){
        Intent intent = new Intent(this, FeedbackFormActivity.class);

        mFeedbackFormLauncher.launch(intent);
    }
}
