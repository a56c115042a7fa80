// Stand-in data for the lamp's stand-in (test side): the status and factory-settings bytes (and, for
// Lumobi, user and manufacturer settings) of a working lamp of each helper family, and the group data
// of a grouped Bicult lamp.
package de.cydenor.bicult.stubs.lamp

import de.cydenor.bicult.helper.LumobiBluetoothServiceHelper
import de.cydenor.bicult.interfaces.BluetoothServiceHelperInterface

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Laid out as the helpers' extract functions read them; nothing here is computed from what the app
 * writes.
 */
object WorkingLampValues {

    /**
     * The characteristics a lamp of the given family holds values for at start; all others start
     * empty.
     */
    fun of(helper: BluetoothServiceHelperInterface): Map<UUID, ByteArray> =
            if (helper == LumobiBluetoothServiceHelper) mapOf(
                    helper.factorySettingsServiceUUID to lumobiFactorySettings(),
                    helper.lampInfoServiceUUID to lumobiStatus(),
                    LumobiBluetoothServiceHelper.readUserSettingsUUID to lumobiUserSettings(),
                    LumobiBluetoothServiceHelper.readManufacturerSettingsUUID to lumobiManufacturerSettings()
            ) else mapOf(
                    helper.factorySettingsServiceUUID to bicultFactorySettings(),
                    helper.lampInfoServiceUUID to bicultStatus()
            )

    /**
     * What a grouped Bicult lamp holds besides [of]: factory settings with the group flag, network
     * parameters (network id and PIN as Int32, then its 12-character serial), the group name, the
     * serials of the other lamps in the group and of lamps in range without a group (12 bytes each)
     * and its wall switches (6-byte source addresses).
     */
    fun bicultGroup(helper: BluetoothServiceHelperInterface, pin: Int = 424242): Map<UUID, ByteArray> = mapOf(
            helper.factorySettingsServiceUUID to bicultFactorySettings().also { it[21] = 1 },
            helper.networkParametersServiceUUID to bytes(20) { putInt(0, 7); putInt(4, pin); position(8); put("BC0000SJT63B".toByteArray()) },
            helper.groupNameServiceUUID to "Office".toByteArray(),
            helper.lampsInGroupServiceUUID to ("BC0000KQ2M4X" + "BC0000PL8N7D").toByteArray(),
            helper.lampsWithoutGroupServiceUUID to "BC0000WX5T9R".toByteArray(),
            helper.temporarySwitchListUUID to byteArrayOf(0x04, 0x21, 0x3A, 0x5C, 0x01, 0x7F)
    )

    private fun bytes(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
            ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    /**
     * BluetoothServiceHelper.extractFactorySettings: dim ranges 1..100 % (UInt16 share of 65535),
     * 2700..6500 K, firmware 2.31, Bluetooth 1.05, Smart Connect edition without group, location,
     * family Bicult, STM controller.
     */
    fun bicultFactorySettings() = bytes(66) {
        putShort(0, 655)                  // indirect min: 655 / 65535 -> 1 %
        putShort(2, 0xFFFF.toShort())     // indirect max -> 100 %
        putShort(4, 655)                  // direct min
        putShort(6, 0xFFFF.toShort())     // direct max
        putShort(8, 2700)                 // min kelvin
        putShort(10, 6500)                // max kelvin
        put(16, 2); put(17, 31)           // main board firmware 2.31
        put(18, 1); put(19, 5)            // Bluetooth firmware 1.05
        put(20, 2)                        // edition SMARTCONNECT
        put(21, 0)                        // without group
        putFloat(24, 51.435036f)          // latitude
        putFloat(28, 7.9741f)             // longitude
        put(62, 0)                        // family BICULT
        put(65, 0)                        // controller STM
    }

    /**
     * BluetoothServiceHelper.extractStatusData: indirect 50 %, direct 75 %, 4000 K, both lights on,
     * normal mode.
     */
    fun bicultStatus() = bytes(16) {
        putShort(0, 32767)                // indirect dim -> 50 %
        putShort(2, 49151.toShort())      // direct dim -> 75 %
        putShort(4, 4000)                 // kelvin
        putShort(6, 4000)                 // kelvin, the one read
        put(8, 1)                         // indirect on
        put(9, 1)                         // direct on
        put(11, 0)                        // status flags: normal mode
    }

    /**
     * LumobiBluetoothServiceHelper.extractFactorySettings: firmware 3.08, Bluetooth 2.05,
     * 2700..6500 K, location, family Bicult.
     */
    fun lumobiFactorySettings() = bytes(48) {
        put(0, 3); put(1, 8)              // firmware 3.08
        put(2, 2); put(3, 5)              // Bluetooth 2.05
        putShort(28, 2700)                // min kelvin
        putShort(30, 6500)                // max kelvin
        putFloat(32, 51.435036f)          // latitude
        putFloat(36, 7.9741f)             // longitude
        put(46, 5)                        // family BICULT
    }

    /**
     * LumobiBluetoothServiceHelper.extractStatusData: indirect 50 %, direct 75 % (0..1000),
     * temperature 500 of 0..1000 (4600 K in 2700..6500), both lights on, colour, normal mode.
     */
    fun lumobiStatus() = bytes(93) {
        putShort(0, 500)                  // indirect dim
        putShort(2, 750)                  // direct dim
        putShort(6, 500)                  // temperature
        put(8, 2)                         // indirect on
        put(9, 2)                         // direct on
        put(11, 1)                        // not monochrome
        put(92, 0)                        // mode flags: normal
    }

    /**
     * LumobiBluetoothServiceHelper.handleCharacteristic, user settings: shutdown 5 min, sensitivity
     * level 5 (2 of 0..4), motion sensor active without switching, brightness sensor off.
     */
    fun lumobiUserSettings() = bytes(23) {
        put(17, 5); put(18, 5)            // shutdown timers indirect, direct
        put(19, 5); put(20, 5)            // sensitivity indirect, direct
        put(21, 1)                        // motion sensor active, does not switch the light
        put(22, 0)                        // brightness sensor off
    }

    /**
     * LumobiBluetoothServiceHelper.handleCharacteristic, manufacturer settings: a direct light
     * sensor and a motion sensor.
     */
    fun lumobiManufacturerSettings() = bytes(32) {
        putInt(24, 0x40)                  // features: direct light sensor
        putInt(28, 0x80)                  // hardware: motion sensor
    }
}
