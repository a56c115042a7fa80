package de.cydenor.bicult.adapters

import android.content.DialogInterface

/**
 * OnClickListener which dismisses the alert dialog
 * This can be used to dismiss the alert dialog for the delete confirmation of a switch
 */
object DeleteAlertDismissListener : DialogInterface.OnClickListener {

    /**
     * Dismisses without calling the delete callback, so the list stays unchanged.
     */
    override fun onClick(dialog: DialogInterface, which: Int) = with(dialog) {
        dismiss()
    }
}
