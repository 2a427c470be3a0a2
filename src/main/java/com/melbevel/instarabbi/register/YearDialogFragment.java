/*
 * Dialog that lets the user pick a year with a NumberPicker and hands the choice back to its host.
 * The range and starting value come from newInstance arguments, or from defaults when there are
 * none, and are saved and restored so a recreated dialog keeps the current choice. The host
 * context must implement YearDialogFragmentListener; it is captured in onAttach and called with
 * the picked year when the dismiss button is tapped.
 */
package com.melbevel.instarabbi.register;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.melbevel.instarabbi.R;

import java.util.Calendar;

public class YearDialogFragment extends DialogFragment {

    public interface YearDialogFragmentListener {
        void yearDialogFragment_onSelectYear(int year);
    }

    /**
     * Tracks the picker's current value, so saving state and the dismiss button both use the
     * latest choice.
     */
    private int mSelectedYear;
    private int mMinYear;
    private int mMaxYear;

    private YearDialogFragmentListener mListener;


    /**
     * Puts the range and selection in the arguments bundle, which onCreate reads on first
     * creation.
     */
    public static YearDialogFragment newInstance(int minYear, int maxYear, int selectedYear) {
        YearDialogFragment fragment = new YearDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("minYear", minYear);
        arguments.putInt("maxYear", maxYear);
        arguments.putInt("selectedYear", selectedYear);

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are used only on the first creation; afterwards the saved state, which follows
        // the live selection, takes over.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args == null) {
                // Without arguments the range runs from 1900 to twelve years before the current
                // year, with the selection ten years below that: in year Y the range is 1900 to
                // Y−12 and the selection is Y−22.
                Calendar date = Calendar.getInstance();
                int twelveYearsAgo = date.get(Calendar.YEAR) - 12;
                mMinYear = 1900;
                mMaxYear = twelveYearsAgo;
                mSelectedYear = twelveYearsAgo - 10;
            } else {
                mMinYear = args.getInt("minYear");
                mMaxYear = args.getInt("maxYear");
                mSelectedYear = args.getInt("selectedYear");
            }
        } else {
            mMinYear = savedInstanceState.getInt("minYear");
            mMaxYear = savedInstanceState.getInt("maxYear");
            mSelectedYear = savedInstanceState.getInt("selectedYear");
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("minYear", mMinYear);
        savedInstanceState.putInt("maxYear", mMaxYear);
        savedInstanceState.putInt("selectedYear", mSelectedYear);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_year_dialog, container, false);

        this.initOutlets(view);

        return view;
    }

    private void initOutlets(View view) {
        NumberPicker numberPicker = view.findViewById(R.id.numberPicker);
        numberPicker.setMinValue(mMinYear);
        numberPicker.setMaxValue(mMaxYear);
        numberPicker.setValue(mSelectedYear);
        // Wrapping is off, so scrolling stops at the first and last year instead of jumping across
        // the range.
        numberPicker.setWrapSelectorWheel(false);
        // Blocks focus on the picker's inner text field, so the year is changed by scrolling
        // rather than typing.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        numberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            mSelectedYear = newVal;
        });

        Button dismissButton = view.findViewById(R.id.dismissButton);
        dismissButton.setOnClickListener(v -> {
            // The year is reported only through this button; no other path in this class calls the
            // listener.
            mListener.yearDialogFragment_onSelectYear(mSelectedYear);
            dismiss();
        });
    }


    // ==================================================
    // Lifecycle
    // ==================================================

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast with a RuntimeException when the host does not implement the listener.
        if (context instanceof YearDialogFragmentListener) {
            mListener = (YearDialogFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                                                + " must implement YearDialogFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the host after detaching.
        mListener = null;
    }
}
