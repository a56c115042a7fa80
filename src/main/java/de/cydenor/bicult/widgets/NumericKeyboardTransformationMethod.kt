package de.cydenor.bicult.widgets

import android.text.method.PasswordTransformationMethod
import android.view.View

/**
 * Password transformation that leaves the entered characters unmasked.
 */
class NumericKeyboardTransformationMethod : PasswordTransformationMethod() {

    /**
     * Returning source itself means no character is ever replaced by a mask.
     */
    override fun getTransformation(source: CharSequence, view: View?): CharSequence {
        return source
    }
}
