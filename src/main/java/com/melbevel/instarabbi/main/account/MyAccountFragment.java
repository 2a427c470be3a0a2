/*
 * Shows the signed-in user's account settings screen inside MainTabBarActivity and routes taps on
 * its rows to other screens or actions. onCreateView inflates the layout and wires the outlets and
 * click listeners. onViewCreated registers the fragment with the tab activity and takes that
 * activity's shared social handler. onResume redraws the indicators from mDb's current user. Each
 * row tap first passes through the activity's checkIfCanContinue gate and acts only on a true
 * answer. Linking and unlinking Google or Facebook change the user's linked flags inside an mDb
 * transaction and then call updateUI, so mSocialHandling must already have been taken in
 * onViewCreated before a link row can work.
 */
package com.melbevel.instarabbi.main.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melbevel.instarabbi.AdditionalInfoActivity;
import com.melbevel.instarabbi.BaseFragment;
import com.melbevel.instarabbi.JSONUtil;
import com.melbevel.instarabbi.MyApplication;
import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.RootActivity;
import com.melbevel.instarabbi.SocialHandling;
import com.melbevel.instarabbi.Util;
import com.melbevel.instarabbi.data.BooleanCompletionHandler;
import com.melbevel.instarabbi.data.model.User;
import com.melbevel.instarabbi.data.types.SocialLoginType;
import com.melbevel.instarabbi.main.AboutUsActivity;
import com.melbevel.instarabbi.main.MainTabBarActivity;

public class MyAccountFragment extends BaseFragment {

    /**
     * Not created here but taken from MainTabBarActivity in onViewCreated; it stays null if the
     * fragment had no activity at that point, and socialLoginLink and socialLoginUnlink both
     * dereference it.
     */
    private SocialHandling mSocialHandling;

    // Outlets
    private TextView oNameTV;
    /**
     * The email and phone views act as "missing" markers: updateUI shows each one when the
     * matching user field is empty and makes it INVISIBLE otherwise.
     */
    private TextView oEmailTV;
    private TextView oPhoneTV;
    /**
     * The *LinkedTV views are status markers shown only while that provider is linked, while the
     * *LinkTV views hold the row's action label, switched between link and unlink.
     */
    private TextView oFacebookLinkedTV;
    private TextView oGoogleLinkedTV;
    private TextView oFacebookLinkTV;
    private TextView oGoogleLinkTV;
    /**
     * Shows either the password label in the base color or a gray not-provided placeholder.
     */
    private TextView oPasswordTV;

    // Constructor
    public MyAccountFragment() {
        super();
    }

    // Base Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_account, container, false);

        // init outlets
        initOutlets(view);

        // return view
        return view;
    }

    /**
     * Reads the current user from mDb on every call instead of caching it, so a call made right
     * after a transaction commit shows the new flags; the user object is dereferenced without a
     * check, so getCurrentUser must return one.
     */
    private void updateUI() {
        User currentUser = mDb.getCurrentUser();

        // update fb linked and google linked
        if (Util.isTrue(currentUser.google_linked, false)) {
            oGoogleLinkedTV.setVisibility(View.VISIBLE);
            oGoogleLinkTV.setText(R.string.unlink);
            oGoogleLinkedTV.setEnabled(true);

        } else {
            // INVISIBLE rather than GONE keeps the marker's space in the layout, so the row does
            // not shift when the link state changes.
            oGoogleLinkedTV.setVisibility(View.INVISIBLE);
            oGoogleLinkTV.setText(R.string.link);
        }
        if (Util.isTrue(currentUser.facebook_linked, false)) {
            oFacebookLinkedTV.setVisibility(View.VISIBLE);
            oFacebookLinkTV.setText(R.string.unlink);

        } else {
            oFacebookLinkedTV.setVisibility(View.INVISIBLE);
            oFacebookLinkTV.setText(R.string.link);
        }

        // text colors and placeholder text
        int grayTextColor = mThemeUtil.baseTextColorGray(true);
        int baseTextColor = mThemeUtil.baseTextColor(true);
        String notProvidedText = getString(R.string.notProvided);

        // update email indicator
        if (Util.isStringEmpty(currentUser.email)) {
            oEmailTV.setVisibility(View.VISIBLE);
        } else {
            oEmailTV.setVisibility(View.INVISIBLE);
        }

        // update password text
        if (Util.isTrue(currentUser.has_password, true)) {
            oPasswordTV.setText(R.string.password);
            oPasswordTV.setTextColor(baseTextColor);
        } else {
            oPasswordTV.setText(notProvidedText);
            oPasswordTV.setTextColor(grayTextColor);
        }

        // update phone indicator
        if (Util.isStringEmpty(currentUser.phone)) {
            oPhoneTV.setVisibility(View.VISIBLE);
        } else {
            oPhoneTV.setVisibility(View.INVISIBLE);
        }

    }

    // Init

    private void initOutlets(View view) {

        // fetch outlets
        oNameTV = mFindViewById(view, R.id.nameTV);
        oEmailTV = mFindViewById(view, R.id.emailTV);
        oPhoneTV = mFindViewById(view, R.id.phoneTV);
        oFacebookLinkedTV = mFindViewById(view, R.id.facebookLinkedTV);
        oGoogleLinkedTV = mFindViewById(view, R.id.googleLinkedTV);
        oFacebookLinkTV = mFindViewById(view, R.id.facebookLinkTV);
        oGoogleLinkTV = mFindViewById(view, R.id.googleLinkTV);
        oPasswordTV = mFindViewById(view, R.id.passwordTV);

        // app version
        TextView appVersionTV = mFindViewById(view, R.id.appVersionTV);
        // The version shown is the fixed string formatted into the versionX resource.
        appVersionTV.setText(getString(R.string.versionX, "5.2.8"));

        // logout view
        Button logoutView = mFindViewById(view, R.id.logoutView);
        // The action runs only when the handler receives true; a false answer, including the one
        // returned for a detached fragment, leaves the tap with no effect.
        logoutView.setOnClickListener(v -> checkCanContinue(canContinue -> {
            if (canContinue) {
                logoutClicked();
            }
        }));

        // about row
        LinearLayout aboutRow = mFindViewById(view, R.id.aboutRow);
        aboutRow.setOnClickListener(v -> checkCanContinue(canContinue -> {
            if (canContinue) {
                aboutUsRowClicked();
            }
        }));

        // share row
        LinearLayout shareRow = mFindViewById(view, R.id.shareRow);
        shareRow.setOnClickListener(v -> checkCanContinue(canContinue -> {
            if (canContinue) {
                shareRowClicked();
            }
        }));

        // donate row
        LinearLayout donateRow = mFindViewById(view, R.id.donateRow);
        donateRow.setOnClickListener(v -> checkCanContinue(canContinue -> {
            if (canContinue) {
                donateRowClicked();
            }
        }));

        // name row
        LinearLayout nameRow = mFindViewById(view, R.id.nameRow);
        nameRow.setOnClickListener(v -> checkCanContinue(canContinue -> {
            if (canContinue) {
                nameRowClicked();
            }
        }));

        // phone row
        LinearLayout phoneRow = mFindViewById(view, R.id.phoneRow);
        phoneRow.setOnClickListener(v -> checkCanContinue(canContinue -> {
            if (canContinue) {
                phoneRowClicked();
            }
        }));

        // email row
        LinearLayout emailRow = mFindViewById(view, R.id.emailRow);
        emailRow.setOnClickListener(v -> checkCanContinue(canContinue -> {
            if (canContinue) {
                emailRowClicked();
            }
        }));

        // password row
        LinearLayout passwordRow = mFindViewById(view, R.id.passwordRow);
        passwordRow.setOnClickListener(v -> checkCanContinue(canContinue -> {
            if (canContinue) {
                passwordRowClicked();
            }
        }));

        // additional info row
        LinearLayout additionalInfoRow = mFindViewById(view, R.id.additionalInfoRow);
        additionalInfoRow.setOnClickListener(v -> checkCanContinue(canContinue -> {
            if (canContinue) {
                additionalInfoRowClicked();
            }
        }));

        // appearance row
        LinearLayout appearanceRow = mFindViewById(view, R.id.appearanceRow);
        appearanceRow.setOnClickListener(v -> checkCanContinue(canContinue -> {
            if (canContinue) {
                appearanceRowClicked();
            }
        }));

        // google link row
        LinearLayout googleLinkRow = mFindViewById(view, R.id.googleLinkRow);
        googleLinkRow.setOnClickListener(v -> checkCanContinue(canContinue -> {
            if (canContinue) {
                googleLinkUnlinkRowClicked();
            }
        }));

        // facebook link row
        LinearLayout facebookLinkRow = mFindViewById(view, R.id.facebookLinkRow);
        facebookLinkRow.setOnClickListener(v -> checkCanContinue(canContinue -> {
            if (canContinue) {
                facebookLinkUnlinkRowClicked();
            }
        }));

        // delete account row
        LinearLayout deleteAccountRow = mFindViewById(view, R.id.deleteAccountRow);
        deleteAccountRow.setOnClickListener(v -> checkCanContinue(canContinue -> {
            if (canContinue) {
                deleteAccountRowClicked();
            }
        }));

    }

    // Public

    @Override
    public void onResume() {
        // Refreshing here rather than once in onCreateView means changes to the current user made
        // while another screen was in front show up when this fragment resumes.
        super.onResume();

        // update ui
        updateUI();
    }

    /**
     * Returns early when there is no host activity, which leaves mSocialHandling null. Otherwise
     * it registers with the tab activity, copies its social handler, and runs the continue check
     * with a null callback, so nothing follows from its answer here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get main
        MainTabBarActivity mainActivity = (MainTabBarActivity) getActivity();
        if (mainActivity == null) { return; }

        // init
        mainActivity.mainTabBar_fragmentDidCreate(this);
        mSocialHandling = mainActivity.mSocialHandling;

        // check can continue
        mainActivity.checkIfCanContinue(null);
    }

    // Helpers

    private void checkCanContinue(BooleanCompletionHandler handler) {
        MainTabBarActivity mainActivity = (MainTabBarActivity) getActivity();
        if (mainActivity == null) {
            if (handler != null) {
                handler.handle(false);
            }
            return;
        }
        mainActivity.checkIfCanContinue(handler);
    }

    /**
     * The name, phone, email, password, appearance and delete-account rows each start one screen
     * with no extras and return silently when the fragment is detached.
     */
    private void nameRowClicked() {
        Activity activity = getActivity();
        if (activity == null) { return; }

        // get intent
        Intent intent = new Intent(activity, AccountNameActivity.class);

        // goto account name
        activity.startActivity(intent);
    }

    private void phoneRowClicked() {
        Activity activity = getActivity();
        if (activity == null) { return; }

        // get intent
        Intent intent = new Intent(activity, AccountPhoneActivity.class);

        // goto screen
        activity.startActivity(intent);
    }

    private void emailRowClicked() {
        Activity activity = getActivity();
        if (activity == null) { return; }

        // get intent
        Intent intent = new Intent(activity, AccountEmailActivity.class);

        // goto screen
        activity.startActivity(intent);
    }

    private void passwordRowClicked() {
        Activity activity = getActivity();
        if (activity == null) { return; }

        // get intent
        Intent intent = new Intent(activity, AccountPasswordActivity.class);

        // goto screen
        activity.startActivity(intent);
    }

    private void additionalInfoRowClicked() {
        Activity activity = getActivity();
        if (activity == null) { return; }

        // get intent
        Intent intent = new Intent(activity, AdditionalInfoActivity.class);
        // Tells AdditionalInfoActivity it was opened from settings by passing the enum's value
        // under the key fromScreenType.
        intent.putExtra("fromScreenType", AdditionalInfoActivity.FromScreenType.SettingsScreen.value);

        // goto screen
        activity.startActivity(intent);
    }

    private void appearanceRowClicked() {
        Activity activity = getActivity();
        if (activity == null) { return; }

        // get intent
        Intent intent = new Intent(activity, AccountAppearanceActivity.class);

        // goto screen
        activity.startActivity(intent);
    }

    /**
     * The confirm callback clears the device token through mWebAPI by sending an empty string,
     * then logs out of mDb, then restarts the app at RootActivity.
     */
    private void logoutClicked() {
        MainTabBarActivity activity = (MainTabBarActivity) getActivity();
        if (activity == null) { return; }

        // ask user for confirmations
        Util.presentConfirmAlert(activity, getString(R.string.logoutApp), null,
                getString(R.string.yes), getString(R.string.no), (didConfirm, input) -> {
                    // clear device token
                    mWebAPI.setDeviceToken(activity, "");

                    // log out
                    mDb.logout();

                    // kill activity and go to root activity
                    Intent intent = new Intent(activity, RootActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes the whole existing task, including
                    // MainTabBarActivity, so Back cannot return to the signed-in screens after
                    // logout.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);

                }, null);
    }

    private void googleLinkUnlinkRowClicked() {
        MainTabBarActivity activity = (MainTabBarActivity) getActivity();
        if (activity == null) { return; }
        // The linked flag is read live from mDb. If Google is linked, a confirmation alert leads
        // to socialLoginUnlink; if it is not linked, linking starts at once with no alert.
        if (Util.isTrue(mDb.getCurrentUser().google_linked, false)) {
            Util.presentConfirmAlert(activity, getString(R.string.unlinkWithFormat, "Google"),
                getString(R.string.unlinkAccountWithFormat, "Google"),
                    getString(R.string.unlink), getString(R.string.no), (didConfirm, input) -> socialLoginUnlink(SocialLoginType.GOOGLE), null);

        } else {
            // link google account
            socialLoginLink(SocialLoginType.GOOGLE);
        }
    }

    private void facebookLinkUnlinkRowClicked() {
        MainTabBarActivity activity = (MainTabBarActivity) getActivity();
        if (activity == null) { return; }
        // Mirrors the Google row for Facebook: linked means confirm and then unlink, and not
        // linked means link directly.
        if (Util.isTrue(mDb.getCurrentUser().facebook_linked, false)) {
            Util.presentConfirmAlert(activity, getString(R.string.unlinkWithFormat, "Facebook"),
                    getString(R.string.unlinkAccountWithFormat, "Facebook"),
                    getString(R.string.unlink), getString(R.string.no), (didConfirm, input) -> socialLoginUnlink(SocialLoginType.FACEBOOK), null);

        } else {
            // link fb account
            socialLoginLink(SocialLoginType.FACEBOOK);
        }
    }

    private void deleteAccountRowClicked() {
        Activity activity = getActivity();
        if (activity == null) { return; }

        // get intent
        Intent intent = new Intent(activity, AccountDeleteActivity.class);

        // goto screen
        activity.startActivity(intent);
    }

    /**
     * Starts the provider connection through the shared handler. On a handled result it sets the
     * matching linked flag and refreshes the UI. On an error it shows the message, or unknownError
     * when the message is null, and then logs out of that provider. If neither handled nor error
     * is set, the callback does nothing.
     */
    private void socialLoginLink(SocialLoginType type) {
        FragmentActivity activity = getActivity();
        if (activity == null) { return; }

        mSocialHandling.startConnect(type, false, (handled, error, message, account) -> {
            if (handled) {
                // The user is fetched inside the callback, so the flag is written to whichever
                // user is current when the connection finishes.
                User currentUser = mDb.getCurrentUser();

                // set google or fb linked!
                mDb.beginTransaction();
                if (type == SocialLoginType.GOOGLE) {
                    currentUser.google_linked = true;
                } else {
                    currentUser.facebook_linked = true;
                }
                mDb.commitTransaction();

                // update ui
                updateUI();

            } else if (error) {
                // error
                Util.presentErrorAlert(activity, (message == null) ? getString(R.string.unknownError) : message);

                // log out of the social account
                if (type == SocialLoginType.GOOGLE) {
                    mSocialHandling.googleLogout();
                } else {
                    mSocialHandling.facebookLogout();
                }

            }
        });
    }

    private void socialLoginUnlink(SocialLoginType type) {
        MainTabBarActivity activity = (MainTabBarActivity) getActivity();
        if (activity == null) { return; }

        // check if user has a password
        User currentUser = mDb.getCurrentUser();
        // A user without a password must keep at least one social login. Example: has_password is
        // false, google_linked is true, facebook_linked is false, and the user unlinks Google: an
        // error alert shows and no request is sent. With facebook_linked true, the request goes
        // ahead. When has_password resolves to true, this check is skipped entirely.
        if (!Util.isTrue(currentUser.has_password, true)) {

            // if user is unlinking google account, make sure user has facebook linked account. vice versa
            if (type == SocialLoginType.GOOGLE) {
                if (!Util.isTrue(currentUser.facebook_linked, false)) {
                    String message = getString(R.string.beforeUnlinkingPleaseSetYourPasswordWithFormat, "Google");
                    Util.presentErrorAlert(getActivity(), message);
                    return;
                }

            } else {
                if (!Util.isTrue(currentUser.google_linked, false)) {
                    String message = getString(R.string.beforeUnlinkingPleaseSetYourPasswordWithFormat, "Facebook");
                    Util.presentErrorAlert(getActivity(), message);
                    return;
                }
            }
        }

        // show spinner
        activity.showLoadingSpinner();

        // call web api
        mWebAPI.socialLoginUnlink(activity, type, activity.mSettings.getDeviceToken(), (success, json, status) -> {

            // dismiss spinner
            activity.hideLoadingSpinner();

            // check is activity visible; a success is stored even in the background
            if (!success && !MyApplication.isActivityVisible()) { return; }

            // check for error
            if (!success) {
                // present error alert
                Util.presentErrorAlert(activity, JSONUtil.getString(json, "message", "Unknown Error"));
                return;
            }

            // currentUser was captured before the request, so the change is made on that object
            // only after the server reports success. The provider disconnect call runs inside the
            // same transaction bracket as the flag change.
            mDb.beginTransaction();

            // unlink google/fb
            if (type == SocialLoginType.GOOGLE) {
                // unlink google
                currentUser.google_linked = false;
                mSocialHandling.googleDisconnect();
            } else {
                // unlink fb
                currentUser.facebook_linked = false;
                mSocialHandling.facebookDisconnect();
            }

            mDb.commitTransaction();

            // update ui
            updateUI();
        });

    }

    /**
     * Starts the about screen from the host activity and does nothing when the fragment is
     * detached.
     */
    private void aboutUsRowClicked() {
        if (getActivity() == null) { return; }

        // get intent
        Intent intent = new Intent(getActivity(), AboutUsActivity.class);

        // go to about us activity
        getActivity().startActivity(intent);
    }

    /**
     * Hands the whole share flow to Util.shareApp, passing the current host activity.
     */
    private void shareRowClicked() {
        // share app
        Util.shareApp(getActivity());
    }

    /**
     * The donation screen is presented by MainTabBarActivity itself rather than being started from
     * this fragment.
     */
    private void donateRowClicked() {
        MainTabBarActivity activity = (MainTabBarActivity) getActivity();
        if (activity == null) { return; }

        // present donate activity
        activity.presentDonateActivity();

    }

}
