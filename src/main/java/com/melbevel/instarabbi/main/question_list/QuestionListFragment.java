/*
 * Shows one of three question lists (live, archived, or the user's own and saved questions) in a
 * single fragment whose mode, mFragmentType, picks the layout, the outlets wired and how the
 * shared QuestionListProcessor is set up. The processor holds the rows and filter state. The
 * fragment builds it, gives it the database, web API, context and itself as listener, then asks it
 * to fetch local rows and download new ones, while the RecyclerView adapter reads rows through it.
 * Processor callbacks and user actions (search, filter buttons, pull to refresh, swipe to toggle
 * read) end in a refetch or an adapter notification. Archived and My Questions filters survive
 * recreation through the instance-state bundle, which is read into tmp fields before the processor
 * exists.
 */
package com.melbevel.instarabbi.main.question_list;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melbevel.instarabbi.BaseFragment;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.MyRecyclerView;
import com.melbevel.instarabbi.data.model.Category;
import com.melbevel.instarabbi.data.model.Question;
import com.melbevel.instarabbi.data.types.MyQuestionType;
import com.melbevel.instarabbi.data.types.QuestionListFragmentType;
import com.melbevel.instarabbi.data.types.QuestionListType;
import com.melbevel.instarabbi.data.types.QuestionType;
import com.melbevel.instarabbi.data.types.SavedPeriodType;
import com.melbevel.instarabbi.main.MainTabBarActivity;

import java.util.ArrayList;

/**
 * Acts both as the adapter's listener, for row taps and the load-more row, and as the processor's
 * listener, for download and search results.
 */
public class QuestionListFragment
        extends BaseFragment
        implements QuestionListRVAdapter.AdapterListener,
                    QuestionListProcessor.Listener
{

    private MyRecyclerView oRecyclerView;
    private SwipeRefreshLayout oSwipeRefreshLayout;
    private QuestionListRVAdapter mAdapter;
    /**
     * Chooses the layout, outlets, processor setup and which keys are saved. newInstance sets it
     * directly on the instance, so on recreation it comes back only from the saved bundle read in
     * onCreate.
     */
    public QuestionListFragmentType mFragmentType;
    /**
     * Created by one of the three init-adapter methods. Every list action goes through it, and the
     * fragment indexes its mRowsData with the same positions the adapter reports.
     */
    public QuestionListProcessor mListProcessor;

    // Live Questions
    private TextView    oTitleTotalTV;
    /**
     * Found only in the Live and Archived layouts and null in My Questions mode, which is why
     * updateTotalLiveOrArchivedQuestions returns early there.
     */
    private View oTitleDotView;

    // Archived Questions
    private SearchView  oArchivedSearchView;
    /**
     * These tmp fields carry restored archived filters from onCreate until archivedInitAdapter
     * copies them into a new processor. After that, the processor holds the current values, and
     * onSaveInstanceState reads them from there.
     */
    public String       tmpArchivedSearchedText;
    public QuestionType tmpArchivedCustom = QuestionType.UNKNOWN;
    public Integer      tmpArchivedCategoryId;
    public SavedPeriodType tmpArchivedSavedPeriodType = SavedPeriodType.NONE;
    public Integer         tmpArchivedSavedPeriodNum;
    /**
     * Only qids cross recreation. archivedInitAdapter loads the questions by id and then sets this
     * back to null.
     */
    public ArrayList<Integer> tmpArchivedFilteredSavedQuestionIds;
    public QuestionListType tmpArchivedListType = QuestionListType.ARCHIVED_QUESTIONS;
    public boolean          tmpArchivedFilteredSavedQuestionsFinishedWithSavedTable;
    public boolean          tmpArchivedHasReachedEndForFilteredSavedQuestions;

    // My Questions
    private Button oMyQuestionsButton;
    private Button oMyQuestionsSavedQuestionsButton;
    private Button oMyAndSavedQuestionsButton;
    private SearchView oMyQuestionsSearchView;
    /**
     * Restored search text, put into both the search view and the processor when the view is
     * built.
     */
    public String  tmpMyQuestionsSearchedText;
    /**
     * Defaults to ALL, which selects the combined my-and-saved list. The three buttons change it,
     * and it is saved from this field rather than from the processor.
     */
    public MyQuestionType mMyQuestionType = MyQuestionType.ALL;


    /**
     * With no arguments bundle, a recreated instance gets its mode only from what
     * onSaveInstanceState stored.
     */
    static public QuestionListFragment newInstance(QuestionListFragmentType fragmentType) {
        QuestionListFragment fragment = new QuestionListFragment();
        fragment.mFragmentType        = fragmentType;
        return fragment;
    }


    @Override
    public void onCreate(Bundle state) {
        // A null bundle means a fresh instance, so the field initializers and the value set by
        // newInstance stand.
        if (state != null) {
            mFragmentType = QuestionListFragmentType.fromInt(state.getInt("fragmentType"));
            if (mFragmentType == QuestionListFragmentType.ARCHIVED) {
                // Archived questions
                tmpArchivedCustom = QuestionType.fromInt(state.getInt("archivedCustom"));
                // Optional keys are checked with containsKey because getInt returns 0 for an
                // absent key, while null here means no category. Period number and search text
                // follow the same pattern.
                if (state.containsKey("archivedCategoryId")) {
                    tmpArchivedCategoryId = state.getInt("archivedCategoryId");
                }
                tmpArchivedSavedPeriodType = SavedPeriodType.fromInt(
                        state.getInt("archivedSavedPeriodType"));

                if (state.containsKey("archivedSavedPeriodNum")) {
                    tmpArchivedSavedPeriodNum = state.getInt("archivedSavedPeriodNum");
                } else {
                    tmpArchivedSavedPeriodNum = null;
                }

                if (state.containsKey("archivedSearchedText")) {
                    tmpArchivedSearchedText = state.getString("archivedSearchedText");
                } else {
                    tmpArchivedSearchedText = null;
                }


                tmpArchivedListType = QuestionListType.fromInt(state.getInt("archivedListType"));
                // The three filtered-saved values are written only for that list type, so any
                // other type resets them to null and false instead of keeping old values.
                if (tmpArchivedListType == QuestionListType.FILTERED_SAVED_QUESTIONS) {
                    tmpArchivedFilteredSavedQuestionsFinishedWithSavedTable = state.getBoolean(
                            "filteredSavedQuestionsFinishedWithSavedTable");
                    tmpArchivedHasReachedEndForFilteredSavedQuestions = state.getBoolean(
                            "hasReachedEndForFilteredSavedQuestions");
                    tmpArchivedFilteredSavedQuestionIds = state.getIntegerArrayList("filteredSavedQuestionIds");
                } else {
                    tmpArchivedFilteredSavedQuestionIds = null;
                    tmpArchivedFilteredSavedQuestionsFinishedWithSavedTable = false;
                    tmpArchivedHasReachedEndForFilteredSavedQuestions = false;
                }

            } else if (mFragmentType == QuestionListFragmentType.MY_QUESTIONS) {
                mMyQuestionType = MyQuestionType.fromInt(state.getInt("myQuestionType"));
                if (state.containsKey("myQuestionsSearchedText")) {
                    tmpMyQuestionsSearchedText = state.getString("myQuestionsSearchedText");
                } else {
                    tmpMyQuestionsSearchedText = null;
                }
            }
        }

        // The tmp fields are filled before super.onCreate, so they are ready before any view
        // creation that follows.
        super.onCreate(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("fragmentType", mFragmentType.value);
        if (mFragmentType == QuestionListFragmentType.ARCHIVED) {
            // This reads the processor's live state rather than the tmp fields, so filters changed
            // after creation are kept. A fragment restored without a view builds it from the
            // restored tmp fields first.
            if (mListProcessor == null) {
                archivedInitAdapter();
            }
            // The category is stored by its cid, and only the key crosses the bundle;
            // archivedInitAdapter looks the Category up again.
            outState.putInt("archivedCustom", mListProcessor.mQuestionType.value);

            if (mListProcessor.mCategory != null) {
                outState.putInt("archivedCategoryId", mListProcessor.mCategory.cid);
            }

            outState.putInt("archivedSavedPeriodType", mListProcessor.mSavedPeriodType.value);
            if (mListProcessor.mSavedPeriodNum != null) {
                outState.putInt("archivedSavedPeriodNum", mListProcessor.mSavedPeriodNum);
            }
            if (mListProcessor.mSearchedText != null) {
                outState.putString("archivedSearchedText", mListProcessor.mSearchedText);
            }

            outState.putInt("archivedListType", mListProcessor.mListType.value);

            if (mListProcessor.mListType == QuestionListType.FILTERED_SAVED_QUESTIONS) {
                outState.putBoolean("filteredSavedQuestionsFinishedWithSavedTable",
                        mListProcessor.mFilteredSavedQuestionsFinishedWithSavedTable);
                outState.putBoolean("hasReachedEndForFilteredSavedQuestions",
                        mListProcessor.mHasReachedEndForFilteredSavedQuestions);

                // The filtered saved list is reduced to qids, and a null list is saved as an empty
                // one. For example, questions with qids 4, 9 and 12 are saved as [4, 9, 12].
                ArrayList<Integer> ids = new ArrayList<>();
                if(mListProcessor.mFilteredSavedQuestions != null)
                    for (Question question : mListProcessor.mFilteredSavedQuestions) {
                        ids.add(question.qid);
                    }
                outState.putIntegerArrayList("filteredSavedQuestionIds", ids);
            }
        } else if (mFragmentType == QuestionListFragmentType.MY_QUESTIONS) {
            // Saved before the processor check because this value lives on the fragment, not on
            // the processor.
            outState.putInt("myQuestionType", mMyQuestionType.value);
            // Building the processor here lets its search text be read even if no view was ever
            // created; it then just carries tmpMyQuestionsSearchedText back out.
            if (mListProcessor == null) {
                myQuestionsInitAdapter();
            }
            if (mListProcessor.mSearchedText != null) {
                outState.putString("myQuestionsSearchedText", mListProcessor.mSearchedText);
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        int resource;

        // Any mode other than LIVE or ARCHIVED uses the My Questions layout, matching the else
        // branches elsewhere.
        if (mFragmentType == QuestionListFragmentType.LIVE) {
            resource = R.layout.fragment_live_questions;
        } else if (mFragmentType == QuestionListFragmentType.ARCHIVED) {
            resource = R.layout.fragment_archived_questions;
        } else {
            resource = R.layout.fragment_my_questions;
        }

        View view = inflater.inflate(resource, container, false);
        // Outlets and their listeners are wired here, before onViewCreated creates the processor,
        // so none of those listener bodies may run until then.
        this.initOutlets(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each mode builds or keeps its processor first, because the shared wiring after this
        // block dereferences it.
        if (mFragmentType == QuestionListFragmentType.LIVE) {
            liveInitAdapter();
        } else if (mFragmentType == QuestionListFragmentType.ARCHIVED) {
            archivedInitAdapter();

            // A touch on the list hides the keyboard and drops search focus. Returning false
            // leaves the event to the RecyclerView, so scrolling and taps still work.
            oRecyclerView.setOnTouchListener((v, event) -> {
                Util.dismissKeyboard(this.getActivity());
                oArchivedSearchView.clearFocus();

                v.performClick();
                return false;
            });
        } else { // my questions
            myQuestionsInitAdapter();

            oRecyclerView.setOnTouchListener((v, event) -> {
                Util.dismissKeyboard(this.getActivity());
                oMyQuestionsSearchView.clearFocus();

                v.performClick();
                return false;
            });

            // Swipe to toggle the read state of an item
            SwipeRightCallback callback = new SwipeRightCallback(
                    ContextCompat.getColor(requireContext(), R.color.colorPrimary),
                    R.drawable.mail_icon_white,
                    this.getContext()) {
                @Override
                public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                    // This position indexes mRowsData directly, relying on the adapter's rows
                    // following the processor's row list in order.
                    int adapterPosition = holder.getBindingAdapterPosition();

                    QuestionListCellInfo row = mListProcessor.mRowsData.get(adapterPosition);
                    // Rows of any other type are left unchanged by a swipe.
                    if (row.mType == QuestionListCellInfo.Type.Question) {
                        Question question = row.mQuestion;

                        // The read flag is flipped inside a database transaction and committed
                        // before the row is redrawn. The new value is then sent to the server with
                        // no callback. For example, an unread question shows as read at once,
                        // whatever the request returns.
                        mDb.beginTransaction();
                        question.read = !question.read;
                        mDb.commitTransaction();
                        mAdapter.notifyItemChanged(adapterPosition);

                        mWebAPI.setReadQuestion(getActivity(), question.qid, question.read, null);
                    }
                }
            };

            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(oRecyclerView);
        }

        // These fields must be set before fetchQuestions and downloadNewQuestions below.
        // mHasDownloaded is cleared on every view creation, including when archived mode keeps an
        // older processor.
        mListProcessor.mListener = this;
        mListProcessor.mHasDownloaded = false;
        mListProcessor.mDb = mDb;
        mListProcessor.mWebAPI = mWebAPI;
        mListProcessor.mContextWrapper = getActivity();

        // Question list
        mListProcessor.fetchQuestions();

        mListProcessor.downloadNewQuestions();

        // The adapter is given the processor itself, so later fetches change what it shows once it
        // is notified.
        mAdapter = new QuestionListRVAdapter(mThemeUtil, mDb, mListProcessor, this, getActivity());
        oRecyclerView.setAdapter(mAdapter);

        // getActivity is null when the fragment is detached, in which case the tab bar is not told
        // about this fragment.
        MainTabBarActivity mainTab = (MainTabBarActivity) getActivity();
        if (mainTab != null) {
            mainTab.mainTabBar_fragmentDidCreate(this);
            mainTab.checkIfCanContinue(null);
        }
    }


    private void initOutlets(View view) {
        oRecyclerView = mFindViewById(view, R.id.recyclerView);
        oRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Swipe container
        oSwipeRefreshLayout = mFindViewById(view, R.id.swipeContainer);
        // Pull to refresh stays off until questionListProcessor_didFinishedDownload enables it
        // after a download reports back.
        oSwipeRefreshLayout.setEnabled(false);
        oSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(
                R.color.colorPrimaryDark);
        oSwipeRefreshLayout.setColorSchemeResources(android.R.color.white);

        // A pull during a running download only stops the spinner, so this gesture never starts a
        // second download. Otherwise a download starts, and its completion callback clears the
        // spinner.
        oSwipeRefreshLayout.setOnRefreshListener(() -> {
            if (mListProcessor.mIsDownloading) {
                oSwipeRefreshLayout.setRefreshing(false);
            } else {
                mListProcessor.downloadNewQuestions();
            }
        });

        if (mFragmentType == QuestionListFragmentType.LIVE) {
            liveInitOutlets(view);
        } else if (mFragmentType == QuestionListFragmentType.ARCHIVED) {
            archivedInitOutlets(view);
        } else {
            myQuestionsInitOutlets(view);
        }

        oRecyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }


    // QuestionListRVAdapterDelegate
    // *******************************************************


    @Override
    public void questionListRVAdapter_didSelectQuestion(int index) {
        // Ignores a tap that arrives when there are no rows or after they shrank. For example,
        // index 5 with 5 rows is logged and dropped.
        if (mListProcessor.mRowsData == null || index >= mListProcessor.mRowsData.size()) {
            Util.log("Index out of bounds questionListRVAdapter_didSelectQuestion");
            return;
        }

        MainTabBarActivity mainTab = (MainTabBarActivity) getActivity();
        if (mainTab == null) { return; }
        // The tab bar answers through a callback, and the question opens only when it reports
        // true. A false answer leaves the list as it is.
        mainTab.checkIfCanContinue(canContinue -> {
            if (canContinue) {
                doDidSelectQuestion(mainTab, index);
            }
        });
    }

    private void doDidSelectQuestion(MainTabBarActivity mainTab, int index) {
        Util.dismissKeyboard(mainTab);
        // At most one of the two search views exists in a given mode, so at most one is cleared;
        // Live mode has neither.
        if (oMyQuestionsSearchView != null) {
            oMyQuestionsSearchView.clearFocus();
        } else if (oArchivedSearchView != null) {
            oArchivedSearchView.clearFocus();
        }

        // The row's question qid is what the tab bar opens.
        mainTab.openQuestion(mListProcessor.mRowsData.get(index).mQuestion.qid);
    }

    @Override
    public void questionListRVAdapter_onLoadMoreShowing() {
        // The adapter calls this when its load-more row becomes visible, so reaching the end of
        // the list pages in more questions.
        mListProcessor.downloadMoreQuestions();
    }


    // QuestionListProcessorDelegate
    // *******************************************************

    @Override
    public void onResume() {
        // On each return to the screen, new questions are requested, local rows are rebuilt and
        // the title total is refreshed.
        super.onResume();
        mListProcessor.downloadNewQuestions();
        reloadQuestions();
        this.updateTotalLiveOrArchivedQuestions();
    }


    /**
     * Rebuilds rows from local data first and only then notifies, so the adapter redraws from the
     * new rows.
     */
    public void reloadQuestions() {
        mListProcessor.fetchQuestions();
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void questionListProcessor_didFinishedDownload(QuestionListProcessor processor, boolean itWasSuccess, String alertMsg) {
        // The success flag and message are not used here. Either way, the rows are rebuilt from
        // local data, the spinner stops and pull to refresh becomes available.
        mListProcessor.fetchQuestions();
        mAdapter.notifyDataSetChanged();

        oSwipeRefreshLayout.setRefreshing(false);
        oSwipeRefreshLayout.setEnabled(true);
    }

    @Override
    public void questionListProcessor_didUpdatedTotalLiveAndArchivedQuestions(QuestionListProcessor processor) {
        this.updateTotalLiveOrArchivedQuestions();
    }

    @Override
    public void questionListProcessor_didChangedRowsFromSearching() {
        // The processor has already replaced its rows; this only redraws.
        mAdapter.notifyDataSetChanged();
    }

    private void updateTotalLiveOrArchivedQuestions() {
        // My Questions mode has no title views, so it returns before touching them.
        if (mFragmentType != QuestionListFragmentType.ARCHIVED &&
                mFragmentType != QuestionListFragmentType.LIVE) {

            return; // only works on Archived and Live questions
        }

        Integer numQuestions;
        if (mFragmentType == QuestionListFragmentType.ARCHIVED) {
            numQuestions = mDb.miscShared.totalArchivedQuestions();
        } else {
            numQuestions = mDb.miscShared.totalLiveQuestions();
        }

        // A null or zero count hides both the dot and the total. For example, a count of 3 shows
        // both, with Util.getBadgeString(3) as the text.
        if (numQuestions != null && numQuestions > 0) {
            oTitleDotView.setVisibility(View.VISIBLE);
            oTitleTotalTV.setVisibility(View.VISIBLE);

            oTitleTotalTV.setText(Util.getBadgeString(numQuestions));
        } else {
            oTitleDotView.setVisibility(View.INVISIBLE);
            oTitleTotalTV.setVisibility(View.INVISIBLE);
        }
    }

    // *******************************************************
    // Live Questions

    private void liveInitOutlets(View view) {
        oTitleTotalTV = Util.findViewByID(view, R.id.titleTotalTV);
        oTitleDotView = Util.findViewByID(view, R.id.titleDotView);
    }

    private void liveInitAdapter() {
        // A new processor is built on every view creation in this mode, with no category,
        // question-type or saved-period filter and no search text, so nothing about the live list
        // is kept across recreation.
        mListProcessor = new QuestionListProcessor();
        mListProcessor.mListType = QuestionListType.LIVE_QUESTIONS;

        mListProcessor.mQuestionType = QuestionType.UNKNOWN;
        mListProcessor.mCategory = null;
        mListProcessor.mSavedPeriodType = SavedPeriodType.NONE;
    }


    // *******************************************************
    // My Questions

    private void myQuestionsInitOutlets(View view) {
        oMyQuestionsButton = Util.findViewByID(view, R.id.my_questions_button);
        oMyQuestionsSavedQuestionsButton = Util.findViewByID(view, R.id.saved_questions_button);
        oMyAndSavedQuestionsButton = Util.findViewByID(view, R.id.my_and_saved_questions_button);
        // Needs the three buttons found above. It selects the one matching mMyQuestionType, which
        // onCreate may have restored.
        this.myQuestionsUpdateButton();

        SearchView myQuestionsSearchView = Util.findViewByID(view, R.id.search_view);
        oMyQuestionsSearchView = myQuestionsSearchView;
        // The query is restored before the listener below is attached, so setting it does not call
        // the search handlers, which need the processor that onViewCreated creates later.
        if (tmpMyQuestionsSearchedText != null) {
            myQuestionsSearchView.setQuery(tmpMyQuestionsSearchedText, false);
        }


        // Each button switches type only when the type differs, so tapping the current one skips
        // the reload and download. Keyboard and focus are dropped either way.
        oMyQuestionsButton.setOnClickListener((button) -> {
            if (mMyQuestionType != MyQuestionType.MY_QUESTIONS) {
                mMyQuestionType = MyQuestionType.MY_QUESTIONS;
                this.myQuestionsUpdateListType();
            }

            Util.dismissKeyboard(this.getActivity());
            oMyQuestionsSearchView.clearFocus();
        });

        oMyQuestionsSavedQuestionsButton.setOnClickListener((button) -> {
            if (mMyQuestionType != MyQuestionType.SAVED_QUESTIONS) {
                mMyQuestionType = MyQuestionType.SAVED_QUESTIONS;
                this.myQuestionsUpdateListType();
            }

            Util.dismissKeyboard(this.getActivity());
            oMyQuestionsSearchView.clearFocus();
        });

        oMyAndSavedQuestionsButton.setOnClickListener((button) -> {
            if (mMyQuestionType != MyQuestionType.ALL) {
                mMyQuestionType = MyQuestionType.ALL;
                this.myQuestionsUpdateListType();
            }

            Util.dismissKeyboard(this.getActivity());
            oMyQuestionsSearchView.clearFocus();
        });


        // Reaches the inner text view by its appcompat id to set its size. If the lookup returns
        // null, the default size stays.
        SearchView.SearchAutoComplete searchTextView =
                oMyQuestionsSearchView.findViewById(R.id.search_src_text);
        if (searchTextView != null) {
            searchTextView.setTextSize(Util.convertDpToSp(16.0F, getContext()));
        }

        oMyQuestionsSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                myQuestionsSearchViewDidSubmit();
                oMyQuestionsSearchView.clearFocus();
                // Returning true marks the submit as handled, so SearchView does not run its own
                // default submit action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                myQuestionsSearchViewTextDidChange(newText);
                return true;
            }
        });

        this.updateMyQuestionSearchViewHint();
    }

    /**
     * Pull to refresh is turned off here and stays off until the next finished download enables
     * it. The cleaned keywords are stored joined by single spaces; for example, keywords foo and
     * bar are stored as "foo bar".
     */
    private void myQuestionsSearchViewTextDidChange(String newText) {
        oSwipeRefreshLayout.setEnabled(false);
        String[] keywords = Util.getCleanKeywords(newText);
        mListProcessor.mSearchedText = TextUtils.join(" ", keywords);

        mListProcessor.startSearchQuestions(1);
        mAdapter.notifyDataSetChanged();
    }

    private void myQuestionsSearchViewDidSubmit() {
        mListProcessor.startSearchQuestions(0);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Order matters: the buttons and the processor's list type change first, local rows are
     * reloaded for the new type, then a download starts, and finally the hint follows the type.
     */
    private void myQuestionsUpdateListType() {
        this.myQuestionsUpdateButton();
        this.myQuestionsUpdateProcessor();

        this.reloadQuestions();
        mListProcessor.downloadNewQuestions();

        this.updateMyQuestionSearchViewHint();
    }

    private void updateMyQuestionSearchViewHint() {
        if (mMyQuestionType == MyQuestionType.MY_QUESTIONS) {
            oMyQuestionsSearchView.setQueryHint(getString(R.string.searchMyQuestions));
        } else if (mMyQuestionType == MyQuestionType.SAVED_QUESTIONS) {
            oMyQuestionsSearchView.setQueryHint(getString(R.string.searchSavedQuestions));
        } else {
            oMyQuestionsSearchView.setQueryHint(getString(R.string.searchMyAndSavedQuestions));
        }
    }

    /**
     * Only the list type changes. Search text and the other filters on the processor are kept, so
     * an active search carries over when switching.
     */
    private void myQuestionsUpdateProcessor() {
        if (mMyQuestionType == MyQuestionType.MY_QUESTIONS) {
            mListProcessor.mListType = QuestionListType.MY_QUESTIONS;
        } else if (mMyQuestionType == MyQuestionType.SAVED_QUESTIONS) {
            mListProcessor.mListType = QuestionListType.MY_SAVED_QUESTIONS;
        } else {
            mListProcessor.mListType = QuestionListType.MY_AND_SAVED_QUESTIONS;
        }
    }

    /**
     * Each branch leaves exactly one of the three buttons selected.
     */
    private void myQuestionsUpdateButton() {
        if (mMyQuestionType == MyQuestionType.MY_QUESTIONS) {
            oMyQuestionsButton.setSelected(true);
            oMyQuestionsSavedQuestionsButton.setSelected(false);
            oMyAndSavedQuestionsButton.setSelected(false);
        } else if (mMyQuestionType == MyQuestionType.SAVED_QUESTIONS) {
            oMyQuestionsButton.setSelected(false);
            oMyQuestionsSavedQuestionsButton.setSelected(true);
            oMyAndSavedQuestionsButton.setSelected(false);
        } else {
            oMyQuestionsButton.setSelected(false);
            oMyQuestionsSavedQuestionsButton.setSelected(false);
            oMyAndSavedQuestionsButton.setSelected(true);
        }
    }

    private void myQuestionsInitAdapter() {
        mListProcessor = new QuestionListProcessor();

        mListProcessor.mQuestionType = QuestionType.UNKNOWN;
        mListProcessor.mCategory = null;
        mListProcessor.mSavedPeriodType = SavedPeriodType.NONE;
        // Search text comes from the restored tmp field.
        mListProcessor.mSearchedText = tmpMyQuestionsSearchedText;

        // This value is then replaced by myQuestionsUpdateProcessor according to mMyQuestionType,
        // so a restored choice wins.
        mListProcessor.mListType = QuestionListType.MY_AND_SAVED_QUESTIONS;
        myQuestionsUpdateProcessor();
    }


    // *******************************************************
    // Archived Questions

    private void archivedInitOutlets(View view) {
        SearchView archivedSearchView = Util.findViewByID(view, R.id.search_view);
        Button filterButton = Util.findViewByID(view, R.id.filter_button);

        oArchivedSearchView = archivedSearchView;

        // The archived layout also has the title total views used by
        // updateTotalLiveOrArchivedQuestions.
        oTitleTotalTV = Util.findViewByID(view, R.id.titleTotalTV);
        oTitleDotView = Util.findViewByID(view, R.id.titleDotView);

        filterButton.setOnClickListener((button) -> {
            this.archivedFilterButtonClicked();
        });

        // As in My Questions, the query is restored before the listener is attached, so it does
        // not reach the processor, which does not exist yet.
        if (tmpArchivedSearchedText != null) {
            archivedSearchView.setQuery(tmpArchivedSearchedText, false);
        }

        // Search
        archivedSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                archivedSearchViewDidSubmit();
                oArchivedSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                archivedSearchViewTextDidChange(newText);
                return true;
            }
        });
    }

    private void archivedSearchViewTextDidChange(String newText) {
        // Stores the raw text, without the keyword cleaning done in My Questions. It neither
        // notifies the adapter nor touches pull to refresh here.
        mListProcessor.mSearchedText = newText;
        mListProcessor.startSearchQuestions(1);
    }

    private void archivedSearchViewDidSubmit() {
        mListProcessor.startSearchQuestions(0);
        mAdapter.notifyDataSetChanged();
    }

    private void archivedInitAdapter() {
        // A later view creation keeps the processor, with its filters and filtered saved list.
        if (mListProcessor != null) {
            return;
        }
        mListProcessor = new QuestionListProcessor();
        mListProcessor.mListType = tmpArchivedListType;

        mListProcessor.mQuestionType = tmpArchivedCustom;
        // Only the id was restored, so the Category object is looked up again in the database.
        mListProcessor.mCategory = Category.findById(mDb, tmpArchivedCategoryId);
        mListProcessor.mSavedPeriodType = tmpArchivedSavedPeriodType;
        mListProcessor.mSearchedText = tmpArchivedSearchedText;
        mListProcessor.mSavedPeriodNum = tmpArchivedSavedPeriodNum;

        // Filtered-saved state is restored only for that list type. The ids are loaded back into
        // questions and then cleared, because the processor now owns the list.
        if (tmpArchivedListType == QuestionListType.FILTERED_SAVED_QUESTIONS) {
            mListProcessor.mHasReachedEndForFilteredSavedQuestions = tmpArchivedHasReachedEndForFilteredSavedQuestions;
            mListProcessor.mFilteredSavedQuestionsFinishedWithSavedTable = tmpArchivedFilteredSavedQuestionsFinishedWithSavedTable;
            mListProcessor.mFilteredSavedQuestions = Question.findByIds(mDb, tmpArchivedFilteredSavedQuestionIds);
            tmpArchivedFilteredSavedQuestionIds = null;
        }
    }

    /**
     * The filter UI is handled by the tab bar activity; a detached fragment does nothing.
     */
    private void archivedFilterButtonClicked() {
        MainTabBarActivity mainTab = (MainTabBarActivity) getActivity();
        if (mainTab == null) { return; }

        mainTab.filterButtonClicked();
    }


    // Update questions
    // *******************************************************

    public void reloadEverything() {
        // Clears the processor's questions, scrolls to the top and downloads again. Unlike
        // reloadQuestions, it does not notify the adapter here.
        mListProcessor.resetQuestions();
        oRecyclerView.scrollToPosition(0);

        mListProcessor.downloadNewQuestions();
    }

}
