/*
 * Lets the user pick one question filter in each of three tabs (custom, category, saved period)
 * and, on Done, returns the choices to the caller as intent extras. Each tab has its own row list,
 * built in initRows, and mSelectedButtonIndex picks which list mCurrentRows points to and the
 * adapter shows. Category rows are a flattened tree read from Realm: a parent row's mSelected
 * means it is expanded, and its descendants follow it directly in the list. A one-time web
 * download stores the server's categories, deletes local ones the server no longer returns, and
 * rebuilds the category rows. Selections come from the launching intent or the saved bundle and
 * are written back under the same keys.
 */
package com.melbevel.instarabbi.main.question_list.filter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.model.Category;
import com.melbevel.instarabbi.data.types.QuestionType;
import com.melbevel.instarabbi.data.types.SavedPeriodType;

import io.realm.RealmResults;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterQuestionActivity extends BaseActivity
        implements FilterQuestionCellAdapter.AdapterListener {

    // parameters
    private QuestionType mSelectedCustom = QuestionType.UNKNOWN;
    /**
     * Null means no category filter; the first category row stands for that choice.
     */
    private Category mSelectedCategory;
    private SavedPeriodType mSelectedSavedPeriodType = SavedPeriodType.NONE;

    // internal variable
    private short mSelectedButtonIndex = 0;
    /**
     * Points at one of the three lists below rather than copying it, so edits to mCategoryRows
     * show here while the category tab is active.
     */
    private ArrayList<FilterQuestionCellInfo> mCurrentRows; // selected one from all rows below
    private ArrayList<FilterQuestionCellInfo> mCustomRows;
    private ArrayList<FilterQuestionCellInfo> mCategoryRows;
    private ArrayList<FilterQuestionCellInfo> mSavedTypeRows;
    /**
     * These are the cids of parent categories shown expanded; a parent row's
     * mSelected mirrors membership here.
     */
    private ArrayList<Integer> mExpandedParentCategoryIds; // ids of expanded parent categories
    /**
     * Not kept in the saved bundle, so a recreated activity downloads again; while false the
     * category list ends in a spinner row.
     */
    private boolean mHasDownloadedCategory = false;
    private FilterQuestionCellAdapter mAdapter;

    // outlets
    private Button oCustomButton;
    private Button oCategoryButton;
    private Button oSavedButton;
    private RecyclerView oRecyclerView;

    // lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_question);

        // Runs before the restore branches so mExpandedParentCategoryIds is never null, even when
        // no category id is passed in.
        this.setSelectedCategory(null);

        // A fresh launch reads the caller's extras; a recreation reads the bundle written by
        // onSaveInstanceState, which also restores the active tab.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            int customInt = intent.getIntExtra("selectedCustom", QuestionType.UNKNOWN.value);
            mSelectedCustom = QuestionType.fromInt(customInt);

            int paramCategoryId = intent.getIntExtra("selectedCategoryId", -1);
            // -1 marks no category; any other id is looked up in Realm, and selecting it also
            // records its ancestors as expanded.
            if (paramCategoryId != -1) {
                Category category = Category.findById(mDb, paramCategoryId);
                this.setSelectedCategory(category);
            }

            int savedPeriodTypeInt = intent.getIntExtra("selectedSavedPeriodType",
                    SavedPeriodType.NONE.value);
            mSelectedSavedPeriodType = SavedPeriodType.fromInt(savedPeriodTypeInt);
        } else {
            int customInt = savedInstanceState.getInt("selectedCustom");
            mSelectedCustom = QuestionType.fromInt(customInt);

            // The key is only written when a category was chosen, so its absence keeps the null
            // selection set above.
            if (savedInstanceState.containsKey("selectedCategoryId")) {
                int paramCategoryId = savedInstanceState.getInt("selectedCategoryId");
                if (paramCategoryId != -1) {
                    Category category = Category.findById(mDb, paramCategoryId);
                    this.setSelectedCategory(category);
                }
            }

            int savedPeriodTypeInt = savedInstanceState.getInt("selectedSavedPeriodType");
            mSelectedSavedPeriodType = SavedPeriodType.fromInt(savedPeriodTypeInt);
            mSelectedButtonIndex = savedInstanceState.getShort("selectedButtonIndex");
        }

        // Rows are built only after the selection fields are restored, because each row's
        // mSelected is derived from them; outlets come before updateButtons, which needs the
        // buttons, and the adapter comes last because it takes mCurrentRows.
        this.initRows();
        this.updateSelectedRows();
        this.downloadCategory();

        this.initOutlets();
        this.updateButtons();
        this.initAdapter();
    }

    void updateSelectedRows() {
        // Index 2 is the saved tab, 1 the category tab, and any other value falls back to the
        // custom tab, the same mapping updateButtons uses.
        if (mSelectedButtonIndex == 2) {
            mCurrentRows = mSavedTypeRows;
        } else if (mSelectedButtonIndex == 1) {
            mCurrentRows = mCategoryRows;
        } else {
            mCurrentRows = mCustomRows;
        }
    }

    void downloadCategory() {
        // Runs at most once per activity instance.
        if (mHasDownloadedCategory) return;

        mWebAPI.getAllCategories(this, false, (success, response, code) -> {
            // When the app is not visible the response is dropped and the flag stays unset.
            if (!MyApplication.isActivityVisible()) return;

            // The flag is set before success is checked, so a failed download is not retried in
            // this instance and the category list keeps its spinner row.
            mHasDownloadedCategory = true;
            if (success) {
                // process result
                JSONArray categoryArr = JSONUtil.getArray(response, "categories");
                processResult(categoryArr);

                // linearize categories
                linearizeCategories();
                // Rebuilding makes a new mCategoryRows without the spinner row, so the adapter is
                // repointed only if the category tab is showing; otherwise updateSelectedRows
                // picks up the new list on the next tab switch.
                if (mSelectedButtonIndex == 1) {
                    mCurrentRows = mCategoryRows;
                    mAdapter.mRowsData = mCurrentRows;
                    mAdapter.notifyDataSetChanged();
                }

            } else {
                Util.log("Failed download category " + String.valueOf(response));
            }
        });
    }

    /**
     * Stores every server category in Realm, then deletes each local category whose cid did not
     * appear, using localCategories as the set of ids not yet seen. Example: local cids 1, 2, 3
     * and a response with 1 and 3 leave only 2 to delete. A null array entry stops the loop, so
     * local categories listed after it count as missing and are deleted.
     */
    void processResult(JSONArray ar) {
        if (ar == null) return;

        // get all local cids
        final RealmResults<Category> results = mDb.mRealm.where(Category.class).findAll();
        // A plain list copy, so removing matched entries leaves the Realm results untouched.
        final ArrayList<Category> localCategories = new ArrayList<>(results);

        for (int i=0; i<ar.length(); i++) {
            JSONObject json = JSONUtil.getObject(ar, i);
            if (json == null) break;

            // Element 0 of the returned array is the Category.
            Object[] objects = Category.createFromJSON(mDb, json, true);
            Category category = (Category) objects[0];

            // delete id from local cids if found
            Category found = null;
            for (Category localCategory : localCategories) {
                if (localCategory.cid.intValue() == category.cid.intValue()) {
                    found = localCategory;
                    break;
                }
            }
            if (found != null) {
                localCategories.remove(found);
            }
        }
        if (localCategories.size() > 0) {
            mDb.beginTransaction();
            for (Category category : localCategories) {
                // remove from selected category
                if (mSelectedCategory != null &&
                        mSelectedCategory.cid.intValue() == category.cid.intValue()) {
                    // Clearing the selection also resets mExpandedParentCategoryIds to an empty
                    // list, closing every expanded parent, not only this one.
                    this.setSelectedCategory(null);
                }

                // remove id from expanded parent ids
                this.removeCategoryId(category.cid, mExpandedParentCategoryIds);

                // delete object
                if (category.isValid()) {
                    // Only objects that are still valid are deleted.
                    category.deleteFromRealm();
                }
            }
            mDb.commitTransaction();
        }

        // Called for every non-null response, even when nothing was deleted.
        Category.reorganizeParentChildrenLevelsOfCategories(mDb, null);
    }

    /**
     * Removes the first element equal to categoryId; a null list or an absent id does nothing.
     * Integer.valueOf makes this remove(Object) instead of remove(int index), and breaking right
     * after removal ends the for-each before the changed list would throw
     * ConcurrentModificationException.
     */
    void removeCategoryId(Integer categoryId, ArrayList<Integer> categoryIds) {
        if (categoryIds == null) return;

        for (int cid : categoryIds) {
            if (cid == categoryId.intValue()) {
                categoryIds.remove(Integer.valueOf(cid));
                break;
            }
        }
    }

    /**
     * linearizeCategories reads mSelectedCategory and mExpandedParentCategoryIds, so the selection
     * must already be set.
     */
    void initRows() {
        // init row classes
        this.linearizeCustoms();
        this.linearizeCategories();
        this.linearizeSavedTypes();
    }

    /**
     * Toggles a parent category row: an expanded one is collapsed by removing every deeper row
     * below it, and a collapsed one is expanded by inserting only its direct children right after
     * it, sorted by name. The caller passes an index into mCurrentRows, which is mCategoryRows
     * whenever category rows are shown.
     */
    void parentCategoryClickedAtPosition(int position) {
        if (position >= mCategoryRows.size()) return;

        FilterQuestionCellInfo rowCell = mCategoryRows.get(position);
        if (rowCell.mCellType == FilterQuestionCellInfo.CellType.Spinner) return;
        if (!rowCell.mCategoryHasChildren) return;

        if (rowCell.mSelected) {
            // collapse it
            this.removeCategoryId(rowCell.mCategory.cid, mExpandedParentCategoryIds);

            // remove all descendant rows
            int level = rowCell.mCategory.level == null ? 0 :
                    rowCell.mCategory.level;
            // Iterates a copy because rows are removed from mCategoryRows inside the loop.
            // Example: a level-0 parent at index 2 followed by rows of level 1, 2 and 0 loses
            // indexes 3 and 4, and the walk stops at the level-0 row.
            final ArrayList<FilterQuestionCellInfo> categoryRows = new ArrayList<>(mCategoryRows);
            for (int j = position+1; j<categoryRows.size(); j++) {
                FilterQuestionCellInfo row = categoryRows.get(j);
                // The trailing spinner row has no category, so it ends the walk.
                if (row.mCellType == FilterQuestionCellInfo.CellType.Spinner) break;
                Category category = row.mCategory;
                if (category.level <= level) break;

                mCategoryRows.remove(row);

                // if has children, remove its id from expanded parent ids
                if (row.mCategoryHasChildren) {
                    // Nested parents are forgotten as well, so expanding this row again shows its
                    // children collapsed.
                    this.removeCategoryId(category.cid, mExpandedParentCategoryIds);
                }
            }

            rowCell.mSelected = false;

        } else {
            // add category in list
            mExpandedParentCategoryIds.add(rowCell.mCategory.cid);

            // get children of this category
            RealmResults<Category> children = mDb.mRealm
                    .where(Category.class)
                    .equalTo("parent_id", rowCell.mCategory.cid)
                    .sort("name")
                    .findAll();

            int j = position + 1;
            for (Category category : children) {
                FilterQuestionCellInfo row = new FilterQuestionCellInfo();
                row.mFilterType = FilterQuestionCellInfo.FilterType.Category;
                row.mCellType = FilterQuestionCellInfo.CellType.Combo;
                row.mCategory = category;

                boolean selected = false;
                // check if it has child
                boolean hasChild = mDb.mRealm
                        .where(Category.class).equalTo("parent_id", category.cid)
                        .count() != 0;
                // Nested parents start collapsed even if their id is still in
                // mExpandedParentCategoryIds; a leaf starts selected only if it is the chosen
                // category.
                if (!hasChild) {
                    if (mSelectedCategory != null &&
                            mSelectedCategory.cid.intValue() == category.cid.intValue()) {
                        selected = true;
                    }
                } else {
                    row.mCategoryHasChildren = true;
                }
                row.mSelected = selected;

                // insert row
                mCategoryRows.add(j,row);
                j++;
            }

            rowCell.mSelected = true;
        }

        // update ui
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the chosen category and rebuilds mExpandedParentCategoryIds from scratch as its chain
     * of ancestors, nearest first, so the next category rebuild opens the path down to it.
     * Example: for C under B under A the list becomes [B.cid, A.cid]; for null or a root category
     * it stays empty. The row lists are not rebuilt here.
     */
    void setSelectedCategory(Category cat) {
        mSelectedCategory = cat;

        // reinitialize category expanded ids
        mExpandedParentCategoryIds = new ArrayList<>();

        if (mSelectedCategory == null) return;

        Category category = mSelectedCategory;
        while (true) {
            Category parent = category.getParent(mDb);
            if (parent == null) break;

            // add parent to id
            mExpandedParentCategoryIds.add(parent.cid);

            // goto parent
            category = parent;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same keys as the launch extras and the Done result; the category id is written
        // only when one is chosen, matching the containsKey check in onCreate.
        outState.putInt("selectedCustom", mSelectedCustom.value);
        outState.putInt("selectedSavedPeriodType", mSelectedSavedPeriodType.value);
        if (mSelectedCategory != null) {
            outState.putInt("selectedCategoryId", mSelectedCategory.cid);
        }
        outState.putShort("selectedButtonIndex", mSelectedButtonIndex);
        super.onSaveInstanceState(outState);
    }

    void initOutlets() {
        this.oCustomButton = mFindViewById(R.id.custom_button);
        this.oCategoryButton = mFindViewById(R.id.category_button);
        this.oSavedButton = mFindViewById(R.id.saved_button);
        this.oRecyclerView = mFindViewById(R.id.recyclerView);
        this.oRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Needs oRecyclerView from initOutlets and mCurrentRows from updateSelectedRows; the activity
     * is passed both as click listener and as Activity.
     */
    void initAdapter() {
        int selectedTextColor = ContextCompat.getColor(this, R.color.colorPrimary);
        int defaultTextColor = mThemeUtil.baseTextColor(true);
        mAdapter = new FilterQuestionCellAdapter(mDb, mThemeUtil, this, this, selectedTextColor, defaultTextColor);
        mAdapter.mRowsData = mCurrentRows;
        oRecyclerView.setAdapter(mAdapter);
    }

    // call backs

    // cell listener adapter
    @Override
    public void filterQuestionAdapter_didSelectCell(int position) {
        // Rejects positions outside the current list, such as a negative index.
        if (position < 0 || mCurrentRows == null || position >= mCurrentRows.size()) return;

        FilterQuestionCellInfo rowCell = mCurrentRows.get(position);
        // Spinner rows cannot be selected.
        if (rowCell.mCellType == FilterQuestionCellInfo.CellType.Spinner) return;

        FilterQuestionCellInfo.FilterType rowCellFilterType = rowCell.mFilterType;

        // category parent
        if (rowCellFilterType == FilterQuestionCellInfo.FilterType.Category &&
                rowCell.mCategoryHasChildren) {
            // Parent category rows toggle expansion instead of becoming the selection.
            this.parentCategoryClickedAtPosition(position);
            return;
        }

        // already selected
        if (rowCell.mSelected) return;

        // deselect previously selected cell
        for (FilterQuestionCellInfo row : mCurrentRows) {
            // At most one leaf row per tab is selected, so the first selected non-parent row is
            // the previous choice and the loop stops there; parent rows are skipped because their
            // mSelected means expanded.
            if (row.mCellType == FilterQuestionCellInfo.CellType.Spinner) continue;

            if (!row.mCategoryHasChildren &&
                    row.mSelected) {
                row.mSelected = false;
                break;
            }
        }

        // update selected type data
        if (rowCell.mFilterType == FilterQuestionCellInfo.FilterType.Custom) {
            // Each tab updates only its own field, so choices made in the other tabs are kept.
            mSelectedCustom = rowCell.mCustom;
        } else if (rowCell.mFilterType == FilterQuestionCellInfo.FilterType.Saved) {
            mSelectedSavedPeriodType = rowCell.mSavedPeriodType;
        } else {
            // The first category row has a null category, so choosing it clears the category
            // filter; setSelectedCategory also resets the expanded ids to the new category's
            // ancestors, while the visible rows keep their current expansion.
            this.setSelectedCategory(rowCell.mCategory);
        }
        rowCell.mSelected = true;

        // update ui
        mAdapter.notifyDataSetChanged();
    }

    // custom tabs
    void updateButtons() {
        // Exactly one button ends up selected; any index other than 1 or 2 selects the custom
        // button.
        boolean isCustom = false;
        boolean isCategory = false;
        boolean isSaved = false;

        if (mSelectedButtonIndex == 1) {
            isCategory = true;

        } else if (mSelectedButtonIndex == 2) {
            isSaved = true;

        } else {
            isCustom = true;
        }

        oCustomButton.setSelected(isCustom);
        oCategoryButton.setSelected(isCategory);
        oSavedButton.setSelected(isSaved);
    }

    /**
     * Each tab handler ignores a click on the active tab; otherwise it records the new index and
     * selectedButtonChanged refreshes buttons and rows.
     */
    public void customButtonClicked(View v) {
        // already
        if (mSelectedButtonIndex == 0) return;
        mSelectedButtonIndex = 0;

        // changed
        this.selectedButtonChanged();
    }

    public void categoryButtonClicked(View v) {
        // already
        if (mSelectedButtonIndex == 1) return;
        mSelectedButtonIndex = 1;

        // changed
        this.selectedButtonChanged();
    }

    public void savedButtonClicked(View v) {
        // already
        if (mSelectedButtonIndex == 2) return;
        mSelectedButtonIndex = 2;

        // changed
        this.selectedButtonChanged();
    }

    /**
     * Repoints the adapter to the new tab's list; no list is rebuilt here, so each tab keeps its
     * rows and selections across switches.
     */
    void selectedButtonChanged() {
        this.updateButtons();

        this.updateSelectedRows();

        mAdapter.mRowsData = mCurrentRows;
        mAdapter.notifyDataSetChanged();
    }

    // custom list
    void linearizeCustoms() {
        // Three rows in fixed order, each selected when its value equals mSelectedCustom's, so
        // with the default UNKNOWN the first row is selected.
        mCustomRows = new ArrayList<>();

        QuestionType[] customs = new QuestionType[] {
                QuestionType.UNKNOWN, QuestionType.ASHKENAZI, QuestionType.SEPHARDIC
        };

        for (QuestionType custom : customs) {
            FilterQuestionCellInfo row = new FilterQuestionCellInfo();
            row.mFilterType = FilterQuestionCellInfo.FilterType.Custom;
            row.mCustom = custom;
            row.mCellType = FilterQuestionCellInfo.CellType.Combo;
            row.mSelected = mSelectedCustom.value == custom.value;
            mCustomRows.add(row);
        }
    }

    void linearizeSavedTypes() {
        // Five rows with NONE first; selection is matched by value as for the custom rows.
        mSavedTypeRows = new ArrayList<>();

        SavedPeriodType[] types = new SavedPeriodType[] {
                SavedPeriodType.NONE, SavedPeriodType.THIS_WEEK, SavedPeriodType.LAST_30_DAYS,
                SavedPeriodType.THIS_YEAR, SavedPeriodType.ALL_TIME
        };

        for (SavedPeriodType type : types) {
            FilterQuestionCellInfo row = new FilterQuestionCellInfo();
            row.mFilterType = FilterQuestionCellInfo.FilterType.Saved;
            row.mSavedPeriodType = type;
            row.mCellType = FilterQuestionCellInfo.CellType.Combo;
            row.mSelected = mSelectedSavedPeriodType.value == type.value;
            mSavedTypeRows.add(row);
        }
    }

    // category
    void linearizeCategories() {
        // Rebuilds the whole category list from the root categories, those with a null parent_id.
        mCategoryRows = this.createCategoryCellInfoForChildren(null);

        // add
        FilterQuestionCellInfo row = new FilterQuestionCellInfo();
        row.mFilterType = FilterQuestionCellInfo.FilterType.Category;
        row.mCellType = FilterQuestionCellInfo.CellType.Combo;
        row.mCategory = null;
        row.mSelected = mSelectedCategory == null;
        mCategoryRows.add(0, row);

        // has not downloaded yet
        if (!mHasDownloadedCategory) {
            row = new FilterQuestionCellInfo();
            row.mFilterType = FilterQuestionCellInfo.FilterType.Category;
            row.mCellType = FilterQuestionCellInfo.CellType.Spinner;
            mCategoryRows.add(row);
        }
    }

    /**
     * Returns the flattened subtree below category, or below the roots when it is null,
     * depth-first and sorted by name; a parent row is followed by its descendants only if its cid
     * is in mExpandedParentCategoryIds. Example: roots A (children A1, A2) and B, with A expanded,
     * give rows A, A1, A2, B.
     */
    ArrayList<FilterQuestionCellInfo> createCategoryCellInfoForChildren(Category category) {
        ArrayList<FilterQuestionCellInfo> rows = new ArrayList<>();

        RealmResults<Category> children;
        if (category == null) {
            children = mDb.mRealm
                    .where(Category.class).isNull("parent_id").sort("name").findAll();
        } else {
            children = mDb.mRealm
                    .where(Category.class)
                    .equalTo("parent_id", category.cid)
                    .sort("name")
                    .findAll();
        }

        if (children != null && children.size() > 0) {
            for (Category child : children) {
                FilterQuestionCellInfo rowInfo = new FilterQuestionCellInfo();
                rowInfo.mFilterType = FilterQuestionCellInfo.FilterType.Category;
                rowInfo.mCellType = FilterQuestionCellInfo.CellType.Combo;
                rowInfo.mCategory = child;

                // check it has child
                RealmResults<Category> grandChildren = mDb.mRealm
                        .where(Category.class).equalTo("parent_id", child.cid)
                        .sort("name").findAll();
                // Any child makes this a parent row, whose mSelected holds its expanded state.
                if (grandChildren != null && grandChildren.size() != 0) {
                    rowInfo.mSelected = this.categoryFound(child, mExpandedParentCategoryIds);
                    rowInfo.mCategoryHasChildren = true;
                    rows.add(rowInfo);

                    if (rowInfo.mSelected) {
                        ArrayList<FilterQuestionCellInfo> childRows = this.createCategoryCellInfoForChildren(child);
                        if (childRows != null && childRows.size() > 0) {
                            rows.addAll(childRows);
                        }
                    }
                } else {
                    boolean selected = false;
                    if (mSelectedCategory != null &&
                            mSelectedCategory.cid.intValue() == child.cid.intValue()) {
                        selected = true;
                    }
                    rowInfo.mSelected = selected;
                    rows.add(rowInfo);
                }
            }
        }

        return rows;
    }

    /**
     * Linear search of ids; child.cid is unboxed against each int, so values are compared rather
     * than Integer identities. A null list means nothing is expanded.
     */
    boolean categoryFound(Category child, ArrayList<Integer> ids) {
        if (ids == null) {
            return false;
        }

        for (int id : ids) {
            if (child.cid == id) {
                return true;
            }
        }

        return false;
    }

    // buttons
    public void cancelButtonClicked(View v) {
        // Cancel sends no data back.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Returns the three choices under the keys the activity reads at launch; selectedCategoryId is
     * omitted when no category is chosen, which the launch code reads as -1.
     */
    public void doneButtonClicked(View v) {
        Intent data = new Intent();
        data.putExtra("selectedCustom", mSelectedCustom.value);
        data.putExtra("selectedSavedPeriodType", mSelectedSavedPeriodType.value);
        if (mSelectedCategory != null) {
            data.putExtra("selectedCategoryId", mSelectedCategory.cid);
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
