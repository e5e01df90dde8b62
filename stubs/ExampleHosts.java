/*
 * Stand-in for the network between the app and its servers: sends the app's https URLs for
 * attendance.example and app.example to the local stand-in servers on 127.0.0.1, from the test or
 * run side, so main code keeps its URLs. The factory can be set once per JVM, and Robolectric loads
 * these classes once per sandbox, so the installed flag and each host's port live in System
 * properties.
 */
package stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class ExampleHosts {
    private ExampleHosts() {
    }

    /** Sends https://host/... to http://127.0.0.1:port/... from now on. */
    public static void route(String host, int port) {
        System.setProperty("stubs.port." + host, String.valueOf(port));
        if (System.getProperty("stubs.hosts.installed") == null) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
            System.setProperty("stubs.hosts.installed", "true");
        }
    }

    /** Sends the host nowhere, as when its server is down. */
    public static void unroute(String host) {
        System.clearProperty("stubs.port." + host);
    }

    private static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String port = System.getProperty("stubs.port." + url.getHost());
            if (port == null) {
                throw new IOException("no route to " + url.getHost());
            }
            return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection();
        }
    }
}
