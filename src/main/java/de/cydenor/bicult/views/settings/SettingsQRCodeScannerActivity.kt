/*
 * Scans a switch's QR code with the camera and returns the parsed switch to the calling activity
 * as its result. onCreate sets the layout, then limits the BarcodeView to QR codes and starts
 * continuous decoding with this activity as the callback. barcodeResult validates the text and
 * decodes a six-byte address from it. It skips switches already in luminaireModel, and otherwise
 * packs the fields into a ManageSwitchElement returned with RESULT_OK. An invalid code stops
 * decoding and opens a dialog. The torch is driven through a menu item and forced off on pause and
 * on each scan.
 */
package de.cydenor.bicult.views.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

import de.cydenor.bicult.R
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.models.settings.ManageSwitchElement

import timber.log.Timber

class SettingsQRCodeScannerActivity : SettingsBaseActivity(), BarcodeCallback {

    private var flashMenuButton: MenuItem? = null
    private var flashActive: Boolean = false

    /**
     * The view is looked up on every access, so it only resolves after setContentView in onCreate,
     * and initQRCodeScanner must run after the layout is set.
     */
    private val barcodeView: BarcodeView
        get() = findViewById(R.id.qrCodeActivity_barcodeView)

    override val titleResId = R.string.qr_code_title

    override var usesCustomLayout = true

    // region > Lifecycle methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_qrcode_scanner)

        initLayout()
        initQRCodeScanner()
    }

    override fun setSettingsElementData() {

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.qr_code_menu, menu)

        // This stays null until the menu is inflated, and until then the flash helpers change
        // nothing and only log.
        flashMenuButton = menu?.findItem(R.id.qrCodeMenu_flash)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.qrCodeMenu_flash -> {
                toggleFlashState()
                return true
            }

            android.R.id.home -> {
                onBackPressed()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()

        // Resets the torch and its icon to off before pausing the camera; onResume only restarts
        // the camera, so flash starts off after returning.
        setFlashState(false)
        barcodeView.pause()
    }

    override fun onResume() {
        super.onResume()

        barcodeView.resume()
    }

    // endregion

    // region > QR Code Scanner methods

    override fun barcodeResult(result: BarcodeResult?) {
        // A null result sets no result and falls through to finish below.
        result?.let {
            setFlashState(false)

            val detectedText = result.text

            // Check if the scanned QR code is a valid Bicult QR code
            if(!isValidSwitchQRCode(detectedText)) {
                // Decoding stops so no further callbacks arrive while the dialog is open, and the
                // early return skips finish, which keeps the scanner screen open for a retry.
                barcodeView.stopDecoding()
                this.showAlertDialog()

                return
            }

            // Extract switch information
            val parts = result.text.split("+")

            // The validity check guarantees that parts[0] has 15 characters, so the 12 hex
            // characters after the first three fill all six bytes: i = 0, 2, ..., 10 writes
            // positions 0 to 5.
            var sourceAddress = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
            val addressHex = parts[0].substring(3)

            var position = 0
            for(i in 0 until addressHex.length step 2) {
                val hexPair = "" + addressHex[i] + addressHex[i + 1]

                sourceAddress[position] = pairingService.hexToByte(hexPair)
                position++
            }

            // Skip adding if switch already has been added
            if(this.luminaireModel.switches.any { it.contentEquals(sourceAddress) }) {
                finish()
                return@let
            }

            // Fixed offsets: serial is characters 3 to 8 of the fifth part and type is characters
            // 1 and 2. redirectUrl drops the first character of the 33-character second part,
            // which leaves 32.
            val serial = parts[4].substring(3, 9)
            val type = parts[4].substring(1, 3)
            val redirectUrl = parts[1].substring(1)
            val component = parts[2].substring(3)
            val secret = parts[3].substring(2)

            // Create switch element from extracted information
            val scannedSwitch = ManageSwitchElement(serial, type, sourceAddress, redirectUrl, component, secret)

            val returnIntent = Intent().putExtra(Prefs.INTENT_EXTRA_SWITCH_QR_CODE_RESULT, scannedSwitch)
            setResult(Activity.RESULT_OK, returnIntent)

            barcodeView.stopDecoding()
        }

        finish()
    }

    override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
        // Not used
    }

    // endregion

    // region > View methods

    private fun initLayout() {
        val button = findViewById<Button>(R.id.qrCodeScannerActivity_cantFindCodeButton)
        button.visibility = View.GONE

        val descriptionText = findViewById<TextView>(R.id.qrCodeScannerActivity_descriptionText)
        descriptionText.text = resources.getString(R.string.settings_qr_code_description)
    }

    private fun initQRCodeScanner() {
        // Restricts decoding to QR codes.
        barcodeView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
        barcodeView.decodeContinuous(this)
    }

    // endregion

    // region > Alert helpers

    private fun showAlertDialog() {
        AlertDialog.Builder(this).apply {
            setTitle(context.resources.getString(R.string.settings_manage_switch_add_alert_title))
            setMessage(context.resources.getString(R.string.settings_manage_switch_add_alert_message))

            // The dialog is not cancelable, so the user must pick retry, which restarts continuous
            // decoding, or OK, which closes the screen.
            setCancelable(false)
            setPositiveButton(resources.getString(R.string.retry)) { dialogInterface, _ ->
                dialogInterface.dismiss()

                barcodeView.decodeContinuous(this@SettingsQRCodeScannerActivity)
            }

            setNegativeButton(android.R.string.ok) { dialogInterface, _ ->
                dialogInterface.dismiss()

                finish()
            }
        }.show()
    }

    // endregion

    // region > Flash helpers

    private fun toggleFlashState() {
        flashMenuButton?.let {
            // Flips the stored state and mirrors it in both the icon and the torch; without the
            // menu item nothing changes.
            flashActive = !flashActive

            it.setIcon(if(flashActive) R.drawable.navbar_flash_on else R.drawable.navbar_flash_off)
            barcodeView.setTorch(flashActive)
        } ?: Timber.d("Flash menu button not found")
    }

    private fun setFlashState(active: Boolean) {
        flashMenuButton?.let {
            // Unlike toggleFlashState, this sets an explicit state and is used to force the torch
            // off on pause and after a scan.
            flashActive = active

            it.setIcon(if(flashActive) R.drawable.navbar_flash_on else R.drawable.navbar_flash_off)
            barcodeView.setTorch(flashActive)
        } ?: Timber.d("Flash menu button not found")
    }

    // endregion

    // region > QR Code parsing helpers

    private fun isValidSwitchQRCode(content: String) : Boolean {
        // A code is accepted only with exactly five '+'-separated parts, each marker present, and
        // the first two parts at 15 and 33 characters; these lengths back the fixed substring
        // offsets in barcodeResult.
        val parts = content.split("+")

        // Bicult QR Code contains 5 different parts split by "+"
        return parts.size == 5 && content.contains("+Z") && content.contains("+30P") && content.contains("+2P") && content.contains("+S") && parts[0].length == 15 && parts[1].length == 33
    }

    // endregion
}
