/*
 * Volley request that decodes a JSON response with Gson into a caller-given BaseResponse subclass.
 * Both constructors register one RequestFuture as both the success and the error listener, so
 * callers wait on that future for the parsed object or a ParseError. Two static switches, shared
 * by all instances, control verbose logging and a simulated slow parse.
 */
package ru.ralrorel.common.net;

import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class JsonObjectRequest<RESPONSE extends BaseResponse> extends JsonRequest<RESPONSE> {
    /**
     * Static, so enableDebugLogging changes logging for every instance and subclass at once; it
     * also gates the sleep in delay.
     */
    private static boolean DEBUG = false;
    /**
     * Has effect only while DEBUG is true as well, because delay sleeps only in that case.
     */
    private static boolean EMULATE_SLOW_NETWORK = false;
    protected String TAG = getClass().getSimpleName();
    protected Uri mUri;
    private RequestFuture<RESPONSE> mFuture;
    /**
     * Raw Class handed to Gson; the cast to RESPONSE is unchecked in parseNetworkResponse.
     */
    private Class mResponseClass;

    public static void enableDebugLogging(boolean enable) {
        DEBUG = enable;
    }

    /**
     * GET request on {@code uri}.
     *
     * @param uri
     * @param future
     * @param responseClass
     */
    public JsonObjectRequest(Uri uri, RequestFuture<RESPONSE> future, Class<RESPONSE> responseClass) {
        // GET by default
        super(Method.GET, uri.toString(), null, future, future);
        if (DEBUG) Log.v(TAG, String.format("BaseRequest get uri=%s", uri));
        mUri = uri;
        mFuture = future;
        mResponseClass = responseClass;
    }

    /**
     * POST request on {@code uri}.
     *
     * @param uri
     * @param data
     * @param future
     * @param responseClass
     */
    public JsonObjectRequest(Uri uri, JSONObject data, RequestFuture<RESPONSE> future, Class<RESPONSE> responseClass) {
        // A null data object sends no body; otherwise its JSON text becomes the POST body.
        super(Method.POST, uri.toString(), data != null ? data.toString() : null, future, future);
        if (DEBUG) Log.v(TAG, String.format("BaseRequest post uri=%s", uri));
        mUri = uri;
        mFuture = future;
        mResponseClass = responseClass;
    }

    public static void setEmulateSlowNetwork(boolean emulate) {
        EMULATE_SLOW_NETWORK = emulate;
    }

    @Override
    public String getUrl() {
        return mUri.toString();
    }

    public RequestFuture<RESPONSE> getFuture() {
        return mFuture;
    }

    @Override
    protected Response<RESPONSE> parseNetworkResponse(NetworkResponse response) {
        // With DEBUG also set, this stalls the parsing thread for five seconds before decoding.
        if (EMULATE_SLOW_NETWORK) {
            delay(5);
        }
        Response<RESPONSE> result = null;
        try {
            // Decodes the bytes with the charset named in the response headers; HttpHeaderParser
            // falls back to a default when none is named.
            final String jsonStr = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            if (DEBUG) Log.v(TAG, String.format("parseNetworkResponse response=%s", jsonStr));

            Gson gson = new Gson();
            final RESPONSE object = (RESPONSE) gson.fromJson(jsonStr, mResponseClass);
            // Gson can yield null instead of throwing; that case becomes a ParseError wrapping a
            // NullPointerException, so the future fails rather than succeeding with null.
            if (object != null) {
                result = Response.success(object, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                ParseError error = new ParseError(new NullPointerException("object == null"));
                result = Response.error(error);
            }
        } catch (UnsupportedEncodingException e) {
            ParseError error = new ParseError(e);
            result = Response.error(error);
        }

        return result;
    }

    private void delay(int seconds) {
        if (DEBUG) Log.v(TAG, String.format("delay seconds=%d", seconds));
        // An interrupt ends the wait early and is printed rather than propagated.
        if (DEBUG) {
            try {
                TimeUnit.SECONDS.sleep(seconds);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
