package com.melbevel.instarabbi.main.answer_list.edit_question_category;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.model.Category;
import com.melbevel.instarabbi.data.model.Question;

import io.realm.RealmResults;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets a rabbi choose the categories of a question (the "questionId" extra) from the local
 * category tree, refreshed from the server, and saves them on the server and in the local
 * question. RESULT_OK is returned only after a save.
 */
public class EditQuestionCategoryActivity extends BaseActivity
        implements EditQuestionCategoryCellAdapter.AdapterListener {

    private Question mQuestion;
    private ArrayList<Integer> mSelectedCategoryIds;
    private ArrayList<Category> mCategories;
    private boolean mHasDownloadedCategory = false;
    private EditQuestionCategoryCellAdapter mAdapter;

    private Button oDoneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_question_category);

        int questionId = getIntent().getIntExtra("questionId", -1);
        mQuestion = mDb.getQuestionById(questionId);
        if (mQuestion == null) {
            finish();
            // Returning here keeps the rest of onCreate from touching views and the question.
            return;
        }

        if (savedInstanceState == null) {
            // Starts with the categories the question already has.
            mSelectedCategoryIds = new ArrayList<>();
            RealmResults<Category> categories = mQuestion.getCategories(mDb);
            if (categories != null) {
                for (Category category : categories) {
                    mSelectedCategoryIds.add(category.cid);
                }
            }
        } else {
            // Restores the edited selection, so choices made before a rotation are not reset to
            // the question's own categories.
            mSelectedCategoryIds = savedInstanceState.getIntegerArrayList("selectedCategoryIds");
        }

        initOutlets();
        initAdapter();
        downloadCategory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putIntegerArrayList("selectedCategoryIds", mSelectedCategoryIds);
        super.onSaveInstanceState(outState);
    }

    void initOutlets() {
        ((TextView)mFindViewById(R.id.subjectTV)).setText(R.string.editCategories);
        oDoneButton = mFindViewById(R.id.doneButton);
        RecyclerView recyclerView = mFindViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        int selectedTextColor = ContextCompat.getColor(this, R.color.colorPrimary);
        int defaultTextColor = mThemeUtil.baseTextColor(true);
        mAdapter = new EditQuestionCategoryCellAdapter(this, selectedTextColor, defaultTextColor);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Rows are every local category depth first, children sorted by name, with a spinner row until
     * the download has answered.
     */
    void initAdapter() {
        mCategories = mDb.getOrderedSelfAndDescendantCategories(null);
        // The adapter holds the same list objects, so toggles made here show on the next bind
        // without assigning them again.
        mAdapter.mCategories = mCategories;
        mAdapter.mSelectedCategoryIds = mSelectedCategoryIds;
        mAdapter.mShowsSpinner = !mHasDownloadedCategory;
        mAdapter.notifyDataSetChanged();
        updateDoneButton();
    }

    void downloadCategory() {
        mWebAPI.getAllCategories(this, false, (success, response, code) -> {
            if (!MyApplication.isActivityVisible()) return;

            // Set before the success check, so the spinner row goes away even when the download
            // fails.
            mHasDownloadedCategory = true;
            if (success) {
                processResult(JSONUtil.getArray(response, "categories"));
            } else {
                Util.log("Failed download category " + String.valueOf(response));
            }
            // On failure the local rows stay; only the spinner row goes.
            initAdapter();
        });
    }

    /**
     * Syncs local categories with the server list as FilterQuestionActivity does: each server
     * entry is stored, and every local category absent from the reply is deleted and unselected.
     */
    void processResult(JSONArray categoriesJSON) {
        if (categoriesJSON == null) return;

        // A copy made before any server entry is stored: removing from it leaves Realm untouched,
        // and categories new from the server are never in it, so they are never deleted.
        final ArrayList<Category> localCategories = new ArrayList<>(mDb.mRealm.where(Category.class).findAll());

        for (int i = 0; i < categoriesJSON.length(); i++) {
            JSONObject json = JSONUtil.getObject(categoriesJSON, i);
            // Entries after a non-object are not read, so the local categories matching them count
            // as absent and are deleted below.
            if (json == null) break;

            Category category = (Category) Category.createFromJSON(mDb, json, true)[0];

            Category found = null;
            for (Category localCategory : localCategories) {
                // cid is an Integer, so the values are compared, not the object references.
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
                // cid is an Integer, so this removes by value, not by index.
                mSelectedCategoryIds.remove(category.cid);
                // Rows that are no longer valid are skipped, since deleting them would throw.
                if (category.isValid()) {
                    category.deleteFromRealm();
                }
            }
            mDb.commitTransaction();
        }

        // Levels are recomputed after the deletes, so order and indent follow the remaining tree.
        Category.reorganizeParentChildrenLevelsOfCategories(mDb, null);
    }

    @Override
    public void editQuestionCategoryAdapter_didSelectCellAtPosition(int position) {
        // Positions come from cell clicks and may be stale, so they are bounds checked.
        if (position < 0 || position >= mCategories.size()) return;

        Integer cid = mCategories.get(position).cid;
        // Each row toggles; a question may have several categories.
        if (mSelectedCategoryIds.contains(cid)) {
            // Integer argument, so this removes by value, not by index.
            mSelectedCategoryIds.remove(cid);
        } else {
            mSelectedCategoryIds.add(cid);
        }
        mAdapter.notifyItemChanged(position);
        updateDoneButton();
    }

    void updateDoneButton() {
        // Answering needs a category, so at least one must be chosen.
        oDoneButton.setEnabled(mSelectedCategoryIds.size() > 0);
    }

    public void cancelButtonClicked(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void doneButtonClicked(View v) {
        // No spaces, the form the category queries and Question.getCategories read.
        final String categoryIds = TextUtils.join(",", mSelectedCategoryIds);

        showLoadingSpinner();
        mWebAPI.updateCategoryQuestion(this, mQuestion.qid, categoryIds, (success, json, code) -> {
            hideLoadingSpinner();
            if (!MyApplication.isActivityVisible()) return;

            if (success) {
                // The local question changes only after the server accepts, inside a Realm write
                // transaction.
                mDb.beginTransaction();
                mQuestion.category_ids = categoryIds;
                mDb.commitTransaction();
                setResult(RESULT_OK);
                finish();
            } else {
                Util.presentErrorMessage(this, json);
            }
        });
    }
}
