/*
 * Routes a launch to the right first screen. With no current user it opens RootActivity. Otherwise
 * it opens MainTabBarActivity, and a VIEW link whose last path segment reads "<publicId>_<status>"
 * adds those two values as extras. The chosen screen starts one second later and this activity
 * finishes.
 */
package com.melbevel.instarabbi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.melbevel.instarabbi.main.MainTabBarActivity;

public class DeepLinkActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);

        Intent intent;
        if(((MyApplication)getApplication()).mDb.getCurrentUser() == null) {
            intent = new Intent(this, RootActivity.class);
        }
        else {
            intent = new Intent(this, MainTabBarActivity.class);

            // Get intent from outside of the app
            final Intent incomingIntent = getIntent();
            final String action = incomingIntent.getAction();
            final String data = incomingIntent.getDataString();

            if (Intent.ACTION_VIEW.equals(action) && data != null) {
                // Keeps the text after the last "/", for example "abc_2" gives parts "abc" and
                // "2". With no "/" at all, lastIndexOf returns -1 and the whole string is kept.
                String lastSegment = data.substring(data.lastIndexOf("/")+1);
                String[]parts = lastSegment.split("_");
                if(parts.length == 2) {
                    String questionPublicId = parts[0];
                    String questionStatus = parts[1];

                    try {
                        // parseInt runs before either extra is stored, so a non-numeric status
                        // such as "abc_x" adds neither extra.
                        intent.putExtra("NOTIFICATION_OPEN_QUESTION_STATUS", Integer.parseInt(questionStatus));
                        intent.putExtra("NOTIFICATION_OPEN_QUESTION_PUBLIC_ID", questionPublicId);
                    }
                    catch (NumberFormatException e) {
                        Util.log("Wrong Format QiS");
                    }
                }
            }
        }
        // The wait runs on the main looper. finish() removes this screen, so Back does not return
        // to it.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            startActivity(intent);
            finish();
        }, 1000);
    }
}
