/*
 * Confirms and then deletes the signed-in account. The delete button opens a confirm alert, and
 * its positive action runs reallyDelete, which calls the web API while a loading spinner shows. On
 * success it logs out locally and restarts at RootActivity in a fresh task. On failure it shows
 * the server's message as a toast and leaves the user on this screen.
 */
package com.melbevel.instarabbi.main.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melbevel.instarabbi.BaseActivity;
import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.RootActivity;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.DB;

public class AccountDeleteActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_delete);
        TextView oSubjectTV = mFindViewById(R.id.subjectTV);
        oSubjectTV.setText(mDb.transI(R.string.deleteAccount, DB.TRANSFORMAT.UPPERCASE));
    }

    public void deleteButtonClicked(View view) {
        Util.presentConfirmAlert(this, mDb.transI(R.string.deleteAccount),
                mDb.transI(R.string.areYouSureYouWantToDeleteAccount),
                mDb.transI(R.string.delete),
                mDb.transI(R.string.no),
                (ok, which) -> {
                    // Only the positive button reaches deletion, because the negative button is
                    // given no handler.
                    reallyDelete();
                }, null);
    }

    void reallyDelete() {
        showLoadingSpinner();
        AccountDeleteActivity thisActivity = this;
        mWebAPI.deleteMyAccount(this, (success, jsonData, statusCode) -> {
            hideLoadingSpinner();
            if (success) {
                // Local logout happens only after the server reports success, so a failed request
                // keeps the user signed in.
                mDb.logout();
                Intent intent = new Intent(thisActivity, RootActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity of the current task, so
                // Back cannot return to the account screens after deletion.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                thisActivity.startActivity(intent);
            }
            else {
                String errMessage = JSONUtil.getString(jsonData, "message");
                mThemeUtil.showProminentToast(errMessage, thisActivity, true);
            }
        });
    }

    public void cancelButtonClicked(View view) {
        finish();
    }
}
