package com.melbevel.instarabbi.data;

import org.json.JSONObject;

/**
 * Callback for social sign-in; message and json are passed through as received.
 */
public interface SocialHandlingCompletionHandler {
    void handle(boolean success, boolean showAlert, String message, JSONObject json);
}
