package ru.welnovan.bookslovehistory.model

/**
 * Книга
 * @param book_remoted - адрес zip-архива книги на сервере
 */
class Book(val id: Int, val book_remoted: String)
