// Stand-in for Anko's doAsync and uiThread, which the registries here don't serve.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper

/** Runs the task on a new background thread. */
fun doAsync(task: () -> Unit) = Thread(task).start()

/** Posts the block to the main thread's looper. */
fun uiThread(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
