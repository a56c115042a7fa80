/*
 * An EditText that clears its own focus when Back is released before the input method handles it.
 * It then still passes the event to the superclass, so normal Back handling goes on.
 */
package de.cydenor.bicult.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText

class SceneOverviewEditText : EditText {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?) = if (event?.keyCode == KeyEvent.KEYCODE_BACK
        && event.action == KeyEvent.ACTION_UP
    ) {
        // Focus is cleared first, and both branches return the superclass result.
        clearFocus()
        super.onKeyPreIme(keyCode, event)
    } else super.onKeyPreIme(keyCode, event)
}
