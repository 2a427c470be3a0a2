/*
 * Shows a bottom sheet with a title and one tappable row per GeneralBottomSheetRowInfo, each with
 * an optional icon. Every row view reports its tap back to this fragment. The fragment dismisses
 * itself and then passes the row's index and userData to the host activity, which must implement
 * DialogListener. The title and rows are held in fields, written to the saved state and read back
 * in onCreateView, so a recreated sheet shows the same rows.
 */
package com.melbevel.instarabbi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

public class GeneralBottomSheetDialogFragment extends BottomSheetDialogFragment implements GeneralBottomSheetRowView.ViewListener {

    public interface DialogListener {
        void generalBottomSheetDialogFragment_selectAndDismissed(int index, int userData);
    }

    private DialogListener mListener;
    private LinearLayout mRootView;

    private ArrayList<GeneralBottomSheetRowInfo> mRowInfos;
    private String mFragmentTitle;

    /**
     * The values go into fields, not arguments, so onSaveInstanceState and onCreateView are what
     * carry them across recreation.
     */
    public static GeneralBottomSheetDialogFragment newInstance(String title, ArrayList<GeneralBottomSheetRowInfo> rowInfos) {
        GeneralBottomSheetDialogFragment fragment = new GeneralBottomSheetDialogFragment();
        fragment.mRowInfos = rowInfos;
        fragment.mFragmentTitle = title;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (LinearLayout) inflater.inflate(R.layout.general_bottom_sheet_fragment, container, false);

        // This restore runs before onViewCreated, so initUI sees the restored title and rows.
        if (savedInstanceState != null) {
            mRowInfos = savedInstanceState.getParcelableArrayList("mRowInfos");
            mFragmentTitle = savedInstanceState.getString("mFragmentTitle");
        }

        return mRootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("mRowInfos", mRowInfos);
        outState.putString("mFragmentTitle", mFragmentTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
    }

    private void initUI() {
        TextView titleTV = mRootView.findViewById(R.id.titleTV);
        titleTV.setText(mFragmentTitle);

        for(int i = 0 ; i < mRowInfos.size() ; i++) {
            addRow(i);
        }
    }

    private void addRow(int index) {
        FragmentActivity activity = getActivity();

        GeneralBottomSheetRowView generalBottomSheetRowView = new GeneralBottomSheetRowView(activity);
        generalBottomSheetRowView.mListener = this;
        generalBottomSheetRowView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        GeneralBottomSheetRowInfo rowInfo = mRowInfos.get(index);
        String icon = rowInfo.iconName;
        String title = rowInfo.title;
        Integer userData = rowInfo.userData;
        // A resource id of 0 means no drawable matched the name. The icon is then hidden with
        // INVISIBLE, which keeps its space so titles stay aligned.
        int id = Util.getDrawableResourceId(activity, icon);
        if(id == 0) {
            generalBottomSheetRowView.oIconIV.setVisibility(View.INVISIBLE);
        }
        else {
            generalBottomSheetRowView.oIconIV.setVisibility(View.VISIBLE);
            generalBottomSheetRowView.oIconIV.setImageResource(id);
        }
        generalBottomSheetRowView.oTitleTV.setText(title);
        generalBottomSheetRowView.index = index;
        generalBottomSheetRowView.userData = userData;

        // Row i goes to child position i+1, after the view at position 0. The inflated layout must
        // therefore already hold at least one child, and rows end up in list order.
        mRootView.addView(generalBottomSheetRowView, index + 1);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement DialogListener fails here, at attach time, not on the
        // first tap.
        if (context instanceof DialogListener) {
            mListener = (DialogListener) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement ImageOptionsDialogListener");
        }
    }

    @Override
    public void generalBottomSheetRowView_didClicked(GeneralBottomSheetRowView sender) {
        // The index and userData are read now, so the delayed callback does not need the row view.
        int index = sender.index;
        Integer userData = sender.userData;

        // Delay handling until the dialog fragment fades away
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Dismissal waits 250 ms and the listener waits another 250 ms, so the host hears
            // about the tap about 500 ms after it.
            dismiss();
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Delegate handling to the listener
                mListener.generalBottomSheetDialogFragment_selectAndDismissed(index, userData);
            }, 250);
        }, 250);
    }
}
