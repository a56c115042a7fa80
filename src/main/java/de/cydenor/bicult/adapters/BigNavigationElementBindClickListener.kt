/*
 * Handles taps on a big navigation element. A Smart Connect target first goes through the holder's
 * PIN dialog, which navigates on success and shows a failure dialog otherwise. Every other target
 * navigates at once.
 */
package de.cydenor.bicult.adapters

import android.view.View
import de.cydenor.bicult.R
import de.cydenor.bicult.models.settings.SettingsActivityEnum

/**
 * Asks for the group PIN before navigating to Smart Connect, otherwise navigates directly
 */
internal class BigNavigationElementBindClickListener(
    private val boundView: View,
    private val holder: SettingsAdapter.BigNavigationElementViewHolder
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (holder.element.navigateTo == SettingsActivityEnum.SmartConnect) {
            val enterPinString = boundView.context.getString(R.string.smart_connect_enter_group_pin)
            // The first lambda is the success path and the second the failure path; neither runs
            // at this call.
            holder.showSmartConnectDialog(enterPinString, {
                holder.navigateToActivity()
            }, {
                holder.showFailureDialog(boundView.context)
            })
        } else {
            holder.navigateToActivity()
        }
    }
}
