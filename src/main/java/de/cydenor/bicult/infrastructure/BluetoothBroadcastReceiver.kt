/*
 * Reacts to the system's Bluetooth state change and to the app's own lost-connection broadcast.
 * Switching Bluetooth off opens BluetoothDisabledActivity once, guarded by the application's shown
 * flag and only while the app is in the foreground. Switching it on is handled only by the
 * instance registered on that activity, which reconnects and finishes it. A lost connection opens
 * BluetoothConnectionLostActivity unless the disabled screen is up or the broadcast carries the
 * close extra.
 */
package de.cydenor.bicult.infrastructure

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import de.cydenor.bicult.BicultApplication
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.views.BluetoothConnectionLostActivity
import de.cydenor.bicult.views.BluetoothDisabledActivity

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask

import timber.log.Timber

/**
 * Registered by BaseActivity: on the application context while a screen is resumed, and on
 * BluetoothDisabledActivity ([registeredOn]) while that one is shown.
 */
class BluetoothBroadcastReceiver(private val registeredOn: Context? = null) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // When a registering context was given, it decides which screen this instance belongs to;
        // otherwise the delivered context is used.
        val receiverContext = registeredOn ?: context

        when (intent.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // ERROR as the default means an intent without the state extra matches neither
                // branch and is ignored.
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_OFF -> {
                        if (!BicultApplication.isBluetoothDisabledActivityShown && !BicultApplication.isAppInBackground) {
                            Timber.d("Bluetooth switched off")
                            // Set before starting the activity, so a second STATE_OFF broadcast
                            // does not open the screen again.
                            BicultApplication.isBluetoothDisabledActivityShown = true
                            // newTask is needed because the context may be the application
                            // context, which cannot start an activity without a new task flag.
                            context.startActivity(context.intentFor<BluetoothDisabledActivity>().newTask())
                        }
                    }
                    BluetoothAdapter.STATE_ON -> {
                        // The instance registered on the application context ignores STATE_ON;
                        // only the disabled screen's own receiver reconnects and closes it.
                        if (receiverContext is BluetoothDisabledActivity) {
                            Timber.d("Bluetooth switched on")
                            BicultApplication.isBluetoothDisabledActivityShown = false
                            receiverContext.reconnectDevice()
                            receiverContext.finish()
                        }
                    }
                }
            }
            Prefs.INTENT_ACTION_BLUETOOTH_LOST_CONNECTION -> {
                // The same action with the close extra tells BluetoothConnectionLostActivity that
                // the connection is back. With Bluetooth off, BluetoothDisabledActivity is shown instead.
                if (!intent.getBooleanExtra(Prefs.INTENT_EXTRA_BLUETOOTH_LOST_CONNECTION_CLOSE, false)
                        && receiverContext !is BluetoothDisabledActivity
                        && !BicultApplication.isBluetoothDisabledActivityShown && !BicultApplication.isAppInBackground) {
                    Timber.d("Bluetooth connection lost")
                    context.startActivity(context.intentFor<BluetoothConnectionLostActivity>().newTask())
                }
            }
        }
    }
}
