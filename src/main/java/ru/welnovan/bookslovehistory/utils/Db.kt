/*
 * Singleton SQLite helper for books.db, built from the context App stores in onCreate, so it must
 * be first used after that; query and exec bind their arguments as SQL parameters.
 */
package ru.welnovan.bookslovehistory.utils

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import ru.welnovan.bookslovehistory.App

/**
 * База данных приложения: в таблице items папка книги на устройстве и страница остановки
 */
object Db : SQLiteOpenHelper(App.getContext(), "books.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // book_local and page stay null unless the insert sets them.
        db.execSQL("create table items (_id integer primary key, book_local text, page integer)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun query(sql: String, vararg args: String): Cursor = readableDatabase.rawQuery(sql, args)

    fun exec(sql: String, vararg args: Any) = writableDatabase.execSQL(sql, args)
}
