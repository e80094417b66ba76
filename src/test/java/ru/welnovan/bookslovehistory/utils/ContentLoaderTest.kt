/*
 * Robolectric tests that run ContentLoader against a local HTTP server and temp folders, then
 * check the results in the items table. Each test first inserts its own row and then reads
 * book_local or page back with column. Pages on disk are files named <index>.txt inside the folder
 * stored in book_local.
 */
package ru.welnovan.bookslovehistory.utils

import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.welnovan.bookslovehistory.App
import ru.welnovan.bookslovehistory.model.Book

@RunWith(RobolectricTestRunner::class)
class ContentLoaderTest {

    /**
     * The empty default for book_local is the value the failure tests expect to remain after a
     * failed download.
     */
    private fun insert(id: Int, local: String = "") = Db.exec("insert into items (_id, book_local) values (?, ?)", id, local)

    /**
     * The column name is spliced into the SQL text because only values can be bound, and
     * moveToNext moves the cursor onto the id's row.
     */
    private fun column(id: Int, name: String): String? =
        Db.query("select $name from items where _id = ?", id.toString()).use { it.moveToNext(); it.getString(0) }

    /** Serves a zip holding the given text (or the bare text) at /books/<id>.zip, downloads book [id] and returns the callback's outcome. */
    private fun download(id: Int, text: String, path: String = "/books/$id.zip", zipped: Boolean = true): String {
        val zip = ByteArrayOutputStream()
        // When zipped is false the bare text is served, which is not a valid zip archive.
        if (zipped) ZipOutputStream(zip).use { it.putNextEntry(ZipEntry("book.txt")); it.write(text.toByteArray()) }
        else zip.write(text.toByteArray())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/books/$id.zip") { exchange ->
            exchange.sendResponseHeaders(200, zip.size().toLong())
            exchange.responseBody.use { it.write(zip.toByteArray()) }
        }
        server.start()
        var outcome: String? = null
        try {
            // Each callback records whether it ran on the main looper, so the success string ends
            // in true only when it was posted there.
            ContentLoader.downloadBook(Book(id, "http://127.0.0.1:${server.address.port}$path"),
                { outcome = "success on main: ${Looper.myLooper() == Looper.getMainLooper()}" },
                { outcome = it + if (Looper.myLooper() == Looper.getMainLooper()) "" else " off main" })
            val end = System.currentTimeMillis() + 10_000
            // Pumping the paused main looper lets posted callbacks run, and the loop exits early
            // once outcome is set.
            while (outcome == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        } finally {
            server.stop(0)
        }
        // If no callback arrives within ten seconds, a distinct string is returned so the
        // assertion fails visibly instead of hanging.
        return outcome ?: "no callback"
    }

    private fun folderWithPages(vararg pages: String): String {
        val folder = Files.createTempDirectory("book").toFile()
        pages.forEachIndexed { i, text -> File(folder, "$i.txt").writeText(text) }
        return folder.absolutePath + File.separator
    }

    @Test
    fun downloadBookSplitsPagesAndStoresFolder() {
        insert(1)
        // The text holds two pages split on the ||| delimiter, so only 0.txt and 1.txt should
        // appear.
        assertEquals("success on main: true", download(1, "first|||second"))
        val folder = column(1, "book_local")!!
        assertEquals("first", File(folder, "0.txt").readText())
        assertEquals("second", File(folder, "1.txt").readText())
        assertFalse(File(folder, "2.txt").exists())
    }

    @Test
    fun downloadBookReportsServerError() {
        insert(2)
        // The requested path matches no served context, so the server answers 404.
        assertEquals("Не удалось загрузить контент. Возможно, у вас отсутствует подключение к интернету",
            download(2, "text", "/books/missing.zip"))
        assertEquals("", column(2, "book_local"))
    }

    @Test
    fun downloadBookDownloadsAgainAfterDamagedArchive() {
        insert(8)
        assertEquals("Не удалось загрузить контент. Возможно, у вас отсутствует подключение к интернету",
            download(8, "not a zip", zipped = false))
        // The second attempt must succeed even though an earlier attempt received a damaged
        // archive.
        assertEquals("success on main: true", download(8, "first|||second"))
        assertEquals("second", File(column(8, "book_local")!!, "1.txt").readText())
    }

    @Test
    fun downloadBookStopsWhenArchiveCannotBeCreated() {
        insert(9)
        // A non-empty directory placed where 9.zip would go in the content directory makes
        // creating the archive file fail.
        File(App.getContext().getDir("content", Context.MODE_PRIVATE), "9.zip/kept").apply { parentFile.mkdirs(); createNewFile() }
        assertEquals("Не удалось создать файл книги, возникли проблемы с файловой системой", download(9, "text"))
        assertEquals("", column(9, "book_local"))
    }

    @Test
    fun bookExistsChecksPageFileAndClearsStalePath() {
        insert(3)
        assertFalse(ContentLoader.bookExists(3))
        val folder = folderWithPages("only")
        insert(4, folder)
        assertTrue(ContentLoader.bookExists(4))
        assertEquals(folder, column(4, "book_local"))
        // Asking for a missing page index returns false and also clears the stored folder path.
        assertFalse(ContentLoader.bookExists(4, 1))
        assertEquals("", column(4, "book_local"))
    }

    @Test
    fun getPageContentByIndexReadsPage() {
        insert(5, folderWithPages("a", "b"))
        assertEquals("b", ContentLoader.getPageContentByIndex(5, 1))
        insert(6)
        // A row with an empty book_local yields an empty page instead of an error.
        assertEquals("", ContentLoader.getPageContentByIndex(6, 0))
    }

    @Test
    fun setPageIndexStoresStopPage() {
        insert(7)
        ContentLoader.setPageIndex(7, 3)
        assertEquals("3", column(7, "page"))
    }
}
