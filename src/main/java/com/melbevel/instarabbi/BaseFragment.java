package com.melbevel.instarabbi;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.melbevel.instarabbi.data.DB;
import com.melbevel.instarabbi.data.ThemeUtil;
import com.melbevel.instarabbi.data.WebAPI;

/**
 * Base of the tab fragments: the application's helpers as fields, set when the fragment is
 * attached, so they are there before onCreate and onViewCreated.
 */
public class BaseFragment extends Fragment {
    /**
     * Null until the fragment is attached.
     */
    public DB mDb;
    public WebAPI mWebAPI;
    public ThemeUtil mThemeUtil;

    public BaseFragment() {
        super();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Read from the application context, which must be MyApplication.
        MyApplication application = (MyApplication) context.getApplicationContext();
        mDb = application.mDb;
        mWebAPI = application.mWebAPI;
        mThemeUtil = application.mThemeUtil;
    }

    public <T extends View> T mFindViewById(View root, int id) {
        return root.findViewById(id);
    }
}
