/*
 * Receives push data messages and device tokens. onCreate registers a notification channel keyed
 * by the package name. Each data message goes to showNotification, which turns its "qis", "title"
 * and "detail" values into a notification that opens RootActivity with the question ID and status.
 * New tokens are stored in the app settings and, when a user is logged in, sent to the server on
 * the main thread.
 */
package com.melbevel.instarabbi.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.RootActivity;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * This string becomes the channel's user-visible name, the second NotificationChannel
     * argument.
     */
    private static final int CHANNEL_DESCRIPTION_ID = R.string.notificationChannelDescription;
    private String mChannelId;

    @Override
    public void onCreate() {
        super.onCreate();

        //set up notification id and channel for notifications
        mChannelId = getApplicationContext().getPackageName();
        // Notification channels exist only from Android O, and notifications posted there need
        // one. mChannelId is set on every version because the builder in showNotification takes
        // it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelDescription = getString(CHANNEL_DESCRIPTION_ID);
            NotificationChannel channel = new NotificationChannel(mChannelId, channelDescription, NotificationManager.IMPORTANCE_DEFAULT);
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onMessageReceived (RemoteMessage message)
    {
        // Only the data payload is read; a message whose data lacks "qis" produces no
        // notification.
        Map<String,String> dataMap = message.getData();
        showNotification(dataMap);
    }

    @Override
    public void onNewToken(String token) {
        MyApplication app = (MyApplication)getApplication();
        app.mSettings.setDeviceToken(token);
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        MyApplication app = (MyApplication)getApplication();
        //Only send if the user is logged in
        if(app.mDb.getCurrentUser() == null) {
            return;
        }

        // The upload is posted to the main looper, so it runs on the main thread rather than on
        // the thread that delivered the token.
        new Handler(app.getApplicationContext().getMainLooper()).post(() -> {
            app.mWebAPI.setDeviceToken(app, token);
        });
    }

    void showNotification(Map<String,String> dataMap) {
        Intent resultIntent = new Intent(this, RootActivity.class);
        // NEW_TASK lets the service start an activity, and CLEAR_TOP reuses an existing
        // RootActivity, removing the activities above it.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        //Add question data
        String qis = dataMap.get("qis");
        if (qis == null) {
            return;
        }

        String[] qisArray = qis.split("#");

        // "qis" must split into exactly two parts: for example, "q7#open" gives ID "q7" and status
        // "open". Any other shape still shows the notification, just without the question extras.
        if (qisArray.length == 2) {
            String questionID = qisArray[0];
            String questionStatus = qisArray[1];
            resultIntent.putExtra("NOTIFICATION_OPEN_QUESTION_ID",questionID);
            resultIntent.putExtra("NOTIFICATION_OPEN_QUESTION_STATUS",questionStatus);
        }

        PendingIntent resultPendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. Because the
            // request code is fixed, FLAG_UPDATE_CURRENT makes a new notification replace the
            // earlier pending intent's extras.
            resultPendingIntent = PendingIntent.getActivity(this, 1410, resultIntent,  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }  else {
            // FLAG_IMMUTABLE only exists from API 23, so older versions omit it; ONE_SHOT lets the
            // intent fire only once.
            resultPendingIntent = PendingIntent.getActivity(this, 1410, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String detail = dataMap.get("detail");
        String title = dataMap.get("title");

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, mChannelId);
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(detail)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_notification_large))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(detail))
                .setContentIntent(resultPendingIntent);

        // Group key from the current time in seconds
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // Seconds come from integer division: for example, 12345678 ms gives "12345", so
            // notifications posted within the same second share a group.
            builder.setGroup(Long.toString(System.currentTimeMillis() / 1000));
        }

        final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The fixed ID 1410 means each new notification replaces the one still showing.
            notificationManager.notify(1410, builder.build());
        }
    }

}
