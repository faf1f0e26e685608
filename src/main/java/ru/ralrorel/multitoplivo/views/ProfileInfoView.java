/*
 * Binds the profile section of an existing view hierarchy: it shows a sign-up prompt when there is
 * no user, and nickname and rating when there is one. The nickname can also be edited in place. It
 * is not a View itself; the constructor only looks up child views. setClickable attaches this
 * object as the click handler of the sign-up and profile parts. setEditable supplies the
 * EditListener and makes the name clickable. Tapping the name swaps it for an EditText, and the
 * keyboard's Done action reports the new name. setupInfo leaves edit mode and rebinds the user.
 */
package ru.ralrorel.multitoplivo.views;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ralrorel.model.User;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.ui.BaseAlertDialog;

/**
 * Profile UI.
 */
public class ProfileInfoView implements
        View.OnClickListener,
        TextView.OnEditorActionListener {

    private TextView signupView;
    /**
     * Stays null when the constructor was told to hide the sign-up info icon; setClickable and
     * setupInfo check for null before using it.
     */
    private ImageView signupInfoView;

    private View profileInfo;
    private TextView nameView;
    private EditText nameEditView;
    private ImageView avatarView;
    private TextView ratingView;

    /**
     * Set only by setEditable; the name view gets its click handler in that same call, so the
     * editing path never runs before it.
     */
    private EditListener mListener;

    public interface EditListener {
        /**
         * Show soft keyboard.
         *
         * @param view View which should receive text input
         */
        void showSoftKeyboard(View view);

        /**
         * Profile did edit.
         */
        void onProfileDidEdit(String newProfileName);
    }

    /**
     * When showSignUpInfoView is false, the info icon is hidden at once and never stored, so later
     * visibility changes in setupInfo cannot show it again.
     */
    public ProfileInfoView(View view, boolean showSignUpInfoView) {
        signupView = (TextView) view.findViewById(R.id.profile_signup);
        ImageView signUpInfo = (ImageView) view.findViewById(R.id.sign_up_info);
        if (showSignUpInfoView) {
            signupInfoView = signUpInfo;
        } else {
            signUpInfo.setVisibility(View.GONE);
        }
        profileInfo = view.findViewById(R.id.profile_info);
        nameView = (TextView) view.findViewById(R.id.profile_name);
        nameEditView = (EditText) view.findViewById(R.id.profile_name_edit);
        avatarView = (ImageView) view.findViewById(R.id.profile_avatar);
        ratingView = (TextView) view.findViewById(R.id.profile_rating);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // A tap on profile_info and a tap on profile_signup both send the same local
        // "show_profile" broadcast; other ids receive no handler from this class except
        // profile_name and sign_up_info.
        switch (viewId) {
            case R.id.profile_info:
            case R.id.profile_signup: {
                Intent i = new Intent("ru.ralrorel.show_profile");
                LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(i);
                break;
            }
            // profile name edit.
            case R.id.profile_name:
                // INVISIBLE, not GONE, keeps the name's space in the layout while the editor is
                // visible. The editor is given the current text and the editor-action listener
                // just before it is shown.
                nameView.setVisibility(View.INVISIBLE);
                nameEditView.setText(nameView.getText());
                nameEditView.setOnEditorActionListener(this);
                nameEditView.setVisibility(View.VISIBLE);
                mListener.showSoftKeyboard(nameEditView);
                break;
            case R.id.sign_up_info: {
                Context context = v.getContext();
                // Opens a dialog that explains sign-up; its OK button has no action of its own.
                BaseAlertDialog.newInstance(context)
                        .setTitle(R.string.sign_up_info_title)
                        .setMessage(R.string.sign_up_info_msg)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                break;
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only Done on the name editor reports a name; the view stays in edit mode until setupInfo
        // runs again. Returning false leaves the action unconsumed, so the editor's default
        // handling still runs.
        if (v.equals(nameEditView) && (actionId == EditorInfo.IME_ACTION_DONE)) {
            String newProfileName = v.getText().toString();
            mListener.onProfileDidEdit(newProfileName);
        }
        return false;
    }

    /**
     * Passing false detaches the handler from the sign-up view, the info icon and the profile
     * block by setting null; the name view's handler set by setEditable is not changed.
     */
    public void setClickable(boolean clickable) {
        View.OnClickListener listener = null;
        if (clickable) {
            listener = this;
        }

        signupView.setOnClickListener(listener);
        if (signupInfoView != null) {
            signupInfoView.setOnClickListener(listener);
        }
        profileInfo.setOnClickListener(listener);
    }

    public void setEditable(EditListener listener) {
        mListener = listener;
        nameView.setOnClickListener(this);
    }

    /**
     * Always leaves edit mode first: it removes the editor listener so a late Done is not
     * reported, then hides the editor and shows the plain name. A null user shows the sign-up
     * parts and hides the profile block.
     */
    public void setupInfo(User user) {
        // reset edit view
        nameEditView.setOnEditorActionListener(null);
        nameEditView.clearFocus();
        nameEditView.setVisibility(View.INVISIBLE);
        nameView.setVisibility(View.VISIBLE);

        if (user != null) {
            signupView.setVisibility(View.GONE);
            if (signupInfoView != null) {
                signupInfoView.setVisibility(View.GONE);
            }

            nameView.setText(user.getNickname());
            // Builds the label from the rating string resource followed by ": " and the user's
            // rating; a rating of 4 gives "<label>: 4".
            String rating = ratingView.getContext().getString(R.string.rating);
            rating += ": " + user.getRating();
            ratingView.setText(rating);

            profileInfo.setVisibility(View.VISIBLE);
        } else {
            signupView.setVisibility(View.VISIBLE);
            if (signupInfoView != null) {
                signupInfoView.setVisibility(View.VISIBLE);
            }

            profileInfo.setVisibility(View.GONE);
        }
    }
}
