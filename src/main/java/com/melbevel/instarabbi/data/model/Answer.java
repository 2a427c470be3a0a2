/*
 * Keeps a Realm-persisted answer to a question and builds it from server JSON. Timestamps are
 * stored as java.util.Date columns and exposed as Joda DateTime through getters that convert
 * lazily and setters that write both forms. createFromJSON upserts one answer by its id inside its
 * own transaction, and processAnswersJSON feeds each element of a JSON array through it under one
 * question id. getImgNamesArray turns the stored comma-separated image list into a list of names.
 */
package com.melbevel.instarabbi.data.model;

import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.data.DB;

import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class Answer extends RealmObject {

    @PrimaryKey public Integer aid;
    public Integer question_id;
    public String detail;
    public String img_names;
    public Boolean is_rtf;

    public User poster;
    private Date created_at; //is saved in db as Date. So we need to convert as DateTime (as use curent time zone)
    /**
     * Ignored by Realm, so after a load it starts null and is rebuilt from created_at on the first
     * getCreatedAt call.
     */
    @Ignore private DateTime created_at_dt;
    private Date updated_at;
    @Ignore private DateTime updated_at_dt;

    public DateTime getCreatedAt() {
        if (created_at_dt == null && created_at != null) {
            created_at_dt = new DateTime(created_at);
        }
        return created_at_dt;
    }

    public void setCreatedAt(DateTime created_at_dt) {
        this.created_at_dt = created_at_dt;
        // Writes the cache and the stored Date together so they stay in step; passing null clears
        // both.
        if (created_at_dt == null) { this.created_at = null; } else { this.created_at = created_at_dt.toDate(); }
    }

    public DateTime getUpdatedAt() {
        if (updated_at_dt == null && updated_at != null) {
            updated_at_dt = new DateTime(updated_at);
        }
        return updated_at_dt;
    }

    public void setUpdatedAt(DateTime updated_at_dt) {
        this.updated_at_dt = updated_at_dt;
        if (updated_at_dt == null) { this.updated_at = null; } else { this.updated_at = updated_at_dt.toDate(); }

    }

    public static Answer findById(DB db, Integer aid) {
        RealmQuery<Answer> query = db.mRealm.where(Answer.class);
        query.equalTo("aid", aid);
        return query.findFirst();
    }

    /**
     * Reads every field first, then reuses the stored answer with this aid or creates one keyed by
     * it, so a repeated sync overwrites rather than duplicates; opens and commits its own
     * transaction.
     */
    public static Answer createFromJSON(DB db, Integer qid, JSONObject ans_json) {
        db.beginTransaction();

        Integer aid = JSONUtil.getInt(ans_json, "id");
        String detail = JSONUtil.getString(ans_json, "detail");
        JSONObject poster_json = JSONUtil.getObject(ans_json, "poster");
        DateTime created_at = db.getDateTimeInServerFormat(
                JSONUtil.getString(ans_json, "created_at") );
        DateTime updated_at = db.getDateTimeInServerFormat(
                JSONUtil.getString(ans_json, "updated_at") );
        String img_names = JSONUtil.getString(ans_json, "img_names");

        Answer theAnswer = findById(db, aid);
        if (theAnswer == null) {
            theAnswer = db.mRealm.createObject(Answer.class, aid);
        }

        theAnswer.question_id = qid;
        // A missing poster leaves any earlier poster on an existing answer untouched.
        if (poster_json != null) {
            theAnswer.poster = User.getOrCreateSimpleUserInfo(db, poster_json, false);
        }

        // true is passed as the default for is_rtf.
        Boolean is_rtf = JSONUtil.getBoolean(ans_json, "is_rtf", true);
        theAnswer.detail = detail;
        theAnswer.is_rtf = is_rtf;
        theAnswer.question_id = qid;
        theAnswer.img_names = img_names;
        theAnswer.setCreatedAt(created_at);
        theAnswer.setUpdatedAt(updated_at);

        db.commitTransaction();

        return theAnswer;
    }

    /**
     * Example: "a.jpg, ,b.png " splits into three parts, the blank one is dropped after trimming,
     * giving [a.jpg, b.png]; a null img_names gives an empty list.
     */
    public List<String> getImgNamesArray() {
        List<String> imageNames = new ArrayList<>();
        if (this.img_names != null) {
            String[] parts = this.img_names.split(",");
            for (String part : parts) {
                String trimmedPart =part.trim();
                if (trimmedPart.length() > 0) {
                    imageNames.add(trimmedPart);
                }
            }
        }
        return imageNames;
    }

    /**
     * Upserts every answer in the array under the same qid; needsTransaction wraps the loop in an
     * outer transaction around the per-answer ones.
     */
    public static void processAnswersJSON(DB db, Integer qid, JSONArray ans_array, boolean needsTransaction) {
        if (needsTransaction) db.beginTransaction();

        JSONObject ans_json;
        // Each element is stored under the passed qid; no question id is read from the element
        // JSON.
        for (int i=0; i < ans_array.length(); i++) {
            ans_json = JSONUtil.getObject(ans_array,i);
            Answer.createFromJSON(db, qid, ans_json);
        }

        if (needsTransaction) db.commitTransaction();

    }
}
