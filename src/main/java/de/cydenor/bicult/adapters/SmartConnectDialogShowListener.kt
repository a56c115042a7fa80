/*
 * Prepares the Smart Connect PIN dialog once it is shown. The ok button starts disabled, and both
 * buttons get content descriptions. The PIN field takes focus with the keyboard raised. A
 * PinLengthWatcher then enables ok only while the text length equals Prefs.PIN_LENGTH.
 */
package de.cydenor.bicult.adapters

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.onTextChanged
import de.cydenor.bicult.extensions.showKeyboard

/**
 * Disables the ok button until a six-digit PIN is entered and shows the keyboard for the PIN field
 */
internal class SmartConnectDialogShowListener(
    private val context: Context,
    private val dialog: AlertDialog,
    private val layout: View
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface) {
        val okButton = (dialogInterface as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        // Disabled first so an empty field cannot be submitted before any text change fires the
        // watcher.
        okButton.isEnabled = false

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).contentDescription =
            "alertDialog_button_positive"
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).contentDescription =
            "alertDialog_button_negative"

        layout.findViewById<EditText>(R.id.alertDialog_editText).requestFocus()
        context.showKeyboard(layout.findViewById<EditText>(R.id.alertDialog_editText))
        layout.findViewById<EditText>(R.id.alertDialog_editText)
            .onTextChanged(PinLengthWatcher(okButton))
    }
}
