package jp.dorlemex.readingmemo

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Runs what the main looper has due, letting [ms] pass (posted delays, other threads' results). */
fun idle(ms: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/** Waits for the app's background threads until an AlertDialog shows, and gives it. */
fun awaitDialog(): AlertDialog {
    repeat(100) {
        idle()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { return it }
        Thread.sleep(30)
    }
    throw AssertionError("no dialog")
}

/** Lets the app's background threads finish and runs what they hand to the main looper. */
fun awaitThreads() = repeat(20) { idle(); Thread.sleep(30) }

/** Lets background threads finish, then checks that no dialog shows. */
fun assertNoDialog() {
    awaitThreads()
    assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
}

fun AlertDialog.click(which: Int) {
    getButton(which).performClick(); idle()
}

/** The EditTexts in the dialog, in order. */
fun AlertDialog.edits(): List<EditText> {
    fun walk(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
        else -> emptyList()
    }
    return walk(window!!.decorView)
}

/** Each row of the list as the texts of its [ids], joined by " / ". */
fun ListView.rows(vararg ids: Int) = (0 until adapter.count).map { i ->
    val v = adapter.getView(i, null, this)
    ids.joinToString(" / ") { v.findViewById<TextView>(it).text }
}
