/*
 * Stand-in for the app page server: answers GET /index.html with the page it is given, and 404
 * while it has none or for any other path.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class AppPageServer(@Volatile var page: String?) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/", ::handle)
        server.start()
    }

    fun port(): Int = server.address.port

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val current = page
        val found = current != null && exchange.requestMethod == "GET" && exchange.requestURI.path == "/index.html"
        val answer = (if (found) current!! else "not found").toByteArray()
        exchange.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(if (found) 200 else 404, answer.size.toLong())
        exchange.responseBody.write(answer)
        exchange.close()
    }
}
