/*
 * Drives the memo screen under Robolectric as a user would. Each test saves one book through
 * Store, taps its row on MainActivity's shelf, and hands the intent that tap started to
 * BookActivity. Checks then read back what Store holds and what the list, text views, toasts and
 * dialogs show. The speech test steps the shadow recognizer by hand, so partial results, final
 * results and errors arrive exactly when the test triggers them, and idle() runs the main-looper
 * work in between.
 */
package jp.dorlemex.readingmemo

import android.Manifest
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BookActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Kept so the speech test can push the opened screen through pause, stop and destroy; each
     * open() replaces it.
     */
    private lateinit var screen: ActivityController<BookActivity>

    /** Puts [book] alone on the shelf and opens it by tapping its row, as the user does. */
    private fun open(book: Book): BookActivity {
        // With one book on the shelf, row 0 below is that book.
        Store.save(app, listOf(book))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<ListView>(R.id.list).performItemClick(null, 0, 0)
        // The intent MainActivity built for the tap is what carries the book to BookActivity.
        val intent = shadowOf(main).nextStartedActivity
        screen = Robolectric.buildActivity(BookActivity::class.java, intent).setup()
        return screen.get()
    }

    /**
     * single() fails the test if the shelf holds anything other than exactly one book.
     */
    private fun memos() = Store.load(app).single().memos.map { it.text }

    private fun rows(a: BookActivity) = a.findViewById<ListView>(R.id.list).rows(R.id.date, R.id.text)

    private fun BookActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun BookActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun openingABookShowsItsMemosAndBackClosesIt() {
        // The memo's time comes from a formatted string so the row's date text can be compared
        // exactly.
        val memo = Memo(text = "最初のメモ", createdAt = java.text.SimpleDateFormat("yyyy/MM/dd HH:mm")
            .parse("2026/12/01 09:30")!!.time)
        var a = open(Book(isbn = "", title = "門", author = "夏目漱石", memos = mutableListOf(memo)))
        assertEquals(listOf("門", "夏目漱石"), listOf(a.text(R.id.title), a.text(R.id.author)))
        // A row joins the date and text views with " / ", and the date shows in the same
        // yyyy/MM/dd HH:mm pattern it was parsed from.
        assertEquals(listOf("2026/12/01 09:30 / 最初のメモ"), rows(a))
        assertEquals(false, a.shown(R.id.empty))

        a = open(Book(isbn = "", title = "三四郎", author = ""))
        // An empty author hides the author view, and a book without memos shows the empty note.
        assertEquals(listOf(false, true), listOf(a.shown(R.id.author), a.shown(R.id.empty)))
        a.findViewById<View>(R.id.back).performClick()
        assertEquals(true, a.isFinishing)
    }

    private fun touch(a: BookActivity, action: Int) {
        // The mic reacts to raw touch events, not clicks, so press and release are sent as
        // separate events.
        a.findViewById<View>(R.id.mic).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        idle()
    }

    private fun heard(vararg text: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*text)) }

    @Test
    fun holdingTheMicSavesWhatIsHeardAsAMemo() {
        val a = open(Book(isbn = "", title = "門", author = ""))
        touch(a, MotionEvent.ACTION_DOWN)
        // Without the permission, the first press only asks for RECORD_AUDIO and creates no
        // recognizer.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        touch(a, MotionEvent.ACTION_DOWN)
        // With the permission but no recognition service installed, a toast is shown and still no
        // recognizer is made.
        assertEquals("この端末では音声認識が使えません（Google アプリを確認してください）", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

        // Registering a service that answers the RecognitionService intent is enough for the next
        // press to create a recognizer.
        val service = ComponentName("jp.example.speech", "jp.example.speech.Recognizer")
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        touch(a, MotionEvent.ACTION_DOWN)
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnPartialResults(heard("本を読んだ"))
        assertEquals("本を読んだ", a.text(R.id.live))
        recognizer.triggerOnResults(heard("本を読んだ"))
        idle(50)   // still held: it listens again
        recognizer.triggerOnPartialResults(heard("面白い"))
        // The live text accumulates: the new partial result follows the earlier final one after a
        // space.
        assertEquals("本を読んだ 面白い", a.text(R.id.live))
        touch(a, MotionEvent.ACTION_UP)
        // The final result after release ends the session, and the single memo saved is everything
        // heard across both listens, joined by a space.
        recognizer.triggerOnResults(heard("面白い"))
        assertEquals(listOf("本を読んだ 面白い"), memos())
        assertEquals(false, a.shown(R.id.live))
        // One row shows the list refreshed with the new memo.
        assertEquals(1, rows(a).size)

        // Nothing heard: a toast and no memo.
        touch(a, MotionEvent.ACTION_DOWN)
        touch(a, MotionEvent.ACTION_UP)
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals("聞き取れませんでした", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("本を読んだ 面白い"), memos())

        // Released, then the screen is left before the final result: what was heard is saved.
        touch(a, MotionEvent.ACTION_DOWN)
        recognizer.triggerOnPartialResults(heard("続きは明日"))
        touch(a, MotionEvent.ACTION_UP)
        a.findViewById<View>(R.id.back).performClick()
        // No triggerOnResults follows here, so the second memo can only come from the partial
        // text.
        screen.pause().stop().destroy()
        assertEquals(listOf("本を読んだ 面白い", "続きは明日"), memos())
    }

    /** Long-presses the first memo and picks [item] of its menu. */
    private fun menu(a: BookActivity, item: Int) {
        val list = a.findViewById<ListView>(R.id.list)
        // The listener is called directly with a null view and position 0, the first memo.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        // Items are picked by index: 0 edits, 1 copies and 2 deletes, as the menu test below
        // shows.
        awaitDialog().listView.performItemClick(null, item, 0)
        idle()
    }

    @Test
    fun memoMenuEditsCopiesAndDeletes() {
        val a = open(Book(isbn = "", title = "門", author = "", memos = mutableListOf(Memo(text = "古い文"))))
        menu(a, 0)
        var dlg = awaitDialog()
        dlg.edits().single().setText("  ")
        dlg.click(BUTTON_POSITIVE)
        // Blank input is not saved; the memo keeps its old text.
        assertEquals(listOf("古い文"), memos())
        menu(a, 0)
        dlg = awaitDialog()
        dlg.edits().single().setText("新しい文")
        dlg.click(BUTTON_POSITIVE)
        assertEquals(listOf("新しい文"), memos())

        menu(a, 1)
        // Copy puts the memo's text as the first item of the system clipboard.
        assertEquals("新しい文", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        menu(a, 2)
        // Delete asks again, and only the positive button removes the memo; the emptied list
        // brings back the empty note.
        awaitDialog().click(BUTTON_POSITIVE)
        assertEquals(emptyList<String>(), memos())
        assertEquals(true, a.shown(R.id.empty))
    }
}
