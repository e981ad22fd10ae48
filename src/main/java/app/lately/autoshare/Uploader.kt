/*
 * Talks to an HTTP album API with bearer-key auth. put streams one item's bytes to a per-asset,
 * per-kind path and turns the status into a Result, while existing lists the items that already
 * have an original on the server. Each call opens its own connection and disconnects in finally,
 * so the class keeps no state beyond base and key.
 */
package app.lately.autoshare

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Client for the album upload API. [serverId] derives a stable id for an
 * asset: the SHA-256 of its asset id, truncated to 12 hex chars.
 */
class Uploader(private val base: String, private val key: String) {

    data class Item(val assetId: String, val type: String, val name: String,
                    val takenAt: Long, val w: Int, val h: Int)

    enum class Result { OK, GONE, TOO_LARGE, RETRY }

    companion object {
        fun serverId(assetId: String): String {
            val d = MessageDigest.getInstance("SHA-256").digest(assetId.toByteArray())
            // The 32-byte digest yields two hex chars per byte, even for negative bytes, so the 12
            // kept chars are the first 6 bytes.
            return d.joinToString("") { "%02x".format(it) }.substring(0, 12)
        }
    }

    fun put(code: String, item: Item, kind: String, size: Long,
            body: () -> InputStream): Result {
        val url = URL("$base/v1/albums/$code/items/${enc(item.assetId)}/$kind")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "PUT"
            conn.doOutput = true
            conn.connectTimeout = 15_000
            conn.readTimeout = 120_000
            // Fixed length so large videos stream instead of buffering in RAM.
            conn.setFixedLengthStreamingMode(size)
            conn.setRequestProperty("Authorization", "Bearer $key")
            conn.setRequestProperty("Content-Type", "application/octet-stream")
            conn.setRequestProperty("x-type", item.type)
            conn.setRequestProperty("x-name", enc(item.name))
            conn.setRequestProperty("x-taken-at", item.takenAt.toString())
            conn.setRequestProperty("x-w", item.w.toString())
            conn.setRequestProperty("x-h", item.h.toString())
            // body is invoked only after every header is set, its stream is closed by use, and the
            // bytes it yields must equal size.
            body().use { input ->
                conn.outputStream.use { out -> input.copyTo(out, 65536) }
            }
            // Reading responseCode sends the request; statuses outside the listed ones, such as
            // 401 or 500, map to RETRY.
            return when (conn.responseCode) {
                in 200..299 -> Result.OK
                403, 404 -> Result.GONE
                413 -> Result.TOO_LARGE
                else -> Result.RETRY
            }
        } catch (e: IOException) {
            // Only IOException is caught here; other exceptions reach the caller.
            return Result.RETRY
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Ids of the album's items that have their original on the server;
     * `setOf("gone")` on 403/404, null on any other failure.
     */
    fun existing(code: String): Set<String>? {
        val conn = URL("$base/v1/albums/$code").openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Authorization", "Bearer $key")
            // A malformed body throws a JSONException, which the catch below turns into null, just
            // as it does for a network failure.
            when (conn.responseCode) {
                200 -> {
                    val json = JSONObject(conn.inputStream.bufferedReader().readText())
                    val arr = json.getJSONArray("items")
                    (0 until arr.length())
                        .map { arr.getJSONObject(it) }
                        .filter { it.optBoolean("hasOriginal") }
                        .map { it.getString("id") }
                        .toSet()
                }
                // Callers must test for this value before treating the set as ids.
                403, 404 -> setOf("gone")  // sentinel, not null
                else -> null
            }
        } catch (e: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Form encoding turns "a b+c" into "a+b%2Bc"; the literal plus is already %2B, so the replace
     * rewrites only spaces, giving "a%20b%2Bc".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
