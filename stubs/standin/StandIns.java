/*
 * Starts the stand-ins for the app's server (AppServer) and the towing service (TowingServer) in
 * this process, on one port of 127.0.0.1, with the page the app's network check fetches at "/",
 * and sets the setting that points the app at them: the system property "ralrorel.server".
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class StandIns {
    /** The setting: the stand-ins' base address, e.g. http://127.0.0.1:40123. */
    public static final String SETTING = "ralrorel.server";

    private static StandIns sRunning;

    /** Null when another class loader of this process (another Robolectric sandbox) serves the address. */
    public final AppServer app;
    public final TowingServer towing;
    public final String base;
    private HttpServer mServer;

    private StandIns(int port) throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            if (port == 0) throw e;
            server = null;
        }
        base = "http://127.0.0.1:" + (server == null ? port : server.getAddress().getPort());
        app = server == null ? null : new AppServer(base);
        towing = server == null ? null : new TowingServer(app.evacUid());
        if (server == null) return;
        serve(server);
    }

    private void serve(HttpServer server) {
        server.createContext(AppServer.PATH, app);
        server.createContext(TowingServer.PATH, towing);
        server.createContext("/", ex -> AppServer.reply(ex, 200, "text/html; charset=utf-8",
                "<html><body>ok</body></html>".getBytes(StandardCharsets.UTF_8)));
        server.start();
        mServer = server;
    }

    /**
     * Takes the stand-ins off the network (their address refuses connections) or puts them back
     * on it, at the same address and with what they hold: a test's device without a network.
     */
    public synchronized void setOnline(boolean online) throws IOException {
        if (app == null || online == (mServer != null)) return;
        if (online) {
            serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(base).getPort()), 0));
        } else {
            mServer.stop(0);
            mServer = null;
        }
    }

    /**
     * Starts the stand-ins once a process (the app keeps its Api for the process, so they stay on
     * one address and keep what was posted) and sets the setting to their address. When the setting
     * is already given (the test runs get a free port from the build, so that the app made before a
     * test's own start already points here) they take that port.
     */
    public static synchronized StandIns start() throws IOException {
        if (sRunning == null) {
            String setting = System.getProperty(SETTING);
            sRunning = new StandIns(setting == null ? 0 : URI.create(setting).getPort());
        }
        System.setProperty(SETTING, sRunning.base);
        return sRunning;
    }
}
