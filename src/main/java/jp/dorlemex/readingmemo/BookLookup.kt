/*
 * Looks up a book's title and author by ISBN over HTTP. find asks openBD, then the National Diet
 * Library's OpenSearch, then Google Books, and takes the first that yields a title. Each lookup
 * fetches through get, so the shared server setting redirects all three. openBD and NDL authors
 * pass through cleanAuthor, while Google Books authors are joined as given. Calls block on the
 * network.
 */
package jp.dorlemex.readingmemo

import android.util.Xml
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

object BookLookup {

    data class Info(val title: String, val author: String)

    /**
     * Accepts only 13 digits starting with 978 or 979, so ISBN-10 codes and other barcodes are
     * rejected.
     */
    fun isIsbn(code: String): Boolean =
        code.length == 13 && code.all(Char::isDigit) && (code.startsWith("978") || code.startsWith("979"))

    /**
     * Any exception (timeout, HTTP error, bad JSON or XML) or a null result moves on to the next
     * service; the result is null when all three fail.
     */
    fun find(isbn: String): Info? =
        runCatching { openBd(isbn) }.getOrNull()
            ?: runCatching { ndl(isbn) }.getOrNull()
            ?: runCatching { googleBooks(isbn) }.getOrNull()

    /**
     * When set, every request goes to this address instead of the service's, path and query kept
     * (the stand-in in stubs/). Unset in the app, so a phone asks the real services.
     */
    var server: String? = null

    private fun get(url: String): String {
        val conn = URL(server?.let { url.replace(Regex("^https://[^/]+"), it) } ?: url)
            .openConnection() as HttpURLConnection
        conn.connectTimeout = 6000
        conn.readTimeout = 6000
        return try {
            // HttpURLConnection's inputStream throws on error status codes, which find's
            // runCatching absorbs.
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private fun openBd(isbn: String): Info? {
        val arr = JSONArray(get("https://api.openbd.jp/v1/get?isbn=$isbn"))
        // optJSONObject yields null when the array's first entry is missing or not an object, so
        // find tries the next service.
        val summary = arr.optJSONObject(0)?.optJSONObject("summary") ?: return null
        val title = summary.optString("title").trim()
        if (title.isEmpty()) return null
        return Info(title, cleanAuthor(summary.optString("author")))
    }

    private fun ndl(isbn: String): Info? {
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(get("https://ndlsearch.ndl.go.jp/api/opensearch?isbn=$isbn")))
        var title = ""
        var author = ""
        // Titles before the first item tag are skipped, since only titles inside an item count.
        var inItem = false
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when {
                parser.name == "item" -> inItem = true
                inItem && parser.name == "title" && title.isEmpty() -> title = parser.nextText().trim()
                // Xml.newPullParser processes namespaces, so dc:creator comes as prefix "dc", name "creator".
                inItem && parser.prefix == "dc" && parser.name == "creator" && author.isEmpty() ->
                    author = parser.nextText().trim()
            }
            // Stops once a title and a creator have both been found; a missing creator still
            // returns the title with an empty author.
            if (title.isNotEmpty() && author.isNotEmpty()) break
        }
        return if (title.isEmpty()) null else Info(title, cleanAuthor(author))
    }

    private fun googleBooks(isbn: String): Info? {
        val items = JSONObject(get("https://www.googleapis.com/books/v1/volumes?q=isbn:$isbn"))
            .optJSONArray("items") ?: return null
        // getJSONObject throws on an empty items array or a missing volumeInfo, which find treats
        // as a failure.
        val info = items.getJSONObject(0).getJSONObject("volumeInfo")
        val title = info.optString("title").trim()
        if (title.isEmpty()) return null
        val authorsArr = info.optJSONArray("authors")
        val author = authorsArr?.let { a -> (0 until a.length()).joinToString("、") { a.getString(it) } } ?: ""
        return Info(title, author)
    }

    // 役割表記（"／著" など）と生没年（", 1988-"）を取り除き、
    // 「姓, 名」の姓に英字を含む名前は「名 姓」に直して読点で並べる
    private fun cleanAuthor(raw: String): String =
        raw.replace(Regex("[／/]\\s*(著|作|編|訳|文|絵)"), "")
            .replace(Regex(",\\s*\\d{4}-(\\d{4})?"), "").trim()
            .split(Regex("\\s{2,}|　| (?=[^ ,]+,)"))   // 連続空白・全角空白・次の「姓,」の前で著者ごとに区切る
            .filter { it.isNotBlank() }
            .joinToString("、") { name ->
                val parts = name.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                // For example "Smith, John, 1950-" becomes "John Smith", while "山田, 太郎" has no
                // ASCII in the surname and is joined as "山田太郎".
                if (parts.size == 2 && parts[0].any { it.code < 128 }) "${parts[1]} ${parts[0]}"
                else parts.joinToString("")
            }
}
