/*
 * Volley error whose message joins an error text and a numeric code.
 */
package ru.ralrorel.error;

import com.android.volley.VolleyError;

public class ResultWithErrorException extends VolleyError {
    public ResultWithErrorException(String errorMsg, int errorCode) {
        // For example, ("denied", 5) gives the message "denied code=5".
        super(String.format("%s code=%d", errorMsg, errorCode));
    }
}
