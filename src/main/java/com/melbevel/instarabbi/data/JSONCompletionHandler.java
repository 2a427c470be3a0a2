/*
 * Callback that receives a success flag, JSON response and status code.
 */
package com.melbevel.instarabbi.data;

import org.json.JSONObject;

public interface JSONCompletionHandler {
    void handle(boolean success, JSONObject res, int statusCode);
}
