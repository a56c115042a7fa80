package de.cydenor.bicult.helper

import com.google.android.gms.maps.model.LatLng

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
import de.cydenor.bicult.services.PairingService

import io.reactivex.schedulers.Timed

import java.util.LinkedList
import java.util.UUID

import timber.log.Timber

/**
 *
 * Static class that holds all the triton uuids and handles transformation from and to that data.
 *
 */
class BluetoothServiceHelper {

    companion object : BluetoothServiceHelperInterface {

        override val uuidBaseServicePrefix: String
            get() = "E50B1"

        override val uuidFirmwareUpdateServicePrefix: String
            get() = "E50B2"

        override val uuidPostFix: String
            get() = "-13DB-48EE-ACEC-3BB3FB715F27"

        override val uuidSmartConnectServicePrefix: String
            get() = "E50B3"

        /**
         * Each UUID is the five-character prefix plus a three-character hex suffix plus the fixed
         * postfix. For example "E50B1" + "000" gives E50B1000-13DB-48EE-ACEC-3BB3FB715F27. Keep
         * suffixes at three hex digits so the first group stays eight digits long.
         */
        override val baseServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "000" + uuidPostFix)

        override val firmwareUpdateServiceUUID: UUID
            get() = UUID.fromString(uuidFirmwareUpdateServicePrefix + "000" + uuidPostFix)

        /**
         * Only the service UUIDs use the E50B2 and E50B3 prefixes. Characteristics read under the
         * Smart Connect service are still built from the base prefix.
         */
        override val smartConnectServiceUUID: UUID
            get() = UUID.fromString(uuidSmartConnectServicePrefix + "000" + uuidPostFix)

        override val factorySettingsServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "100" + uuidPostFix)

        override val indirectLightOnOffServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "002" + uuidPostFix)

        override val directLightOnOffServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "003" + uuidPostFix)

        override val indirectLightDimServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "004" + uuidPostFix)

        override val directLightDimServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "005" + uuidPostFix)

        override val lightTemperatureServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "007" + uuidPostFix)

        override val lampInfoServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "00B" + uuidPostFix)

        override val sceneServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "009" + uuidPostFix)

        //region MotionDetector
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
        //endregion

        //region BrightnessSensor
        override val brightnessSensorIndirectActiveServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "105" + uuidPostFix)

        override val brightnessSensorDirectActiveServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "106" + uuidPostFix)
        //endregion

        //region Calibration
        override val brightnessCalibrationServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "110" + uuidPostFix)
        //endregion

        //region HCL
        override val hclModeServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "001" + uuidPostFix)

        override val hclCurveReadServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "00A" + uuidPostFix)

        override val hclCurveWriteDirectServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "10F" + uuidPostFix)

        override val hclCurveWriteIndirectServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "207" + uuidPostFix)
        //endregion

        override val aliasServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "101" + uuidPostFix)

        override val turnOnBehaviourServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "103" + uuidPostFix)

        override val manualIndirectModeServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "104" + uuidPostFix)

        override val resetToFactorySettingsServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "112" + uuidPostFix)

        override val clockServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "111" + uuidPostFix)

        //region Firmware update
        override val updateStateServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "0FD" + uuidPostFix)

        override val startMainboardUpdateServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "0FE" + uuidPostFix)

        override val sendMainboardUpdatePackageServiceUUID: UUID
            get() = UUID.fromString(uuidBaseServicePrefix + "0FF" + uuidPostFix)
        //endregion

        override val gattDescriptorServiceUUID: UUID
            get() = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        //region Smart Connect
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
        //endregion


        /**
         * Extracts the lamp information from the given service data and saves it to the luminaire model accordingly
         * @param data ByteArray with the factory settings
         * @param isInitialRequest Boolean
         * @param luminaireModel LuminaireModel
         */
        override fun extractFactorySettings(data: ByteArray, isInitialRequest: Boolean, luminaireModel: LuminaireModel, bicultVersion: WrapperHelper<ByteArray>, lastUpdatePackageNumber: WrapperHelper<Int>) {
            // data must hold at least 66 bytes. Indices 0 to 11, 24 to 31, 62 and 65 are read
            // outside the try block, so a shorter array throws out of this method instead of being
            // logged.
            luminaireModel.indirectLight.minValue = uInt16ToPercent(data[0], data[1])
            luminaireModel.indirectLight.maxValue = uInt16ToPercent(data[2], data[3])
            luminaireModel.directLight.minValue = uInt16ToPercent(data[4], data[5])
            luminaireModel.directLight.maxValue = uInt16ToPercent(data[6], data[7])
            luminaireModel.userCanSetCustomAlias = true

            // read hclc
            luminaireModel.minKelvinValue = bytesToUnsignedShort(data[8], data[9])
            luminaireModel.maxKelvinValue = bytesToUnsignedShort(data[10], data[11])

            // Version Nummer auslesen
            try {
                // Only this block is guarded. A short array or an unparsable version string stops
                // it at the failing step. Fields assigned before that step keep their new values,
                // and location, family and controller are still read afterwards.
                val qBusMajor = data[16]
                // save minor Version with initial zero if < 10
                // because smaller than 10 gets saved as 1 int, not as 0 0X
                val qBusMinor = if (data[17] < 10) "0" + data[17].toInt() else data[17].toString()

                bicultVersion.value = byteArrayOf(data[16], data[17])

                val bleMajor = data[18]
                val bleMinor = data[19]
                val bleVersionString = if (data[19] < 10) "$bleMajor.0$bleMinor" else "$bleMajor.$bleMinor"
                luminaireModel.lampBleVersion = bleVersionString.toDouble()

                // Same padding as the BLE version: major 3 with minor 7 becomes "3.07", stored as
                // 3.07.
                luminaireModel.lampFirmwareVersion = "$qBusMajor.$qBusMinor".toDouble()

                // The middle part is the padded string, not the Double. For example "3.2.6 | 3.07
                // | 1.05".
                val versionNumber = "3.2.6 | $qBusMajor.$qBusMinor | " + luminaireModel.lampBleVersion

                luminaireModel.versionNumber = versionNumber

                // The package counter is reset only on the initial request: 0 when the model
                // supports burst mode, otherwise -1. Later factory-settings reads leave it
                // unchanged.
                if (isInitialRequest) lastUpdatePackageNumber.value = if (luminaireModel.supportsBurstMode) 0 else -1
                val editionByte = data[20]
                // Any byte other than 0, 1 or 2, including negative values, maps to BOTH.
                luminaireModel.luminaireEdition = when (editionByte) {
                    0.toByte() -> LuminaireEdition.COMFORT
                    1.toByte() -> LuminaireEdition.SINGLE
                    2.toByte() -> LuminaireEdition.SMARTCONNECT
                    else -> LuminaireEdition.BOTH
                }

                luminaireModel.apiVersion = APIVersion.LLWP
                luminaireModel.luminaireSubtype =
                        when (data[21]) {
                            1.toByte() -> LuminaireSubtype.WithGroup
                            else -> LuminaireSubtype.WithoutGroup
                        }
            } catch (e: Exception) {
                Timber.e("Error parsing version numbers")
            }

            // save location
            val latitude = data.sliceArray(24..27).toFloat32()
            val longitude = data.sliceArray(28..31).toFloat32()
            // LatLng clamps latitude to -90..90 and wraps longitude into -180..180, so
            // out-of-range floats are stored adjusted rather than rejected.
            luminaireModel.location = LatLng(latitude.toDouble(), longitude.toDouble())

            // Lampen Familien auslesen
            val familyByte = data[62]
            // An unknown family byte falls back to BICULT, the same result as 0x00, so an unknown
            // family cannot be told apart afterwards.
            luminaireModel.luminaireFamily = when (familyByte) {
                0x00.toByte() -> LuminaireFamily.BICULT
                0x01.toByte() -> LuminaireFamily.LUCEO
                0x02.toByte() -> LuminaireFamily.LIGRID
                else -> LuminaireFamily.BICULT
            }

            // Controller auslesen
            val controllerByte = data[65]
            // Unlike the family, an unknown controller byte is kept distinguishable as INVALID.
            luminaireModel.controllerType = when (controllerByte) {
                0x00.toByte() -> ControllerType.STM
                0x01.toByte() -> ControllerType.RENESAS
                else -> ControllerType.INVALID
            }
        }

        /**
         * Generate a ByteArray that changes the DIM-Value
         * @param isDirectLight Boolean
         * @param dimValue int
         */
        override fun generateDimLightData(isDirectLight: Boolean, dimValue: Timed<Int>): ByteArray {
            // Percent 0 to 100 maps onto 0 to 65535: 50 gives 32767 and 100 gives 65535.
            // isDirectLight does not affect the payload.
            return toByteArray(((dimValue.value().toDouble() / 100) * Prefs.UNSIGNED_SHORT_MAX).toInt())
        }

        /**
         * Generates a ByteArray that changes the Power-Value
         * @param isDirectLight Boolean
         * @param isPoweredOn Boolean
         */
        override fun generatePowerLightData(isDirectLight: Boolean, isPoweredOn: Timed<Boolean>): ByteArray {
            return byteArrayOf(if (isPoweredOn.value())
                0x01
            else
                0x00)
        }

        /**
         * Generates the Conversion for the Temperature to Bytestream.
         * @param lightTemperatureValue Int
         * @param luminaireModel LuminaireModel
         */
        override fun generateLightTemperatureData(lightTemperatureValue: Timed<Int>, luminaireModel: LuminaireModel): ByteArray {
            // Unlike the dim values, the temperature is passed on unscaled, so 4000 K is converted
            // as 4000.
            return toByteArray(lightTemperatureValue.value())
        }

        /***
         * method to generate an array of requests that get data from all the basic read triton services
         */
        override fun generateSettingsDataList(luminaireModel: LuminaireModel): LinkedList<BtRequest> {
            val requests = mutableListOf<BtRequest>()
            // Factory settings are queued first, ahead of every other read in this list.
            requests.add(BtReadRequest(factorySettingsServiceUUID, baseServiceUUID))

            //region Motion-Detector
            requests.add(BtReadRequest(motionDetectorDirectActiveServiceUUID, baseServiceUUID))
            requests.add(BtReadRequest(motionDetectorDirectToggleLightServiceUUID, baseServiceUUID))
            requests.add(BtReadRequest(motionDetectorDirectSensitivityServiceUUID, baseServiceUUID))
            requests.add(BtReadRequest(motionDetectorDirectShutdownTimerServiceUUID, baseServiceUUID))

            requests.add(BtReadRequest(motionDetectorIndirectActiveServiceUUID, baseServiceUUID))
            requests.add(BtReadRequest(motionDetectorIndirectToggleLightServiceUUID, baseServiceUUID))
            requests.add(BtReadRequest(motionDetectorIndirectSensitivityServiceUUID, baseServiceUUID))
            requests.add(BtReadRequest(motionDetectorIndirectShutdownTimerServiceUUID, baseServiceUUID))
            //endregion

            //region Brightness-Sensor
            requests.add(BtReadRequest(brightnessSensorDirectActiveServiceUUID, baseServiceUUID))
            //endregion

            // read values for smart connect
            requests.add(getTemporarySwitchListRequest(luminaireModel))
            // The write that sends the UpdateTemporaryList command is queued right before this
            // read of the temporary switch list. Keep that order when editing the list.
            requests.add(BtReadRequest(temporarySwitchListUUID, smartConnectServiceUUID))

            //region Alias + Turn-On-Behaviour
            requests.add(BtReadRequest(aliasServiceUUID, baseServiceUUID))
            requests.add(BtReadRequest(turnOnBehaviourServiceUUID, baseServiceUUID))
            //endregion

            //region available Mode
            requests.add(BtReadRequest(hclCurveReadServiceUUID, baseServiceUUID))
            //endregion

            requests.add(BtReadRequest(appSpecificDataServiceUUID, smartConnectServiceUUID))

            // The list order is preserved in the returned LinkedList.
            return requests.toLinkedList()
        }


        override fun getTemporarySwitchListRequest(luminaireModel: LuminaireModel): BtWriteRequest {
            var dataToWrite: MutableList<Byte> = mutableListOf()
            // PIN bytes come first and the command byte follows them.
            dataToWrite.addAll(toInt32ByteArray(luminaireModel.pin).asList())
            dataToWrite.add(PairingService.ManageSwitchCommand.UpdateTemporaryList.value.toByte())

            // fill with fillbytes to an array of 8 bytes
            for (i in dataToWrite.count()..7)
                // Pads to 8 bytes. If the data already holds 8 or more bytes the range is empty,
                // so nothing is added and nothing is trimmed.
                dataToWrite.add(0x00.toByte())

            // The command is written to the save/update switch characteristic under the Smart
            // Connect service, not the base service.
            return BtWriteRequest(saveUpdateSwitchUUID, dataToWrite.toByteArray(), smartConnectServiceUUID)
        }

        /**
         * Extracts the status data from the triton and gives it into LuminaireModel
         * @param data received Bytearray only with state data
         * @param isInitialRequest Boolean
         * @param luminaireModel LuminaireModel
         */
        override fun extractStatusData(data: ByteArray, isInitialRequest: Boolean, luminaireModel: WrapperHelper<LuminaireModel>, lockedServices: MutableSet<UUID>) {

            // data must hold at least 12 bytes, since the status byte is read from index 11.
            val newIndirectDimValue = uInt16ToPercent(data[0], data[1]) //0-100 %
            val newDirectDimValue = uInt16ToPercent(data[2], data[3]) //0-100 %
            var newKelvinValue = bytesToUnsignedShort(data[6], data[7])

            // rounding in 10er Steps for received kelvin values
            val roundingValue = newKelvinValue % 10 // um welchen Wert räumen wir auf
            // The remainder is always removed first. A remainder of exactly 5 rounds down, so 4745
            // becomes 4740. A remainder of 6 to 9 adds temperatureStepValue to the truncated
            // value, so 4737 becomes 4730 plus that step.
            newKelvinValue -= roundingValue
            if (roundingValue > 5) // round right if over 5 EG 474 --> 470
                newKelvinValue += luminaireModel.value.temperatureStepValue

            // Any nonzero byte counts as enabled, not only 1.
            val indirectEnabled = data[8].toInt() != 0
            val directEnabled = data[9].toInt() != 0

            // values of services that are currently locked are only taken over on the initial request
            if (isInitialRequest) {
                luminaireModel.value.indirectLight.value = newIndirectDimValue
                luminaireModel.value.directLight.value = newDirectDimValue
                luminaireModel.value.lightTemperatureValue = newKelvinValue
                luminaireModel.value.indirectLight.isEnabled = indirectEnabled
                luminaireModel.value.directLight.isEnabled = directEnabled
            } else {
                // A locked service keeps its current model value. The other fields from the same
                // packet are still applied.
                if (!lockedServices.contains(indirectLightDimServiceUUID))
                    luminaireModel.value.indirectLight.value = newIndirectDimValue
                if (!lockedServices.contains(directLightDimServiceUUID))
                    luminaireModel.value.directLight.value = newDirectDimValue
                if (!lockedServices.contains(lightTemperatureServiceUUID))
                    luminaireModel.value.lightTemperatureValue = newKelvinValue
                if (!lockedServices.contains(indirectLightOnOffServiceUUID))
                    luminaireModel.value.indirectLight.isEnabled = indirectEnabled
                if (!lockedServices.contains(directLightOnOffServiceUUID))
                    luminaireModel.value.directLight.isEnabled = directEnabled
            }

            val statusByte = data[11]

            // The first matching check wins, so AUTO takes precedence over both SEMI modes, and
            // SEMIBRIGHTNESS over SEMITEMPERATURE.
            var lumiMode: LuminaireMode = when {
                statusByte.isFlagSet(6) -> LuminaireMode.AUTO
                statusByte.isFlagSet(2) -> LuminaireMode.SEMIBRIGHTNESS
                statusByte.isFlagSet(4) -> LuminaireMode.SEMITEMPERATURE
                else -> LuminaireMode.NORMAL
            }

            luminaireModel.value.isIndirectLightInterconnected = statusByte.isFlagSet(64)

            luminaireModel.value.isManualIndirectMode = statusByte.isFlagSet(128)

            luminaireModel.value.mode = lumiMode

            // Runs after dim, temperature, enabled state and mode are updated. The useAutoMode
            // flags below are only set after this call.
            luminaireModel.value.checkForMatchingScene()

            // set global lamp status for this lamp
            luminaireModel.value.directLight.useAutoMode = statusByte.isFlagSet(16)

            luminaireModel.value.indirectLight.useAutoMode = statusByte.isFlagSet(8)
        }

        /**
         * Toggle Auto-Mode on lamp itself.
         */
        override fun toggleAutoMode(): BtWriteRequest {
            val state = byteArrayOf(3)
            return BtWriteRequest(hclModeServiceUUID, state, baseServiceUUID)
        }

        /**
         * Set the values of the Scene Characteristic in the Lamp
         */
        override fun setSceneValues(directLightDimValue: Int, indirectLightDimValue: Int, temperatureKelvin: Int): BtWriteRequest {
            // Payload layout is indirect dim in bytes 0 to 1, direct dim in 2 to 3, temperature in
            // 4 to 7, then 8 and 9, then six zero bytes, for 16 bytes in all. Only the first two
            // bytes of each converted value are sent.
            val writeValue = mutableListOf<Byte>()
            // Percent 0 to 100 maps onto 0 to 65535. For example, 75 gives 49151.
            val dim_direct = toByteArray(((directLightDimValue.toDouble()) * Prefs.UNSIGNED_SHORT_MAX / 100).toInt())
            val dim_indirect = toByteArray(((indirectLightDimValue.toDouble()) / 100 * Prefs.UNSIGNED_SHORT_MAX).toInt())
            val temperature = toByteArray(temperatureKelvin)

            // write values here
            writeValue.add(dim_indirect[0])
            writeValue.add(dim_indirect[1])

            writeValue.add(dim_direct[0])
            writeValue.add(dim_direct[1])

            writeValue.add(temperature[0])
            writeValue.add(temperature[1])

            // The temperature is written a second time at offsets 6 to 7, which is where
            // extractStatusData reads the kelvin value.
            writeValue.add(temperature[0])
            writeValue.add(temperature[1])

            // Bytes 8 and 9 sit at the offsets where extractStatusData reads the indirect and
            // direct enabled flags. Both are set to 1 here.
            writeValue.add(0x01)

            writeValue.add(0b1)

            // Rest needs to be cleared to 0
            writeValue.add(0)
            writeValue.add(0)
            writeValue.add(0)
            writeValue.add(0)
            writeValue.add(0)
            writeValue.add(0)

            return BtWriteRequest(characteristicUUID = sceneServiceUUID, data = writeValue.toByteArray(), serviceUUID = baseServiceUUID)
        }

        /**
         * Generates request for the brightness calibration
         * @param calibrationMode Int calibration mode byte written to the lamp
         * @param luminaireModel luminaireModel
         * @param forDirectLight Boolean forDirect or indirect lamp calibration
         * @return LinkedList<BtRequest>
         */
        override fun generateBrightnessCalibrationMessage(
                calibrationMode: Int,
                luminaireModel: LuminaireModel,
                forDirectLight: Boolean
        ): LinkedList<BtRequest> {
            val dataList = mutableListOf<Byte>()
            // check bytes appended to the end of the calibration message
            val bleChecksum = byteArrayOf(0xEF.toByte(), 0xBE.toByte())
            // calibration value in BYTE for direct and indirect
            val indirectVal = toByteArray((luminaireModel.indirectCalibrationValue.toDouble() * Prefs.UNSIGNED_SHORT_MAX / 100).toInt())
            var directVal: ByteArray = toByteArray((luminaireModel.directCalibrationValue.toDouble() * Prefs.UNSIGNED_SHORT_MAX / 100).toInt())

            // For an indirect calibration the direct value is sent as zero. The indirect value is
            // always sent as it stands.
            if (!forDirectLight) {
                directVal[0] = 0
                directVal[1] = 0
            }

            // Layout is indirect in bytes 0 to 1, direct in 2 to 3, mode in 4, one zero pad byte,
            // then the two check bytes, for 8 bytes in total.
            dataList.add(indirectVal[0])
            dataList.add(indirectVal[1])

            dataList.add(directVal[0])
            dataList.add(directVal[1])

            // Only the low 8 bits of calibrationMode are written.
            dataList.add(calibrationMode.toByte())

            // fill with fillbytes to an array of 8 bytes
            for (i in dataList.count()..5) // fill up to 5
                // With five bytes already present the range is 5..5, so exactly one zero is added,
                // bringing the list to 6 bytes before the check bytes.
                dataList.add(0x00)

            // The check bytes must come after the padding so they occupy the last two of the 8
            // bytes.
            dataList.addAll(bleChecksum.asList())

            val listOfRequests = mutableListOf<BtRequest>()

            // This is the only request here that asks for bonding.
            listOfRequests.add(BtWriteRequest(brightnessCalibrationServiceUUID,
                    dataList.toByteArray(),
                    baseServiceUUID,
                    requiresBonding = true
            ))

            return listOfRequests.toLinkedList()
        }

        /**
         * Sets the sensitivity settings for the motion detector
         * @param sensitivityValue Int
         * @param isDirectLight Boolean gives in which the sensitivity should be set
         * @param luminaireModel Where the type of Motion Detector(Single / Dual) gets checked and defies which services to Write to
         * @return list of BtRequests for writing in BluetoothService
         */
        override fun writeMotionDetectorSensitivityMessage(sensitivityValue: Int, isDirectLight: Boolean, luminaireModel: WrapperHelper<LuminaireModel>): List<BtRequest> {
            // Only the low 8 bits are sent, so 300 becomes 44.
            val sensitivityBytes = byteArrayOf(sensitivityValue.toByte())

            val btRequests = mutableListOf<BtRequest>()
            // With a single sensor the same value goes to both the direct and the indirect
            // characteristic, and isDirectLight is ignored.
            if (luminaireModel.value.isSingleSensor) {
                btRequests.add(BtWriteRequest(characteristicUUID = motionDetectorDirectSensitivityServiceUUID, data = sensitivityBytes, serviceUUID = baseServiceUUID))
                btRequests.add(BtWriteRequest(characteristicUUID = motionDetectorIndirectSensitivityServiceUUID, data = sensitivityBytes, serviceUUID = baseServiceUUID))
            } else {
                val uuidToWriteTo = if (isDirectLight)
                    motionDetectorDirectSensitivityServiceUUID
                else
                    motionDetectorIndirectSensitivityServiceUUID

                btRequests.add(BtWriteRequest(characteristicUUID = uuidToWriteTo, data = sensitivityBytes, serviceUUID = baseServiceUUID))
            }
            return btRequests
        }

        /**
         * Set the isActive state of the Motion Detector
         * @param isActive isActive state it should be set to
         * @param isDirectLight Boolean on which the isactive state should be set to
         * @param luminaireModel Where the type of Motion Detector(Single / Dual) gets checked and decides which services to write tp
         * @return list of BtRequests for writing in BluetoothService
         */
        override fun writeMotionDetectorIsActiveMessage(isActive: Boolean, isDirectLight: Boolean, luminaireModel: WrapperHelper<LuminaireModel>): List<BtRequest> {
            val isActiveByteArray = byteArrayOf((if (isActive) 1 else 0).toByte())

            // Single sensor: both characteristics get the same state regardless of isDirectLight.
            if (luminaireModel.value.isSingleSensor) {
                return listOf(BtWriteRequest(characteristicUUID = motionDetectorDirectActiveServiceUUID, data = isActiveByteArray, serviceUUID = baseServiceUUID),
                        BtWriteRequest(characteristicUUID = motionDetectorIndirectActiveServiceUUID, data = isActiveByteArray, serviceUUID = baseServiceUUID))
            } else {
                val uuidToWriteTo = if (isDirectLight)
                    motionDetectorDirectActiveServiceUUID
                else
                    motionDetectorIndirectActiveServiceUUID

                return listOf(BtWriteRequest(characteristicUUID = uuidToWriteTo, data = isActiveByteArray, serviceUUID = baseServiceUUID))
            }
        }

        /**
         * Sets whether the motion/brightness sensor can toggle the lights
         * @param isEnabled given state
         * @param isDirectLight state set contains information about which light to change the states
         * @param luminaireModel Where the type of Motion Detector(Single / Dual) gets checked and decides which services to write tp
         * @return list of BtRequests for writing in BluetoothService
         */
        override fun writeMotionDetectorCanToggleLightMessage(isEnabled: Boolean, isDirectLight: Boolean, luminaireModel: WrapperHelper<LuminaireModel>): List<BtRequest> {
            val isActiveByteArray = byteArrayOf((if (isEnabled) 1 else 0).toByte())

            // Single sensor: both characteristics get the same flag regardless of isDirectLight.
            if (luminaireModel.value.isSingleSensor) {
                return listOf(BtWriteRequest(characteristicUUID = motionDetectorDirectToggleLightServiceUUID, data = isActiveByteArray, serviceUUID = baseServiceUUID),
                        BtWriteRequest(characteristicUUID = motionDetectorIndirectToggleLightServiceUUID, data = isActiveByteArray, serviceUUID = baseServiceUUID))
            } else {
                val uuidToWriteTo = if (isDirectLight)
                    motionDetectorDirectToggleLightServiceUUID
                else
                    motionDetectorIndirectToggleLightServiceUUID

                return listOf(BtWriteRequest(characteristicUUID = uuidToWriteTo, data = isActiveByteArray, serviceUUID = baseServiceUUID))
            }
        }

        /**
         * Set the time after the lamp will shut down after no motion was sensed in minutes
         * @param shutdownTime minutes to shut down after no motion
         * @param isDirectLight state set contains information about which light to change the states
         * @param luminaireModel Where the type of Motion Detector(Single / Dual) gets checked and decides which services to write tp
         * @return list of BtRequests for writing in BluetoothService
         */
        override fun writeMotionDetectorShutdownMessage(shutdownTime: Int, isDirectLight: Boolean, luminaireModel: WrapperHelper<LuminaireModel>): List<BtRequest> {
            // Only the low 8 bits are sent. Minutes from 128 to 255 keep their bit pattern as a
            // negative byte, and 256 or more wrap around.
            val minutesToShutDownByteArray = byteArrayOf(shutdownTime.toByte())

            val btRequests = mutableListOf<BtRequest>()
            if (luminaireModel.value.isSingleSensor) {
                btRequests.add(
                        BtWriteRequest(
                                characteristicUUID = motionDetectorDirectShutdownTimerServiceUUID,
                                data = minutesToShutDownByteArray,
                                serviceUUID = baseServiceUUID
                        ))
                btRequests.add(
                        BtWriteRequest(
                                characteristicUUID = motionDetectorIndirectShutdownTimerServiceUUID,
                                data = minutesToShutDownByteArray,
                                serviceUUID = baseServiceUUID
                        ))
            } else {
            val uuidToWriteTo = if (isDirectLight)
                motionDetectorDirectShutdownTimerServiceUUID
            else
                motionDetectorIndirectShutdownTimerServiceUUID

            btRequests.add(
                    BtWriteRequest(
                            characteristicUUID = uuidToWriteTo,
                            data = minutesToShutDownByteArray,
                            serviceUUID = baseServiceUUID
                    ))
            }

            return btRequests
        }

        override fun handleCharacteristic(uuid: UUID, data: ByteArray, luminaireModel: WrapperHelper<LuminaireModel>) {
            // empty, since we don't have special handling the triton, yet
        }
    }
}
