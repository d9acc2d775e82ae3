/*
 * Checks BookLookup.find against a local StubServer whose books.tsv rows say which service holds
 * each ISBN, so each assertion exercises a different service in the chain.
 */
package jp.dorlemex.readingmemo

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class BookLookupTest {
    @get:Rule val tmp = TemporaryFolder()
    private var server: StubServer? = null

    private fun serve(books: java.io.File = java.io.File("stubs/books.tsv")) {
        server = StubServer(books = books).start()
        // Every lookup goes to the local server's address.
        BookLookup.server = server!!.address
    }

    /**
     * server stays null if a test fails before serving, hence the safe call.
     */
    @After fun stop() { server?.stop() }

    @Test
    fun findAsksOpenBdThenNdlThenGoogleBooks() {
        serve()
        assertEquals(BookLookup.Info("こころ", "夏目漱石"), BookLookup.find("9784101010014"))
        assertEquals(BookLookup.Info("一九八四年", "George Orwell"), BookLookup.find("9784150000001"))
        assertEquals(BookLookup.Info("The Stand-in Book", "Jane Doe、John Smith"), BookLookup.find("9780000000002"))
        // No service holds this ISBN, so find gives null rather than an empty Info.
        assertEquals(null, BookLookup.find("9784000000000"))
    }

    @Test
    fun authorsAreCleaned() {
        val cases = mapOf(
            "村上春樹／著  安西水丸／絵" to "村上春樹、安西水丸",
            "夏目, 漱石, 1867-1916" to "夏目漱石",
            "Smith, John, 1950- Doe, Jane, 1960-2020" to "John Smith、Jane Doe",
            "Kafka, Franz／著　池内紀／訳" to "Franz Kafka、池内紀",
        )
        val books = tmp.newFile()
        // Each case becomes a row whose ISBN ends in its index, held by openbd, with the raw
        // author string as given.
        books.writeText(cases.keys.withIndex().joinToString("") { (i, a) -> "978400000000$i\topenbd\t本\t$a\n" })
        serve(books)
        // Role marks such as 著 and 訳 are dropped, "surname, given name, years" becomes given name
        // then surname, and several people are joined with 、.
        assertEquals(cases.values.toList(), cases.keys.indices.map { BookLookup.find("978400000000$it")!!.author })
    }
}
