/*
 * Gets the result of a user token request, either the token bundle or a cancel, keyed by request
 * code.
 */
package ru.ralrorel.multitoplivo.controllers;

import android.os.Bundle;

public interface UserTokenReceiver {

    void tokenReceived(int requestCode, Bundle token);

    void tokenCancelled(int requestCode);
}
