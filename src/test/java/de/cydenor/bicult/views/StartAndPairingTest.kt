/*
 * Runs the start and pairing flows through AppHost from SplashActivity, QRCodeScannerActivity or
 * CodePairingActivity, with a StandInLamp in range, and checks where the app lands and what the
 * lamp holds. Every activity the host reports is appended to screens, so tests can compare the
 * whole sequence of screens. aFreshInstall grants permissions and resets the preferences to a
 * first start before each test, and leave finishes what is still open. statusSubscribed reads the
 * lamp's GATT descriptor to tell whether the app enabled status notifications, which most flows
 * require at their end.
 */
package de.cydenor.bicult.views

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.karumi.dexter.DexterActivity

import de.cydenor.bicult.AppHost
import de.cydenor.bicult.R
import de.cydenor.bicult.applicationPreferences
import de.cydenor.bicult.helper.BluetoothServiceHelper
import de.cydenor.bicult.stubs.lamp.StandInLamp
import de.cydenor.bicult.stubs.lamp.WorkingLampValues
import de.cydenor.bicult.views.tutorial.TutorialActivity
import de.cydenor.bicult.widgets.CodeInputView
import de.cydenor.bicult.widgets.LightConeSlider

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start and pairing jobs run from the launcher or their screen, through AppHost, with the lamp's
 * stand-in in range: where the app lands and what the lamp received.
 */
@RunWith(RobolectricTestRunner::class)
class StartAndPairingTest {

    /**
     * Simple class names of the activities the host reports, in order.
     */
    private val screens = mutableListOf<String>()
    /**
     * Lazy, so the host is created on first use, in aFreshInstall.
     */
    private val host by lazy { AppHost { screens += it.javaClass.simpleName } }
    private lateinit var lamp: StandInLamp

    @Before
    fun aFreshInstall() {
        // The same permissions a later start needs; one test denies them again.
        shadowOf(host.app).grantPermissions(*PERMISSIONS)
        // applicationPreferences caches the Prefs of the first test's application
        applicationPreferences.isAppFirstStart = true
        // No known lamp, so a start without a first-start flag has nothing to reconnect to.
        applicationPreferences.lastKnownLamp = ""
    }

    /** The user leaves the app; BaseActivity's and Dexter's static state stays clean for the next test. */
    @After
    fun leave() = repeat(10) { host.top?.finish(); host.run(0) }

    /**
     * The StandInLamp is kept for its gatt, device and characteristic values.
     */
    private fun lampInRange(name: String = LAMP) {
        lamp = StandInLamp(name).install(host.app)
    }

    /**
     * Returns once Home is in front, which happens only when the start reconnects to LAMP.
     */
    private fun laterStart(): HomeActivity {
        applicationPreferences.isAppFirstStart = false
        applicationPreferences.lastKnownLamp = LAMP
        lampInRange()
        host.launch(SplashActivity::class.java)
        return host.runUntil(HomeActivity::class.java)
    }

    /**
     * False when there is no gatt, service, characteristic or descriptor, since contentEquals on
     * null against the enable value is false.
     */
    private fun statusSubscribed() = lamp.gatt?.getService(BluetoothServiceHelper.baseServiceUUID)
            ?.getCharacteristic(BluetoothServiceHelper.lampInfoServiceUUID)
            ?.getDescriptor(BluetoothServiceHelper.gattDescriptorServiceUUID)?.value
            .contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)

    /**
     * Reads the private visualProgress field by reflection: what the slider draws, not what the
     * model holds.
     */
    private fun HomeActivity.shown(sliderId: Int) = findViewById<LightConeSlider>(sliderId).let { slider ->
        LightConeSlider::class.java.getDeclaredField("visualProgress").apply { isAccessible = true }.getInt(slider)
    }

    /**
     * Hands the scanner a decoded QR result directly, without the camera; raw bytes and points are
     * null.
     */
    private fun scan(scanner: QRCodeScannerActivity, text: String) =
            scanner.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))

    /**
     * The code input holds exactly one EditText; single() throws otherwise.
     */
    private fun type(pairing: CodePairingActivity, code: String) {
        val input = pairing.findViewById<CodeInputView>(R.id.activityCodePairing_codeInputView)
        (0 until input.childCount).map { input.getChildAt(it) }.filterIsInstance<EditText>().single().setText(code)
        pairing.findViewById<Button>(R.id.activityCodePairing_connectButton).performClick()
    }

    private fun confirmAlert(): String {
        // Waits up to 90 s of host time for a dialog to show.
        assertTrue("no alert", host.run(90_000) { ShadowDialog.getLatestDialog()?.isShowing == true })
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        val message = alert.findViewById<TextView>(android.R.id.message)!!.text.toString()
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.run(500)
        return message
    }

    private fun bluetooth(state: Int) {
        // The adapter's state is changed first, so the app reads the new state when the broadcast
        // below arrives.
        shadowOf((host.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setState(state)
        host.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
    }

    @Test
    fun aFirstStartShowsTheTutorialThenAsksForPermissionsAndOpensTheScanner() {
        // Denied so the scanner has to ask for them.
        shadowOf(host.app).denyPermissions(*PERMISSIONS)
        lampInRange()
        host.launch(SplashActivity::class.java)
        host.runUntil(TutorialActivity::class.java).findViewById<Button>(R.id.tutorialActivity_skipButton).performClick()

        // the user allows what the scanner asks for
        val dexter = host.runUntil(DexterActivity::class.java)
        // Waits until Dexter has actually issued a request.
        host.run(2_000) { shadowOf(dexter).lastRequestedPermission != null }
        val request = shadowOf(dexter).lastRequestedPermission
        // Grants exactly what was requested, then delivers the result as the system would.
        shadowOf(host.app).grantPermissions(*request.requestedPermissions)
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        val scanner = host.runUntil(QRCodeScannerActivity::class.java)
        // The hint disappears once the camera permission is granted.
        assertTrue(host.run(2_000) { scanner.findViewById<View>(R.id.cameraPermissionHint).visibility == View.GONE })
        // Still a first start, since no lamp has been paired yet.
        assertTrue(applicationPreferences.isAppFirstStart)
        assertEquals(1, screens.count { it == "TutorialActivity" })
    }

    @Test
    fun aScannedCodePairsAndOpensHome() {
        lampInRange()
        // The full lamp name is the QR code's text.
        scan(host.launch(QRCodeScannerActivity::class.java), LAMP)

        host.runUntil(HomeActivity::class.java)
        assertEquals(LAMP, applicationPreferences.lastKnownLamp)
        // Pairing stores the lamp, ends the first start and subscribes to status.
        assertTrue(!applicationPreferences.isAppFirstStart && statusSubscribed())
    }

    @Test
    fun aTypedCodePairsAndOpensHome() {
        lampInRange(CODED_LAMP)
        // The typed code is the part after '-', here "482913".
        type(host.launch(CodePairingActivity::class.java), CODED_LAMP.substringAfter('-'))

        host.runUntil(HomeActivity::class.java)
        assertTrue(statusSubscribed())
    }

    @Test
    fun aLaterStartConnectsToTheLastLampAndShowsItsValues() {
        val home = laterStart()

        assertTrue(host.run(2_000) { home.shown(R.id.lampWidget_directLightConeSlider) == 75 })
        assertEquals(50, home.shown(R.id.lampWidget_indirectLightConeSlider))
        // On failure, the message lists the texts Home shows.
        assertTrue(AppHost.visibleTexts(home).toString(), host.run(2_000) { AppHost.visibleTexts(home).contains("4000 K") })
        assertTrue(statusSubscribed())
        // Nothing opens between the splash and Home.
        assertEquals(listOf("SplashActivity", "HomeActivity"), screens)
    }

    @Test
    fun startingAgainWhileTheLampIsStillConnectedOpensHomeWithItsValuesReadAgain() {
        lampInRange()
        scan(host.launch(QRCodeScannerActivity::class.java), LAMP)
        host.runUntil(HomeActivity::class.java).onBackPressed()
        // The app is closed but the lamp still holds its connection.
        assertTrue(host.run(2_000) { host.top == null } && lamp.gatt != null)
        // dimmed on the lamp while the app was away: no notification reaches the app
        lamp.setValue(BluetoothServiceHelper.lampInfoServiceUUID, WorkingLampValues.bicultStatus().also { it[2] = 0x33; it[3] = 0x33 })

        host.launch(SplashActivity::class.java)
        val home = host.runUntil(HomeActivity::class.java)
        // The new start reads the status again and shows the changed value.
        assertTrue(host.run(2_000) { home.shown(R.id.lampWidget_directLightConeSlider) == 20 })
        assertTrue(statusSubscribed())
    }

    @Test
    fun aFailedPairingShowsAnAlertAndTheScannerResumes() {
        lampInRange()
        val scanner = host.launch(QRCodeScannerActivity::class.java)
        // A code that matches no lamp in range.
        scan(scanner, "BICULT-000000")

        assertEquals(host.app.getString(R.string.qr_code_error_message), confirmAlert())
        // The app stays on the scanner and no connection remains.
        assertTrue(host.top === scanner && lamp.gatt == null)
        val barcodeView = scanner.findViewById<BarcodeView>(R.id.qrCodeActivity_barcodeView)
        // The barcode view is back in continuous decoding, read by reflection.
        assertEquals("CONTINUOUS", BarcodeView::class.java.getDeclaredField("decodeMode").apply { isAccessible = true }.get(barcodeView).toString())
        // and Back leaves the scanner again
        scanner.onBackPressed()
        assertTrue(scanner.isFinishing)
    }

    @Test
    fun aStartAfterTheUserDisconnectedOpensTheScannerThoughALampIsInRange() {
        // lastKnownLamp is still empty from aFreshInstall, so the start has no lamp to connect to.
        applicationPreferences.isAppFirstStart = false
        lampInRange()
        host.launch(SplashActivity::class.java)

        host.runUntil(QRCodeScannerActivity::class.java)
        assertTrue(lamp.gatt == null)
    }

    @Test
    fun backOnTheSplashLeavesTheAppBeforeTheNextScreen() {
        lampInRange()
        // Back pressed on the splash at once.
        host.launch(SplashActivity::class.java).onBackPressed()

        // Twelve seconds lets any delayed navigation run if it was still scheduled.
        host.run(12_000)
        assertEquals(listOf("SplashActivity"), screens)
    }

    @Test
    fun aWrongCodeFailsAndTheUserRetries() {
        lampInRange(CODED_LAMP)
        val pairing = host.launch(CodePairingActivity::class.java)
        // A wrong code first.
        type(pairing, "111111")
        confirmAlert()
        assertTrue(host.top === pairing && lamp.gatt == null)

        type(pairing, CODED_LAMP.substringAfter('-'))
        host.runUntil(HomeActivity::class.java)
        host.run(2_000)
        // The failed attempt opened no other screen.
        assertEquals(listOf("CodePairingActivity", "HomeActivity"), screens)
        assertTrue(statusSubscribed())
    }

    @Test
    fun bluetoothSwitchedOffShowsItsScreenAndSwitchedOnReconnects() {
        val home = laterStart()
        // Kept to prove the reconnection creates a new connection.
        val before = lamp.gatt

        bluetooth(BluetoothAdapter.STATE_OFF)
        host.runUntil(BluetoothDisabledActivity::class.java)
        bluetooth(BluetoothAdapter.STATE_ON)

        // Home is in front again, on a new gatt, subscribed once more.
        assertTrue(host.run(10_000) { host.top === home && lamp.gatt !== before && statusSubscribed() })
    }

    @Test
    fun aLostConnectionWaitsAndReconnects() {
        val home = laterStart()
        val before = lamp.gatt

        lamp.dropConnection()
        // Losing the connection shows its own screen first.
        host.runUntil(BluetoothConnectionLostActivity::class.java)

        assertTrue(host.run(10_000) { host.top === home && statusSubscribed() })
        // The reconnection made a new gatt.
        assertNotSame(before, lamp.gatt)
    }

    @Test
    fun aLostConnectionThatStaysLostEndsOnTheScanner() {
        laterStart()
        // the lamp is out of reach: no connection is accepted any more
        shadowOf(lamp.device).setGattConnectionInterceptor { }

        lamp.dropConnection()
        host.runUntil(BluetoothConnectionLostActivity::class.java)

        // The alert appears once reconnecting has failed; confirming it leads to the scanner.
        assertEquals(host.app.getString(R.string.connection_lost_connection_failed), confirmAlert())
        host.runUntil(QRCodeScannerActivity::class.java)
    }

    @Test
    fun homeFollowsTheLampsStatusAroundTheNotificationActivity() {
        val home = laterStart()
        lamp.setValue(BluetoothServiceHelper.lampInfoServiceUUID, WorkingLampValues.bicultStatus().also { it[2] = 0x33; it[3] = 0x33 })
        // The notification reaches Home while it is in front.
        assertTrue(host.run(2_000) { home.shown(R.id.lampWidget_directLightConeSlider) == 20 })

        // the firmware update's notification opens NotificationActivity, which leaves at once
        host.launch(Intent(host.app, NotificationActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        host.run(1_000)
        // NotificationActivity has left and Home is back in front, still subscribed.
        assertTrue(host.top === home && statusSubscribed())
        // Back to the default status, so Home must show 75 again.
        lamp.setValue(BluetoothServiceHelper.lampInfoServiceUUID, WorkingLampValues.bicultStatus())
        assertTrue(host.run(2_000) { home.shown(R.id.lampWidget_directLightConeSlider) == 75 })
    }

    companion object {
        private const val LAMP = "BICULT-SJT63B"
        /**
         * Its suffix is all digits, the form typed into the code input.
         */
        private const val CODED_LAMP = "BICULT-482913"
        /**
         * Every permission the start and the scanner ask for; granted or denied as one set.
         */
        private val PERMISSIONS = arrayOf(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
    }
}
