/*
 * Gives the reset dialog's positive and negative buttons fixed content descriptions. This happens
 * in onShow because AlertDialog buttons exist only after the dialog is shown.
 */
package de.cydenor.bicult.adapters

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/**
 * Sets the content descriptions of the dialog buttons
 */
internal class ResetDialogShowListener(
    private val dialog: AlertDialog
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).contentDescription =
            "alertDialog_button_positive"
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).contentDescription =
            "alertDialog_button_negative"
    }
}
