/*
 * Supplies pages for a ViewPager in one of three flows, chosen by type at construction. The page
 * index goes to that flow's fragment factory, and the page count comes from the enum.
 */
package de.cydenor.bicult.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import de.cydenor.bicult.views.settings.AddToGroupFragment
import de.cydenor.bicult.views.settings.groupTutorial.SettingsCreateGroupTutorialPageFragment
import de.cydenor.bicult.views.tutorial.TutorialPageFragment

class BicultFragmentStatePagerAdapter(
    val type: AdapterType,
    fragmentManager: FragmentManager
) :
    FragmentStatePagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment {

        return when (type) {
            AdapterType.ONBOARDING -> TutorialPageFragment.newInstance(position)
            AdapterType.CREATE_GROUP -> SettingsCreateGroupTutorialPageFragment.newInstance(
                position
            )
            AdapterType.ADD_TO_GROUP -> AddToGroupFragment.newInstance(position)
        }
    }

    override fun getCount(): Int = type.pageCount

    /**
     * Page counts per flow; for example, CREATE_GROUP yields positions 0 to 2, and each is passed
     * to newInstance.
     */
    enum class AdapterType(val pageCount: Int) {
        ONBOARDING(4),
        CREATE_GROUP(3),
        ADD_TO_GROUP(2)
    }
}
