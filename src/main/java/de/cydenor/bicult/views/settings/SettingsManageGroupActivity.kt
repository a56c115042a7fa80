/*
 * Runs the screen where a lamp group is edited while a learning mode stays active on
 * bicultService, sending blink, add and remove commands for lamps through pairingService. Saving
 * goes from the finished button to a confirmation, then registers the broadcast receiver, arms a
 * timeout on the executor, shows the save overlay, stops learning mode and reconnects to the
 * current lamp. The receiver then requests network parameters, and their arrival cancels the
 * timeout, hides the overlay and calls smartConnectClose. If the timeout fires first, the error
 * overlay is shown instead. areButtonsEnabled gates back handling, and currentBlinkingLamp tracks
 * the one lamp told to blink.
 */
package de.cydenor.bicult.views.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout

import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.schedule
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.services.PairingService
import de.cydenor.bicult.views.QRCodeScannerActivity
import de.cydenor.bicult.widgets.AddToGroupWidget
import de.cydenor.bicult.widgets.GroupOverviewWidget

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture

import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.intentFor

class SettingsManageGroupActivity : SettingsBaseActivity(), AddToGroupFragment.AddToGroupFragmentListener {

    /**
     * Built once in onCreate and reused, so repeated back presses reopen the same dialog, guarded
     * by isShowing in onBackPressed.
     */
    private lateinit var discardChangesDialog: AlertDialog

    /**
     * Null when no lamp is tracked as blinking; compared against clicked lamp names to decide
     * between Blink and StopBlink.
     */
    private var currentBlinkingLamp: String? = null

    override val titleResId = R.string.create_group_title

    override var usesCustomLayout = true

    override fun setSettingsElementData() {

    }

    /**
     * Starts false, so back presses are ignored. It becomes true either through the learning-mode
     * start callback or 3000 ms after onCreate, and nothing here sets it back to false.
     */
    private var areButtonsEnabled: Boolean = false

    private lateinit var onLearningModeStartAction: () -> Unit
    /**
     * The lambda is created before onCreate but only touches views when invoked, after the layout
     * is set. runOnUiThread lets the callback arrive from any thread.
     */
    init {
        this.onLearningModeStartAction = {
            runOnUiThread {
                this.areButtonsEnabled = true
                findViewById<Button>(R.id.settingsManageGroupsActivity_finishedButton).apply {
                    isEnabled = true
                    alpha = 1f
                }
            }
        }
    }

    /**
     * Holds the save timeout so the network-parameters broadcast can cancel it on success.
     */
    internal var timeoutFuture: ScheduledFuture<*>? = null
    /**
     * A single thread runs both the 3000 ms enable task and the save timeout. shutdownNow in
     * onDestroy drops whichever is still pending.
     */
    internal val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(1)

    internal val learningModeIntentFilter = IntentFilter().apply {
        addAction(Prefs.INTENT_ACTION_BLUETOOTH_SERVICES_DISCOVERED)
        addAction(Prefs.INTENT_ACTION_NETWORK_PARAMETERS)
    }

    /**
     * isRegistered is tracked by hand because unregisterReceiver throws for a receiver that is not
     * registered, and both the timeout and onDestroy may try to unregister.
     */
    private val learningModeBroadcastReceiver = object : BroadcastReceiver() {
        var isRegistered = false

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Prefs.INTENT_ACTION_BLUETOOTH_SERVICES_DISCOVERED -> {
                    // Services discovered after the reconnect leads to the next request. The
                    // answer arrives as INTENT_ACTION_NETWORK_PARAMETERS, handled below, which
                    // ends the save.
                    pairingService.getNetworkParameters()
                }
                Prefs.INTENT_ACTION_NETWORK_PARAMETERS -> {
                    // Cancelling first keeps the timeout from showing the error overlay after a
                    // successful save. The receiver itself stays registered until onDestroy.
                    timeoutFuture?.cancel(true)
                    findViewById<ConstraintLayout>(R.id.settingsManageGroupSaveOverlay).apply {
                        visibility = View.GONE
                    }
                    smartConnectClose()
                }
                else ->{}
            }
        }
    }

    internal var isPinResetEligible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_manage_groups)
        // Falls back to false when the intent or its extras are missing.
        isPinResetEligible = intent?.extras?.getBoolean(Prefs.INTENT_EXTRA_RESET_PIN_ELIGIBLE, false) ?: false

        discardChangesDialog = alert(Appcompat) {
            titleResource = R.string.manage_group_reset_title
            messageResource = R.string.manage_group_reset_text

            negativeButton(R.string.general_cancel) {
                it.dismiss()
            }

            positiveButton(getString(R.string.cancel_changes)) {
                // Discarding passes true to stopLearningMode and, for PIN-reset-eligible sessions,
                // puts the default PIN back on the model before closing.
                bicultService.stopLearningMode(true, this@SettingsManageGroupActivity)
                if (isPinResetEligible) {
                    luminaireModel.pin = Prefs.DEFAULT_PIN
                }
                smartConnectClose()
            }
        }.build()

        findViewById<GroupOverviewWidget>(R.id.settingsManageGroupsActivity_overviewWidget).apply {
            connectedDeviceName = luminaireModel.serialNumber
            onLampClickedAction = ::onLampButtonClicked
            onRemoveLampAction = ::onRemoveLampClicked
        }

        findViewById<Button>(R.id.settingsManageGroupErrorBackToQRButton).setOnClickListener {
            startActivity(intentFor<QRCodeScannerActivity>().apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            })
            finish()
        }

        findViewById<AddToGroupWidget>(R.id.settingsManageGroupsActivity_addToGroupWidget).apply {
            supportFragmentManager = this@SettingsManageGroupActivity.supportFragmentManager
        }
        findViewById<Button>(R.id.settingsManageGroupsActivity_finishedButton).setOnClickListener {
            alert(Appcompat) {
                titleResource = R.string.manage_group_reconnect_info_title
                messageResource = R.string.manage_group_reconnect_info_message
                positiveButton(android.R.string.ok) {
                    // Registered before learning mode is stopped and the lamp disconnected, so
                    // broadcasts caused by the reconnect cannot be missed.
                    registerReceiver(learningModeBroadcastReceiver, learningModeIntentFilter)
                    learningModeBroadcastReceiver.isRegistered = true
                    // Fires on the executor thread, so the work hops to the UI thread.
                    // Unregistering there means a late network-parameters broadcast cannot hide
                    // the error overlay again.
                    timeoutFuture = executor.schedule(Prefs.DEFAULT_SETTINGS_SAVE_TIMEOUT) {
                        runOnUiThread {
                            if (learningModeBroadcastReceiver.isRegistered) {
                                unregisterReceiver(learningModeBroadcastReceiver)
                                learningModeBroadcastReceiver.isRegistered = false
                            }
                            showErrorDialog()
                        }
                    }
                    findViewById<ConstraintLayout>(R.id.settingsManageGroupSaveOverlay).apply {
                        visibility = View.VISIBLE
                    }
                    bicultService.stopLearningMode(false, this@SettingsManageGroupActivity, false)

                    // An empty name skips the disconnect and reconnect. The save then ends only
                    // through a broadcast or the timeout.
                    val deviceName = pairingService.connectedDeviceName
                    // Disconnect and later reconnect to the currently connected device
                    if (deviceName.isNotEmpty()) {
                        pairingService.disconnectFromLamp()
                        // The name was captured before disconnecting, so the delayed reconnect on
                        // the main looper targets the same lamp.
                        Handler(Looper.getMainLooper()).postDelayed({
                            pairingService.connectToLamp(deviceName)
                        }, Prefs.DEFAULT_SETTINGS_SAVE_RECONNECT_DELAY)
                    }
                }
            }.show()
        }
        pairingService.setSmartConnectLampsInRangeNotifications(true)
        // A fallback that enables back handling after 3000 ms even if the learning-mode callback
        // never comes. It leaves the finished button as it is.
        executor.schedule(3000L) {
            this.areButtonsEnabled = true
        }
    }

    /**
     * Swaps the save overlay for the error overlay, whose button restarts at the QR scanner in a
     * cleared task.
     */
    internal fun showErrorDialog() {
        findViewById<ConstraintLayout>(R.id.settingsManageGroupSaveOverlay).apply {
            visibility = View.GONE
        }
        findViewById<ConstraintLayout>(R.id.settingsManageGroupErrorOverlay).apply {
            visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // A visible save overlay means a save is in progress. Learning mode is restarted only when
        // no save is running and it is not already active.
        val isOverlayHidden = findViewById<ConstraintLayout>(R.id.settingsManageGroupSaveOverlay).visibility == View.GONE
        if (isOverlayHidden && !bicultService.isLearningModeRunning) {
            bicultService.startLearningMode(this.onLearningModeStartAction)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (learningModeBroadcastReceiver.isRegistered) {
            unregisterReceiver(learningModeBroadcastReceiver)
            learningModeBroadcastReceiver.isRegistered = false
        }
        // Pending timeouts end with the screen.
        executor.shutdownNow()

        dispose()
    }

    private fun dispose() {
        findViewById<GroupOverviewWidget>(R.id.settingsManageGroupsActivity_overviewWidget).disposeViewCompletable()
    }

    /**
     * Clicking the tracked lamp stops its blink. Clicking any other lamp sends Blink to it and
     * tracks only that lamp; no StopBlink goes to the previous one.
     */
    override fun onLampButtonClicked(clickedLamp: String, shouldTurnOn: Boolean) {
        if(currentBlinkingLamp.equals(clickedLamp)) {
            pairingService.sendManageGroupCommand(PairingService.ManageGroupCommand.StopBlink, clickedLamp)
            currentBlinkingLamp = null
        } else {
            pairingService.sendManageGroupCommand(PairingService.ManageGroupCommand.Blink, clickedLamp)
            currentBlinkingLamp = clickedLamp
        }
    }

    override fun onAddLampClicked(clickedLamp: String) {
        // Stops a tracked blink first, so a lamp moved into the group is no longer recorded as
        // blinking.
        stopLampBlink(clickedLamp)
        pairingService.sendManageGroupCommand(PairingService.ManageGroupCommand.AddLampToGroup, clickedLamp)
    }

    override fun onRemoveLampClicked(clickedLamp: String) {
        stopLampBlink(clickedLamp)
        pairingService.sendManageGroupCommand(PairingService.ManageGroupCommand.RemoveLampFromGroup, clickedLamp)
    }

    /**
     * The nullable equals is false when currentBlinkingLamp is null and clickedLamp is not, so
     * nothing is sent when no lamp is tracked.
     */
    private fun stopLampBlink(clickedLamp: String) {
        if(currentBlinkingLamp.equals(clickedLamp)) {
            pairingService.sendManageGroupCommand(PairingService.ManageGroupCommand.StopBlink, clickedLamp)
            currentBlinkingLamp = null
        }
    }

    override fun setLampCount(lampCount: Int) {
        // For example, lampCount 3 gives "(3)". The ?. leaves the text unset if the view is not
        // found in this layout.
        val countString = "($lampCount)"
        findViewById<TextView>(R.id.addToGroupWidget_count)?.text = countString
    }

    /**
     * super is never called, so back never closes the screen directly. Once enabled, it only opens
     * the discard dialog, and that dialog's positive button closes the screen.
     */
    override fun onBackPressed() {
        if (areButtonsEnabled) {
            if (!discardChangesDialog.isShowing) discardChangesDialog.show()
        } else { return }
    }
}
