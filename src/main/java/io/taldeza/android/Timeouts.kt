package io.taldeza.android

import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Bounds calls that could plausibly block. The block runs on its own daemon worker, so a hung
 * call never keeps the process alive or holds up the caller past the timeout.
 */
internal object Timeouts {

    /** The block's value, or null when it throws or is not done within [timeoutMs]. */
    fun <T> run(timeoutMs: Long, block: () -> T): T? {
        val task = FutureTask(block)
        Thread(task, "taldeza-timeout").apply { isDaemon = true }.start()
        return try {
            task.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: Throwable) {
            // A late block is interrupted and its value dropped.
            task.cancel(true)
            null
        }
    }
}
