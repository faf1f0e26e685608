// Stand-in for Google Play services' GoogleAuthException (auth): a sign-in that failed.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
