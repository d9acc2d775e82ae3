// Stand-in: openBD, NDL Search and Google Books (the services that BookLookup asks) and the server
// where new versions of the app are published (AppUpdater), which can't be reached here. A small
// HTTP server on this machine that answers from books.tsv and releases.tsv. Compiled with the tests
// only, never into the app.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class StubServer(
    private val books: File = File("stubs/books.tsv"),
    private val releases: File = File("stubs/releases.tsv"),
) {
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    val address get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            val isbn = Regex("isbn[=:](\\d+)").find(ex.requestURI.query.orEmpty())?.groupValues?.get(1).orEmpty()
            val body = when {
                path == "/v1/get" -> openBd(isbn)
                path == "/api/opensearch" -> ndl(isbn)
                path == "/books/v1/volumes" -> googleBooks(isbn)
                path.startsWith("/releases/") -> release(path.removePrefix("/releases/"))
                else -> null
            }
            val bytes = (body ?: "not found").toByteArray()
            ex.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    /** [title, author] of the first row of books.tsv with this ISBN that names the service. */
    private fun book(isbn: String, service: String) = rows(books)
        .firstOrNull { it[0] == isbn && service in it[1].split(',') }?.drop(2)

    private fun rows(f: File) = f.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') }

    private fun openBd(isbn: String) = JSONArray().put(book(isbn, "openbd")?.let { (t, a) ->
        JSONObject().put("summary", JSONObject().put("isbn", isbn).put("title", t).put("author", a))
    } ?: JSONObject.NULL).toString()

    private fun ndl(isbn: String): String {
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val item = book(isbn, "ndl")?.let { (t, a) ->
            "<item><title>${esc(t)}</title><dc:title>${esc(t)}</dc:title><dc:creator>${esc(a)}</dc:creator></item>"
        }.orEmpty()
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>NDL Search</title>$item</channel></rss>"
    }

    private fun googleBooks(isbn: String): String {
        val found = book(isbn, "google") ?: return JSONObject().put("totalItems", 0).toString()
        val info = JSONObject().put("title", found[0]).put("authors", JSONArray(found[1].split('、')))
        return JSONObject().put("totalItems", 1)
            .put("items", JSONArray().put(JSONObject().put("volumeInfo", info))).toString()
    }

    /** The newest release of the app, or null (404) for an app that isn't published here. */
    private fun release(app: String) = rows(releases).filter { it[0] == app }.maxByOrNull { it[1].toLong() }
        ?.let { JSONObject().put("versionCode", it[1].toLong()).put("versionName", it[2]).put("url", it[3]).toString() }
}
