/*
 * Saves the stack trace of an uncaught exception to a private file, then passes the exception on
 * to the handler that was installed before. The text stays until clear is called, so a later
 * session can read it with lastCrash and delete it once it has been uploaded.
 */
package cn.symera.cpppt.diagnostics

import android.content.Context
import java.io.File

// 崩溃时保存堆栈，下次启动由 PttService 上传。
object CrashReporter {
    private fun file(context: Context) = File(context.filesDir, "last_crash.txt")

    fun install(context: Context) {
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // A second install while this handler is the default does nothing, so the handler cannot
        // end up chaining to itself.
        if (previous is Handler) return
        Thread.setDefaultUncaughtExceptionHandler(Handler(app, previous))
    }

    fun lastCrash(context: Context): String? = file(context).takeIf { it.exists() }?.readText()

    fun clear(context: Context) {
        file(context).delete()
    }

    private class Handler(
        private val context: Context,
        private val previous: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            // A failed write is swallowed so the previous handler still runs.
            runCatching { file(context).writeText("${System.currentTimeMillis()} ${thread.name}\n${error.stackTraceToString()}") }
            previous?.uncaughtException(thread, error)
        }
    }
}
