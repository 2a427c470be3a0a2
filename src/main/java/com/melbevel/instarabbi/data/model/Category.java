/*
 * Persists a category tree in Realm, where each category names its parent through parent_id and
 * carries a depth level. createFromJSON upserts one category from server JSON by its id;
 * reorganizeParentChildrenLevelsOfCategories then clears parent ids that point nowhere and
 * recomputes levels from the roots down. The tree walks find children by querying Realm for rows
 * whose parent_id equals a cid. The updated time is stored as a Date and exposed as a lazily built
 * Joda DateTime.
 */
package com.melbevel.instarabbi.data.model;

import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.data.DB;

import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class Category extends RealmObject {
    @PrimaryKey public Integer cid;
    public String name;
    public Integer parent_id;
    public Integer level;
    public Integer total_archived_questions;

    private Date updated_at;
    /**
     * Ignored by Realm; rebuilt from updated_at on the first getUpdatedAt after a load.
     */
    @Ignore private DateTime updated_at_dt;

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

    /**
     * Returns {category, created}, where created is a Boolean that is true only when no row with
     * this id existed. With startTransaction false the caller must already hold a Realm write
     * transaction, since createObject and the field writes need one.
     */
    public static Object[] createFromJSON(DB db, JSONObject json, boolean startTransaction) {

        Integer cid = JSONUtil.getInt(json, "id");
        String name = JSONUtil.getString(json, "name");
        Integer parent_id = null;

        // isNull is true for a missing key as well as a JSON null, so either one makes this a root
        // category.
        if (!json.isNull("parent_id")) {
            parent_id = JSONUtil.getInt(json, "parent_id");
        }

        DateTime updatedAt = db.getDateTimeInServerFormat( JSONUtil.getString(json, "updated_at") );

        Category category = db.mRealm.where(Category.class).equalTo("cid", cid).findFirst();

        if (startTransaction) db.beginTransaction();

        Boolean created = false;

        if (category == null) {
            category = db.mRealm.createObject(Category.class, cid);
            created = true;
        }

        // When the count is absent the stored value is kept rather than cleared.
        if (!json.isNull("totalArchivedQuestions")) {
            category.total_archived_questions = JSONUtil.getInt(json, "totalArchivedQuestions");
        }
        category.name = name;
        category.parent_id = parent_id;
        category.setUpdatedAt(updatedAt);

        if(startTransaction) db.commitTransaction();

        return new Object[]{category, created};
    }

    //Drops parent ids that match no known category, then recomputes levels from the roots
    public static void reorganizeParentChildrenLevelsOfCategories(DB db, ArrayList<Category> categories) {
        // A null list means every stored category is reorganized.
        if (categories == null) {
            RealmResults categoryResults = db.mRealm.where(Category.class).findAll();
            if ( categoryResults.size() > 0) {
                categories = new ArrayList<>(categoryResults);
            } else {
                categories = new ArrayList<>();
            }
        }

        db.beginTransaction();
        // >>>Keeping parent_id only if it matches another category's cid
        for(Category category : categories) {
            // Categories that are already roots, or whose Realm row is no longer valid, are left
            // as they are.
            if (category.parent_id == null || !category.isValid()) {
                continue;
            }
            Integer parentId = null;
            //TODO: change this to query realm later
            for (Category otherCategory : categories) {
                // Example: parent_id 7 with no cid 7 in the list becomes null, so that category is
                // handled as a root and gets level 0 below.
                if (category.parent_id.intValue() == otherCategory.cid.intValue()) {
                    parentId = otherCategory.cid;
                    break;
                }
            }

            category.parent_id = parentId;
        }

        // >>>Assigning levels starting from root categories
        for(Category category : categories) {
            // Only roots start the walk; their descendants are found by Realm queries, not from
            // this list.
            if (category.parent_id != null) { continue; }//this is not root category, skipping it
            category.setSelfCategoryLevelAndDescendants(db, 0);
        }
        db.commitTransaction();
    }


    public Category getParent(DB db) {
        if (parent_id == null) { return null; } //this is root

        return db.mRealm.where(Category.class).equalTo("cid", parent_id).findFirst();
    }

    /**
     * Live results of every stored category whose parent_id equals this cid.
     */
    public RealmResults<Category> children(DB db) {
        RealmQuery query = db.mRealm.where(Category.class);
        query.equalTo("parent_id", cid);
        return query.findAll();
    }

    /**
     * Depth-first: a root at 0 gives its children 1 and grandchildren 2; it writes level, so an
     * open write transaction is needed.
     */
    public void setSelfCategoryLevelAndDescendants(DB db, Integer level) {
        this.level = level;

        RealmResults<Category> children = children(db);
        for (Category aChild : children) {
            aChild.setSelfCategoryLevelAndDescendants(db, level + 1);
        }
    }

    /**
     * Self first, then each child's whole subtree: 1 with children 2 and 3, and 2 with child 4,
     * yields [1, 2, 4, 3] when the children come back in that order.
     */
    public ArrayList<Integer> selfAndDescendantIds(DB db) {
        ArrayList<Integer> selfAndDescIds = new ArrayList<Integer>();

        selfAndDescIds.add(cid);

        RealmResults<Category> children = children(db);
        for(Category aChild : children) {
            selfAndDescIds.addAll(aChild.selfAndDescendantIds(db));
        }

        return selfAndDescIds;

    }

    public static Category findById(DB db, Integer cid) {
        if (cid == null) { return null; }
        RealmQuery<Category> query = db.mRealm.where(Category.class);
        query.equalTo("cid", cid);
        return query.findFirst();
    }
}
