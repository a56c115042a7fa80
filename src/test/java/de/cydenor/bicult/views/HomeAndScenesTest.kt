/*
 * Drives HomeActivity and SceneOverviewActivity through AppHost the way a user would, after
 * laterStart has set the preferences and permissions so that SplashActivity leads straight to Home
 * with a StandInLamp in range. Touches are built as MotionEvent sequences and time passes only
 * through host.run. Checks read what the lamp's characteristics hold, where received polls for up
 * to 3 s, what Home's views show and what SceneRealm stores. status overwrites the lamp's status
 * with an edited copy of the working values, as if the change came from the lamp itself, and leave
 * restores the first-start flag that outlives each test.
 */
package de.cydenor.bicult.views

import android.Manifest
import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import de.cydenor.bicult.AppHost
import de.cydenor.bicult.R
import de.cydenor.bicult.applicationPreferences
import de.cydenor.bicult.helper.BluetoothServiceHelper
import de.cydenor.bicult.models.SceneType
import de.cydenor.bicult.persistence.SceneRealm
import de.cydenor.bicult.stubs.lamp.StandInLamp
import de.cydenor.bicult.stubs.lamp.WorkingLampValues
import de.cydenor.bicult.widgets.LightConeSlider

import io.reactivex.schedulers.Timed

import java.util.UUID
import java.util.concurrent.TimeUnit

import org.junit.After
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
 * Home's controls and the scene overview, used as a person would after a later start with the lamp's
 * stand-in in range: what the lamp received, what Home shows and which scenes are stored (the store
 * is what the next start reads).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeAndScenesTest {

    /**
     * host owns the application and the activity stack; host.top is the activity in front, or
     * null.
     */
    private val host = AppHost()
    /**
     * Its name is stored as lastKnownLamp in laterStart, which is what makes the start reconnect
     * to it.
     */
    private val lamp = StandInLamp("BICULT-SJT63B")
    private val helper = BluetoothServiceHelper
    /**
     * Set by laterStart; the model and the title are read from it even while the scene overview is
     * on top.
     */
    private lateinit var home: HomeActivity

    /** The user leaves the app; the next test's app starts as a first start again (see requests-home.md). */
    @After
    fun leave() {
        // Each pass finishes the front activity and runs the host for no time; a stack deeper than
        // ten would survive.
        repeat(10) { host.top?.finish(); host.run(0) }
        applicationPreferences.isAppFirstStart = true
    }

    private fun laterStart() {
        // Granted before launch so the start asks for nothing.
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        // Not a first start and a known lamp name: the start skips the tutorial and scanner and
        // connects to that lamp.
        applicationPreferences.isAppFirstStart = false
        applicationPreferences.lastKnownLamp = lamp.name
        // Installed before launch so the connection attempt finds the lamp.
        lamp.install(host.app)
        host.launch(SplashActivity::class.java)
        home = host.runUntil(HomeActivity::class.java)
        // One more second lets the first status read reach Home's controls.
        host.run(1000)
    }

    /**
     * Looks in the front activity; fails with a NullPointerException when no activity is open.
     */
    private fun <T : View> view(id: Int): T = host.top!!.findViewById(id)

    /**
     * host.run stops early once the bytes match; the assert afterwards turns a timeout into an
     * array mismatch message.
     */
    private fun received(uuid: UUID, bytes: ByteArray) {
        host.run(3000) { lamp.value(uuid).contentEquals(bytes) }
        assertArrayEquals(bytes, lamp.value(uuid))
    }

    /**
     * The helpers' generators take a Timed; its time is 0 here.
     */
    private fun <T : Any> timed(value: T) = Timed(value, 0, TimeUnit.MILLISECONDS)

    /** Touches [target] at its middle and moves by [dx], [dy] in ten steps; no move is a tap. */
    private fun touch(target: View, dx: Float = 0f, dy: Float = 0f, x: Float = target.width / 2f, y: Float = target.height / 2f) {
        // All events share one down time and are spaced 16 ms apart.
        val start = SystemClock.uptimeMillis()
        // Step n lies n tenths of the way along the move: with dy = -100, step 5 is 50 px above
        // the start and step 10 ends at the full offset.
        fun event(action: Int, step: Int) = MotionEvent.obtain(start, start + step * 16L, action, x + dx * step / 10, y + dy * step / 10, 0)
        target.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0))
        // Running the host 20 ms between moves lets the view process each one before the next.
        if (dx != 0f || dy != 0f) (1..10).forEach { target.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, it)); host.run(20) }
        target.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 10))
        // Gives the release's effects half a second to run.
        host.run(500)
    }

    /**
     * Each call starts from a fresh copy of the working values, so changes from an earlier call
     * are not kept.
     */
    private fun status(change: ByteArray.() -> Unit) {
        lamp.setValue(helper.lampInfoServiceUUID, WorkingLampValues.bicultStatus().apply(change))
        // Time for the lamp's notification to reach the app and move Home's controls.
        host.run(1500)
    }

    private fun scenes(): SceneOverviewActivity {
        view<View>(R.id.toolbarHome_sceneButton).performClick()
        // The extra second lets the overview's list bind its rows.
        return host.runUntil(SceneOverviewActivity::class.java).also { host.run(1000) }
    }

    /**
     * Only laid-out children are returned, sorted by their top edge so index 0 is the top row on
     * screen whatever the child order.
     */
    private fun rows(): List<View> = view<RecyclerView>(R.id.sceneOverviewActivity_recyclerView).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.top }
    }

    private fun View.sceneName() = findViewById<EditText>(R.id.listItem_scene_name)

    /**
     * The same toolbar button enters edit mode and, pressed again, saves.
     */
    private fun editOrSave() {
        view<View>(R.id.toolbarScene_editButton).performClick()
        host.run(1000)
    }

    /**
     * Each scene as name/type/direct/indirect/kelvin, in the store's order, so whole lists can be
     * compared.
     */
    private fun stored() = SceneRealm().scenes().map { "${it.name.value}/${it.type}/${it.directLightValue}/${it.indirectLightValue}/${it.kelvin}" }

    /**
     * Reads Home's toolbar title directly, whichever activity is in front.
     */
    private val title get() = home.findViewById<TextView>(R.id.toolbarHome_activeSceneTitle).text.toString()

    @Test
    fun theLightConesSwitchAndDimBothLights() {
        laterStart()
        val direct = view<LightConeSlider>(R.id.lampWidget_directLightConeSlider)
        val indirect = view<LightConeSlider>(R.id.lampWidget_indirectLightConeSlider)
        // the indirect light is the user's own only in manual indirect mode (else interconnected)
        status { this[11] = 0x80.toByte() }

        // A tap on a lit cone turns it off; generatePowerLightData's first argument is true for
        // the direct light.
        touch(direct)
        received(helper.directLightOnOffServiceUUID, helper.generatePowerLightData(true, timed(false)))
        // up by a quarter of its height: the direct cone from 75 % down to 50 %, and on again
        touch(direct, dy = -direct.height / 4f)
        received(helper.directLightOnOffServiceUUID, helper.generatePowerLightData(true, timed(true)))
        received(helper.directLightDimServiceUUID, helper.generateDimLightData(true, timed(50)))

        touch(indirect)
        received(helper.indirectLightOnOffServiceUUID, helper.generatePowerLightData(false, timed(false)))
        // The same upward drag moves the indirect cone the other way: from its 50 % to 75 %.
        touch(indirect, dy = -indirect.height / 4f)
        // The model holds 75 before the writes are awaited.
        assertEquals(75, home.luminaireModel.indirectLight.value)
        received(helper.indirectLightOnOffServiceUUID, helper.generatePowerLightData(false, timed(true)))
        received(helper.indirectLightDimServiceUUID, helper.generateDimLightData(false, timed(75)))
    }

    /** Home's temperature slider, dragged from its thumb a fifth of its track to the right. */
    private fun dragTemperature(): SeekBar {
        laterStart()
        val seekBar = view<SeekBar>(R.id.temperatureSlider_seekBar)
        // The usable track excludes the padding on both sides.
        val track = seekBar.width - seekBar.paddingLeft - seekBar.paddingRight
        // Starts on the thumb: with a 500 px track at progress 50 of 100, x is paddingLeft + 250
        // and the drag moves 100 px right.
        touch(seekBar, dx = track / 5f, x = seekBar.paddingLeft + track * seekBar.progress / seekBar.max.toFloat())
        return seekBar
    }

    @Test
    fun theTemperatureSliderSetsTheColourTemperature() {
        dragTemperature()

        val kelvin = home.luminaireModel.lightTemperatureValue
        // The slider started at 4000 K and moved right, so the colour temperature must rise above
        // 4500 K.
        assertTrue(kelvin > 4500)
        // The label shows the model's value followed by " K".
        assertEquals("$kelvin K", view<TextView>(R.id.temperatureSlider_value).text.toString())
        received(helper.lightTemperatureServiceUUID, helper.generateLightTemperatureData(timed(kelvin), home.luminaireModel))
    }

    @Test
    fun theTemperatureSliderGrabbedAgainAtOnceStaysUnderTheFinger() {
        val seekBar = dragTemperature()
        val track = seekBar.width - seekBar.paddingLeft - seekBar.paddingRight
        val held = seekBar.progress

        // grabbed again within 800 ms of the release and held while the lamp, its value no longer
        // kept for the last touch, reports 2700 K
        val x = seekBar.paddingLeft + track * held / seekBar.max.toFloat()
        val start = SystemClock.uptimeMillis()
        // Only a down event: the finger stays on the slider until the up event at the end.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, seekBar.height / 2f, 0))
        // 600 ms stays inside the 800 ms named in the comment above.
        host.run(600)
        // Only bytes 4 to 7 of the status are replaced, with the same bytes of the scene data for
        // 2700 K.
        status { helper.setSceneValues(0, 0, 2700).data.copyInto(this, destinationOffset = 4, startIndex = 4, endIndex = 8) }

        // The held slider keeps its position despite the lamp's report.
        assertEquals(held, seekBar.progress)
        // Releases the touch so the slider does not remain held.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(start, start + 1500, MotionEvent.ACTION_UP, x, seekBar.height / 2f, 0))
    }

    @Test
    fun theAutoModeButtonTogglesTheLampsAutoMode() {
        laterStart()
        val button = view<ImageButton>(R.id.toolbarHome_modeButton)

        button.performClick()
        // The click alone must send the toggle data to the mode characteristic.
        received(helper.hclModeServiceUUID, helper.toggleAutoMode().data)

        // the lamp answers that it runs in auto mode
        status { this[11] = 6 }
        // The button's drawable state reflects the mode the lamp reports, not the click.
        assertTrue(button.drawableState.contains(R.attr.state_auto))
        assertEquals("Auto", view<TextView>(R.id.temperatureSlider_value).text.toString())
    }

    @Test
    fun switchingTheModeOnAndOffAgainAtOnceLeavesTheLampsMode() {
        laterStart()
        val button = view<ImageButton>(R.id.toolbarHome_modeButton)

        button.performClick()
        // Two clicks with no time between them.
        button.performClick()
        host.run(2000)

        // the lamp is toggled an even number of times: it keeps the mode the app shows again
        assertEquals(0, lamp.history.count { it.first == helper.hclModeServiceUUID } % 2)
    }

    @Test
    fun leavingHomeEndsItsWidgetsSubscriptions() {
        laterStart()
        val model = home.luminaireModel

        // After finishing, the host runs so the activity is destroyed before checking.
        home.finish()
        host.run(500)

        // No observer left on the model means Home's widgets disposed their subscriptions.
        assertFalse(model.directLight.minValueSubject.hasObservers())
    }

    @Test
    fun theLampsStatusMovesTheControlsAndNamesTheActiveSceneWithoutEcho() {
        laterStart()
        // The default status matches no scene, so the title is empty.
        assertEquals("", title)

        // the lamp itself changes to the light of SUNDOWNER (direct 50 %, indirect 30 %, 2700 K), direct off
        status { helper.setSceneValues(50, 30, 2700).data.copyInto(this, endIndex = 10); this[9] = 0 }

        assertEquals("SUNDOWNER", title)
        assertEquals(false, view<LightConeSlider>(R.id.lampWidget_directLightConeSlider).isTurnedOn)
        // 2700 K puts the slider at progress 0.
        assertEquals(0, view<SeekBar>(R.id.temperatureSlider_seekBar).progress)
        // After another second, none of the listed characteristics has received anything: the
        // controls followed the lamp without writing back.
        host.run(1000)
        listOf(helper.directLightOnOffServiceUUID, helper.directLightDimServiceUUID, helper.indirectLightDimServiceUUID,
                helper.lightTemperatureServiceUUID).forEach { assertEquals(0, lamp.value(it)!!.size) }
    }

    @Test
    fun applyingASceneSendsItsValuesAndNamesItOnHome() {
        laterStart()
        scenes()

        // The fourth row holds SUNDOWNER, whose values the lamp must then receive.
        rows()[3].findViewById<View>(R.id.listItem_scene_clickZone).performClick()

        host.runUntil(HomeActivity::class.java)
        received(helper.sceneServiceUUID, helper.setSceneValues(50, 30, 2700).data)
        assertEquals("SUNDOWNER", title)
    }

    @Test
    fun theCurrentLightIsSavedAsANewSceneInAnEmptySlotOnceItHasAName() {
        laterStart()
        scenes()
        val before = stored()

        // The fifth row is an empty slot; clicking it selects it before edit mode.
        rows()[4].performClick()
        host.run(500)
        editOrSave()
        // a scene without a name: the hint, and nothing is stored
        val hint = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(hint.isShowing)
        assertEquals(host.app.getString(R.string.scenes_alert_hint), hint.findViewById<TextView>(android.R.id.message)!!.text.toString())
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(before, stored())

        rows()[4].sceneName().setText("reading")
        editOrSave()

        // Exactly six scenes: the first four and the sixth unchanged, the fifth now holding the
        // current light (75/50/4000) under the name upper-cased.
        assertEquals(before.take(4) + "READING/SCENE/75/50/4000" + before[5], stored())
    }

    @Test
    fun aRenamedSceneIsStoredUnderItsNewName() {
        laterStart()
        scenes()

        editOrSave()
        rows()[0].sceneName().setText("breakfast")
        editOrSave()

        // The new name is stored upper-cased with the scene's values unchanged.
        assertEquals("BREAKFAST/SCENE/50/100/5000", stored()[0])
        assertEquals("BREAKFAST", rows()[0].sceneName().text.toString())
    }

    @Test
    fun deletingTheActiveSceneEmptiesItsSlotAndKeepsTheLight() {
        laterStart()
        scenes()
        // Applies SUNDOWNER first, so the row deleted below is the active scene.
        rows()[3].findViewById<View>(R.id.listItem_scene_clickZone).performClick()
        host.runUntil(HomeActivity::class.java)
        scenes()

        // swiped open, then its delete button
        val row = rows()[3]
        // Starts at 80 % of the row's width and moves left by 60 % of it, which opens the row's
        // delete button.
        touch(row, dx = -row.width * 0.6f, x = row.width * 0.8f)
        row.findViewById<View>(R.id.listItem_scene_swipeDeleteButton).performClick()
        host.run(500)
        host.top!!.onBackPressed()
        host.runUntil(HomeActivity::class.java)
        host.run(1000)

        // The deleted scene's slot stays in place as an empty slot.
        assertEquals(SceneType.NEWSCENE, SceneRealm().scenes()[3].type)
        assertEquals("", title)
        // Home still shows the light the lamp has: SUNDOWNER's
        assertEquals(50, home.luminaireModel.directLight.value)
        // Progress 0 is the 2700 K of SUNDOWNER.
        assertEquals(0, view<SeekBar>(R.id.temperatureSlider_seekBar).progress)
    }

    @Test
    fun aSceneDraggedByItsHandleKeepsItsNewPlace() {
        laterStart()
        scenes()
        val before = stored()

        editOrSave()
        val row = rows()[0]
        val handle = row.findViewById<View>(R.id.listItem_scene_dragHandle)
        val list = view<RecyclerView>(R.id.sceneOverviewActivity_recyclerView)
        // Touches the first row's handle in list coordinates and drags one and a half row heights
        // down, past the second row.
        touch(list, dy = row.height * 1.5f, x = handle.left + handle.width / 2f, y = row.top + row.height / 2f)
        editOrSave()

        // The first two scenes swapped places; the rest keep their order.
        assertEquals(listOf(before[1], before[0]) + before.drop(2), stored())
    }
}
