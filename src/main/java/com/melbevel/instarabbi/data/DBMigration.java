/*
 * Upgrades an older Realm file one schema step at a time, each step adding fields to Question,
 * Answer or User. Every step except the last raises oldVersion, so a file at version 0 falls
 * through all five blocks and one at 3 runs only the last two, ending at the schema version 5 that
 * DB configures.
 */
package com.melbevel.instarabbi.data;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class DBMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();

        if (oldVersion == 0) {
            RealmObjectSchema questionSchema = schema.get("Question");
            // Boxed classes such as Boolean and Integer make the new fields nullable, so rows that
            // existed before a step hold null until written.
            questionSchema.addField("public_id", String.class);
            questionSchema.addField("is_notification", Boolean.class);
            oldVersion++;
        }
        if (oldVersion == 1) {
            RealmObjectSchema questionSchema = schema.get("Question");
            questionSchema.addField("is_rtf", Boolean.class);
            RealmObjectSchema answerSchema = schema.get("Answer");
            answerSchema.addField("is_rtf", Boolean.class);

            RealmObjectSchema userSchema = schema.get("User");
            userSchema.addField("facebook_linked", Boolean.class);
            userSchema.addField("google_linked", Boolean.class);
            userSchema.addField("has_password", Boolean.class);
            oldVersion++;
        }
        if (oldVersion == 2) {
            RealmObjectSchema userSchema = schema.get("User");
            userSchema.addField("apple_linked", Boolean.class);
            userSchema.addField("is_anonymous", Boolean.class);
            oldVersion++;
        }
        if (oldVersion == 3) {
            RealmObjectSchema questionSchema = schema.get("Question");
            // Unlike the other added Booleans, closed is set to false on every existing question
            // instead of being left null.
            questionSchema.addField("closed", Boolean.class).transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.setBoolean("closed", false);
                }
            });
            oldVersion++;
        }
        if (oldVersion == 4) {
            RealmObjectSchema questionSchema = schema.get("Question");
            // This is the last step, so oldVersion is not raised.
            questionSchema.addField("quoted_qid", Integer.class);
        }
    }
}
