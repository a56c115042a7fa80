/*
 * Supplies the firmware update pages of a pager, each a FirmwareUpdatePageFragment created fresh
 * for its page index.
 */
package de.cydenor.bicult.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import de.cydenor.bicult.views.firmware.FirmwareUpdatePageFragment

class FirmwareUpdateFragmentStatePagerAdapter(fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager) {

    /**
     * Three pages, so positions 0, 1 and 2 reach newInstance.
     */
    private val firmwareUpdatePageCount = 3

    override fun getItem(position: Int): Fragment =
        FirmwareUpdatePageFragment.newInstance(position)

    override fun getCount(): Int = firmwareUpdatePageCount
}
