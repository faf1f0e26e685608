/*
 * Volley request for the towing API that sends an XML body. A response whose own isSuccess() is
 * false is turned into a Volley error, so the listener only sees successful results and the
 * errorListener gets the rest.
 */
package ru.ralrorel.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import ru.ralrorel.common.net.XmlObjectRequest;
import ru.ralrorel.error.ResultWithErrorException;

public class AllEvacRequest<RESPONSE extends AllEvacApi.Response> extends XmlObjectRequest<RESPONSE> {

    public AllEvacRequest(String url, String body, Response.Listener<RESPONSE> listener,
                          Response.ErrorListener errorListener, Class<RESPONSE> clazz) {
        super(url, body, listener, errorListener, clazz);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-agent", "android");
        return headers;
    }

    @Override
    protected Response<RESPONSE> parseNetworkResponse(NetworkResponse response) {
        Response<RESPONSE> parsed = super.parseNetworkResponse(response);
        if (parsed.isSuccess()) {
            RESPONSE result = parsed.result;
            // The error carries the result's responseCode and its toString in the message.
            if (!result.isSuccess()) {
                parsed = Response.error(new
                        ResultWithErrorException(String.format("parseNetworkResponse with error=%s", result), result.responseCode()));
            }
        }
        return parsed;
    }
}
