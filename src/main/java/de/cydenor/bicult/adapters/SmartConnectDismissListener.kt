/*
 * Counterpart to SmartConnectDialogShowListener, which raises the keyboard on show. The same
 * alertDialog_editText view is looked up from the layout, so hideKeyboard targets the field that
 * held focus.
 */
package de.cydenor.bicult.adapters

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.hideKeyboard

/**
 * Hides keyboard after dialog is dismissed
 */
internal class SmartConnectDismissListener(
    private val context: Context,
    private val layout: View
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface) {
        layout.findViewById<EditText>(R.id.alertDialog_editText).let {
            context.hideKeyboard(it)
        }
    }
}
