package com.melbevel.instarabbi.data;

import org.json.JSONObject;

/**
 * Callback for social sign-in; strId and authParams are passed through as received.
 */
public interface SocialHandlingCompletionHandler {
    void handle(boolean success, boolean newUser, String strId, JSONObject authParams);
}
