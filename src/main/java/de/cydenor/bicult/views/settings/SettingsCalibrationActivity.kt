/*
 * Runs the brightness calibration on a non-swipeable view pager. While the screen is open, a
 * daemon timer repeatedly sends calibrate messages whose daylight flag follows the current page.
 * The button moves from page 0 to page 1, and on any later page it stops the timer, sends a save
 * message and finishes. Back sends a cancel instead. LUMOBI luminaires open directly on page 1.
 */
package de.cydenor.bicult.views.settings

import android.os.Bundle
import android.widget.Button
import de.cydenor.bicult.R
import de.cydenor.bicult.adapters.CalibrationFragmentStatePagerAdapter
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.models.APIVersion
import de.cydenor.bicult.widgets.NonSwipeableViewPager
import java.util.Timer
import java.util.TimerTask

class SettingsCalibrationActivity : SettingsBaseActivity() {
    override val useUpperCaseTitle: Boolean = true
    override val titleResId: Int
        get() = R.string.calibrate

    /**
     * True, so the base class's setContentView refresh skips the RecyclerView setup for this
     * layout.
     */
    override var usesCustomLayout: Boolean = true

    /**
     * Nullable because the timer is created after the layout is set up and is cancelled from
     * several paths.
     */
    private var calibrationTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_calibration)

        setupViewPager()
        setupButton()
        // LUMOBI starts on page 1, so one press of the button saves. The timer starts after, so
        // its first message already carries the page's daylight flag.
        if(luminaireModel.apiVersion == APIVersion.LUMOBI) {
            val viewPager = findViewById<NonSwipeableViewPager>(R.id.settingsCalibrationActivity_viewPager)
            viewPager.currentItem = 1
            val nextButton = findViewById<Button>(R.id.settingsCalibrationActivity_nextButton)
            nextButton.text = getString(R.string.general_save)
        }
        startCalibrationTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is cancelled here as well, since Timer.cancel has no effect when it is called
        // again.
        stopCalibrationTimer()
    }

    /**
     * Left empty because usesCustomLayout stops the base class from calling this.
     */
    override fun setSettingsElementData() {
    }

    private fun setupViewPager() {
        val calibrationFragmentStatePagerAdapter = CalibrationFragmentStatePagerAdapter(supportFragmentManager)
        val viewPager = findViewById<NonSwipeableViewPager>(R.id.settingsCalibrationActivity_viewPager)
        viewPager.adapter = calibrationFragmentStatePagerAdapter
    }

    private fun setupButton() {
        val nextButton = findViewById<Button>(R.id.settingsCalibrationActivity_nextButton)
        nextButton.setOnClickListener {
            val viewPager = findViewById<NonSwipeableViewPager>(R.id.settingsCalibrationActivity_viewPager)
            // For example, a press on page 0 moves to page 1 and relabels the button, and the next
            // press takes the save branch.
            if(viewPager.currentItem == 0) {
                viewPager.currentItem = viewPager.currentItem + 1
                val saveButton = findViewById<Button>(R.id.settingsCalibrationActivity_nextButton)
                saveButton.text = getString(R.string.general_save)
            }
            else {
                // Cancelling first means no new calibrate runs are scheduled after the save
                // message.
                stopCalibrationTimer()
                pairingService.writeBrightnessCalibrationMessage(CalibrationMode.SAVE.value)
                finish()
            }
        }
    }

    private fun startCalibrationTimer() {
        // A daemon thread, so the timer alone does not keep the process alive.
        calibrationTimer = Timer("CalibrationTimer", true)
        // A delay of 0 sends the first message at once, then repeats every
        // Prefs.DEFAULT_CALIBRATION_TIME milliseconds.
        calibrationTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                val viewPager = findViewById<NonSwipeableViewPager>(R.id.settingsCalibrationActivity_viewPager)

                // Page 1 means daylight mode, and page 0 gives false.
                val isDayLightMode = (viewPager.currentItem == 1)
                pairingService.writeBrightnessCalibrationMessage(CalibrationMode.CALIBRATE.value, isDayLightMode)
            }
        }, 0, Prefs.DEFAULT_CALIBRATION_TIME)
    }
    private fun stopCalibrationTimer() {
        calibrationTimer?.cancel()
        // Purge removes the cancelled task from the timer's queue.
        calibrationTimer?.purge()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        stopCalibrationTimer()
        // The cancel is sent after the timer stops, so a scheduled calibrate message does not
        // follow it.
        pairingService.writeBrightnessCalibrationMessage(CalibrationMode.CANCEL.value)
    }
}
