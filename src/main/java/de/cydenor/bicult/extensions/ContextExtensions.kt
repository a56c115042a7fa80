/*
 * Gathers Context and Activity shortcuts for the soft keyboard, layout inflation, lambda-based
 * broadcast receivers, runtime permission checks, starting an activity with a fade, and reaching
 * the activity's content root.
 */
package de.cydenor.bicult.extensions

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat

import de.cydenor.bicult.views.BaseActivity

import org.jetbrains.anko.startActivity

fun Context.showKeyboard(view: View, flags: Int = 0) {
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.showSoftInput(view, flags)
}

fun Context.hideKeyboard(view: View, flags: Int = 0) {
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, flags)
}

fun Context.inflate(@LayoutRes layoutResId: Int, root: ViewGroup? = null): View {
    // With a non-null root, the new view is attached to it and the root, not the new view, is
    // returned.
    return LayoutInflater.from(this).inflate(layoutResId, root)
}

/**
 * The receiver is returned so the caller can unregister it; the Context argument of onReceive is
 * dropped.
 */
fun Context.registerReceiver(intentFilter: IntentFilter, onReceive: (Intent?) -> (Unit)): BroadcastReceiver {
    return object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            onReceive.invoke(intent)
        }
    }.also {
        // This resolves to the platform Context member taking a receiver and a filter, not to this
        // extension.
        registerReceiver(it, intentFilter)
    }
}

fun Context.checkSelfPermissionCompat(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

inline fun <reified T : BaseActivity> Activity.startActivityWithFade() {
    startActivity<T>()
    // Must follow startActivity directly so the fade replaces the default transition.
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
}

/**
 * Takes the first child of the content frame, the view set by setContentView; an empty frame or a
 * child that is not a ViewGroup makes the cast throw.
 */
val Activity.rootView: ViewGroup get() = (findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup
@JvmName("rootViewOf") fun Activity.getRootView() = rootView
