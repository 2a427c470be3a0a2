/*
 * Realm-stored user record keyed by uid, with fields filled from server JSON and read back by the
 * app. Each enum-valued attribute is kept as a private int; its getter decodes it with that enum's
 * fromInt and its setters store the enum's value. getOrCreateSimpleUserInfo finds or creates a row
 * from a JSON object and sets only its name, optionally inside its own transaction, and findById
 * reads a row back by the same key. hasFilledAdditionalInfo uses the decoded gender, marital
 * status and custom values to decide whether the profile details are complete.
 */
package com.melbevel.instarabbi.data.model;

import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.data.DB;
import com.melbevel.instarabbi.data.types.GenderType;
import com.melbevel.instarabbi.data.types.MaritalStatusType;
import com.melbevel.instarabbi.data.types.QuestionType;
import com.melbevel.instarabbi.data.types.UserStatus;
import com.melbevel.instarabbi.data.types.UserType;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONObject;

public class User extends RealmObject {
    @PrimaryKey
    public Integer uid;
    public String name;

    public String token;

    /**
     * Persisted as a plain int. getStatus decodes it on every read, so a stored number with no
     * matching constant reads back as UNKNOWN.
     */
    private int status; // UserStatus

    public UserStatus getStatus() {
        return UserStatus.fromInt(status);
    }

    /**
     * A null argument throws NullPointerException at the .value read.
     */
    public void setStatus(UserStatus status) {
        this.status = status.value;
    }

    /**
     * Round-trips through fromInt, so an unrecognised number such as 9 is stored as UNKNOWN's 0
     * rather than as 9; the other *Int setters below follow the same pattern.
     */
    public void setStatusInt(int status) {
        this.status = UserStatus.fromInt(status).value;
    }

    private int type; // UserType

    public UserType getType() {
        return UserType.fromInt(type);
    }

    public void setType(UserType type) {
        this.type = type.value;
    }

    public void setTypeInt(int type) {
        this.type = UserType.fromInt(type).value;
    }

    private int gender; // GenderType

    public GenderType getGender() {
        return GenderType.fromInt(gender);
    }

    public void setGender(GenderType gender) {
        this.gender = gender.value;
    }

    public void setGenderInt(int gender) {
        this.gender = GenderType.fromInt(gender).value;
    }

    public String phone;
    public String email;

    public int birthYear;
    public String signature;
    private int marital_status; // MaritalStatusType

    public MaritalStatusType getMaritalStatus() {
        return MaritalStatusType.fromInt(marital_status);
    }

    public void setMaritalStatus(MaritalStatusType maritalStatus) {
        this.marital_status = maritalStatus.value;
    }

    public void setMaritalStatusInt(int maritalStatus) {
        this.marital_status = MaritalStatusType.fromInt(maritalStatus).value;
    }

    private int custom; // QuestionType

    public QuestionType getCustom() {
        return QuestionType.fromInt(custom);
    }

    public void setCustom(QuestionType custom) {
        this.custom = custom.value;
    }

    public void setCustomInt(int custom) {
        this.custom = QuestionType.fromInt(custom).value;
    }

    /**
     * Boxed Booleans may be null when the value was never set; isAnonymous treats null as false.
     */
    public Boolean has_password;
    public Boolean facebook_linked;
    public Boolean google_linked;
    public Boolean apple_linked;
    public Boolean is_anonymous;

    /**
     * When beginTransaction is false, the caller must already hold a Realm write transaction,
     * because createObject and writes to a managed object need one.
     */
    public static User getOrCreateSimpleUserInfo(DB db, JSONObject jUser, boolean beginTransaction) {
        if (jUser == null) return null;
        User user = null;

        // A missing id, or an id that really is -1, yields -1, so no row is touched and null is
        // returned.
        int jUserId = JSONUtil.getInt(jUser, "id", -1);
        if (jUserId != -1) {
            if (beginTransaction)
                db.beginTransaction();
            user = db.mRealm.where(User.class).equalTo("uid", jUserId).findFirst();
            if (user == null) {
                // The uid is passed to createObject because it is the @PrimaryKey, and Realm sets
                // a primary key only at creation.
                user = db.mRealm.createObject(User.class, jUserId);
            }

            // Only name is overwritten; every other field of an existing row keeps its stored
            // value, and a new row keeps its defaults.
            user.name = JSONUtil.getString(jUser, "name");

            if (beginTransaction)
                db.commitTransaction();
        }

        return user;
    }

    public static User findById(DB db, Integer uid) {
        return db.mRealm.where(User.class).equalTo("uid", uid).findFirst();
    }

    /**
     * False if any of the three values decodes to UNKNOWN. For example, gender 1, marital status 2
     * and custom 0 fail on the custom check.
     */
    public boolean hasFilledAdditionalInfo() {
        if (getGender() != GenderType.MALE && getGender() != GenderType.FEMALE) return false;
        if (getMaritalStatus() != MaritalStatusType.SINGLE && getMaritalStatus() != MaritalStatusType.MARRIED) return false;
        if (!QuestionType.isValidType(getCustom())) return false;
        return true;
    }

    /**
     * Null-safe read of the boxed flag: null and false both give false.
     */
    public boolean isAnonymous() {
        if (is_anonymous == null) return false;
        else return is_anonymous;
    }
}
