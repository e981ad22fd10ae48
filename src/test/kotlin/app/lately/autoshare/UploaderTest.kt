/*
 * Checks Uploader against the in-memory album stub. Each test instance starts the stub on a free
 * loopback port with key "secret-key", a 10-byte body limit and the one album ALBUM1, and the stub
 * is stopped after each test. Tests send a 3-byte body as an original through the put helper, then
 * compare the Result or the set that existing returns.
 */
package app.lately.autoshare

import app.lately.autoshare.Uploader.Result
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import stubs.startAlbumServer

class UploaderTest {

    private val server = startAlbumServer(0, "secret-key", 10, listOf("ALBUM1"))
    private val base = "http://localhost:${server.address.port}"
    private val uploader = Uploader(base, "secret-key")

    @AfterEach
    fun stop() = server.stop(0)

    private fun item(assetId: String, name: String = "a.jpg") =
        Uploader.Item(assetId, "photo", name, 1_700_000_000_000, 4, 3)

    private fun Uploader.put(code: String, item: Uploader.Item, kind: String = "original",
                             bytes: ByteArray = "abc".toByteArray()) =
        put(code, item, kind, bytes.size.toLong()) { bytes.inputStream() }

    /**
     * Binds a free port and closes it at once, so requests to this base find nothing listening and
     * fail to connect.
     */
    private val nothingListens = "http://localhost:${ServerSocket(0).use { it.localPort }}"

    @Test
    fun serverIdIsTheFirst12HexCharsOfTheSha256() {
        assertEquals("ba7816bf8f01", Uploader.serverId("abc"))
    }

    @Test
    fun existingListsTheItemsWhoseOriginalWasPut() {
        // The space and '+' check that the asset id survives the stub's decoding, which keeps a
        // literal '+' as '+'.
        val odd = "DCIM/my photo+1.jpg"
        assertEquals(Result.OK, uploader.put("ALBUM1", item("content://media/1")))
        assertEquals(Result.OK, uploader.put("ALBUM1", item(odd, odd)))
        // Item 3 gets only a thumb, so its id must be missing from the set checked below.
        assertEquals(Result.OK, uploader.put("ALBUM1", item("content://media/3"), "thumb"))
        assertEquals(setOf(Uploader.serverId("content://media/1"), Uploader.serverId(odd)),
            uploader.existing("ALBUM1"))
    }

    @Test
    fun putAnswersGoneTooLargeOrRetry() {
        // The wrong key gets 403 and an unknown album gets 404, and put maps both to GONE.
        assertEquals(Result.GONE, Uploader(base, "wrong-key").put("ALBUM1", item("1")))
        assertEquals(Result.GONE, uploader.put("NOPE", item("1")))
        // Eleven bytes exceed the stub's 10-byte limit, so the stub answers 413.
        assertEquals(Result.TOO_LARGE, uploader.put("ALBUM1", item("1"), bytes = ByteArray(11)))
        assertEquals(Result.RETRY, Uploader(nothingListens, "secret-key").put("ALBUM1", item("1")))
    }

    @Test
    fun existingTellsAGoneAlbumFromAFailure() {
        assertEquals(setOf("gone"), Uploader(base, "wrong-key").existing("ALBUM1"))
        assertEquals(setOf("gone"), uploader.existing("NOPE"))
        assertNull(Uploader(nothingListens, "secret-key").existing("ALBUM1"))
    }

    @Test
    fun aServerErrorIsRetriedAndABodyThatIsNotJsonIsAFailure() {
        val broken = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        broken.createContext("/") { ex ->
            ex.requestBody.use { it.readBytes() }
            val body = "not json".toByteArray()
            // PUT gets a 500, which put turns into RETRY. GET gets a 200 whose body is not JSON,
            // which makes existing return null.
            ex.sendResponseHeaders(if (ex.requestMethod == "PUT") 500 else 200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        broken.start()
        try {
            val client = Uploader("http://localhost:${broken.address.port}", "secret-key")
            assertEquals(Result.RETRY, client.put("ALBUM1", item("1")))
            assertNull(client.existing("ALBUM1"))
        } finally {
            broken.stop(0)
        }
    }
}
