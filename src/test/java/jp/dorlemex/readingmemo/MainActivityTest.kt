/*
 * Exercises the shelf screen end to end under Robolectric against a local StubServer. Each test
 * gets a fresh empty releases file and server, and BookLookup and AppUpdater are pointed at it
 * before any activity starts. Books are seeded through Store, the screen opens through the
 * launcher intent, and results are read from list rows, dialogs, toasts and the next started
 * activity. Lookups and update checks run on background threads, so awaitDialog and awaitThreads
 * pace the tests until their results reach the main looper.
 */
package jp.dorlemex.readingmemo

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StandInCamera
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var releases: File
    private lateinit var server: StubServer
    /**
     * Read when the test instance is built, before startStandIns changes it, so the value can be
     * put back after each test.
     */
    private val shippedReleaseUrl = AppUpdater.releaseUrl

    @Before fun startStandIns() {
        // An empty file makes StubServer answer 404; reading that response throws inside
        // AppUpdater's runCatching, so no update dialog gets in the way.
        releases = tmp.newFile()   // no release published until a test writes one
        server = StubServer(releases = releases).start()
        BookLookup.server = server.address
        // AppUpdater fills %s with the app's name; updateCheckOffersOnlyANewerRelease writes rows
        // for reading-memo and expects an offer, so that is the name asked for.
        AppUpdater.releaseUrl = server.address + "/releases/%s"
    }

    @After fun stopStandIns() {
        server.stop()
        AppUpdater.releaseUrl = shippedReleaseUrl   // other tests start MainActivity too
    }

    /** Starts the activity that the launcher starts. */
    private fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Also checks that the manifest's launcher entry points at MainActivity.
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun list(a: MainActivity) = a.findViewById<ListView>(R.id.list)

    private fun rows(a: MainActivity) = list(a).rows(R.id.title, R.id.sub)

    /** The book that the memo screen started by [a] shows. */
    private fun openedBook(a: MainActivity): Book {
        val started = shadowOf(a).nextStartedActivity
        assertEquals(BookActivity::class.java.name, started.component!!.className)
        // Matches on the id extra rather than list position, so it finds the book whatever order
        // Store keeps.
        return Store.load(app).single { it.id == started.getStringExtra(BookActivity.EXTRA_ID) }
    }

    @Test
    fun bookshelfListsBooksNewestTouchedFirst() {
        assertEquals(View.VISIBLE, launch().findViewById<View>(R.id.empty).visibility)

        Store.save(app, listOf(
            Book(isbn = "", title = "古い本", author = "", createdAt = 1000,
                memos = mutableListOf(Memo(text = "最近のメモ", createdAt = 5000))),
            Book(isbn = "", title = "新しい本", author = "著者", createdAt = 3000),
        ))
        val a = launch()
        // The book with a memo at 5000 comes first although it was created at 1000, before the
        // other's 3000, so order follows the latest book or memo time. An empty author leaves only
        // the count; otherwise the author and count are joined by " · ".
        assertEquals(listOf("古い本 / メモ 1 件", "新しい本 / 著者  ·  メモ 0 件"), rows(a))
        assertEquals(View.GONE, a.findViewById<View>(R.id.empty).visibility)
    }

    @Test
    fun manualAddNeedsATitleThenSavesAndOpensTheBook() {
        val a = launch()
        a.findViewById<View>(R.id.manualAdd).performClick()
        val dlg = awaitDialog()
        // Destructuring needs at least two EditTexts, title then author.
        val (title, author) = dlg.edits()
        dlg.click(BUTTON_POSITIVE)
        // A missing title keeps the dialog open, puts an error on the title field and saves
        // nothing.
        assertTrue(dlg.isShowing)
        assertEquals("書名を入れてください", title.error)
        assertTrue(Store.load(app).isEmpty())

        title.setText(" 坊っちゃん ")
        dlg.click(BUTTON_POSITIVE)
        val book = openedBook(a)
        // Surrounding spaces are trimmed, and a hand-added book gets an empty author and ISBN.
        assertEquals(listOf("坊っちゃん", "", ""), listOf(book.title, book.author, book.isbn))
        assertTrue(!dlg.isShowing)
    }

    @Test
    fun scanRegistersByIsbn() {
        val a = launch()
        fun scan(code: String?) {
            StandInCamera.code = code
            a.findViewById<View>(R.id.scan).performClick()
            // idle() delivers the scanner's Task result on the main looper.
            idle()
        }
        // Only NDL holds it: its title and the cleaned author fill the dialog.
        scan("9784150000001")
        var dlg = awaitDialog()
        assertEquals(listOf("一九八四年", "George Orwell"), dlg.edits().map { it.text.toString() })
        dlg.click(BUTTON_POSITIVE)
        val book = openedBook(a)
        assertEquals("9784150000001", book.isbn)

        // Already on the shelf: its memo screen opens and nothing new is saved.
        scan("9784150000001")
        // An equal Book and a store of still one book show that the existing record was opened,
        // not re-created.
        assertEquals(book, openedBook(a))
        assertEquals(1, Store.load(app).size)

        scan("4901234567894")
        assertEquals("上の段のバーコード（978…）を読み取ってください", ShadowToast.getTextOfLatestToast())
        scan(null)
        assertEquals("バーコードを読み取れませんでした", ShadowToast.getTextOfLatestToast())
        // Neither rejected scan started an activity.
        assertEquals(null, shadowOf(a).nextStartedActivity)

        // No service holds it: a toast, an empty dialog, and the ISBN kept.
        scan("9784000000000")
        dlg = awaitDialog()
        assertEquals("本の情報が見つかりませんでした。書名を入力してください", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("", ""), dlg.edits().map { it.text.toString() })
        dlg.edits()[0].setText("手入力の書名")
        dlg.click(BUTTON_POSITIVE)
        // The scanned ISBN is kept even though the title was typed by hand.
        assertEquals("9784000000000", openedBook(a).isbn)

        // Turned while the lookup runs: nothing opens on the screen that is gone.
        val turned = Robolectric.buildActivity(MainActivity::class.java).setup()
        StandInCamera.code = "9784101010014"
        turned.get().findViewById<View>(R.id.scan).performClick()
        // Only one task runs, so the lookup has started but its answer can't reach the activity
        // before recreate replaces it.
        shadowOf(Looper.getMainLooper()).runOneTask()   // the scan's result; the lookup starts
        turned.recreate()
        awaitThreads()   // the lookup ends
        // No release is published here, so any AlertDialog could only have come from the lookup.
        assertTrue(ShadowDialog.getLatestDialog() !is AlertDialog)
    }

    @Test
    fun deleteRemovesTheBookAndItsMemos() {
        Store.save(app, listOf(
            Book(isbn = "", title = "残す本", author = "", createdAt = 1000),
            Book(isbn = "", title = "消す本", author = "", createdAt = 2000, memos = mutableListOf(Memo(text = "メモ"))),
        ))
        val a = launch()
        // Row 0 is 消す本, the newer book, so the long press targets it.
        list(a).onItemLongClickListener.onItemLongClick(list(a), null, 0, 0)
        // Confirming removes the book and its memo from Store and refreshes the list.
        awaitDialog().click(BUTTON_POSITIVE)
        assertEquals(listOf("残す本"), Store.load(app).map { it.title })
        assertEquals(listOf("残す本 / メモ 0 件"), rows(a))
    }

    @Test
    fun updateCheckOffersOnlyANewerRelease() {
        // Rows are app, versionCode, versionName and url, separated by tabs; StubServer answers
        // with the highest versionCode for that app as JSON.
        releases.writeText("reading-memo\t2\t1.1\thttps://example.com/1.1.apk\n")
        val a = launch()
        val dlg = awaitDialog()
        // AppUpdater puts the versionName into the dialog title.
        assertTrue(dlg.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.contains("1.1"))
        dlg.click(BUTTON_POSITIVE)
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/1.1.apk", view.dataString)

        releases.writeText("reading-memo\t1\t1.0\thttps://example.com/1.0.apk\n")
        launch()
        // A versionCode of 1 is not above the installed one, so AppUpdater returns before touching
        // the UI thread.
        assertNoDialog()

        // Turned while the check runs: the offer shows once, on the new screen only.
        releases.writeText("reading-memo\t2\t1.1\thttps://example.com/1.1.apk\n")
        val turned = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        turned.recreate()
        awaitThreads()   // both checks end
        assertEquals(2, ShadowDialog.getShownDialogs().size)   // the first screen's and the new one's
    }
}
