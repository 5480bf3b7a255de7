// Stand-in for the wallpaper feed server: serves this folder (wallpaper.xml and its images) on
// localhost:8089, where the xml_url setting points. Used by the start and by the tests.
package feed

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object FeedServer {
    private var server: HttpServer? = null

    fun start(folder: File = File("stubs/feed")) {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("localhost", 8089), 0).apply {
            createContext("/") { exchange ->
                val file = File(folder, exchange.requestURI.path)
                if (file.isFile) {
                    val bytes = file.readBytes()
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.write(bytes)
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
                exchange.close()
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
