/*
 * Shown after the Bluetooth link drops, this screen waits for a reconnect broadcast and otherwise
 * sends the user back to QR code scanning. onCreate wires the receiver, the cancel button and a
 * one-shot timer, then stops the learning-mode keep-alive if it is running. A broadcast carrying
 * the close flag stops the timer and finishes the screen. If the timer fires first, an error
 * dialog leads to the scanner.
 */
package de.cydenor.bicult.views

import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Button
import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.getBicultComponent
import de.cydenor.bicult.extensions.registerReceiver
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.services.BicultService
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.clearTask
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask

class BluetoothConnectionLostActivity : BaseActivity() {

    @Inject
    lateinit var bicultService: BicultService
    /**
     * Kept so that onDestroy can unregister the same receiver instance that was registered here.
     */
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * Assigned only in setupTimer, so stopTimer and onDestroy rely on onCreate having already
     * called setupTimer.
     */
    private lateinit var timer: Timer
    override val titleResId: Int = R.string.connection_lost_title
    override var disableBackNavigationArrow: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getBicultComponent().inject(this)
        setContentView(R.layout.activity_bluetooth_connection_lost)
        setupBroadcastReceiver()
        setupButton()
        setupTimer()
        if (bicultService.isLearningModeRunning) bicultService.stopLearningModeKeepAliveSignal()
    }

    private fun setupBroadcastReceiver() {
        val filter = IntentFilter()
        filter.addAction(Prefs.INTENT_ACTION_BLUETOOTH_LOST_CONNECTION)
        // Only a close extra set to true finishes the screen; a lost-connection broadcast without
        // it, or with false, leaves both the screen and the timer running.
        this.broadcastReceiver = registerReceiver(filter) { intent ->
            if (intent == null) return@registerReceiver
            if (intent.action == Prefs.INTENT_ACTION_BLUETOOTH_LOST_CONNECTION) {
                // Close this screen once the connection has been restored
                if (intent.extras?.getBoolean(Prefs.INTENT_EXTRA_BLUETOOTH_LOST_CONNECTION_CLOSE, false) ?: false) {
                    stopTimer()
                    finish()
                }
            }
        }
    }

    private fun setupButton() {
        findViewById<Button>(R.id.bluetoothConnectionLostActivity_cancelButton).setOnClickListener {
            // newTask plus clearTask starts the scanner in a fresh task, removing this screen and
            // everything beneath it from the back stack.
            startActivity(intentFor<QRCodeScannerActivity>().newTask().clearTask())
        }
    }

    // Shows an error dialog if the connection has not been restored within one minute
    private fun setupTimer() {
        // The second argument makes the timer thread a daemon, so it does not keep the process
        // alive on its own.
        timer = Timer("ReconnectTimer", true)
        timer.schedule(object : TimerTask() {
            override fun run() {
                // The dialog has to be built on the main thread, so the timer thread hands the
                // work over to it here.
                runOnUiThread {
                    // Cancelling here ends the timer thread, so the later stopTimer call from
                    // onDestroy has no further effect.
                    timer.cancel()
                    timer.purge()
                    alert(
                        Appcompat,
                        getString(R.string.connection_lost_connection_failed),
                        getString(R.string.qr_code_error_title)
                    ) {
                        positiveButton(R.string.general_ok) { dialog ->
                            startActivity(intentFor<QRCodeScannerActivity>().newTask().clearTask())
                            dialog.dismiss()
                        }
                    }.show()
                }
            }
        }, Prefs.DEFAULT_RECONNECTION_TIMEOUT)
    }

    private fun stopTimer() {
        timer.purge()
        timer.cancel()
    }

    override fun onDestroy() {
        stopTimer()
        unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    /**
     * Left empty, so the system back button cannot close this screen.
     */
    override fun onBackPressed() {}
}
