// Stand-in for the app's backend REST server (the contract is the app's data/WebAPI.java): an HTTP
// server on a loopback port (NanoHTTPD does the HTTP, form and multipart parsing) keeping its state
// in memory. Its seed file holds what the app can't create: categories, rabbi/admin accounts and
// notification questions. Verification and reset codes are random, printed, and readable here.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import fi.iki.elonen.NanoHTTPD;

import stubserver.Model.Answer;
import stubserver.Model.Category;
import stubserver.Model.Feedback;
import stubserver.Model.Payment;
import stubserver.Model.PendingCode;
import stubserver.Model.Question;
import stubserver.Model.SavedRecord;
import stubserver.Model.Share;
import stubserver.Model.User;

public class StubServer {

    /** The page size of the question lists when the client sends no limit. */
    public static final int PAGE_SIZE = 20;
    private static final int MAX_RESENDS = 5;
    private static final int MAX_IMAGES = 5;
    private static final String IMAGES_PATH = "/images/";
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** An error answered as {"error": message} with its HTTP status. */
    static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    /** One request: its decoded parameters, its uploaded images and the authenticated caller. */
    static class Req {
        Map<String, String> params = new HashMap<>();
        List<byte[]> images = new ArrayList<>();
        User user;

        String str(String name) {
            return params.get(name);
        }

        String trimmed(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        int integer(String name, int defaultValue) {
            String v = params.get(name);
            if (v == null || v.trim().isEmpty() || v.equals("null")) {
                return defaultValue;
            }
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Invalid value for " + name + ".");
            }
        }

        boolean flag(String name) {
            return integer(name, 0) == 1;
        }

        Long date(String name) {
            String v = params.get(name);
            if (v == null || v.isEmpty()) {
                return null;
            }
            try {
                return LocalDateTime.parse(v, DATE_FORMAT).toEpochSecond(ZoneOffset.UTC);
            } catch (DateTimeParseException e) {
                throw new ApiError(400, "Invalid date for " + name + ".");
            }
        }

        String[] keywords() {
            List<String> words = new ArrayList<>();
            for (int i = 0; params.containsKey("keywords[" + i + "]"); i++) {
                String w = params.get("keywords[" + i + "]").trim();
                if (!w.isEmpty()) {
                    words.add(w);
                }
            }
            return words.toArray(new String[0]);
        }
    }

    private final Http mHttp;
    private final String mPrefix;
    private final Crypto mCrypto = new Crypto(Crypto.DEFAULT_KEY);
    private final SecureRandom mRandom = new SecureRandom();

    private final Map<Integer, User> mUsers = new LinkedHashMap<>();
    private final Map<Integer, Question> mQuestions = new LinkedHashMap<>();
    private final Map<Integer, Answer> mAnswers = new LinkedHashMap<>();
    private final Map<Integer, Category> mCategories = new TreeMap<>();
    private final Map<String, Integer> mTokens = new HashMap<>();
    /** (user id, question id) → saved record. */
    private final Map<String, SavedRecord> mSaved = new LinkedHashMap<>();
    /** user id → question id → read receipt time. */
    private final Map<Integer, Map<Integer, Long>> mReceipts = new HashMap<>();
    /** user id → (question id, time) pairs of questions the user can no longer see. */
    private final Map<Integer, List<long[]>> mUnexposed = new HashMap<>();
    private final Map<Integer, PendingCode> mVerifyCodes = new HashMap<>();
    private final Map<Integer, PendingCode> mResetCodes = new HashMap<>();
    private final Map<Integer, PendingCode> mInfoChanges = new HashMap<>();
    private final Map<String, String> mLastCodes = new HashMap<>();
    private final Map<String, byte[]> mImages = new HashMap<>();
    private final List<Feedback> mFeedbacks = new ArrayList<>();
    private final List<Share> mShares = new ArrayList<>();
    private final List<Payment> mPayments = new ArrayList<>();
    private int mNextUserId = 1;
    private int mNextQuestionId = 1;
    private int mNextAnswerId = 1;
    private int mNextImageId = 1;
    private long mClock;

    private boolean mHoliday;
    private String mHolidayMessage = "";
    /** While on, a lock holder's answer waits for approval (submitAnswer answers 429). */
    private boolean mAnswerApproval;
    private final List<Answer> mPendingAnswers = new ArrayList<>();
    private String mLatestVersion;
    private List<String> mVersionNotes = new ArrayList<>();

    public StubServer(int port, File seed) throws IOException {
        mHttp = new Http(port);
        mPrefix = "/api/";
        if (seed != null) {
            loadSeed(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        }
    }

    public void start() throws IOException {
        // No read timeout: an idle keep-alive connection stays usable by the client's pool.
        mHttp.start(0, true);
    }

    public void stop() {
        mHttp.stop();
    }

    public int getPort() {
        return mHttp.getListeningPort();
    }

    // ---------------------------------------------------------------------------------------------
    // Test accessors

    public synchronized User findUser(int id) {
        return mUsers.get(id);
    }

    public synchronized User findUserByEmail(String email) {
        return userByContact(1, email);
    }

    public synchronized Question findQuestion(int id) {
        return mQuestions.get(id);
    }

    public synchronized Question findQuestionByTitle(String title) {
        for (Question q : mQuestions.values()) {
            if (q.title.equals(title)) {
                return q;
            }
        }
        return null;
    }

    public synchronized List<Answer> answersOf(int questionId) {
        return answersOfQuestion(questionId);
    }

    /** An answer by the user, stored as submitAnswer stores it, without its status change. */
    public synchronized Answer addAnswer(int questionId, int posterId, String detail) {
        Answer a = new Answer();
        a.id = mNextAnswerId++;
        a.questionId = questionId;
        a.posterId = posterId;
        a.detail = detail;
        a.createdAt = stamp();
        a.updatedAt = a.createdAt;
        mAnswers.put(a.id, a);
        return a;
    }

    /** Stores an image as an upload does and returns its name. */
    public synchronized String addImage(byte[] data) {
        return storeImages(java.util.Collections.singletonList(data)).get(0);
    }

    public synchronized boolean isSaved(int userId, int questionId) {
        SavedRecord r = mSaved.get(userId + ":" + questionId);
        return r != null && r.saved;
    }

    /** A save by the user, as userSavedQuestion stores it. */
    public synchronized void save(int userId, int questionId) {
        SavedRecord r = new SavedRecord();
        r.userId = userId;
        r.questionId = questionId;
        r.saved = true;
        r.updatedAt = now();
        mSaved.put(userId + ":" + questionId, r);
    }

    /** The user's read receipt of the question (epoch seconds), or null when unread. */
    public synchronized Long readReceipt(int userId, int questionId) {
        return receipt(mUsers.get(userId), mQuestions.get(questionId));
    }

    /** Deletes the question as deleteQuestion does: every viewer is told it is gone. */
    public synchronized void deleteQuestion(int questionId) {
        removeQuestion(mQuestions.get(questionId));
    }

    /** Makes the question private as makeQuestionPrivate does for its poster. */
    public synchronized void makePrivate(int questionId) {
        Question q = mQuestions.get(questionId);
        q.isPrivate = true;
        logUnexposed(q, false);
        bump(q, mUsers.get(q.posterId));
    }

    /** The last verification or reset code sent to an email or phone, or null. */
    public synchronized String lastCode(String contact) {
        return mLastCodes.get(contact);
    }

    public synchronized byte[] image(String name) {
        return mImages.get(name);
    }

    public synchronized List<Feedback> feedbacks() {
        return new ArrayList<>(mFeedbacks);
    }

    public synchronized List<Share> shares() {
        return new ArrayList<>(mShares);
    }

    public synchronized List<Payment> payments() {
        return new ArrayList<>(mPayments);
    }

    /** While on, checkHoliday, checkCanAskQuestion and submitQuestion answer 499 with the message. */
    public synchronized void setHoliday(boolean holiday, String message) {
        mHoliday = holiday;
        mHolidayMessage = message;
    }

    /** While on, a lock holder's submitAnswer keeps the answer for approval, marks the question answer_pending and answers 429. */
    public synchronized void setAnswerApproval(boolean on) {
        mAnswerApproval = on;
    }

    /** The answers waiting for approval. */
    public synchronized List<Answer> pendingAnswers() {
        return new ArrayList<>(mPendingAnswers);
    }

    /** The version version2 compares the app's with; null: never ask. */
    public synchronized void setLatestVersion(String version, List<String> notes) {
        mLatestVersion = version;
        mVersionNotes = new ArrayList<>(notes);
    }

    /** A verified account with its additional info filled in; change its fields as needed. */
    public synchronized User addUser(String name, String email, String password, int type) {
        User u = newUser();
        u.name = name;
        u.email = email == null ? "" : email;
        u.password = password;
        u.type = type;
        u.gender = 1;
        u.maritalStatus = 1;
        u.custom = 1;
        u.birthYear = 1990;
        return u;
    }

    /** A live question as submitQuestion makes it. */
    public synchronized Question addQuestion(int posterId, String title, String detail, boolean isPrivate) {
        Question q = newQuestion(mUsers.get(posterId), title, detail, isPrivate);
        q.type = mUsers.get(posterId).custom;
        return q;
    }

    // ---------------------------------------------------------------------------------------------
    // Transport

    private static class Status implements NanoHTTPD.Response.IStatus {
        private final int mCode;

        Status(int code) {
            mCode = code;
        }

        @Override
        public String getDescription() {
            String reason;
            switch (mCode) {
                case 200: reason = "OK"; break;
                case 400: reason = "Bad Request"; break;
                case 401: reason = "Unauthorized"; break;
                case 403: reason = "Forbidden"; break;
                case 404: reason = "Not Found"; break;
                case 409: reason = "Conflict"; break;
                case 429: reason = "Too Many Requests"; break;
                // 499 is not a standard HTTP status, so this stub gives it its own reason phrase.
                // Any code not listed here reads as Internal Server Error in the status line,
                // while getRequestStatus still returns the code as given.
                case 499: reason = "Holiday"; break;
                default: reason = "Internal Server Error";
            }
            return mCode + " " + reason;
        }

        @Override
        public int getRequestStatus() {
            return mCode;
        }
    }

    private class Http extends NanoHTTPD {
        Http(int port) {
            super("127.0.0.1", port);
        }

        /**
         * This port speaks plain http: a TLS hello (first byte 0x16) is closed at once, so the
         * app's https try fails fast and it falls back to http instead of waiting out its timeout.
         */
        @Override
        protected ClientHandler createClientHandler(java.net.Socket socket, java.io.InputStream in) {
            java.io.BufferedInputStream buffered = new java.io.BufferedInputStream(in);
            return new ClientHandler(buffered, socket) {
                @Override
                public void run() {
                    int first;
                    try {
                        buffered.mark(1);
                        first = buffered.read();
                        buffered.reset();
                    } catch (IOException e) {
                        first = -1;
                    }
                    if (first == 0x16 || first == -1) {
                        close();
                        asyncRunner.closed(this);
                        return;
                    }
                    super.run();
                }
            };
        }

        @Override
        public Response serve(IHTTPSession session) {
            String uri = session.getUri();
            if (uri.startsWith(IMAGES_PATH) && session.getMethod() == Method.GET) {
                byte[] data = image(uri.substring(IMAGES_PATH.length()));
                if (data == null) {
                    return newFixedLengthResponse(new Status(404), "text/plain", "Not Found");
                }
                // Every stored image is served as image/jpeg, whatever bytes were uploaded.
                return newFixedLengthResponse(new Status(200), "image/jpeg",
                        new java.io.ByteArrayInputStream(data), data.length);
            }
            int status = 200;
            Object body;
            try {
                if (!uri.startsWith(mPrefix)) {
                    throw new ApiError(404, "Unknown endpoint.");
                }
                Req req = readRequest(session);
                String auth = session.getHeaders().get("authorization");
                body = handle(uri.substring(mPrefix.length()), auth, req);
            } catch (ApiError e) {
                status = e.status;
                body = Json.obj().with("error", e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                body = Json.obj().with("error", "Server error: " + e);
            }
            return newFixedLengthResponse(new Status(status), "application/json; charset=utf-8",
                    Json.write(body));
        }

        private Req readRequest(IHTTPSession session) {
            Req req = new Req();
            Map<String, String> files = new HashMap<>();
            if (session.getMethod() == Method.POST) {
                String contentType = session.getHeaders().get("content-type");
                if (contentType != null && contentType.startsWith("multipart/")
                        && !contentType.contains("charset")) {
                    // OkHttp sends its text parts as UTF-8 without saying so.
                    session.getHeaders().put("content-type", contentType + "; charset=UTF-8");
                }
                try {
                    session.parseBody(files);
                } catch (IOException | ResponseException e) {
                    throw new ApiError(400, "Unreadable request body.");
                }
            }
            for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
                if (!e.getValue().isEmpty()) {
                    // Only the first value of a repeated parameter is kept, although NanoHTTPD's
                    // getParameters returns every value.
                    req.params.put(e.getKey(), e.getValue().get(0));
                }
            }
            // NanoHTTPD stores repeated "images[]" file parts as images[], images[]1, images[]2, ...
            TreeMap<Integer, String> imagePaths = new TreeMap<>();
            for (Map.Entry<String, String> e : files.entrySet()) {
                String suffix = e.getKey().startsWith("images[]") ? e.getKey().substring("images[]".length()) : null;
                if (suffix != null && suffix.matches("[0-9]*")) {
                    imagePaths.put(suffix.isEmpty() ? -1 : Integer.parseInt(suffix), e.getValue());
                }
            }
            for (String path : imagePaths.values()) {
                try {
                    req.images.add(Files.readAllBytes(new File(path).toPath()));
                } catch (IOException e) {
                    throw new ApiError(400, "Unreadable image.");
                }
            }
            return req;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Dispatch

    private synchronized Object handle(String endpoint, String authorization, Req req) {
        if (endpoint.startsWith("answers/")) {
            req.user = authenticate(authorization);
            return getAnswers(req, endpoint.substring("answers/".length()));
        }
        switch (endpoint) {
            case "loginAnonymously": return loginAnonymously();
            case "checkValidName": return checkValidName(req);
            case "verifyUserCode": return verifyUserCode(req);
            case "resendVerificationCodeV2": return resendVerificationCode(req);
            case "findAccountInfo": return findAccountInfo(req);
            case "requestResetV2": return requestReset(req);
            case "verifyResetV2": return verifyReset(req);
            case "sendUserFeedback": return sendUserFeedback(req);
            case "checkHoliday": return checkHoliday();
            default:
                break;
        }
        req.user = authenticate(authorization);
        switch (endpoint) {
            case "registerAuth": return registerAuth(req);
            case "loginAuth": return loginAuth(req);
            case "resetPasswordAuth": return resetPasswordAuth(req);
            case "socialLoginAuth": return socialLoginAuth(req);
            case "socialLogin/link": return socialLink(req);
            case "socialLogin/unlink": return socialUnlink(req);
            case "updateBasic": return updateBasic(req);
            case "updatePassword": return updatePassword(req);
            case "checkChangingInfo": return startInfoChange(req, req.integer("type", 0),
                    decrypt(req, "info"), decrypt(req, "password"));
            case "verifyInfoChanging": return verifyInfoChanging(req);
            case "resendVerificationCodeInfoChanging": return resendInfoChangeCode(req);
            case "updateAdditionalInfo": return updateAdditionalInfo(req);
            case "deleteMyAccount": return deleteMyAccount(req);
            case "setDeviceToken": return setDeviceToken(req);
            case "logUser": return logUser(req);
            case "logSharing": return logSharing(req);
            case "setMobileGPS": return setMobileGPS(req, req.str("latitude"), req.str("longitude"));
            case "unsetMobileGPS": return setMobileGPS(req, null, null);
            case "newQuestions": return newQuestions(req);
            case "questions": return questions(req);
            case "userSavedQuestions": return userSavedQuestions(req);
            case "savedPeriodQuestions": return savedPeriodQuestions(req);
            case "categories": return categories(req);
            case "checkCanAskQuestion": return checkCanAskQuestion(req);
            case "submitQuestion": return submitQuestion(req);
            case "updateQuestion": return updateQuestion(req);
            case "deleteQuestion": return deleteQuestion(req);
            case "closeQuestion": return closeQuestion(req);
            case "reopenQuestion": return reopenQuestion(req);
            case "closeThread": return closeThread(req);
            case "makeQuestionPrivate": return makeQuestionPrivate(req);
            case "updateCategoryQuestion": return updateCategoryQuestion(req);
            case "lockQuestion": return lockQuestion(req);
            case "unlockQuestion": return unlockQuestion(req);
            case "submitAnswer": return submitAnswer(req);
            case "updateAnswer": return updateAnswer(req);
            case "userSavedQuestion": return userSavedQuestion(req);
            case "setReadQuestion": return setReadQuestion(req);
            case "shouldAskReview": return Json.obj().with("should_ask_review", req.user.reviewStatus == 0);
            case "reviewStatus": return reviewStatus(req);
            case "version2": return version2(req);
            case "sendUserFeedbackAuth": return sendUserFeedback(req);
            case "cdps": return createPaymentIntent(req);
            default:
                throw new ApiError(404, "Unknown endpoint.");
        }
    }

    private User authenticate(String authorization) {
        String token = null;
        if (authorization != null && authorization.startsWith("Bearer ")) {
            token = authorization.substring("Bearer ".length()).trim();
        }
        if (token == null || token.isEmpty()) {
            throw new ApiError(401, "token_not_provided");
        }
        Integer uid = mTokens.get(token);
        if (uid == null) {
            throw new ApiError(401, "token_invalid");
        }
        User u = mUsers.get(uid);
        if (u == null || u.deleted) {
            throw new ApiError(401, "user_not_found");
        }
        if (u.status == 3) {
            throw new ApiError(403, "user_is_blocked");
        }
        return u;
    }

    /** Content calls: registered and verified accounts only. */
    private void requireMember(User u, String anonymousMessage) {
        if (u.anonymous) {
            throw new ApiError(403, anonymousMessage);
        }
        if (u.status != 2) {
            throw new ApiError(403, "user_not_verified");
        }
    }

    private void requireRabbi(User u) {
        if (!u.isRabbi()) {
            throw new ApiError(403, "Only rabbis can do this.");
        }
    }

    private void checkHolidayMode() {
        if (mHoliday) {
            throw new ApiError(499, mHolidayMessage);
        }
    }

    private String decrypt(Req req, String name) {
        String value = req.str(name);
        if (value == null) {
            return null;
        }
        String plain = mCrypto.decrypt(value);
        if (plain == null) {
            throw new ApiError(400, "Invalid encrypted value for " + name + ".");
        }
        return plain;
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers: time, codes, serialisation

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * The time of a change to a question or answer: later than every change and read receipt
     * before it, so same-second changes still page strictly and still count as unread.
     */
    private long stamp() {
        mClock = Math.max(now(), mClock + 1);
        return mClock;
    }

    static String formatDate(long seconds) {
        return DATE_FORMAT.format(LocalDateTime.ofEpochSecond(seconds, 0, ZoneOffset.UTC));
    }

    private String randomString(int length, String alphabet) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(mRandom.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    private String randomToken() {
        return randomString(40, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
    }

    private String sendCode(String contact, String purpose) {
        String code = String.valueOf(10000 + mRandom.nextInt(90000));
        mLastCodes.put(contact, code);
        System.out.println("[stub server] " + purpose + " code for " + contact + ": " + code);
        return code;
    }

    private User newUser() {
        User u = new User();
        u.id = mNextUserId++;
        mUsers.put(u.id, u);
        return u;
    }

    private Json.Obj session(User u) {
        String token = randomToken();
        mTokens.put(token, u.id);
        u.lastSeen = now();
        return Json.obj().with("token", token).with("user", userJson(u));
    }

    Json.Obj userJson(User u) {
        Json.Obj o = Json.obj()
                .with("id", u.id)
                .with("name", u.name)
                .with("email", u.email)
                .with("phone", u.phone);
        if (u.signature != null) {
            o.with("signature", u.signature);
        }
        return o.with("status", u.status)
                .with("type", u.type)
                .with("gender", u.gender)
                .with("marital_status", u.maritalStatus)
                .with("custom", u.custom)
                .with("birth_year", u.birthYear)
                .with("has_password", u.password != null)
                .with("facebook_linked", u.facebookId != null)
                .with("google_linked", u.googleId != null)
                .with("apple_linked", false)
                .with("is_anonymous", u.anonymous);
    }

    private Json.Obj userRef(Integer uid) {
        if (uid == null) {
            return null;
        }
        User u = mUsers.get(uid);
        return Json.obj().with("id", uid).with("name", u == null ? "" : u.name);
    }

    private Json.Obj categoryJson(Category c, boolean withTotal) {
        Json.Obj o = Json.obj()
                .with("id", c.id)
                .with("name", c.name)
                .with("parent_id", c.parentId)
                .with("updated_at", formatDate(c.updatedAt));
        if (withTotal) {
            int total = 0;
            for (Question q : mQuestions.values()) {
                if (q.status == 2 && categoryIdList(q).contains(String.valueOf(c.id))) {
                    total++;
                }
            }
            o.with("totalArchivedQuestions", total);
        }
        return o;
    }

    private Json.Obj questionJson(Question q, User viewer) {
        if (q == null) {
            return null;
        }
        Long receipt = receipt(viewer, q);
        List<Object> categories = new ArrayList<>();
        for (String cid : categoryIdList(q)) {
            Category c = mCategories.get(Integer.valueOf(cid));
            if (c != null) {
                categories.add(categoryJson(c, false));
            }
        }
        return Json.obj()
                .with("id", q.id)
                .with("title", q.title)
                .with("detail", q.detail)
                .with("poster", userRef(q.posterId))
                .with("type", q.type)
                .with("status", q.status)
                .with("is_private", q.isPrivate)
                .with("is_rtf", q.isRtf)
                .with("closed", q.closed)
                .with("is_notification", q.isNotification)
                .with("read_receipt", receipt == null ? null : formatDate(receipt))
                .with("lockedBy", userRef(q.lockedBy))
                .with("previouslyAnswered", q.previouslyAnswered)
                .with("answer_pending", q.answerPending)
                .with("total_saved", totalSaved(q))
                .with("category_ids", q.categoryIds)
                .with("categories", categories)
                .with("img_names", String.join(",", q.imgNames))
                .with("public_id", q.publicId)
                .with("reference_number", q.referenceNumber)
                .with("created_at", formatDate(q.createdAt))
                .with("updated_at", formatDate(q.updatedAt));
    }

    private Json.Obj answerJson(Answer a) {
        return Json.obj()
                .with("id", a.id)
                .with("detail", a.detail)
                .with("poster", userRef(a.posterId))
                .with("created_at", formatDate(a.createdAt))
                .with("updated_at", formatDate(a.updatedAt))
                .with("img_names", String.join(",", a.imgNames))
                .with("is_rtf", a.isRtf);
    }

    private Json.Obj savedJson(SavedRecord r) {
        return Json.obj()
                .with("question_id", r.questionId)
                .with("saved", r.saved)
                .with("updated_at", formatDate(r.updatedAt));
    }

    private List<Object> questionsJson(List<Question> questions, User viewer) {
        List<Object> list = new ArrayList<>();
        for (Question q : questions) {
            list.add(questionJson(q, viewer));
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers: questions

    private static List<String> categoryIdList(Question q) {
        List<String> ids = new ArrayList<>();
        for (String s : q.categoryIds.split(",")) {
            if (!s.trim().isEmpty()) {
                ids.add(s.trim());
            }
        }
        return ids;
    }

    private boolean visible(Question q, User u) {
        return u.isRabbi() || !q.isPrivate || q.posterId == u.id;
    }

    private Question visibleQuestion(int qid, User u) {
        Question q = mQuestions.get(qid);
        if (q == null || !visible(q, u)) {
            throw new ApiError(404, "question_not_found");
        }
        return q;
    }

    private Long receipt(User u, Question q) {
        Map<Integer, Long> m = mReceipts.get(u.id);
        return m == null ? null : m.get(q.id);
    }

    private void setReceipt(User u, Question q, Long time) {
        Map<Integer, Long> m = mReceipts.computeIfAbsent(u.id, k -> new HashMap<>());
        if (time == null) {
            m.remove(q.id);
        } else {
            m.put(q.id, time);
            mClock = Math.max(mClock, time);
        }
    }

    /** A change other clients must see: moves updated_at, and the actor has read it. */
    private void bump(Question q, User actor) {
        q.updatedAt = stamp();
        if (actor != null) {
            setReceipt(actor, q, q.updatedAt);
        }
    }

    private int totalSaved(Question q) {
        int n = 0;
        for (SavedRecord r : mSaved.values()) {
            if (r.questionId == q.id && r.saved) {
                n++;
            }
        }
        return n;
    }

    private boolean savedBy(Question q, int uid) {
        SavedRecord r = mSaved.get(uid + ":" + q.id);
        return r != null && r.saved;
    }

    /** The caller's posted or saved questions changed since the caller last read them. */
    private int badgeCount(User u) {
        int n = 0;
        for (Question q : mQuestions.values()) {
            if ((q.posterId == u.id || savedBy(q, u.id)) && visible(q, u)) {
                Long r = receipt(u, q);
                if (r == null || r < q.updatedAt) {
                    n++;
                }
            }
        }
        return n;
    }

    private List<Answer> answersOfQuestion(int qid) {
        List<Answer> list = new ArrayList<>();
        for (Answer a : mAnswers.values()) {
            if (a.questionId == qid) {
                list.add(a);
            }
        }
        list.sort(Comparator.comparingLong((Answer a) -> a.createdAt).thenComparingInt(a -> a.id));
        return list;
    }

    private static boolean matchesKeywords(Question q, String[] keywords) {
        if (keywords.length == 0) {
            return true;
        }
        return containsAll(q.title, keywords) || containsAll(q.detail, keywords);
    }

    private static boolean containsAll(String text, String[] keywords) {
        String lower = text.toLowerCase();
        for (String k : keywords) {
            if (!lower.contains(k.toLowerCase())) {
                return false;
            }
        }
        return true;
    }

    private static final Comparator<Question> NEWEST_FIRST =
            Comparator.comparingLong((Question q) -> q.updatedAt).thenComparingInt(q -> q.id).reversed();

    /** A QuestionPage: "before" strictly older, "after" at or after, newest first. */
    private Json.Obj page(List<Question> candidates, Req req) {
        Long before = req.date("beforeUpdateDate");
        Long after = before == null ? req.date("afterUpdateDate") : null;
        int limit = req.integer("limit", PAGE_SIZE);
        List<Question> rows = new ArrayList<>();
        for (Question q : candidates) {
            if ((before == null || q.updatedAt < before) && (after == null || q.updatedAt >= after)) {
                rows.add(q);
            }
        }
        // An "after" page with a limit takes the oldest rows above the cursor, so none is skipped.
        rows.sort(after != null ? NEWEST_FIRST.reversed() : NEWEST_FIRST);
        boolean hasMore = false;
        if (limit >= 0 && rows.size() > limit) {
            rows = new ArrayList<>(rows.subList(0, limit));
            hasMore = true;
        }
        rows.sort(NEWEST_FIRST);
        return Json.obj().with("questions", questionsJson(rows, req.user)).with("hasMore", hasMore);
    }

    private Question newQuestion(User poster, String title, String detail, boolean isPrivate) {
        Question q = new Question();
        q.id = mNextQuestionId++;
        q.title = title;
        q.detail = detail;
        q.posterId = poster.id;
        q.isPrivate = isPrivate;
        q.publicId = randomString(10, "abcdefghijkmnopqrstuvwxyz23456789");
        q.referenceNumber = String.format("%06d", q.id);
        q.createdAt = stamp();
        q.updatedAt = q.createdAt;
        mQuestions.put(q.id, q);
        setReceipt(poster, q, q.updatedAt);
        return q;
    }

    private List<String> storeImages(List<byte[]> images) {
        List<String> names = new ArrayList<>();
        for (byte[] data : images) {
            String name = "img" + (mNextImageId++) + "-" + randomString(8, "abcdef0123456789") + ".jpg";
            mImages.put(name, data);
            names.add(name);
        }
        return names;
    }

    private void logUnexposed(Question q, boolean everyone) {
        long t = now();
        for (User u : mUsers.values()) {
            if (everyone || !visible(q, u)) {
                mUnexposed.computeIfAbsent(u.id, k -> new ArrayList<>()).add(new long[]{q.id, t});
            }
        }
    }

    private void removeQuestion(Question q) {
        logUnexposed(q, true);
        mQuestions.remove(q.id);
        for (Answer a : answersOfQuestion(q.id)) {
            mAnswers.remove(a.id);
            for (String img : a.imgNames) {
                mImages.remove(img);
            }
        }
        mSaved.values().removeIf(r -> r.questionId == q.id);
        for (Map<Integer, Long> m : mReceipts.values()) {
            m.remove(q.id);
        }
        for (String img : q.imgNames) {
            mImages.remove(img);
        }
    }

    private User userByContact(int type, String contact) {
        if (contact == null || contact.isEmpty()) {
            return null;
        }
        for (User u : mUsers.values()) {
            if (u.deleted || u.anonymous) {
                continue;
            }
            if (type == 1 ? u.email.equalsIgnoreCase(contact) : u.phone.equals(contact)) {
                return u;
            }
        }
        return null;
    }

    private boolean nameTaken(String name, User except) {
        for (User u : mUsers.values()) {
            if (!u.deleted && !u.anonymous && u != except && u.name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static String contactWord(int type) {
        return type == 1 ? "email address" : "phone number";
    }

    /** Checks the form and uniqueness of a new email (type 1) or phone (type 2). */
    private void checkNewContact(int type, String info, User except) {
        if (type == 1 && (info == null || !info.contains("@"))) {
            throw new ApiError(400, "Please enter a valid email address.");
        }
        if (type == 2 && (info == null || !info.matches("\\+[0-9]{6,}"))) {
            throw new ApiError(400, "Please enter a valid phone number.");
        }
        if (type != 1 && type != 2) {
            throw new ApiError(400, "Unknown contact type.");
        }
        User other = userByContact(type, info);
        if (other != null && other != except) {
            throw new ApiError(409, "This " + contactWord(type) + " is already registered.");
        }
    }

    private void checkPassword(User u, String password) {
        if (u.password != null && !u.password.equals(password)) {
            throw new ApiError(400, "The password is incorrect.");
        }
    }

    private static void checkNewPassword(String password) {
        if (password == null || password.length() < 6) {
            throw new ApiError(400, "The password must be at least 6 characters.");
        }
    }

    private void checkName(String name, User except) {
        if (name.length() < 4) {
            throw new ApiError(400, "The name must be at least 4 characters.");
        }
        if (nameTaken(name, except)) {
            throw new ApiError(409, "This name is already taken.");
        }
    }

    private static String mask(String value, boolean isEmail) {
        if (value.isEmpty()) {
            return "";
        }
        if (isEmail) {
            int at = value.indexOf('@');
            return value.charAt(0) + "***" + (at >= 0 ? value.substring(at) : "");
        }
        if (value.length() <= 5) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value.substring(0, 3));
        for (int i = 3; i < value.length() - 2; i++) {
            sb.append('*');
        }
        return sb.append(value.substring(value.length() - 2)).toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Session and authentication

    private Object loginAnonymously() {
        User u = newUser();
        u.anonymous = true;
        u.name = "Guest";
        return session(u);
    }

    private Object checkValidName(Req req) {
        checkName(req.trimmed("name"), null);
        return Json.obj();
    }

    private Object registerAuth(Req req) {
        String name = req.trimmed("name");
        String email = decrypt(req, "email");
        String phone = decrypt(req, "phone");
        String password = decrypt(req, "password");
        checkName(name, null);
        int type = email != null ? 1 : 2;
        String contact = email != null ? email.trim() : phone == null ? null : phone.trim();
        checkNewContact(type, contact, null);
        checkNewPassword(password);
        User u = newUser();
        u.name = name;
        if (type == 1) {
            u.email = contact;
        } else {
            u.phone = contact;
        }
        u.password = password;
        u.status = 1;
        u.deviceToken = req.str("device_token") == null ? "" : req.str("device_token");
        u.appVersion = req.str("app_version");
        newVerifyCode(u, type);
        return session(u);
    }

    private void newVerifyCode(User u, int type) {
        PendingCode p = mVerifyCodes.get(u.id);
        if (p == null) {
            p = new PendingCode();
            mVerifyCodes.put(u.id, p);
        }
        p.type = type;
        p.info = type == 1 ? u.email : u.phone;
        p.code = sendCode(p.info, "verification");
    }

    private Object verifyUserCode(Req req) {
        User u = mUsers.get(req.integer("uid", -1));
        if (u == null || u.deleted) {
            throw new ApiError(404, "This account was not found.");
        }
        PendingCode p = mVerifyCodes.get(u.id);
        if (p == null || !p.code.equals(req.trimmed("code"))) {
            throw new ApiError(400, "The code is incorrect.");
        }
        mVerifyCodes.remove(u.id);
        u.status = 2;
        if (req.str("device_token") != null) {
            u.deviceToken = req.str("device_token");
        }
        return session(u);
    }

    private Object resendVerificationCode(Req req) {
        User u = mUsers.get(req.integer("userId", -1));
        if (u == null || u.deleted) {
            throw new ApiError(404, "This account was not found.");
        }
        if (u.status == 2) {
            throw new ApiError(400, "This account is already verified.");
        }
        int type = req.integer("sendToType", 1);
        if ((type == 1 ? u.email : u.phone).isEmpty()) {
            throw new ApiError(400, "This account has no " + contactWord(type) + ".");
        }
        PendingCode p = mVerifyCodes.get(u.id);
        if (p != null && p.resends >= MAX_RESENDS) {
            throw new ApiError(429, "Too many codes were sent. Please try again later.");
        }
        newVerifyCode(u, type);
        mVerifyCodes.get(u.id).resends = p == null ? 1 : p.resends + 1;
        return Json.obj();
    }

    private Object loginAuth(Req req) {
        int type = req.integer("type", 1);
        String info = decrypt(req, "info");
        String password = decrypt(req, "password");
        User u = userByContact(type, info == null ? null : info.trim());
        if (u == null || u.password == null || !u.password.equals(password)) {
            throw new ApiError(400, "The " + contactWord(type) + " or the password is incorrect.");
        }
        if (req.str("device_token") != null) {
            u.deviceToken = req.str("device_token");
        }
        u.deviceName = req.str("device_name");
        u.appVersion = req.str("app_version");
        u.osVersion = req.str("os_version");
        if (u.status == 1 && !mVerifyCodes.containsKey(u.id)) {
            newVerifyCode(u, u.email.isEmpty() ? 2 : 1);
        }
        return session(u);
    }

    private Object findAccountInfo(Req req) {
        int type = req.integer("type", 1);
        User u = userByContact(type, req.trimmed("info"));
        if (u == null) {
            throw new ApiError(404, "No account was found with this " + contactWord(type) + ".");
        }
        return Json.obj()
                .with("userId", u.id)
                .with("sendToEmail", mask(u.email, true))
                .with("sendToPhone", mask(u.phone, false));
    }

    private Object requestReset(Req req) {
        User u = mUsers.get(req.integer("userId", -1));
        if (u == null || u.deleted || u.anonymous) {
            throw new ApiError(404, "This account was not found.");
        }
        int type = req.integer("sendToType", 1);
        String contact = type == 1 ? u.email : u.phone;
        if (contact.isEmpty()) {
            throw new ApiError(400, "This account has no " + contactWord(type) + ".");
        }
        PendingCode p = new PendingCode();
        p.type = type;
        p.info = contact;
        p.code = sendCode(contact, "password reset");
        mResetCodes.put(u.id, p);
        return Json.obj();
    }

    private PendingCode checkResetCode(User u, String code) {
        PendingCode p = u == null ? null : mResetCodes.get(u.id);
        if (p == null || !p.code.equals(code)) {
            throw new ApiError(400, "The code is incorrect.");
        }
        return p;
    }

    private Object verifyReset(Req req) {
        checkResetCode(mUsers.get(req.integer("userId", -1)), req.trimmed("code"));
        return Json.obj();
    }

    private Object resetPasswordAuth(Req req) {
        String uid = decrypt(req, "userId");
        User u;
        try {
            u = mUsers.get(Integer.valueOf(uid == null ? "" : uid.trim()));
        } catch (NumberFormatException e) {
            u = null;
        }
        checkResetCode(u, req.trimmed("code"));
        String password = decrypt(req, "password");
        checkNewPassword(password);
        mResetCodes.remove(u.id);
        u.password = password;
        if (u.status == 1) {
            // The code reached the account's email or phone.
            u.status = 2;
            mVerifyCodes.remove(u.id);
        }
        if (req.str("device_token") != null) {
            u.deviceToken = req.str("device_token");
        }
        return session(u);
    }

    private Object socialLoginAuth(Req req) {
        int type = req.integer("type", 0);
        String socialId = decrypt(req, "social_id");
        String email = decrypt(req, "email");
        if (socialId == null || socialId.isEmpty()) {
            throw new ApiError(400, "The sign-in did not give an account id.");
        }
        User u = null;
        for (User c : mUsers.values()) {
            if (!c.deleted && socialId.equals(type == 0 ? c.googleId : c.facebookId)) {
                u = c;
            }
        }
        if (u == null) {
            u = userByContact(1, email);
            if (u != null && u.password != null) {
                return Json.obj().with("has_registered_with_email", true);
            }
        }
        if (u == null) {
            u = newUser();
            String name = req.trimmed("name");
            u.name = name.isEmpty() ? (email == null ? "Member" : email.split("@")[0]) : name;
            u.email = email == null ? "" : email;
        }
        if (type == 0) {
            u.googleId = socialId;
        } else {
            u.facebookId = socialId;
        }
        if (req.str("device_token") != null) {
            u.deviceToken = req.str("device_token");
        }
        return session(u).with("has_registered_with_email", false);
    }

    private Object socialLink(Req req) {
        User me = req.user;
        if (me.anonymous) {
            throw new ApiError(403, "Please sign up first.");
        }
        int type = req.integer("type", 0);
        String socialId = decrypt(req, "social_id");
        if (socialId == null || socialId.isEmpty()) {
            throw new ApiError(400, "The sign-in did not give an account id.");
        }
        for (User c : mUsers.values()) {
            if (c != me && !c.deleted && socialId.equals(type == 0 ? c.googleId : c.facebookId)) {
                throw new ApiError(409, "This account is already linked to another user.");
            }
        }
        if (type == 0) {
            me.googleId = socialId;
        } else {
            me.facebookId = socialId;
        }
        return Json.obj().with("user", userJson(me));
    }

    private Object socialUnlink(Req req) {
        User me = req.user;
        int type = req.integer("type", 0);
        String other = type == 0 ? me.facebookId : me.googleId;
        if (me.password == null && other == null) {
            throw new ApiError(400, "Please set a password before unlinking your last sign-in method.");
        }
        if (type == 0) {
            me.googleId = null;
        } else {
            me.facebookId = null;
        }
        return Json.obj().with("user", userJson(me));
    }

    // ---------------------------------------------------------------------------------------------
    // Account

    private void requireRegistered(User u) {
        if (u.anonymous) {
            throw new ApiError(403, "Please sign up first.");
        }
    }

    private Object updateBasic(Req req) {
        requireRegistered(req.user);
        String name = req.trimmed("name");
        checkName(name, req.user);
        req.user.name = name;
        return Json.obj().with("user", userJson(req.user));
    }

    private Object updatePassword(Req req) {
        requireRegistered(req.user);
        String newPassword = decrypt(req, "new_password");
        String oldPassword = decrypt(req, "old_password");
        if (req.user.password != null && !req.user.password.equals(oldPassword)) {
            throw new ApiError(400, "The current password is incorrect.");
        }
        checkNewPassword(newPassword);
        req.user.password = newPassword;
        return Json.obj();
    }

    /** checkChangingInfo: a pending change of email (1) or phone (2) and its code. */
    private Object startInfoChange(Req req, int type, String info, String password) {
        requireRegistered(req.user);
        checkPassword(req.user, password);
        info = info == null ? null : info.trim();
        if (info != null && info.equalsIgnoreCase(type == 1 ? req.user.email : req.user.phone)) {
            throw new ApiError(400, "This is already your " + contactWord(type) + ".");
        }
        checkNewContact(type, info, req.user);
        PendingCode p = new PendingCode();
        p.type = type;
        p.info = info;
        p.code = sendCode(info, "change");
        mInfoChanges.put(req.user.id, p);
        return Json.obj();
    }

    private Object verifyInfoChanging(Req req) {
        requireRegistered(req.user);
        String info = decrypt(req, "info");
        PendingCode p = mInfoChanges.get(req.user.id);
        if (p == null || info == null || !p.info.equals(info.trim()) || p.type != req.integer("type", 0)) {
            throw new ApiError(400, "No change is waiting for this " + contactWord(req.integer("type", 1)) + ".");
        }
        if (!p.code.equals(req.trimmed("code"))) {
            throw new ApiError(400, "The code is incorrect.");
        }
        checkNewContact(p.type, p.info, req.user);
        mInfoChanges.remove(req.user.id);
        if (p.type == 1) {
            req.user.email = p.info;
        } else {
            req.user.phone = p.info;
        }
        return Json.obj().with("user", userJson(req.user));
    }

    private Object resendInfoChangeCode(Req req) {
        PendingCode p = mInfoChanges.get(req.user.id);
        int type = req.integer("type", 1);
        if (p == null || !p.info.equals(req.trimmed("info")) || p.type != type) {
            throw new ApiError(404, "No change is waiting for this " + contactWord(type) + ".");
        }
        if (p.resends >= MAX_RESENDS) {
            throw new ApiError(429, "Too many codes were sent. Please try again later.");
        }
        p.resends++;
        p.code = sendCode(p.info, "change");
        return Json.obj();
    }

    private Object updateAdditionalInfo(Req req) {
        requireRegistered(req.user);
        User u = req.user;
        u.gender = req.integer("gender", u.gender);
        u.maritalStatus = req.integer("marital_status", u.maritalStatus);
        u.custom = req.integer("custom", u.custom);
        u.birthYear = req.integer("birth_year", u.birthYear);
        return Json.obj().with("user", userJson(u));
    }

    private Object deleteMyAccount(Req req) {
        User u = req.user;
        for (Question q : new ArrayList<>(mQuestions.values())) {
            if (q.posterId == u.id) {
                removeQuestion(q);
            }
        }
        mSaved.values().removeIf(r -> r.userId == u.id);
        // Its tokens now answer user_not_found.
        u.deleted = true;
        return Json.obj();
    }

    // ---------------------------------------------------------------------------------------------
    // Device and telemetry

    private Object setDeviceToken(Req req) {
        req.user.deviceToken = req.str("device_token") == null ? "" : req.str("device_token");
        req.user.appVersion = req.str("app_version");
        return Json.obj();
    }

    private Object logUser(Req req) {
        User u = req.user;
        u.lastSeen = now();
        u.deviceName = req.str("device_name");
        u.appVersion = req.str("app_version");
        u.osVersion = req.str("os_version");
        if (req.str("device_token") != null) {
            u.deviceToken = req.str("device_token");
        }
        return Json.obj();
    }

    private Object logSharing(Req req) {
        Share s = new Share();
        s.userId = req.user.id;
        s.contentType = req.integer("content_type", 0);
        s.socialMedia = req.str("social_media");
        s.data = req.str("data");
        s.at = now();
        mShares.add(s);
        return Json.obj();
    }

    private Object setMobileGPS(Req req, String latitude, String longitude) {
        req.user.latitude = latitude;
        req.user.longitude = longitude;
        return Json.obj();
    }

    // ---------------------------------------------------------------------------------------------
    // Question lists

    private Object newQuestions(Req req) {
        User me = req.user;
        Long afterLive = req.date("afterLiveQuestionUpdateDate");
        Long afterArchived = req.date("afterArchivedQuestionUpdateDate");
        List<Question> live = new ArrayList<>();
        List<Question> archived = new ArrayList<>();
        int totalLive = 0;
        int totalArchived = 0;
        for (Question q : mQuestions.values()) {
            if (!visible(q, me)) {
                continue;
            }
            if (q.status == 1) {
                if (!q.isNotification) {
                    totalLive++;
                }
                if (afterLive == null || q.updatedAt >= afterLive) {
                    live.add(q);
                }
            } else if (q.status == 2) {
                if (!q.isNotification) {
                    totalArchived++;
                }
                if (afterArchived == null || q.updatedAt >= afterArchived) {
                    archived.add(q);
                }
            }
        }
        live.sort(NEWEST_FIRST);
        archived.sort(NEWEST_FIRST);
        boolean archivedHasMore = false;
        if (afterArchived == null && archived.size() > PAGE_SIZE) {
            archived = new ArrayList<>(archived.subList(0, PAGE_SIZE));
            archivedHasMore = true;
        }
        Json.Obj res = Json.obj()
                .with("live", Json.obj().with("questions", questionsJson(live, me)).with("hasMore", false))
                .with("archived", Json.obj().with("questions", questionsJson(archived, me))
                        .with("hasMore", archivedHasMore))
                .with("total_live_questions", totalLive)
                .with("total_archived_questions", totalArchived);
        if (req.flag("fetchSavedQuestionIds")) {
            res.with("updatedSavedQuestionIds", savedRecords(me, req.date("savedQuestionIdMaxUpdateDate")));
        }
        Long unexposedSince = req.date("unexposedQuestionIdsLastRequestDate");
        List<String> ids = new ArrayList<>();
        List<long[]> log = mUnexposed.get(me.id);
        if (log != null) {
            for (long[] e : log) {
                if ((unexposedSince == null || e[1] >= unexposedSince) && !ids.contains(String.valueOf(e[0]))) {
                    ids.add(String.valueOf(e[0]));
                }
            }
        }
        res.with("unexposedQuestions", Json.obj().with("ids", String.join(",", ids))
                .with("lastRequestDate", formatDate(now())));
        return res.with("badge_count", badgeCount(me));
    }

    private List<Object> savedRecords(User u, Long since) {
        List<Object> list = new ArrayList<>();
        for (SavedRecord r : mSaved.values()) {
            if (r.userId == u.id && (since == null || r.updatedAt >= since)) {
                list.add(savedJson(r));
            }
        }
        return list;
    }

    /** The list filters that questions and savedPeriodQuestions share: visible, status, type, category, keywords. */
    private boolean matches(Question q, User me, int status, int type, String categoryId, String[] keywords) {
        return visible(q, me)
                && (status == 0 || q.status == status)
                && (type == 0 || q.type == type)
                && (categoryId == null || categoryIdList(q).contains(categoryId.trim()))
                && matchesKeywords(q, keywords);
    }

    private Object questions(Req req) {
        User me = req.user;
        int status = req.integer("status", 0);
        int type = req.integer("questionType", 0);
        String categoryId = req.str("category_id");
        int posterId = req.integer("posterId", -1);
        int savedBy = req.integer("savedByUserId", -1);
        if (!me.isRabbi() && ((posterId != -1 && posterId != me.id) || (savedBy != -1 && savedBy != me.id))) {
            throw new ApiError(403, "You can only list your own questions.");
        }
        String[] keywords = req.keywords();
        List<Question> rows = new ArrayList<>();
        for (Question q : mQuestions.values()) {
            if (!matches(q, me, status, type, categoryId, keywords)) {
                continue;
            }
            if (posterId != -1 || savedBy != -1) {
                boolean mine = posterId != -1 && q.posterId == posterId;
                boolean saved = savedBy != -1 && savedBy(q, savedBy);
                if (!mine && !saved) {
                    continue;
                }
            }
            rows.add(q);
        }
        return page(rows, req).with("badge_count", badgeCount(me));
    }

    private Object userSavedQuestions(Req req) {
        String[] keywords = req.keywords();
        List<Question> rows = new ArrayList<>();
        for (Question q : mQuestions.values()) {
            if (visible(q, req.user) && savedBy(q, req.user.id) && matchesKeywords(q, keywords)) {
                rows.add(q);
            }
        }
        return page(rows, req).with("badge_count", badgeCount(req.user));
    }

    /** The start of a SavedPeriodType window, in UTC; the client's savedPeriodNum is not needed. */
    private static long periodStart(int savedPeriodType) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        switch (savedPeriodType) {
            case 1: return today.atStartOfDay().toEpochSecond(ZoneOffset.UTC);
            case 2: return today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                    .atStartOfDay().toEpochSecond(ZoneOffset.UTC);
            case 3: return now() - 30L * 24 * 3600;
            case 4: return today.withDayOfYear(1).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
            default: return 0;
        }
    }

    private Object savedPeriodQuestions(Req req) {
        User me = req.user;
        long start = periodStart(req.integer("savedPeriodType", 5));
        int status = req.integer("status", 2);
        int type = req.integer("questionType", 0);
        String categoryId = req.str("categoryId");
        String[] keywords = req.keywords();
        Long before = req.date("beforeUpdateDate");
        // The client can send the literal "null" here; the date alone is the cursor then.
        int lastTotal = req.integer("lastBeforeTotalSaved", -1);
        int limit = req.integer("limit", PAGE_SIZE);
        List<Question> rows = new ArrayList<>();
        for (Question q : mQuestions.values()) {
            if (!matches(q, me, status, type, categoryId, keywords)) {
                continue;
            }
            boolean savedInWindow = false;
            for (SavedRecord r : mSaved.values()) {
                if (r.questionId == q.id && r.saved && r.updatedAt >= start) {
                    savedInWindow = true;
                }
            }
            if (!savedInWindow) {
                continue;
            }
            int total = totalSaved(q);
            if (before != null && !(lastTotal < 0 ? q.updatedAt < before
                    : total < lastTotal || (total == lastTotal && q.updatedAt < before))) {
                continue;
            }
            rows.add(q);
        }
        Map<Integer, Integer> totals = new HashMap<>();
        for (Question q : rows) {
            totals.put(q.id, totalSaved(q));
        }
        rows.sort(Comparator.comparingInt((Question q) -> totals.get(q.id))
                .thenComparingLong(q -> q.updatedAt).thenComparingInt(q -> q.id).reversed());
        boolean hasMore = false;
        if (limit >= 0 && rows.size() > limit) {
            rows = new ArrayList<>(rows.subList(0, limit));
            hasMore = true;
        }
        return Json.obj().with("filteredQuestions", Json.obj()
                .with("questions", questionsJson(rows, me))
                .with("hasMore", hasMore)
                .with("finishedWithSavedTable", !hasMore));
    }

    private Object categories(Req req) {
        boolean withTotal = req.flag("showTotalArchivedQuestions");
        List<Object> list = new ArrayList<>();
        for (Category c : mCategories.values()) {
            list.add(categoryJson(c, withTotal));
        }
        return Json.obj().with("categories", list);
    }

    // ---------------------------------------------------------------------------------------------
    // A single question

    private Object getAnswers(Req req, String key) {
        User me = req.user;
        Question q = null;
        if (req.flag("is_public")) {
            for (Question c : mQuestions.values()) {
                if (c.publicId.equals(key)) {
                    q = c;
                }
            }
        } else {
            try {
                q = mQuestions.get(Integer.valueOf(key));
            } catch (NumberFormatException e) {
                q = null;
            }
        }
        if (q == null || !visible(q, me)) {
            throw new ApiError(404, "question_not_found");
        }
        Long since = req.date("lastReadUpdatedDate");
        int limit = req.integer("limit", 200);
        List<Object> answers = new ArrayList<>();
        for (Answer a : answersOfQuestion(q.id)) {
            if ((since == null || a.updatedAt >= since) && (limit < 0 || answers.size() < limit)) {
                answers.add(answerJson(a));
            }
        }
        setReceipt(me, q, Math.max(now(), q.updatedAt));
        return Json.obj()
                .with("question", questionJson(q, me))
                .with("quotedQuestion", quotedJson(q, me))
                .with("answers", answers)
                .with("badge_count", badgeCount(me));
    }

    private Json.Obj quotedJson(Question q, User viewer) {
        Question quoted = q.quotedQid == null ? null : mQuestions.get(q.quotedQid);
        return quoted != null && visible(quoted, viewer) ? questionJson(quoted, viewer) : null;
    }

    private Object checkCanAskQuestion(Req req) {
        checkHolidayMode();
        requireMember(req.user, "Please sign up to ask a question.");
        return Json.obj();
    }

    private Integer quotedId(Req req, Question self) {
        int quoted = req.integer("quoted_qid", -1);
        if (quoted == -1) {
            return null;
        }
        Question q = mQuestions.get(quoted);
        if (q == null || q == self || !visible(q, req.user)) {
            throw new ApiError(404, "The quoted question was not found.");
        }
        return quoted;
    }

    private static void checkImageCount(int count) {
        if (count > MAX_IMAGES) {
            throw new ApiError(400, "At most " + MAX_IMAGES + " images can be attached.");
        }
    }

    private Object submitQuestion(Req req) {
        checkHolidayMode();
        User me = req.user;
        requireMember(me, "Please sign up to ask a question.");
        String title = req.trimmed("title");
        String detail = req.trimmed("detail");
        if (title.isEmpty()) {
            throw new ApiError(400, "Please enter a title.");
        }
        if (detail.isEmpty()) {
            throw new ApiError(400, "Please enter your question.");
        }
        checkImageCount(req.images.size());
        Integer quoted = quotedId(req, null);
        Question q = newQuestion(me, title, detail, req.flag("is_private") || quoted != null);
        q.type = req.integer("type", me.custom);
        q.quotedQid = quoted;
        q.imgNames.addAll(storeImages(req.images));
        return Json.obj()
                .with("question", questionJson(q, me))
                .with("quotedQuestion", quotedJson(q, me))
                .with("badge_count", badgeCount(me));
    }

    private Object updateQuestion(Req req) {
        User me = req.user;
        requireMember(me, "Please sign up first.");
        Question q = visibleQuestion(req.integer("question_id", -1), me);
        boolean isPoster = q.posterId == me.id;
        if (!me.isRabbi() && !(isPoster && q.lockedBy == null && answersOfQuestion(q.id).isEmpty())) {
            throw new ApiError(403, "This question can no longer be edited.");
        }
        List<String> deleted = new ArrayList<>();
        for (String name : req.trimmed("delete_img_names").split(",")) {
            if (!name.trim().isEmpty()) {
                deleted.add(name.trim());
            }
        }
        if ((!deleted.isEmpty() || !req.images.isEmpty()) && !isPoster && !me.isSuperAdmin()) {
            throw new ApiError(403, "Only the asker can change the images.");
        }
        boolean isPrivate = req.params.containsKey("is_private") ? req.flag("is_private") : q.isPrivate;
        if (q.isPrivate && !isPrivate) {
            throw new ApiError(403, "A private question cannot be made public.");
        }
        String title = req.params.containsKey("new_title") ? req.trimmed("new_title") : q.title;
        String detail = req.params.containsKey("new_detail") ? req.trimmed("new_detail") : q.detail;
        if (title.isEmpty()) {
            throw new ApiError(400, "Please enter a title.");
        }
        Integer quoted = quotedId(req, q);
        checkImageCount(q.imgNames.size() - deleted.size() + req.images.size());
        q.title = title;
        q.detail = detail;
        q.type = req.integer("new_type", q.type);
        q.quotedQid = quoted;
        if (isPrivate && !q.isPrivate) {
            q.isPrivate = true;
            logUnexposed(q, false);
        }
        for (String name : deleted) {
            if (q.imgNames.remove(name)) {
                mImages.remove(name);
            }
        }
        q.imgNames.addAll(storeImages(req.images));
        bump(q, me);
        return Json.obj()
                .with("question", questionJson(q, me))
                .with("quotedQuestion", quotedJson(q, me));
    }

    private Object deleteQuestion(Req req) {
        User me = req.user;
        Question q = visibleQuestion(req.integer("question_id", -1), me);
        boolean posterMay = q.posterId == me.id
                && (q.status == 2 || (q.lockedBy == null && answersOfQuestion(q.id).isEmpty()));
        if (!me.isSuperAdmin() && !posterMay) {
            throw new ApiError(403, "This question can't be deleted now.");
        }
        removeQuestion(q);
        return Json.obj();
    }

    private Object closeQuestion(Req req) {
        requireRabbi(req.user);
        Question q = visibleQuestion(req.integer("question_id", -1), req.user);
        if (q.status != 1) {
            throw new ApiError(409, "This question is not live.");
        }
        q.status = 2;
        q.lockedBy = null;
        q.answerPending = false;
        bump(q, req.user);
        return Json.obj().with("question", questionJson(q, req.user));
    }

    private Object reopenQuestion(Req req) {
        requireRabbi(req.user);
        Question q = visibleQuestion(req.integer("question_id", -1), req.user);
        if (q.status != 2 || q.closed) {
            throw new ApiError(409, "This question can't be reopened.");
        }
        q.status = 1;
        bump(q, req.user);
        return Json.obj().with("question", questionJson(q, req.user));
    }

    private Object closeThread(Req req) {
        requireRabbi(req.user);
        Question q = visibleQuestion(req.integer("question_id", -1), req.user);
        q.closed = true;
        bump(q, req.user);
        return Json.obj().with("question", questionJson(q, req.user));
    }

    private Object makeQuestionPrivate(Req req) {
        User me = req.user;
        Question q = visibleQuestion(req.integer("question_id", -1), me);
        if (q.posterId != me.id && !me.isRabbi()) {
            throw new ApiError(403, "Only the asker or a rabbi can change this.");
        }
        boolean isPrivate = req.flag("is_private");
        if (q.isPrivate && !isPrivate) {
            throw new ApiError(403, "A private question cannot be made public.");
        }
        if (isPrivate && !q.isPrivate) {
            q.isPrivate = true;
            logUnexposed(q, false);
        }
        bump(q, me);
        return Json.obj().with("question", questionJson(q, me));
    }

    private Object updateCategoryQuestion(Req req) {
        requireRabbi(req.user);
        Question q = visibleQuestion(req.integer("qid", -1), req.user);
        List<String> ids = new ArrayList<>();
        for (String s : req.trimmed("category_ids").split(",")) {
            String id = s.trim();
            if (id.isEmpty()) {
                continue;
            }
            Category c;
            try {
                c = mCategories.get(Integer.valueOf(id));
            } catch (NumberFormatException e) {
                c = null;
            }
            if (c == null) {
                throw new ApiError(400, "Unknown category: " + id + ".");
            }
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        q.categoryIds = String.join(",", ids);
        bump(q, req.user);
        return Json.obj().with("question", questionJson(q, req.user));
    }

    private Object lockQuestion(Req req) {
        User me = req.user;
        requireRabbi(me);
        Question q = visibleQuestion(req.integer("question_id", -1), me);
        if (q.status != 1 || q.isNotification) {
            throw new ApiError(409, "Only live questions can be locked.");
        }
        if (q.lockedBy != null && q.lockedBy != me.id) {
            throw new ApiError(409, mUsers.get(q.lockedBy).name + " is already answering this question.");
        }
        q.lockedBy = me.id;
        bump(q, me);
        return Json.obj().with("lockedBy", userRef(q.lockedBy)).with("question", questionJson(q, me));
    }

    private Object unlockQuestion(Req req) {
        User me = req.user;
        Question q = visibleQuestion(req.integer("question_id", -1), me);
        if (q.lockedBy != null) {
            boolean holder = q.lockedBy == me.id;
            if (!holder && !(me.isSuperAdmin() && !q.answerPending)) {
                throw new ApiError(403, "Only the rabbi answering this question can unlock it.");
            }
            q.lockedBy = null;
            q.answerPending = false;
            bump(q, me);
        }
        return Json.obj().with("lockedBy", null).with("question", questionJson(q, me));
    }

    private Object submitAnswer(Req req) {
        User me = req.user;
        Question q = visibleQuestion(req.integer("qid", -1), me);
        requireMember(me, "Please sign up to reply.");
        String detail = req.trimmed("detail");
        if (detail.length() <= 3) {
            throw new ApiError(400, "The answer is too short.");
        }
        if (!req.images.isEmpty() && q.posterId != me.id && !me.isSuperAdmin()) {
            throw new ApiError(403, "Only the asker can attach images.");
        }
        checkImageCount(req.images.size());
        boolean holder = q.lockedBy != null && q.lockedBy == me.id;
        if (!holder && !(q.posterId == me.id && !q.closed)) {
            throw new ApiError(403, me.isRabbi() ? "Please lock the question before answering."
                    : "You can't reply to this question.");
        }
        Long lastRead = receipt(me, q);
        List<Object> unread = new ArrayList<>();
        for (Answer a : answersOfQuestion(q.id)) {
            if (lastRead == null || a.updatedAt > lastRead) {
                unread.add(answerJson(a));
            }
        }
        Answer a = new Answer();
        a.id = mNextAnswerId++;
        a.questionId = q.id;
        a.posterId = me.id;
        a.detail = detail;
        a.imgNames.addAll(storeImages(req.images));
        a.createdAt = stamp();
        a.updatedAt = a.createdAt;
        if (holder && mAnswerApproval) {
            mPendingAnswers.add(a);
            q.answerPending = true;
            bump(q, me);
            throw new ApiError(429, "Your answer is waiting for approval.");
        }
        mAnswers.put(a.id, a);
        if (holder) {
            q.status = 2;
            q.lockedBy = null;
            q.previouslyAnswered = true;
            q.answerPending = false;
        } else {
            q.status = 1;
        }
        bump(q, me);
        return Json.obj()
                .with("answer", answerJson(a))
                .with("question", questionJson(q, me))
                .with("lockedBy", userRef(q.lockedBy))
                .with("unreadAnswers", unread)
                .with("badge_count", badgeCount(me));
    }

    private Object updateAnswer(Req req) {
        User me = req.user;
        Answer a = mAnswers.get(req.integer("answer_id", -1));
        if (a == null) {
            throw new ApiError(404, "This answer was not found.");
        }
        if (a.posterId != me.id && !me.isSuperAdmin()) {
            throw new ApiError(403, "Only the author can edit this answer.");
        }
        String detail = req.params.containsKey("new_detail") ? req.trimmed("new_detail") : a.detail;
        if (detail.length() <= 3) {
            throw new ApiError(400, "The answer is too short.");
        }
        List<String> deleted = new ArrayList<>();
        for (String name : req.trimmed("delete_img_names").split(",")) {
            if (!name.trim().isEmpty()) {
                deleted.add(name.trim());
            }
        }
        checkImageCount(a.imgNames.size() - deleted.size() + req.images.size());
        a.detail = detail;
        for (String name : deleted) {
            if (a.imgNames.remove(name)) {
                mImages.remove(name);
            }
        }
        a.imgNames.addAll(storeImages(req.images));
        a.updatedAt = stamp();
        Question q = mQuestions.get(a.questionId);
        if (q != null) {
            bump(q, me);
        }
        return Json.obj().with("answer", answerJson(a));
    }

    private Object userSavedQuestion(Req req) {
        User me = req.user;
        requireMember(me, "Please sign up to save questions.");
        Question q = visibleQuestion(req.integer("questionId", -1), me);
        String key = me.id + ":" + q.id;
        SavedRecord r = mSaved.get(key);
        if (r == null) {
            r = new SavedRecord();
            r.userId = me.id;
            r.questionId = q.id;
            mSaved.put(key, r);
        }
        r.saved = req.flag("saved");
        r.updatedAt = now();
        Long since = req.date("savedQuestionsMaxUpdateDate");
        if (since != null && since > r.updatedAt) {
            since = r.updatedAt;
        }
        return Json.obj()
                .with("updatedSavedQuestions", savedRecords(me, since))
                .with("total_saved", totalSaved(q))
                .with("badge_count", badgeCount(me));
    }

    private Object setReadQuestion(Req req) {
        User me = req.user;
        Question q = visibleQuestion(req.integer("qid", -1), me);
        setReceipt(me, q, req.flag("read") ? Math.max(now(), q.updatedAt) : null);
        return Json.obj().with("badge_count", badgeCount(me));
    }

    // ---------------------------------------------------------------------------------------------
    // Miscellaneous

    private Object reviewStatus(Req req) {
        req.user.reviewStatus = req.integer("review_status", req.user.reviewStatus);
        return Json.obj();
    }

    static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? parseIntOrZero(pa[i]) : 0;
            int y = i < pb.length ? parseIntOrZero(pb[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int parseIntOrZero(String s) {
        try {
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Object version2(Req req) {
        String current = req.trimmed("currentVersionStr");
        boolean shouldAsk = mLatestVersion != null && compareVersions(mLatestVersion, current) > 0;
        return Json.obj()
                .with("should_ask", shouldAsk)
                .with("notes", shouldAsk ? new ArrayList<Object>(mVersionNotes) : new ArrayList<Object>());
    }

    private Object checkHoliday() {
        checkHolidayMode();
        return Json.obj();
    }

    private Object sendUserFeedback(Req req) {
        String text = req.trimmed("feedback");
        if (text.isEmpty()) {
            throw new ApiError(400, "Please write your feedback.");
        }
        Feedback f = new Feedback();
        f.userId = req.user == null ? null : req.user.id;
        f.text = text;
        f.at = now();
        mFeedbacks.add(f);
        return Json.obj();
    }

    private Object createPaymentIntent(Req req) {
        User me = req.user;
        Payment p = new Payment();
        p.userId = me.id;
        p.recurring = "1".equals(decrypt(req, "r"));
        p.live = "1".equals(decrypt(req, "l"));
        String amount = decrypt(req, "a");
        try {
            p.amountCents = Integer.parseInt(amount == null ? "" : amount.trim());
        } catch (NumberFormatException e) {
            p.amountCents = 0;
        }
        if (p.amountCents <= 0) {
            throw new ApiError(400, "Please choose an amount.");
        }
        p.productName = decrypt(req, "pn");
        if (me.customerId == null) {
            // The customer id, client secret and ephemeral key are random strings made here in the
            // shape of payment-provider ids. No payment provider is called.
            me.customerId = "cus_" + randomString(14, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
        }
        String alnum = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        p.customerId = me.customerId;
        p.clientSecret = "pi_" + randomString(24, alnum) + "_secret_" + randomString(24, alnum);
        p.ephemeralKey = "ek_test_" + randomString(32, alnum);
        p.at = now();
        mPayments.add(p);
        return Json.obj()
                .with("cs", mCrypto.encrypt(p.clientSecret))
                .with("ek", mCrypto.encrypt(p.ephemeralKey))
                .with("ci", mCrypto.encrypt(p.customerId));
    }

    // ---------------------------------------------------------------------------------------------
    // Seed

    private static String text(Map<?, ?> m, String key, String defaultValue) {
        Object v = m.get(key);
        return v == null ? defaultValue : v.toString();
    }

    private static int number(Map<?, ?> m, String key, int defaultValue) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).intValue() : defaultValue;
    }

    private static boolean bool(Map<?, ?> m, String key, boolean defaultValue) {
        Object v = m.get(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    private void loadSeed(String text) {
        Map<?, ?> seed = (Map<?, ?>) Json.parse(text);
        long t = now();
        Object categories = seed.get("categories");
        if (categories != null) {
            for (Object o : (List<?>) categories) {
                Map<?, ?> m = (Map<?, ?>) o;
                Category c = new Category();
                c.id = number(m, "id", mCategories.size() + 1);
                c.name = text(m, "name", "");
                c.parentId = m.get("parent_id") == null ? null : number(m, "parent_id", 0);
                c.updatedAt = t;
                mCategories.put(c.id, c);
            }
        }
        Object users = seed.get("users");
        if (users != null) {
            for (Object o : (List<?>) users) {
                Map<?, ?> m = (Map<?, ?>) o;
                User u = newUser();
                u.name = text(m, "name", "");
                u.email = text(m, "email", "");
                u.phone = text(m, "phone", "");
                u.password = text(m, "password", null);
                u.signature = text(m, "signature", null);
                u.type = number(m, "type", 1);
                u.status = number(m, "status", 2);
                u.gender = number(m, "gender", 0);
                u.maritalStatus = number(m, "marital_status", 0);
                u.custom = number(m, "custom", 0);
                u.birthYear = number(m, "birth_year", 0);
            }
        }
        Object questions = seed.get("questions");
        if (questions != null) {
            for (Object o : (List<?>) questions) {
                Map<?, ?> m = (Map<?, ?>) o;
                User poster = userByContact(1, text(m, "poster_email", ""));
                if (poster == null) {
                    throw new IllegalArgumentException("Seed question without a known poster_email: " + m);
                }
                Question q = newQuestion(poster, text(m, "title", ""), text(m, "detail", ""),
                        bool(m, "is_private", false));
                q.type = number(m, "type", 0);
                q.status = number(m, "status", 1);
                q.isNotification = bool(m, "is_notification", false);
                q.isRtf = bool(m, "is_rtf", false);
                q.closed = bool(m, "closed", false);
                q.categoryIds = text(m, "category_ids", "");
            }
        }
    }
}
