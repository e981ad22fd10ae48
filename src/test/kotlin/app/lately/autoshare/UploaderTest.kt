package app.lately.autoshare

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UploaderTest {

    @Test
    fun serverIdIsTheFirst12HexCharsOfTheSha256() {
        assertEquals("ba7816bf8f01", Uploader.serverId("abc"))
    }
}
