/*
 * Walks through the settings screens from HomeActivity's settings button on Robolectric, one job
 * per test. The jobs are grouped and ungrouped lists, retry after a dropped connection, general
 * lamp data and rename, factory reset, automatic-mode sensors, manual indirect mode, calibration,
 * location search and current position, and the misc pages. openSettings is the common start: it
 * primes a StandInLamp through a receiver lambda, installs it and waits until the progress overlay
 * is gone. Rows are reached with row, findText and rowOf, scrolling the settings list as needed.
 * Results are read back from the lamp as hex strings. PrimedGeocoder replaces Geocoder's lookups
 * through the class's Robolectric config.
 */
package de.cydenor.bicult.views.settings

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import de.cydenor.bicult.AppHost
import de.cydenor.bicult.R
import de.cydenor.bicult.applicationPreferences
import de.cydenor.bicult.helper.LumobiBluetoothServiceHelper
import de.cydenor.bicult.stubs.lamp.StandInLamp
import de.cydenor.bicult.stubs.lamp.WorkingLampValues
import de.cydenor.bicult.views.HomeActivity
import de.cydenor.bicult.views.QRCodeScannerActivity
import de.cydenor.bicult.views.SplashActivity
import de.cydenor.bicult.views.tutorial.TutorialActivity

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID

import kotlin.math.abs

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

/**
 * The settings jobs, each from Home's settings button with the lamp's stand-in connected: what the
 * screens show of what the lamp holds, and what the lamp received.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [PrimedGeocoder::class])
class SettingsTest {

    private val host = AppHost()
    private lateinit var lamp: StandInLamp
    /**
     * Looked up afresh on each access; the before-method enables the network provider on it, and
     * the position test feeds it a simulated location.
     */
    private val locationManager get() = host.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The host grants what the app asks for and has its network location on, as a phone would. */
    @Before
    fun aPhoneThatAllows() {
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    /** The user leaves the app; BaseActivity's static state stays clean for the next test. */
    @After
    fun leave() = repeat(10) { host.top?.finish(); host.run(0) }

    /**
     * The prime lambda runs with the lamp as receiver before it is installed, so the values it
     * sets, through the lamp's own helper, are there when the app first reads them.
     */
    private fun openSettings(name: String = BICULT, prime: StandInLamp.() -> Unit = {}): SettingsActivity {
        applicationPreferences.isAppFirstStart = false
        applicationPreferences.lastKnownLamp = name
        lamp = StandInLamp(name).apply(prime).install(host.app)
        host.launch(SplashActivity::class.java)
        host.runUntil(HomeActivity::class.java).also { host.run(2000) }
                .findViewById<View>(R.id.toolbarHome_settingsButton).performClick()
        // the list is there for the user once the settings are read and the progress overlay is gone
        return host.runUntil(SettingsActivity::class.java).also { settings ->
            host.run(10_000) { !settings.findViewById<View>(R.id.settingsProgressLayout).isShown }
        }
    }

    /** A lamp of a Smart Connect group whose network parameters hold the PIN and its serial number. */
    private fun StandInLamp.grouped() {
        // Byte 21 of the working factory settings set to 1, together with the network parameters,
        // makes this a lamp of a group.
        setValue(helper.factorySettingsServiceUUID, WorkingLampValues.bicultFactorySettings().also { it[21] = 1 })
        setValue(helper.networkParametersServiceUUID, networkParameters(PIN, "SN0000000042"))
    }

    /**
     * Builds a 20-byte little-endian record: bytes 0 to 3 stay zero, the PIN fills bytes 4 to 7
     * and the serial's bytes start at 8; SN0000000042 has 12 bytes and fills 8 to 19 exactly.
     */
    private fun networkParameters(pin: Int, serial: String) =
            ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(4, pin).array()
                    .also { serial.toByteArray().copyInto(it, 8) }

    /** The grouped lamp's own settings, behind the group PIN. */
    private fun openEditLamp(): SettingsEditLampActivity {
        // Reaches the lamp's own settings as a user must: the Smart Connect admin row, the group
        // PIN in the dialog, then the edit-lamp row.
        val settings = openSettings { grouped() }
        row(settings, settings.getString(R.string.smart_connect_admin)).performClick()
        host.run(300)
        dialogInput(PIN.toString())
        val smartConnect = host.runUntil(SettingsSmartConnectActivity::class.java).also { host.run(1000) }
        return open(smartConnect, smartConnect.getString(R.string.smart_connect_edit_lamp), SettingsEditLampActivity::class.java)
    }

    /**
     * Writes text into the latest dialog's field, confirms it and runs 1 s; the cast expects the
     * androidx AlertDialog.
     */
    private fun dialogInput(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.alertDialog_editText)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.run(1000)
    }

    /**
     * Clicks the row showing text, waits until a screen of class screen is on top, and gives it
     * another 500 ms.
     */
    private fun <T : Activity> open(from: Activity, text: String, screen: Class<T>): T {
        row(from, text).performClick()
        return host.runUntil(screen).also { host.run(500) }
    }

    /**
     * The row of a list that shows [text] (below the row showing [under]); the settings list is
     * scrolled down as a person would until it shows.
     */
    private fun row(activity: Activity, text: String, under: String? = null): View {
        // Up to ten rounds. Without under, the row of the shown text is returned. With under, the
        // rows now laid out are ordered by adapter position, and the first row after the anchor's
        // that shows text wins, so settings_active under the indirect motion sensor label skips
        // any earlier settings_active row. Otherwise the settings list scrolls by a third of its
        // height and the host runs 100 ms.
        repeat(10) {
            val found = findText(activity.window.decorView, under ?: text)?.let { rowOf(it) }
            if (found != null && under == null) return found
            if (found != null) {
                // rowOf only returns views whose parent is a RecyclerView, so this cast holds.
                val list = found.parent as RecyclerView
                val rows = (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { list.getChildAdapterPosition(it) }
                rows.drop(rows.indexOf(found) + 1).firstOrNull { findText(it, text) != null }?.let { return it }
            }
            // Only screens that have settings_recyclerView scroll; on other screens a round just
            // waits.
            activity.findViewById<RecyclerView>(R.id.settings_recyclerView)?.let { it.scrollBy(0, it.height / 3) }
            host.run(100)
        }
        // After ten rounds the failure lists every visible text of the screen.
        error("no \"$text\" on ${activity.javaClass.simpleName}: ${AppHost.visibleTexts(activity)}")
    }

    /**
     * Climbs from the view through its parents to the first one sitting directly in a
     * RecyclerView, that is the list row; returns null when no ancestor is in a list.
     */
    private fun rowOf(view: View): View? = generateSequence(view) { it.parent as? View }.firstOrNull { it.parent is RecyclerView }

    private fun findText(view: View, text: String): View? {
        // Matches shown TextViews case-insensitively after trimming, depth first, and returns the
        // first match.
        if (view is TextView && view.isShown && view.text.toString().trim().equals(text, ignoreCase = true)) return view
        if (view is ViewGroup) (0 until view.childCount).forEach { findText(view.getChildAt(it), text)?.let { found -> return found } }
        return null
    }

    private fun texts() = AppHost.visibleTexts(host.top!!)

    /**
     * Presses back on the top activity and gives the app 1 s to handle it.
     */
    private fun back() {
        host.top!!.onBackPressed()
        host.run(1000)
    }

    /**
     * Waits up to 3 s for the lamp to hold expected, then asserts it, so a mismatch fails showing
     * both values.
     */
    private fun assertReceived(expected: String, received: () -> String?) {
        host.run(3000) { received() == expected }
        assertEquals(expected, received())
    }

    /**
     * Two lowercase hex digits per byte, separated by spaces; null stays null.
     */
    private fun hex(bytes: ByteArray?) = bytes?.joinToString(" ") { "%02x".format(it) }

    /** What the lamp received on [uuid] (empty at start), in whichever of its two services the app wrote it. */
    private fun sent(uuid: UUID) = hex(listOf(lamp.helper.baseServiceUUID, lamp.helper.smartConnectServiceUUID)
            .mapNotNull { lamp.value(uuid, it) }.firstOrNull { it.isNotEmpty() })

    @Test
    fun aGroupedLampsListHasNoAutomaticModeAndDisconnectOpensTheScanner() {
        val settings = openSettings { grouped() }
        // A grouped lamp's list has no automatic mode row; on failure the message lists the
        // visible texts.
        assertTrue(texts().toString(), findText(settings.window.decorView, settings.getString(R.string.automatic_mode)) == null)
        // One TextView shows the name header and the lamp-information label on two lines.
        assertTrue(texts().contains(settings.getString(R.string.bicult_name_header) + "\n" + settings.getString(R.string.lamp_information)))

        val disconnect = row(settings, settings.getString(R.string.disconnect_lamp))
        // The click goes to the button inside the row, not to the row; afterwards the GATT is
        // closed and the known-lamp preference is emptied.
        disconnect.findViewById<View>(R.id.listItem_settings_buttonElement_button).performClick()
        host.runUntil(QRCodeScannerActivity::class.java)
        assertTrue(shadowOf(lamp.gatt!!).isClosed)
        assertEquals("", applicationPreferences.lastKnownLamp)
    }

    @Test
    fun aNewConnectionOffersRetryWhichReadsTheSettingsAgain() {
        val settings = openSettings()
        val retry = settings.findViewById<View>(R.id.settingsRetryButton)
        // Dropping the lamp's connection must bring up the retry button within 20 s on the same
        // screen, with the settings marked as not read.
        lamp.dropConnection()
        assertTrue("no retry", host.run(20_000) { host.top === settings && retry.isShown })
        assertFalse(settings.luminaireModel.didInitSettings)

        retry.performClick()
        // Retry reads the settings again within 5 s, after which neither the retry button nor the
        // progress overlay shows.
        assertTrue(host.run(5_000) { settings.luminaireModel.didInitSettings })
        assertFalse(retry.isShown || settings.findViewById<View>(R.id.settingsProgressLayout).isShown)
    }

    @Test
    fun generalShowsWhatTheLampHoldsAndSendsChanges() {
        val settings = openSettings {
            setValue(helper.aliasServiceUUID, "Desk lamp".toByteArray())
            setValue(helper.turnOnBehaviourServiceUUID, byteArrayOf(1))
            setValue(helper.networkParametersServiceUUID, networkParameters(PIN, "SN0000000042"))
        }
        val general = open(settings, settings.getString(R.string.general), SettingsGeneralActivity::class.java)
        // The general screen shows the lamp's alias and the serial from the network parameters.
        assertTrue(texts().toString(), texts().containsAll(listOf("Desk lamp", "SN0000000042", "Version 3.2.6 | 2.31 | 1.05")))
        val automatic = row(general, general.getString(R.string.turn_back_on_automatic))
        // A turn-on behaviour of 1 checks the second radio button; choosing the first one writes
        // 00.
        assertTrue(automatic.findViewById<RadioButton>(R.id.listItem_settings_radioButtonGroupElement_secondRadioButton).isChecked)

        // Tapping the serial's row copies it to the clipboard.
        row(general, "SN0000000042").performClick()
        val clipboard = general.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("SN0000000042", clipboard.primaryClip!!.getItemAt(0).text)

        automatic.findViewById<View>(R.id.listItem_settings_radioButtonGroupElement_firstRadioButton).performClick()
        row(general, "Desk lamp").performClick()
        host.run(300)
        dialogInput("Kitchen")
        assertEquals("00", hex(lamp.value(lamp.helper.turnOnBehaviourServiceUUID)))
        // The new alias is written as its UTF-8 bytes to the alias characteristic and shown.
        assertEquals(hex("Kitchen".toByteArray()), hex(lamp.value(lamp.helper.aliasServiceUUID)))
        assertTrue(texts().contains("Kitchen"))
    }

    /** General of a lamp named "Desk lamp", its name tapped for the rename dialog. */
    private fun renameDeskLamp() {
        val settings = openSettings { setValue(helper.aliasServiceUUID, "Desk lamp".toByteArray()) }
        val general = open(settings, settings.getString(R.string.general), SettingsGeneralActivity::class.java)
        row(general, "Desk lamp").performClick()
        host.run(300)
    }

    @Test
    fun anEmptyLampNameIsSentAsItIs() {
        renameDeskLamp()
        dialogInput("")
        // An empty name reaches the lamp as a zero-length value, and the old name disappears.
        assertEquals(0, lamp.value(lamp.helper.aliasServiceUUID)!!.size)
        assertFalse(texts().contains("Desk lamp"))
    }

    @Test
    fun aLampNameTypedLetterByLetterKeepsToTheLampsBytes() {
        renameDeskLamp()
        val field = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.alertDialog_editText)!!
        field.setText("")

        // two bytes each in UTF-8: nine of them fill the 18 bytes
        repeat(12) { field.text.append("ö") }

        // Twelve appended letters of two bytes each would make 24 bytes; the field keeps the first
        // nine, 18 bytes, and drops the rest.
        assertEquals("ööööööööö", field.text.toString())
    }

    @Test
    fun resetToFactorySettingsReachesTheLampAndOpensTheScanner() {
        val settings = openSettings()
        val general = open(settings, settings.getString(R.string.general), SettingsGeneralActivity::class.java)
        row(general, general.getString(R.string.reset_to_defaults)).performClick()
        host.run(300)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.runUntil(QRCodeScannerActivity::class.java)
        assertEquals("01", hex(lamp.value(lamp.helper.resetToFactorySettingsServiceUUID)))
        assertTrue(shadowOf(lamp.gatt!!).isClosed)
    }

    @Test
    fun automaticModeShowsTheSensorsAndSendsTheirSettings() {
        val settings = openSettings(LUMOBI)
        // The lamp named LUMOBI shows no Smart Connect admin row.
        assertFalse(texts().contains(settings.getString(R.string.smart_connect_admin)))
        val automatic = open(settings, settings.getString(R.string.automatic_mode), SettingsAutomaticActivity::class.java)
        // Label of the indirect motion sensor section, used as the anchor so that rows are taken
        // from that section.
        val indirect = automatic.getString(R.string.motion_sensor) + " " + automatic.getString(R.string.general_indirect)
        // user settings: shutdown 5 / 5 min, sensitivity 5 / 5 (level 2), active without switching the light
        assertTrue(texts().toString(), texts().containsAll(listOf("Medium", "5 min")))
        val active = row(automatic, automatic.getString(R.string.settings_active), under = indirect)
                .findViewById<SwitchCompat>(R.id.listItem_settings_switchElement_switch)
        assertTrue(active.isChecked)
        // The lamp's user settings from the Smart Connect service as hex with the first 17 bytes
        // dropped; the first remaining byte is the shutdown timer, 05 at start and 0f, that is 15,
        // after the picker.
        val userSettings = { hex(lamp.value(LumobiBluetoothServiceHelper.readUserSettingsUUID, lamp.helper.smartConnectServiceUUID))!!.split(" ").drop(17).joinToString(" ") }

        active.performClick()
        // Turning the section off must reach the lamp within 3 s; it is turned on again before the
        // other changes.
        assertReceived("05 05 05 05 00 00", userSettings)
        active.performClick()
        row(automatic, automatic.getString(R.string.activate_on_movement), under = indirect)
                .findViewById<View>(R.id.listItem_settings_switchElement_switch).performClick()
        // The sensitivity slider is dragged to its end by touch events, which then shows as Very
        // high.
        dragToTheEnd(automatic, row(automatic, automatic.getString(R.string.sensitivity), under = indirect).findViewById(R.id.sensitivitySlider_seekBar))
        val timer = row(automatic, automatic.getString(R.string.motion_sensor_shutdown_timer), under = indirect)
        timer.performClick()
        // the picker's wheel comes to rest on "15" (index 7) as after a fling
        NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java).apply { isAccessible = true }
                .invoke(timer.findViewById<NumberPicker>(R.id.listItem_settings_timePickerElement_numberPicker), 7, true)
        // After the changes the first byte is 0f, the 15-minute timer.
        assertReceived("0f 05 09 05 02 00", userSettings)
        assertTrue(texts().containsAll(listOf("Very high", "15 min")))

        // The same label is now taken under the brightness sensor section; its switch writes 01 to
        // the direct brightness sensor characteristic in either service.
        row(automatic, automatic.getString(R.string.settings_active), under = automatic.getString(R.string.brightness_sensor))
                .findViewById<View>(R.id.listItem_settings_switchElement_switch).performClick()
        assertReceived("01") { sent(lamp.helper.brightnessSensorDirectActiveServiceUUID) }
    }

    @Test
    fun aLongShutdownDelayReadsBackAsTheLampHoldsIt() {
        val settings = openSettings(LUMOBI) {
            // Byte 17 of the user settings, the first one after the 17 dropped in the other test,
            // is set to 0xB4, which is 180, and must read back as 180 min.
            setValue(LumobiBluetoothServiceHelper.readUserSettingsUUID, WorkingLampValues.lumobiUserSettings().also { it[17] = 0xB4.toByte() })
        }
        open(settings, settings.getString(R.string.automatic_mode), SettingsAutomaticActivity::class.java)
        assertTrue(texts().toString(), texts().contains("180 min"))
    }

    /** A finger drags [bar] from its thumb to the end of its track; the touch goes through the window as on a screen. */
    private fun dragToTheEnd(activity: Activity, bar: SeekBar) {
        // Worked example: a 300 px bar with 20 px padding on each side has a 260 px track; at
        // progress 50 of 100 the thumb is 150 px from the bar's left edge, and the drag ends at
        // 280 px.
        val at = IntArray(2).also { bar.getLocationInWindow(it) }
        val track = bar.width - bar.paddingLeft - bar.paddingRight
        val from = at[0] + bar.paddingLeft + track * bar.progress / bar.max.toFloat()
        val to = at[0] + bar.paddingLeft + track.toFloat()
        val y = at[1] + bar.height / 2f
        val down = SystemClock.uptimeMillis()
        // Every event shares the down time, carries the current uptime and goes to the window's
        // decor view, so the bar receives it through normal dispatch; each event is recycled after
        // use.
        fun touch(action: Int, x: Float) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
                .also { activity.window.decorView.dispatchTouchEvent(it) }.recycle()
        touch(MotionEvent.ACTION_DOWN, from)
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, from + (to - from) * it / 10) }
        touch(MotionEvent.ACTION_UP, to)
    }

    @Test
    fun manualIndirectModeReachesTheLamp() {
        val editLamp = openEditLamp()
        row(editLamp, editLamp.getString(R.string.settings_active), under = editLamp.getString(R.string.manual_indirect_mode))
                .findViewById<View>(R.id.listItem_settings_switchElement_switch).performClick()
        // The switch under the manual indirect mode section writes 01, found in whichever service
        // holds a non-empty value.
        assertReceived("01") { sent(lamp.helper.manualIndirectModeServiceUUID) }
    }

    @Test
    fun calibrationSendsEverySecondOnTwoPagesAndSavesOrCancels() {
        val editLamp = openEditLamp()
        var calibration = open(editLamp, editLamp.getString(R.string.calibrate), SettingsCalibrationActivity::class.java)
        val calibrated = { sent(lamp.helper.brightnessCalibrationServiceUUID) }
        // indirect 50 % (UInt16 share of 65535), direct 0, mode CALIBRATE, check bytes
        assertEquals("ff 7f 00 00 01 00 ef be", calibrated())
        // Finds a page's fragment by its page-index argument and returns that fragment's seek bar.
        fun seekBar(page: Int) = calibration.supportFragmentManager.fragments.first {
            it.arguments?.getInt("de.cydenor.bicult.extra.calibration_page_index") == page
        }.requireView().findViewById<SeekBar>(R.id.settingsCalibrationPageFragment_seekBar)
        // Progress 80 is sent as 0xCCCC, 52428, which is 80 % of 65535, little-endian cc cc; it
        // goes out on the screen's next send within 1.5 s.
        seekBar(0).progress = 80
        host.run(1500)
        assertEquals("cc cc 00 00 01 00 ef be", calibrated())

        val next = calibration.findViewById<TextView>(R.id.settingsCalibrationActivity_nextButton)
        next.performClick()
        // On the second page the next button turns into save, and the direct value starts at ff
        // 7f.
        assertEquals(calibration.getString(R.string.general_save), next.text.toString())
        host.run(1500)
        assertEquals("cc cc ff 7f 01 00 ef be", calibrated())
        next.performClick()
        host.runUntil(SettingsEditLampActivity::class.java)
        // Saving writes 02 in the mode byte, keeps the indirect value, resets direct to 00 00 and
        // returns to the edit-lamp screen.
        assertEquals("cc cc 00 00 02 00 ef be", calibrated())

        calibration = open(host.top!!, editLamp.getString(R.string.calibrate), SettingsCalibrationActivity::class.java)
        back()
        host.run(2000)
        // Leaving a new calibration with back writes mode 00 together with the starting values.
        assertEquals("ff 7f 00 00 00 00 ef be", calibrated())
    }

    @Test
    fun aSearchedCityIsStoredAndSentAsTheLampsClockPosition() {
        // The geocoder answers the name search with Berlin, as Berl is a case-insensitive prefix
        // of its locality.
        PrimedGeocoder.addresses = listOf(city("Berlin", 52.52, 13.405))
        val curve = openLocation()
        val location = host.top!!
        location.findViewById<EditText>(R.id.settingsLocationActivity_searchEditText).setText("Berl")
        host.run(3000) { findText(location.window.decorView, "Berlin, Germany") != null }
        row(location, "Berlin, Germany").performClick()
        assertClockPosition(curve, 52.52f, 13.405f, "52.5200, 13.4050")
    }

    @Test
    fun theCurrentPositionIsOfferedStoredAndSent() {
        PrimedGeocoder.addresses = listOf(city("Essen", 51.4556, 7.0116))
        val curve = openLocation()
        val location = host.top!!
        location.findViewById<View>(R.id.settingsLocationActivity_locationContainer).performClick()
        host.run(500)
        // A network fix at 51.45, 7.01 lies within 0.5 degrees of Essen in both coordinates, so
        // the position lookup returns it.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 51.45; longitude = 7.01 })
        host.run(1000)
        row(location, "Essen").performClick()
        assertClockPosition(curve, 51.4556f, 7.0116f, "51.4556, 7.0116")
    }

    /**
     * A German-locale address with locality, country and coordinates; its list row shows locality
     * and country, as in Berlin, Germany.
     */
    private fun city(name: String, lat: Double, lng: Double) =
            Address(Locale.GERMANY).apply { locality = name; countryName = "Germany"; latitude = lat; longitude = lng }

    /**
     * Goes through settings, automatic mode, temperature curve and location, and returns the curve
     * screen, which stays under the location screen.
     */
    private fun openLocation(): SettingsTemperatureCurveActivity {
        val settings = openSettings()
        val automatic = open(settings, settings.getString(R.string.automatic_mode), SettingsAutomaticActivity::class.java)
        val curve = open(automatic, automatic.getString(R.string.temperature_curve), SettingsTemperatureCurveActivity::class.java)
        open(curve, curve.getString(R.string.hcl_curve_location), SettingsLocationActivity::class.java)
        return curve
    }

    /** Stored, sent as the clock's latitude and longitude (Float32 after time and offset) and shown on the curve screen. */
    private fun assertClockPosition(curve: SettingsTemperatureCurveActivity, lat: Float, lng: Float, shown: String) {
        // Waits for the curve screen to be on top again after the choice.
        host.runUntil(SettingsTemperatureCurveActivity::class.java)
        host.run(1000)
        // The preferences keep the coordinates as Floats, compared exactly.
        assertEquals(lat, applicationPreferences.locationLat)
        assertEquals(lng, applicationPreferences.locationLng)
        // The clock value comes from the Smart Connect service when that holds 16 bytes, else from
        // the lamp's other service; latitude and longitude are read as little-endian floats at
        // offsets 8 and 12.
        val clock = ByteBuffer.wrap(lamp.value(lamp.helper.clockServiceUUID, lamp.helper.smartConnectServiceUUID)
                ?.takeIf { it.size == 16 } ?: lamp.value(lamp.helper.clockServiceUUID)!!).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(lat, clock.getFloat(8))
        assertEquals(lng, clock.getFloat(12))
        assertTrue(AppHost.visibleTexts(curve).toString(), AppHost.visibleTexts(curve).contains(shown))
    }

    @Test
    fun miscOpensThePagesAndTheTutorial() {
        val settings = openSettings()
        val misc = open(settings, settings.getString(R.string.others), SettingsMiscActivity::class.java)
        // Each title maps to the asset page its web view must load.
        val pages = mapOf(R.string.settings_imprint to "imprint", R.string.settings_licenses to "licences", R.string.contact to "contact")
        pages.forEach { (title, page) ->
            val web = open(misc, misc.getString(title), SettingsWebViewActivity::class.java)
            assertEquals("file:///android_asset/$page.html", shadowOf(web.findViewById<WebView>(R.id.settingsWebViewActivity_webView)).lastLoadedUrl)
            // Opening the asset fails the test if that page is not among the app's assets.
            host.app.assets.open("$page.html").close()
            back()
        }
        // The tutorial entry is taken as the last row laid out in the misc list.
        misc.findViewById<RecyclerView>(R.id.settings_recyclerView).let { it.getChildAt(it.childCount - 1) }.performClick()
        val tutorial = host.runUntil(TutorialActivity::class.java)
        assertTrue(tutorial.intent.getBooleanExtra("de.cydenor.bicult.extra.tutorial_from_settings", false))
        // Two back presses leave the tutorial and the misc screen and return to SettingsActivity,
        // where the privacy row opens its page.
        back()
        back()
        val privacy = open(host.runUntil(SettingsActivity::class.java), settings.getString(R.string.settings_privacy), SettingsWebViewActivity::class.java)
        assertEquals("file:///android_asset/privacyPolicy.html", shadowOf(privacy.findViewById<WebView>(R.id.settingsWebViewActivity_webView)).lastLoadedUrl)
    }

    companion object {
        private const val BICULT = "BICULT-SJT63B"
        private const val LUMOBI = "SLMA-4F21C0"
        private const val PIN = 482913
    }
}

/**
 * Android's Geocoder as the host primes it: the blocking lookups by name and by position (Robolectric's
 * own shadow answers neither across Geocoder instances) answer from [addresses].
 */
@Implements(Geocoder::class)
class PrimedGeocoder {
    /**
     * Name lookups keep the addresses whose locality starts with the given name, ignoring case,
     * and return at most maxResults.
     */
    @Implementation
    protected fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
            addresses.filter { it.locality.startsWith(locationName, ignoreCase = true) }.take(maxResults)

    /**
     * Position lookups keep the addresses within 0.5 degrees of the point in both latitude and
     * longitude; Essen at 51.4556, 7.0116 matches a point at 51.45, 7.01.
     */
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            addresses.filter { abs(it.latitude - latitude) < 0.5 && abs(it.longitude - longitude) < 0.5 }.take(maxResults)

    companion object {
        // Shared by every PrimedGeocoder instance and across tests; each location test assigns it
        // before opening the location screen.
        var addresses: List<Address> = emptyList()
    }
}
