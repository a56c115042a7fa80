/*
 * Stores app settings in one private SharedPreferences file: first-start and tutorial flags, a
 * location, the last lamp alias, a 96- or 24-slot curve, and three curve handle points. The
 * companion also holds app-wide constants. Simple settings are properties whose getters read with
 * a fallback and whose setters write through apply(). The curve is kept one int per key, and
 * apiVersion picks both the key family and the array length, so it must be set before the curve is
 * read or written. Each handle is a pair of an index and a calvin value, keyed by
 * TemperatureCurvePoint.Type.
 */
package de.cydenor.bicult.helper

import android.content.Context

import de.cydenor.bicult.models.APIVersion
import de.cydenor.bicult.widgets.TemperatureCurvePoint

import kotlin.collections.emptyList
import kotlin.collections.listOf
import kotlin.ranges.IntRange

import timber.log.Timber

class Prefs(context: Context) {
    /**
     * Passed to getSharedPreferences below. Changing it opens a different, empty file, so every
     * getter would fall back to its default.
     */
    private val preferencesFilename = "de.cydenor.bicult.prefs"

    /**
     * Renaming any key leaves the value stored under the old name unread, and the matching getter
     * returns its default instead.
     */
    private val keyIsAppFirstStart = "isAppFirstStart"
    private val keyLocationLat = "locationLat"
    private val keyLocationLng = "locationLng"
    private val keyShowCreateGroupTutorial = "showCreateGroupTutorial"
    private val keyLastKnownLamp = "lastKnownLamp"

    /**
     * Each handle keeps its index and its calvin value under two separate keys, which loadHandle
     * joins back into one pair.
     */
    private val keySunriseIndex = "sunriseIndex"
    private val keySunriseCalvin = "sunriseCalvin"

    private val keyNoonIndex = "noonIndex"
    private val keyNoonCalvin = "noonCalvin"

    private val keySunsetIndex = "sunsetIndex"
    private val keySunsetCalvin = "sunsetCalvin"

    /**
     * Base of the per-slot curve keys: LLWP appends "_" plus the slot, LUMOBI appends "_lumobi_"
     * plus the slot. For example, slot 5 is "hclTransmissionValues_5" or
     * "hclTransmissionValues_lumobi_5", so the two curves never overwrite each other.
     */
    private val keyHclTransmissionValues = "hclTransmissionValues"

    /**
     * Opened once in the constructor with MODE_PRIVATE, and shared by every getter and setter of
     * this instance.
     */
    private val prefs = context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)

    /**
     * Reads true until false has been stored.
     */
    var isAppFirstStart: Boolean get() {
        return prefs.getBoolean(keyIsAppFirstStart, true)
    }

    set(isFirstStart) {
        // apply() writes to disk in the background, but later reads through the same
        // SharedPreferences see the new value at once.
        prefs
                .edit()
                .putBoolean(keyIsAppFirstStart, isFirstStart)
                .apply()
    }

    var locationLat: Float get() {
        // With no stored latitude, this reads DEFAULT_LOCATION_LAT from the companion, and the
        // longitude getter below does the same with DEFAULT_LOCATION_LNG.
        return prefs.getFloat(keyLocationLat, DEFAULT_LOCATION_LAT)
    }

    set(value) {
        prefs
                .edit()
                .putFloat(keyLocationLat, value)
                .apply()
    }

    var locationLng: Float get() {
        return prefs.getFloat(keyLocationLng, DEFAULT_LOCATION_LNG)
    }

    set(value) {
        prefs
                .edit()
                .putFloat(keyLocationLng, value)
                .apply()
    }

    /**
     * Holds 96 entries, the LLWP slot count. The values stay at 3000 through index 26, rise to
     * 5000 at index 44, hold there through index 52, and are back at 3000 from index 76 on. The
     * fallback paths return this same array instance, not a copy.
     */
    val defaultHclCurve = intArrayOf(
            3000, 3000, 3000, 3000, 3000, 3000, 3000,
            3000, 3000, 3000, 3000, 3000, 3000, 3000,
            3000, 3000, 3000, 3000, 3000, 3000, 3000,
            3000, 3000, 3000, 3000, 3000, 3000, 3075,
            3150, 3275, 3400, 3525, 3650, 3812, 3975,
            4137, 4300, 4425, 4550, 4675, 4800, 4850,
            4900, 4950, 5000, 5000, 5000, 5000, 5000,
            5000, 5000, 5000, 5000, 4975, 4950, 4925,
            4900, 4825, 4750, 4675, 4600, 4500, 4400,
            4300, 4200, 4074, 3950, 3825, 3700, 3600,
            3500, 3400, 3300, 3225, 3149, 3074, 3000,
            3000, 3000, 3000, 3000, 3000, 3000, 3000,
            3000, 3000, 3000, 3000, 3000, 3000, 3000,
            3000, 3000, 3000, 3000, 3000)

    /**
     * LLWP reads 96 slots and LUMOBI reads 24. If any slot is missing, the 96-entry default is
     * returned instead, even in LUMOBI mode, so a LUMOBI caller can get 96 values rather than 24.
     */
    fun getHclTransmissionValues(): IntArray {
        val hclValues: IntArray
        if (apiVersion == APIVersion.LLWP) {
            hclValues = IntArray(96)
            for (index in hclValues.indices) {
                val value = prefs.getInt(keyHclTransmissionValues + "_" + index, -1)
                // -1 marks a missing slot, so a stored value of -1 counts as missing too. A partly
                // written set, such as only slots 0 to 9, gives the whole default and never a mix
                // of stored and default values.
                if (value == -1) {
                    return defaultHclCurve
                }
                hclValues[index] = value
            }
        } else {
            if (apiVersion == APIVersion.LUMOBI) {
                hclValues = IntArray(24)
                for (index in hclValues.indices) {
                    val value = prefs.getInt(keyHclTransmissionValues + "_lumobi_" + index, -1)
                    if (value == -1) {
                        return defaultHclCurve
                    }
                    hclValues[index] = value
                }
            } else {
                // Any other API version reads nothing and returns 96 zeros.
                return IntArray(96)
            }
        }

        return hclValues
    }

    /**
     * Not persisted: every new Prefs starts at LLWP until a caller changes it. Both curve methods
     * branch on it.
     */
    var apiVersion = APIVersion.LLWP

    /**
     * Each element goes under its own index key in one editor, which is applied once at the end.
     * The length is not checked, so a shorter array leaves old higher slots in place and a longer
     * one writes keys the getter never reads. Other API versions write nothing.
     */
    fun setHclTransmissionValues(hclValues: IntArray) {
        if (apiVersion == APIVersion.LLWP) {
            val editor = prefs.edit()
            for ((index, value) in hclValues.withIndex()) {
                editor.putInt(keyHclTransmissionValues + "_" + index, value)
            }
            editor.apply()
        } else {
            if (apiVersion == APIVersion.LUMOBI) {
                val editor = prefs.edit()
                for ((index, value) in hclValues.withIndex()) {
                    editor.putInt(keyHclTransmissionValues + "_lumobi_" + index, value)
                }
                editor.apply()
            }
        }
    }

    var showCreateGroupTutorial: Boolean get() {
        // Defaults to true, so the tutorial shows until false is stored.
        return prefs.getBoolean(keyShowCreateGroupTutorial, true)
    }

    set(showIt) {
        prefs
                .edit()
                .putBoolean(keyShowCreateGroupTutorial, showIt)
                .apply()
    }

    var lastKnownLamp: String get() {
        // getString is typed as nullable, and the elvis maps null to "", so an empty string means
        // no lamp alias was stored.
        return prefs.getString(keyLastKnownLamp, "") ?: ""
    }

    set(alias) {
        prefs
                .edit()
                .putString(keyLastKnownLamp, alias)
                .apply()

        Timber.d("Set lastKnownLamp to: $alias")
    }

    /**
     * Each private handle getter returns -1 when nothing has been saved, so an unsaved handle
     * loads as [-1, -1].
     */
    private fun getSunriseIndex(): Int {
        return prefs.getInt(keySunriseIndex, -1)
    }

    private fun setSunriseIndex(index: Int) {
        prefs
                .edit()
                .putInt(keySunriseIndex, index)
                .apply()
    }

    private fun getSunriseCalvin(): Int {
        return prefs.getInt(keySunriseCalvin, -1)
    }

    private fun setSunriseCalvin(calvin: Int) {
        prefs
                .edit()
                .putInt(keySunriseCalvin, calvin)
                .apply()
    }

    private fun getNoonIndex(): Int {
        return prefs.getInt(keyNoonIndex, -1)
    }

    private fun setNoonIndex(index: Int) {
        prefs
                .edit()
                .putInt(keyNoonIndex, index)
                .apply()
    }

    private fun getNoonCalvin(): Int {
        return prefs.getInt(keyNoonCalvin, -1)
    }

    private fun setNoonCalvin(calvin: Int) {
        prefs
                .edit()
                .putInt(keyNoonCalvin, calvin)
                .apply()
    }

    private fun getSunsetIndex(): Int {
        return prefs.getInt(keySunsetIndex, -1)
    }

    private fun setSunsetIndex(index: Int) {
        prefs
                .edit()
                .putInt(keySunsetIndex, index)
                .apply()
    }

    private fun getSunsetCalvin(): Int {
        return prefs.getInt(keySunsetCalvin, -1)
    }

    private fun setSunsetCalvin(calvin: Int) {
        prefs
                .edit()
                .putInt(keySunsetCalvin, calvin)
                .apply()
    }

    /**
     * Each setter calls apply() on its own, so the index and the calvin value are two separate
     * edits. Types other than SUNRISE, NOON and SUNSET are ignored.
     */
    fun saveHandle(type: TemperatureCurvePoint.Type, dayTimeIndex: Int, calvin: Int) {
        when (type) {
            TemperatureCurvePoint.Type.SUNRISE -> {
                setSunriseIndex(dayTimeIndex)
                setSunriseCalvin(calvin)
            }
            TemperatureCurvePoint.Type.NOON -> {
                setNoonIndex(dayTimeIndex)
                setNoonCalvin(calvin)
            }
            TemperatureCurvePoint.Type.SUNSET -> {
                setSunsetIndex(dayTimeIndex)
                setSunsetCalvin(calvin)
            }
            else -> {
            }
        }
    }

    /**
     * Returns [index, calvin]. For an unmatched type both stay 0 from IntArray's zero fill, while
     * a matched but never-saved type gives [-1, -1].
     */
    fun loadHandle(type: TemperatureCurvePoint.Type): IntArray {
        val handle = IntArray(2)
        when (type) {
            TemperatureCurvePoint.Type.SUNRISE -> {
                handle[0] = getSunriseIndex()
                handle[1] = getSunriseCalvin()
            }
            TemperatureCurvePoint.Type.NOON -> {
                handle[0] = getNoonIndex()
                handle[1] = getNoonCalvin()
            }
            TemperatureCurvePoint.Type.SUNSET -> {
                handle[0] = getSunsetIndex()
                handle[1] = getSunsetCalvin()
            }
            else -> {
            }
        }

        return handle
    }

    /**
     * The list is always in the order sunrise, noon, sunset. If an exception is caught, it logs
     * and returns an empty list, so callers must handle both a three-element list and an empty
     * one.
     */
    fun loadHandles(): List<Pair<Int, Int>> {
        val sunriseHandle = loadHandle(TemperatureCurvePoint.Type.SUNRISE)
        val noonHandle = loadHandle(TemperatureCurvePoint.Type.NOON)
        val sunsetHandle = loadHandle(TemperatureCurvePoint.Type.SUNSET)
        return try {
            listOf(
                    Pair(sunriseHandle[0], sunriseHandle[1]),
                    Pair(noonHandle[0], noonHandle[1]),
                    Pair(sunsetHandle[0], sunsetHandle[1])
            )
        } catch (e: Exception) {
            Timber.e("Error loading handles")
            emptyList()
        }
    }

    /**
     * Shared constants. Within this class, only DEFAULT_LOCATION_LAT and DEFAULT_LOCATION_LNG are
     * read.
     */
    companion object {
        const val APPSPECIFIC_DATA_INCLOUD_IDENTIFIER: Byte = 0x01.toByte()
        const val APPSPECIFIC_DATA_INCLOUD_LUMOBI_IDENTIFIER: Byte = 0x02.toByte()

        const val BICULT_IDENTIFIER = "BICULT-"
        const val LIGRID_IDENTIFIER = "LIGRID-"
        const val LUCEOS_IDENTIFIER = "LUCEOS-"
        const val LUMOBI_IDENTIFIER = "SLMA-"
        /**
         * 65535 is 2^16 − 1, the largest unsigned 16-bit value.
         */
        const val UNSIGNED_SHORT_MAX: Int = 65535

        const val BLE_UPDATE_CACHED_NAME = "bleUpdate.zip"

        /**
         * A broadcast sender and its receiver must use the identical action string, so changing
         * one of these means changing both sides together.
         */
        const val INTENT_ACTION_BLUETOOTH_LOST_CONNECTION = "de.cydenor.bicult.action.bluetooth_lost_connection"
        const val INTENT_ACTION_BLUETOOTH_CONNECTING = "de.cydenor.bicult.action.bluetooth_connecting"
        const val INTENT_ACTION_BLUETOOTH_CONNECTED = "de.cydenor.bicult.action.bluetooth_connected"
        const val INTENT_ACTION_BLUETOOTH_DISCONNECTED = "de.cydenor.bicult.action.bluetooth_disconnected"
        const val INTENT_ACTION_BLUETOOTH_DATA_AVAILABLE = "de.cydenor.bicult.action.bluetooth_data_available"
        const val INTENT_ACTION_BLUETOOTH_SERVICES_DISCOVERED = "de.cydenor.bicult.action.bluetooth_services_discovered"
        const val INTENT_ACTION_BLUETOOTH_LOCK_SERVICE = "de.cydenor.bicult.action.bluetooth_lock_service"
        const val INTENT_ACTION_BLUETOOTH_UNLOCK_SERVICE = "de.cydenor.bicult.action.bluetooth_unlock_service"
        const val INTENT_ACTION_BLUETOOTH_TIMEOUT = "de.cydenor.bicult.action.bluetooth_timeout"
        const val INTENT_ACTION_PIN_CHANGE = "de.cydenor.bicult.action.bluetooth_pin_change"
        const val INTENT_ACTION_NETWORK_PARAMETERS = "de.cydenor.bicult.action.bluetooth_network_parameters"
        const val INTENT_ACTION_LEARNING_MODE_STOP = "de.cydenor.bicult.action.bluetooth_learning_mode_stop"
        const val INTENT_ACTION_GROUP_CREATION = "de.cydenor.bicult.action.bluetooth_group_creation"
        const val INTENT_ACTION_DISBAND_GROUP = "de.cydenor.bicult.action.bluetooth_disband_group"

        /**
         * The six request codes are all distinct, from 8246 to 8251, so an activity result can be
         * matched to the request that started it.
         */
        const val INTENT_REQUEST_CODE_COARSE_LOCATION = 8251
        const val INTENT_REQUEST_CODE_FINE_LOCATION = 8247
        const val INTENT_REQUEST_CODE_SMARTCONNECT_CLOSE = 8249
        const val INTENT_REQUEST_CODE_BLUETOOTH_ENABLE = 8246
        const val INTENT_REQUEST_CODE_CHECK_SETTINGS = 8248
        const val INTENT_REQUEST_SWITCH_QR_CODE = 8250

        const val INTENT_EXTRA_SWITCH_QR_CODE_RESULT: String = "de.cydenor.bicult.extra.switch_qr_code_result"
        const val INTENT_EXTRA_SETTINGS_CALIBRATION_PAGE_INDEX = "de.cydenor.bicult.extra.calibration_page_index"
        const val INTENT_EXTRA_SETTINGS_FIRMWARE_UPDATE_PAGE_INDEX = "de.cydenor.bicult.extra.firmware_update_page_index"
        const val INTENT_EXTRA_BLUETOOTH_READ_SETTINGS = "de.cydenor.bicult.extra.bluetooth_read_settings"
        const val INTENT_EXTRA_SETTINGS_SMART_CONNECT_MODE = "de.cydenor.bicult.extra.smart_connect_mode"
        const val INTENT_EXTRA_BLUETOOTH_LOST_CONNECTION_CLOSE = "de.cydenor.bicult.extra.bluetooth_lost_connection_close"
        const val INTENT_EXTRA_BLUETOOTH_RESULTS = "de.cydenor.bicult.extra.bluetooth_results"
        const val INTENT_EXTRA_BLUETOOTH_READ_SETTINGS_FINAL = "de.cydenor.bicult.extra.bluetooth_read_settings_final"
        const val INTENT_EXTRA_BLUETOOTH_INITIAL_READ_WRITE = "de.cydenor.bicult.extra.bluetooth_initial_read_write"
        const val INTENT_EXTRA_BLUETOOTH_WRITE_CALIBRATION = "de.cydenor.bicult.extra.bluetooth_write_calibration"
        const val INTENT_EXTRA_BLUETOOTH_INITIAL_READ_WRITE_FINISHED = "de.cydenor.bicult.extra.bluetooth_initial_read_write_finished"
        const val INTENT_EXTRA_SETTINGS_CHANGE_PIN = "de.cydenor.bicult.extra.change_pin"
        const val INTENT_EXTRA_CREATE_GROUP_TUTORIAL_PAGE_INDEX = "de.cydenor.bicult.extra.create_group_tutorial_page_index"
        const val INTENT_EXTRA_ADD_TO_GROUP_PAGE_INDEX = "de.cydenor.bicult.extra.add_to_group_page_index"
        const val INTENT_EXTRA_RESET_PIN_ELIGIBLE = "de.cydenor.bicult.extra.reset_pin_eligible"
        const val INTENT_EXTRA_PIN = "de.cydenor.bicult.extra.pin"
        const val INTENT_EXTRA_SPLASH_KEY = "de.cydenor.bicult.extra.splash_key"
        const val INTENT_EXTRA_TUTORIAL_FROM_SETTINGS = "de.cydenor.bicult.extra.tutorial_from_settings"
        const val INTENT_EXTRA_TUTORIAL_PAGE_INDEX = "de.cydenor.bicult.extra.tutorial_page_index"
        const val INTENT_EXTRA_SETTINGS_WEBVIEW_ID = "de.cydenor.bicult.extra.webview_id"
        const val INTENT_EXTRA_BLUETOOTH_SERVICE_TO_LOCK = "de.cydenor.bicult.extra.bluetooth_service_to_lock"
        const val INTENT_EXTRA_BLUETOOTH_SERVICE_TO_UNLOCK = "de.cydenor.bicult.extra.bluetooth_service_to_unlock"
        /**
         * Unlike the string extras around it, this is an Int.
         */
        const val INTENT_EXTRA_SPLASH_EXTRA = 100

        const val FIRMWARE_UPDATE_ERROR_KEY = "de.cydenor.bicult.extra.firmware_update_error"
        const val FIRMWARE_UPDATE_ERROR_TYPE = "de.cydenor.bicult.extra.firmware_update_error_type"
        const val FIRMWARE_UPDATE_ERROR_FRAGMENT_TAG = "de.cydenor.bicult.extra.firmware_update_error_fragment_tag"
        const val FIRMWARE_UPDATE_ERROR_RECONNECT_FAILED = 1301

        const val DEFAULT_CALIBRATION_VALUE = 50
        /**
         * Six digits, which matches PIN_LENGTH.
         */
        const val DEFAULT_PIN = 201812

        const val DEFAULT_SCAN_TIME: Long = 10000
        const val DEFAULT_LOCATION_UPDATE_INTERVAL: Long = 1000
        const val DEFAULT_RECONNECTION_TIMEOUT: Long = 60000
        const val DEFAULT_TIMEOUT_AFTER_STOP_TOUCH: Long = 800
        const val DEFAULT_PAIRING_TIMEOUT: Long = 20000
        const val DEFAULT_SETTINGS_SAVE_TIMEOUT: Long = 100000
        const val DEFAULT_DEBOUNCE_FOR_UI_WIDGETS_UPDATE: Long = 300
        const val DEFAULT_FIRMWARE_UPDATE_TIMER: Long = 1000
        const val DEFAULT_SHORT_VIBRATION_DURATION: Long = 20
        const val DEFAULT_SETTINGS_SAVE_RECONNECT_DELAY: Long = 40000
        const val DEFAULT_LEARNING_MODE_KEEP_ALIVE_INTERVAL: Long = 10000

        const val RESET_LAST_UPDATE_PACKAGE_DELAY: Long = 700
        const val UPDATE_UI_FROM_SERVICE_DELAY: Long = 200
        const val DEFAULT_FIRMWARE_ANIMATION_DELAY: Long = 500
        const val DEFAULT_CALIBRATION_TIME: Long = 1000
        const val SERVICE_DISCOVERY_DELAY: Long = 300
        const val FIRMWARE_UPDATE_RECONNECT_DELAY: Long = 5000
        const val HOME_SCREEN_NOTIFICATION_BLOCK_TIME = 300L
        const val HOME_SCREEN_SAMPLING_RATE = 300L
        const val INITIAL_DELAY: Long = 300

        // Lamp with firmware 2.25 support burst mode
        const val BURST_MODE_MIN_SUPPORTED_FW_VERSION = 2.25

        const val SMARTCONNECT_TEMPERATURECURVE_DEFAULT_KELVIN: Int = 3000

        const val BURST_PACKAGE_SIZE: Int = 10

        const val DEFAULT_LOCATION_ADDRESS_RETRIEVAL_COUNT: Int = 10

        /**
         * Fallback for the locationLat and locationLng getters when no location has been stored.
         */
        const val DEFAULT_LOCATION_LAT: Float = 51.435036f
        const val DEFAULT_LOCATION_LNG: Float = 7.9741f

        // Kelvin range per hour of the day
        val SMARTCONNECT_TEMPERATURECURVE_MEDICAL_RANGES: ArrayList<IntRange> = arrayListOf(
                IntRange(2700, 3600), //0
                IntRange(2700, 3600),
                IntRange(2700, 3600),
                IntRange(2700, 3600),
                IntRange(2700, 3600),
                IntRange(2700, 3600),
                IntRange(2700, 3600),
                IntRange(2700, 3780),
                IntRange(2920, 4380),
                IntRange(3440, 5160),
                IntRange(3840, 5760), //10
                IntRange(4000, 6000),
                IntRange(4000, 6000),
                IntRange(4000, 6000),
                IntRange(3920, 5880),
                IntRange(3680, 5520),
                IntRange(3360, 5040),
                IntRange(2960, 4440),
                IntRange(2700, 3960),
                IntRange(2700, 3600),
                IntRange(2700, 3600), //20
                IntRange(2700, 3600),
                IntRange(2700, 3600),
                IntRange(2700, 3600)
        )

        /**
         * Counted in digits, the same as DEFAULT_PIN.
         */
        const val PIN_LENGTH = 6
        const val ALIAS_BYTE_COUNT_MAX = 18
        const val ADD_SWITCH_BYTE_COUNT_MAX = 31
        const val GROUPNAME_BYTE_COUNT_MAX = 23

        const val DEFAULT_ANIMATION_DURATION: Long = 200
        const val DEFAULT_ANIMATION_DURATION_SHORT: Long = 100
        const val DEFAULT_ANIMATION_FORWARD_DELAY: Long = 1000
        const val START_FIRMWARE_UPDATE_DELAY: Long = 5000

        const val ANIMATION_SMOOTHNESS_FACTOR = 1.5
    }
}
