// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service; the host
// (or a test) starts it and calls onNewToken / onMessageReceived itself, as the push service
// would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
