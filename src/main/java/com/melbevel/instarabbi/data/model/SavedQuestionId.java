/*
 * Caches the server's saved flag for each question in Realm. savedForQuestionWithId reads it when
 * Question.createFromJSON builds a question. updateOrCreate applies a server batch in a single
 * transaction: it upserts each entry, moves the stored highest updated_at in db.miscShared
 * forward, and copies each entry's flag and date onto any matching Question rows already cached.
 * Dates use the same lazy DateTime cache as Question.
 */
package com.melbevel.instarabbi.data.model;

import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.data.DB;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;

import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class SavedQuestionId extends RealmObject {
    /**
     * Not a primary key, so rows are found by query and createObject is called without a key.
     */
    public Integer question_id;
    public Boolean saved;

    private Date updated_at;

    @Ignore
    private DateTime updated_at_dt;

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

    // Returns false if the cached database says so, or no data was found from cache
    public static boolean savedForQuestionWithId(final DB db, int questionId) {
        // The stored Boolean is unboxed on return, so a found row needs a non-null saved.
        SavedQuestionId savedQuestionId = db.mRealm.where(SavedQuestionId.class).equalTo("question_id", questionId).findFirst();
        if (savedQuestionId == null) {
            return false;
        }

        return savedQuestionId.saved;
    }

    // Create or update from server data
    public static void updateOrCreate(final DB db, JSONArray savedQuestionIdsJSON) {
        // A null or empty batch returns before any transaction is opened.
        if (savedQuestionIdsJSON == null) {
            return;
        }
        if (savedQuestionIdsJSON.length() == 0) {
            return;
        }

        db.beginTransaction();

        Integer[] questionIdsArray = new Integer[ savedQuestionIdsJSON.length() ];
        ArrayList<SavedQuestionId> savedQuestionArray = new ArrayList<>();
        // Starts from the stored maximum, so the watermark only moves forward; for example, stored
        // 10:00 and a batch of 09:00 and 11:00 leaves 11:00.
        DateTime maxUpdateDate = db.miscShared.maxUpdateDateSavedQuestionId();

        for (int i = 0; i < savedQuestionIdsJSON.length(); i++) {
            JSONObject jsonObject = JSONUtil.getObject(savedQuestionIdsJSON, i);
            DateTime updatedAt = db.getDateTimeInServerFormat(JSONUtil.getString(jsonObject, "updated_at"));
            int questionId = JSONUtil.getInt(jsonObject, "question_id");
            boolean saved = JSONUtil.getBoolean(jsonObject, "saved");

            SavedQuestionId savedQuestionId = db.mRealm.where(SavedQuestionId.class).equalTo("question_id", questionId).findFirst();
            if (savedQuestionId == null) {
                // A repeated question_id within one batch reuses this row, so the later entry's
                // values win.
                savedQuestionId = db.mRealm.createObject(SavedQuestionId.class);
                savedQuestionId.question_id = questionId;
            }

            savedQuestionId.setUpdatedAt(updatedAt);
            savedQuestionId.saved = saved;

            savedQuestionArray.add(savedQuestionId);

            // A null updatedAt never replaces a non-null maximum.
            if (maxUpdateDate == null || (updatedAt != null && maxUpdateDate.isBefore(updatedAt))) {
                maxUpdateDate = updatedAt;
            }

            questionIdsArray[i] = questionId;
        }

        if (savedQuestionArray.size() > 0) {
            // Set max update date read for saved question id
            db.miscShared.setMaxUpdateDateSavedQuestionIds(maxUpdateDate);

            // Update the cached saved property in Question
            RealmResults<Question> questions = db.mRealm.where(Question.class).in("qid", questionIdsArray).findAll();
            // Each cached question takes the flag and date of its matching batch entry; ids with
            // no local Question row are skipped.
            for (Question question: questions) {
                int qid = question.qid;
                for (int j = 0; j < savedQuestionArray.size(); j++) {
                    SavedQuestionId savedQuestionId = savedQuestionArray.get(j);
                    if (savedQuestionId.question_id.intValue() == qid) {
                        question.saved = savedQuestionId.saved;
                        question.setSavedAt(savedQuestionId.getUpdatedAt());
                        break;
                    }
                }
            }
        }

        // Everything, including the watermark and the Question updates, is committed as one unit.
        db.commitTransaction();
    }
}
