/*
 * Keeps every book and its memos as one JSON array in books.json under the app's files directory.
 * Each save writes the whole list again, and each load parses all of it, so callers follow a
 * load–edit–save pattern. Key names in save and load must stay the same for the data to read back.
 */
package jp.dorlemex.readingmemo

import android.content.Context
import android.util.AtomicFile

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * 本（メモ群入り）一式をJSONでアプリ内ファイルに永続化する。
 * 原子書き込み（AtomicFile）で中断時の破損を避ける。
 */
object Store {
    private fun file(context: Context) = AtomicFile(File(context.filesDir, "books.json"))

    fun load(context: Context): MutableList<Book> {
        val f = file(context)
        // With no file yet, an empty list is returned instead of an error.
        if (!f.baseFile.exists()) return mutableListOf()
        // Missing required keys make getString or getLong throw JSONException.
        val arr = JSONArray(String(f.readFully(), Charsets.UTF_8))
        return MutableList(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            val ma = o.getJSONArray("memos")
            val memos = MutableList(ma.length()) { j ->
                val m = ma.getJSONObject(j)
                Memo(m.getString("id"), m.getString("text"), m.getLong("createdAt"))
            }
            // isbn and author use optString, so absent keys become empty strings.
            Book(o.getString("id"), o.optString("isbn"), o.getString("title"),
                o.optString("author"), o.getLong("createdAt"), memos)
        }
    }

    fun save(context: Context, books: List<Book>) {
        val arr = JSONArray()
        for (b in books) {
            val ma = JSONArray()
            for (m in b.memos)
                ma.put(JSONObject().put("id", m.id).put("text", m.text).put("createdAt", m.createdAt))
            arr.put(JSONObject().put("id", b.id).put("isbn", b.isbn).put("title", b.title)
                .put("author", b.author).put("createdAt", b.createdAt).put("memos", ma))
        }
        val f = file(context)
        // Data goes to a separate file that replaces books.json only on finishWrite, so an
        // interrupted save leaves the last good list.
        val out = f.startWrite()
        try {
            out.write(arr.toString().toByteArray(Charsets.UTF_8)); f.finishWrite(out)
        } catch (e: Exception) {
            // The partial write is discarded and the error rethrown to the caller.
            f.failWrite(out); throw e
        }
    }
}
