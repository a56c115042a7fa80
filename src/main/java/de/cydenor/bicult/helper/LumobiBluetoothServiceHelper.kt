/*
 * Encodes and decodes the Bluetooth LE traffic for one luminaire protocol, through a companion
 * object that implements BluetoothServiceHelperInterface. Each characteristic UUID is rebuilt on
 * every access from one of three five-character prefixes, a three-character hex code and a shared
 * tail. The request builders pair those UUIDs with byte payloads in BtReadRequest and
 * BtWriteRequest objects. extractFactorySettings, handleCharacteristic and extractStatusData
 * decode incoming payloads and write the results straight into the LuminaireModel they are given.
 * The only mutable state is the user-settings buffer and its flag, filled by handleCharacteristic;
 * the motion-detector write methods patch that buffer and send it back whole, so they return empty
 * lists until it has been filled.
 */
package de.cydenor.bicult.helper

import com.google.android.gms.maps.model.LatLng

import de.cydenor.bicult.extensions.scale
import de.cydenor.bicult.extensions.toLinkedList
import de.cydenor.bicult.interfaces.BluetoothServiceHelperInterface
import de.cydenor.bicult.models.APIVersion
import de.cydenor.bicult.models.BtReadRequest
import de.cydenor.bicult.models.BtRequest
import de.cydenor.bicult.models.BtWriteRequest
import de.cydenor.bicult.models.ControllerType
import de.cydenor.bicult.models.LuminaireEdition
import de.cydenor.bicult.models.LuminaireFamily
import de.cydenor.bicult.models.LuminaireMode
import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.models.LuminaireSubtype

import io.reactivex.schedulers.Timed

import java.util.LinkedList
import java.util.UUID

import timber.log.Timber

/**
 * The class has no instance members; callers use the companion through the class name as their
 * BluetoothServiceHelperInterface implementation.
 */
class LumobiBluetoothServiceHelper {
    /**
     * Because the companion is a singleton, userSettings and userSettingsHaveBeenRead exist once
     * per process. A second luminaire's user-settings payload replaces the first one's, and later
     * motion-detector writes then send that second buffer.
     */
    companion object : BluetoothServiceHelperInterface {
        /**
         * The getter builds a new UUID on each read, with no backing field. Example: "61C31" +
         * "000" + "-A826-4B6E-9D56-BB9626F8BBEA" gives 61C31000-A826-4B6E-9D56-BB9626F8BBEA. The
         * five-character prefix plus the three-character code fill the eight hex digits that
         * UUID.fromString expects before the first dash.
         */
        override val baseServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "000" + uuidPostFix)

        override val firmwareUpdateServiceUUID: UUID
            get() = UUID.fromString(uuidFirmwareUpdateServicePrefix + "000" + uuidPostFix)

        override val smartConnectServiceUUID: UUID
            get() = UUID.fromString(uuidSmartConnectServicePrefix + "000" + uuidPostFix)

        /**
         * This property and hclModeServiceUUID build the same string, so the two compare equal
         * wherever UUIDs are matched.
         */
        override val factorySettingsServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "001" + uuidPostFix)

        override val hclModeServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "001" + uuidPostFix)

        override val hclCurveReadServiceUUID: UUID
            get() = UUID.fromString(uuidSmartConnectServicePrefix + "010" + uuidPostFix)

        override val hclCurveWriteDirectServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "10F" + uuidPostFix)

        override val hclCurveWriteIndirectServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "207" + uuidPostFix)

        /**
         * The indirect and direct on/off UUIDs are equal. A lockedServices check in
         * extractStatusData therefore treats them as one entry, and toggleAutoMode writes to this
         * same characteristic.
         */
        override val indirectLightOnOffServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "110" + uuidPostFix)

        override val directLightOnOffServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "110" + uuidPostFix)

        /**
         * Both dim UUIDs, lightTemperatureServiceUUID and brightnessCalibrationServiceUUID all
         * build the same "111" UUID. Locking any one of them in extractStatusData blocks status
         * updates for both dim values and the temperature.
         */
        override val indirectLightDimServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "111" + uuidPostFix)

        override val directLightDimServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "111" + uuidPostFix)

        override val lightTemperatureServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "111" + uuidPostFix)

        override val lampInfoServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "002" + uuidPostFix)

        override val sceneServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "115" + uuidPostFix)

        override val motionDetectorIndirectActiveServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "107" + uuidPostFix)

        override val motionDetectorDirectActiveServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "108" + uuidPostFix)

        override val motionDetectorIndirectToggleLightServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "109" + uuidPostFix)

        override val motionDetectorDirectToggleLightServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "10A" + uuidPostFix)

        override val motionDetectorIndirectSensitivityServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "10B" + uuidPostFix)

        override val motionDetectorDirectSensitivityServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "10C" + uuidPostFix)

        override val motionDetectorIndirectShutdownTimerServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "10D" + uuidPostFix)

        override val motionDetectorDirectShutdownTimerServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "10E" + uuidPostFix)

        override val brightnessSensorIndirectActiveServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "105" + uuidPostFix)

        override val brightnessSensorDirectActiveServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "106" + uuidPostFix)


        override val brightnessCalibrationServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "111" + uuidPostFix)

        override val aliasServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "101" + uuidPostFix)

        override val turnOnBehaviourServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "103" + uuidPostFix)

        override val manualIndirectModeServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "104" + uuidPostFix)

        override val resetToFactorySettingsServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "112" + uuidPostFix)

        override val clockServiceUUID: UUID
            get() = UUID.fromString(uuidSmartConnectServicePrefix + "003" + uuidPostFix)

        override val updateStateServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "0FD" + uuidPostFix)

        override val startMainboardUpdateServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "0FE" + uuidPostFix)

        override val sendMainboardUpdatePackageServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "0FF" + uuidPostFix)

        /**
         * Unlike the other UUIDs, this one uses the Bluetooth base UUID with the 16-bit value 2902
         * instead of a vendor prefix.
         */
        override val gattDescriptorServiceUUID: UUID
            get() = UUID.fromString("00002902" + "-0000-1000-8000-00805" + "f9b34fb")

        override val learningModeServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "209" + uuidPostFix)

        override val groupNameServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "202" + uuidPostFix)

        override val pinServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "201" + uuidPostFix)

        override val networkParametersServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "200" + uuidPostFix)

        override val disbandGroupServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "20D" + uuidPostFix)

        override val shareSettingsServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "212" + uuidPostFix)

        override val lampsInGroupServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "20A" + uuidPostFix)

        override val lampsWithoutGroupServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "20B" + uuidPostFix)

        override val manageGroupServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "20C" + uuidPostFix)

        override val appSpecificDataServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "211" + uuidPostFix)

        override val temporarySwitchListUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "20E" + uuidPostFix)

        override val addDeleteSwitchUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "20F" + uuidPostFix)

        override val saveUpdateSwitchUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "210" + uuidPostFix)

        /**
         * The UUID getters above read these prefixes only when they run. Their position after the
         * getters therefore does not affect initialization.
         */
        override val uuidBaseServicePrefix: String = "61C31"
        override val uuidFirmwareUpdateServicePrefix: String = "61C32"
        override val uuidSmartConnectServicePrefix: String = "61C33"
        override val uuidPostFix: String = "-A826-4B6E-9D56-BB9626F8BBEA"

        /**
         * extractFactorySettings copies this 0..1000 range onto both lights. generateDimLightData
         * does not clamp to it.
         */
        val maxDimValue = 1000
        val minDimValue = 0

        /**
         * Only the user-settings branch of handleCharacteristic sets this flag, and nothing here
         * sets it back to false. The four write methods below check it before touching
         * userSettings.
         */
        private var userSettingsHaveBeenRead = false
        /**
         * Holds the array last passed to handleCharacteristic for the user-settings UUID, with
         * byte 0 zeroed. The write methods change individual bytes in place and pass this whole
         * array as the payload, so every write carries all the other settings exactly as they were
         * last read.
         */
        private var userSettings = ByteArray(0)

        /**
         * The three UUIDs below are not part of the interface and all use the smart-connect
         * prefix. readUserSettingsUUID is both read and written.
         */
        val calibrationModeServiceUUID: UUID
            get() = UUID.fromString(uuidSmartConnectServicePrefix + "002" + uuidPostFix)

        val readManufacturerSettingsUUID: UUID
            get() = UUID.fromString(uuidSmartConnectServicePrefix + "017" + uuidPostFix)

        val readUserSettingsUUID: UUID
            get() = UUID.fromString(uuidSmartConnectServicePrefix + "015" + uuidPostFix)

        /**
         * Fills the model from the factory-settings payload. Indices up to 46 are read outside the
         * try block, so a payload shorter than 47 bytes throws to the caller. Results that do not
         * fit in the model are returned through the two WrapperHelper parameters.
         */
        override fun extractFactorySettings(
            data: ByteArray,
            isInitialRequest: Boolean,
            luminaireModel: LuminaireModel,
            bicultVersion: WrapperHelper<ByteArray>,
            lastUpdatePackageNumber: WrapperHelper<Int>
        ) {
            luminaireModel.indirectLight.minValue = minDimValue
            luminaireModel.indirectLight.maxValue = maxDimValue

            luminaireModel.directLight.minValue = minDimValue
            luminaireModel.directLight.maxValue = maxDimValue

            luminaireModel.userCanSetCustomAlias = false

            // Bytes 28-29 and 30-31 give the Kelvin bounds. generateLightTemperatureData and
            // extractStatusData scale against these bounds, so this method must run before those
            // two give meaningful results.
            luminaireModel.minKelvinValue = bytesToUnsignedShort(data[28], data[29])

            luminaireModel.maxKelvinValue = bytesToUnsignedShort(data[30], data[31])

            try {
                val firstVersionElement = data[0]
                val secondVersionElement = if (data[1] < 10) "0${data[1]}" else "${data[1]}"
                // The raw major and minor bytes are handed back unformatted, separate from the
                // Double kept in the model.
                bicultVersion.value = byteArrayOf(data[0], data[1])
                val bleMajor = data[2]
                val bleMinor = data[3]
                // The same two-digit padding is applied to the BLE minor byte. Example: bytes 1
                // and 7 give "1.07", stored as 1.07.
                val bleVersion = if (data[3] < 10) "$bleMajor.0$bleMinor" else "$bleMajor.$bleMinor"

                luminaireModel.lampBleVersion = bleVersion.toDouble()

                luminaireModel.lampFirmwareVersion =
                    "$firstVersionElement.$secondVersionElement".toDouble()

                luminaireModel.versionNumber =
                    "3.2.6 | $firstVersionElement.$secondVersionElement | ${luminaireModel.lampBleVersion}"

                // Only the first factory-settings read resets the update package counter. It
                // becomes 0 or -1 depending on supportsBurstMode, which must already be set on the
                // model at this point.
                if (isInitialRequest) {
                    lastUpdatePackageNumber.value = if (luminaireModel.supportsBurstMode) 0 else -1
                }
                luminaireModel.luminaireEdition = LuminaireEdition.SINGLE
                luminaireModel.luminaireSubtype = LuminaireSubtype.WithoutGroup
            } catch (e: Exception) {
                Timber.e("Error parsing version numbers")
            }

            // Bytes 32-35 and 36-39 are each turned into a Float by toFloat32 and widened to
            // Double for the LatLng.
            val lat = data.sliceArray(32..35).toFloat32()
            val lng = data.sliceArray(36..39).toFloat32()
            luminaireModel.location = LatLng(lat.toDouble(), lng.toDouble())

            // Byte 46 selects the family: codes 5, 6 and 7 map to named families and any other
            // value maps to UNKNOWN. The manufacturer-settings branch of handleCharacteristic
            // reads this field when it decides the sensor flags.
            luminaireModel.luminaireFamily = when (data[46].toInt()) {
                5 -> LuminaireFamily.BICULT
                6 -> LuminaireFamily.LUCEO
                7 -> LuminaireFamily.LIGRID
                else -> LuminaireFamily.UNKNOWN
            }

            luminaireModel.apiVersion = APIVersion.LUMOBI
            luminaireModel.controllerType = ControllerType.RENESAS
        }

        /**
         * Builds four bytes: a fixed first byte, channel 2 for direct or 1 for indirect, then the
         * value low byte first. Example: 750 (0x02EE) gives A2 02 EE 02 after the command. The
         * high byte keeps only bits 8-15, so values above 65535 lose bits. The Timed timestamp is
         * not used.
         */
        override fun generateDimLightData(isDirectLight: Boolean, dimValue: Timed<Int>): ByteArray {
            return byteArrayOf(
                0x00A2.toByte(),
                (if (isDirectLight) 2 else 1).toByte(),
                (dimValue.value() and 0xFF).toByte(),
                (dimValue.value() shr 8).toByte()
            )
        }

        /**
         * Builds two bytes: a command byte that depends on the channel, then 1 for on or 0 for
         * off.
         */
        override fun generatePowerLightData(
            isDirectLight: Boolean,
            isPoweredOn: Timed<Boolean>
        ): ByteArray {
            val switchValue = if (isPoweredOn.value()) 1 else 0

            return if (isDirectLight) {
                byteArrayOf(0x0047.toByte(), switchValue.toByte())
            } else if (!isDirectLight) {
                byteArrayOf(0x0046.toByte(), switchValue.toByte())
            } else byteArrayOf()
        }

        /**
         * The extension scale maps the requested Kelvin from the model's min/max range onto
         * 0..1000, and toInt truncates the result. The frame reuses the dim command byte with
         * channel 4 and sends the scaled value low byte first.
         */
        override fun generateLightTemperatureData(
            lightTemperatureValue: Timed<Int>,
            luminaireModel: LuminaireModel
        ): ByteArray {
            val scaledTemperature = lightTemperatureValue.value().toDouble().scale(
                luminaireModel.minKelvinValue.toDouble(),
                luminaireModel.maxKelvinValue.toDouble(),
                0.0,
                1000.0
            ).toInt()

            return byteArrayOf(
                0x00A2.toByte(), 0x0004, (scaledTemperature and 0xFF).toByte(),
                (scaledTemperature shr 8).toByte()
            )
        }

        /**
         * Queues four reads in a fixed order: HCL curve, manufacturer settings, user settings,
         * then factory settings. The first three go under the smart-connect service and the last
         * under the base service. The manufacturer and user payloads are decoded by
         * handleCharacteristic and the factory payload by extractFactorySettings.
         */
        override fun generateSettingsDataList(luminaireModel: LuminaireModel): LinkedList<BtRequest> {
            val requestList = ArrayList<BtRequest>()

            requestList.add(
                BtReadRequest(
                    hclCurveReadServiceUUID,
                    smartConnectServiceUUID
                )
            )

            requestList.add(
                BtReadRequest(
                    readManufacturerSettingsUUID,
                    smartConnectServiceUUID
                )
            )

            requestList.add(
                BtReadRequest(
                    readUserSettingsUUID,
                    smartConnectServiceUUID
                )
            )

            requestList.add(
                BtReadRequest(
                    factorySettingsServiceUUID,
                    baseServiceUUID
                )
            )

            return requestList.toLinkedList()
        }

        /**
         * Returns two writes in order: a calibration-mode frame, then the calibration value. Each
         * is marked clearAll.
         */
        override fun generateBrightnessCalibrationMessage(
            calibrationMode: Int,
            luminaireModel: LuminaireModel,
            forDirectLight: Boolean
        ): LinkedList<BtRequest> {
            // Mode 0 maps to 2, 1 to 1 and 2 to 3. Any other mode falls back to the same value as
            // mode 0.
            val calValue = when (calibrationMode) {
                0 -> 2
                1 -> 1
                2 -> 3
                else -> 2
            }

            // The second byte is the bitwise complement of the first. Example: mode 1 gives 01 FE
            // 01 followed by five zero bytes.
            val calibration = byteArrayOf(
                calValue.toByte(),
                (calValue xor 0xFF).toByte(),
                0x01,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00
            )

            // Multiplies by 10, mapping 0..100 onto 0..1000, and truncates. Example: a
            // directCalibrationValue of 45.5 gives 455 (0x01C7), sent as C7 01 after F2 0A.
            val valueToCalibrate = (luminaireModel.directCalibrationValue * 1000.0 / 100.0).toInt()

            val calibrationSetup = byteArrayOf(
                0xF2.toByte(),
                0x0A,
                (valueToCalibrate and 0xFF).toByte(),
                ((valueToCalibrate shr 8) and 0xFF).toByte()
            )

            val btTransactionList = ArrayList<BtRequest>()
            btTransactionList.add(
                BtWriteRequest(
                    calibrationModeServiceUUID, calibration, smartConnectServiceUUID,
                    clearAll = true
                )
            )

            btTransactionList.add(
                BtWriteRequest(
                    brightnessCalibrationServiceUUID, calibrationSetup, baseServiceUUID,
                    clearAll = true
                )
            )

            return btTransactionList.toLinkedList()
        }

        /**
         * Decodes only the user-settings and manufacturer-settings payloads. Any other UUID is
         * logged and ignored.
         */
        override fun handleCharacteristic(
            uuid: UUID,
            data: ByteArray,
            luminaireModel: WrapperHelper<LuminaireModel>
        ) {
            Timber.d("Handling unhandled characteristic $uuid")
            when (uuid) {
                readUserSettingsUUID -> {
                    // The assignment stores a reference to the caller's array, so zeroing byte 0
                    // also changes the data the caller holds. The flag is set before the field
                    // reads below. A payload of 1 to 22 bytes therefore marks the settings as read
                    // and then throws; an empty payload throws before that, at the byte 0 write.
                    userSettings = data
                    userSettings[0] = 0
                    userSettingsHaveBeenRead = true
                    Timber.d("UserSettings")
                    // A single byte 21 holds the motion mode for both lights. 0 means off, 1 means
                    // active without switching the light, and 2 or 3 means active and allowed to
                    // switch it. Other values leave the model unchanged.
                    when (data[21]) {
                        0x00.toByte() -> {
                            luminaireModel.value.indirectLight.isMotionSensorActive = false
                            luminaireModel.value.indirectLight.motionDetectorCanToggleLight = false
                            luminaireModel.value.directLight.isMotionSensorActive = false
                            luminaireModel.value.directLight.motionDetectorCanToggleLight = false
                        }
                        0x01.toByte() -> {
                            luminaireModel.value.indirectLight.isMotionSensorActive = true
                            luminaireModel.value.indirectLight.motionDetectorCanToggleLight = false
                            luminaireModel.value.directLight.isMotionSensorActive = true
                            luminaireModel.value.directLight.motionDetectorCanToggleLight = false
                        }
                        0x02.toByte(), 0x03.toByte() -> {
                            luminaireModel.value.indirectLight.isMotionSensorActive = true
                            luminaireModel.value.indirectLight.motionDetectorCanToggleLight = true
                            luminaireModel.value.directLight.isMotionSensorActive = true
                            luminaireModel.value.directLight.motionDetectorCanToggleLight = true
                        }
                    }
                    // Bytes 19 (indirect) and 20 (direct) hold a raw level from 0 to 10, grouped
                    // here into five steps 0..4. Values outside 0..10 leave the sensitivity
                    // unchanged. writeMotionDetectorSensitivityMessage writes 0, 2, 5, 7 or 9, and
                    // each falls back into its own step, so a round trip keeps the chosen level.
                    when (data[19].toInt()) {
                        0 -> luminaireModel.value.indirectLight.motionDetectorSensitivity = 0
                        1, 2 -> luminaireModel.value.indirectLight.motionDetectorSensitivity = 1
                        3, 4, 5 -> luminaireModel.value.indirectLight.motionDetectorSensitivity = 2
                        6, 7 -> luminaireModel.value.indirectLight.motionDetectorSensitivity = 3
                        8, 9, 10 -> luminaireModel.value.indirectLight.motionDetectorSensitivity = 4
                    }
                    when (data[20].toInt()) {
                        0 -> luminaireModel.value.directLight.motionDetectorSensitivity = 0
                        1, 2 -> luminaireModel.value.directLight.motionDetectorSensitivity = 1
                        3, 4, 5 -> luminaireModel.value.directLight.motionDetectorSensitivity = 2
                        6, 7 -> luminaireModel.value.directLight.motionDetectorSensitivity = 3
                        8, 9, 10 -> luminaireModel.value.directLight.motionDetectorSensitivity = 4
                    }
                    // Masking with 0xFF reads bytes 17 and 18 as unsigned 0..255. A stored 0xC8
                    // therefore reads as 200, not -56.
                    luminaireModel.value.indirectLight.motionDetectorShutdownTimer = data[17].toInt() and 0xFF
                    luminaireModel.value.directLight.motionDetectorShutdownTimer = data[18].toInt() and 0xFF
                    // Only a byte value of exactly 1 counts as active; any other value, including
                    // 2, reads as inactive.
                    luminaireModel.value.isBrightnessSensorActive = data[22] == 1.toByte()
                }
                readManufacturerSettingsUUID -> {
                    Timber.d("ManufacturerSettings")
                    // Bytes 28-31 hold the hardware capability word and bytes 24-27 the feature
                    // word, so the payload needs at least 32 bytes. Both motion sensor flags come
                    // from the same capability bit 0x0080, and the light sensor flag comes from
                    // feature bit 0x0040.
                    val hardwareCapability = bytesToUInt32(data[28], data[29], data[30], data[31])
                    val features = bytesToUInt32(data[24], data[25], data[26], data[27])
                    luminaireModel.value.lampName = "Lumobi"
                    Timber.d(hardwareCapability.toString())
                    luminaireModel.value.hardwareProperties.isIndirectMotionSensorEnabled =
                        (hardwareCapability and 0x0080) > 0
                    luminaireModel.value.hardwareProperties.isDirectMotionSensorEnabled =
                        (hardwareCapability and 0x0080) > 0
                    luminaireModel.value.hardwareProperties.isDirectLightSensorEnabled =
                        (features and 0x0040) > 0
                    // For this family all three flags are cleared after being computed, whatever
                    // the payload says.
                    if (luminaireModel.value.luminaireFamily == LuminaireFamily.LIGRID) {
                        luminaireModel.value.hardwareProperties.isIndirectMotionSensorEnabled = false
                        luminaireModel.value.hardwareProperties.isDirectMotionSensorEnabled = false
                        luminaireModel.value.hardwareProperties.isDirectLightSensorEnabled = false
                    }
                }
            }
        }

        override fun getTemporarySwitchListRequest(luminaireModel: LuminaireModel): BtWriteRequest {
            TODO("Not yet implemented")
        }

        /**
         * Decodes a status payload of at least 93 bytes, since it reads up to index 92. It updates
         * light values, temperature, on/off state and mode on the wrapped model.
         */
        override fun extractStatusData(
            data: ByteArray,
            isInitialRequest: Boolean,
            luminaireModel: WrapperHelper<LuminaireModel>,
            lockedServices: MutableSet<UUID>
        ) {
            // Raw values are divided by 10 and truncated. Example: 755 becomes 75 and 1000 becomes
            // 100.
            val indirectLightValue = (bytesToUnsignedShort(data[0], data[1]) / 10.0).toInt()

            val directLightValue = (bytesToUnsignedShort(data[2], data[3]) / 10.0).toInt()

            // Bytes 6-7 hold the temperature on the 0..1000 scale, mapped back onto the model's
            // Kelvin range with the Int overload of scale. This is the reverse direction of
            // generateLightTemperatureData.
            val temp = bytesToUnsignedShort(data[6], data[7])
            val tempInKelvin = temp.scale(
                0, 1000,
                luminaireModel.value.minKelvinValue,
                luminaireModel.value.maxKelvinValue
            )

            // Round down to a multiple of ten, adding one temperature step when the remainder exceeds five
            val roundingValue = tempInKelvin % 10
            // Example with a step of 10: 4537 has remainder 7, so it becomes 4537 + 3 = 4540,
            // while 4535 has remainder 5 and becomes 4530. With any other step size the rounded-up
            // result is not a multiple of ten.
            val roundedKelvin: Int = if (roundingValue > 5) {
                tempInKelvin + (luminaireModel.value.temperatureStepValue - roundingValue)
            } else {
                tempInKelvin - roundingValue
            }

            // A light counts as on only for byte values 2 to 127. A value of 1 reads as off, and
            // 0x80 or above is negative as a signed Byte, so it also reads as off.
            val indirectLightOn = data[8] > 1
            val directLightOn = data[9] > 1

            // The first status overwrites every field. Later statuses skip each field whose UUID
            // is in lockedServices, so a locked value in the model is not replaced by the device's
            // report. Because several of these UUIDs are equal, one lock can block more than one
            // field.
            if (isInitialRequest) {
                luminaireModel.value.indirectLight.value = indirectLightValue
                luminaireModel.value.directLight.value = directLightValue
                luminaireModel.value.lightTemperatureValue = roundedKelvin
                luminaireModel.value.indirectLight.isEnabled = indirectLightOn
                luminaireModel.value.directLight.isEnabled = directLightOn
            } else {
                if (lockedServices.contains(indirectLightDimServiceUUID).not()) {
                    luminaireModel.value.indirectLight.value = indirectLightValue
                }
                if (lockedServices.contains(directLightDimServiceUUID).not()) {
                    luminaireModel.value.directLight.value = directLightValue
                }
                if (lockedServices.contains(lightTemperatureServiceUUID).not()) {
                    luminaireModel.value.lightTemperatureValue = roundedKelvin
                }
                if (lockedServices.contains(indirectLightOnOffServiceUUID).not()) {
                    luminaireModel.value.indirectLight.isEnabled = indirectLightOn
                }
                if (lockedServices.contains(directLightOnOffServiceUUID).not()) {
                    luminaireModel.value.directLight.isEnabled = directLightOn
                }
            }

            val modeFlags = data[92]
            // The first check that matches wins, so flag 6 takes precedence over 2, and 2 over 4.
            // The per-light auto flags 16 and 8 are read separately below.
            val mode = when {
                modeFlags.isFlagSet(6) -> LuminaireMode.AUTO
                modeFlags.isFlagSet(2) -> LuminaireMode.SEMIBRIGHTNESS
                modeFlags.isFlagSet(4) -> LuminaireMode.SEMITEMPERATURE
                else -> LuminaireMode.NORMAL
            }
            // These two values are fixed for this protocol and do not come from the payload.
            luminaireModel.value.isIndirectLightInterconnected = false
            luminaireModel.value.isManualIndirectMode = true
            luminaireModel.value.hardwareProperties.isMonochrome = data[11] == 0.toByte()
            luminaireModel.value.mode = mode
            // checkForMatchingScene runs after the values and mode above are stored but before the
            // useAutoMode flags below are updated, so it sees the previous auto flags.
            luminaireModel.value.checkForMatchingScene()
            luminaireModel.value.directLight.useAutoMode = modeFlags.isFlagSet(16)
            luminaireModel.value.indirectLight.useAutoMode = modeFlags.isFlagSet(8)
        }

        /**
         * Sends the bytes 0x49 0 to the same characteristic that the power commands use; the first
         * byte tells the commands apart.
         */
        override fun toggleAutoMode(): BtWriteRequest {
            val bytesToSend = byteArrayOf(0x49, 0)

            return BtWriteRequest(
                directLightOnOffServiceUUID,
                bytesToSend,
                baseServiceUUID
            )
        }

        /**
         * Each dim value is sent as a single byte, so only its low 8 bits are kept (300 becomes
         * 44). The Kelvin value is sent low byte first: 4000 (0x0FA0) becomes A0 0F.
         */
        override fun setSceneValues(
            directLightDimValue: Int,
            indirectLightDimValue: Int,
            temperatureKelvin: Int
        ): BtWriteRequest {
            val data = byteArrayOf(
                0x10.toByte(),
                directLightDimValue.toByte(),
                indirectLightDimValue.toByte(),
                0x00.toByte(),
                (temperatureKelvin and 0xFF).toByte(),
                ((temperatureKelvin shr 8) and 0xFF).toByte()
            )

            return BtWriteRequest(sceneServiceUUID, data, baseServiceUUID)
        }

        override fun writeMotionDetectorSensitivityMessage(
            sensitivityValue: Int,
            isDirectLight: Boolean,
            luminaireModel: WrapperHelper<LuminaireModel>
        ): List<BtRequest> {
            // Returns an empty list until user settings have been read. Levels 0-4 are written as
            // raw values 0, 2, 5, 7 and 9 at byte 20 (direct) or 19 (indirect). Any other level
            // leaves the byte as it is but still sends the whole buffer. The model itself is not
            // updated here.
            return if (userSettingsHaveBeenRead.not()) ArrayList() else {
                val position = if (isDirectLight) 20 else 19
                when (sensitivityValue) {
                    0 -> userSettings[position] = 0
                    1 -> userSettings[position] = 2
                    2 -> userSettings[position] = 5
                    3 -> userSettings[position] = 7
                    4 -> userSettings[position] = 9
                }
                val btTransactionList = ArrayList<BtRequest>()
                btTransactionList.add(
                    BtWriteRequest(
                        readUserSettingsUUID, userSettings,
                        smartConnectServiceUUID
                    )
                )
                btTransactionList
            }
        }

        override fun writeMotionDetectorIsActiveMessage(
            isActive: Boolean,
            isDirectLight: Boolean,
            luminaireModel: WrapperHelper<LuminaireModel>
        ): List<BtRequest> {
            // Byte 21 is shared by both lights, so both are updated in the model at once. Writing
            // 1 or 0 means the switch-light option reads back as off, which is why
            // motionDetectorCanToggleLight is cleared here too.
            if (userSettingsHaveBeenRead.not()) return emptyList()
            userSettings[21] = (if (isActive) 1 else 0).toByte()
            luminaireModel.value.indirectLight.motionDetectorCanToggleLight = false
            luminaireModel.value.indirectLight.isMotionSensorActive = isActive
            luminaireModel.value.directLight.motionDetectorCanToggleLight = false
            luminaireModel.value.directLight.isMotionSensorActive = isActive
            val btTransactionList = ArrayList<BtRequest>()
            btTransactionList.add(
                BtWriteRequest(
                    readUserSettingsUUID, userSettings,
                    smartConnectServiceUUID
                )
            )
            return btTransactionList
        }

        override fun writeMotionDetectorCanToggleLightMessage(
            isEnabled: Boolean,
            isDirectLight: Boolean,
            luminaireModel: WrapperHelper<LuminaireModel>
        ): List<BtRequest> {
            // Writes 2 or 1 to byte 21. When the handler reads these back, both mean the sensor is
            // active, so turning the option off leaves the sensor on. The model is not changed
            // here.
            if (userSettingsHaveBeenRead.not()) return emptyList()
            userSettings[21] = if (isEnabled) 2 else 1
            val btTransactionList = ArrayList<BtRequest>()
            btTransactionList.add(
                BtWriteRequest(
                    readUserSettingsUUID, userSettings,
                    smartConnectServiceUUID
                )
            )
            return btTransactionList
        }

        override fun writeMotionDetectorShutdownMessage(
            shutdownTime: Int,
            isDirectLight: Boolean,
            luminaireModel: WrapperHelper<LuminaireModel>
        ): List<BtRequest> {
            if (userSettingsHaveBeenRead.not()) return emptyList()

            // Byte 18 is for direct light and byte 17 for indirect. toByte keeps only the low 8
            // bits and the reader masks with 0xFF, so values 0..255 round-trip unchanged while 256
            // reads back as 0.
            val position = if (isDirectLight) 18 else 17
            userSettings[position] = shutdownTime.toByte()
            val btTransactionList = ArrayList<BtRequest>()
            btTransactionList.add(
                BtWriteRequest(
                    readUserSettingsUUID, userSettings,
                    smartConnectServiceUUID
                )
            )
            return btTransactionList
        }
    }
}
