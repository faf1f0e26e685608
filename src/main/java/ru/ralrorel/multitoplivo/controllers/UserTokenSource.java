/*
 * Starts a token request; the outcome goes to the receiver with the same request code.
 */
package ru.ralrorel.multitoplivo.controllers;

import android.os.Bundle;

public interface UserTokenSource {

    void getUserToken(int requestCode, UserTokenReceiver receiver, Bundle params);
}
