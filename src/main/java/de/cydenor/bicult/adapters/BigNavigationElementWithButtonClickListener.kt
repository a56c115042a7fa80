/*
 * Runs the bound element's action on tap, then confirms with a short toast. The toast follows once
 * the action returns, and no outcome of the action is checked.
 */
package de.cydenor.bicult.adapters

import android.view.View
import android.widget.Toast
import de.cydenor.bicult.R

/**
 * Runs the element's action and shows a "settings saved" message
 */
internal class BigNavigationElementWithButtonClickListener(
    private val boundView: View,
    private val holder: SettingsAdapter.BigNavigationElementWithButtonViewHolder
) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.element.action()
        Toast.makeText(
            boundView.context,
            boundView.context.getString(R.string.settings_saved),
            Toast.LENGTH_SHORT
        ).show()
    }
}
