package de.cydenor.bicult.services

import android.app.Activity

import de.cydenor.bicult.views.NotificationActivity

import no.nordicsemi.android.dfu.DfuBaseService

/**
 * Nordic's DFU service, started by PairingService.startBluetoothUpdate for the Bluetooth part of a
 * firmware update; its progress notification opens NotificationActivity.
 */
class DfuService : DfuBaseService() {
    override fun getNotificationTarget(): Class<out Activity> = NotificationActivity::class.java
}
