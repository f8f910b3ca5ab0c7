/*
 * Stand-in for Anko Commons' async helpers (org.jetbrains.anko:anko-commons, not served here): only
 * doAsync { ... uiThread { ... } } as the app calls it. doAsync runs the block on a background
 * executor; uiThread runs its block on the main looper (at once when already on the main thread),
 * and only while the receiver has not been garbage-collected. As in Anko, an exception thrown by
 * the background block goes to the exception handler, which by default logs it with its stack trace.
 */
package org.jetbrains.anko

import android.os.Handler
import android.util.Log
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/**
 * Runs [f] on the main thread with the receiver of doAsync. Returns false, without running [f],
 * when the receiver has already been collected.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.getMainLooper() == Looper.myLooper()) {
        f(ref)
    } else {
        Handler(Looper.getMainLooper()).post { f(ref) }
    }
    return true
}

private val crashLogger = { throwable: Throwable -> Log.e("Anko", "doAsync task failed", throwable); Unit }

fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = crashLogger,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return BackgroundExecutor.submit {
        try {
            context.task()
        } catch (thr: Throwable) {
            exceptionHandler?.invoke(thr)
            Unit
        }
    }
}

internal object BackgroundExecutor {
    private val threadCount = AtomicInteger()

    private val executor: ExecutorService = Executors.newFixedThreadPool(
        2 * Runtime.getRuntime().availableProcessors(),
        ThreadFactory { runnable ->
            Thread(runnable, "anko-async-" + threadCount.incrementAndGet()).apply { isDaemon = true }
        }
    )

    fun <T> submit(task: () -> T): Future<T> = executor.submit<T> { task() }
}
