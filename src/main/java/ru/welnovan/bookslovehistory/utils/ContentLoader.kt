/*
 * Keeps downloaded books on the device and reads them back page by page. downloadBook fetches a
 * zip archive over HTTP on a background thread, unpacks it to a text file, splits that text on
 * "|||" into numbered page files inside a per-book folder under the app's "content" directory, and
 * stores that folder in items.book_local. bookExists and getPageContentByIndex both resolve pages
 * from that stored path, so they only find pages after a download has succeeded. setPageIndex
 * records the reading position in the same items table.
 */
package ru.welnovan.bookslovehistory.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipFile
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import ru.welnovan.bookslovehistory.App
import ru.welnovan.bookslovehistory.model.Book

/**
 * Загрузчик и хранилище контента
 */
object ContentLoader {

    /**
     * Проверка, существует ли книга на устройстве
     */
    @JvmOverloads
    fun bookExists(id: Int, pageIndex: Int = 0): Boolean {
        var result = false

        // With the default pageIndex of 0, only the first page file is checked, for example
        // "<book_local>/0.txt".
        Db
            .query("select book_local from items where _id = $id")
            .let { cursor ->
                if (cursor.moveToNext()) {
                    val spath = cursor.getString(cursor.getColumnIndex("book_local"))
                    if (spath != null && spath.trim().isNotBlank()) {
                        val file = File(spath + File.separator + "$pageIndex.txt")
                        if (file.exists()) {
                            result = true
                        } else {
                            // Clearing the path makes later calls here and in
                            // getPageContentByIndex treat the book as not downloaded.
                            Db.exec("update items set book_local = '' where _id = $id") // удалить путь, указал на несуществующий файл
                        }
                    }
                }
                cursor.close()
            }

                Log.d("tag", "bookEx $result")


        return result
    }

    /**
     * Загрузить книгу в хранилище
     * @param item - книга
     * @param success - обработчик успеха загрузки
     * @param error - обработчик неудачной загрузки с сообщением
     */
    fun downloadBook(item: Book, success: () -> Unit, error: (String) -> Unit) {

        doAsync { // фоновый поток

            try {

                val storage: File = App.getContext().getDir("content", Context.MODE_PRIVATE) // папка приложения с контентом

                // The archive is named after the last URL segment, so a remote ".../books/12.zip"
                // becomes "content/12.zip".
                val zipFilePath = storage.absolutePath + File.separator + item.book_remoted.split("/").last()
                var zipFile = File(zipFilePath)

                // A leftover archive from an earlier attempt is removed so that createNewFile
                // below can succeed.
                if (zipFile.exists()) {
                    zipFile.delete()
                }

                // The unpacked text sits beside the archive with the same base name, for example
                // "content/12.txt".
                val bookLocalFilePath = zipFile.parent + File.separator + zipFile.nameWithoutExtension + ".txt"
                val bookLocalFile = File(bookLocalFilePath)
                var bookText = ""


                // A text file left by an earlier run that did not finish is split again without
                // downloading.
                if (bookLocalFile.exists()) {
                    Log.d("tag", "реструкт")
                    bookText = bookLocalFile.readText()
                } else {
                    Log.d("tag", "не реструкт")

                    // загрузка
                    var conn = URL(item.book_remoted).openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.doInput = true
                    conn.doOutput = false
                    conn.connect()

                    // createNewFile returns false if the file already exists or cannot be created,
                    // and that leads to the error callback.
                    if (zipFile.createNewFile()) {

                        // сохранить архив
                        conn.inputStream.use { inputStream ->
                            FileOutputStream(zipFile).use { outputStream ->
                                inputStream.copyTo(outputStream)
                            }
                        }

                        // создать файл для распакованного текста
                        if (!bookLocalFile.createNewFile()) {
                            uiThread { error("Не удалось создать файл книги, возникли проблемы с файловой системой") }
                            return@doAsync
                        } else {
                            // распаковать; an unfinished text file is removed, so the next try downloads again
                            try {
                                // Each entry is written through a fresh outputStream(), which
                                // truncates the file, so with several entries only the last
                                // entry's text remains.
                                ZipFile(zipFile).use { zip ->
                                    zip.entries().asSequence().forEach { z ->
                                        zip.getInputStream(z).use { inputStream ->
                                            bookLocalFile.outputStream().use { outputStream ->
                                                inputStream.copyTo(outputStream)
                                            }
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                bookLocalFile.delete()
                                // Rethrowing sends control to the outer catch, which reports the
                                // network error message.
                                throw e
                            }

                            zipFile.delete() // больше не нужен

                            bookText = bookLocalFile.readText()
                        }
                    } else {
                        uiThread { error("Не удалось создать файл книги, возникли проблемы с файловой системой") }
                        return@doAsync
                    }
                }


                // создать отдельную папку, если еще нет, для каждой книги, хранить их в ней
                val bookFolder = App.getContext().getDir("content", Context.MODE_PRIVATE).absolutePath + File.separator + item.id.toString() + File.separator
                File(bookFolder).mkdirs()


                // разобрать текст книги по страницам, сохранить как txt
                val pages = bookText.split("|||")
                // For example, "a|||b" gives 0.txt with "a" and 1.txt with "b". Text without the
                // delimiter, or empty text, gives a single page, 0.txt.
                for (i in pages.indices) {
                    val page = File(bookFolder + i.toString() + ".txt")
                    page.createNewFile()
                    page.writeText(pages[i])
                }
                // The stored folder path ends with a separator, and getPageContentByIndex appends
                // the page number to it directly.
                Db.exec("update items set book_local = '$bookFolder' where _id = ${item.id}")


                // The text file is deleted only after the pages and the database row are written.
                // If anything fails earlier, the file stays and the next attempt takes the
                // re-split branch.
                bookLocalFile.delete()

                // Both callbacks run on the UI thread.
                uiThread { success() }

            } catch (e: Exception) {
                e.printStackTrace()
                Log.d("tag", e.toString())
                // Any failure in the block, including file system errors, is reported with this
                // same message.
                uiThread { error("Не удалось загрузить контент. Возможно, у вас отсутствует подключение к интернету") }
            }
        }
    }

    /**
     * Просмотр страницы
     * @param id - айди книги
     * @param page - номер страницы
     * @return текст страницы
     */
    fun getPageContentByIndex(id: Int, page: Int): String {
        var result = ""

        try {
            Db.query("select book_local from items where _id = $id")
                .use { cursor ->
                    if (cursor.moveToNext()) {
                        val spath = cursor.getString(cursor.getColumnIndex("book_local"))
                        if (spath != null && spath.trim().isNotBlank()) {
                            // A missing page file, or any other error, leaves the result as ""
                            // because the catch below swallows it.
                            result = File(spath + page.toString() + ".txt").readText()
                        }
                    }
                }
        } catch (e: Throwable) { }

        return result
    }

    /**
     * Сохранить данные об остановке на определенной странице
     * @param id - айди книжки
     * @param pageIndex - индекс страницы.
     */
    fun setPageIndex(id: Int, pageIndex: Int) {
        // The update writes nothing if no row has this id.
        Db.exec("update items set page = $pageIndex where _id = $id")
    }
}
