package de.cydenor.bicult.adapters

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.inflate
import de.cydenor.bicult.models.settings.ManageSwitchElement
import de.cydenor.bicult.widgets.SwipeRevealLayout
import de.cydenor.bicult.widgets.SwipeRevealLayoutHelper

import java.util.ArrayList

/**
 * Adapter for the elements of the manage switch recycler in the settings view.
 *
 * @param context the context
 * @param onAddSwitchItemClicked the callback for the add button
 * @param onDeleteSwitchItemClicked the callback for the delete button
 */
class SettingsManageSwitchAdapter(private val context: Context,
                                  manageSwitchList: List<ManageSwitchElement>, private val onAddSwitchItemClicked: () -> Unit, private val onDeleteSwitchItemClicked: (Int) -> Unit) : RecyclerView.Adapter<SettingsManageSwitchAdapter.ManageSwitchViewHolder>() {
    // viewbinder helps to restore swipe layouts in the recycler view
    companion object {
        /**
         * Shared by every adapter instance, so swipe state and the open-only-one setting outlive a
         * single adapter.
         */
        private val viewBinderHelper = SwipeRevealLayoutHelper()
    }

    /**
     * Every assignment redraws the whole list, including the one made during initialization.
     */
    var manageSwitchList: List<ManageSwitchElement> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    init {
        // Assigned through the setter so the constructor list is shown. The backing field starts
        // empty.
        this.manageSwitchList = manageSwitchList
        viewBinderHelper.setOpenOnlyOne(true)
    }

    override fun getItemCount() = manageSwitchList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ManageSwitchViewHolder {
        return ManageSwitchViewHolder(parent.inflate(R.layout.listitem_settings_manage_switch_element, parent, false))
    }

    override fun onBindViewHolder(holder: ManageSwitchViewHolder, position: Int) = with(holder.itemView) {
        // The swipe key is sourceAddress.toString(), which for a ByteArray is identity-based, so
        // the key follows the array instance rather than its bytes.
        val element = manageSwitchList[position]
        // Restore unclosed swipe layouts
        viewBinderHelper.bind(findViewById(R.id.listitem_settings_manage_switch_swipeRevealLayout), element.sourceAddress.toString())
        // show add element if it is the add button
        if (element.serialNumber == context.resources.getString(R.string.settings_manage_switch_add)) {
            // The add row is recognized by a serial number equal to the localized add label.
            // Dragging is locked so it cannot be swiped.
            findViewById<SwipeRevealLayout>(R.id.listitem_settings_manage_switch_swipeRevealLayout).setLockDrag(true)
            findViewById<TextView>(R.id.listitem_settings_manage_switch_text).text = element.serialNumber
            findViewById<ImageView>(R.id.listitem_settings_manage_switch_image).setImageResource(R.drawable.add)
            findViewById<ImageView>(R.id.listitem_settings_manage_switch_image).setOnClickListener {
                onAddSwitchItemClicked()
            }
        } else { // show switch element
            // Drag is unlocked explicitly because a recycled holder may have been an add row that
            // locked it.
            findViewById<SwipeRevealLayout>(R.id.listitem_settings_manage_switch_swipeRevealLayout).setLockDrag(false)
            findViewById<TextView>(R.id.listitem_settings_manage_switch_text).text = byteArrayToHex(element.sourceAddress)
            findViewById<ImageView>(R.id.listitem_settings_manage_switch_image).setImageResource(R.drawable.remove_red)
            findViewById<ImageView>(R.id.listitem_settings_manage_switch_image).setOnClickListener {
                // The index passed on is the position bound here.
                showDeleteSwitchAlert(position, holder)
            }
            findViewById<Button>(R.id.listitem_settings_manage_switch_swipeDeleteButton).setOnClickListener {
                showDeleteSwitchAlert(position, holder)
            }
        }
    }

    /**
     * Converts a byte array to readable string
     *
     * @param byteArray byte array which contains information of a switch
     * @return readable string represents the byte array
     */
    private fun byteArrayToHex(byteArray: ByteArray): String {
        var hexString = ""
        for (b in byteArray) {
            // %02X pads each byte to two uppercase digits, and negative bytes print unsigned. For
            // example, bytes 10 and -1 give "0AFF". An empty array gives "".
            hexString += String.format("%02X", b)
        }
        return hexString
    }

    /**
     * Shows alert which allows the deletion of a switch
     */
    private fun showDeleteSwitchAlert(position: Int, holder: ManageSwitchViewHolder) {
        val alert = AlertDialog.Builder(context)
        alert.setTitle(context.resources.getString(R.string.settings_manage_switch_alert_title))
        alert.setMessage(context.resources.getString(R.string.settings_manage_switch_alert_message))
        // Not cancelable, so the dialog closes only through one of its buttons.
        alert.setCancelable(false)

        alert.setPositiveButton(context.resources.getString(R.string.settings_manage_switch_alert_delete)) { _, _ ->
            holder.itemView.findViewById<SwipeRevealLayout>(R.id.listitem_settings_manage_switch_swipeRevealLayout).close(true)
            // The swiped row is closed before the deletion is reported.
            onDeleteSwitchItemClicked(position)
        }
        alert.setNegativeButton(android.R.string.no, DeleteAlertDismissListener)
        alert.show()
    }

    class ManageSwitchViewHolder(view: View): RecyclerView.ViewHolder(view)
}
