/*
 * Keeps a question as a Realm record and builds it from server JSON. Realm stores each date as a
 * Date, while an @Ignore Joda DateTime copy is built on the first get and written by the matching
 * setter. Status and type are stored as ints and read back through QuestionStatus.fromInt and
 * QuestionType.fromInt. createFromJSON looks up the row by qid and creates or updates it, reads
 * the saved flag from SavedQuestionId, gets poster and locker through User, upserts categories and
 * follows one level of quoted question. The category and image lists are kept as comma-separated
 * strings and split when read.
 */
package com.melbevel.instarabbi.data.model;

import android.text.TextUtils;

import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.data.DB;
import com.melbevel.instarabbi.data.types.QuestionStatus;
import com.melbevel.instarabbi.data.types.QuestionType;

import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class Question extends RealmObject {
    /**
     * createFromJSON queries by qid before calling createObject with it, so an existing row is
     * updated rather than created a second time.
     */
    @PrimaryKey
    public Integer qid;
    /**
     * Written only for a question that is not itself quoted; it holds the qid of the question
     * built from quotedQuestionJSON, or null.
     */
    public Integer quoted_qid;
    public String title;
    public String detail;
    public String reference_number;
    public User poster;
    public User locked_by;
    public String img_names;
    public String category_ids;
    public String public_id;
    /**
     * Left unchanged when the JSON has no total_saved, because createFromJSON treats -1 as absent.
     */
    public Integer total_saved;
    public String answer_draft;

    /**
     * Only these Date fields are persisted; read them through the getters and write them through
     * the setters, or the cached DateTime copies fall out of step.
     */
    private Date updated_at;
    private Date created_at;
    private Date saved_at;

    public Boolean read;
    public Boolean is_private;
    public Boolean is_rtf;
    public Boolean closed;
    public Boolean saved;
    public Boolean is_notification;

    public Boolean previously_answered;
    public Boolean answer_pending;

    /**
     * Raw codes; setStatusInt and setTypeInt store the value of the enum that fromInt returns, not
     * the argument itself.
     */
    private int status;
    private int type;

    /**
     * Not persisted, so a freshly loaded instance starts with null here and rebuilds it from
     * saved_at on the first getSavedAt call.
     */
    @Ignore
    private DateTime saved_at_dt;

    @Ignore
    private DateTime created_at_dt;

    @Ignore
    private DateTime updated_at_dt;

    /**
     * Once the cache is built it is returned unchanged; only setSavedAt replaces it.
     */
    public DateTime getSavedAt() {
        if (saved_at_dt == null && saved_at != null) {
            saved_at_dt = new DateTime(saved_at);
        }
        return saved_at_dt;
    }

    /**
     * A null argument clears both the cache and the stored Date.
     */
    public void setSavedAt(DateTime saved_at_dt) {
        this.saved_at_dt = saved_at_dt;
        if (this.saved_at_dt == null) {
            this.saved_at = null;
        }
        else {
            this.saved_at = this.saved_at_dt.toDate();
        }
    }

    public DateTime getCreatedAt() {
        if (created_at_dt == null && created_at != null) {
            created_at_dt = new DateTime(created_at);
        }
        return created_at_dt;
    }

    public void setCreatedAt(DateTime created_at_dt) {
        this.created_at_dt = created_at_dt;
        if (this.created_at_dt == null) {
            this.created_at = null;
        }
        else {
            this.created_at = this.created_at_dt.toDate();
        }
    }

    public DateTime getUpdatedAt() {
        if (updated_at_dt == null && updated_at != null) {
            updated_at_dt = new DateTime(updated_at);
        }
        return updated_at_dt;
    }

    public void setUpdatedAt(DateTime updated_at_dt) {
        this.updated_at_dt = updated_at_dt;
        if (this.updated_at_dt == null) {
            this.updated_at = null;
        }
        else {
            this.updated_at = this.updated_at_dt.toDate();
        }
    }

    public void setStatus(QuestionStatus status) { this.status = status.value; }
    public void setStatusInt(int status) { this.status = QuestionStatus.fromInt(status).value; }
    public QuestionStatus getStatus() { return QuestionStatus.fromInt(this.status); }
    public void setType(QuestionType type) { this.type = type.value; }
    public void setTypeInt(int type) { this.type = QuestionType.fromInt(type).value; }
    public QuestionType getType() { return QuestionType.fromInt(this.type); }

    /**
     * Returns null for a null qid as well as for a qid with no row.
     */
    public static Question findById(final DB db, Integer qid) {
        if (qid == null) {
            return null;
        }

        return db.mRealm.where(Question.class).equalTo("qid", qid).findFirst();
    }

    /**
     * Keeps the order of the input and silently skips null or unknown ids; a null list gives an
     * empty list, never null.
     */
    public static ArrayList<Question> findByIds(final DB db, ArrayList<Integer> qids) {
        ArrayList<Question> questions = new ArrayList<>();
        if (qids != null) {
            for (int i = 0; i < qids.size(); i++) {
                Question question = findById(db, qids.get(i));
                if (question != null) {
                    questions.add(question);
                }
            }
        }

        return questions;
    }

    // creates if does not exist, or update by qid if already exists
    public static QuestionResultCreate createFromJSON(final DB db, JSONObject jsonOfQuestion, JSONObject quotedQuestionJSON, boolean isQuoted, boolean manageTransaction) {
        // A missing id reads as -1 and the method returns null, so -1 can never be stored as a
        // qid.
        int qid = JSONUtil.getInt(jsonOfQuestion, "id", -1);
        if (qid == -1) {
            return null;
        }

        String title = JSONUtil.getString(jsonOfQuestion, "title");
        String detail = JSONUtil.getString(jsonOfQuestion, "detail");
        JSONObject posterJSON = JSONUtil.getObject(jsonOfQuestion, "poster");
        int typeInt = JSONUtil.getInt(jsonOfQuestion, "type", QuestionType.UNKNOWN.value);
        int statusInt = JSONUtil.getInt(jsonOfQuestion, "status", QuestionStatus.UNKNOWN.value);
        String reference_number = JSONUtil.getString(jsonOfQuestion, "reference_number");
        // These flags default to true when the key is absent.
        boolean is_private = JSONUtil.getBoolean(jsonOfQuestion, "is_private", true);
        String img_names = JSONUtil.getString(jsonOfQuestion, "img_names");
        DateTime updated_at = db.getDateTimeInServerFormat(JSONUtil.getString(jsonOfQuestion, "updated_at"));
        DateTime created_at = db.getDateTimeInServerFormat(JSONUtil.getString(jsonOfQuestion, "created_at"));
        String public_id = JSONUtil.getString(jsonOfQuestion, "public_id");
        boolean is_rtf = JSONUtil.getBoolean(jsonOfQuestion, "is_rtf", true);
        boolean closed = JSONUtil.getBoolean(jsonOfQuestion, "closed", true);
        boolean is_notification = JSONUtil.getBoolean(jsonOfQuestion, "is_notification", true);

        // read is true when the receipt is at or after updated_at; for example a receipt of 10:05
        // against an update at 10:00 gives true. With no receipt, read is false.
        String readReceiptString = JSONUtil.getString(jsonOfQuestion, "read_receipt", null);
        boolean read = false;
        if (readReceiptString != null) {
            DateTime readReceipt = db.serverDateFormatter.parseDateTime(readReceiptString);
            read = readReceipt.isEqual(updated_at) || readReceipt.isAfter(updated_at);
        }

        // The saved flag comes from the local SavedQuestionId cache, not from the JSON.
        boolean saved = SavedQuestionId.savedForQuestionWithId(db, qid);

        // The users are resolved before this method opens its transaction and are handed the same
        // manageTransaction flag.
        User poster = User.getOrCreateSimpleUserInfo(db, posterJSON, manageTransaction);
        User lockedBy = User.getOrCreateSimpleUserInfo(db, JSONUtil.getObject(jsonOfQuestion, "lockedBy"), manageTransaction);

        boolean isNew = false;
        Question question = db.mRealm.where(Question.class).equalTo("qid", qid).findFirst();
        // When manageTransaction is false the caller must already hold an open transaction, since
        // Realm allows createObject and field writes only inside one.
        if (manageTransaction) {
            db.beginTransaction();
        }

        if (question == null) {
            question = db.mRealm.createObject(Question.class, qid);
            isNew = true;
        }
        question.setTypeInt(typeInt);
        question.is_private = is_private;
        question.is_rtf = is_rtf;
        question.closed = closed;
        question.setStatusInt(statusInt);
        question.reference_number = reference_number;
        question.img_names = img_names;
        question.saved = saved;
        question.poster = poster;
        // Uses the camelCase key previouslyAnswered and gives no default, unlike the flags above.
        question.previously_answered = JSONUtil.getBoolean(jsonOfQuestion, "previouslyAnswered");
        question.answer_pending = JSONUtil.getBoolean(jsonOfQuestion, "answer_pending");
        question.public_id = public_id;
        question.locked_by = lockedBy;
        question.is_notification = is_notification;
        question.title = title;
        question.detail = detail;
        question.read = read;
        question.setUpdatedAt(updated_at);
        question.setCreatedAt(created_at);

        int total_saved = JSONUtil.getInt(jsonOfQuestion, "total_saved", -1);
        if (total_saved != -1) {
            question.total_saved = total_saved;
        }

        question.category_ids = JSONUtil.getString(jsonOfQuestion, "category_ids");

        QuestionResultCreate result = new QuestionResultCreate();
        result.question = question;
        result.isNew = isNew;

        // The categories are upserted while this method's writes are still open; category_ids, not
        // this array, is what getCategories later uses to link them.
        JSONArray categoriesArray = JSONUtil.getArray(jsonOfQuestion, "categories");
        if (categoriesArray != null) {
            for (int i = 0; i < categoriesArray.length(); i++) {
                JSONObject jsonOfCategory = JSONUtil.getObject(categoriesArray, i);
                Category.createFromJSON(db, jsonOfCategory, false);
            }
        }

        // The nested call passes isQuoted true and no quoted JSON, so nesting stops at one level
        // and the quoted question's own quoted_qid is left as it was. It also passes false, so its
        // writes join this transaction.
        if (! isQuoted) {
            if (quotedQuestionJSON == null) {
                question.quoted_qid = null;
            }
            else {
                QuestionResultCreate nestedQuestionResult = createFromJSON(db, quotedQuestionJSON, null, true, false);
                if (nestedQuestionResult == null) {
                    question.quoted_qid = null;
                }
                else {
                    question.quoted_qid = nestedQuestionResult.question.qid;
                }
            }
        }

        // Commits only after the nested quoted question has been written, so both land together.
        if (manageTransaction) {
            db.commitTransaction();
        }

        return result;
    }

    public boolean isItNotification() {
        return is_notification != null && is_notification == true;
    }

    /**
     * Splits on commas, trims, and drops blank entries; for example "a.png, ,b.png" gives [a.png,
     * b.png].
     */
    public List<String> getImgNamesArray() {
        List<String> imageNames = new ArrayList<>();

        if (this.img_names != null) {
            for(String filename : this.img_names.split(",")) {
                String trimmedFilename = filename.trim();
                if (trimmedFilename.length() > 0) {
                    imageNames.add(trimmedFilename);
                }
            }
        }

        return imageNames;
    }

    /**
     * Returns null, not an empty result, when there are no ids, so callers must check for null.
     * "3, 7" builds the query cid == 3 OR cid == 7, sorted by name. Each entry must parse as an
     * integer after trimming, or Integer.valueOf throws.
     */
    public RealmResults<Category> getCategories(final DB db) {
        if (this.category_ids == null || this.category_ids.length() == 0) {
            return null;
        }

        RealmQuery<Category> categoryQuery = db.mRealm.where(Category.class);
        String[] category_ids_array = TextUtils.split(this.category_ids, ",");

        for (int j = 0; j < category_ids_array.length; j++) {
            Integer cid = Integer.valueOf(category_ids_array[j].trim());
            if (j > 0) {
                categoryQuery = categoryQuery.or();
            }
            categoryQuery = categoryQuery.equalTo("cid", cid);
        }

        return categoryQuery.sort("name").findAll();
    }

    /**
     * Joins the category names with ", " in name order, and gives "" when getCategories returns
     * null or nothing.
     */
    public String getCategoriesString(final DB db) {
        String categoriesString = "";
        RealmResults<Category> categories = this.getCategories(db);

        if (categories != null && categories.size() > 0) {
            for (int i = 0; i < categories.size(); i++) {
                if (i > 0) {
                    categoriesString += ", ";
                }
                categoriesString += categories.get(i).name;
            }
        }

        return categoriesString;
    }
}
