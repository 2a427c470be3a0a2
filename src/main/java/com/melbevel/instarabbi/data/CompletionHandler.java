package com.melbevel.instarabbi.data;

/**
 * Callback of the alert dialogs; data is not read by any caller.
 */
public interface CompletionHandler {
    /**
     * Callers act on success alone.
     */
    void handle(boolean success, Object data);
}
