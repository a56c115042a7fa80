/*
 * Drives the app through Robolectric from launch, via the settings screens, to the temperature
 * curve screen, against a StandInLamp installed on the host, and checks what ends up stored in the
 * lamp's characteristics. home installs the lamp and launches the app, tap and find walk the
 * settings lists by visible text, and drag feeds synthetic touch gestures. After each action
 * host.run advances the app before the next assertion. The lamp field is replaced by every home
 * call, so curveOnLamp, appDataOnLamp and lightOnLamp read only the lamp of the current test.
 */
package de.cydenor.bicult.views.settings

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import de.cydenor.bicult.AppHost
import de.cydenor.bicult.R
import de.cydenor.bicult.applicationPreferences
import de.cydenor.bicult.extensions.toIntArray
import de.cydenor.bicult.helper.BluetoothServiceHelper
import de.cydenor.bicult.helper.TemperatureCurveCalculator
import de.cydenor.bicult.stubs.lamp.StandInLamp
import de.cydenor.bicult.stubs.lamp.WorkingLampValues
import de.cydenor.bicult.views.HomeActivity
import de.cydenor.bicult.widgets.TemperatureCurveOverlay
import de.cydenor.bicult.widgets.TemperatureCurvePoint
import de.cydenor.bicult.widgets.TemperatureCurveWidget
import de.cydenor.bicult.widgets.ToolbarTooltip

import io.reactivex.schedulers.Timed

import java.time.Duration
import java.util.concurrent.TimeUnit

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The daily temperature curve, from the settings list as a user reaches it, against the lamp's stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TemperatureCurveTest {

    private val host = AppHost()
    private val helper = BluetoothServiceHelper.Companion
    private lateinit var lamp: StandInLamp

    /**
     * The preferences are set before launch, so the app starts without its first-start state and
     * with this lamp's name as the last known one. The lamp is installed before the launch intent,
     * so its scan result already exists when the app starts.
     */
    private fun home(lampName: String = "BICULT-SJT63B", group: Boolean = false): HomeActivity {
        applicationPreferences.isAppFirstStart = false
        applicationPreferences.lastKnownLamp = lampName
        lamp = StandInLamp(lampName).install(host.app)
        // These values go through setValue before any connection exists, so they are only stored:
        // with gatt still null, no notification is sent.
        if (group) {
            lamp.setValue(helper.factorySettingsServiceUUID, WorkingLampValues.bicultFactorySettings().apply { this[21] = 1 })
            lamp.setValue(helper.networkParametersServiceUUID, byteArrayOf(1, 0, 0, 0, 0x39, 0x30, 0, 0)) // PIN 12345
        }
        host.launch(host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)!!)
        // runUntil yields the HomeActivity, and also keeps it as the return value while two more
        // seconds run.
        return host.runUntil(HomeActivity::class.java).also { host.run(2000) }
    }

    /** Home -> settings -> automatic mode -> temperature curve (a lamp without group). */
    private fun openCurve(): SettingsTemperatureCurveActivity {
        home().findViewById<View>(R.id.toolbarHome_settingsButton).performClick()
        tap(host.runUntil(SettingsActivity::class.java), R.string.automatic_mode)
        tap(host.runUntil(SettingsAutomaticActivity::class.java), R.string.temperature_curve)
        return host.runUntil(SettingsTemperatureCurveActivity::class.java).also { host.run(500) }
    }

    /**
     * First runs the host on the condition that the text shows up, then searches again and fails
     * with the text if it is still absent. The walk climbs to the direct child of a RecyclerView
     * and clicks that whole row, so the text must sit inside a RecyclerView row.
     */
    private fun tap(activity: Activity, text: Int) {
        host.run(3000) { find(activity.window.decorView, activity.getString(text)) != null }
        var view = find(activity.window.decorView, activity.getString(text)) ?: error("no ${activity.getString(text)}")
        while (view.parent !is RecyclerView) view = view.parent as View
        view.performClick()
        host.run(300)
    }

    /**
     * Depth first, in child index order, a view is checked before its children. The trimmed text
     * must match exactly, and hidden views never match. The return inside the forEach lambda
     * leaves find itself with the first hit.
     */
    private fun find(view: View, text: String): View? {
        if (view is TextView && view.isShown && view.text.toString().trim() == text) return view
        if (view is ViewGroup) (0 until view.childCount).forEach { find(view.getChildAt(it), text)?.let { found -> return found } }
        return null
    }

    /**
     * The latest dialog must be an AlertDialog, or the cast fails.
     */
    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        host.run(300)
    }

    /** A finger on [view]'s centre, moved by (dx, dy) in ten steps; [whileHeld] runs before it lifts. */
    private fun drag(activity: Activity, view: View, dx: Float, dy: Float, whileHeld: () -> Unit = {}) {
        // The window location plus half the size gives the centre in window coordinates, which is
        // what the decor view's dispatchTouchEvent receives.
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        val x = location[0] + view.width / 2f
        val y = location[1] + view.height / 2f
        // All events share this downTime, so DOWN, the moves and UP form one gesture.
        val downTime = SystemClock.uptimeMillis()
        fun touch(action: Int, fraction: Float) {
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x + dx * fraction, y + dy * fraction, 0)
            activity.window.decorView.dispatchTouchEvent(event)
            // Each event is recycled after dispatch, and 20 ms run between events, so the view
            // sees them spread over time.
            event.recycle()
            host.run(20)
        }
        touch(MotionEvent.ACTION_DOWN, 0f)
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, it / 10f) }
        // Runs after the last move and before UP, so it can check state that exists only while the
        // finger is down.
        whileHeld()
        touch(MotionEvent.ACTION_UP, 1f)
    }

    /**
     * Pairs bytes low byte first into unsigned 16-bit values: 0x10, 0x27 gives 16 + (39 shl 8) =
     * 10000. An odd last byte is dropped by the integer division. With null the size is 0, so the
     * lambda and its !! never run.
     */
    private fun uint16s(bytes: ByteArray?) = IntArray((bytes?.size ?: 0) / 2) { (bytes!![2 * it].toInt() and 0xFF) or ((bytes[2 * it + 1].toInt() and 0xFF) shl 8) }

    private fun curveOnLamp() = uint16s(lamp.value(helper.hclCurveWriteDirectServiceUUID))

    /**
     * Read from the Smart Connect service rather than the base one; !! fails if that service has
     * no such characteristic.
     */
    private fun appDataOnLamp() = lamp.value(helper.appSpecificDataServiceUUID, helper.smartConnectServiceUUID)!!

    @Test
    fun draggingNoonAndSavingSendsTheCalculatorsCurveAndResetTheDefault() {
        val screen = openCurve()
        val widget = screen.findViewById<TemperatureCurveWidget>(R.id.settings_temperatureWidget)
        // Sorting by the type's ordinal fixes the order that points[1] and getHandles()[1] rely
        // on.
        val points = (0 until widget.childCount).map { widget.getChildAt(it) }.filterIsInstance<TemperatureCurvePoint>()
                .sortedBy { it.type.ordinal }
        val overlay = (0 until widget.childCount).map { widget.getChildAt(it) }.first { it is TemperatureCurveOverlay }

        // help: the toolbar's help button shows the explanation, a tap on it closes it
        screen.findViewById<View>(R.id.settingsTemperatureCurveMenu_help).performClick()
        host.run(500)
        val help = screen.findViewById<ToolbarTooltip>(R.id.settings_helpTooltip)
        assertTrue(help.isShown)
        assertEquals(screen.getString(R.string.hcl_curve_tooltip1) + "\n" + screen.getString(R.string.hcl_curve_tooltip2),
                help.findViewById<TextView>(R.id.toolbarTooltip_text).text.toString())
        help.performClick()
        host.run(500)
        assertFalse(help.isShown)

        // the noon handle, two hours later (the widget is 24 h wide) and a bit lower
        drag(screen, points[1], widget.width / 12f, 40f) {
            assertEquals(View.VISIBLE, overlay.visibility)
            assertTrue(widget.tooltip!!.isShown)
            assertEquals("14:00", widget.tooltip!!.findViewById<TextView>(R.id.tooltipWidget_text).text.toString())
        }
        assertEquals(View.GONE, overlay.visibility)
        val noon = widget.getHandles()!![1]
        // The curve has 96 entries, four per hour, so noon at index 48 moved by two hours lands on
        // 48 + 8 = 56.
        assertEquals(56, noon.first)
        // The kelvin depends on how the 40 px drop maps onto the widget's scale, so only a range
        // is checked.
        assertTrue(noon.second in 4300 until 5000)

        screen.findViewById<View>(R.id.settings_saveCurveButton).performClick()
        host.run(1000)
        val calculator = TemperatureCurveCalculator()
        // The expected curve is computed from the same points and width as the widget's, so the
        // check compares against the calculator and not against fixed numbers.
        val curve = calculator.calculate(points, widget.width).map { Pair(it.first, it.second.toFloat()) }
        assertArrayEquals(calculator.getSaveValues(curve, widget.width).toIntArray(), curveOnLamp())
        // the handles kept on the lamp: advanced mode off, then sunrise, noon and sunset (index, kelvin)
        assertArrayEquals(byteArrayOf(1, 0, 26, 0xB8.toByte(), 0x0B, 56) + byteArrayOf((noon.second and 0xFF).toByte(), (noon.second shr 8).toByte()) +
                byteArrayOf(76, 0xB8.toByte(), 0x0B), appDataOnLamp())

        screen.findViewById<View>(R.id.settings_resetCurveButton).performClick()
        host.run(300)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        host.run(1000)
        assertEquals(listOf(26 to 3000, 48 to 5000, 76 to 3000), widget.getHandles())
        // Prefs' default table rounds a few kelvins differently (see TemperatureCurveCalculatorTest)
        assertArrayEquals(applicationPreferences.defaultHclCurve.map { it.toFloat() }.toFloatArray(),
                curveOnLamp().map { it.toFloat() }.toFloatArray(), 1f)
    }

    @Test
    fun advancedModeOfAGroupLampSendsTheHourlyValues() {
        home(group = true).findViewById<View>(R.id.toolbarHome_settingsButton).performClick()
        tap(host.runUntil(SettingsActivity::class.java), R.string.smart_connect_admin)
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.alertDialog_editText)!!.setText("12345")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        tap(host.runUntil(SettingsSmartConnectActivity::class.java), R.string.smart_connect_edit_group)
        tap(host.runUntil(SettingsEditGroupActivity::class.java), R.string.edit_HCL_curve)
        val screen = host.runUntil(SettingsTemperatureCurveActivity::class.java).also { host.run(500) }

        screen.findViewById<SwitchCompat>(R.id.settings_advancedModeActiveSwitch).performClick()
        host.run(300)
        // Switching advanced mode on opens a confirmation dialog, which is accepted here.
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        val entries = screen.findViewById<RecyclerView>(R.id.settings_temperatureCurveEntriesRecyclerView)
        assertTrue(entries.isShown)
        // 12:00 opened and its kelvin slid to the right
        val row = entries.getChildAt(12)
        row.findViewById<View>(R.id.widgetTemperatureCurveEntry_timeValueContainer).performClick()
        host.run(500)
        // Scrolls the row into view so the seek bar's window location lies in the visible area
        // when drag aims at its centre.
        screen.findViewById<NestedScrollView>(R.id.settings_nestedScrollView).scrollTo(0, entries.top + row.top)
        host.run(300)
        val seekBar = row.findViewById<SeekBar>(R.id.widgetTemperatureCurveEntry_seekBar)
        // A quarter of the width to the right of the centre takes the thumb to about three
        // quarters of the bar.
        drag(screen, seekBar, seekBar.width / 4f, 0f)
        val noonKelvin = row.findViewById<TextView>(R.id.widgetTemperatureCurveEntry_valueRed).text.toString().removeSuffix(" K").toInt()
        assertTrue(noonKelvin > 5000)

        screen.findViewById<View>(R.id.settings_saveCurveButton_sc).performClick()
        host.run(1000)
        // The expected hours are the calculator's defaults with only 12:00 replaced by the value
        // read from the row.
        val hourly = TemperatureCurveCalculator().defaultAdvancedModeKelvinValues.toIntArray().apply { this[12] = noonKelvin }
        val sent = curveOnLamp()
        assertEquals(96, sent.size)
        // Of the 96 entries sent, every fourth one starts an hour: sent[0], sent[4] and so on up
        // to sent[92].
        assertArrayEquals(hourly, IntArray(24) { sent[4 * it] })
        assertEquals(1, appDataOnLamp()[1].toInt()) // advanced mode on
    }

    /** Opens the demo; the lamp's light as it was before, in the form of lightOnLamp(). */
    private fun openDemo(): List<List<Byte>> {
        val screen = openCurve()
        // Each before value is what the helper's generate functions produce for the model's
        // current state, in the same order as lightOnLamp, so the two lists compare entry by
        // entry.
        val model = screen.luminaireModel
        val before = listOf(
                helper.generateLightTemperatureData(timed(model.lightTemperatureValue), model),
                helper.generateDimLightData(false, timed(model.indirectLight.value)), helper.generatePowerLightData(false, timed(model.indirectLight.isEnabled)),
                helper.generateDimLightData(true, timed(model.directLight.value)), helper.generatePowerLightData(true, timed(model.directLight.isEnabled)))
        tap(screen, R.string.settings_hcl_demo_mode)
        // ByteArray equality is by identity, so the arrays become lists for a content comparison.
        return before.map { it.toList() }
    }

    /**
     * Wraps a value with time zero for the generate functions.
     */
    private fun <T : Any> timed(value: T) = Timed(value, 0, TimeUnit.MILLISECONDS)

    private fun lightOnLamp() = listOf(helper.lightTemperatureServiceUUID, helper.indirectLightDimServiceUUID, helper.indirectLightOnOffServiceUUID,
            helper.directLightDimServiceUUID, helper.directLightOnOffServiceUUID).map { lamp.value(it)!!.toList() }

    /**
     * idleFor moves the main looper's clock forward and runs what falls due, then the host runs
     * 300 ms more.
     */
    private fun clock(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        host.run(300)
    }

    @Test
    fun demoStepsThroughTheCurveAndRestoresTheLamp() {
        val before = openDemo()
        clock(19)
        // a step of the curve's 96 each 625 ms: 07:45 after 19.4 s
        val kelvin = uint16s(lamp.value(helper.lightTemperatureServiceUUID))[0]
        // Index 31 is 07:45 at four entries per hour (7 × 4 + 3), reached after 31 × 625 = 19375
        // ms.
        assertEquals(applicationPreferences.defaultHclCurve[31], kelvin)
        // 96 steps of 625 ms take 60 s, and 19 + 41 s plus the short runs passes that, so the demo
        // has finished.
        clock(41)
        assertEquals(before, lightOnLamp())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun cancelStopsTheDemoAndRestoresTheLamp() {
        val before = openDemo()
        clock(19)
        // The demo's dialog is the latest one, and its negative button stops the demo partway, at
        // 19 s.
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(before, lightOnLamp())
        // Twenty more seconds pass without any further step reaching the lamp.
        clock(20)
        assertEquals(before, lightOnLamp())
    }
}
