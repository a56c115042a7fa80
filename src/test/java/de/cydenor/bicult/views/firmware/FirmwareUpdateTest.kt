/*
 * Drives the main board firmware update end to end on Robolectric. Each test starts the app from
 * SplashActivity against a StandInLamp that reports older firmware and lets AppHost run until
 * FirmwareUpdateActivity is on top. It then checks the pager page, the dialogs and what the lamp
 * recorded. oldLampStart must run first in every test: it sets the preferences, installs the lamp
 * into the application and assigns lamp, which packagesReceived reads. The lamp's history is the
 * shared record of every write, while lamp.value gives what a characteristic holds last.
 */
package de.cydenor.bicult.views.firmware

import android.Manifest
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager

import de.cydenor.bicult.AppHost
import de.cydenor.bicult.R
import de.cydenor.bicult.applicationPreferences
import de.cydenor.bicult.helper.BluetoothServiceHelper
import de.cydenor.bicult.stubs.lamp.StandInLamp
import de.cydenor.bicult.stubs.lamp.WorkingLampValues
import de.cydenor.bicult.views.HomeActivity
import de.cydenor.bicult.views.QRCodeScannerActivity
import de.cydenor.bicult.views.SplashActivity

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The firmware update from a later start with a known lamp whose main board firmware (2.30) is older
 * than the file the app ships (assets/bicult/bc_hp_2.31.bin, 12 packages), through AppHost.
 */
@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest {

    private val host by lazy { AppHost() }
    private lateinit var lamp: StandInLamp

    /**
     * Grants the Bluetooth, coarse location and camera permissions before any activity starts, so
     * no permission request interrupts the flow.
     */
    @Before
    fun permissionsGrantedEarlier() = shadowOf(host.app).grantPermissions(*PERMISSIONS)

    /**
     * Finishes whatever activity is on top up to ten times, letting the host run zero milliseconds
     * after each so the finish is processed; once host.top is null the remaining rounds do
     * nothing.
     */
    @After
    fun leave() = repeat(10) { host.top?.finish(); host.run(0) }

    private fun oldLampStart(): FirmwareUpdateActivity {
        // The preferences are set before the lamp is installed and before SplashActivity launches,
        // so the launch sees a later start with LAMP as the known lamp.
        applicationPreferences.isAppFirstStart = false
        applicationPreferences.lastKnownLamp = LAMP
        lamp = StandInLamp(LAMP).install(host.app)
        // Byte 17 of the working factory settings is changed to 30 to make the lamp report the
        // older main board firmware this class is about; the lamp must hold it before
        // SplashActivity reads it.
        lamp.setValue(BluetoothServiceHelper.factorySettingsServiceUUID, WorkingLampValues.bicultFactorySettings().also { it[17] = 30 })
        host.launch(SplashActivity::class.java)
        return host.runUntil(FirmwareUpdateActivity::class.java)
    }

    private val FirmwareUpdateActivity.page get() = findViewById<ViewPager>(R.id.firmwareUpdateActivity_viewPager).currentItem

    private fun FirmwareUpdateActivity.pressButton() = findViewById<Button>(R.id.firmwareUpdateActivity_button).performClick()

    /**
     * Keeps the lamp's history entries for the package characteristic in the order they were
     * written; each entry's second is the bytes of one package.
     */
    private fun packagesReceived() = lamp.history.filter { it.first == BluetoothServiceHelper.sendMainboardUpdatePackageServiceUUID }

    @Test
    fun aLampReportingOldFirmwareLandsOnTheUpdateScreen() {
        val update = oldLampStart()

        assertTrue(host.run(2_000) { AppHost.visibleTexts(update).contains(host.app.getString(R.string.general_continue)) })
        // Reaching the screen alone starts nothing: the first page shows and no package is written
        // until the button is pressed.
        assertTrue(host.top === update && update.page == 0 && packagesReceived().isEmpty())
    }

    @Test
    fun theMainBoardUpdateSendsEveryPackageAndEndsOnTheSuccessPage() {
        val update = oldLampStart()
        update.pressButton()

        // transfer, installation, the lamp's restart and the reconnection
        assertTrue(host.run(60_000) { update.page == 2 })
        assertNull("an error during the update", ShadowDialog.getLatestDialog())
        val bar = update.findViewById<ProgressBar>(R.id.firmwareUpdatePageTwo_progressBar)
        // The progress bar must have counted at least the 12 packages and stand within one step of
        // its maximum; on failure the message shows both numbers.
        assertTrue("${bar.progress} of ${bar.max}", bar.progress >= 12 && bar.progress >= bar.max - 1)
        val file = host.app.assets.open("bicult/bc_hp_2.31.bin").use { it.readBytes() }
        // The shipped file cut into 128-byte chunks, the last possibly shorter, must equal the
        // packages received one for one and in order; 12 packages put the file between 1409 and
        // 1536 bytes.
        assertEquals(file.toList().chunked(128), packagesReceived().map { it.second.toList() })
        // the package count, then the burst size: firmware 2.30 supports burst mode
        assertArrayEquals(byteArrayOf(12, 0, 10), lamp.value(BluetoothServiceHelper.startMainboardUpdateServiceUUID))

        assertTrue(AppHost.visibleTexts(update).contains(host.app.getString(R.string.general_ok)))
        update.pressButton()
        host.runUntil(HomeActivity::class.java)
    }

    @Test
    fun anErrorCodeOfTheLampShowsTheErrorDialogAndLeadsToTheScanner() {
        val update = oldLampStart()
        update.pressButton()
        // the lamp refuses the update once the first package is there
        repeat(1_000) { if (packagesReceived().isEmpty()) shadowOf(Looper.getMainLooper()).runOneTask() }
        lamp.setValue(BluetoothServiceHelper.updateStateServiceUUID, byteArrayOf(42, 0))

        assertTrue(host.run(2_000) { ShadowDialog.getLatestDialog()?.isShowing == true })
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog message ends with the lamp's error code 42 after a space, and fewer than 12
        // packages arrived, so the transfer stopped early.
        assertTrue(alert.findViewById<TextView>(android.R.id.message)!!.text.endsWith(" 42"))
        assertTrue(packagesReceived().size < 12)
        // Confirming the error dialog leads the user to the QR code scanner.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.runUntil(QRCodeScannerActivity::class.java)
    }

    companion object {
        private const val LAMP = "BICULT-SJT63B"
        private val PERMISSIONS = arrayOf(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
    }
}
