package jp.dorlemex.readingmemo

import java.util.UUID

/**
 * 本に対する1つのメモ（本文＋作成日時）。Store が端末内のJSONに保存する。
 */
data class Memo(
    val id: String = UUID.randomUUID().toString(),
    var text: String,
    val createdAt: Long = System.currentTimeMillis(),
)
