// Stand-in for Anko's logging (Anko is not served anywhere): AnkoLogger gives a class its log tag
// (its simple name, at most 23 characters), warn() writes through android.util.Log.
package org.jetbrains.anko

import android.util.Log

interface AnkoLogger {
    val loggerTag: String get() = javaClass.simpleName.take(23)
}

fun AnkoLogger.warn(message: Any?) {
    Log.w(loggerTag, message?.toString() ?: "null")
}
