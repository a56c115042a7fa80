package de.cydenor.bicult.adapters

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView

import de.cydenor.bicult.R

/**
 * OnClickListener used for the EditText alert dialog in the [SettingsAdapter].
 * To work properly it needs the view of the dialog at the moment of creation. It also requires
 * an [SettingsAdapter.EditTextElementViewHolder] to set the new text of the element.
 *
 * @param layout the view of the dialog
 * @param holder the EditTextElementViewHolder to set the new text
 */
class EditTextDialogClickListener(private val layout: View, private val holder: SettingsAdapter.EditTextElementViewHolder):
        DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The input is found in the dialog view captured at creation, not through the dialog
        // argument.
        val input = layout.findViewById<EditText>(R.id.alertDialog_editText)
        val text = input.text.toString()

        // The model is updated only when the holder has an element with a title reference, but the
        // row text below is always replaced.
        holder.element?.let { element ->
            element.title?.let { it.setter.call(text) }
        }

        // Set the new text in the element
        with (holder.itemView.findViewById<TextView>(R.id.listItem_settings_editTextElement_title)) {
            this.text = text
        }
    }
}
