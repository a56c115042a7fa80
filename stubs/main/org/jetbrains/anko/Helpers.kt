// Stand-in for Anko's small Context helpers (Anko is not served anywhere): toast, dip,
// runOnUiThread (runs at once on the main thread, else posts to it) and doAsync (a background pool;
// as in Anko, a task's exception is printed, not thrown).
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.util.concurrent.Executors
import java.util.concurrent.Future

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.getMainLooper() === Looper.myLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}

private val backgroundExecutor = Executors.newCachedThreadPool { task -> Thread(task, "doAsync").apply { isDaemon = true } }

fun <T> T.doAsync(task: () -> Unit): Future<Unit> = backgroundExecutor.submit<Unit> {
    try {
        task()
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}
