/*
 * Supplies a pager's calibration pages as SettingsCalibrationPageFragment instances built from the
 * page index.
 */
package de.cydenor.bicult.adapters

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import de.cydenor.bicult.views.settings.SettingsCalibrationPageFragment

class CalibrationFragmentStatePagerAdapter(fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager) {

    /**
     * Fixed at two, so getItem only receives positions 0 and 1.
     */
    private val pageCount = 2

    override fun getItem(position: Int): SettingsCalibrationPageFragment =
        SettingsCalibrationPageFragment.newInstance(position)

    override fun getCount(): Int = pageCount
}
