package de.cydenor.bicult.adapters

import android.view.View
import android.widget.NumberPicker

import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.gone
import de.cydenor.bicult.extensions.isVisible
import de.cydenor.bicult.extensions.visible

/**
 * OnClickListener which toggles the visibility of the NumberPicker in a TimePickerElementViewHolder.
 * This can be used to listen to the description view of the SettingsAdapter.
 */
class TimePickerToggleClickListener(private val itemView: View): View.OnClickListener {

    override fun onClick(v: View?) = with(itemView) {
        val numberPicker = findViewById<NumberPicker>(R.id.listItem_settings_timePickerElement_numberPicker)
        // Each click flips the picker's visibility. The state is read from the view itself, so
        // nothing is stored in the listener.
        if (numberPicker.isVisible()) {
            findViewById<NumberPicker>(R.id.listItem_settings_timePickerElement_numberPicker).gone()
        } else {
            findViewById<NumberPicker>(R.id.listItem_settings_timePickerElement_numberPicker).visible()
        }
    }
}
