/*
 * Keeps a timestamped event log in a text file in app-private storage, trimmed to the newest 200
 * lines. init must run first. Until then, log and clear do nothing and tail returns a not-ready
 * message.
 */
package com.nordelia.ai.util

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * سجل تشخيصي بسيط داخل التطبيق (آخر 200 حدث).
 */
object Diag {
    private const val FILE = "nordelia-log.txt"
    private const val MAX_LINES = 200
    private var appContext: Context? = null

    fun init(context: Context) { appContext = context.applicationContext }

    fun log(event: String) {
        val ctx = appContext ?: return
        // Every call reads and rewrites the whole file. Any I/O failure is silently dropped.
        runCatching {
            val f = File(ctx.filesDir, FILE)
            val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
            val lines = (if (f.exists()) f.readLines() else emptyList()) + "$ts  $event"
            // For example, 200 stored lines plus one new line keeps 200 and drops the oldest.
            f.writeText(lines.takeLast(MAX_LINES).joinToString("\n"))
        }
    }

    fun tail(count: Int = 20): String {
        val ctx = appContext ?: return "السجل مش جاهز"
        return runCatching {
            val f = File(ctx.filesDir, FILE)
            if (!f.exists() || f.length() == 0L) "مفيش أحداث متسجلة لسه"
            else f.readLines().takeLast(count).reversed().joinToString("\n")
        }.getOrElse { "مش قادر أقرأ السجل" }
    }

    fun clear() { appContext?.let { runCatching { File(it.filesDir, FILE).delete() } } }
}
