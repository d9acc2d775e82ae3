/*
 * Keeps the user's list of books, ordered by lastTouched, and adds books to it by scanning an
 * EAN-13 barcode or by typing a title. A scanned ISBN that is already stored opens that book.
 * Otherwise it is looked up on a background thread, and the result fills in the registration
 * dialog. Each change reads the whole list from Store, edits it and saves it back. The screen then
 * rebuilds its own copy in reload(), which also runs on every onResume, so edits made in
 * BookActivity appear on return.
 */
package jp.dorlemex.readingmemo

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * 本棚。ISBNのバーコードを読み取るか手入力で本を登録する。
 * 本をタップするとメモ一覧（BookActivity）へ、長押しで削除。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Shared by the click listeners and BookAdapter, which both index into it by position, so it
     * must only be replaced in step with notifyDataSetChanged.
     */
    private lateinit var books: MutableList<Book>
    private lateinit var list: ListView
    private lateinit var empty: View
    private val adapter = BookAdapter()

    override fun onCreate(s: Bundle?) {
        super.onCreate(s); setContentView(R.layout.activity_main)
        padForSystemBars(findViewById(R.id.root))
        books = mutableListOf()
        list = findViewById(R.id.list); empty = findViewById(R.id.empty)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, i, _ -> openBook(books[i]) }
        list.setOnItemLongClickListener { _, _, i, _ -> confirmDelete(books[i]); true }
        findViewById<View>(R.id.scan).setOnClickListener { scan() }
        findViewById<View>(R.id.manualAdd).setOnClickListener { askTitle("", "", "") }
    }

    override fun onResume() { super.onResume(); reload(); AppUpdater.check(this, "reading-memo") }

    private fun reload() {
        // Sorted copy from disk with the highest lastTouched first; list positions refer to this
        // order, not to the stored order.
        books = Store.load(this).sortedByDescending { it.lastTouched }.toMutableList()
        adapter.notifyDataSetChanged()
        empty.visibility = if (books.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun openBook(b: Book) {
        startActivity(Intent(this, BookActivity::class.java).putExtra(BookActivity.EXTRA_ID, b.id))
    }

    // --- 登録 ---

    private fun scan() {
        // Only EAN-13 codes are accepted by the scanner; a null rawValue reaches onScanned as an
        // empty string.
        val opts = GmsBarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_EAN_13).build()
        GmsBarcodeScanning.getClient(this, opts).startScan()
            .addOnSuccessListener { onScanned(it.rawValue ?: "") }
            .addOnFailureListener { toast("バーコードを読み取れませんでした") }
    }

    private fun onScanned(code: String) {
        if (!BookLookup.isIsbn(code)) { toast("上の段のバーコード（978…）を読み取ってください"); return }
        // A duplicate ISBN opens the existing book instead of registering it a second time.
        Store.load(this).firstOrNull { it.isbn == code }?.let {
            openBook(it); return   // 登録済みならそのメモを開く
        }
        // Indeterminate and not cancelable, so it stays until the lookup thread posts its result.
        val pd = ProgressDialog.show(this, null, "本を調べています…", true, false)
        Thread {
            val info = BookLookup.find(code)
            runOnUiThread {
                // Once the activity is destroyed, as when the device is turned, the progress dialog
                // has gone with it, so it is not dismissed again and nothing new is shown.
                if (isDestroyed) return@runOnUiThread
                pd.dismiss()
                // If the activity is finishing, no registration dialog is opened on a closing
                // screen.
                if (isFinishing) return@runOnUiThread
                if (info == null) toast("本の情報が見つかりませんでした。書名を入力してください")
                // A failed lookup still opens the dialog with empty fields so the title can be
                // typed by hand.
                askTitle(code, info?.title ?: "", info?.author ?: "")
            }
        }.start()
    }

    /** 書名（と著者）を確認・入力して登録する。 */
    private fun askTitle(isbn: String, title: String, author: String) {
        // 20dp in pixels, e.g. density 2.0 gives 40px sides and a 20px top.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val titleInput = EditText(this).apply { hint = "書名"; setText(title); inputType = InputType.TYPE_CLASS_TEXT }
        val authorInput = EditText(this).apply { hint = "著者（なくても可）"; setText(author); inputType = InputType.TYPE_CLASS_TEXT }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, pad / 2, pad, 0)
            addView(titleInput); addView(authorInput)
        }
        // The positive button gets no listener here because AlertDialog would then close on every
        // click, even with an empty title.
        val dlg = AlertDialog.Builder(this).setTitle("この本を登録").setView(box)
            .setPositiveButton("登録", null).setNegativeButton("やめる", null).create()
        // Buttons exist only once the dialog is shown, so the validating click handler is attached
        // here and closes the dialog itself.
        dlg.setOnShowListener {
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val t = titleInput.text.toString().trim()
                if (t.isEmpty()) { titleInput.error = "書名を入れてください"; return@setOnClickListener }
                // Reloaded at click time so the save is built on the current file rather than the
                // screen's sorted copy.
                val all = Store.load(this)
                val book = Book(isbn = isbn, title = t, author = authorInput.text.toString().trim())
                all.add(book); Store.save(this, all)
                dlg.dismiss(); openBook(book)
            }
        }
        dlg.show()
    }

    /**
     * Deletion matches by id on a fresh load, saves the rest, then reload() refreshes the list and
     * the empty view.
     */
    private fun confirmDelete(b: Book) {
        AlertDialog.Builder(this).setTitle("「${b.title}」を削除")
            .setMessage("この本のメモ ${b.memos.size} 件もすべて消えます。")
            .setPositiveButton("削除") { _, _ ->
                Store.save(this, Store.load(this).filter { it.id != b.id }); reload()
            }.setNegativeButton("やめる", null).show()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    private inner class BookAdapter : BaseAdapter() {
        override fun getCount() = books.size
        override fun getItem(i: Int) = books[i]
        // Positions double as ids; nothing stable is taken from Book.
        override fun getItemId(i: Int) = i.toLong()
        override fun getView(i: Int, cv: View?, p: ViewGroup): View {
            val v = cv ?: layoutInflater.inflate(R.layout.item_book, p, false)
            val b = books[i]
            v.findViewById<TextView>(R.id.title).text = b.title
            // Empty authors are dropped, e.g. author "" with 3 memos shows only "メモ 3 件".
            v.findViewById<TextView>(R.id.sub).text =
                listOf(b.author, "メモ ${b.memos.size} 件").filter { it.isNotEmpty() }.joinToString("  ·  ")
            return v
        }
    }
}
