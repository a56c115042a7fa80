/*
 * An EditText that takes the Back key release before the input method sees it and reports it to an
 * optional listener.
 */
package de.cydenor.bicult.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText

class LockedKeyboardEditText : EditText {

    var backButtonPressedListener: BackButtonPressedListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    interface BackButtonPressedListener {
        fun onBackButtonPressed()
    }

    /**
     * Only the ACTION_UP of KEYCODE_BACK is consumed. The down event and all other keys go to the
     * superclass. True is returned even when no listener is set, so the release never reaches the
     * input method.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?) = if (event?.keyCode == KeyEvent.KEYCODE_BACK
        && event.action == KeyEvent.ACTION_UP
    ) {
        backButtonPressedListener?.onBackButtonPressed()

        true
    } else super.onKeyPreIme(keyCode, event)
}
