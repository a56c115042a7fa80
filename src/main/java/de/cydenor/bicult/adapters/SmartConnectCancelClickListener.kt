/*
 * Cancel handler that does nothing; AlertDialog dismisses itself on button press anyway.
 */
package de.cydenor.bicult.adapters

import android.content.DialogInterface

internal object SmartConnectCancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Do nothing
    }
}
