/*
 * Keeps exactly one fragment in the window's root container and swaps it as the user signs in or
 * out. The first fragment depends on whether UserAuthenticator finds a stored user. After that,
 * the fragments' callbacks (sign-in done, sign-out, show uploads) replace it through showFragment.
 * Only the uploads step goes on the back stack.
 */
package ru.ralrorel.multitoplivo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.ralrorel.api.UserAuthenticator;
import ru.ralrorel.error.AccessDeniedException;
import ru.ralrorel.model.User;
import ru.ralrorel.multitoplivo.ui.ProfileFragment;
import ru.ralrorel.multitoplivo.ui.SigninProvidersFragment;
import ru.ralrorel.multitoplivo.ui.UploadsFragment;

/**
 * Sign-in and profile. A signed-out user gets the providers list; a completed sign-in or a stored
 * user gets the profile, whose queue row opens the uploads list. Started for a result by
 * BaseLocationActivity.getUserToken: ProfileFragment returns RESULT_OK with this activity's intent
 * and finishes it when "user_token_close_after_signup" is set.
 */
public class ProfileActivity extends BaseActivity implements
        SigninProvidersFragment.SingInProvidersListener, ProfileFragment.ProfileListener {

    public static Intent getIntent(Context packageContext) {
        return new Intent(packageContext, ProfileActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the shown fragment.
        if (savedInstanceState == null) {
            Fragment fragment;
            try {
                // An AccessDeniedException from getUser leads to the providers list instead of the
                // profile.
                User user = new UserAuthenticator(this).getUser();
                fragment = ProfileFragment.newInstance(user.getAuthProvider());
            } catch (AccessDeniedException e) {
                fragment = SigninProvidersFragment.newInstance();
            }
            // No back-stack entry, so Back from this first fragment leaves the activity.
            showFragment(fragment, false);
        }
    }

    @Override
    public void onAuthComplete(int authProvider) {
        // The providers list is replaced without a back-stack entry, so Back from the profile does
        // not return to sign-in.
        showFragment(ProfileFragment.newInstance(authProvider), false);
    }

    @Override
    public void signOut() {
        // Also replaced without a back-stack entry, so Back leaves the screen rather than
        // reopening the signed-out profile.
        showFragment(SigninProvidersFragment.newInstance(), false);
    }

    @Override
    public void showUploads() {
        // Back returns to the profile.
        showFragment(UploadsFragment.newInstance(), true);
    }

    /**
     * Every fragment goes into android.R.id.content, the window's root container, because this
     * activity sets no layout of its own.
     */
    private void showFragment(Fragment fragment, boolean addToBackStack) {
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment);
        if (addToBackStack) {
            // A null name is enough because the entries are only popped by Back.
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
