/*
 * Stand-in for android.net.http.AndroidHttpClient, the platform's Apache HTTP client that Android
 * has dropped (android-all 35 has none). Only what Api.post calls: newInstance, execute, close.
 * It runs over Apache httpclient 4.5.14, for plain http only: the SSL classes of httpclient clash
 * with the old org.apache.http.conn.ssl classes that android-all still holds.
 */
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

import java.io.IOException;

public final class AndroidHttpClient {
    private final CloseableHttpClient mClient;

    private AndroidHttpClient(String userAgent) {
        // Only the http scheme is registered, so an https request fails here, while the platform
        // client also handles https.
        BasicHttpClientConnectionManager connections = new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        mClient = HttpClientBuilder.create().setUserAgent(userAgent).setConnectionManager(connections)
                .disableRedirectHandling().build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    /**
     * Sends the request; its own params (e.g. a connection timeout) apply.
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    /**
     * Releases the connections; a response's content must be read before.
     */
    public void close() {
        try {
            mClient.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
