/*
 * Declares the UUIDs of the lamp's Bluetooth services together with the functions that turn
 * settings into write requests and parse bytes read back into the LuminaireModel. Implementers
 * supply the UUIDs and the request and parse logic. Several parse functions receive the model
 * inside a WrapperHelper rather than directly. The default helpers below convert between Ints,
 * floats and little-endian byte arrays: the low byte comes first when writing and is read first
 * when parsing.
 */
package de.cydenor.bicult.interfaces

import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.helper.WrapperHelper
import de.cydenor.bicult.models.BtRequest
import de.cydenor.bicult.models.BtWriteRequest
import de.cydenor.bicult.models.LuminaireModel
import io.reactivex.schedulers.Timed
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedList
import java.util.UUID
import kotlin.math.roundToInt

interface BluetoothServiceHelperInterface {
  val baseServiceUUID: UUID
  val gattDescriptorServiceUUID: UUID
  val lightTemperatureServiceUUID: UUID
  val hclCurveWriteIndirectServiceUUID: UUID
  val hclCurveWriteDirectServiceUUID: UUID
  val hclCurveReadServiceUUID: UUID
  val clockServiceUUID: UUID
  val sceneServiceUUID: UUID
  val directLightOnOffServiceUUID: UUID
  val directLightDimServiceUUID: UUID
  val indirectLightOnOffServiceUUID: UUID
  val indirectLightDimServiceUUID: UUID
  val updateStateServiceUUID: UUID
  val manageGroupServiceUUID: UUID
  val disbandGroupServiceUUID: UUID
  val lampsWithoutGroupServiceUUID: UUID
  val aliasServiceUUID: UUID
  val addDeleteSwitchUUID: UUID
  val temporarySwitchListUUID: UUID
  val saveUpdateSwitchUUID: UUID
  val pinServiceUUID: UUID
  val smartConnectServiceUUID: UUID
  val factorySettingsServiceUUID: UUID
  val startMainboardUpdateServiceUUID: UUID
  val sendMainboardUpdatePackageServiceUUID: UUID
  val resetToFactorySettingsServiceUUID: UUID
  val appSpecificDataServiceUUID: UUID
  val lampInfoServiceUUID: UUID
  val brightnessCalibrationServiceUUID: UUID
  val shareSettingsServiceUUID: UUID
  val firmwareUpdateServiceUUID: UUID
  val hclModeServiceUUID: UUID
  val learningModeServiceUUID: UUID
  val groupNameServiceUUID: UUID
  val networkParametersServiceUUID: UUID
  val motionDetectorDirectActiveServiceUUID: UUID
  val motionDetectorIndirectActiveServiceUUID: UUID
  val motionDetectorDirectToggleLightServiceUUID: UUID
  val motionDetectorIndirectToggleLightServiceUUID: UUID
  val motionDetectorDirectShutdownTimerServiceUUID: UUID
  val motionDetectorIndirectShutdownTimerServiceUUID: UUID
  val motionDetectorDirectSensitivityServiceUUID: UUID
  val motionDetectorIndirectSensitivityServiceUUID: UUID
  val brightnessSensorDirectActiveServiceUUID: UUID
  val brightnessSensorIndirectActiveServiceUUID: UUID
  val turnOnBehaviourServiceUUID: UUID
  val manualIndirectModeServiceUUID: UUID
  val lampsInGroupServiceUUID: UUID

  val uuidPostFix: String
  val uuidSmartConnectServicePrefix: String
  val uuidBaseServicePrefix: String
  val uuidFirmwareUpdateServicePrefix: String

  fun getTemporarySwitchListRequest(luminaireModel: LuminaireModel): BtWriteRequest
  fun toggleAutoMode(): BtWriteRequest

  fun generateSettingsDataList(luminaireModel: LuminaireModel): LinkedList<BtRequest>
  fun setSceneValues(directLightDimmingValue: Int, indirectLightDimmingValue: Int, lightTemperatureValue: Int): BtWriteRequest
  fun writeMotionDetectorIsActiveMessage(isActive: Boolean, isDirectLight: Boolean, luminaireModel: WrapperHelper<LuminaireModel>): List<BtRequest>
  fun writeMotionDetectorCanToggleLightMessage(canToggleLight: Boolean, isDirectLight: Boolean, luminaireModel: WrapperHelper<LuminaireModel>): List<BtRequest>
  fun writeMotionDetectorShutdownMessage(shutdownTimer: Int, isDirectLight: Boolean, luminaireModel: WrapperHelper<LuminaireModel>): List<BtRequest>
  fun writeMotionDetectorSensitivityMessage(sensitivity: Int, isDirectLight: Boolean, luminaireModel: WrapperHelper<LuminaireModel>): List<BtRequest>
  /**
   * Callers that leave out forDirectLight pass false. Overriding implementations inherit this
   * default and may not restate it.
   */
  fun generateBrightnessCalibrationMessage(calibrationMode: Int, luminaireModel: LuminaireModel, forDirectLight: Boolean = false): LinkedList<BtRequest>

  fun generatePowerLightData(isDirectLight: Boolean, isOn: Timed<Boolean>): ByteArray
  fun generateDimLightData(isDirectLight: Boolean, dimValue: Timed<Int>): ByteArray
  fun generateLightTemperatureData(lightTemperatureValue: Timed<Int>, luminaireModel: LuminaireModel): ByteArray
  
  fun handleCharacteristic(uuid: UUID, bytes: ByteArray, luminaireModel: WrapperHelper<LuminaireModel>)

  fun extractFactorySettings(value: ByteArray, isStartRead: Boolean, luminaireModel: LuminaireModel, bicultVersion: WrapperHelper<ByteArray>,lastUpdatePackageNumberWrapper: WrapperHelper<Int>)
  fun extractStatusData(currentlyReadData: ByteArray, isBootup: Boolean, luminaireWrapper: WrapperHelper<LuminaireModel>, lockedServices: MutableSet<UUID>)

  /**
   * True only when every bit of the mask is set. For byte 0b0110, mask 0b0010 gives true and mask
   * 0b0011 gives false. Because toInt sign-extends, mask bits above 0xFF are set only for negative
   * bytes.
   */
  fun Byte.isFlagSet(bitMask: Int): Boolean {
    return (this.toInt() and bitMask) == bitMask
  }

  /**
   * Keeps only the low 16 bits and puts the low byte first. 0x1234 gives [0x34, 0x12]. 70000
   * (0x11170) gives [0x70, 0x11], so bit 16 is dropped. -1 gives [0xFF, 0xFF].
   */
  fun toByteArray(value: Int): ByteArray {
    return byteArrayOf((value and 0xFF).toByte(), (value shr 8).toByte())
  }

  /**
   * Writes all 32 bits with the low byte first, so 1 gives [1, 0, 0, 0].
   */
  fun toInt32ByteArray(value: Int): ByteArray {
    return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()
  }

  /**
   * A percentage 0..100 of the unsigned 16-bit value, not the raw value. The first byte is the
   * low byte. Example: 0xFF, 0x7F gives 32767, 32767 / 65535 ≈ 0.49999, rounded to 0.50, giving
   * 50.
   */
  fun uInt16ToPercent(firstByte: Byte, secondByte: Byte): Int {
    val uInt16Value = bytesToUnsignedShort(firstByte, secondByte)
    val scale = Prefs.UNSIGNED_SHORT_MAX.toDouble()
    val value = uInt16Value / scale
    // Rounding to two decimals first and then rounding again after scaling absorbs floating error.
    // For example, 0.29 * 100 evaluates to 28.999999999999996, which would truncate to 28 but
    // rounds to 29. The result stays within 0..100 because the ratio cannot exceed 1.
    return (roundTo2DecimalPlaces(value) * 100).roundToInt()
  }

  /**
   * BigDecimal(Double) keeps the exact binary value, so half-up rounding acts on that exact value.
   * 0.125 is exactly representable and becomes 0.13.
   */
  private fun roundTo2DecimalPlaces(value: Double): Double {
    return BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).toDouble()
  }

  /**
   * Reads the first four bytes as a little-endian IEEE float, and any later bytes are ignored. [0,
   * 0, 0x80, 0x3F] gives 1.0f. An array shorter than four bytes makes wrap throw
   * IndexOutOfBoundsException.
   */
  fun ByteArray.toFloat32(): Float {
    val byteBuffer = ByteBuffer.wrap(this, 0, 4).order(ByteOrder.LITTLE_ENDIAN)
    return byteBuffer.float
  }

  /**
   * Masking each byte with 0xFF stops sign extension, so the result is always 0..65535. For
   * example, 0x00, 0x80 gives 32768, not a negative number.
   */
  fun bytesToUnsignedShort(firstByte: Byte, secondByte: Byte): Int {
    return ((secondByte.toInt() and 0xFF) shl 8) or (firstByte.toInt() and 0xFF)
  }

  /**
   * Combines four bytes with the low byte first into a signed Int. A fourth byte of 0x80 or more
   * therefore gives a negative result, so 0, 0, 0, 0x80 gives Int.MIN_VALUE.
   */
  fun bytesToUInt32(firstByte: Byte, secondByte: Byte, thirdByte: Byte, fourthByte: Byte): Int {
    return ((fourthByte.toInt() and 0xFF) shl 24) or ((thirdByte.toInt() and 0xFF) shl 16) or ((secondByte.toInt() and 0xFF) shl 8) or (firstByte.toInt() and 0xFF)
  }
}
