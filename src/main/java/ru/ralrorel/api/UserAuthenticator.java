/*
 * Keeps the signed-in user's state in the app's private SharedPreferences file named after the
 * package: API token, user JSON, auth provider id and phone. A user counts as signed in when a
 * token is stored and differs from RalrorelContract.UNAUTHORIZED. Signing out writes that value
 * back rather than deleting the key. Every setter stages edits on the one shared editor and then
 * calls apply(), so values staged by earlier calls are handed on together.
 */
package ru.ralrorel.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import ru.ralrorel.error.AccessDeniedException;
import ru.ralrorel.model.Phone;
import ru.ralrorel.model.User;
import ru.ralrorel.utils.CompatUtils;

public class UserAuthenticator {
    private static final String USED_AUTH_PROVIDER = "used_auth_provider";
    private static final String USER_INFO = "user_info";
    private static final String USER_TOKEN = "user_token";

    private static final String phone_country_code = "phone_country_code";
    private static final String phone_calling_code = "phone_calling_code";
    private static final String phone_number = "phone_number";

    private static final int NO_AUTH_PROVIDER = -1;

    private static boolean DEBUG = false;

    private SharedPreferences appSharedPrefs;
    /**
     * One editor, made in the constructor and reused by every setter; puts build up on it until
     * apply().
     */
    private SharedPreferences.Editor prefsEditor;

    private final String TAG = this.getClass().getSimpleName();

    public static void enableDebugLogging(boolean enable) {
        DEBUG = enable;
    }

    public UserAuthenticator(Context context) {
        if (DEBUG) Log.v(TAG, String.format("newInstance packageName=%s", context.getPackageName()));
        this.appSharedPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        this.prefsEditor = appSharedPrefs.edit();
    }

    /**
     * Returns currently authorized user's API token, or throws an exception
     * if the user is not logged in (does not have a token).
     * @return An API token.
     * @throws AccessDeniedException if a cached token could not be found.
     */
    String getToken() throws AccessDeniedException {
        // A missing key falls back to the sentinel, so both no key and a signed-out value throw.
        String token = appSharedPrefs.getString(USER_TOKEN, RalrorelContract.UNAUTHORIZED);
        if (token.equals(RalrorelContract.UNAUTHORIZED)) {
            throw new AccessDeniedException("requestTokenSync: no user token");
        } else {
            return token;
        }
    }

    void setToken(String token) {
        if (DEBUG) Log.v(TAG, "setToken");
        prefsEditor.putString(USER_TOKEN, token);
        apply();
    }

    public boolean isAuthorized() {
        try {
            getToken();
            return true;
        } catch (AccessDeniedException ex) {
            return false;
        }
    }

    public User getUser() throws AccessDeniedException {
        // Called only for its exception: without a token no user is returned, even if user JSON is
        // stored.
        getToken();
        String json = appSharedPrefs.getString(USER_INFO, "");
        User user;
        try {
            // An empty string raises the same exception as malformed JSON, so both cases sign out
            // and rethrow as AccessDeniedException.
            if (json.equals("")) throw new JsonSyntaxException("json is empty");
            user = new Gson().fromJson(json, User.class);
        } catch (JsonSyntaxException exp) {
            signOut();
            throw new AccessDeniedException("user info not valid", exp);
        }
        // The provider id is read from its own key, -1 if none is stored, and set on the parsed
        // user.
        user.setAuthProvider(getAuthProvider());
        return user;
    }

    public void setUser(User user, int authProvider) {
        // The provider id is stored and applied even when user is null.
        setAuthProvider(authProvider);
        if (user != null) {
            String json = new Gson().toJson(user);
            if (DEBUG) Log.v(TAG, String.format("setUser %s", json));
            prefsEditor.putString(USER_INFO, json);
        } else {
            prefsEditor.remove(USER_INFO);
            // A null user also signs the token out; setToken applies, and the removal staged above
            // is handed on with it.
            setToken(RalrorelContract.UNAUTHORIZED);
        }
        apply();
    }

    public Phone getPhone() {
        // The country code alone decides whether a phone exists; a missing calling code reads as
        // -1 and a missing number as null.
        boolean found = appSharedPrefs.contains(phone_country_code);
        Phone phone = null;
        if (found) {
            String countryCode = appSharedPrefs.getString(phone_country_code, null);
            int callingCode = appSharedPrefs.getInt(phone_calling_code, -1);
            String number = appSharedPrefs.getString(phone_number, null);
            phone = new Phone(countryCode, callingCode, number);
        }
        return phone;
    }

    public void setPhone(Phone phone) {
        if (phone != null) {
            prefsEditor.putString(phone_country_code, phone.getCountryCode());
            prefsEditor.putInt(phone_calling_code, phone.getCallingCode());
            prefsEditor.putString(phone_number, phone.getNumber());
        } else {
            prefsEditor.remove(phone_country_code);
            prefsEditor.remove(phone_calling_code);
            prefsEditor.remove(phone_number);
        }
        apply();
    }

    public void signOut() {
        // Stores provider -1, drops the user info and resets the token to the sentinel, then
        // clears all three phone keys.
        setUser(null, NO_AUTH_PROVIDER);
        setPhone(null);
    }

    private int getAuthProvider() {
        return appSharedPrefs.getInt(USED_AUTH_PROVIDER, NO_AUTH_PROVIDER);
    }

    private void setAuthProvider(int authProvider) {
        prefsEditor.putInt(USED_AUTH_PROVIDER, authProvider);
        apply();
    }

    private void apply() {
        CompatUtils.SharedPreferencesApply(prefsEditor);
    }
}
