/*
 * Shows a one-button message dialog or a two-button confirm dialog, built by the two factory
 * methods. The button count chooses the layout and whether a cancel button is wired. A button tap
 * dismisses the dialog and then runs its CompletionHandler 250 ms later. The handlers and texts
 * live only in fields, so an instance recreated from saved state dismisses itself in onResume
 * instead of showing empty content.
 */
package com.melbevel.instarabbi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.melbevel.instarabbi.data.CompletionHandler;

public class GeneralDialogFragment extends AppCompatDialogFragment {
    /**
     * Set to 1 or 2 by the factories. A default-constructed instance keeps 0 and gets the
     * one-button layout.
     */
    private short mTotalButtons;

    private LinearLayout mRootView;

    private String mTitle;
    private String mMessage;

    private CompletionHandler mConfirmHandler;
    private String mConfirmText;

    private CompletionHandler mCancelHandler;
    private String mCancelText;

    /**
     * Set when the view is built from saved state; onResume then dismisses the dialog.
     */
    private boolean isRestored = false;

    static GeneralDialogFragment createConfirmDialog(String title,
                                                     String message,
                                                     CompletionHandler confirmHandler,
                                                     CompletionHandler cancelHandler,
                                                     String confirmText,
                                                     String cancelText) {

        GeneralDialogFragment instance = new GeneralDialogFragment();
        instance.mConfirmHandler = confirmHandler;
        instance.mCancelHandler = cancelHandler;
        instance.mTitle = title;
        instance.mMessage = message;
        instance.mConfirmText = confirmText;
        instance.mCancelText = cancelText;
        instance.mTotalButtons = 2;

        return instance;
    }

    static GeneralDialogFragment createMessageDialog(String title, String message, CompletionHandler confirmHandler, String confirmText) {
        GeneralDialogFragment instance = new GeneralDialogFragment();
        instance.mConfirmHandler = confirmHandler;
        instance.mTitle = title;
        instance.mMessage = message;
        instance.mConfirmText = confirmText;
        instance.mTotalButtons = 1;

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Anything other than 2, including 0, selects the one-button layout.
        int resId = mTotalButtons == 2 ? R.layout.general_dialog_2_fragment : R.layout.general_dialog_1_fragment;
        mRootView = (LinearLayout) inflater.inflate(resId, container, false);

        if(savedInstanceState != null){
            this.isRestored = true;
        }

        return mRootView;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Dismiss Dialog when restored (when activity get killed)
        if(this.isRestored){
            this.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.initUI();
    }

    private void initUI() {
        TextView titleTV = Util.findViewByID(mRootView, R.id.titleTV);
        // Only null hides the title; an empty string still shows the view.
        if(mTitle == null) {
            titleTV.setVisibility(View.GONE);
        }
        else {
            titleTV.setText(Util.makeSentence(mTitle, true));
        }

        TextView messageTV = Util.findViewByID(mRootView, R.id.messageTV);
        if(mMessage == null) {
            messageTV.setVisibility(View.GONE);
        }
        else {
            messageTV.setText(Util.makeSentence(mMessage, true));
        }

        // Null or empty confirm text falls back to "Yes", and cancel text falls back to "No".
        String confirmText = Util.isStringEmpty(mConfirmText) ? "Yes" : mConfirmText;
        Button confirmButton = Util.findViewByID(mRootView, R.id.confirmButton);
        confirmButton.setText(Util.makeSentence(confirmText));
        confirmButton.setOnClickListener(v -> confirmButtonClicked());

        if(this.mTotalButtons == 2) {
            String cancelText = Util.isStringEmpty(mCancelText) ? "No" : mCancelText;
            Button cancelButton = Util.findViewByID(mRootView, R.id.cancelButton);
            cancelButton.setText(Util.makeSentence(cancelText));
            cancelButton.setOnClickListener(v -> cancelButtonClicked());
        }
    }

    private void confirmButtonClicked() {
        // The dialog is dismissed before the handler runs. Both handlers receive true, so callers
        // tell confirm from cancel only by which handler was called.
        this.dismiss();
        if(mConfirmHandler != null) {
            // Delay handling until the dialog fragment fades away
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                mConfirmHandler.handle(true, null);
            }, 250);
        }
    }

    private void cancelButtonClicked() {
        this.dismiss();
        if(mCancelHandler != null) {
            // Delay handling until the dialog fragment fades away
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                mCancelHandler.handle(true, null);
            }, 250);
        }
    }
}
