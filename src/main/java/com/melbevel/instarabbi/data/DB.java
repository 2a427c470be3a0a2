/*
 * Wraps one Realm database and the signed-in user: the constructor opens it, wiping it first when
 * the stored schema marker differs or a local-server flag is set, and logout and
 * loginFromServerResponse clear it and fill it again. Query methods read questions, answers,
 * categories and users from the shared mRealm. They filter by list type, status, search words and
 * category ids stored as comma-separated text. Writes go through beginTransaction and
 * commitTransaction, which count nesting so only the outermost pair opens and commits a Realm
 * transaction; methods taking shouldBeginCommitTransaction let callers batch several deletes in
 * one. It also parses and prints dates and looks up string resources.
 */
package com.melbevel.instarabbi.data;

import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.model.Answer;
import com.melbevel.instarabbi.data.model.Category;
import com.melbevel.instarabbi.data.model.Question;
import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.data.types.QuestionListType;
import com.melbevel.instarabbi.data.types.QuestionStatus;
import com.melbevel.instarabbi.data.types.QuestionType;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public final class DB {

    public MyApplication application;
    /**
     * Shared by every query and write here; resetDB closes and replaces it, so managed objects
     * read before a reset stop being valid afterwards.
     */
    public Realm mRealm;

    /**
     * Depth of beginTransaction calls not yet matched by commitTransaction; with paired calls the
     * real Realm transaction is open while this stays above zero.
     */
    private int mRealmTransactionCount = 0;
    private String mPackageName;

    /**
     * Cached managed user; getCurrentUser reloads it when it is null or no longer valid.
     */
    private User currentUser;

    /**
     * Reads and writes server timestamps in UTC whatever the device zone is.
     */
    public final DateTimeFormatter serverDateFormatter;
    /**
     * These carry no zone of their own, so printNiceDate converts a date to the device zone before
     * using them.
     */
    private final DateTimeFormatter appTodayDateFormatter, appPastDateFormatter;

    public MiscShared miscShared;

    public DB(MyApplication myApplication) {
        application = myApplication;
        mPackageName = application.getPackageName();
        serverDateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC();
        appTodayDateFormatter = DateTimeFormat.forPattern("h:mm aa");
        appPastDateFormatter = DateTimeFormat.mediumDate();

        // Realm must be initialised with the context before any configuration or instance is made.
        Realm.init(application);

        boolean resetAll = false;

        // Any change to this marker makes the next start wipe the local database instead of
        // migrating it.
        String dbVersion = "3.12";
        if (!application.mSettings.preferences.getString("DBVersion", "").equals(dbVersion)) {
            application.mSettings.setString("DBVersion", dbVersion);
            resetAll = true;
        }

        // A nonzero flag is reset to 0 and also forces a wipe, so it causes one wipe per time it
        // is set.
        if (application.mSettings.preferences.getInt("isLocalServer", 0) != 0) {
            application.mSettings.setInt("isLocalServer", 0);
            resetAll = true;
        }

        // Both branches leave mRealm open under the migrating configuration; the reset path gets
        // there through logout and resetDB, which also drop the signed-in user.
        if (resetAll) {
            logout();
        } else {
            Realm.setDefaultConfiguration(getRealmConfig());
            mRealm = Realm.getDefaultInstance();
        }

        // Created last because it is handed this instance with mRealm already open.
        miscShared = MiscShared.newInstance(this);
    }

    /**
     * Schema version 5 is the step DBMigration ends at, so older files are upgraded by it when
     * opened. UI-thread writes are allowed because this class writes synchronously on whatever
     * thread calls it.
     */
    private RealmConfiguration getRealmConfig() {
        return new RealmConfiguration.Builder().allowWritesOnUiThread(true).schemaVersion(5).migration(new DBMigration()).build();
    }

    public void resetDB() {
        // Closing first matters because Realm refuses to delete a file while an instance on it is
        // still open.
        if (mRealm != null && !mRealm.isClosed()) {
            mRealm.close();
        }
        // Neither configuration sets a file name, so this removes the same default file the app
        // opens, and the next line reopens it empty.
        Realm.deleteRealm(new RealmConfiguration.Builder().build());

        Realm.setDefaultConfiguration(getRealmConfig());

        mRealm = Realm.getDefaultInstance();
    }

    public void logout() {
        // A uid of -1 is what getCurrentUser reads as nobody signed in.
        application.mSettings.setCurrentUid(-1);
        currentUser = null;
        application.updateBadgeNumber(null, 0, true);

        resetDB();
    }

    /**
     * Deletes the given questions and every answer whose question_id is among them, using one
     * query for each kind.
     */
    public void removeQuestionsWithIds(String[] ids, boolean shouldBeginCommitTransaction) {
        // Returning here matters: a query with no conditions would match, and delete, every
        // question and answer.
        if (ids.length == 0) {
            return;
        }

        if (shouldBeginCommitTransaction) {
            beginTransaction();
        }

        RealmQuery<Question> questionQuery = mRealm.where(Question.class);
        RealmQuery<Answer> answerQuery = mRealm.where(Answer.class);

        // Joins equalTo conditions with or, so ids {"5","9"} give qid == 5 or qid == 9; a
        // non-numeric id throws NumberFormatException before anything is deleted.
        for (int i = 0; i < ids.length; i++) {
            Integer qid = Integer.valueOf(ids[i]);
            if (i > 0) {
                questionQuery = questionQuery.or();
                answerQuery = answerQuery.or();
            }

            questionQuery = questionQuery.equalTo("qid", qid);
            answerQuery = answerQuery.equalTo("question_id", qid);
        }

        questionQuery.findAll().deleteAllFromRealm();
        answerQuery.findAll().deleteAllFromRealm();

        if (shouldBeginCommitTransaction) {
            commitTransaction();
        }
    }

    public void deleteQuestion(Question question) {
        deleteQuestion(question, true);
    }

    public void deleteQuestion(Question question, boolean shouldBeginCommitTransaction) {
        if (shouldBeginCommitTransaction) {
            beginTransaction();
        }
        // The question may already be gone, for example removed by an earlier call in the same
        // transaction; then its qid can't be read and nothing is left to delete.
        if (question.isValid()) {
            // Answers go first because qid can no longer be read once the question itself is
            // deleted.
            mRealm.where(Answer.class).equalTo("question_id", question.qid).findAll().deleteAllFromRealm();
            question.deleteFromRealm();
        }
        if (shouldBeginCommitTransaction) {
            commitTransaction();
        }
    }

    public User getCurrentUser() {
        return getCurrentUser(false);
    }

    /**
     * Re-reads the user by the stored uid when the cache is empty, invalidated by a reset, or a
     * reload is asked for. findFirst gives null when no row matches, and after logout the uid is
     * -1 and the cache null, so null is returned.
     */
    public User getCurrentUser(boolean reloadUser) {
        if (currentUser == null || !currentUser.isValid() || reloadUser) {
            // diagnostic details, assembled but not shown anywhere
            boolean isUserNull = (currentUser == null);
            boolean isUserValid = (currentUser != null && currentUser.isValid());
            boolean isApplicationNull = (application == null);
            boolean isSettingsNull = (application != null && application.mSettings == null);

            int currentUid = application.mSettings.getCurrentUid();
            if (currentUid != -1) {
                currentUser = mRealm.where(User.class).equalTo("uid", currentUid).findFirst();
            }
            if (currentUser == null) {

                String toastText = "IsUserNull=" + isUserNull + "\n";
                toastText += "isUserValid=" + isUserValid + "\n";
                toastText += "isApplicationNull=" + isApplicationNull + "\n";
                toastText += "isSettingsNull=" + isSettingsNull + "\n";
                toastText += "currentUid=" + currentUid + "\n";
            }
        }
        return currentUser;
    }

    /**
     * Shows only the time, such as 3:05 PM, for dates Util.isToday accepts, otherwise the locale's
     * medium date; a null date gives an empty string.
     */
    public String printNiceDate(DateTime date) {
        if (date == null) {
            return "";
        }

        date = date.withZone(DateTimeZone.getDefault());

        String ret;
        if (Util.isToday(date)) {
            ret = appTodayDateFormatter.print(date);
        } else {
            ret = appPastDateFormatter.print(date);
        }

        return ret;
    }

    /**
     * Stores uid in settings, fills a new unmanaged User and saves it with copyToRealmOrUpdate,
     * which overwrites any existing row with the same primary key.
     */
    public void login(Integer uid,
                      String name,
                      String email,
                      String phone,
                      String token,
                      int status,
                      int type,
                      String signature,
                      int gender,
                      int marital_status,
                      int custom,
                      int birth_year,
                      boolean has_password,
                      boolean facebook_linked,
                      boolean google_linked,
                      boolean apple_linked,
                      boolean is_anonymous) {


        application.mSettings.setCurrentUid(uid);

        currentUser = new User();
        currentUser.uid = uid;
        currentUser.name = name;
        currentUser.email = email;
        currentUser.phone = phone;
        currentUser.token = token;
        currentUser.setStatusInt(status);
        currentUser.setTypeInt(type);
        currentUser.signature = signature;

        currentUser.setGenderInt(gender);
        currentUser.setMaritalStatusInt(marital_status);
        currentUser.setCustomInt(custom);
        currentUser.birthYear = birth_year;
        currentUser.has_password = has_password;
        currentUser.facebook_linked = facebook_linked;

        currentUser.google_linked = google_linked;
        currentUser.apple_linked = apple_linked;
        currentUser.is_anonymous = is_anonymous;

        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // The managed copy replaces the unmanaged one, so later field writes inside
                // transactions, as in updateMyInfo, are persisted.
                currentUser = realm.copyToRealmOrUpdate(currentUser);
            }
        });
    }

    /**
     * Copies the user object of a server response onto the cached user; nothing happens without a
     * signed-in user.
     */
    public void updateMyInfo(JSONObject res) {
        if (getCurrentUser() == null) {
            return;
        }
        try {
            // Every value is read before the transaction opens, so a missing key throws
            // JSONException here and the method returns with no field changed and no transaction
            // left open.
            JSONObject jo = res.getJSONObject("user");
            String phone = jo.getString("phone");
            String email = jo.getString("email");
            String name = jo.getString("name");

            // Without a signature key the stored signature is overwritten with null.
            String signature = null;
            if (jo.has("signature")) {
                signature = jo.getString("signature");
            }

            int status = jo.getInt("status");
            int type = jo.getInt("type");
            int birth_year = jo.getInt("birth_year");
            int marital_status = jo.getInt("marital_status");
            int gender = jo.getInt("gender");
            int custom = jo.getInt("custom");
            boolean has_password = JSONUtil.getBoolean(jo, "has_password", true);
            boolean facebook_linked = JSONUtil.getBoolean(jo, "facebook_linked", false);
            boolean google_linked = JSONUtil.getBoolean(jo, "google_linked", false);

            beginTransaction();
            currentUser.phone = phone;
            currentUser.email = email;
            currentUser.name = name;
            currentUser.setStatusInt(status);
            currentUser.setTypeInt(type);
            currentUser.signature = signature;
            currentUser.setCustomInt(custom);

            currentUser.setGenderInt(gender);
            currentUser.setMaritalStatusInt(marital_status);
            currentUser.birthYear = birth_year;
            currentUser.has_password = has_password;
            currentUser.facebook_linked = facebook_linked;
            currentUser.google_linked = google_linked;
            commitTransaction();
        } catch (JSONException e) {
            return;
        }
    }

    public void loginFromServerResponse(JSONObject resObj) {
        // The new account starts from an empty database, since logout wipes all stored data and
        // the cached user before login saves it.
        logout();

        String token = JSONUtil.getString(resObj, "token");
        JSONObject jo = JSONUtil.getObject(resObj, "user");

        Integer uid = JSONUtil.getInt(jo, "id");

        String phone = JSONUtil.getString(jo, "phone");
        String email = JSONUtil.getString(jo, "email");
        String name = JSONUtil.getString(jo, "name");

        // As in updateMyInfo, a missing signature key leaves it null.
        String signature = null;
        if (jo.has("signature")) {
            signature = JSONUtil.getString(jo, "signature");
        }

        int status = JSONUtil.getInt(jo, "status");
        int type = JSONUtil.getInt(jo, "type");

        int gender = JSONUtil.getInt(jo, "gender");
        int marital_status = JSONUtil.getInt(jo, "marital_status");
        int custom = JSONUtil.getInt(jo, "custom");

        int birth_year = JSONUtil.getInt(jo, "birth_year");
        boolean has_password = JSONUtil.getBoolean(jo, "has_password", true);
        boolean facebook_linked = JSONUtil.getBoolean(jo, "facebook_linked", false);
        boolean google_linked = JSONUtil.getBoolean(jo, "google_linked", false);
        boolean apple_linked = JSONUtil.getBoolean(jo, "apple_linked", false);
        boolean is_anonymous = JSONUtil.getBoolean(jo, "is_anonymous", false);

        login(uid, name, email, phone, token, status, type, signature, gender, marital_status, custom, birth_year, has_password, facebook_linked, google_linked, apple_linked, is_anonymous);

    }

    public RealmResults<Question> getAllQuestions() {
        return mRealm.where(Question.class).findAll();
    }

    public RealmResults<Category> getAllCategories() {
        return mRealm.where(Category.class).sort("name", Sort.ASCENDING).findAll();
    }

    public RealmResults<User> getAllUsers() {
        return mRealm.where(User.class).findAll();
    }

    /**
     * Passes no search text; onlyMine lands in the flag that keeps only questions posted by the
     * current user.
     */
    public RealmResults<Question> getAllQuestions(QuestionType questionType, QuestionStatus questionStatus, boolean onlyMine, Category cat) {
        return getQuestions(null, questionType, questionStatus, onlyMine, cat);
    }

    /**
     * Filters by list type, question type and category, newest update first with the larger qid
     * first on ties. MY_QUESTIONS and MY_AND_SAVED_QUESTIONS read me.uid, so they need a signed-in
     * user.
     */
    public RealmResults<Question> getQuestions(QuestionListType questionListType, QuestionType questionType, Category cat) {
        RealmQuery<Question> realmQuery = mRealm.where(Question.class);

        User me = getCurrentUser();

        Boolean savedValue = true;

        // A list type matching no branch, including null, adds no list filter; the two FILTERED
        // types get the same archived filter as ARCHIVED_QUESTIONS.
        if (questionListType == QuestionListType.MY_QUESTIONS) {
            realmQuery.equalTo("poster.uid", me.uid);
        } else if (questionListType == QuestionListType.LIVE_QUESTIONS) {
            realmQuery.equalTo("status", QuestionStatus.LIVE.value);
        } else if (questionListType == QuestionListType.ARCHIVED_QUESTIONS || questionListType == QuestionListType.FILTERED_SAVED_QUESTIONS || questionListType == QuestionListType.FILTERED_NON_SAVED_QUESTIONS) {
            realmQuery.equalTo("status", QuestionStatus.ARCHIVED.value);
        } else if (questionListType == QuestionListType.MY_SAVED_QUESTIONS) {
            realmQuery.equalTo("saved", savedValue);
        } else if (questionListType == QuestionListType.MY_AND_SAVED_QUESTIONS) {
            // Grouped so the or stays inside saved-or-mine and does not pair with the type and
            // category conditions added after it.
            realmQuery.beginGroup();
            realmQuery.equalTo("saved", savedValue).or().equalTo("poster.uid", me.uid);
            realmQuery.endGroup();
        }

        // UNKNOWN means no type filter.
        if (questionType != QuestionType.UNKNOWN) {
            realmQuery.equalTo("type", questionType.value);
        }

        if (cat != null) {
            realmQuery.beginGroup();
            // category_ids is comma-separated text. The four tests cover the id in the middle,
            // first, last or alone, and the commas stop cid 7 from matching 17 or 70: "3,7,9" hits
            // contains, "7,9" beginsWith, "3,7" endsWith and "7" equalTo.
            realmQuery.contains("category_ids", "," + cat.cid.toString() + ",");
            realmQuery.or().beginsWith("category_ids", cat.cid.toString() + ",");
            realmQuery.or().endsWith("category_ids", "," + cat.cid.toString());
            realmQuery.or().equalTo("category_ids", cat.cid.toString());
            realmQuery.endGroup();
        }

        return realmQuery.sort(new String[]{"updated_at", "qid"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING}).findAll();
    }

    public RealmResults<Category> getRootCategories() {
        // Root categories are those with no parent_id.
        return mRealm.where(Category.class).isNull("parent_id").findAll();
    }

    /**
     * Builds one query from optional filters; an UNKNOWN type or status adds no filter, and
     * onlySaved keeps only questions posted by the current user, which needs a signed-in user.
     */
    public RealmResults<Question> getQuestions(String searchQuery, QuestionType qType, QuestionStatus qStatus, boolean onlySaved, Category category) {
        RealmQuery<Question> rq = mRealm.where(Question.class);

        if (qType != QuestionType.UNKNOWN) {
            rq.equalTo("questionType", qType.value);
        }
        if (qStatus != QuestionStatus.UNKNOWN) {
            rq.equalTo("questionStatus", qStatus.value);
        }

        User me = getCurrentUser();

        if (onlySaved) {
            rq.equalTo("poster.uid", me.uid);
        }

        if (!Util.isStringEmpty(searchQuery)) {
            // Words are split on single spaces. The groups are joined by and, so each word must
            // match, but it may appear in the title, the detail or the poster's name, ignoring
            // case: "bread blessing" becomes (bread in any of those) and (blessing in any of
            // those).
            String[] searchWords = searchQuery.split(" ");
            if (searchWords.length > 0) {
                if (searchWords.length > 1) {
                    rq.beginGroup();
                }
                for (int i = 0; i < searchWords.length; i++) {
                    String searchWord = searchWords[i];
                    rq.beginGroup();
                    rq.contains("title", searchWord, Case.INSENSITIVE);
                    rq.or().contains("detail", searchWord, Case.INSENSITIVE);
                    rq.or().contains("poster.name", searchWord, Case.INSENSITIVE);
                    rq.endGroup();
                }
                if (searchWords.length > 1) {
                    rq.endGroup();
                }
            }
        }

        if (category != null) {
            // Matches the category or any descendant. The ",id," pattern needs category_ids_commas
            // to have a comma on both sides of every id, so id 4 does not match 14 or 41.
            ArrayList<Integer> catIds = category.selfAndDescendantIds(this);
            if (catIds.size() > 0) {
                rq.beginGroup();
                for (int i = 0; i < catIds.size(); i++) {
                    Integer scid = catIds.get(i);
                    if (i > 0) {
                        rq.or();
                    }
                    rq.contains("category_ids_commas", "," + scid + ",", Case.INSENSITIVE);
                }
                rq.endGroup();
            }
        }

        // Sorting after findAll returns new results ordered newest update first.
        return rq.findAll().sort("updated_at", Sort.DESCENDING);
    }

    /**
     * Lists depth first: the category itself, then each child in name order followed by that
     * child's own subtree. For null no self is added and every root's subtree is listed in name
     * order. Root A with children C and B, where B has child D, gives A, B, D, C.
     */
    public ArrayList<Category> getOrderedSelfAndDescendantCategories(Category category) {
        ArrayList<Category> ret = new ArrayList<>();
        RealmQuery<Category> realmQuery = mRealm.where(Category.class);

        if (category == null) {
            realmQuery.isNull("parent_id");
        } else {
            realmQuery.equalTo("parent_id", category.cid);
            ret.add(category);
        }

        RealmResults<Category> categories = realmQuery.sort("name", Sort.ASCENDING).findAll();

        for (Category child : categories) {
            ret.addAll(getOrderedSelfAndDescendantCategories(child));
        }

        return ret;
    }

    /**
     * Only the first of nested calls opens a Realm transaction, since Realm throws on a begin
     * while one is already open; a caller can open one and run several deletes with
     * shouldBeginCommitTransaction false inside it.
     */
    public void beginTransaction() {
        mRealmTransactionCount++;

        if (mRealmTransactionCount == 1) {
            mRealm.beginTransaction();
        }
    }

    /**
     * Only the call that brings the count back to zero commits, so every begin needs exactly one
     * matching commit or the outer commit never happens.
     */
    public void commitTransaction() {
        mRealmTransactionCount--;

        if (mRealmTransactionCount == 0) {
            mRealm.commitTransaction();
        }
    }

    /**
     * Text that Util.isStringEmpty treats as empty gives null; text not in the yyyy-MM-dd HH:mm:ss
     * pattern makes Joda throw IllegalArgumentException.
     */
    public DateTime getDateTimeInServerFormat(String s) {
        if (!Util.isStringEmpty(s)) {
            return serverDateFormatter.parseDateTime(s);
        }
        return null;
    }

    /**
     * Returns a String or Integer id only when it is positive, else null: "12" gives 12, "0" or -3
     * give null, and any other type, such as a Long, counts as 0 and gives null. Non-numeric text
     * throws NumberFormatException.
     */
    public Integer getValidObjectId(Object object) {
        Integer ret = 0;
        if (object instanceof String) {
            ret = Integer.parseInt((String) object);
        } else if (object instanceof Integer) {
            ret = (Integer) object;
        }
        if (ret > 0) {
            return ret;
        }
        return null;
    }

    public enum TRANSFORMAT {
        ORIGINAL, UPPERCASE, LOWERCASE
    }

    public String transS(String strId) {
        return transS(strId, TRANSFORMAT.ORIGINAL);
    }

    /**
     * Looks up a string resource by name in this package and falls back to the name itself, so
     * "no_such_key" comes back unchanged; the case change applies either way.
     */
    public String transS(String strId, TRANSFORMAT tf) {
        int id = application.getResources().getIdentifier(strId, "string", mPackageName);
        String str = strId;
        if (id != 0) {
            str = application.getString(id);
        }

        if (tf == TRANSFORMAT.UPPERCASE) {
            str = str.toUpperCase();
        } else if (tf == TRANSFORMAT.LOWERCASE) {
            str = str.toLowerCase();
        }

        return str;
    }

    public String transI(int id) {
        return transI(id, TRANSFORMAT.ORIGINAL);
    }

    public String transI(int id, TRANSFORMAT tf) {
        // Unlike transS, nothing falls back here: an unknown id makes Android throw
        // Resources.NotFoundException.
        String str = application.getString(id);

        if (tf == TRANSFORMAT.UPPERCASE) {
            str = str.toUpperCase();
        } else if (tf == TRANSFORMAT.LOWERCASE) {
            str = str.toLowerCase();
        }

        return str;
    }

    public Question getQuestionById(Integer qid) {
        // Null when no question has this qid.
        return mRealm.where(Question.class).equalTo("qid", qid).findFirst();
    }
}
