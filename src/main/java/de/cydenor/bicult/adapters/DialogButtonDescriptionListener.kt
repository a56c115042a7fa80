package de.cydenor.bicult.adapters

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

/**
 * Sets content descriptions on the dialog buttons once the dialog is shown.
 */
class DialogButtonDescriptionListener(private val dialog: AlertDialog) : DialogInterface.OnShowListener {
    /**
     * Dialog buttons exist only once the dialog is shown, so their descriptions are set here
     * instead of when the dialog is built.
     */
    override fun onShow(dialogInterface: DialogInterface?) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).contentDescription = "alertDialog_button_positive"
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).contentDescription = "alertDialog_button_negative"
    }

}
