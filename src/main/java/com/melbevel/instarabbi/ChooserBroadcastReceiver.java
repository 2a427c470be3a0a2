package com.melbevel.instarabbi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.melbevel.instarabbi.data.types.ShareContentType;

/**
 * Told by the share chooser which target was picked; reports the share to the server with the
 * content type and the "data" extra (a question id, or the app's package for the app itself).
 */
public class ChooserBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing type counts as a question share.
        ShareContentType contentType = ShareContentType.fromInt(
                intent.getIntExtra("shareContentType", ShareContentType.QUESTION.value));
        String urlIdentifier = intent.getStringExtra("data");
        ComponentName chosenComponent = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        // When the chooser reports no component, an empty name is sent.
        String socialMediaName = chosenComponent == null ? "" : chosenComponent.getPackageName();

        MyApplication application = (MyApplication) context.getApplicationContext();
        // The application is passed as the request's context rather than the receiver's context,
        // which is only handed to onReceive.
        application.mWebAPI.userDidShare(application, contentType, socialMediaName, urlIdentifier);
    }
}
