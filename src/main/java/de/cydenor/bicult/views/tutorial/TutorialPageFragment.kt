package de.cydenor.bicult.views.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import de.cydenor.bicult.R
import de.cydenor.bicult.helper.Prefs
import kotlin.jvm.JvmStatic

/**
 *
 * Use the [TutorialPageFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class TutorialPageFragment : Fragment() {

    /**
     * [fragmentIndex] is used to identify each fragment individually.
     * It is used within the instance creation method [TutorialPageFragment.newInstance]
     */
    private var fragmentIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // If arguments are null the index stays -1; if the key is missing, getInt gives 0.
            fragmentIndex = it.getInt(Prefs.INTENT_EXTRA_TUTORIAL_PAGE_INDEX)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_tutorial_page, container, false)

        // Set correct string based on index
        val descriptionStringResId = when (fragmentIndex) {
            // Indices 0 to 2 pick steps one to three. Every other value, including the unset -1,
            // shows step four.
            0 -> R.string.onboarding_stepOne

            1 -> R.string.onboarding_stepTwo

            2 -> R.string.onboarding_stepThree

            else -> R.string.onboarding_stepFour
        }

        // Map correct view elements to parameters
        view.findViewById<TextView>(
                R.id.tutorialPageFragment_description
        ).text = getString(descriptionStringResId)

        return view
    }

    companion object {
        /**
         * @param fragmentIndex [Int]
         * Identifier of fragment
         * @return A new instance of fragment TutorialPageFragment.
         */
        @JvmStatic
        fun newInstance(fragmentIndex: Int): TutorialPageFragment {
            // The index is kept in the arguments because the framework restores only those when it
            // recreates the fragment through its empty constructor.
            val fragment = TutorialPageFragment()
            val bundle = Bundle().apply {
                // Add index as extra parameter
                putInt(Prefs.INTENT_EXTRA_TUTORIAL_PAGE_INDEX, fragmentIndex)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
