package com.melbevel.instarabbi.data;

/**
 * Callback with a single yes/no answer, e.g. whether the user can continue.
 */
public interface BooleanCompletionHandler {
    /**
     * The only argument is the answer; no separate failure is reported.
     */
    void handle(boolean value);
}
