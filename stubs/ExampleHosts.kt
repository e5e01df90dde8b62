/*
 * Stand-in for the network between the app and its servers: sends the app's https URLs for
 * attendance.example and app.example to the local stand-in servers on 127.0.0.1, from the test or
 * run side, so main code keeps its URLs. The factory can be set once per JVM, and Robolectric loads
 * these classes once per sandbox, so the installed flag and each host's port live in System
 * properties.
 */
package stubs

import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object ExampleHosts {

    /** Sends https://host/... to http://127.0.0.1:port/... from now on. */
    @JvmStatic
    fun route(host: String, port: Int) {
        install()
        System.setProperty("stubs.port.$host", port.toString())
    }

    /** Sends the host nowhere, as when its server is down. */
    @JvmStatic
    fun unroute(host: String) {
        install()
        System.clearProperty("stubs.port.$host")
    }

    private fun install() {
        if (System.getProperty("stubs.hosts.installed") == null) {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler() else null }
            System.setProperty("stubs.hosts.installed", "true")
        }
    }

    private class Handler : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            val port = System.getProperty("stubs.port." + url.host) ?: throw IOException("no route to " + url.host)
            return URL("http", "127.0.0.1", port.toInt(), url.file).openConnection()
        }
    }
}
