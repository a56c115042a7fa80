/*
 * Shows one page of the firmware update instructions, chosen by an index that newInstance puts in
 * the arguments. onCreate reads the index before onCreateView inflates the matching layout. The
 * first page also gets an info text joined from three strings.
 */
package de.cydenor.bicult.views.firmware

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import de.cydenor.bicult.R
import de.cydenor.bicult.helper.Prefs

class FirmwareUpdatePageFragment : Fragment() {

    /**
     * Stays -1 when the fragment has no arguments, which selects page three.
     */
    private var fragmentIndex: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A bundle without the key yields getInt's default of 0, which selects page one.
        arguments?.let { fragmentIndex = it.getInt(Prefs.INTENT_EXTRA_SETTINGS_FIRMWARE_UPDATE_PAGE_INDEX) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Any index other than 0 and 1, such as -1 or 7, shows the third layout.
        val layoutId = when (fragmentIndex) {
            0 -> R.layout.fragment_firmware_update_page_one
            1 -> R.layout.fragment_firmware_update_page_two
            else -> R.layout.fragment_firmware_update_page_three
        }

        val rootView = inflater.inflate(layoutId, container, false)

        // Only the first layout has its text view filled. The three strings are separated by blank
        // lines.
        if (layoutId == R.layout.fragment_firmware_update_page_one) {
            val infoText =
                getString(R.string.firmwareupdate_info_text1) + "\n\n" +
                        getString(R.string.firmwareupdate_info_text2) + "\n\n" +
                        getString(R.string.firmwareupdate_info_text3)

            rootView.findViewById<TextView>(R.id.firmwareUpdateActivity_textView).text = infoText
        }

        return rootView
    }

    companion object {
        @JvmStatic
        fun newInstance(fragmentIndex: Int) = FirmwareUpdatePageFragment().apply {
            arguments = Bundle().apply { putInt(Prefs.INTENT_EXTRA_SETTINGS_FIRMWARE_UPDATE_PAGE_INDEX, fragmentIndex) }
        }
    }
}
