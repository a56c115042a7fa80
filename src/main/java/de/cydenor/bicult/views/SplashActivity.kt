/*
 * Shows a progress bar while lamp discovery runs, then picks the next screen. A timer advances the
 * bar once per tick on the UI thread. The bar fills either by counting up to its maximum or at
 * once when the last known lamp is reported in range. Once it is full, the timer is cancelled and
 * showNextActivity routes to the tutorial on first start, to a coupling spinner that connects to
 * the known lamp, or to the QR scanner. Back is ignored while the spinner runs.
 */
package de.cydenor.bicult.views

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import de.cydenor.bicult.R
import de.cydenor.bicult.applicationPreferences
import de.cydenor.bicult.extensions.bicultComponent
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.services.DiscoveryService
import de.cydenor.bicult.views.firmware.FirmwareUpdateActivity
import de.cydenor.bicult.views.tutorial.TutorialActivity

import java.util.Timer
import java.util.TimerTask

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_splashscreen.*

import org.jetbrains.anko.startActivity

class SplashActivity : AppCompatActivity() {

    @Inject
    lateinit var luminaireModel: LuminaireModel

    @Inject
    lateinit var discoveryService: DiscoveryService

    private lateinit var timer: Timer

    private val timerTicks: Long = 100
    private var isSpinnerCouplingViewActive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splashscreen)
        setupProgressBar()
        setupTimer()
        // Injection comes after setupTimer, yet ticks touch discoveryService only inside
        // runOnUiThread, which cannot run before this onCreate returns.
        bicultComponent.inject(this)
        discoveryService.discover()
    }

    private fun setupProgressBar() {
        splashActivity_progressBar.max = 100
        splashActivity_progressBar.progress = 0
    }

    private fun setupTimer() {
        // A non-daemon timer, so its thread keeps running until it is cancelled.
        timer = Timer("Setup", false)
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    // Ticks posted before the cancel below find the bar full and do nothing.
                    if (splashActivity_progressBar.progress == splashActivity_progressBar.max) return@runOnUiThread
                    // Counting from 0 to the maximum of 100 takes 100 ticks, about 10 s at 100 ms
                    // per tick plus the initial delay, when no lamp is found in range.
                    splashActivity_progressBar.progress++

                    //Exit splashscreen to next activity when lamp is in range
                    if (discoveryService.isLastKnownLampInRange) {
                        splashActivity_progressBar.progress = splashActivity_progressBar.max
                    }

                    if (splashActivity_progressBar.progress == splashActivity_progressBar.max) {
                        // The timer is cancelled before navigating, so no later tick is posted.
                        timer.cancel()
                        timer.purge()
                        showNextActivity()
                    }

                }
            }
        },
                //Start timer after 300 ms
                Prefs.INITIAL_DELAY,
                //Repeat every 100 ms
                timerTicks)
    }

    /**
     * Called on the UI thread from the tick that fills the bar. The spinner flag is set before
     * connecting, so back presses are ignored from the start.
     */
    internal fun showNextActivity() {
        if (applicationPreferences.isAppFirstStart) {
            startActivity<TutorialActivity>()
        } else {
            if (discoveryService.isLastKnownLampInRange) {
                isSpinnerCouplingViewActive = true
                val knownLuminaireId = applicationPreferences.lastKnownLamp
                discoveryService.connect(knownLuminaireId)
                // The spinner itself starts Home (clearing the task) or the firmware update.
                splashActivity_spinnerCouplingView.show({ _ ->
                    isSpinnerCouplingViewActive = false
                    finish()
                }, {
                    isSpinnerCouplingViewActive = false
                    startActivity<QRCodeScannerActivity>()
                })
            } else {
                startActivity<QRCodeScannerActivity>()
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // Do not do anything, while spinner is active
        if (isSpinnerCouplingViewActive) return
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A splash left before the bar fills starts no next screen.
        timer.cancel()
    }

    /**
     * Starts the firmware update screen with the splash extra stored under the splash key in its
     * intent.
     */
    private fun startFirmwareUpdateActivity() {
        val intent = Intent(this@SplashActivity, FirmwareUpdateActivity::class.java)
        intent.putExtra(Prefs.INTENT_EXTRA_SPLASH_KEY, Prefs.INTENT_EXTRA_SPLASH_EXTRA)
        startActivity(intent)
    }
}
