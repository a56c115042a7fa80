package de.cydenor.bicult.adapters

import android.content.DialogInterface

/**
 * OnClickListener which dismisses the dialog.
 * This can be used to dismiss the reset dialog of the [SettingsAdapter].
 */
object ResetDialogDismissListener : DialogInterface.OnClickListener {

    /**
     * Any button closes the dialog; which button was pressed is ignored.
     */
    override fun onClick(dialog: DialogInterface, which: Int) = with(dialog) {
        dismiss()
    }
}
