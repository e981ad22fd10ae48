// Does the caller's part: uploads files into an album, then asks which are on the server.
package example

import app.lately.autoshare.Uploader
import java.io.File

/** Arguments: the server's base URL, the key, the album code, then one or more files. */
fun main(args: Array<String>) {
    val (base, key, code) = args
    val uploader = Uploader(base, key)
    val files = args.drop(3).map(::File)
    for (file in files) {
        val type = if (file.extension.lowercase() in setOf("mp4", "mov")) "video" else "photo"
        val item = Uploader.Item(file.path, type, file.name, file.lastModified(), 0, 0)
        println("${file.name}: ${uploader.put(code, item, "original", file.length()) { file.inputStream() }}")
    }
    val onServer = uploader.existing(code)
    when (onServer) {
        null -> println("the server could not be reached")
        setOf("gone") -> println("the album is gone")
        else -> for (file in files) {
            val id = Uploader.serverId(file.path)
            println("${file.name}: $id ${if (id in onServer) "on the server" else "not on the server"}")
        }
    }
}
