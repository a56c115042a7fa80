/*
 * Base class for the app's screens that wires up shared behaviour around the activity lifecycle.
 * Inflating a layout sets up the toolbar. Destroying the activity disposes the Rx subscriptions of
 * every IRxDisposable view in the layout. Resume and pause register and unregister a Bluetooth
 * state receiver, except in BluetoothDisabledActivity. Leaving a screen can apply a fade
 * animation. The shared receiver and its flag live in the companion object, so all activities
 * share them. The registration flag is reset in each pause, and the next activity's resume sets it
 * again.
 */
package de.cydenor.bicult.views

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.IntentFilter
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.getTraversedChildren
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.infrastructure.BluetoothBroadcastReceiver
import de.cydenor.bicult.interfaces.IRxDisposable
import de.cydenor.bicult.interfaces.dispose
import org.jetbrains.anko.startActivity

abstract class BaseActivity : AppCompatActivity() {
    companion object {
        /**
         * One receiver for the whole app, registered on the application context; the flag records
         * whether it is currently registered, so a resume never registers it twice.
         */
        private var btBroadcastReceiver = BluetoothBroadcastReceiver()
        private var isBluetoothBroadcastReceiverInitialized = false
    }

    /** Used for activity-context registrations, which must not share the receiver with the application context. */
    private val localBtBroadcastReceiver by lazy { BluetoothBroadcastReceiver(this) }
    /**
     * Subclasses override these to opt into a fade exit, a toolbar title and the back arrow. A
     * titleResId of -1 means no toolbar setup.
     */
    protected open val usesActivityFadeTransition = false
    protected open val titleResId = -1
    protected open val useUpperCaseTitle = false
    protected open val backNavigationArrowDrawableResId = R.drawable.ic_back
    protected open var disableBackNavigationArrow = false
    private lateinit var toolbar: Toolbar
    private var toolbarTitleTextView: TextView? = null


    /**
     * The toolbar can only be looked up after the layout is inflated, so setup follows super.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        initToolbar()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super, while the view tree can still be searched.
        getRxDisposables(this).dispose()
    }

    override fun onResume() {
        super.onResume()

        if (this !is BluetoothDisabledActivity) {
            registerBluetoothBroadcastReceiver(false)
        }
    }

    override fun onPause() {
        super.onPause()

        if (this !is BluetoothDisabledActivity) {
            unregisterBluetoothBroadcastReceiver(false)
        }
    }

    /**
     * Both kinds of registration are skipped while the shared receiver is registered. Only the
     * shared registration sets the flag, so a local receiver on the activity context leaves it
     * untouched.
     */
    protected fun registerBluetoothBroadcastReceiver(isLocal: Boolean) {
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter

        // When Bluetooth is off and no shared receiver is registered yet, it switches to the
        // screen shown for disabled Bluetooth.
        if (!bluetoothAdapter.isEnabled && !isBluetoothBroadcastReceiverInitialized) {
            startActivity<BluetoothDisabledActivity>()
        }

        if (!isBluetoothBroadcastReceiverInitialized) {
            val context = if (isLocal) this else applicationContext
            context.registerReceiver(if (isLocal) localBtBroadcastReceiver else btBroadcastReceiver,
                    IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED).apply { addAction(Prefs.INTENT_ACTION_BLUETOOTH_LOST_CONNECTION) })

            if (!isLocal) {
                isBluetoothBroadcastReceiverInitialized = true
            }
        }
    }

    /**
     * Needs a matching earlier registration of the same kind, because Context.unregisterReceiver
     * throws for a receiver that is not registered.
     */
    protected fun unregisterBluetoothBroadcastReceiver(isLocal: Boolean) {
        val context = if (isLocal) this else applicationContext
        context.unregisterReceiver(if (isLocal) localBtBroadcastReceiver else btBroadcastReceiver)

        if (!isLocal) {
            isBluetoothBroadcastReceiverInitialized = false
        }
    }

    override fun onBackPressed() {
        handleFadeTransitionFinish(false)
        super.onBackPressed()
    }

    override fun finish() {
        super.finish()
        handleFadeTransitionFinish(true)
    }

    /**
     * With fades on, the back path calls finish(), which comes back here with true. The fade
     * animation is then set from both calls.
     */
    private fun handleFadeTransitionFinish(fromFinishCall: Boolean) {
        if (usesActivityFadeTransition) {
            if (!fromFinishCall) {
                finish()
            }

            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    protected open fun initToolbar() {
        // Without a title resource nothing is set up, and the lateinit toolbar stays unassigned,
        // so reading it then would throw.
        if (titleResId != -1) {
            runOnUiThread {
                toolbar = findViewById(R.id.toolbar)
                toolbarTitleTextView = findViewById(R.id.toolbar_title)

                setSupportActionBar(toolbar)
                supportActionBar?.setDisplayShowTitleEnabled(false)
                supportActionBar?.setDisplayHomeAsUpEnabled(!disableBackNavigationArrow)
                supportActionBar?.setHomeAsUpIndicator(backNavigationArrowDrawableResId)

                val title = if (useUpperCaseTitle) getString(titleResId).uppercase() else getString(titleResId)
                toolbarTitleTextView?.text = title
            }
        }
    }

    /**
     * Does nothing when the layout has no toolbar_title view or the toolbar was not set up.
     */
    protected fun setToolbarTitle(title: String) {
        toolbarTitleTextView?.text = title
    }

    protected fun setToolbarTitle(titleResId: Int) {
        toolbarTitleTextView?.text = getString(titleResId)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Routes the toolbar's up arrow through onBackPressed so the fade handling applies. The
        // superclass result is still returned.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    // Collects all views below the layout root that hold Rx subscriptions
    private fun getRxDisposables(activity: AppCompatActivity): List<IRxDisposable> {
        val rxDisposables = mutableListOf<IRxDisposable>()
        val rootView = activity.findViewById<View>(android.R.id.content)
        val rootViewGroup = rootView as? ViewGroup
        // Only the first child of the content root is searched, which is the layout that
        // setContentView inflated.
        val rootLayout = rootViewGroup?.getChildAt(0) as? ViewGroup?

        rootLayout?.getTraversedChildren()
            ?.filterIsInstance<IRxDisposable>()
            ?.forEach { rxDisposables.add(it) }

        return rxDisposables
    }
}
