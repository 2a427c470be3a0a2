/*
 * Start-up screen that decides where the app goes next. With no stored user it logs in anonymously
 * and opens the main tab screen on success, or shows an error label and a reload button on
 * failure. With a stored user it opens the main tab screen after one second, forwarding an
 * optional question id and status from the launching intent. Those values come either from one
 * "qis" extra in "id#status" form or from two separate extras, and they are forwarded only when
 * both parse as integers.
 */
package com.melbevel.instarabbi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.main.MainTabBarActivity;

public class RootActivity extends BaseActivity {
    private Button oReloadButton;
    private TextView oErrorLabel;
    private ProgressBar oProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_root);

        // The outlets must be bound before resetSpinner touches them.
        initOutlets();
        resetSpinner();

        User user = mDb.getCurrentUser();

        if (user == null) {
            startLoginAnonymously();
        } else {
            final Intent intent = new Intent(this, MainTabBarActivity.class);

            final Intent rootIntent = getIntent();
            if (rootIntent != null) {
                String questionIdStr = null;
                String questionStatusStr = null;
                String extrasStr = rootIntent.getStringExtra("qis");
                // The combined "qis" extra takes precedence; the separate notification extras are
                // read only when it is absent.
                if (extrasStr == null) {
                    questionIdStr = rootIntent.getStringExtra("NOTIFICATION_OPEN_QUESTION_ID");
                    questionStatusStr = rootIntent.getStringExtra("NOTIFICATION_OPEN_QUESTION_STATUS");
                } else {
                    String[] components = extrasStr.split("#");
                    // "12#3" gives id 12 and status 3. Any other number of parts, e.g. "12" or
                    // "12#3#4", leaves both values null, so nothing is forwarded.
                    if (components.length == 2) {
                        questionIdStr = components[0];
                        questionStatusStr = components[1];
                    }
                }

                if (questionIdStr != null && questionStatusStr != null) {
                    try {
                        // If either part is not a number, neither extra is added and the main
                        // screen opens without a question.
                        Integer questionId = Integer.parseInt(questionIdStr);
                        Integer questionStatus = Integer.parseInt(questionStatusStr);

                        intent.putExtra("NOTIFICATION_OPEN_QUESTION_ID", questionId);
                        intent.putExtra("NOTIFICATION_OPEN_QUESTION_STATUS", questionStatus);

                    } catch (NumberFormatException e) {
                        Util.log("ParseInt error");
                    }


                }
            }

            // Present second activity
            // Create a handler to post messages to the main thread
            Handler handler = new Handler(Looper.getMainLooper());
            // finish() removes this screen from the back stack, so pressing Back from the main
            // screen does not return here.
            handler.postDelayed(new Runnable() {
                public void run() {
                    startActivity(intent);
                    finish();
                }
            }, 1000);


        }

    }

    void resetSpinner() {
        oErrorLabel.setVisibility(View.GONE);
        oReloadButton.setVisibility(View.GONE);
        oProgressBar.setVisibility(View.VISIBLE);
    }

    void startLoginAnonymously() {
        // On success the server response becomes the local session before the main screen opens.
        // On failure the spinner is replaced by the server's message, or "Unknown error" if it
        // sent none.
        mWebAPI.loginAnonymously(this, (success, json, statusCode) -> {
            if (success) {
                mDb.loginFromServerResponse(json);
                startActivity(new Intent(this, MainTabBarActivity.class));
                finish();
            } else {
                String message = JSONUtil.getString(json, "message", "Unknown error");
                Util.presentErrorAlert(this, message);

                oErrorLabel.setText(message);
                oErrorLabel.setVisibility(View.VISIBLE);
                oReloadButton.setVisibility(View.VISIBLE);
                oProgressBar.setVisibility(View.GONE);
            }
        });
    }



    /**
     * Puts the UI back into the loading state before retrying, so the old error text is hidden
     * while the new attempt runs.
     */
    public void reloadButtonClicked(View view) {
        resetSpinner();
        startLoginAnonymously();
    }

    void initOutlets() {
        oReloadButton = mFindViewById(R.id.reloadButton);
        oErrorLabel = mFindViewById(R.id.errorLabel);
        oProgressBar = mFindViewById(R.id.progressBar);
    }
}
