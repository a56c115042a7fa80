/*
 * Tests the helper that speaks the other Bluetooth API against the same LuminaireModel. Factory
 * settings are read first, which sets the API version, family and light range; a status array is
 * then parsed into the model. Other tests turn model values into written bytes, check that the
 * user settings must be read before a motion-detector write, and check the two calibration
 * requests.
 */
package de.cydenor.bicult.helper

import android.app.Application

import de.cydenor.bicult.models.APIVersion
import de.cydenor.bicult.models.BtWriteRequest
import de.cydenor.bicult.models.LuminaireFamily
import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.models.LuminaireMode
import de.cydenor.bicult.models.asTimedObject
import de.cydenor.bicult.persistence.SceneRealm

import io.realm.Realm

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LumobiBluetoothServiceHelperTest {

    private val helper = LumobiBluetoothServiceHelper.Companion
    private lateinit var model: LuminaireModel

    @Before
    fun setUp() {
        Realm.init(RuntimeEnvironment.getApplication())
        model = LuminaireModel(SceneRealm())
    }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /**
     * A 48-byte factory block filled only at offset 0, at the kelvin range at offset 28, and at
     * byte 46; everything else is zero.
     */
    private fun factorySettings() = ByteArray(48).also {
        bytes(3, 7, 2, 5).copyInto(it)
        bytes(0xC4, 0x09, 0x70, 0x17).copyInto(it, 28) // 2500 K .. 6000 K
        it[46] = 7
    }

    @Test
    fun factorySettingsAndStatusBytesBecomeModelState() {
        helper.extractFactorySettings(factorySettings(), true, model, WrapperHelper(ByteArray(0)), WrapperHelper(0))
        assertEquals(APIVersion.LUMOBI, model.apiVersion)
        assertEquals(LuminaireFamily.LIGRID, model.luminaireFamily)
        assertEquals("3.2.6 | 3.07 | 2.05", model.versionNumber)
        assertEquals(1000, model.directLight.maxValue)

        // indirect 735 -> 73 %, direct 1000 -> 100 %, temperature 500 of 1000 -> 4250 K,
        // indirect on (2), direct off (1), coloured lamp, auto mode
        val status = ByteArray(93)
        // The status array is 93 bytes, filled only in its first 12 bytes and at byte 92.
        bytes(0xDF, 0x02, 0xE8, 0x03, 0, 0, 0xF4, 0x01, 2, 1, 0, 1).copyInto(status)
        status[92] = 6
        helper.extractStatusData(status, true, WrapperHelper(model), mutableSetOf())

        assertEquals(73, model.indirectLight.value)
        assertEquals(100, model.directLight.value)
        assertEquals(4250, model.lightTemperatureValue)
        assertTrue(model.indirectLight.isEnabled)
        assertFalse(model.directLight.isEnabled)
        assertFalse(model.hardwareProperties.isMonochrome)
        assertEquals(LuminaireMode.AUTO, model.mode)
    }

    @Test
    fun modelValuesBecomeTheBytesWritten() {
        // Set directly, because the temperature bytes are scaled over this range. 4250 K lies
        // halfway between 2500 and 6000, so it is written with the same 500 (0xF4, 0x01) the
        // status array at 663 uses.
        model.minKelvinValue = 2500
        model.maxKelvinValue = 6000

        assertArrayEquals(bytes(0x47, 1), helper.generatePowerLightData(true, true.asTimedObject()))
        assertArrayEquals(bytes(0x46, 0), helper.generatePowerLightData(false, false.asTimedObject()))
        assertArrayEquals(bytes(0xA2, 2, 0xE8, 0x03), helper.generateDimLightData(true, 1000.asTimedObject()))
        assertArrayEquals(bytes(0xA2, 4, 0xF4, 0x01), helper.generateLightTemperatureData(4250.asTimedObject(), model))
        assertArrayEquals(bytes(0x10, 80, 20, 0, 0xA0, 0x0F), helper.setSceneValues(80, 20, 4000).data)
    }

    @Test
    fun motionDetectorMessagesNeedTheUserSettingsReadFirst() {
        val userSettings = ByteArray(23)
        // Stores the user settings so that later writes can build on them; the shutdown request
        // fails its checks without this read.
        helper.handleCharacteristic(helper.readUserSettingsUUID, userSettings, WrapperHelper(model))

        // The timer is written back to the user-settings characteristic, with the value 15 placed
        // at byte 18.
        val request = helper.writeMotionDetectorShutdownMessage(15, true, WrapperHelper(model)).single() as BtWriteRequest

        assertEquals(helper.readUserSettingsUUID, request.characteristicUUID)
        assertEquals(15.toByte(), request.data[18])
    }

    @Test
    fun calibrationSendsTheModeWithItsComplementAndTheDirectValue() {
        model.directCalibrationValue = 55

        // Mode 0 yields at least two requests, the mode first and then the direct value, each with
        // clearAll set.
        val requests = helper.generateBrightnessCalibrationMessage(0, model).map { it as BtWriteRequest }

        assertArrayEquals(bytes(2, 0xFD, 1, 0, 0, 0, 0, 0), requests[0].data)
        assertArrayEquals(bytes(0xF2, 0x0A, 0x26, 0x02), requests[1].data)
        assertTrue(requests.all { it.clearAll })
    }
}
