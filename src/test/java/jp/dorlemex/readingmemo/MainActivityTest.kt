package jp.dorlemex.readingmemo

import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Starts the activity that the launcher starts. */
    private fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Each row of the shelf as "title / sub". */
    private fun rows(a: MainActivity): List<String> {
        val list = a.findViewById<ListView>(R.id.list)
        return (0 until list.adapter.count).map { i ->
            val v = list.adapter.getView(i, null, list)
            v.findViewById<TextView>(R.id.title).text.toString() + " / " + v.findViewById<TextView>(R.id.sub).text
        }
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
        assertEquals(listOf("古い本 / メモ 1 件", "新しい本 / 著者  ·  メモ 0 件"), rows(a))
        assertEquals(View.GONE, a.findViewById<View>(R.id.empty).visibility)
    }
}
