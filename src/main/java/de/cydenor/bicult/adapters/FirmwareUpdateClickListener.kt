package de.cydenor.bicult.adapters

import android.view.View

import de.cydenor.bicult.views.firmware.FirmwareUpdateActivity

import org.jetbrains.anko.startActivity

/**
 * OnClickListener which opens the firmware update view.
 * This can be used to listen to the debug firmware update element of the SettingsAdapter.
 */
class FirmwareUpdateClickListener(private val itemView: View): View.OnClickListener {

    /**
     * Uses the context of itemView; the clicked view is ignored and may be null.
     */
    override fun onClick(v: View?) = with(itemView) {
        context.startActivity<FirmwareUpdateActivity>()
    }
}
