/*
 * A Volley request that sends an optional string body as UTF-8 XML and delivers the parsed result
 * to a listener; subclasses supply parseNetworkResponse. cancel and deliverResponse both touch the
 * listener under mLock, so a delivery that reads the listener after cancel sees null and drops the
 * response.
 */
package ru.ralrorel.common.net;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;

/**
 * The XML counterpart of Volley's JsonRequest: sends {@code requestBody} as UTF-8 XML and hands
 * the parsed response to the listener. Subclasses parse the response.
 */
public abstract class XmlRequest<T> extends Request<T> {
    private static final String PROTOCOL_CHARSET = "utf-8";
    private static final String PROTOCOL_CONTENT_TYPE = "application/xml; charset=" + PROTOCOL_CHARSET;

    private final Object mLock = new Object();
    /**
     * Not final because cancel clears it, which also lets the listener and what it refers to be
     * released.
     */
    private Response.Listener<T> mListener;
    private final String mRequestBody;

    public XmlRequest(int method, String url, String requestBody, Response.Listener<T> listener,
                      Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mRequestBody = requestBody;
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (mLock) {
            mListener = null;
        }
    }

    @Override
    protected void deliverResponse(T response) {
        Response.Listener<T> listener;
        synchronized (mLock) {
            listener = mListener;
        }
        // Null after cancel, so a cancelled request delivers nothing.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body sends no body at all.
            return mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch is not reached in
            // practice; null is returned to keep going.
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, PROTOCOL_CHARSET);
            return null;
        }
    }
}
