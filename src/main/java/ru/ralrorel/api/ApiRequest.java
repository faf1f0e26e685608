/*
 * A JSON request whose result arrives two ways: the superclass is given a new RequestFuture, which
 * callers such as the token code read through getFuture(), and an optional ApiCallback is told of
 * success or failure, tagged with the request code. deliverResponse first passes the parser to the
 * superclass and then checks its err field. It routes OK to onComplete and any other code to
 * onError as a ResultWithErrorException. A WRONG_CLIENT code also makes the controller reset its
 * tokens.
 */
package ru.ralrorel.api;

import android.net.Uri;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import ru.ralrorel.common.net.JsonObjectRequest;
import ru.ralrorel.error.ResultWithErrorException;
import ru.ralrorel.parsers.AbstractParser;

/**
 * Worker class for requesting server and serializing response and returns it to the caller.
 */
public class ApiRequest<C, T extends AbstractParser> extends JsonObjectRequest<T> {

    private Api mController;
    private C mRequestCode;
    private ApiCallback<C, T> mCallback;

    /**
     * <p> Constructor without callback </p>
     *
     * @param controller API controller
     * @param uri        request uri
     * @param clazz      class to serialize
     * @param code       API code
     */
    public ApiRequest(final Api controller, final Uri uri, final Class<T> clazz, final C code) {
        super(uri, RequestFuture.<T>newFuture(), clazz);
        mController = controller;
        mRequestCode = code;
        mCallback = null;
    }

    /**
     * <p> Constructor with callback </p>
     *
     * @param controller API controller
     * @param uri        request uri
     * @param clazz      class to serialize
     * @param code       API code
     * @param callback   receives the result
     */
    public ApiRequest(final Api controller, final Uri uri, final Class<T> clazz,
                      final C code, final ApiCallback<C, T> callback) {
        super(uri, RequestFuture.<T>newFuture(), clazz);
        mController = controller;
        mRequestCode = code;
        mCallback = callback;
    }

    /**
     * <p> This method appends token to uri. </p>
     */
    public void setToken(final String token) {
        mUri = RalroRelHttpApi.appendTokenToUri(mUri, token, true);
    }

    @Override
    protected void deliverResponse(final T parser) {
        // The superclass gets every parser, including those with error codes, so anyone waiting on
        // the future must check isSuccess themselves, as the token code does.
        super.deliverResponse(parser);

        final int err = parser.getErr();
        if (err == Codes.OK) {
            handleResponse(parser);
        } else {
            switch (err) {
                case Codes.WRONG_CLIENT:
                    mController.resetTokens();
                    // falls through: the caller still gets the error
                default:
                    final String error = "checkResponseCode failed";
                    handleError(new ResultWithErrorException(error, err));
                    break;
            }
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
        handleError(error);
    }

    private void handleResponse(final T parser) {
        if (mCallback != null) {
            mCallback.onComplete(mRequestCode, parser);
        }
    }

    /**
     * Public so that outside code can report a failure. With no callback, as with the
     * callback-less constructor, the error is dropped.
     */
    public void handleError(Throwable e) {
        if (mCallback != null) {
            mCallback.onError(mRequestCode, e);
        }
    }
}
