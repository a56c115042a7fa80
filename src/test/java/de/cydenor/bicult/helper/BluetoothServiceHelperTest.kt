/*
 * Tests the helper's byte-level translation in both directions: status and factory-setting arrays
 * are parsed into a LuminaireModel, and model values become the payloads and write requests sent
 * to the lamp. Each test gets a freshly initialised Realm and a new model built over a new
 * SceneRealm. Values the helper reads from or writes back to are passed wrapped in WrapperHelper.
 */
package de.cydenor.bicult.helper

import android.app.Application

import de.cydenor.bicult.models.BtWriteRequest
import de.cydenor.bicult.models.ControllerType
import de.cydenor.bicult.models.LuminaireEdition
import de.cydenor.bicult.models.LuminaireFamily
import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.models.LuminaireSubtype
import de.cydenor.bicult.models.asTimedObject
import de.cydenor.bicult.persistence.SceneRealm

import io.realm.Realm

import java.nio.ByteBuffer
import java.nio.ByteOrder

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

/**
 * Runs with a plain Application instead of the app's own, so the app's startup code does not run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BluetoothServiceHelperTest {

    /**
     * The helper's functions live on its companion object and are called without an instance.
     */
    private val helper = BluetoothServiceHelper.Companion
    private lateinit var model: LuminaireModel

    @Before
    fun setUp() {
        // Realm is initialised before SceneRealm is created for the model.
        Realm.init(RuntimeEnvironment.getApplication())
        model = LuminaireModel(SceneRealm())
    }

    /**
     * Lets the tables be written as hex ints; values above 0x7F wrap to negative bytes, so 0xFF
     * becomes -1.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    // indirect 50 %, direct 100 %, 4737 K, indirect on, direct off, status: direct auto + interconnected
    private val status = bytes(0xFF, 0x7F, 0xFF, 0xFF, 0, 0, 0x81, 0x12, 1, 0, 0, 16 or 64)

    @Test
    fun statusBytesBecomeModelState() {
        helper.extractStatusData(status, true, WrapperHelper(model), mutableSetOf())

        assertEquals(50, model.indirectLight.value)
        assertEquals(100, model.directLight.value)
        // The status comment's 4737 K is expected to arrive in the model as 4740.
        assertEquals(4740, model.lightTemperatureValue)
        assertTrue(model.indirectLight.isEnabled)
        assertFalse(model.directLight.isEnabled)
        assertTrue(model.directLight.useAutoMode)
        assertFalse(model.indirectLight.useAutoMode)
        assertTrue(model.isIndirectLightInterconnected)
    }

    @Test
    fun aLockedServiceKeepsItsValueAfterTheFirstRead() {
        model.directLight.value = 20
        // Here the second argument is false and the direct dim UUID is in the set. The direct
        // value must keep its earlier 20, while the indirect value from the same bytes is still
        // taken.
        helper.extractStatusData(status, false, WrapperHelper(model), mutableSetOf(helper.directLightDimServiceUUID))

        assertEquals(20, model.directLight.value)
        assertEquals(50, model.indirectLight.value)
    }

    @Test
    fun factorySettingsBecomeModelState() {
        val data = ByteArray(66)
        // A 66-byte block is filled at offsets 0, 16 and 24, plus the single bytes at 62 and 65;
        // every other byte stays zero.
        bytes(0x00, 0x00, 0xFF, 0xFF, 0x00, 0x00, 0xFF, 0xFF, 0xC4, 0x09, 0x70, 0x17).copyInto(data)
        bytes(3, 7, 1, 5, 2, 1).copyInto(data, 16)
        // Two little-endian floats at offsets 24 and 28; only the first is checked, as the
        // latitude.
        ByteBuffer.wrap(data, 24, 8).order(ByteOrder.LITTLE_ENDIAN).putFloat(51.5f).putFloat(7.5f)
        data[62] = 1
        data[65] = 1

        helper.extractFactorySettings(data, true, model, WrapperHelper(ByteArray(0)), WrapperHelper(5))

        assertEquals(2500, model.minKelvinValue)
        assertEquals(6000, model.maxKelvinValue)
        assertEquals(100, model.directLight.maxValue)
        assertEquals("3.2.6 | 3.07 | 1.05", model.versionNumber)
        assertEquals(LuminaireEdition.SMARTCONNECT, model.luminaireEdition)
        assertEquals(LuminaireSubtype.WithGroup, model.luminaireSubtype)
        assertEquals(51.5, model.location.latitude, 0.001)
        assertEquals(LuminaireFamily.LUCEO, model.luminaireFamily)
        assertEquals(ControllerType.RENESAS, model.controllerType)
    }

    @Test
    fun modelValuesBecomeTheBytesWritten() {
        assertArrayEquals(bytes(1), helper.generatePowerLightData(true, true.asTimedObject()))
        assertArrayEquals(bytes(0xFF, 0x7F), helper.generateDimLightData(false, 50.asTimedObject()))
        assertArrayEquals(bytes(0xA0, 0x0F), helper.generateLightTemperatureData(4000.asTimedObject(), model))
        assertArrayEquals(
            bytes(0xFF, 0x7F, 0xFF, 0xBF, 0xA0, 0x0F, 0xA0, 0x0F, 1, 1, 0, 0, 0, 0, 0, 0),
            helper.setSceneValues(75, 50, 4000).data
        )
    }

    @Test
    fun motionDetectorMessagesGoToBothSensorsOnlyForSingleSensorLamps() {
        model.hardwareProperties.isDirectMotionSensorEnabled = true
        // With only the direct sensor enabled, the shutdown timer goes to both the direct and the
        // indirect characteristic, in that order.
        val single = helper.writeMotionDetectorShutdownMessage(5, true, WrapperHelper(model))
        assertEquals(
            listOf(helper.motionDetectorDirectShutdownTimerServiceUUID, helper.motionDetectorIndirectShutdownTimerServiceUUID),
            single.map { it.characteristicUUID }
        )

        model.hardwareProperties.isIndirectMotionSensorEnabled = true
        // After the indirect sensor is enabled too, only the indirect characteristic is written.
        // This call also passes false where the earlier one passed true.
        val dual = helper.writeMotionDetectorSensitivityMessage(3, false, WrapperHelper(model))
        assertEquals(listOf(helper.motionDetectorIndirectSensitivityServiceUUID), dual.map { it.characteristicUUID })
        assertArrayEquals(bytes(3), (dual[0] as BtWriteRequest).data)
    }

    @Test
    fun calibrationSendsTheIndirectValueAndModeWithCheckBytes() {
        model.indirectCalibrationValue = 50
        model.directCalibrationValue = 100

        // single() fails unless exactly one request is produced.
        val request = helper.generateBrightnessCalibrationMessage(2, model).single() as BtWriteRequest

        assertArrayEquals(bytes(0xFF, 0x7F, 0, 0, 2, 0, 0xEF, 0xBE), request.data)
        assertTrue(request.requiresBonding)
    }
}
