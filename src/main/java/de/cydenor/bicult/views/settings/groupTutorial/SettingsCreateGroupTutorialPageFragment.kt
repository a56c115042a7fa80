/*
 * Renders one page of the group-creation tutorial: two description texts and an illustration, all
 * chosen by a page index. newInstance stores the index in the fragment's arguments bundle, and
 * onCreate reads it back. Three parallel when-expressions in onCreateView then map it to strings
 * and a drawable. Because fragment arguments survive recreation, the same index is restored after
 * a configuration change.
 */
package de.cydenor.bicult.views.settings.groupTutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import de.cydenor.bicult.R
import de.cydenor.bicult.helper.Prefs
import kotlin.jvm.JvmStatic

/**
 *
 * Use the [SettingsCreateGroupTutorialPageFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SettingsCreateGroupTutorialPageFragment : Fragment() {

    /**
     * [fragmentIndex] is used to identify each fragment individually.
     * It is used within the instance creation method
     * [SettingsCreateGroupTutorialPageFragment.newInstance]
     */
    private var fragmentIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getInt yields 0 when the key is absent from a non-null bundle, which shows the first
            // step; only a null arguments bundle keeps the default of -1.
            fragmentIndex = it.getInt(Prefs.INTENT_EXTRA_CREATE_GROUP_TUTORIAL_PAGE_INDEX)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(
                R.layout.fragment_settings_create_group_tutorial_page,
                container,
                false
        )

        // Index 0 selects the first step and 1 the second; every other value, including -1 or
        // anything above 2, falls through to the third step's text.
        val descriptionOne = when (fragmentIndex) {
            0 -> getString(R.string.create_group_onboarding_stepOne_description_one)

            1 -> getString(R.string.create_group_onboarding_stepTwo_description_one)

            else -> getString(R.string.create_group_onboarding_stepThree_description_one)
        }

        // Uses the same index mapping as descriptionOne, so both texts always belong to the same
        // step.
        val descriptionTwo = when (fragmentIndex) {
            0 -> getString(R.string.create_group_onboarding_stepOne_description_two)

            1 -> getString(R.string.create_group_onboarding_stepTwo_description_two)

            else -> getString(R.string.create_group_onboarding_stepThree_description_two)
        }

        // Same mapping for the illustration: 0 and 1 each get their own drawable, and any other
        // index gets the third.
        val imageResId = when (fragmentIndex) {
            0 -> R.drawable.smartconnectdistance

            1 -> R.drawable.smartconnectbutton

            else -> R.drawable.smartconnectplus
        }

        // Map correct view elements to parameters
        view.findViewById<TextView>(
                R.id.createGroupTutorialPageFragment_description_one
        ).text = descriptionOne
        view.findViewById<TextView>(
                R.id.createGroupTutorialPageFragment_description_two
        ).text = descriptionTwo
        // requireContext is usable here because onCreateView only runs while the fragment is
        // attached.
        view.findViewById<ImageView>(
                R.id.createGroupTutorialPageFragment_imageView
        ).setImageDrawable(
                ContextCompat.getDrawable(requireContext(), imageResId)
        )

        // Returned unattached, because inflate was called with attachToRoot false; the fragment
        // manager adds it to the container.
        return view
    }

    companion object {
        /**
         * Passes the index through arguments rather than a constructor parameter, because the
         * framework recreates fragments through the no-argument constructor and restores only
         * their arguments.
         */
        @JvmStatic
        fun newInstance(fragmentIndex: Int): SettingsCreateGroupTutorialPageFragment {
            val fragment = SettingsCreateGroupTutorialPageFragment()
            val bundle = Bundle().apply {
                // Add index as extra parameter
                putInt(
                        Prefs.INTENT_EXTRA_CREATE_GROUP_TUTORIAL_PAGE_INDEX,
                        fragmentIndex
                )
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
