/*
 * Builds the app's HTTP requests to its backend and hands parsed JSON back to callers through
 * JSONCompletionHandler. Each public method packs its arguments into a string map, sometimes
 * encrypting values with RNCryptor first, and passes it to the private sendAPI. sendAPI adds the
 * device fields, attaches a bearer token from the current user in DB when asked, and chooses a
 * multipart, form or query-string request before enqueueing it on OkHttp. Results flow through the
 * returnJSON overloads, which close the response and, for an Activity context, run the handler on
 * the UI thread. A failed connection is retried once after switching the preferred protocol, and
 * certain server error codes log the user out or send them to verification.
 */
package com.melbevel.instarabbi.data;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.RootActivity;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.data.types.GenderType;
import com.melbevel.instarabbi.data.types.LoginType;
import com.melbevel.instarabbi.data.types.MaritalStatusType;
import com.melbevel.instarabbi.data.types.QuestionStatus;
import com.melbevel.instarabbi.data.types.QuestionType;
import com.melbevel.instarabbi.data.types.ReviewStatus;
import com.melbevel.instarabbi.data.types.SavedPeriodType;
import com.melbevel.instarabbi.data.types.ShareContentType;
import com.melbevel.instarabbi.data.types.SocialLoginType;
import com.melbevel.instarabbi.data.types.UserStatus;
import com.melbevel.instarabbi.register.RegisterVerifyActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tgio.rncryptor.RNCryptorNative;

public class WebAPI {

    /**
     * One RNCryptor instance, created in the constructor and shared by encryptStringForWeb and
     * decryptStringForWeb.
     */
    private RNCryptorNative mCryptor;

    /**
     * Initialising the platform TrustManagerFactory with a null KeyStore makes it load the
     * system's default trust store; the single X509TrustManager it yields is returned. If the
     * factory yields anything other than exactly one X509TrustManager this throws
     * IllegalStateException, while a GeneralSecurityException from getInstance or init is turned
     * into a null return.
     */
    private X509TrustManager systemDefaultTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Both conditions are checked so the cast below cannot fail: a length of zero, two or
            // more, or a non-X509 first entry all end in the exception.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }
            return (X509TrustManager) trustManagers[0];
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Source of the settings this class reads on each call (device token, preferred protocol) and
     * of the database handle copied into db.
     */
    public MyApplication application;
    /**
     * A single client is reused for every request, so all calls share OkHttp's connection pool and
     * dispatcher; it is built with OkHttp's default timeouts and settings.
     */
    private final OkHttpClient mOkHttpClient;

    /**
     * Added as deviceType to every request's parameters by sendAPI.
     */
    private static final String DEVICE_TYPE_ANDROID = "1";

    /**
     * Reads application.mDb straight away, so the application's database must already exist when a
     * WebAPI is constructed.
     */
    public WebAPI(MyApplication application) {
        this.application = application;
        db = application.mDb;

        mCryptor = new RNCryptorNative();

        mOkHttpClient = new OkHttpClient();
    }

    /**
     * Local store consulted on every authenticated call for the current user and token; request
     * callbacks also write to it (verification status, holiday flag, logout).
     */
    public DB db;
    public String deviceId;

    /**
     * Sends the code with device details and isAuthorizationNeeded false, so it works before the
     * user holds a token. A current user must already exist, because its uid is read before
     * anything is sent. On success the returned token is stored on that user and its status set to
     * VERIFIED_OK before the caller's handler runs.
     */
    public void verifyUser(ContextWrapper contextWrapper, String code, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("uid", db.getCurrentUser().uid.toString());
        postDict.put("code", code);
        postDict.put("device_token", application.mSettings.getDeviceToken());
        postDict.put("app_version", String.valueOf(Util.getAppVersionCode()));
        postDict.put("device_name", Build.MODEL);
        postDict.put("os_version", String.valueOf(Build.VERSION.SDK_INT));

        sendAPI(contextWrapper, postDict, "verifyUserCode", true, false,
                null, null, false, new JSONCompletionHandler() {
            @Override
            public void handle(boolean success, JSONObject result, int httpCode) {
                if (success) {
                    try {
                        // Token and status are written inside one transaction so they change
                        // together; any exception here, such as a result without a "token" key, is
                        // swallowed and the handler below still receives the server's result
                        // unchanged.
                        db.beginTransaction();
                        User user = db.getCurrentUser(true);
                        user.token = result.getString("token");
                        user.setStatusInt(UserStatus.VERIFIED_OK.value);
                        db.commitTransaction();
                    } catch (Exception e) {}
                }
                // Runs for success and failure alike, and only after the local update above, so
                // the caller can read the stored token.
                completionHandler.handle(success, result, httpCode);
            }
        });
    }

    /**
     * Unauthenticated POST of the proposed name; the server's answer goes to the handler
     * unaltered.
     */
    public void checkValidName(ContextWrapper contextWrapper, String name, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("name", name);
        sendAPI(contextWrapper, postDict, "checkValidName", true, false,
                null, null, false, completionHandler);
    }

    /**
     * The email or phone is encrypted once and sent under "email" or "phone" depending on isEmail;
     * the password is encrypted too, and encrypted=1 marks the payload as holding encrypted
     * values.
     */
    public void register(ContextWrapper contextWrapper, String name, String emailOrPhone, boolean isEmail,
                         String password, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("name", name);
        String encryptedEmailOrPhone = encryptStringForWeb(emailOrPhone);
        if (isEmail) {
            postDict.put("email", encryptedEmailOrPhone);
        } else {
            postDict.put("phone", encryptedEmailOrPhone);
        }
        postDict.put("password", encryptStringForWeb(password));
        postDict.put("device_token", application.mSettings.getDeviceToken());
        postDict.put("app_version", String.valueOf(Util.getAppVersionCode()));
        postDict.put("encrypted", "1");

        sendAPI(contextWrapper, postDict, "registerAuth", true, true,
                null, null, false, completionHandler);
    }

    /**
     * Fire-and-forget: isQuiet is true and the handler is null, so the outcome is dropped and
     * token errors from this call never trigger the logout handling in sendAPI.
     */
    public void setDeviceToken(ContextWrapper contextWrapper, String deviceToken) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("device_token", deviceToken);
        postDict.put("app_version", String.valueOf(Util.getAppVersionCode()));

        sendAPI(contextWrapper, postDict, "setDeviceToken", true, true, null, null,
                true, null);
    }

    /**
     * Authenticated POST of the question id; qid must not be null because toString is called on
     * it.
     */
    public void lockQuestion(ContextWrapper contextWrapper, Integer qid, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("question_id", qid.toString());
        sendAPI(contextWrapper, postDict, "lockQuestion", true, true,
                null, null, false, completionHandler);
    }

    /**
     * Mirror of lockQuestion against the unlockQuestion endpoint, with the same non-null qid
     * requirement.
     */
    public void unlockQuestion(ContextWrapper contextWrapper, Integer qid, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("question_id", qid.toString());
        sendAPI(contextWrapper, postDict, "unlockQuestion", true, true,
                null, null, false, completionHandler);
    }

    /**
     * GET request whose path depends on qid: qid 42 gives "answers/42", while a null qid with slug
     * "abc" gives "answers/abc?is_public=1". limit must not be null since toString is called on
     * it.
     */
    public void getAnswers(ContextWrapper contextWrapper, Integer qid, String slug, Integer limit,
                           DateTime lastUpdateDate, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("limit", limit.toString());
        // Only sent when a previous read date is known; db.serverDateFormatter produces the date
        // text the server expects, as in every other date parameter in this class.
        if (lastUpdateDate != null) {
            postDict.put("lastReadUpdatedDate", db.serverDateFormatter.print(lastUpdateDate));
        }

        String apiEndPoint;
        if (qid == null) {
            apiEndPoint = "answers/" + slug
                    + "?is_public=1";
        } else {
            apiEndPoint = "answers/" + qid.toString();
        }
        // Added for both path forms, after the endpoint has been chosen.
        postDict.put("lwqq", "1");

        // Because this is a GET, sendAPI parses the full URL and appends the map as query
        // parameters, keeping the is_public query already embedded in the slug path.
        sendAPI(contextWrapper, postDict, apiEndPoint, false, true, null, null, false, completionHandler);
    }

    /**
     * categoryIds is sent exactly as given; any list formatting is the caller's job.
     */
    public void updateCategoryQuestion(ContextWrapper contextWrapper, Integer qid, String categoryIds,
                                       JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("qid", qid.toString());
        postDict.put("category_ids", categoryIds);

        sendAPI(contextWrapper, postDict, "updateCategoryQuestion", true, true,
                null, null, false, completionHandler);
    }

    /**
     * GET whose flag is converted with Util.boolToInt before being sent as
     * showTotalArchivedQuestions.
     */
    public void getAllCategories(ContextWrapper contextWrapper, boolean hasMany, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("showTotalArchivedQuestions", String.valueOf(Util.boolToInt(hasMany)));

        sendAPI(contextWrapper, postDict, "categories", false, true,
                null, null, false, completionHandler);
    }

    /**
     * GET of the user's saved questions. beforeDate takes precedence: when both dates are set only
     * beforeUpdateDate is sent. Keywords become indexed keys, e.g. {"fast","day"} gives
     * keywords[0]=fast and keywords[1]=day; a null keyword is later dropped by sendAPI while its
     * index is still consumed.
     */
    public void downloadMySavedQuestions(ContextWrapper contextWrapper, DateTime beforeDate, DateTime afterDate,
                                         String[] keywords, Integer limit,
                                         JSONCompletionHandler completionHandler) {
        Map<String, String> extraQueries = new HashMap<>();
        if (beforeDate != null) {
            extraQueries.put("beforeUpdateDate", db.serverDateFormatter.print(beforeDate));
        } else if (afterDate != null) {
            extraQueries.put("afterUpdateDate", db.serverDateFormatter.print(afterDate));
        }
        if (limit != null) {
            extraQueries.put("limit", String.valueOf(limit));
        }
        if (keywords != null) {
            int i = 0;
            for (String w: keywords) {
                extraQueries.put("keywords[" + i + "]", w);
                i += 1;
            }
        }

        sendAPI(contextWrapper, extraQueries, "userSavedQuestions", false, true, null, null, false, completionHandler);
    }

    /**
     * Same paging and keyword scheme as downloadMySavedQuestions, filtered by posterId set to the
     * current user's uid, with status and questionType fixed to their UNKNOWN values. A current
     * user must exist, since me.uid is read unconditionally.
     */
    public void downloadMyQuestions(ContextWrapper contextWrapper, DateTime beforeDate, DateTime afterDate,
                                    String[] keywords, Integer limit,
                                    JSONCompletionHandler completionHandler) {
        Map<String, String> extraQueries = new HashMap<>();
        if (beforeDate != null) {
            extraQueries.put("beforeUpdateDate", db.serverDateFormatter.print(beforeDate));
        } else if (afterDate != null) {
            extraQueries.put("afterUpdateDate", db.serverDateFormatter.print(afterDate));
        }
        User me = db.getCurrentUser();
        extraQueries.put("status", Integer.toString(QuestionStatus.UNKNOWN.value));
        extraQueries.put("questionType", Integer.toString(QuestionType.UNKNOWN.value));
        extraQueries.put("posterId", Integer.toString(me.uid));
        if (limit != null) {
            extraQueries.put("limit", String.valueOf(limit));
        }
        if (keywords != null) {
            int i = 0;
            for (String w: keywords) {
                extraQueries.put("keywords[" + i + "]", w);
                i += 1;
            }
        }
        sendAPI(contextWrapper, extraQueries, "questions",
                false, true, null, null, false, completionHandler);
    }

    /**
     * Identical to downloadMyQuestions except that savedByUserId is also set to the current user's
     * uid, so both filters carry the same id.
     */
    public void downloadMyAndSavedQuestions(ContextWrapper contextWrapper, DateTime beforeDate, DateTime afterDate,
                                    String[] keywords, Integer limit,
                                    JSONCompletionHandler completionHandler) {
        Map<String, String> extraQueries = new HashMap<>();
        if (beforeDate != null) {
            extraQueries.put("beforeUpdateDate", db.serverDateFormatter.print(beforeDate));
        } else if (afterDate != null) {
            extraQueries.put("afterUpdateDate", db.serverDateFormatter.print(afterDate));
        }
        User me = db.getCurrentUser();
        extraQueries.put("status", Integer.toString(QuestionStatus.UNKNOWN.value));
        extraQueries.put("questionType", Integer.toString(QuestionType.UNKNOWN.value));
        extraQueries.put("posterId", Integer.toString(me.uid));
        extraQueries.put("savedByUserId", Integer.toString(me.uid));
        if (limit != null) {
            extraQueries.put("limit", String.valueOf(limit));
        }
        if (keywords != null) {
            int i = 0;
            for (String w: keywords) {
                extraQueries.put("keywords[" + i + "]", w);
                i += 1;
            }
        }
        sendAPI(contextWrapper, extraQueries, "questions",
                false, true, null, null, false, completionHandler);
    }

    /**
     * GET of archived questions of one type: status is fixed to ARCHIVED and qtype must not be
     * null because its value is read. The category filter here uses the key category_id, while
     * downloadFilteredSavedQuestions uses categoryId.
     */
    public void downloadFilteredNonSavedQuestion(ContextWrapper contextWrapper, QuestionType qtype, Integer categoryID,
                                                 DateTime beforeDate, DateTime afterDate,
                                                 String[] keywords, Integer limit,
                                                 JSONCompletionHandler completionHandler) {
        Map<String, String> extraQueries = new HashMap<>();

        if (beforeDate != null) {
            extraQueries.put("beforeUpdateDate", db.serverDateFormatter.print(beforeDate));
        } else if (afterDate != null) {
            extraQueries.put("afterUpdateDate", db.serverDateFormatter.print(afterDate));
        }
        if (categoryID != null) {
            extraQueries.put("category_id", categoryID.toString());
        }
        if (keywords != null) {
            // Indexed loop equivalent to the counter loops elsewhere: three keywords yield
            // keywords[0] through keywords[2].
            for (int i = 0; i < keywords.length; i += 1) {
                extraQueries.put("keywords[" + i + "]", keywords[i]);
            }
        }

        extraQueries.put("status", Integer.toString(QuestionStatus.ARCHIVED.value));
        extraQueries.put("questionType", Integer.toString(qtype.value));
        if (limit != null) {
            extraQueries.put("limit", String.valueOf(limit));
        }
        sendAPI(contextWrapper, extraQueries, "questions", false, true, null, null,
                false, completionHandler);
    }

    /**
     * GET against savedPeriodQuestions. savedPeriodType and qtype must not be null since their
     * values are read; savedPeriodNum and categoryID are optional. finishedWithSavedTable is
     * always sent, converted with Util.boolToInt.
     */
    public void downloadFilteredSavedQuestions(ContextWrapper contextWrapper,
                                               SavedPeriodType savedPeriodType,
                                               Integer savedPeriodNum,
                                               QuestionType qtype,
                                               Integer categoryID,
                                               boolean finishedWithSavedTable,
                                               DateTime beforeDate,
                                               Integer lastBeforeTotalSaved,
                                               String[] keywords, Integer limit,
                                               JSONCompletionHandler completionHandler) {
        Map<String, String> extraQueries = new HashMap<>();
        extraQueries.put("savedPeriodType", String.valueOf(savedPeriodType.value));
        if (savedPeriodNum != null) {
            extraQueries.put("savedPeriodNum", String.valueOf(savedPeriodNum));
        }
        if (categoryID != null) {
            extraQueries.put("categoryId", categoryID.toString());
        }
        extraQueries.put("finishedWithSavedTable", String.valueOf(
                Util.boolToInt(finishedWithSavedTable)));
        // lastBeforeTotalSaved is sent only together with beforeDate, so the two always travel as
        // a pair; without beforeDate neither is sent.
        if (beforeDate != null) {
            extraQueries.put("beforeUpdateDate", db.serverDateFormatter.print(beforeDate));
            extraQueries.put("lastBeforeTotalSaved", String.valueOf(lastBeforeTotalSaved));
        }
        if (keywords != null) {
            int i = 0;
            for (String w: keywords) {
                extraQueries.put("keywords[" + i + "]", w);
                i += 1;
            }
        }
        if (limit != null) {
            extraQueries.put("limit", String.valueOf(limit));
        }

        extraQueries.put("status", Integer.toString(QuestionStatus.ARCHIVED.value));
        extraQueries.put("questionType", Integer.toString(qtype.value));
        sendAPI(contextWrapper, extraQueries, "savedPeriodQuestions", false,
                true, null, null, false, completionHandler);
    }

    /**
     * Calls newQuestions with saved-id fetching switched on and a fixed
     * unexposedQuestionIdsLastRequestDate, with no other filters.
     */
    public void testMemory(ContextWrapper contextWrapper, JSONCompletionHandler completionHandler) {
        Map<String, String> extraQueries = new HashMap<>();
        extraQueries.put("fetchSavedQuestionIds", String.valueOf(
                Util.boolToInt(true)));
        extraQueries.put("unexposedQuestionIdsLastRequestDate", "2000-01-01 00:00:00");
        sendAPI(contextWrapper, extraQueries, "newQuestions", false,
                true, null, null, false, completionHandler);
    }

    /**
     * Builds the newQuestions sync request: the live and archived update dates and the saved-id
     * date are each added only when non-null, saved-id fetching is always requested.
     */
    public void downloadNewQuestions(ContextWrapper contextWrapper,
                                     DateTime liveLastUpdate,
                                     DateTime archivedLastUpdate,
                                     DateTime savedMaxUpdatedDate,
                                     DateTime unexposedLastRequestDate,
                                     JSONCompletionHandler completionHandler) {
        Map<String, String> extraQueries = new HashMap<>();
        if (liveLastUpdate != null) {
            extraQueries.put("afterLiveQuestionUpdateDate",
                    db.serverDateFormatter.print(liveLastUpdate));
        }
        if (archivedLastUpdate != null) {
            extraQueries.put("afterArchivedQuestionUpdateDate", db.serverDateFormatter.print(archivedLastUpdate));
        }
        extraQueries.put("fetchSavedQuestionIds", String.valueOf(
                Util.boolToInt(true)));
        if (savedMaxUpdatedDate != null) {
            extraQueries.put("savedQuestionIdMaxUpdateDate", db.serverDateFormatter.print(savedMaxUpdatedDate));
        }
        // Unlike the dates above, this one is formatted and sent without a null check.
        extraQueries.put("unexposedQuestionIdsLastRequestDate", db.serverDateFormatter.print(unexposedLastRequestDate));
        sendAPI(contextWrapper, extraQueries, "newQuestions", false,
                true, null, null, false, completionHandler);
    }

    /**
     * General questions GET. The status filter is left out when status is UNKNOWN; any other value
     * is sent as its number, so status itself must not be null.
     */
    public void downloadQuestions(ContextWrapper contextWrapper,
                                  DateTime beforeDate, DateTime afterDate, QuestionStatus status,
                                  String[] keywords, Integer limit,
                                  JSONCompletionHandler completionHandler) {
        Map<String, String> extraQueries = new HashMap<>();
        if (beforeDate != null) {
            extraQueries.put("beforeUpdateDate",db.serverDateFormatter.print(beforeDate));
        } else if (afterDate != null) {
            extraQueries.put("afterUpdateDate", db.serverDateFormatter.print(afterDate));
        }
        if (status != QuestionStatus.UNKNOWN) {
            extraQueries.put("status", String.valueOf(status.value));
        }
        if (keywords != null) {
            int i = 0;
            for (String w: keywords) {
                extraQueries.put("keywords[" + i + "]", w);
                i += 1;
            }
        }
        if (limit != null) {
            extraQueries.put("limit", String.valueOf(limit));
        }
        sendAPI(contextWrapper, extraQueries, "questions", false, true, null, null,
                false, completionHandler);
    }

    /**
     * Takes an Activity because the images are compressed through it. Supplying any image makes
     * sendAPI build a multipart POST with the fields and the JPEG parts.
     */
    public void submitAnswer(Activity contextWrapper, Integer qid, String answerHTML, DateTime lastReadQuestionCountDate, List<String> filePaths,
                             JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("qid", qid.toString());
        postDict.put("detail", answerHTML);
        if (lastReadQuestionCountDate != null) {
            postDict.put("lastReadUpdatedDate",
                    db.serverDateFormatter.print(lastReadQuestionCountDate));
        }
        // getImagesDataInfo runs here, before the request is queued, so image compression happens
        // on the caller's thread.
        sendAPI(contextWrapper, postDict, "submitAnswer", true, true, null,
                getImagesDataInfo(filePaths, contextWrapper), false, completionHandler);
    }

    /**
     * quoted_qid is added only when a question is quoted; otherwise the key is absent.
     */
    public void submitQuestion(Activity contextWrapper, int qtypeID, boolean isPrivate, String title, String content, List<String> filePaths, Integer quotedQuestionId,
                               JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("title", title);
        postDict.put("type", String.valueOf(qtypeID));
        postDict.put("detail", content);
        postDict.put("is_private", String.valueOf(Util.boolToInt(isPrivate)));
        if (quotedQuestionId != null) {
            postDict.put("quoted_qid", String.valueOf(quotedQuestionId));
        }

        sendAPI(contextWrapper, postDict, "submitQuestion", true, true, null,
                getImagesDataInfo(filePaths, contextWrapper), false, completionHandler);
    }

    /**
     * Unlike submitQuestion, quoted_qid is always sent here, with -1 when quotedQuestionId is
     * null. Image names to delete are comma-joined, e.g. ["a.jpg","b.jpg"] gives "a.jpg,b.jpg",
     * and the key is left out for a null or empty list.
     */
    public void editQuestion(Activity contextWrapper, Integer qid, String title,
                             String content, int qtypeID, boolean isPrivate,
                             List<String> filePaths,
                             List<String> deleteImageNames,
                             Integer quotedQuestionId,
                             JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("question_id", qid.toString());
        postDict.put("new_title", title);
        postDict.put("new_detail", content);
        postDict.put("new_type", String.valueOf(qtypeID));
        postDict.put("is_private", String.valueOf(Util.boolToInt(isPrivate)));

        if (deleteImageNames != null && deleteImageNames.size() > 0) {
            postDict.put("delete_img_names", TextUtils.join(",", deleteImageNames));
        }
        if (quotedQuestionId == null) {
            postDict.put("quoted_qid", String.valueOf(-1));
        } else {
            postDict.put("quoted_qid", String.valueOf(quotedQuestionId));
        }

        sendAPI(contextWrapper, postDict, "updateQuestion", true, true, null,
                getImagesDataInfo(filePaths, contextWrapper), false, completionHandler);
    }

    /**
     * Same upload and delete-list handling as editQuestion, applied to an answer id, which must
     * not be null.
     */
    public void editAnswer(Activity contextWrapper, Integer ansID, String answerHTML,
                           List<String> filePaths,
                           List<String> deleteImageNames,
                           JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("answer_id", ansID.toString());
        postDict.put("new_detail", answerHTML);

        if (deleteImageNames != null && deleteImageNames.size() > 0) {
            postDict.put("delete_img_names", TextUtils.join(",", deleteImageNames));
        }

        sendAPI(contextWrapper, postDict, "updateAnswer", true, true, null,
                getImagesDataInfo(filePaths, contextWrapper), false, completionHandler);
    }

    /**
     * Authenticated POST of the question id to deleteQuestion; qid must not be null.
     */
    public void deleteQuestion(ContextWrapper contextWrapper, Integer qid,
                               JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("question_id", qid.toString());

        sendAPI(contextWrapper, postDict, "deleteQuestion", true, true, null, null,
                false, completionHandler);
    }

    /**
     * Sends to closeQuestion; closeThreadPermanently below uses the separate closeThread endpoint
     * with the same parameter.
     */
    public void closeQuestion(ContextWrapper contextWrapper, Integer qid,
                                  JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("question_id", qid.toString());

        sendAPI(contextWrapper, postDict, "closeQuestion", true, true, null, null,
                false, completionHandler);
    }


    /**
     * Same request shape as closeQuestion but against the closeThread endpoint.
     */
    public void closeThreadPermanently(ContextWrapper contextWrapper, Integer qid,
                              JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("question_id", qid.toString());

        sendAPI(contextWrapper, postDict, "closeThread", true, true, null, null,
                false, completionHandler);
    }

    /**
     * Authenticated POST of the question id to reopenQuestion.
     */
    public void reopenQuestion(ContextWrapper contextWrapper, Integer qid, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("question_id", qid.toString());

        sendAPI(contextWrapper, postDict, "reopenQuestion", true, true, null, null,
                false, completionHandler);
    }

    /**
     * The privacy flag is sent through Util.boolToInt, as in submitQuestion and editQuestion.
     */
    public void makePrivate(ContextWrapper contextWrapper, Integer qid, boolean isPrivate, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("question_id", qid.toString());
        postDict.put("is_private", String.valueOf(Util.boolToInt(isPrivate)));

        sendAPI(contextWrapper, postDict, "makeQuestionPrivate", true, true, null, null,
                false, completionHandler);
    }

    /**
     * The login info and password are both encrypted and flagged with encrypted=1; loginType's
     * numeric value tells the server what kind of info is sent, alongside the device token, model,
     * SDK level and app version code.
     */
    public void login(ContextWrapper contextWrapper, String info, LoginType loginType,
                      String password, String deviceToken,
                      JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("info", encryptStringForWeb(info));
        postDict.put("type", String.valueOf(loginType.value));
        postDict.put("password", encryptStringForWeb(password));
        postDict.put("device_token", deviceToken);
        postDict.put("app_version", String.valueOf(Util.getAppVersionCode()));
        postDict.put("device_name", Build.MODEL);
        postDict.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        postDict.put("encrypted", "1");

        sendAPI(contextWrapper, postDict, "loginAuth", true, true,
                null, null, false, completionHandler);
    }

    /**
     * Passes null parameters; sendAPI replaces them with a new map holding only the device fields.
     */
    public void getShouldAskReview(ContextWrapper contextWrapper, JSONCompletionHandler completionHandler) {
        sendAPI(contextWrapper, null, "shouldAskReview", false, true,
                null, null, false, completionHandler);
    }

    /**
     * status must not be null because its numeric value is read.
     */
    public void updateReviewStatus(ContextWrapper contextWrapper, ReviewStatus status, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("review_status", String.valueOf(status.value));
        sendAPI(contextWrapper, postDict, "reviewStatus", true, true,
                null, null, false, completionHandler);
    }

    /**
     * Fire-and-forget refresh: on success the response is written to the local store through
     * db.updateMyInfo; failures are ignored and no caller is notified.
     */
    public void updateMyInfoFromServer(ContextWrapper contextWrapper) {
        sendAPI(contextWrapper, new HashMap(), "myInfo", false, true,
                null, null, false, new JSONCompletionHandler() {
            @Override
            public void handle(boolean success, JSONObject result, int httpCode) {
                if (success) {
                    db.updateMyInfo(result);
                }
            }
        });
    }

    /**
     * The endpoint and isQuiet both follow shouldSendVerification: true sends to changePhoneReg
     * with sendVerification=1 and quiet handling, so session errors do not log out; false sends to
     * updatePhone with normal handling.
     */
    public void updatePhone(ContextWrapper contextWrapper, String newPhone,
                            String password,
                            boolean shouldSendVerification,
                            JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("phone", newPhone);
        postDict.put("password", password);

        if (shouldSendVerification) {
            postDict.put("sendVerification", "1");
        }

        sendAPI(contextWrapper, postDict, shouldSendVerification?
                        "changePhoneReg" :
                        "updatePhone", true, true, null,
                null, shouldSendVerification, completionHandler);
    }

    /**
     * Same branching as updatePhone: changeEmailReg, sendVerification=1 and quiet handling when
     * verification is wanted, otherwise updateEmail.
     */
    public void updateEmail(ContextWrapper contextWrapper, String newEmail,
                            String password,
                            boolean shouldSendVerification,
                            JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("email", newEmail);
        postDict.put("password", password);

        if (shouldSendVerification) {
            postDict.put("sendVerification", "1");
        }

        sendAPI(contextWrapper, postDict, shouldSendVerification?
                        "changeEmailReg" :
                        "updateEmail", true, true, null,
                null, shouldSendVerification, completionHandler);
    }

    /**
     * Both the new and the current password are encrypted and the request is flagged encrypted=1.
     */
    public void updatePassword(ContextWrapper contextWrapper,
                               String newPassword, String currentPassword,
                               JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("new_password", encryptStringForWeb(newPassword));
        postDict.put("old_password", encryptStringForWeb(currentPassword));
        postDict.put("encrypted", "1");

        sendAPI(contextWrapper, postDict, "updatePassword", true, true,
                null, null, false, completionHandler);
    }

    /**
     * Every enum argument must be non-null because each one's value is read; birthYear is sent as
     * plain decimal text.
     */
    public void updateAdditionalInfo(ContextWrapper contextWrapper,
                                     GenderType genderType,
                                     MaritalStatusType maritalStatusType,
                                     int birthYear,
                                     QuestionType customFieldQuestionType,
                                     JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("gender", String.valueOf(genderType.value));
        postDict.put("marital_status", String.valueOf(maritalStatusType.value));
        postDict.put("custom", String.valueOf(customFieldQuestionType.value));
        postDict.put("birth_year", String.valueOf(birthYear));

        sendAPI(contextWrapper, postDict, "updateAdditionalInfo", true, true,
                null, null, false, completionHandler);
    }

    /**
     * Only the new name is sent; the response is handed back unaltered.
     */
    public void updateBasicInfo(ContextWrapper contextWrapper, String newName, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("name", newName);

        sendAPI(contextWrapper, postDict, "updateBasic", true, true,
                null, null, false, completionHandler);
    }


    /**
     * Unauthenticated lookup; info is sent as typed, not passed through encryptStringForWeb.
     */
    public void findAccountInfo(ContextWrapper contextWrapper, String info, LoginType loginType, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("info", info);
        postDict.put("type", String.valueOf(loginType.value));

        sendAPI(contextWrapper, postDict, "findAccountInfo", true, false,
                null, null, false, completionHandler);
    }

    /**
     * Unauthenticated request naming the user id and the channel (loginType value) the reset
     * should be sent to.
     */
    public void requestResetPassword(ContextWrapper contextWrapper, int uid, LoginType loginType, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("userId", String.valueOf(uid));
        postDict.put("sendToType", String.valueOf(loginType.value));

        sendAPI(contextWrapper, postDict, "requestResetV2", true, false,
                null, null, false, completionHandler);
    }

    /**
     * Same parameters as requestResetPassword, sent to resendVerificationCodeV2.
     */
    public void resendCode(ContextWrapper contextWrapper, int uid, LoginType loginType, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("userId", String.valueOf(uid));
        postDict.put("sendToType", String.valueOf(loginType.value));

        sendAPI(contextWrapper, postDict, "resendVerificationCodeV2", true, false,
                null, null, false, completionHandler);
    }

    /**
     * Unauthenticated check of the reset code, sent with the same device details used by
     * verifyUser and login.
     */
    public void verifyResetPasswordCode(ContextWrapper contextWrapper, int uid, String code, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("userId", String.valueOf(uid));
        postDict.put("code", code);
        postDict.put("device_name", Build.MODEL);
        postDict.put("app_version", String.valueOf(Util.getAppVersionCode()));
        postDict.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        postDict.put("device_token", application.mSettings.getDeviceToken());

        // isAuthorizationNeeded is false, so no bearer token is attached and logout handling never
        // applies to this call.
        sendAPI(contextWrapper, postDict, "verifyResetV2", true, false,
                null, null, false, completionHandler);
    }

    /**
     * The user id is turned into text and encrypted along with the password; the code is sent as
     * given.
     */
    public void resetPassword(ContextWrapper contextWrapper, int uid, String code, String password, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("userId", encryptStringForWeb(String.valueOf(uid)));
        postDict.put("code", code);
        postDict.put("password", encryptStringForWeb(password));
        postDict.put("device_token", application.mSettings.getDeviceToken());

        postDict.put("encrypted", "1");

        sendAPI(contextWrapper, postDict, "resetPasswordAuth", true, true,
                null, null, false, completionHandler);
    }

    /**
     * lastAskedDate is formatted without a null check; the call is quiet, so session errors never
     * trigger logout here.
     */
    public void getLatestVersion(ContextWrapper contextWrapper, DateTime lastAskedDate, String currentVersionString, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("lastAskedDate", db.serverDateFormatter.print(lastAskedDate));
        postDict.put("currentVersionStr", currentVersionString);

        sendAPI(contextWrapper, postDict, "version2", true, true,
                null, null, true, completionHandler);
    }

    /**
     * Compresses each path through Util.getCompressedBitmapV2 with 90 and wraps the bytes as a
     * JPEG part named images[]. A path whose compression returns null is skipped and does not
     * advance the counter, so names stay contiguous: paths [a, bad, c] give image_0.jpg and
     * image_1.jpg. A null or empty list returns null, letting sendAPI fall back to a plain form
     * body; a list where every image fails returns an empty list, which still makes the request
     * multipart.
     */
    List<WebUploadInfo> getImagesDataInfo(List<String> paths, Activity contextWrapper) {
        List<WebUploadInfo> webUploadInfos;
        if (paths != null && paths.size() > 0) {
            webUploadInfos = new ArrayList<>();
            int i = 0;
            for (String filePath : paths) {
                ByteArrayOutputStream bos = Util.getCompressedBitmapV2(contextWrapper, filePath, 90);
                if (bos != null) {
                    WebUploadInfo webUploadInfo = new WebUploadInfo();
                    webUploadInfo.mime = "image/jpeg";
                    webUploadInfo.fileName = "image_" + i + ".jpg";
                    webUploadInfo.paramName = "images[]";
                    webUploadInfo.data = bos.toByteArray();
                    webUploadInfos.add(webUploadInfo);
                    i += 1;
                }
            }
        } else {
            webUploadInfos = null;
        }
        return webUploadInfos;
    }

    /**
     * The saved flag is sent through Util.boolToInt; the latest saved date is added only when
     * known.
     */
    public void saveQuestion(ContextWrapper contextWrapper, Integer qid, boolean save, DateTime lastSavedDate, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("questionId", qid.toString());
        postDict.put("saved", String.valueOf(Util.boolToInt(save)));
        if (lastSavedDate != null) {
            postDict.put("savedQuestionsMaxUpdateDate",
                    db.serverDateFormatter.print(lastSavedDate));
        }

        sendAPI(contextWrapper, postDict, "userSavedQuestion", true, true,
                null, null, false, completionHandler);
    }

    /**
     * Passes null parameters, and the caller decides whether a token is required, so this works
     * both before and after login.
     */
    public void checkHoliday(ContextWrapper contextWrapper, boolean authorizeWithToken, JSONCompletionHandler completionHandler) {
        sendAPI(contextWrapper, null, "checkHoliday", true, authorizeWithToken,
                null, null, false, completionHandler);
    }

    /**
     * Every field is encrypted, the booleans first turned into "1" or "0" and the amount into
     * decimal text. A null paymentNote stays null after encryptStringForWeb, and sendAPI then
     * drops the pn field.
     */
    public void createDonationPaymentIntentForPaymentSheet(ContextWrapper contextWrapper,
                                                           boolean isLive, boolean isRecurring,
                                                           int amount, String paymentNote,
                                                           JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("r", encryptStringForWeb(isRecurring?"1":"0"));
        postDict.put("l", encryptStringForWeb(isLive?"1":"0"));
        postDict.put("a", encryptStringForWeb(String.valueOf(amount)));
        postDict.put("pn", encryptStringForWeb(paymentNote));

        sendAPI(contextWrapper, postDict, "cdps", true, true,
                null, null, false, completionHandler);
    }

    /**
     * Entry point used by all the request methods: it starts with firstTry true, which allows
     * exactly one protocol-switching retry in the overload below.
     */
    private void sendAPI(ContextWrapper contextWrapper, Map<String, String> origParams, String apiEndPoint, boolean isPost,
                         boolean isAuthorizationNeeded, List<WebUploadInfo> filePaths,
                         List<WebUploadInfo> fileDatas, boolean isQuiet, JSONCompletionHandler completionHandler) {
        sendAPI(contextWrapper, origParams, apiEndPoint, isPost, isAuthorizationNeeded, filePaths,
                fileDatas, isQuiet, true, completionHandler);
    }

    /**
     * Builds and sends one request and routes every outcome to the handler. filePaths parts are
     * read from info.filePath on disk, while fileDatas parts carry bytes in memory. The token
     * check runs before any network work, and the body type is picked from the upload lists and
     * isPost.
     */
    private void sendAPI(ContextWrapper contextWrapper, Map<String, String> origParams, String apiEndPoint, boolean isPost,
                         boolean isAuthorizationNeeded, List<WebUploadInfo> filePaths,
                         List<WebUploadInfo> fileDatas, boolean isQuiet, boolean firstTry, JSONCompletionHandler completionHandler) {
        String apiProtocolString = application.mSettings.preferredProtocol;
        String protAPIEndPoint = apiProtocolString +"://" + Config.APIEndPoint;
        String fullPath = protAPIEndPoint + apiEndPoint;
        Util.log(fullPath);
        Request.Builder builder = new Request.Builder();
        if (isAuthorizationNeeded) {
            User user = db.getCurrentUser();
            // Fails fast without a network call: a missing user or empty token reports "Unknown
            // Error" with httpCode -1 through the String overload of returnJSON.
            if (user== null || Util.isStringEmpty(user.token)) {
                returnJSON(contextWrapper, completionHandler, false,
                        "Unknown Error", -1, null);
                return;
            } else {
                // Crashlytics custom keys are prefixed with the user id and overwritten on every
                // authenticated call, so a later crash report carries this user's most recent
                // endpoint and parameters.
                String userErrStr = "AuthUser-" + user.uid + "#SendAPI#";
                FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
                crash.setCustomKey(userErrStr + "endPoint", apiEndPoint);
                if (origParams != null) {
                    StringBuilder str = new StringBuilder();
                    Set<Map.Entry<String, String>> entries = origParams.entrySet();
                    for (Map.Entry<String, String> e: entries) {
                        // Passwords are kept out of crash reports
                        if (e.getValue() != null && !e.getKey().contains("password")) {
                            str.append(e.getKey());
                            str.append("#");
                            str.append(e.getValue());
                            str.append(";");
                        }
                    }
                    crash.setCustomKey(userErrStr + "params", str.toString());
                }
                // The stored token is sent as a bearer credential on this request only; it is
                // never cached in this class.
                builder.header("Authorization", "Bearer " + user.token);
            }
        }
        // Parameters are copied into a new map so the device fields below are not written into the
        // caller's map; the retry in onFailure passes origParams again and gets a fresh copy.
        Map<String, String> params;
        if (origParams == null) {
            params = new HashMap<>();
        } else {
            params = new HashMap<>(origParams);
        }
        params.put("deviceType", DEVICE_TYPE_ANDROID);
        params.put("allowRTFText", "1");
        Util.log(params);
        // Any upload list, even an empty one, forces a multipart POST whatever isPost says;
        // otherwise isPost picks a URL-encoded form POST or a GET with query parameters. In all
        // three forms entries with null values are skipped.
        if (fileDatas != null || filePaths != null) {
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (fileDatas != null) {
                for (WebUploadInfo info : fileDatas) {
                    MediaType type = MediaType.parse(info.mime);
                    // MediaType.parse gives the part its content type from info.mime, "image/jpeg"
                    // for parts from getImagesDataInfo.
                    bodyBuilder.addFormDataPart(info.paramName, info.fileName,
                            RequestBody.create(info.data, type));
                }
            }
            if (filePaths != null) {
                for (WebUploadInfo info : filePaths) {
                    MediaType type = MediaType.parse(info.mime);
                    bodyBuilder.addFormDataPart(info.paramName, info.fileName,
                            RequestBody.create(new File(info.filePath), type));
                }
            }
            Set<Map.Entry<String, String>> entries = params.entrySet();
            for (Map.Entry<String, String> e: entries) {
                if (e.getValue() != null) {
                    bodyBuilder.addFormDataPart(e.getKey(), e.getValue());
                }
            }
            builder.post(bodyBuilder.build());
        } else {
            if (isPost) {
                FormBody.Builder formBodyBuilder = new FormBody.Builder();
                Set<Map.Entry<String, String>> entries = params.entrySet();
                for (Map.Entry<String, String> e: entries) {
                    if (e.getValue() != null) {
                        formBodyBuilder.add(e.getKey(), e.getValue());
                    }
                }
                builder.post(formBodyBuilder.build());
            } else {
                // Query parameters are appended to whatever query apiEndPoint already holds, and
                // fullPath is replaced by the rebuilt URL so the request below uses it.
                HttpUrl.Builder urlBuilder = HttpUrl.parse(fullPath).newBuilder();
                Set<Map.Entry<String, String>> entries = params.entrySet();
                for (Map.Entry<String, String> e: entries) {
                    if (e.getValue() != null) {
                        urlBuilder.addQueryParameter(e.getKey(), e.getValue());
                    }
                }
                fullPath = urlBuilder.build().toString();
            }
        }
        // For POST requests fullPath is still the plain endpoint URL built above.
        Request request = builder
                .url(fullPath)
                .build();
        // enqueue returns immediately; both callbacks run on an OkHttp background thread, which is
        // why main-thread work below is posted through a Handler or runOnUiThread.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On the first connection failure the protocol setting is switched and the same
                // request is rebuilt and sent once more, from the main looper, with firstTry
                // false. sendAPI reads mSettings.preferredProtocol at its start, so the retry uses
                // the switched value; a second failure falls through to report the error.
                if (firstTry) {
                    new Handler(contextWrapper.getApplicationContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            application.mSettings.switchPreferredProtocol();
                            sendAPI(contextWrapper, origParams, apiEndPoint, isPost,
                                    isAuthorizationNeeded, filePaths,
                                    fileDatas, isQuiet, false, completionHandler);
                        }
                    });
                    return;
                }
                // A blank exception message becomes "Unknown Error"; otherwise the message is
                // cleaned before it reaches the caller.
                String infoLog = e.getMessage();
                if (Util.isStringEmpty(infoLog)) {
                    infoLog = "Unknown Error";
                } else {
                    // Strip the API host from the error message
                    try {
                        // If protAPIEndPoint cannot be parsed as a URL the message is kept as it
                        // is.
                        URL apiUrl = new URL(protAPIEndPoint);
                        infoLog = infoLog.replace(apiUrl.getHost(), "");
                    } catch (Exception ee) {}
                }
                returnJSON(contextWrapper, completionHandler, false,
                        infoLog, -1, null);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int httpCode = response.code();
                if (httpCode == 499) { // Holiday
                    // Treated as a holiday response only when the body is a JSON object with an
                    // "error" string; otherwise the response continues down the general failure
                    // path.
                    JSONObject responseJSONObject = parseJSONFromResponse(response);
                    if (responseJSONObject != null) {
                        final String errorMsg = JSONUtil.getString(responseJSONObject,
                                "error", null);
                        if (errorMsg != null) {
                            // Posted to the main looper directly rather than through returnJSON,
                            // so the holiday flag and message are stored and the handler receives
                            // {"message": error} even for non-Activity contexts, with no badge
                            // handling.
                            new Handler(contextWrapper.getApplicationContext().getMainLooper())
                                    .post(new Runnable() {
                                @Override
                                public void run() {
                                    db.miscShared.setIsHoliday(true);
                                    db.miscShared.setHolidayMessage(errorMsg);
                                    if (completionHandler != null) {
                                        try {
                                            JSONObject errorObj = new JSONObject();
                                            errorObj.put("message", errorMsg);
                                            completionHandler.handle(false, errorObj,
                                                    httpCode);
                                        } catch (Exception e) {
                                            Util.log(e.getMessage());
                                        }
                                    }
                                }
                            });
                            // Closed here because returnJSON, which normally closes the response,
                            // is not used on this path.
                            closeResponse(response);
                            return;
                        }
                    }
                }


                // Covers a logout that happened while the request was in flight: the result is
                // reported as "Unauthorized" with the real HTTP code and the body is not read.
                if (isAuthorizationNeeded && db.getCurrentUser() == null) {
                    returnJSON(contextWrapper, completionHandler, false,
                            "Unauthorized", httpCode, response);
                    return;
                }
                if (response.isSuccessful()) {
                    try {
                        final String myResponse;
                        if (response.body() != null) {
                            // The body is read fully as UTF-8 and rejoined with "\n" after each
                            // line, so the text passed to the JSON parser keeps every line intact.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(
                                    response.body().byteStream(), "UTF-8"));
                            StringBuilder builder = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                builder.append(line).append("\n");
                            }
                            reader.close();
                            myResponse = builder.toString();
                        } else {
                            throw new Exception("Response Body is Null");
                        }

                        // JSONTokener peeks at the top-level value so objects and arrays reach the
                        // matching returnJSON overload; any other value, a missing body or a parse
                        // error lands in the catch and is reported as "Unknown Error" with the
                        // real HTTP code.
                        Object json = new JSONTokener(myResponse).nextValue();
                        if (json instanceof JSONObject) {
                            JSONObject jsonObj = new JSONObject(myResponse);
                            returnJSON(contextWrapper, completionHandler, true, jsonObj, httpCode, response);
                        } else if (json instanceof JSONArray) {
                            JSONArray jsonObj = new JSONArray(myResponse);
                            returnJSON(contextWrapper, completionHandler, true, jsonObj, httpCode, response);
                        } else {
                            throw new Exception("Response not Json " + json);
                        }
                    } catch (Exception e) {
                        returnJSON(contextWrapper, completionHandler, false,
                                "Unknown Error", httpCode, response);
                    }
                } else {
                    // The HTTP reason phrase is the default error text; a JSON "error" field from
                    // the body replaces it when present and non-empty.
                    String infoLog = response.message();
                    try {
                        if (response.body() == null) {
                            // Throwing JSONException sends a missing body to the same fallback as
                            // an unparsable body.
                            throw new JSONException("");
                        }
                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                response.body().byteStream(), "UTF-8"));
                        StringBuilder builder = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line).append("\n");
                        }
                        response.body().byteStream().close();
                        final String myResponse = builder.toString();
                        JSONObject jsonObject = new JSONObject(myResponse);
                        // getString throws JSONException when the body has no "error" key, which
                        // again falls back to the reason phrase.
                        String errorResponse = jsonObject.getString("error");
                        // Session handling applies only to authenticated, non-quiet calls, so
                        // background calls such as setDeviceToken, logUser or setMobileGPS never
                        // log the user out.
                        if (isAuthorizationNeeded && !isQuiet && !Util.isStringEmpty(errorResponse)) {
                            if (errorResponse.equalsIgnoreCase("token_expired") ||
                                    errorResponse.equalsIgnoreCase("token_invalid") ||
                                    errorResponse.equalsIgnoreCase("token_not_provided") ||
                                    errorResponse.equalsIgnoreCase("user_is_blocked") ||
                                    errorResponse.equalsIgnoreCase("user_not_found")) {
                                // Logout always runs; the jump to RootActivity with NEW_TASK and
                                // CLEAR_TASK, which replaces the whole back stack, happens only
                                // when the caller passed an Activity.
                                new Handler(contextWrapper.getApplicationContext().getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        db.logout();
                                        if (contextWrapper instanceof Activity) {
                                            Activity activity = (Activity) contextWrapper;
                                            Intent i = new Intent(activity, RootActivity.class);
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            activity.startActivity(i);
                                        }
                                    }
                                });
                            } else if (errorResponse.equalsIgnoreCase("user_not_verified")) {
                                // A current user must exist here, since its status is written in a
                                // Realm transaction; the verification screen is then opened with
                                // isEmail true when the user has an email address, and only for
                                // Activity contexts.
                                new Handler(contextWrapper.getApplicationContext().getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        User user = db.getCurrentUser(true);
                                        db.mRealm.beginTransaction();
                                        user.setStatus(UserStatus.UNVERIFIED);
                                        db.mRealm.commitTransaction();
                                        if (contextWrapper instanceof Activity) {
                                            Activity activity = (Activity) contextWrapper;
                                            Intent intent = new Intent(activity, RegisterVerifyActivity.class);
                                            intent.putExtra("isEmail",
                                                    !Util.isStringEmpty(user.email));
                                            activity.startActivity(intent);
                                        }
                                    }
                                });
                            }
                        }

                        if (!Util.isStringEmpty(errorResponse)) {
                            infoLog = errorResponse;
                        }
                    } catch (JSONException e) {
                        // Reached for a missing body, a non-JSON body or a missing "error" key; a
                        // blank reason phrase is replaced with "Unknown Error".
                        if (Util.isStringEmpty(infoLog)) {
                            infoLog = "Unknown Error";
                        }
                    }

                    // Called even when logout or verification was triggered above. Both are posted
                    // from this background thread to the main looper, so the logout or
                    // verification step queued above runs before the handler.
                    returnJSON(contextWrapper, completionHandler, false,
                        infoLog, httpCode, response);
                }
            }
        });
    }

    /**
     * Quiet fire-and-forget report of device model, app version, SDK level and device token; the
     * result is discarded.
     */
    public void logUser(ContextWrapper contextWrapper) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("device_name", Build.MODEL);
        postDict.put("app_version", String.valueOf(Util.getAppVersionCode()));
        postDict.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        postDict.put("device_token", application.mSettings.getDeviceToken());
        sendAPI(contextWrapper, postDict, "logUser", true, true, null, null,
                true, null);
    }

    /**
     * Quiet fire-and-forget record of a share; contentType must not be null and the result is
     * discarded.
     */
    public void userDidShare(ContextWrapper contextWrapper, ShareContentType contentType, String socialMediaName,
                             String urlIdentifier) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("content_type", String.valueOf(contentType.value));
        postDict.put("social_media", socialMediaName);
        postDict.put("data", urlIdentifier);
        sendAPI(contextWrapper, postDict, "logSharing", true, true, null, null,
                true, null);
    }


    /**
     * Closes the response first, since its body has already been read. For an Activity the handler
     * runs on the UI thread and then any badge_count updates the app badge; a negative value,
     * including the -1 default when the field cannot be read as an int, becomes 0, so badge_count
     * -3 gives 0. For other contexts the handler runs on the calling thread and the badge is not
     * touched.
     */
    public void returnJSON(ContextWrapper contextWrapper, JSONCompletionHandler completionHandler,
                           boolean success, final JSONObject result, final int httpCode, Response response) {
        closeResponse(response);
        if (contextWrapper instanceof Activity) {
            Activity activity = (Activity) contextWrapper;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (completionHandler != null) {
                        completionHandler.handle(success, result, httpCode);
                    }
                    if (result.has("badge_count")) {
                        int newBadgeNumber = JSONUtil.getInt(result, "badge_count", -1);
                        if (newBadgeNumber < 0) {
                            newBadgeNumber = 0;
                        }
                        ((MyApplication)activity.getApplication())
                                .updateBadgeNumber(activity, newBadgeNumber, false);
                    }
                }
            });
        } else {
            if (completionHandler != null) {
                completionHandler.handle(success, result, httpCode);
            }
        }
    }

    /**
     * Wraps the array so handlers always receive a JSONObject: [1,2] becomes {"results":[1,2]}.
     * There is no badge check on this path, and the handler runs on the UI thread only for
     * Activity contexts.
     */
    public void returnJSON(ContextWrapper contextWrapper, JSONCompletionHandler completionHandler,
                boolean success, final JSONArray result, final int httpCode, Response response) {
        closeResponse(response);
        JSONObject resultJSONObject = null;
        try {
            resultJSONObject = new JSONObject();
            resultJSONObject.put("results", result);
        } catch (JSONException e) {}
        if (contextWrapper instanceof Activity) {
            Activity a = (Activity) contextWrapper;
            JSONObject finalResultJSONObject = resultJSONObject;
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (completionHandler != null) {
                        completionHandler.handle(success, finalResultJSONObject, httpCode);
                    }
                }
            });
        } else if (completionHandler != null) {
            completionHandler.handle(success, resultJSONObject, httpCode);
        }
    }

    /**
     * Null-tolerant so returnJSON can be used on failure paths that have no response object.
     */
    public void closeResponse(Response response) {
        if (response != null) {
            response.close();
        }
    }

    /**
     * Wraps a plain message as {"message": text} so handlers always receive a JSONObject; for an
     * Activity the object is built and delivered inside the UI-thread runnable, otherwise on the
     * calling thread.
     */
    public void returnJSON(ContextWrapper contextWrapper, JSONCompletionHandler completionHandler, boolean success, final String result, final int httpCode, Response response) {
        closeResponse(response);
        if (contextWrapper instanceof Activity) {
            Activity activity = (Activity) contextWrapper;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject resultObj = null;
                    try {
                        resultObj = new JSONObject();
                        resultObj.put("message", result);
                    } catch (JSONException e) {

                    }
                    if (completionHandler != null) {
                        completionHandler.handle(success, resultObj, httpCode);
                    }
                }
            });
        } else {
            JSONObject resultObj = null;
            try {
                resultObj = new JSONObject();
                resultObj.put("message", result);
            } catch (JSONException e) {

            }
            if (completionHandler != null) {
                completionHandler.handle(success, resultObj, httpCode);
            }
        }
    }

    /**
     * Email, social id and access token are encrypted, while the name and device fields are sent
     * as given; unlike login, no encrypted flag is added.
     */
    public void socialLogin(ContextWrapper contextWrapper, String socialId, String email,
                            String name, String accessToken, SocialLoginType socialLoginType,
                            String deviceToken, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("email", encryptStringForWeb(email));
        postDict.put("name", name);
        postDict.put("type", String.valueOf(socialLoginType.value));
        postDict.put("social_id", encryptStringForWeb(socialId));
        postDict.put("social_access_token", encryptStringForWeb(accessToken));
        postDict.put("device_token", deviceToken);
        postDict.put("app_version", String.valueOf(Util.getAppVersionCode()));
        postDict.put("device_name", Build.MODEL);
        postDict.put("os_version", String.valueOf(Build.VERSION.SDK_INT));

        sendAPI(contextWrapper, postDict, "socialLoginAuth", true, true,
                null, null, false, completionHandler);
    }

    /**
     * Same encrypted fields as socialLogin, minus the name, sent to socialLogin/link.
     */
    public void socialLoginLink(ContextWrapper contextWrapper, String socialId, String email,
                                String accessToken, SocialLoginType socialLoginType,
                                String deviceToken, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("email", encryptStringForWeb(email));
        postDict.put("type", String.valueOf(socialLoginType.value));
        postDict.put("social_id", encryptStringForWeb(socialId));
        postDict.put("social_access_token", encryptStringForWeb(accessToken));
        postDict.put("device_token", deviceToken);
        postDict.put("app_version", String.valueOf(Util.getAppVersionCode()));
        postDict.put("device_name", Build.MODEL);
        postDict.put("os_version", String.valueOf(Build.VERSION.SDK_INT));

        sendAPI(contextWrapper, postDict, "socialLogin/link", true, true,
                null, null, false, completionHandler);
    }

    /**
     * Only the provider type and device token are sent to socialLogin/unlink.
     */
    public void socialLoginUnlink(ContextWrapper contextWrapper,
                                  SocialLoginType socialLoginType,
                                  String deviceToken, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("type", String.valueOf(socialLoginType.value));
        postDict.put("device_token", deviceToken);

        sendAPI(contextWrapper, postDict, "socialLogin/unlink", true, true,
                null, null, false, completionHandler);
    }

    /**
     * A null input returns null, which sendAPI then leaves out of the request. Other input is
     * encrypted by RNCryptor with the same fixed password that decryptStringForWeb uses, and the
     * result is turned into a String with the platform's default charset.
     */
    public String encryptStringForWeb(String str) {
        if (str == null) {
            return null;
        }
        return new String(mCryptor.encrypt(str, "ENCRYPTION_KEY_PLACEHOLDER"));
    }

    /**
     * Counterpart of encryptStringForWeb using the same fixed password; null passes straight
     * through.
     */
    public String decryptStringForWeb(String str) {
        if (str == null) {
            return null;
        }
        return new String(mCryptor.decrypt(str, "ENCRYPTION_KEY_PLACEHOLDER"));
    }

    /**
     * The new info is encrypted and flagged with encrypted=1, while the verification code is sent
     * as given.
     */
    public void verifyInfoChanging(ContextWrapper contextWrapper, String newInfo, LoginType loginType,
                                   String verificationCode, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("code", verificationCode);
        postDict.put("info", encryptStringForWeb(newInfo));
        postDict.put("type", String.valueOf(loginType.value));
        postDict.put("encrypted", "1");

        sendAPI(contextWrapper, postDict, "verifyInfoChanging", true, true,
                null, null, false, completionHandler);
    }

    /**
     * Here the new info is sent as given, without encryption or the encrypted flag.
     */
    public void resendCodeForInfoChanging(ContextWrapper contextWrapper, String newInfo, LoginType loginType, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("info", newInfo);
        postDict.put("type", String.valueOf(loginType.value));

        sendAPI(contextWrapper, postDict, "resendVerificationCodeInfoChanging", true, true,
                null, null, false, completionHandler);
    }

    /**
     * Both the new info and the password are encrypted and flagged with encrypted=1.
     */
    public void checkChangingInfo(ContextWrapper contextWrapper, String newInfo, LoginType loginType,
                                  String password, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("info", encryptStringForWeb(newInfo));
        postDict.put("type", String.valueOf(loginType.value));
        postDict.put("password", encryptStringForWeb(password));
        postDict.put("encrypted", "1");

        sendAPI(contextWrapper, postDict, "checkChangingInfo", true, true,
                null, null, false, completionHandler);
    }

    /**
     * Passes null parameters; the server identifies the account from the bearer token alone.
     */
    public void deleteMyAccount(ContextWrapper contextWrapper, JSONCompletionHandler completionHandler) {
        sendAPI(contextWrapper, null, "deleteMyAccount", true, true,
                null, null, false, completionHandler);
    }

    /**
     * Passes null parameters and hands the server's answer straight to the handler.
     */
    public void checkCanAsksQuestions(ContextWrapper contextWrapper, JSONCompletionHandler completionHandler) {
        sendAPI(contextWrapper, null, "checkCanAskQuestion", true, true,
                null, null, false, completionHandler);
    }

    /**
     * Coordinates are rounded to three decimals with Locale.US so the decimal point stays a dot on
     * every device locale: 51.50735 becomes "51.507". The call is quiet and its result is
     * discarded.
     */
    public void setMobileGPS(ContextWrapper contextWrapper, double latitude, double longitude) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("latitude", String.format(Locale.US, "%.3f",
                latitude));
        postDict.put("longitude", String.format(Locale.US, "%.3f",
                longitude));

        sendAPI(contextWrapper, postDict, "setMobileGPS", true, true, null,
                null, true, null);
    }

    /**
     * Quiet fire-and-forget with no parameters beyond the device fields sendAPI adds.
     */
    public void unsetMobileGPS(ContextWrapper contextWrapper) {
        sendAPI(contextWrapper, null, "unsetMobileGPS", true, true, null, null,
                true, null);
    }

    /**
     * The endpoint and token requirement depend on whether a user is stored; a stored user without
     * a token still makes sendAPI fail at once with "Unknown Error".
     */
    public void sendUserFeedback(ContextWrapper contextWrapper, String feedback,
                                 JSONCompletionHandler completionHandler) {
        boolean authorizeWithToken;
        String endPoint;
        if (db.getCurrentUser() != null) {
            authorizeWithToken = true;
            endPoint = "sendUserFeedbackAuth";
        } else {
            authorizeWithToken = false;
            endPoint = "sendUserFeedback";
        }

        Map<String, String> postDict = new HashMap<>();
        postDict.put("feedback", feedback);

        sendAPI(contextWrapper, postDict, endPoint, true, authorizeWithToken, null, null, false, completionHandler);
    }

    /**
     * Unauthenticated POST with no parameters beyond the device fields.
     */
    public void loginAnonymously(ContextWrapper contextWrapper, JSONCompletionHandler completionHandler) {
        sendAPI(contextWrapper, null, "loginAnonymously", true, false, null, null,
                false, completionHandler);
    }

    /**
     * Reads the whole body as UTF-8 and returns a JSONObject only when the top-level value is an
     * object. A missing body, an array, any other value or a read or parse error gives null. The
     * body is consumed but the response is left open for the caller to close.
     */
    public static JSONObject parseJSONFromResponse(Response response) {
        if (response.body() == null) {
            return null;
        }
        JSONObject resultObject;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    response.body().byteStream(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            final String myResponse = builder.toString();

            Object json = new JSONTokener(myResponse).nextValue();
            if (json instanceof JSONObject) {
                resultObject = new JSONObject(myResponse);
            } else {
                resultObject = null;
            }
        } catch (Exception e) {
            resultObject = null;
        }
        return resultObject;
    }

    /**
     * Sends the question id and the read flag through Util.boolToInt; qid must not be null because
     * toString is called on it.
     */
    public void setReadQuestion(ContextWrapper contextWrapper, Integer qid, Boolean isRead, JSONCompletionHandler completionHandler) {
        Map<String, String> postDict = new HashMap<>();
        postDict.put("qid", qid.toString());
        postDict.put("read", String.valueOf(Util.boolToInt(isRead)));

        sendAPI(contextWrapper, postDict, "setReadQuestion", true, true,
                null, null, false, completionHandler);
    }

    /**
     * Returns a fixed label; no request or field state is included.
     */
    @Override
    public String toString() {
        return "WebAPIToString";
    }

}
