package com.melbevel.instarabbi.data;

/**
 * Server and service settings. They are plain static fields, not constants, so a start script or a
 * test can point the app at another server before it runs.
 */
public class Config {
    // Host, port and path prefix without a scheme, ending with "/"; WebAPI puts the preferred
    // protocol in front and the endpoint name after it.
    public static String APIEndPoint = "localhost:8080/api/";

    // Absolute URL the image names are appended to, so it ends with its separator.
    public static String serverImageRootPath = "http://localhost:8080/images/";

    // Prefix of the public web link of a question; the question's public id is appended.
    public static String publicBaseURL = "http://localhost/q/";

    /**
     * A plain static like the other settings, so it can be replaced before the app runs as well.
     */
    public static String StripePublishableKey = "pk_test_placeholder";
}
