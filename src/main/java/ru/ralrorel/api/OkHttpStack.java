/*
 * Plugs OkHttp into Volley: HurlStack builds and runs its requests over HttpURLConnection, and
 * createConnection is overridden so each connection is opened by one OkUrlFactory held by this
 * stack.
 */
package ru.ralrorel.api;

import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Volley's HTTP stack with its connections opened by OkHttp.
 */
public class OkHttpStack extends HurlStack {
    private final OkUrlFactory mFactory;

    public OkHttpStack() {
        // One client for the life of this stack, so all its requests share the client's connection
        // pool.
        mFactory = new OkUrlFactory(new OkHttpClient());
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        return mFactory.open(url);
    }
}
