// Stand-in for the album upload API server that Uploader talks to, which can't be had here:
// in memory, on this machine only, written from what Uploader sends and reads; item ids come
// from Uploader.serverId.
package stubs

import app.lately.autoshare.Uploader
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/** Starts the stand-in on [port] (0 for any free one), holding the albums [codes]. */
fun startAlbumServer(port: Int, key: String, maxBody: Long, codes: List<String>): HttpServer {
    // album code -> item id -> kinds received
    val albums = codes.associateWith { linkedMapOf<String, MutableSet<String>>() }
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/v1/albums/") { ex ->
        val read = ex.requestBody.use { it.transferTo(OutputStream.nullOutputStream()) }
        val parts = ex.requestURI.rawPath.split("/").drop(3).map(::dec)
        val album = albums[parts[0]]
        var answer = ""
        val status = when {
            ex.requestHeaders.getFirst("Authorization") != "Bearer $key" -> 403
            album == null -> 404
            ex.requestMethod == "GET" && parts.size == 1 -> {
                answer = JSONObject().put("items", JSONArray(album.map { (id, kinds) ->
                    JSONObject().put("id", id).put("hasOriginal", "original" in kinds)
                })).toString()
                200
            }
            ex.requestMethod != "PUT" || parts.size != 4 || parts[1] != "items" -> 404
            (ex.requestHeaders.getFirst("Content-Length")?.toLong() ?: 0) > maxBody -> 413
            else -> {
                val id = Uploader.serverId(parts[2])
                album.getOrPut(id) { mutableSetOf() }.add(parts[3])
                val h = ex.requestHeaders
                println("${parts[0]} $id ${parts[3]} $read bytes, name ${dec(h.getFirst("x-name") ?: "")}, type ${h.getFirst("x-type")}")
                200
            }
        }
        val bytes = answer.toByteArray()
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    server.start()
    return server
}

/** Percent-decodes a path segment or header; a literal '+' stays a '+'. */
private fun dec(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

/** Arguments: port, API key, largest body in bytes, album codes. */
fun main(args: Array<String>) {
    val server = startAlbumServer(args[0].toInt(), args[1], args[2].toLong(), args.drop(3))
    println("album server stand-in on http://localhost:${server.address.port}")
}
