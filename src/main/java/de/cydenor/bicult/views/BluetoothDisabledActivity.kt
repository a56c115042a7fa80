/*
 * Shown while Bluetooth is off, this screen offers a button that asks the system to turn Bluetooth
 * on. In onCreate it registers the base class's Bluetooth receiver and checks the permission that
 * fits the platform version. When that permission is granted, it wires the button, disconnects the
 * current device and keeps the returned name so that reconnectDevice can use it later. The
 * receiver is unregistered in onDestroy.
 */
package de.cydenor.bicult.views

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat
import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.getBicultComponent
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.services.DiscoveryService
import javax.inject.Inject

class BluetoothDisabledActivity : BaseActivity() {

    @Inject
    lateinit var discoveryService: DiscoveryService
    override val titleResId: Int = R.string.bluetooth_warning_title
    override var disableBackNavigationArrow: Boolean = true
    /**
     * Stays empty unless onCreate gets past the permission check; while it is empty,
     * reconnectDevice does nothing and returns false.
     */
    private var connectedDeviceName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bluetooth_disabled)
        getBicultComponent().inject(this)
        super.registerBluetoothBroadcastReceiver(true)
        // From API 31 (S) onward BLUETOOTH_CONNECT is checked; earlier versions check
        // BLUETOOTH_ADMIN instead.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN)
        }
        // Without the permission the user cannot enable Bluetooth from here
        if (permission == PackageManager.PERMISSION_DENIED) {
            findViewById<Button>(R.id.bluetoothDisabledActivity_enableBluetoothButton).visibility = View.GONE
            // Returning here also skips the disconnect, so connectedDeviceName keeps its empty
            // value.
            return
        }
        initEnableBluetoothButton()
        connectedDeviceName = discoveryService.disconnect(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        super.unregisterBluetoothBroadcastReceiver(true)
    }

    /**
     * Returns true once a stored name has been passed to connect and false when there is none; it
     * does not report whether the connection actually succeeded.
     */
    fun reconnectDevice(): Boolean {
        if (connectedDeviceName.isNotEmpty()) {
            discoveryService.connect(connectedDeviceName, true)
            return true
        }
        return false
    }

    private fun initEnableBluetoothButton() {
        findViewById<Button>(R.id.bluetoothDisabledActivity_enableBluetoothButton).setOnClickListener {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // Opens the system request to enable Bluetooth; the outcome comes back to
            // onActivityResult with this request code.
            startActivityForResult(intent, Prefs.INTENT_REQUEST_CODE_BLUETOOTH_ENABLE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Left empty, so the system back button cannot leave this screen.
     */
    override fun onBackPressed() {}
}
