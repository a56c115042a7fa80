/*
 * Scans QR codes with the camera and treats the first decoded code as a luminaire address. On a
 * result it stores the text as the last known lamp, stops decoding, shows a coupling spinner and
 * asks the discovery service to connect. The spinner's success callback finishes the screen, and
 * its failure callback restarts scanning. The requested permissions depend on the Android version,
 * and the camera preview runs only once camera permission is granted. A menu item toggles the
 * torch, and back navigation is ignored while coupling is in progress.
 */
package de.cydenor.bicult.views

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.app.ActivityCompat

import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.karumi.dexter.MultiplePermissionsReport

import de.cydenor.bicult.R
import de.cydenor.bicult.applicationPreferences
import de.cydenor.bicult.helper.LocationHelper
import de.cydenor.bicult.interfaces.ILocationBase
import de.cydenor.bicult.models.LuminaireConnectionState
import de.cydenor.bicult.widgets.SpinnerCouplingView

import org.jetbrains.anko.startActivity

import timber.log.Timber

class QRCodeScannerActivity : BluetoothBaseActivity(), BarcodeCallback, ILocationBase {

    /**
     * Mirrors the torch state; it changes only while `flashMenuButton` exists.
     */
    private var flashActive = false
    /**
     * True from a decoded result until one of the spinner callbacks runs; `onBackPressed` ignores
     * back while it is set.
     */
    private var isSpinnerCouplingViewActive = false
    /**
     * Null until `onCreateOptionsMenu` runs; until then both flash methods only log.
     */
    private var flashMenuButton: MenuItem? = null

    override val titleResId = R.string.qr_code_title
    override var disableBackNavigationArrow = true
    /**
     * API 31 (S) and later use the new Bluetooth runtime permissions, while older versions use
     * `BLUETOOTH`/`BLUETOOTH_ADMIN` plus fine location. Coarse location and camera are requested
     * in both cases.
     */
    override val neededPermissions = when (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        true -> arrayOf(Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA)
        false -> arrayOf(
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA)
    }

    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
        // A null report returns early, so the base `onPermissionsChecked` is not called.
        if (report == null) return
        // Only the camera grant matters here: it resumes the preview and hides the hint, otherwise
        // the hint is shown.
        if (report.grantedPermissionResponses.map { it.permissionName }.contains(Manifest.permission.CAMERA)) {
            findViewById<BarcodeView>(R.id.qrCodeActivity_barcodeView).resume()
            findViewById<TextView>(R.id.cameraPermissionHint).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.cameraPermissionHint).visibility = View.VISIBLE
        }
        super.onPermissionsChecked(report)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode_scanner)
        setupView()
        initToolbar()

        // The model starts each scan screen disconnected, before any code is read.
        luminaireModel.bluetoothConnectionState = LuminaireConnectionState.DISCONNECTED
        // The GPS check's outcome comes back through `onActivityResult` or `onResultCancelAction`.
        LocationHelper.checkIfGPSIsNeededAndActivate(this)
    }

    override fun onResume() {
        super.onResume()
        // Without the grant the preview stays paused, and `onPermissionsChecked` resumes it once
        // camera permission is granted.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            findViewById<BarcodeView>(R.id.qrCodeActivity_barcodeView).resume()
        }
    }

    private fun setupView() {
        initQRCodeScanner()

        findViewById<Button>(R.id.qrCodeScannerActivity_cantFindCodeButton).setOnClickListener {
            handleCantFindCodeButtonClick()
        }
    }

    private fun initQRCodeScanner() {
        // Limits decoding to QR codes. `decodeContinuous` keeps reporting results to
        // `barcodeResult` until `stopDecoding` is called.
        findViewById<BarcodeView>(R.id.qrCodeActivity_barcodeView).decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
        findViewById<BarcodeView>(R.id.qrCodeActivity_barcodeView).decodeContinuous(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.qr_code_menu, menu)
        // If the menu is null, `flashMenuButton` stays null.
        flashMenuButton = menu?.findItem(R.id.qrCodeMenu_flash)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.qrCodeMenu_flash -> {
                toggleFlashState()
                true
            }
            android.R.id.home -> {
                // The toolbar arrow goes through `onBackPressed`, so it is blocked during coupling
                // too.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Flips the flag, icon and torch together, so the menu icon always matches the torch.
     */
    private fun toggleFlashState() {
        flashMenuButton?.apply {
            flashActive = !flashActive

            setIcon(when (flashActive) {
                true -> R.drawable.navbar_flash_on
                false -> R.drawable.navbar_flash_off
            })

            findViewById<BarcodeView>(R.id.qrCodeActivity_barcodeView).setTorch(flashActive)
        } ?: Timber.d("Flash menu button not found")
    }

    /**
     * Forces a given state rather than toggling; it is used to turn the torch off on pause and on
     * a result.
     */
    private fun setFlashState(active: Boolean) {
        flashMenuButton?.apply {
            flashActive = active

            setIcon(when (active) {
                true -> R.drawable.navbar_flash_on
                false -> R.drawable.navbar_flash_off
            })

            findViewById<BarcodeView>(R.id.qrCodeActivity_barcodeView).setTorch(active)
        } ?: Timber.d("Flash menu button not found")
    }

    override fun onBackPressed() {
        if (!isSpinnerCouplingViewActive) {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        // The torch is forced off on pause and stays off after resume until toggled again.
        setFlashState(false)
        findViewById<BarcodeView>(R.id.qrCodeActivity_barcodeView).pause()
    }

    override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) {
        // ignored
    }

    /**
     * Decoding stops right after the first result, so a code still in view does not start a second
     * connect while coupling runs.
     */
    override fun barcodeResult(result: BarcodeResult?) {
        result?.apply {
            setFlashState(false)
            // The scanned text is saved before connecting, whatever the outcome.
            applicationPreferences.lastKnownLamp = text

            findViewById<BarcodeView>(R.id.qrCodeActivity_barcodeView).stopDecoding()
            isSpinnerCouplingViewActive = true
            findViewById<SpinnerCouplingView>(R.id.qrCodeActivity_spinnerCouplingView)
                    .show(onAnimationEndAction = {
                        isSpinnerCouplingViewActive = false
                        finish()
                    },
                            onFailAction = {
                                isSpinnerCouplingViewActive = false
                                resetScanner()
                            })

            // The spinner callbacks registered above handle the connect outcome.
            discoveryService.connect(text)
        }
    }

    private fun resetScanner() {
        // Restarts continuous decoding with this activity as the callback after a failed coupling.
        findViewById<BarcodeView>(R.id.qrCodeActivity_barcodeView).decodeContinuous(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result goes only to `LocationHelper`; the base `onActivityResult` is not called.
        LocationHelper.onActivityResult(requestCode, resultCode, data, this)
    }

    override fun onResultCancelAction() {
        // Cancelling the location prompt triggers the GPS check again.
        LocationHelper.checkIfGPSIsNeededAndActivate(this)
    }

    private fun handleCantFindCodeButtonClick() {
        startActivity<CodePairingActivity>()
    }
}
