package ru.welnovan.bookslovehistory

import android.app.Application
import android.content.Context

/**
 * Приложение; хранит свой контекст для кода без доступа к Activity
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        private lateinit var context: Context

        fun getContext(): Context = context
    }
}
