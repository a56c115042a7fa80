/*
 * Keeps one lamp connection target and drives Bluetooth scanning and connecting through
 * PairingService. Construction subscribes to the lamps-in-range stream and the connection state
 * stream, then starts scanning right away. Each emission of lamps in range refreshes the
 * last-known-lamp flag and, while a target name is pending in lampToConnectTo, retries connect
 * with it. A successful connect records the lamp in the application preferences and clears the
 * pending name. A failed connect restarts scanning so that a later emission can retry.
 */
package de.cydenor.bicult.services

import android.bluetooth.BluetoothDevice
import de.cydenor.bicult.applicationPreferences
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.models.LuminaireConnectionState
import de.cydenor.bicult.models.LuminaireModel
import io.reactivex.rxkotlin.subscribeBy
import timber.log.Timber

class DiscoveryService(private val pairingService: PairingService, private val luminaireModel: LuminaireModel) {
    /**
     * Name of the lamp still waiting for a connection; empty means nothing is pending. The setter
     * only assigns and logs when the value changes.
     */
    var lampToConnectTo: String = ""
        set(value) {
            if (value != field) {
                field = value
                Timber.d("Set LampToConnectTo to $value")
            }
        }
    /**
     * The getter is renamed for the JVM so that it does not clash with the function of the same
     * name below.
     */
    @get:JvmName("lastKnownLampInRange")
    var isLastKnownLampInRange: Boolean = false
    fun isLastKnownLampInRange() = isLastKnownLampInRange

    /**
     * Subscriptions are set up before the first scan starts, so the first emission of lamps in
     * range is not missed.
     */
    init {
        setupModel()
        discover()
    }

    private fun setupModel() {
        pairingService.lampsInRangeSubject
            .subscribeBy { lamps ->
                updateIsLastKnownLampInRange(lamps)

                if (this.lampToConnectTo.isNotEmpty()) {
                    // Stops the loop after the first matching lamp, so each emission makes at most
                    // one connect attempt.
                    var connectInvoked = false
                    lamps?.forEach { lamp ->
                        if (!connectInvoked && lamp.name.contains(this.lampToConnectTo)) {
                            connectInvoked = true
                            Timber.d("Trying to connect to: ${this.lampToConnectTo}")
                            this.connect(this.lampToConnectTo)
                        }
                    }

                }
            }

        // Any CONNECTED state stores the device name PairingService reports, whichever path led to
        // the connection.
        luminaireModel.bluetoothConnectionStateSubject
            .subscribeBy { connectionState ->
                if (connectionState == LuminaireConnectionState.CONNECTED) {
                    applicationPreferences.isAppFirstStart = false
                    applicationPreferences.lastKnownLamp = pairingService.connectedDeviceName
                }
            }
    }

    fun discover() {
        pairingService.startScanning()
    }

    private fun stopDiscover() {
        pairingService.stopScanning()
    }

    /**
     * When lampName matches the pending name, resolution is skipped and only the connect is
     * retried; this is how retries from the scan subscription arrive.
     */
    fun connect(lampName: String, forceAttempt: Boolean = false) {
        if (this.lampToConnectTo.isEmpty() || this.lampToConnectTo != lampName) {
            stopDiscover()

            var deviceToConnectTo = lampName
            // Check for device to connect to
            if (!lampName.contains(Prefs.BICULT_IDENTIFIER) && !lampName.contains(Prefs.LUCEOS_IDENTIFIER) && !lampName.contains(Prefs.LIGRID_IDENTIFIER) && !lampName.contains(Prefs.LUMOBI_IDENTIFIER)) {
                // A name without a known identifier is widened to the first lamp in range whose
                // name contains it: "Kitchen" becomes that lamp's full name, or stays "Kitchen" if
                // none matches.
                deviceToConnectTo = pairingService.lampsInRange.firstOrNull {
                    it.name.contains(lampName)
                }?.name ?: lampName
            }

            this.lampToConnectTo = deviceToConnectTo
        }

        if (pairingService.connectToLamp(this.lampToConnectTo, forceAttempt)) {
            applicationPreferences.lastKnownLamp = this.lampToConnectTo
            this.lampToConnectTo = ""
        }
        else {
            discover()
        }
    }

    /**
     * True if any lamp's name contains the stored last-known lamp. It is false for a null or empty
     * list and while no last-known lamp is stored.
     */
    private fun updateIsLastKnownLampInRange(lampsInRange: List<BluetoothDevice>?) {
        var result = false

        lampsInRange?.forEach {
            if (applicationPreferences.lastKnownLamp.isNotEmpty() && it.name.contains(applicationPreferences.lastKnownLamp)) {
                result = true
            }
        }

        isLastKnownLampInRange = result
    }

    /**
     * Returns the name PairingService gives back and clears the stored last-known lamp, so the
     * flag above turns false on the next scan result.
     */
    fun disconnect(fromBluetoothDisabledActivityOrManual: Boolean = false): String {
        val connectedLamp = pairingService.disconnectFromLamp(true)

        pairingService.manuallyDisconnected = fromBluetoothDisabledActivityOrManual
        applicationPreferences.lastKnownLamp = ""

        return connectedLamp
    }
}
