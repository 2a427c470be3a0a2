/*
 * Shows every country code in a scrolling list, highlights the entry passed in by the caller and
 * returns the user's pick. onCreate builds the list, restores the current entry from saved state
 * or the launching intent, and hands the list and selected index to PhoneListAdapter. The adapter
 * calls onItemSelected back, which returns the chosen entry under the "phoneCC" extra.
 */
package com.melbevel.instarabbi.phone_list;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.R;

import java.util.List;

public class PhoneListActivity extends BaseActivity {

    private List<CountryCode> mCountryCodeList;
    private CountryCode mPhoneCC;
    private int mSelectedIndex;

    /**
     * Returns the position of the entry equal to phoneCC, or -1 when phoneCC is null or absent, in
     * which case no row is highlighted.
     */
    int getSelectedIndex(CountryCode phoneCC) {

        int retVal = -1;

        for(int i=0;i<mCountryCodeList.size(); ++i) {
            CountryCode cc = mCountryCodeList.get(i);
            if(cc.equals(phoneCC)){
                retVal = i;
                break;
            }
        }

        return retVal;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("phoneCC", mPhoneCC);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_list);

        mCountryCodeList = CountryCode.createCountryCodeList(getResources());

        // Saved state takes precedence over the intent, so a selection stored before recreation
        // survives; both use the "phoneCC" key.
        if(savedInstanceState == null) {
            mPhoneCC = getIntent().getParcelableExtra("phoneCC");
        } else {
            mPhoneCC = savedInstanceState.getParcelable("phoneCC");
        }

        mSelectedIndex = getSelectedIndex(mPhoneCC);

        RecyclerView recyclerView = mFindViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        PhoneListAdapter adapter = new PhoneListAdapter(mCountryCodeList, this);
        adapter.selectedIndex = mSelectedIndex;
        recyclerView.setAdapter(adapter);
        // Scrolls so the selected row sits two rows below the top: index 10 starts at 8, while
        // index 1 or -1 clamps to 0.
        int startIndex = mSelectedIndex - 2;
        if (startIndex < 0) {
            startIndex = 0;
        }
        if(recyclerView.getLayoutManager() != null){
            recyclerView.getLayoutManager().scrollToPosition(startIndex);
        }
        ImageButton cancelButton = mFindViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(view -> {
            finish();
        });
    }

    public void cancelButtonClicked(View v) {
        finish();
    }

    public void onItemSelected(int newSelectedIndex) {
        mSelectedIndex = newSelectedIndex;
        mPhoneCC = mCountryCodeList.get(mSelectedIndex);

        // The 250 ms delay lets the adapter redraw the new highlight before the activity finishes
        // with RESULT_OK.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent intent = new Intent();
            intent.putExtra("phoneCC", mPhoneCC);
            setResult(RESULT_OK, intent);
            finish();
        }, 250);
    }
}
