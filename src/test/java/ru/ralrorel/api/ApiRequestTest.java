/*
 * Runs a local HTTP server that answers every path with a JSON reply whose err is the path's text.
 * It sends ApiRequests to that server through a real Volley queue and checks which ApiCallback
 * method fires for success, for a plain error code and for 7003. mResult holds whatever the last
 * callback received and is cleared before each error case, so a stale result cannot make an
 * assertion pass.
 */
package ru.ralrorel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import ru.ralrorel.error.ResultWithErrorException;
import ru.ralrorel.parsers.TokenRandResponse;

/**
 * A reply with an error code, read by Gson through Volley over OkHttpStack, reaches ApiRequest's
 * error path; 7003 (wrong client) resets the tokens and reports the error too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiRequestTest {
    private HttpServer mServer;
    private RequestQueue mQueue;
    private Api mApi;
    private Object mResult;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which send reads back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            // The path minus its leading slash becomes the code, e.g. /7004 gives
            // {"err":7004,"rand":"r1"}.
            String err = exchange.getRequestURI().getPath().substring(1);
            byte[] body = ("{\"err\":" + err + ",\"rand\":\"r1\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // Status 200 with the exact body length, so the error code lives only in the JSON and
            // never in the HTTP status.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        mApi = Api.createInstance(ctx, false, false, false, null);
        mQueue = Volley.newRequestQueue(ctx, new OkHttpStack());
    }

    @After
    public void tearDown() {
        mQueue.stop();
        mServer.stop(0);
    }

    private void send(String err) throws InterruptedException {
        Uri uri = Uri.parse("http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + err);
        ApiRequest<Integer, TokenRandResponse> request = new ApiRequest<>(mApi, uri, TokenRandResponse.class, 1,
                new ApiCallback<Integer, TokenRandResponse>() {
                    @Override
                    public void onComplete(Integer code, TokenRandResponse obj) {
                        // Success stores the parsed reply and error stores the exception; the test
                        // reads mResult afterwards.
                        mResult = obj;
                    }

                    @Override
                    public void onError(Integer code, Throwable e) {
                        mResult = e;
                    }
                });
        // A one-element array, so that the listener lambda can set it.
        final boolean[] finished = {false};
        mQueue.addRequestFinishedListener(r -> finished[0] = true);
        mQueue.add(request);
        // Volley delivers on the main looper, then finishes the request
        for (int i = 0; i < 500 && !finished[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(finished[0]);
    }

    @Test
    public void errorCodeReachesTheErrorPathAndWrongClientResetsTheTokens() throws Exception {
        send("0");
        assertEquals("r1", ((TokenRandResponse) mResult).getRand());

        mResult = null;
        // 7004 is a non-zero code other than 7003, so it takes the plain error path.
        send("7004");
        assertTrue(mResult instanceof ResultWithErrorException);
        assertEquals("checkResponseCode failed code=7004", ((Throwable) mResult).getMessage());

        UserAuthenticator user = new UserAuthenticator(RuntimeEnvironment.getApplication());
        // A stored token makes the user authorized before the 7003 reply arrives.
        user.setToken("user-token");
        assertTrue(user.isAuthorized());
        mResult = null;
        send("7003");
        assertEquals("checkResponseCode failed code=7003", ((ResultWithErrorException) mResult).getMessage());
        // The 7003 reply cleared the token as seen by this separately built UserAuthenticator.
        assertFalse(user.isAuthorized());
    }
}
