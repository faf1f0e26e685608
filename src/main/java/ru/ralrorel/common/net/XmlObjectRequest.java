/*
 * Volley request that turns an XML response into an instance of a caller-given class with the
 * Simple XML Persister. Callers either pass the HTTP method explicitly or let the short
 * constructor infer it from whether a body is supplied, and results reach the given listeners.
 */
package ru.ralrorel.common.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class XmlObjectRequest<RESPONSE> extends XmlRequest<RESPONSE> {
    private Class mResponseClass;

    public XmlObjectRequest(int method, String url, String outdata,
                            Response.Listener<RESPONSE> listener, Response.ErrorListener errorListener, Class<RESPONSE> responseClass) {
        super(method, url, outdata, listener, errorListener);
        mResponseClass = responseClass;
    }

    public XmlObjectRequest(String url, String outdata, Response.Listener<RESPONSE> listener,
                            Response.ErrorListener errorListener, Class<RESPONSE> responseClass) {
        // A null body means GET, and any non-null body means POST.
        this(outdata == null ? Method.GET : Method.POST, url, outdata, listener, errorListener, responseClass);
    }

    @Override
    protected Response<RESPONSE> parseNetworkResponse(NetworkResponse response) {
        Response<RESPONSE> result = null;
        try {
            final String xml = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            final Serializer serializer = new Persister();
            RESPONSE object = (RESPONSE) serializer.read(mResponseClass, xml);
            result = Response.success(object, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            ParseError error = new ParseError(e);
            result = Response.error(error);
        } catch (Exception e) {
            ParseError error = new ParseError(e);
            result = Response.error(error);
        }
        return result;
    }
}
