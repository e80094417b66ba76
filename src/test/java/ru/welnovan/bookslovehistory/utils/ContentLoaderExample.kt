package ru.welnovan.bookslovehistory.utils

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.welnovan.bookslovehistory.model.Book

/**
 * Does what a screen of the app does with a book: downloads it, shows its pages and saves the stop page.
 * The book comes from the command line: -Dbook.id, -Dbook.url, -Dbook.stop (see README).
 */
@RunWith(RobolectricTestRunner::class)
class ContentLoaderExample {

    @Test
    fun run() {
        val id = System.getProperty("book.id").toInt()
        Db.exec("insert into items (_id) values (?)", id)
        var done = false
        ContentLoader.downloadBook(Book(id, System.getProperty("book.url")), {
            println("bookExists: ${ContentLoader.bookExists(id)}")
            var i = 0
            while (ContentLoader.bookExists(id, i)) println("page $i: ${ContentLoader.getPageContentByIndex(id, i++)}")
            ContentLoader.setPageIndex(id, System.getProperty("book.stop", "0").toInt())
            Db.query("select page from items where _id = ?", id.toString()).use { it.moveToNext(); println("stop page: ${it.getString(0)}") }
            done = true
        }, { println("error: $it"); done = true })
        while (!done) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
