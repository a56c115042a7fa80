/*
 * Shows one calibration page whose page index, passed in through the arguments bundle, picks which
 * value of the shared injected LuminaireModel it edits: the indirect value for page 0, the direct
 * value otherwise. onCreate reads the index and injects the model, and onCreateView then resets
 * that value to the default, fills the texts and wires the seek bar. Injection must run first,
 * because every later step reads luminaireModel. Each slider move writes the new percentage back
 * into the model and its label.
 */
package de.cydenor.bicult.views.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.getBicultComponent
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.models.APIVersion
import de.cydenor.bicult.models.LuminaireModel

import javax.inject.Inject

import timber.log.Timber

class SettingsCalibrationPageFragment : Fragment(), SeekBar.OnSeekBarChangeListener {

    @Inject
    lateinit var luminaireModel: LuminaireModel

    /**
     * Stays -1 when no arguments were set, and -1 falls into the else branches, so such a page
     * edits the direct value.
     */
    private var fragmentIndex: Int = -1

    companion object {
        @JvmStatic
        fun newInstance(pageIndex: Int): SettingsCalibrationPageFragment {
            val fragment = SettingsCalibrationPageFragment()
            val bundle = Bundle()
            // The page index travels in the arguments bundle rather than a constructor parameter,
            // so it is still there when onCreate reads it after the fragment is recreated.
            bundle.putInt(Prefs.INTENT_EXTRA_SETTINGS_CALIBRATION_PAGE_INDEX, pageIndex)
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { bundle ->
            fragmentIndex = bundle.getInt(Prefs.INTENT_EXTRA_SETTINGS_CALIBRATION_PAGE_INDEX)
        }

        // If no component is found, the error is logged and injection is skipped, leaving
        // luminaireModel unset for the later steps.
        context?.getBicultComponent()?.inject(this) ?: return Timber.e("Failed to inject")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_settings_calibration_page, container, false)

        // init runs before setupSeekBar, so the seek bar always opens at the default value, not at
        // an earlier calibration.
        init()
        setupTextViews(view)
        setupSeekBar(view)

        return view
    }

    // Page 0 calibrates the indirect light, every other page the direct light.
    private fun init() {
        when(fragmentIndex){
            0 -> {
                luminaireModel.indirectCalibrationValue = Prefs.DEFAULT_CALIBRATION_VALUE
            } else -> {
                luminaireModel.directCalibrationValue = Prefs.DEFAULT_CALIBRATION_VALUE
            }
        }
    }

    private fun setupTextViews(view: View) {
        val titleString: String = when(fragmentIndex){
            0 -> { getString(R.string.settings_calibration_title_1) }
            else -> { getString(R.string.settings_calibration_title_2) }
        }

        var hintString: String = when(fragmentIndex){
            0 -> { getString(R.string.settings_calibration_text_1) }
            else -> { getString(R.string.settings_calibration_text_2) }
        }

        // For LUMOBI both pages show the first hint text, whatever the page index.
        if(luminaireModel.apiVersion == APIVersion.LUMOBI){
            hintString = getString(R.string.settings_calibration_text_1)
        }

        view.findViewById<TextView>(R.id.settingsCalibrationPageFragment_titleTextView).text = titleString
        view.findViewById<TextView>(R.id.settingsCalibrationPageFragment_hintTextView).text = hintString
    }

    private fun setupSeekBar(view: View) {
        val progress = getProgress()

        // A value of 40, for example, is shown as "40%".
        val progressString = "$progress%"
        view.findViewById<TextView>(R.id.settingsCalibrationPageFragment_valueTextView).text = progressString

        // The listener is attached before the progress is set, so setting it may call
        // onProgressChanged. The fragment's view is still null then, so only the model is written,
        // which is why the label is filled above.
        view.findViewById<SeekBar>(R.id.settingsCalibrationPageFragment_seekBar)?.setOnSeekBarChangeListener(this)
        view.findViewById<SeekBar>(R.id.settingsCalibrationPageFragment_seekBar)?.progress = progress
    }

    private fun getProgress(): Int {
        return when(fragmentIndex){
            0 -> { luminaireModel.indirectCalibrationValue }
            else -> { luminaireModel.directCalibrationValue }
        }
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val percentageString = "$progress%"

        view?.findViewById<TextView>(R.id.settingsCalibrationPageFragment_valueTextView)?.let {
            it.text = percentageString
        }

        // The slider's own range bounds the value stored here.
        when(fragmentIndex){
            0 -> { luminaireModel.indirectCalibrationValue = progress }
            else -> { luminaireModel.directCalibrationValue = progress }
        }
    }


    /**
     * Only onProgressChanged acts, so the model follows every step of a drag.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
