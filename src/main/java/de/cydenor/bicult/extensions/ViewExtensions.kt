/*
 * Kotlin extensions for Android views. They cover visibility shortcuts, where expand and collapse
 * are plain aliases of visible and gone, and conversion to pixels. There are also inflation and
 * keyboard helpers and a recursive walk over child views. Text watchers are registered as soon as
 * they are created, and one helper turns off text selection and the copy/paste action mode of an
 * EditText.
 */
package de.cydenor.bicult.extensions

import android.content.res.Resources
import android.text.Editable
import android.text.TextWatcher
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.annotation.LayoutRes

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.isVisible() = visibility == View.VISIBLE

fun View.expand() = visible()

fun View.collapse() = gone()

/**
 * Returns whether the action could be put on the view's message queue.
 */
fun View.postOnUiThread(action: () -> Unit) = post { action() }

fun View.showKeyboard() = context.showKeyboard(this)

/**
 * Uses the system density, not the view's context, and truncates: 16 at density 2.625 gives 42,
 * and 15 at density 1.5 is 22.5 and gives 22.
 */
fun Int.toPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Without a root nothing is attached; a widget inflating into itself attaches by default.
 */
fun ViewGroup.inflate(@LayoutRes layoutResId: Int, root: ViewGroup? = this, attachToRoot: Boolean = root != null): View =
    LayoutInflater.from(context).inflate(layoutResId, root, attachToRoot)

/**
 * Every descendant, depth first, without the group itself.
 */
fun ViewGroup.getTraversedChildren(): List<View> = (0 until childCount).map { getChildAt(it) }.flatMap {
    // Each child comes before its own descendants, so the list is in pre-order; children that are
    // not groups add no further entries.
    listOf(it) + ((it as? ViewGroup)?.getTraversedChildren() ?: emptyList())
}

/**
 * The returned watcher is registered already; keep it to remove it again.
 */
fun TextView.afterTextChanged(action: (String) -> Unit): TextWatcher = object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) = action(s.toString())
}.also { addTextChangedListener(it) }

/**
 * Unlike afterTextChanged, this reports while the change happens, from onTextChanged, with the
 * whole new text.
 */
fun EditText.onTextChanged(action: (String) -> Unit): TextWatcher = object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = action(s.toString())
    override fun afterTextChanged(s: Editable?) {}
}.also { addTextChangedListener(it) }

fun EditText.disableCopyPaste() {
    isLongClickable = false
    setTextIsSelectable(false)
    // Returning false from onCreateActionMode keeps the selection action mode from starting, so no
    // copy, cut or paste menu appears; together with long click and text selection switched off,
    // text cannot be selected for copying.
    customSelectionActionModeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = false
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false
        override fun onDestroyActionMode(mode: ActionMode?) {}
    }
}
