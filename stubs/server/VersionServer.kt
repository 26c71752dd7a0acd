/*
 * Stand-in for the app maker's version server behind ApiInterface, which can't be had: it answers
 * GET checkVersion?versionCode=N on 127.0.0.1 from its own settings. Below lowestSupported the
 * answer is a forced update, below latest an update, else neither.
 */
package versionserver

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress

class VersionServer(private val latest: Int, private val lowestSupported: Int, private val storeUrl: String) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The base URL for ApiClient. */
    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/checkVersion") { exchange ->
            val versionCode = Regex("versionCode=(\\d+)").find(exchange.requestURI.query)!!.groupValues[1].toInt()
            val body = "{\"isForceupdate\":${versionCode < lowestSupported},\"isUpdate\":${versionCode < latest},\"url\":\"$storeUrl\"}"
                    .toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() {
        server.stop(0)
    }
}
