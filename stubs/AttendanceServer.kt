/*
 * Stand-in for the attendance server: takes POST /api/sync/{key} with
 * {"buttons":{...},"records":[...]}, keeps the records per key and answers 200; a body that is not
 * that JSON gets 400, and anything else 404.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class AttendanceServer {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val records = ConcurrentHashMap<String, MutableList<JSONObject>>()

    init {
        server.createContext("/api/sync/", ::handle)
        server.start()
    }

    fun port(): Int = server.address.port

    /** The records received so far for a key, in arrival order. */
    fun records(key: String): List<JSONObject> = records[key].orEmpty().toList()

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val key = exchange.requestURI.path.removePrefix("/api/sync/")
        var status = 404
        if (exchange.requestMethod == "POST" && key.isNotEmpty() && '/' !in key) {
            status = try {
                val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                body.getJSONObject("buttons")
                val list = body.getJSONArray("records")
                val received = List(list.length()) { list.getJSONObject(it) }
                synchronized(records) { records.getOrPut(key) { mutableListOf() }.addAll(received) }
                200
            } catch (e: Exception) {
                400
            }
        }
        val answer = """{"ok":${status == 200}}""".toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, answer.size.toLong())
        exchange.responseBody.write(answer)
        exchange.close()
    }
}
