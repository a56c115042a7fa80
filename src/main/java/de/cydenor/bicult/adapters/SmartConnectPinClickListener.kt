package de.cydenor.bicult.adapters

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import de.cydenor.bicult.R

/**
 * Checks whether PIN is correct
 */
internal class SmartConnectPinClickListener(
    private val layout: View,
    private val holder: SettingsAdapter.BigNavigationElementViewHolder,
    private val message: String,
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val editText: EditText = layout.findViewById(R.id.alertDialog_editText)

        val pin = editText.text.toString()

        // The dialog is dismissed before either callback runs.
        dialog.dismiss()
        // An empty or non-numeric entry or a null luminaire model makes the comparison false, so
        // onFailure runs. Parsing drops leading zeros, e.g. "001234" compares as 1234.
        if (pin.toIntOrNull() == holder.luminaireModel?.pin) onSuccess() else onFailure()
    }
}
