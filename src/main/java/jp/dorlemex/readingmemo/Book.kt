/*
 * Book record with its memos, defaulting to a random UUID id.
 */
package jp.dorlemex.readingmemo

import java.util.UUID

data class Book(
    val id: String = UUID.randomUUID().toString(),
    val isbn: String,
    var title: String,
    var author: String,
    val createdAt: Long = System.currentTimeMillis(),
    val memos: MutableList<Memo> = mutableListOf()
) {
    /**
     * Newest memo's time; falls back to createdAt when memos is empty.
     */
    val lastTouched: Long get() = memos.maxOfOrNull { it.createdAt } ?: createdAt
}
