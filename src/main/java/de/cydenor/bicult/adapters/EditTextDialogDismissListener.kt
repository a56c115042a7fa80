package de.cydenor.bicult.adapters

import android.content.DialogInterface

/**
 * OnClickListener which dismisses the dialog.
 * This can be used to dismiss the dialog of the [SettingsAdapter].
 */
object EditTextDialogDismissListener: DialogInterface.OnClickListener {

    /**
     * Any button closes the dialog without applying the entered text.
     */
    override fun onClick(dialog: DialogInterface, which: Int) = with(dialog) {
        dismiss()
    }
}
