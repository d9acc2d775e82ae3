/*
 * Shows the memos of one book, chosen by the id passed in the intent, and lets the user add a memo
 * by speaking while holding the mic button. Each recognizer round's final text is added to
 * committed. The recognizer is restarted while the finger stays down, and finishSession saves the
 * joined text as a new memo. Memos are edited, copied or deleted from a long-press menu. Every
 * write loads the whole list from Store, changes this book through updateBook, saves, and then
 * refresh reloads memos for the adapter. The flags holding, session and listening are shared by
 * the touch handlers, the recognition callbacks and delayed runnables on the main handler.
 */
package jp.dorlemex.readingmemo

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BookActivity : AppCompatActivity() {

    companion object {
        /**
         * onCreate closes the screen if this extra is missing or no stored book has that id.
         */
        const val EXTRA_ID = "book_id"
    }

    private lateinit var bookId: String
    /**
     * Snapshot replaced by every refresh; the adapter and the long-click handler both index into
     * it, so positions match only the latest refresh.
     */
    private var memos: List<Memo> = emptyList()
    private val adapter = MemoAdapter()
    /**
     * SimpleDateFormat is not thread-safe; here it is used only from getView on the main thread.
     */
    private val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN)

    private lateinit var list: ListView
    private lateinit var empty: View
    private lateinit var live: TextView
    private lateinit var mic: View
    private lateinit var hint: TextView

    private var recognizer: SpeechRecognizer? = null
    private val handler = Handler(Looper.getMainLooper())

    private var holding = false     // 指を押したまま
    private var session = false     // 録音セッションが進行中
    private var listening = false   // recognizer が待ち受け中
    /**
     * Final texts of the earlier rounds in this session, joined by single spaces; partial holds
     * the newest partial text of the current round and is cleared once that round commits.
     */
    private val committed = StringBuilder()
    private var partial = ""

    /**
     * Kept as one instance so finishSession can remove it with removeCallbacks.
     */
    private val finishTimeout = Runnable { finishSession() }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        // A partial result replaces partial instead of appending, and the live line only changes
        // once some text exists, so the "listening" placeholder stays until speech is recognized.
        override fun onPartialResults(results: Bundle) {
            val p = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull() ?: return
            if (!session) return   // 録音が終わった後に届いたものは捨てる
            partial = p
            if (joinText().isNotEmpty()) showLive(joinText())
        }

        override fun onResults(results: Bundle) {
            listening = false
            if (!session) return
            val best = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull().orEmpty()
            // Falls back to the last partial when the final result is blank, so shown words are
            // not lost; e.g. committed "今日は", partial "いい天気", empty final gives "今日は いい天気".
            val fin = best.ifBlank { partial }
            if (fin.isNotBlank()) {
                if (committed.isNotEmpty()) committed.append(' ')
                committed.append(fin.trim())
            }
            partial = ""
            if (committed.isNotEmpty()) showLive(committed.toString())
            continueOrFinish(50)
        }

        override fun onError(error: Int) {
            listening = false
            if (!session) return
            // No-match, speech-timeout and client errors count as a silent round and restart if
            // the finger is still down. Busy cancels and waits 300 ms. Other errors only show a
            // dim message while held. Because listening is already false, release then finishes
            // the session directly.
            when (error) {
                SpeechRecognizer.ERROR_NO_MATCH,
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                SpeechRecognizer.ERROR_CLIENT -> continueOrFinish(50)
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
                    recognizer?.cancel()
                    continueOrFinish(300)
                }
                else -> if (holding) showLive(errorMessage(error), dim = true)
                        else finishSession()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book)
        padForSystemBars(findViewById(R.id.root))

        // `return finish()` leaves onCreate before any view is wired up.
        bookId = intent.getStringExtra(EXTRA_ID) ?: return finish()
        val book = Store.load(this).find { it.id == bookId } ?: return finish()

        findViewById<TextView>(R.id.title).text = book.title
        findViewById<TextView>(R.id.author).apply {
            text = book.author
            visibility = if (book.author.isEmpty()) View.GONE else View.VISIBLE
        }
        findViewById<View>(R.id.back).setOnClickListener { finish() }

        list = findViewById(R.id.list)
        empty = findViewById(R.id.empty)
        live = findViewById(R.id.live)
        mic = findViewById(R.id.mic)
        hint = findViewById(R.id.hint)

        list.adapter = adapter
        list.setOnItemLongClickListener { _, _, pos, _ ->
            memoMenu(memos[pos]); true
        }

        setupMic()
        refresh(scrollToEnd = true)
    }

    /**
     * Going through release means a held recording is stopped and its pending result still has up
     * to 5 s to arrive.
     */
    override fun onPause() {
        super.onPause()
        // 画面を離れるときは録音を確定して打ち切る
        if (holding) release()
    }

    override fun onDestroy() {
        // A session still waiting for its final result is finished first, so what was heard is
        // saved. Pending restarts and timeouts are removed before the recognizer is destroyed, so
        // none of them can run afterwards.
        finishSession()
        handler.removeCallbacksAndMessages(null)
        recognizer?.destroy()
        super.onDestroy()
    }

    /**
     * Reloads from Store instead of keeping an in-memory copy. setSelection is posted so it runs
     * after the list has taken the new count.
     */
    private fun refresh(scrollToEnd: Boolean = false) {
        memos = Store.load(this).find { it.id == bookId }?.memos ?: emptyList()
        adapter.notifyDataSetChanged()
        empty.visibility = if (memos.isEmpty()) View.VISIBLE else View.GONE
        if (scrollToEnd && memos.isNotEmpty()) {
            list.post { list.setSelection(memos.size - 1) }
        }
    }

    /**
     * If no book matches, the change is skipped but the loaded list is still saved.
     */
    private fun updateBook(change: (Book) -> Unit) {
        val all = Store.load(this)
        all.find { it.id == bookId }?.let(change)
        Store.save(this, all)
    }

    // ---------- マイク（長押し録音） ----------

    private fun setupMic() {
        // Returning true consumes every event so UP and CANCEL reach this view. The holding check
        // keeps a press that returned early (no permission, no recognizer) from triggering
        // release.
        mic.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> press(v)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    if (holding) release()
            }
            true
        }
    }

    private fun press(v: View) {
        // Ignores presses while the previous session is still waiting for its final result.
        if (session) return  // 前のセッションの後始末中
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The request code is not checked in onRequestPermissionsResult, and recording does
            // not start after a grant; the user must press again.
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.RECORD_AUDIO), 1
            )
            return
        }
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            toast("この端末では音声認識が使えません（Google アプリを確認してください）")
            return
        }
        // Created once and reused across sessions until onDestroy destroys it.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this).also {
                it.setRecognitionListener(listener)
            }
        }

        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        holding = true
        session = true
        committed.clear()
        partial = ""

        mic.setBackgroundResource(R.drawable.bg_mic_active)
        mic.animate().scaleX(1.12f).scaleY(1.12f).setDuration(120).start()
        hint.text = "離すとメモになります"
        showLive("聞いています…", dim = true)

        startListening()
    }

    private fun release() {
        holding = false
        mic.setBackgroundResource(R.drawable.bg_mic)
        mic.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
        hint.text = "押している間だけ録音"

        // When the session already ended (e.g. by an error while held), only the button state is
        // reset.
        if (!session) return
        // stopListening makes the recognizer deliver onResults, which sees holding false and
        // finishes. The 5000 ms timeout finishes anyway if no callback comes. When not listening
        // (inside a restart delay), finishing now is safe because the pending runnable's
        // finishSession returns on session false.
        if (listening) {
            recognizer?.stopListening()
            // 認識結果が返ってくるまで少し待つ（まだ何も出ていなければ変換中と表示）
            if (committed.isEmpty() && partial.isEmpty()) {
                showLive("文字にしています…", dim = true)
            }
            handler.postDelayed(finishTimeout, 5000)
        } else {
            finishSession()
        }
    }

    private fun startListening() {
        // Free-form Japanese with partial results and a single best result. The two string extras
        // ask for 10000 ms of silence before the recognizer treats input as complete.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ja-JP")
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            .putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 10000L)
            .putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 10000L)
        // Set before starting so callbacks arriving during startListening see it true.
        listening = true
        recognizer?.startListening(intent)
    }

    /** 黙って回っている間の自動継続。押したままならそのまま聞き続ける */
    private fun continueOrFinish(delayMs: Long) {
        // holding is checked again when the delay ends, because the finger may lift during the 50
        // or 300 ms wait.
        if (!holding) { finishSession(); return }
        handler.postDelayed({
            if (holding) startListening() else finishSession()
        }, delayMs)
    }

    private fun finishSession() {
        // Makes repeated calls harmless; release, the timeout, continueOrFinish, errors and
        // onDestroy can all reach this.
        if (!session) return
        session = false
        handler.removeCallbacks(finishTimeout)
        // Cancelling drops any pending recognition, and callbacks that still arrive return early
        // because session is now false.
        if (listening) { recognizer?.cancel(); listening = false }

        // Includes partial, so text heard but never finalized (e.g. when the timeout fires) is
        // still saved.
        val text = joinText().trim()
        live.visibility = View.GONE
        if (text.isEmpty()) {
            toast("聞き取れませんでした")
            return
        }
        updateBook { it.memos.add(Memo(text = text)) }
        refresh(scrollToEnd = true)
    }

    /**
     * Blank parts are dropped, so committed "" and partial "abc" give "abc" with no leading space.
     */
    private fun joinText(): String =
        listOf(committed.toString(), partial)
            .filter { it.isNotBlank() }
            .joinToString(" ")

    /**
     * dim uses the sub colour for status and error lines and the text colour for recognized
     * speech.
     */
    private fun showLive(text: String, dim: Boolean = false) {
        live.visibility = View.VISIBLE
        live.text = text
        live.setTextColor(
            ContextCompat.getColor(this, if (dim) R.color.sub else R.color.text)
        )
    }

    /**
     * Codes not listed are shown with their raw number.
     */
    private fun errorMessage(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT
        -> "通信できません"
        SpeechRecognizer.ERROR_AUDIO -> "マイクが使えません"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "マイクの権限がありません"
        else -> "音声認識のエラー（$error）"
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull treats an empty result array (an interrupted request) as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            toast("もう一度、長押ししてください")
        } else {
            toast("マイクを許可しないと音声メモは使えません")
        }
    }

    // ---------- メモ操作 ----------

    private fun memoMenu(memo: Memo) {
        // which follows the array order: 0 edit, 1 copy, 2 delete with confirmation.
        AlertDialog.Builder(this)
            .setItems(arrayOf("編集", "コピー", "削除")) { _, which ->
                when (which) {
                    0 -> editMemo(memo)
                    1 -> {
                        val cm = getSystemService(ClipboardManager::class.java)
                        cm.setPrimaryClip(ClipData.newPlainText("メモ", memo.text))
                        toast("コピーしました")
                    }
                    2 -> AlertDialog.Builder(this)
                        .setMessage("このメモを削除しますか？")
                        .setPositiveButton("削除") { _, _ ->
                            updateBook { b -> b.memos.removeAll { it.id == memo.id } }
                            refresh()
                        }
                        .setNegativeButton("やめる", null)
                        .show()
                }
            }
            .show()
    }

    private fun editMemo(memo: Memo) {
        // 20 dp in pixels; at density 3.0 this is 60 px on the sides and 30 px on top.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val input = EditText(this).apply {
            setText(memo.text)
            setSelection(memo.text.length)
        }
        AlertDialog.Builder(this)
            .setTitle("メモを編集")
            .setView(FrameLayout(this).apply {
                setPadding(pad, pad / 2, pad, 0)
                addView(input)
            })
            .setPositiveButton("保存") { _, _ ->
                val t = input.text.toString().trim()
                // A blank edit is ignored, leaving the memo unchanged rather than empty.
                if (t.isNotEmpty()) {
                    // Looked up by id; if the memo is gone, nothing is changed but the book list
                    // is still saved.
                    updateBook { b -> b.memos.find { it.id == memo.id }?.text = t }
                    refresh()
                }
            }
            .setNegativeButton("やめる", null)
            .show()
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    private inner class MemoAdapter : BaseAdapter() {
        override fun getCount() = memos.size
        override fun getItem(position: Int) = memos[position]
        /**
         * Ids are positions, not memo ids.
         */
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when given, inflating only when convertView is null.
            val v = convertView
                ?: layoutInflater.inflate(R.layout.item_memo, parent, false)
            val m = memos[position]
            // createdAt is passed to Date(Long), so it is read as epoch milliseconds.
            v.findViewById<TextView>(R.id.date).text = dateFormat.format(Date(m.createdAt))
            v.findViewById<TextView>(R.id.text).text = m.text
            return v
        }
    }
}
