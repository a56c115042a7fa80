// Stand-in for a lamp (test side; drives Robolectric's Bluetooth shadows): a Bluetooth LE device that
// appears in a scan under its name, accepts GATT connections, offers a characteristic for every UUID of
// its family's helper, answers reads from the values it holds, stores what is written and notifies
// subscribed characteristics. It interprets nothing; the app's own code does the work.
package de.cydenor.bicult.stubs.lamp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import de.cydenor.bicult.helper.BluetoothServiceHelper
import de.cydenor.bicult.helper.LumobiBluetoothServiceHelper
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.interfaces.BluetoothServiceHelperInterface

import java.util.UUID

import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties

import org.robolectric.Shadows.shadowOf

/**
 * SLMA- names take LumobiBluetoothServiceHelper's UUIDs, others BluetoothServiceHelper's; each
 * characteristic is offered in the lamp's base and its Smart Connect service.
 */
class StandInLamp(val name: String, val address: String = "0A:00:00:00:00:01") {

    val helper: BluetoothServiceHelperInterface =
            if (name.startsWith(Prefs.LUMOBI_IDENTIFIER)) LumobiBluetoothServiceHelper else BluetoothServiceHelper

    /**
     * Every value the lamp's characteristics took since it was switched on, in order: written by the
     * app or set by the lamp.
     */
    val history = mutableListOf<Pair<UUID, ByteArray>>()

    private val characteristicUuids: List<UUID> = helper::class.memberProperties
            .filter { it.visibility == KVisibility.PUBLIC && it.returnType.classifier == UUID::class }
            .map { it.getter.call(helper) as UUID }
            .filter { it !in listOf(helper.baseServiceUUID, helper.smartConnectServiceUUID, helper.firmwareUpdateServiceUUID, helper.gattDescriptorServiceUUID) }
            .distinct()

    private val services: List<BluetoothGattService> = listOf(helper.baseServiceUUID, helper.smartConnectServiceUUID).map { serviceUuid ->
        BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            characteristicUuids.forEach { uuid ->
                addCharacteristic(object : BluetoothGattCharacteristic(uuid,
                        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
                                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
                ) {
                    override fun setValue(value: ByteArray?): Boolean = super.setValue(value).also { history.add(uuid to (value ?: ByteArray(0))) }
                }.apply {
                    addDescriptor(BluetoothGattDescriptor(helper.gattDescriptorServiceUUID,
                            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
                    @Suppress("DEPRECATION")
                    value = WorkingLampValues.of(helper)[uuid] ?: ByteArray(0)
                })
            }
        }
    }

    init {
        history.clear()
    }

    lateinit var device: BluetoothDevice
        private set

    /**
     * The app's current connection to this lamp, if any.
     */
    var gatt: BluetoothGatt? = null
        private set

    /**
     * Switches the host's Bluetooth on and lets the lamp advertise: a running scan sees it at once,
     * a later scan when it starts. Every new GATT connection to the lamp is accepted.
     */
    fun install(context: Context): StandInLamp {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val advertisement = ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos())
        scanner.addScanResult(advertisement)
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement) }
        return this
    }

    private fun accept(newGatt: BluetoothGatt) {
        gatt = newGatt
        val shadowGatt = shadowOf(newGatt)
        services.forEach { service ->
            shadowGatt.addDiscoverableService(service)
            service.characteristics.forEach { shadowGatt.allowCharacteristicNotification(it) }
        }
        // A device answers after the connect call has returned.
        Handler(Looper.getMainLooper()).post { shadowGatt.notifyConnection(address) }
    }

    /**
     * The value the lamp holds for [uuid] (the last one written to it or set by the lamp).
     */
    @Suppress("DEPRECATION")
    fun value(uuid: UUID, serviceUuid: UUID = helper.baseServiceUUID): ByteArray? =
            services.firstOrNull { it.uuid == serviceUuid }?.getCharacteristic(uuid)?.value

    /**
     * The lamp changes its own value (its buttons, a sensor): stored, and sent to the app where it
     * subscribed to the characteristic.
     */
    @Suppress("DEPRECATION")
    fun setValue(uuid: UUID, value: ByteArray) {
        services.mapNotNull { it.getCharacteristic(uuid) }.forEach { characteristic ->
            characteristic.value = value
            val connection = gatt ?: return@forEach
            val subscribed = characteristic.getDescriptor(helper.gattDescriptorServiceUUID)?.value
                    ?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true
            if (subscribed && shadowOf(connection).isConnected) {
                shadowOf(connection).gattCallback.onCharacteristicChanged(connection, characteristic, value)
            }
        }
    }

    /**
     * The lamp goes out of reach (or is switched off) while connected.
     */
    fun dropConnection() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }
}
