/*
 * Compares an old and a new list of serial strings for DiffUtil, which calls these methods by
 * position to work out the list updates.
 */
package de.cydenor.bicult.helper

import androidx.recyclerview.widget.DiffUtil

class SmartConnectGroupDiffCallback(
    var oldSerials: List<String>,
    var newSerials: List<String>
): DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldSerials.size
    }

    override fun getNewListSize(): Int {
        return newSerials.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldSerials[oldItemPosition] == newSerials[newItemPosition]
    }

    /**
     * Both identity and contents compare the serial string itself, so a matching serial is never
     * reported as changed.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldSerials[oldItemPosition] == newSerials[newItemPosition]
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        if (oldSerials[oldItemPosition] != newSerials[newItemPosition]) {
            newSerials[newItemPosition]
        }

        return null
    }
}
