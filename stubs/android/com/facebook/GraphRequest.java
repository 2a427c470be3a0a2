// Stand-in for the Facebook SDK's com.facebook.GraphRequest. No request leaves the device: the
// "me" request answers with the fields asked for (id, name, email) of the account the access
// token was issued for, and deleting "me/permissions" answers success. The answer is delivered
// later on the main looper, as the real asynchronous request would.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, (response) -> {
            if (callback != null) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final GraphResponse response = new GraphResponse(answer());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    private JSONObject answer() {
        String path = graphPath.replaceAll("^/+|/+$", "");
        JSONObject json = new JSONObject();
        try {
            if (path.equals("me") && httpMethod == HttpMethod.GET && accessToken != null) {
                // Only id, name and email are recognised, and any other field asked for is left
                // out of the answer instead of fetched.
                String fields = parameters.getString("fields", "id,name");
                for (String field : fields.split(",")) {
                    field = field.trim();
                    if (field.equals("id")) {
                        json.put("id", accessToken.getUserId());
                    } else if (field.equals("name") && accessToken.name != null) {
                        json.put("name", accessToken.name);
                    } else if (field.equals("email") && accessToken.email != null) {
                        json.put("email", accessToken.email);
                    }
                }
                return json;
            }
            if (path.equals("me/permissions") && httpMethod == HttpMethod.DELETE && accessToken != null) {
                json.put("success", true);
                return json;
            }
        } catch (JSONException e) {
            return null;
        }
        // Any other path or method answers with a null JSON object and no error detail, where the
        // real SDK sends the request to the Graph API.
        return null;
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
