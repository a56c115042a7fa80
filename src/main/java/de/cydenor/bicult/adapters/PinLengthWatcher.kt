package de.cydenor.bicult.adapters

import android.widget.Button
import de.cydenor.bicult.helper.Prefs

/**
 * Checks if PIN has the correct length
 */
internal class PinLengthWatcher(private val button: Button) : (String) -> Unit {
    override fun invoke(input: String) {
        // Counts characters, not digits: exactly six enables OK, while five or seven disable it.
        button.isEnabled = input.length == Prefs.PIN_LENGTH
    }
}
