/*
 * Starts the stand-ins for the app's server (AppServer) and the towing service (TowingServer) in
 * this process, on one port of 127.0.0.1, with the page the app's network check fetches at "/",
 * and sets the setting that points the app at them: the system property "ralrorel.server".
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StandIns {
    /** The setting: the stand-ins' base address, e.g. http://127.0.0.1:40123. */
    public static final String SETTING = "ralrorel.server";

    private static StandIns sRunning;

    public final AppServer app;
    public final TowingServer towing;
    public final String base;
    private final HttpServer mServer;

    private StandIns() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + mServer.getAddress().getPort();
        app = new AppServer(base);
        towing = new TowingServer(app.evacUid());
        mServer.createContext(AppServer.PATH, app);
        mServer.createContext(TowingServer.PATH, towing);
        mServer.createContext("/", ex -> AppServer.reply(ex, 200, "text/html; charset=utf-8",
                "<html><body>ok</body></html>".getBytes(StandardCharsets.UTF_8)));
        mServer.start();
    }

    /**
     * Starts the stand-ins, once a process (the app keeps its Api for the process, so they stay on
     * one address and keep what was posted), and sets the setting to their address.
     */
    public static synchronized StandIns start() throws IOException {
        if (sRunning == null) sRunning = new StandIns();
        System.setProperty(SETTING, sRunning.base);
        return sRunning;
    }

    /** Stops the stand-ins and clears the setting. */
    public static synchronized void stop() {
        if (sRunning != null) sRunning.mServer.stop(0);
        sRunning = null;
        System.clearProperty(SETTING);
    }
}
