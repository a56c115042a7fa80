/*
 * Exercises the Smart Connect group screens reached from SettingsActivity: PIN entry, group
 * creation, learning-mode group management with its keep-alive and its save and reconnect, group
 * editing, single-lamp renaming, sharing, leaving and wall switches. Each test builds its path
 * through the chain settings, smartConnect, editGroup and then manageGroup or switches, where
 * every step calls the one before it. So every test starts from a fresh app launch and taps its
 * way through. Taps go through find and tap, which search the shown view tree by text. Results are
 * checked as hex strings of what the StandInLamp holds per characteristic, or as the texts on
 * screen.
 */
package de.cydenor.bicult.views.settings

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult

import de.cydenor.bicult.AppHost
import de.cydenor.bicult.R
import de.cydenor.bicult.applicationPreferences
import de.cydenor.bicult.helper.BluetoothServiceHelper
import de.cydenor.bicult.stubs.lamp.StandInLamp
import de.cydenor.bicult.stubs.lamp.WorkingLampValues
import de.cydenor.bicult.views.HomeActivity
import de.cydenor.bicult.views.QRCodeScannerActivity
import de.cydenor.bicult.views.SplashActivity
import de.cydenor.bicult.views.settings.groupTutorial.SettingsCreateGroupTutorialActivity

import java.util.UUID
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Group and wall-switch jobs from the settings list, as a user reaches them, against the lamp's
 * stand-in holding a group "Office" with PIN 424242 (32 79 06 00 little-endian): what the lamp
 * received and what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GroupsTest {

    private val host = AppHost()
    private val helper = BluetoothServiceHelper
    private lateinit var lamp: StandInLamp

    @Before
    fun permissionsGranted() = shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)

    /** The user leaves the app; BaseActivity's static state stays clean for the next test. */
    @After
    fun leave() = repeat(10) { host.top?.finish(); host.run(0) }

    /**
     * Launches the app as a later start with LAMP known, reaches HomeActivity and opens
     * SettingsActivity through the toolbar button; the 3 s and 4 s runs give the screens time to
     * read the lamp before the list is used.
     */
    private fun settings(grouped: Boolean): SettingsActivity {
        applicationPreferences.isAppFirstStart = false
        applicationPreferences.lastKnownLamp = LAMP
        lamp = StandInLamp(LAMP)
        // For a grouped lamp, the group's characteristic values built for PIN 424242 are written
        // into the lamp before it is installed, so the app finds them at its first connection.
        if (grouped) WorkingLampValues.bicultGroup(helper, 424242).forEach { (uuid, value) -> lamp.setValue(uuid, value) }
        lamp.install(host.app)
        host.launch(SplashActivity::class.java)
        host.runUntil(HomeActivity::class.java)
        host.run(3000)
        host.top!!.findViewById<View>(R.id.toolbarHome_settingsButton).performClick()
        val settings = host.runUntil(SettingsActivity::class.java)
        host.run(4000)
        return settings
    }

    /**
     * Types pin into the latest dialog's edit field and confirms it; the cast expects the androidx
     * AlertDialog, and the 300 ms run lets the app answer the confirmation.
     */
    private fun enterPin(pin: String) {
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.findViewById<EditText>(R.id.alertDialog_editText)!!.setText(pin)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.run(300)
    }

    /**
     * Opens the Smart Connect admin row and enters pin. By default the lamp is grouped and the PIN
     * is the group's 424242; the creation test reaches an ungrouped lamp with 201812 instead.
     */
    private fun smartConnect(grouped: Boolean = true, pin: String = "424242"): SettingsSmartConnectActivity {
        val settings = settings(grouped)
        tap(settings, settings.getString(R.string.smart_connect_admin))
        host.run(300)
        enterPin(pin)
        return host.runUntil(SettingsSmartConnectActivity::class.java).also { host.run(1000) }
    }

    private fun editGroup(): SettingsEditGroupActivity {
        val smartConnect = smartConnect()
        tap(smartConnect, smartConnect.getString(R.string.smart_connect_edit_group))
        return host.runUntil(SettingsEditGroupActivity::class.java).also { host.run(1000) }
    }

    private fun manageGroup(): SettingsManageGroupActivity {
        val edit = editGroup()
        tap(edit, edit.getString(R.string.edit_group_manage_group))
        // learning mode's first keep-alive comes after 2.5 s
        return host.runUntil(SettingsManageGroupActivity::class.java).also { host.run(3500) }
    }

    /**
     * Depth-first search of the view tree for the first shown TextView whose trimmed text equals
     * text exactly; buttons match too, being TextViews, and views not shown are skipped; returns
     * null when nothing matches.
     */
    private fun find(view: View, text: String): View? {
        if (view is TextView && view.isShown && view.text.toString().trim() == text) return view
        if (view is ViewGroup) (0 until view.childCount).forEach { find(view.getChildAt(it), text)?.let { found -> return found } }
        return null
    }

    /** Taps a button showing [text], else the list row that shows it. */
    private fun tap(activity: Activity, text: String) {
        // A found Button is clicked itself; any other match is walked up through its parents to
        // the view whose parent is the RecyclerView, so the whole list row receives the click.
        var view = find(activity.window.decorView, text) ?: error("no \"$text\" on ${activity.javaClass.simpleName}")
        if (view !is Button) while (view.parent !is RecyclerView) view = view.parent as View
        view.performClick()
    }

    /** The view [id] in the row of [list] that shows [text]. */
    private fun inRow(list: RecyclerView, text: String, id: Int): View =
            (0 until list.childCount).map { list.getChildAt(it) }.first { find(it, text) != null }.findViewById(id)

    /**
     * Clicks the positive button of the latest dialog, trying it first as an androidx AlertDialog
     * and then as a platform one, runs 500 ms and returns the dialog for later checks.
     */
    private fun confirm(): Dialog {
        val dialog = ShadowDialog.getLatestDialog()
        ((dialog as? androidx.appcompat.app.AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)
                ?: (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick()
        host.run(500)
        return dialog
    }

    private fun texts(activity: Activity = host.top!!) = AppHost.visibleTexts(activity)

    /**
     * Formats each byte as two lowercase hex digits separated by spaces, as in 32 79 06 00; an
     * empty array gives an empty string and null gives null.
     */
    private fun hex(bytes: ByteArray?) = bytes?.joinToString(" ") { "%02x".format(it) }

    /**
     * Hex of the string's UTF-8 bytes, so hex of "Desk" is 44 65 73 6b.
     */
    private fun hex(text: String) = hex(text.toByteArray())

    /** What the lamp holds for a characteristic of its Smart Connect service. */
    private fun onLamp(uuid: UUID) = hex(lamp.value(uuid, helper.smartConnectServiceUUID))

    /**
     * True only when the lamp has a GATT and Robolectric's shadow reports it connected; a null
     * gatt counts as disconnected.
     */
    private fun connected() = lamp.gatt?.let { shadowOf(it).isConnected } == true

    @Test
    fun aWrongGroupPinIsRefusedAndTheLampsPinOpensTheGroupSettings() {
        val settings = settings(grouped = true)
        tap(settings, settings.getString(R.string.smart_connect_admin))
        host.run(300)
        // A PIN other than the group's keeps the user on SettingsActivity and shows the error
        // message in the dialog.
        enterPin("201812")
        assertTrue(host.top is SettingsActivity)
        assertEquals(settings.getString(R.string.enter_group_pin_error_message),
                ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alertDialog_message).text.toString())
        // confirmed with an empty field: refused the same way
        val refused = ShadowDialog.getLatestDialog()
        enterPin("")
        // Confirming an empty field replaces the refusal dialog with a new one that is showing, so
        // the user is asked again.
        assertTrue(ShadowDialog.getLatestDialog() !== refused && ShadowDialog.getLatestDialog().isShowing)

        enterPin("424242")
        val smartConnect = host.runUntil(SettingsSmartConnectActivity::class.java)
        host.run(1000)
        assertTrue(texts(smartConnect).contains(smartConnect.getString(R.string.smart_connect_is_part_of_group, "Office")))
    }

    @Test
    fun creatingAGroupRefusesDifferingPinsThenSendsNameAndPinAndShowsTheTutorial() {
        val smartConnect = smartConnect(grouped = false, pin = "201812")
        tap(smartConnect, smartConnect.getString(R.string.smart_connect_create_new_group))
        val create = host.runUntil(SettingsCreateGroupActivity::class.java)
        create.findViewById<EditText>(R.id.activitySettingsCreateGroup_groupName).setText("Kitchen")
        create.findViewById<EditText>(R.id.activitySettingsCreateGroup_pin).setText("135790")
        create.findViewById<EditText>(R.id.activitySettingsCreateGroup_pin_repeat).setText("135791")
        tap(create, create.getString(R.string.general_continue))
        host.run(500)
        assertEquals(create.getString(R.string.create_group_pins_dont_match),
                ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm()
        // Differing PINs write nothing: the lamp's PIN and group name values are still empty and
        // give an empty hex string.
        assertEquals("", onLamp(helper.pinServiceUUID))
        assertEquals("", onLamp(helper.groupNameServiceUUID))

        create.findViewById<EditText>(R.id.activitySettingsCreateGroup_pin_repeat).setText("135790")
        tap(create, create.getString(R.string.general_continue))
        val tutorial = host.runUntil(SettingsCreateGroupTutorialActivity::class.java)
        host.run(500)
        // old PIN 201812, new PIN 135790
        assertEquals("54 14 03 00 6e 12 02 00", onLamp(helper.pinServiceUUID))
        assertEquals(hex("Kitchen"), onLamp(helper.groupNameServiceUUID))

        tutorial.findViewById<View>(R.id.createGroupTutorialActivity_skipButton).performClick()
        host.runUntil(SettingsManageGroupActivity::class.java)
        host.run(3500)
        // learning mode starts with the new PIN
        assertEquals("6e 12 02 00 00 00 00 00", onLamp(helper.learningModeServiceUUID))
    }

    @Test
    fun managingAGroupBlinksAddsAndRemovesLampsWhileLearningModeIsKeptAlive() {
        val manage = manageGroup()
        // Learning mode was started with the group's PIN followed by four zero bytes.
        assertEquals("32 79 06 00 00 00 00 00", onLamp(helper.learningModeServiceUUID))
        val inGroup = manage.findViewById<RecyclerView>(R.id.groupOverviewWidget_recyclerView)
        val withoutGroup = manage.findViewById<RecyclerView>(R.id.addToGroupViaListFragment_recyclerView)
        // The texts hold the group's three lamps with the connected one marked, the lamp without a
        // group, and the counts (3) and (1).
        assertTrue(texts(manage).containsAll(listOf("BC0000SJT63B (connected)", "BC0000KQ2M4X", "BC0000PL8N7D", "(3)", "BC0000WX5T9R", "(1)")))

        val bulb = inRow(inGroup, "BC0000KQ2M4X", R.id.listItem_groupOverview_lampButton)
        bulb.performClick()
        assertNotNull(bulb.animation)   // it blinks on the screen too
        host.run(300)
        // Tapping the bulb writes the group PIN, a 00 byte and the lamp's serial as text bytes to
        // the manage-group characteristic; the add below puts 02 in that position and the removal
        // 03.
        assertEquals("32 79 06 00 00 " + hex("BC0000KQ2M4X"), onLamp(helper.manageGroupServiceUUID))

        // the lamp takes the one in range into its group and gives another one up, as it lists them after each command
        inRow(withoutGroup, "BC0000WX5T9R", R.id.listItem_addToGroup_addButton).performClick()
        // The lamp's lists are replaced by hand: the in-group value is the serials joined with no
        // separator, and an empty value leaves no lamp without a group.
        lamp.setValue(helper.lampsInGroupServiceUUID, "BC0000KQ2M4XBC0000PL8N7DBC0000WX5T9R".toByteArray())
        lamp.setValue(helper.lampsWithoutGroupServiceUUID, ByteArray(0))
        host.run(1000)
        assertEquals("32 79 06 00 02 " + hex("BC0000WX5T9R"), onLamp(helper.manageGroupServiceUUID))
        inRow(inGroup, "BC0000PL8N7D", R.id.listItem_groupOverview_deleteButton).performClick()
        lamp.setValue(helper.lampsInGroupServiceUUID, "BC0000KQ2M4XBC0000WX5T9R".toByteArray())
        lamp.setValue(helper.lampsWithoutGroupServiceUUID, "BC0000PL8N7D".toByteArray())
        host.run(1000)
        assertEquals("32 79 06 00 03 " + hex("BC0000PL8N7D"), onLamp(helper.manageGroupServiceUUID))
        // The in-group serials are the texts between (3) and the add-lamps label, so after the
        // swap the removed lamp is gone from there but still shows in the other list.
        assertEquals(listOf("BC0000SJT63B (connected)", "BC0000KQ2M4X", "BC0000WX5T9R"), AppHost.visibleTexts(manage).let { all ->
            all.subList(all.indexOf("(3)") + 1, all.indexOf(manage.getString(R.string.add_lamps))) })
        assertTrue(texts(manage).contains("BC0000PL8N7D"))

        // the keep-alive comes again every 10 s
        lamp.setValue(helper.learningModeServiceUUID, ByteArray(0))
        host.run(10_500)
        assertEquals("32 79 06 00 00 00 00 00", onLamp(helper.learningModeServiceUUID))
    }

    @Test
    fun savingTheGroupStopsLearningModeBeforeTheLampRestartsAndClosesAfterTheReconnect() {
        val manage = manageGroup()
        manage.findViewById<View>(R.id.settingsManageGroupsActivity_finishedButton).performClick()
        host.run(300)
        confirm()
        // Confirming the save writes the PIN with 02 after it to learning mode; the lamp is then
        // disconnected while the saving text shows.
        assertEquals("32 79 06 00 02 00 00 00", onLamp(helper.learningModeServiceUUID))
        assertFalse(connected())
        assertTrue(texts(manage).contains(manage.getString(R.string.manage_group_saving)))

        // reconnects after 40 s and closes when the network parameters are read again
        host.runUntil(SettingsEditGroupActivity::class.java, 45_000)
        assertTrue(connected())
    }

    @Test
    fun aLampThatDoesNotComeBackAfterSavingShowsTheErrorOverlayAfter100Seconds() {
        val manage = manageGroup()
        manage.findViewById<View>(R.id.settingsManageGroupsActivity_finishedButton).performClick()
        host.run(300)
        confirm()
        // Robolectric's connection interceptor is replaced by one that does nothing, so the app's
        // reconnection attempts no longer bring the lamp back.
        shadowOf(lamp.device).setGattConnectionInterceptor { }
        // its 100 s run out at once
        val timeout = (manage.executor as ScheduledThreadPoolExecutor).queue.filterIsInstance<ScheduledFuture<*>>().single()
        assertTrue(timeout.getDelay(TimeUnit.SECONDS) in 95..100)
        (timeout as Runnable).run()
        host.run(300)
        // After the timeout the save overlay is hidden and the error overlay visible, and its
        // button leads to the scanner.
        assertEquals(View.GONE, manage.findViewById<View>(R.id.settingsManageGroupSaveOverlay).visibility)
        assertEquals(View.VISIBLE, manage.findViewById<View>(R.id.settingsManageGroupErrorOverlay).visibility)

        manage.findViewById<View>(R.id.settingsManageGroupErrorBackToQRButton).performClick()
        host.runUntil(QRCodeScannerActivity::class.java)
    }

    @Test
    fun editingTheGroupRenamesItChangesThePinSavesTheCurveAndDisbandsIt() {
        val edit = editGroup()
        // Tapping the group name's row opens a rename dialog; the new name is written as its UTF-8
        // bytes and shown in the list.
        tap(edit, "Office")
        host.run(300)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.alertDialog_editText).setText("Office 2")
        confirm()
        assertEquals(hex("Office 2"), onLamp(helper.groupNameServiceUUID))
        assertTrue(texts(edit).contains("Office 2"))

        tap(edit, edit.getString(R.string.create_group_edit_pin))
        val pin = host.runUntil(SettingsCreateGroupActivity::class.java)
        pin.findViewById<EditText>(R.id.activitySettingsCreateGroup_pin).setText("654321")
        pin.findViewById<EditText>(R.id.activitySettingsCreateGroup_pin_repeat).setText("654321")
        tap(pin, pin.getString(R.string.general_finished))
        host.runUntil(SettingsEditGroupActivity::class.java)
        host.run(500)
        // old PIN 424242, new PIN 654321
        assertEquals("32 79 06 00 f1 fb 09 00", onLamp(helper.pinServiceUUID))

        tap(edit, edit.getString(R.string.edit_HCL_curve))
        val curve = host.runUntil(SettingsTemperatureCurveActivity::class.java)
        host.run(1000)
        curve.findViewById<View>(R.id.settings_saveCurveButton_sc).performClick()
        host.run(1000)
        // Saving the curve writes 192 bytes, 96 values of two bytes each, to the direct HCL curve
        // characteristic.
        assertEquals(96 * 2, lamp.value(helper.hclCurveWriteDirectServiceUUID)?.size)
        curve.onBackPressed()
        host.runUntil(SettingsEditGroupActivity::class.java)

        tap(edit, edit.getString(R.string.edit_group_delete_group))
        host.run(300)
        confirm()
        host.runUntil(QRCodeScannerActivity::class.java)
        // the whole group, with the new PIN
        assertEquals("f1 fb 09 00 01 00 00 00", onLamp(helper.disbandGroupServiceUUID))
    }

    @Test
    fun editingOneLampOfTheGroupRenamesIt() {
        val smartConnect = smartConnect()
        tap(smartConnect, smartConnect.getString(R.string.smart_connect_edit_lamp))
        val lampSettings = host.runUntil(SettingsEditLampActivity::class.java)
        host.run(1000)
        // The lamp's row is found by its name LAMP; the rename goes to the alias characteristic
        // and shows on the screen.
        tap(lampSettings, LAMP)
        host.run(300)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.alertDialog_editText).setText("Desk")
        confirm()
        assertEquals(hex("Desk"), hex(lamp.value(helper.aliasServiceUUID)))
        assertTrue(texts(lampSettings).contains("Desk"))
    }

    @Test
    fun sharingSettingsSendsTheShareCommand() {
        val smartConnect = smartConnect()
        tap(smartConnect, smartConnect.getString(R.string.group_settings_share_settings_button))
        host.run(500)
        // Sharing writes the PIN and four zero bytes to the share characteristic and confirms with
        // the settings-saved toast.
        assertEquals("32 79 06 00 00 00 00 00", onLamp(helper.shareSettingsServiceUUID))
        assertEquals(smartConnect.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingTheGroupTakesOnlyThisLampOutAndOpensTheScanner() {
        val smartConnect = smartConnect()
        tap(smartConnect, smartConnect.getString(R.string.smart_connect_remove_from_group))
        host.run(300)
        confirm()
        host.runUntil(QRCodeScannerActivity::class.java)
        assertEquals("32 79 06 00 00 00 00 00", onLamp(helper.disbandGroupServiceUUID))
    }

    /** The group's wall switches, from its settings. */
    private fun switches(): SettingsManageSwitchActivity {
        val edit = editGroup()
        tap(edit, edit.getString(R.string.settings_manage_switch_title))
        return host.runUntil(SettingsManageSwitchActivity::class.java).also { host.run(500) }
    }

    /** Adds a switch by its QR code [text], with the scanner the add row opens. */
    private fun scanSwitch(switches: SettingsManageSwitchActivity, text: String) {
        val list = switches.findViewById<RecyclerView>(R.id.manage_switch_recycler_view)
        // Taps the image in the row showing the add label and hands the scanner screen a QR result
        // directly, so no camera frame is decoded; then the switch list is awaited and given 1 s
        // to refresh.
        inRow(list, switches.getString(R.string.settings_manage_switch_add), R.id.listitem_settings_manage_switch_image).performClick()
        host.runUntil(SettingsQRCodeScannerActivity::class.java)
                .barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
        host.runUntil(SettingsManageSwitchActivity::class.java)
        host.run(1000)
    }

    @Test
    fun wallSwitchesAreListedAddedByTheirQrCodeAndDeleted() {
        val switches = switches()
        // One switch, 04213A5C017F, is listed at the start, together with the add row.
        assertTrue(texts(switches).containsAll(listOf("04213A5C017F", switches.getString(R.string.settings_manage_switch_add))))

        val list = switches.findViewById<RecyclerView>(R.id.manage_switch_recycler_view)
        // the lamp will list the new switch when asked after the add
        lamp.setValue(helper.temporarySwitchListUUID, byteArrayOf(0x04, 0x21, 0x3A, 0x5C, 0x01, 0x7F, 0x04, 0x21, 0xAA.toByte(), 0xBB.toByte(), 0xCC.toByte(), 0x01))
        scanSwitch(switches, "30S0421AABBCC01+Z0123456789ABCDEF0123456789ABCDEF+30PS3221-A215+2PDB03+S01123456")
        // The add command is the PIN, then 02, then the six switch bytes from the twelve hex
        // digits after 30S in the QR text, then the 16 bytes of the 32 hex digits after +Z.
        assertEquals("32 79 06 00 02 04 21 aa bb cc 01 01 23 45 67 89 ab cd ef 01 23 45 67 89 ab cd ef", onLamp(helper.addDeleteSwitchUUID))
        assertTrue(texts(switches).containsAll(listOf("04213A5C017F", "0421AABBCC01")))

        // Tapping the switch's image asks for deletion; the lamp's list is changed before
        // confirming, so the refreshed screen loses the deleted switch.
        inRow(list, "04213A5C017F", R.id.listitem_settings_manage_switch_image).performClick()
        host.run(300)
        // the lamp will list only the new one after the deletion
        lamp.setValue(helper.temporarySwitchListUUID, byteArrayOf(0x04, 0x21, 0xAA.toByte(), 0xBB.toByte(), 0xCC.toByte(), 0x01))
        confirm()
        host.run(500)
        // Deletion sends the PIN, then 03 and the six switch bytes only.
        assertEquals("32 79 06 00 03 04 21 3a 5c 01 7f", onLamp(helper.addDeleteSwitchUUID))
        assertFalse(texts(switches).contains("04213A5C017F"))
    }

    @Test
    fun aWallSwitchThatIsPairedAlreadyIsNotAddedAgain() {
        val switches = switches()
        // The add value before the scan is kept to show that scanning a switch already listed
        // writes nothing new.
        val before = onLamp(helper.addDeleteSwitchUUID)

        scanSwitch(switches, "30S04213A5C017F+Z0123456789ABCDEF0123456789ABCDEF+30PS3221-A215+2PDB03+S01123456")

        assertEquals(before, onLamp(helper.addDeleteSwitchUUID))
        assertEquals(1, texts(switches).count { it == "04213A5C017F" })
    }

    @Test
    fun aLeftSmartConnectScreenNoLongerFollowsTheGroupName() {
        val smartConnect = smartConnect()
        val list = smartConnect.findViewById<RecyclerView>(R.id.settings_recyclerView)
        val adapter = list.adapter
        smartConnect.onBackPressed()
        host.runUntil(SettingsActivity::class.java)
        host.run(500)

        // Pushing a new name into the left screen's model must not rebuild its list: the adapter
        // stays the same object.
        smartConnect.luminaireModel.groupNameSubject.onNext("Kitchen")
        host.run(500)

        assertTrue(list.adapter === adapter)
    }

    companion object {
        private const val LAMP = "BICULT-SJT63B"
    }
}
