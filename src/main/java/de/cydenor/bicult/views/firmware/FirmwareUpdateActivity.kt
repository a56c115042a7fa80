/*
 * Runs a lamp firmware update behind a three-page pager whose single button advances pages or
 * leaves the screen. Selecting the middle page starts one of two updates. One is a bluetooth DFU
 * from a cached asset, whose completion reconnects the lamp so the connection-state subscription
 * starts the main-board transfer. The other sends 128-byte chunks of a firmware asset to the main
 * board directly. When the finished subject fires, or a bluetooth-only update completes, a timer
 * walks the status labels, reconnects and waits for a restart broadcast that opens the success
 * page, or shows an error at the reconnect limit. numberOfPackages, bleUpdatePercent,
 * actualBleUpdatePercent and timerCount together size and fill one progress bar.
 */
package de.cydenor.bicult.views.firmware

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import com.airbnb.lottie.LottieAnimationView
import de.cydenor.bicult.R
import de.cydenor.bicult.adapters.FirmwareUpdateFragmentStatePagerAdapter
import de.cydenor.bicult.extensions.PageChangeListener
import de.cydenor.bicult.extensions.getBicultComponent
import de.cydenor.bicult.extensions.invisible
import de.cydenor.bicult.extensions.visible
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.models.LuminaireConnectionState
import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.services.PairingService
import de.cydenor.bicult.views.BaseActivity
import de.cydenor.bicult.views.HomeActivity
import de.cydenor.bicult.views.QRCodeScannerActivity
import de.cydenor.bicult.widgets.NonSwipeableViewPager
import de.cydenor.bicult.widgets.ProgressTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceListenerHelper
import timber.log.Timber
import java.io.File
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject

class FirmwareUpdateActivity : BaseActivity() {

    /**
     * Log tag for every Timber call in this activity.
     */
    private val tag = "updateFirmware"

    /**
     * All three subscriptions are created in setupModel and disposed in onDestroy.
     */
    private var bluetoothConnectionStateSubscription: Disposable? = null
    private var firmwareUpdateFinishedSubscription: Disposable? = null
    private var sendUpdatePackagesSubscription: Disposable? = null

    /**
     * Timer tick limits. Ticks 0..10 show installing and ticks 11..30 show restarting. From tick
     * 31 the reconnect runs, and tick 90 ends in an error. The value 40 is only the share of the
     * progress bar reserved for the restart phase.
     */
    private val startFirmwareInstallationTime: Int = 10
    private val firmwareInstallationTime: Int = 30
    private val restartLampTimeInSeconds: Int = 40
    private val maxReconnectTime: Int = 90

    /**
     * Created fresh by each startTimer call, so stopTimer must only run after one has happened.
     */
    private lateinit var timer: Timer

    private lateinit var adapter: FirmwareUpdateFragmentStatePagerAdapter

    /**
     * Ensures the receiver is registered and connectToLamp is called only once across all timer
     * ticks.
     */
    private var hasReconnectAfterUpdateTriggered: Boolean = false

    /**
     * Set only by the restart broadcast. It decides whether the final button opens the home screen
     * or the QR scanner.
     */
    private var wasLampRestartSuccessful: Boolean = false

    /**
     * Never reset, so a second startTimer call would continue from the previous count.
     */
    private var timerCount: Int = 0

    /**
     * Distinguishes the reconnect before the main-board transfer (false) from the reconnect after
     * it (true) in the connection-state subscription.
     */
    private var isUpdated = false

    /**
     * Header-declared package count, read in getMainBoardUpdateFile and zeroed for bluetooth-only
     * updates. It reserves that many units of the progress bar.
     */
    private var numberOfPackages: Int = 0

    private var lampName = ""

    /**
     * bleUpdatePercent is the fixed 100-unit share reserved for the bluetooth phase, and
     * actualBleUpdatePercent is how much of it the DFU has reached. Later stages add the latter as
     * an offset.
     */
    private var bleUpdatePercent = 0
    private var actualBleUpdatePercent = 0

    /**
     * Set by onDfuCompleted. The connection-state subscription only acts once this is true.
     */
    private var bluetoothUpdateFinished = false

    private lateinit var mainBoardUpdateByteArray: List<ByteArray>

    @Inject
    lateinit var pairingService: PairingService

    @Inject
    lateinit var luminaireModel: LuminaireModel

    /**
     * Injection must precede getMainBoardUpdateFile and setupModel, which both use the injected
     * model and service. The pager listener set up earlier only fires later on page changes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the display awake during the long transfer and restart.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_firmware_update)

        bluetoothUpdateFinished = false

        initViewPager()
        initButton()

        getBicultComponent(this).inject(this)
        // Also sets numberOfPackages, which startUpdate later uses to size the bar.
        mainBoardUpdateByteArray = getMainBoardUpdateFile()

        setupModel()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregistering a receiver that is not registered throws, hence the flag check.
        if (lampRestartBroadcastReceiver.isRegistered) {
            unregisterReceiver(lampRestartBroadcastReceiver)
            lampRestartBroadcastReceiver.isRegistered = false
        }

        sendUpdatePackagesSubscription?.dispose()
        firmwareUpdateFinishedSubscription?.dispose()
        bluetoothConnectionStateSubscription?.dispose()
        // The restart timer and the bluetooth update's progress listener end with the screen.
        if (::timer.isInitialized) stopTimer()
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener)
    }

    // Back navigation is disabled on this screen
    override fun onBackPressed() {
    }

    /**
     * Used for service error codes, the reconnect timeout and DFU errors, the last passing
     * BLUETOOTH as the type.
     */
    internal fun showErrorDialog(
        error: Int,
        updateType: UpdateType = UpdateType.MAINBOARD
    ) {
        val errorDialog =
            FirmwareUpdateErrorFragment.newInstance(error, updateType)
        errorDialog.show(
            supportFragmentManager,
            Prefs.FIRMWARE_UPDATE_ERROR_FRAGMENT_TAG
        )
    }

    private fun setupModel() {
        // The first emitted value is dropped. Each later value is the sent package count, offset
        // by the bluetooth share already shown. For example, with the DFU at 100 and 250 packages
        // sent, the bar shows 350.
        sendUpdatePackagesSubscription = luminaireModel.sendUpdatepackagesSubject.skip(1).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribeBy(onNext = {
            setCurrentProgress(it + actualBleUpdatePercent)
        })

        firmwareUpdateFinishedSubscription =
            luminaireModel.firmwareUpdateFinishedSubject.observeOn(
                AndroidSchedulers.mainThread()
            ).subscribeBy(onNext = { updateFinished ->
                if (updateFinished) {
                    // The returned name is kept so the timer can reconnect to the same lamp after
                    // it restarts.
                    lampName = pairingService.disconnectFromLamp(true)
                    isUpdated = true
                    startTimer()
                }
            })

        // CONNECTED with bluetooth finished and no main-board update yet means the reconnect after
        // DFU has succeeded, so the transfer starts after a delay. After the main-board update,
        // the same state only switches the status notification off.
        bluetoothConnectionStateSubscription =
            luminaireModel.bluetoothConnectionStateSubject.observeOn(
                AndroidSchedulers.mainThread()
            ).subscribeBy(onNext = { state ->
                if (state == LuminaireConnectionState.CONNECTED && bluetoothUpdateFinished && !isUpdated) {
                    Handler().postDelayed(
                        {
                            pairingService.startMainBoardUpdate(mainBoardUpdateByteArray)
                        },
                        Prefs.START_FIRMWARE_UPDATE_DELAY
                    )
                } else if (state == LuminaireConnectionState.CONNECTED && bluetoothUpdateFinished && isUpdated) {
                    pairingService.setBicultStatusNotification(false)
                }
            })

        // Bound to this activity's lifecycle; null codes are ignored.
        pairingService.errorCodeLiveData.observe(this, Observer {
            if (it != null) {
                showErrorDialog(it)
            }
        })
    }

    private fun initViewPager() {
        adapter = FirmwareUpdateFragmentStatePagerAdapter(supportFragmentManager)

        findViewById<NonSwipeableViewPager>(R.id.firmwareUpdateActivity_viewPager).apply {
            this.adapter = this@FirmwareUpdateActivity.adapter

            // Page index decides the button. Page 0 shows "continue", page 1 hides the button and
            // starts the update, and any later page plays the success animation after a delay and
            // shows "OK".
            this.addOnPageChangeListener(PageChangeListener().apply {
                onPageSelected {
                    when (it) {
                        0 -> this@FirmwareUpdateActivity.findViewById<Button>(R.id.firmwareUpdateActivity_button).apply {
                            this.text = getString(R.string.general_continue)
                            visible()
                        }
                        // The update starts on page selection, so advancing from the intro via the
                        // button is what triggers it.
                        1 -> this@FirmwareUpdateActivity.findViewById<Button>(R.id.firmwareUpdateActivity_button).apply {
                            invisible()
                            startUpdate()
                        }
                        else -> {
                            Handler().postDelayed(
                                {
                                    runOnUiThread {
                                        this@FirmwareUpdateActivity.findViewById<LottieAnimationView>(R.id.firmwareUpdatePageThree_success).playAnimation()
                                    }
                                },
                                Prefs.DEFAULT_FIRMWARE_ANIMATION_DELAY
                            )
                            this@FirmwareUpdateActivity.findViewById<Button>(R.id.firmwareUpdateActivity_button).apply {
                                this.text = getString(R.string.general_ok)
                                visible()
                            }
                        }
                    }
                }
            })
        }
    }

    private fun initButton() {
        findViewById<Button>(R.id.firmwareUpdateActivity_button).apply {
            this.setOnClickListener {
                // Both advancing pages and leaving the final page go through showNextPage.
                showNextPage()
            }
        }
    }

    internal fun startUpdate() {
        // The bluetooth path reserves 100 units on top of packages and restart time. For example,
        // 500 packages give a maximum of 500 + 40 + 100 = 640. Without a main-board update,
        // packages are zeroed, giving 140.
        if (luminaireModel.lampNeedsBluetoothUpdate) {
            bleUpdatePercent = 100
            if (!luminaireModel.lampNeedsFirmwareUpdate) {
                numberOfPackages = 0
            }

            findViewById<ProgressBar>(R.id.firmwareUpdatePageTwo_progressBar).max =
                numberOfPackages + restartLampTimeInSeconds + bleUpdatePercent

            findViewById<ProgressTextView>(R.id.firmwareUpdatePageTwo_transferringFirmware).state = (
                ProgressTextView.State.IN_PROGRESS
            )

            startBluetoothUpdate()
        } else {
            // Without a bluetooth update the maximum is packages plus 40. If the package list is
            // empty, only the timeout is started and no transfer begins.
            pairingService.startFirmwareUpdateTimeout()
            if (mainBoardUpdateByteArray.isNotEmpty()) {
                findViewById<ProgressBar>(R.id.firmwareUpdatePageTwo_progressBar).max =
                    numberOfPackages + restartLampTimeInSeconds

                findViewById<ProgressTextView>(R.id.firmwareUpdatePageTwo_transferringFirmware).state = (
                    ProgressTextView.State.IN_PROGRESS
                )

                pairingService.startMainBoardUpdate(mainBoardUpdateByteArray)
            }
        }
    }

    private fun startBluetoothUpdate() {
        val bleUpdateFile = File(cacheDir, Prefs.BLE_UPDATE_CACHED_NAME)

        // The listener is registered before the service is started, so early DFU events reach the
        // bar.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener)
        // Copies the asset into the cache so the service gets a file path. A missing path is only
        // logged, and the cache path is still passed on.
        luminaireModel.filePathBleUpdate?.let { filePath ->
            resources.assets.open(filePath).use { input ->
                bleUpdateFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        } ?: Timber.tag(tag).e("The filepath for the ble update has not been set.")
        pairingService.startBluetoothUpdate(bleUpdateFile.path)
    }

    /**
     * The package count comes from header bytes 40 and 41. The whole file, header included, is cut
     * into consecutive 128-byte chunks from offset 0, stopping at that count or when fewer than
     * 128 bytes remain. For example, a 1000-byte file declaring 10 packages yields 7 chunks, and
     * the 104 trailing bytes are dropped. A missing path returns an empty list.
     */
    private fun getMainBoardUpdateFile(): List<ByteArray> {
        val packageSize = 128
        val result = mutableListOf<ByteArray>()
        lateinit var byteArray: ByteArray

        luminaireModel.filePathFirmwareUpdate?.let { filePath ->
            resources.assets.open(filePath).use {
                byteArray = it.readBytes()
                numberOfPackages = pairingService.bytesToUnsignedShort(byteArray[40], byteArray[41])

                // i is the last index of the current chunk, so the first slice covers bytes 0..127
                // and the next 128..255.
                var i = packageSize - 1
                while (byteArray.size > i && result.size < numberOfPackages) {
                    result.add(byteArray.slice(i - (packageSize - 1)..i).toByteArray())
                    i += packageSize
                }
            }
        } ?: Timber.tag(tag).e("The filepath for the firmware update has not been set.")
        return result
    }

    // show next page or finish activity
    internal fun showNextPage() {
        val pager = findViewById<NonSwipeableViewPager>(R.id.firmwareUpdateActivity_viewPager)
        // Before the last page it advances with animation. On the last page it opens the next
        // screen in a cleared task and finishes this one.
        if (pager.currentItem < adapter.count - 1) {
            pager.setCurrentItem(
                if (pager.currentItem < adapter.count - 1) pager.currentItem + 1 else pager.currentItem,
                true
            )
        } else {
            if (wasLampRestartSuccessful) {
                startActivity(Intent(this, HomeActivity::class.java).apply {
                    this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                })
            } else {
                startActivity(Intent(this, QRCodeScannerActivity::class.java).apply {
                    this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                })
            }
            finish()
        }
    }

    /**
     * Fixed-rate task starting immediately. Each tick is marshalled to the UI thread, so
     * timerCount and the views are only touched there.
     */
    internal fun startTimer() {

        timer = Timer("FirmwareUpdateTimer", true)
        timer.scheduleAtFixedRate(
            object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        when {
                            // Both of the first two branches add the tick count after packages and
                            // the bluetooth share, so the bar keeps rising past the transfer.
                            timerCount <= startFirmwareInstallationTime -> {
                                findViewById<ProgressTextView>(
                                    R.id.firmwareUpdatePageTwo_transferringFirmware
                                ).state = ProgressTextView.State.FINISHED
                                findViewById<ProgressTextView>(
                                    R.id.firmwareUpdatePageTwo_installingFirmware
                                ).state = ProgressTextView.State.IN_PROGRESS
                                setCurrentProgress(timerCount + numberOfPackages + actualBleUpdatePercent)
                            }
                            timerCount <= firmwareInstallationTime -> {
                                findViewById<ProgressTextView>(
                                    R.id.firmwareUpdatePageTwo_installingFirmware
                                ).state = ProgressTextView.State.FINISHED
                                findViewById<ProgressTextView>(
                                    R.id.firmwareUpdatePageTwo_restartingLamp
                                ).state = ProgressTextView.State.IN_PROGRESS
                                setCurrentProgress(timerCount + numberOfPackages + actualBleUpdatePercent)
                            }
                            // The first condition adds nothing beyond timerCount >= 90. At exactly
                            // 90 the timer stops, the receiver is removed and the reconnect error
                            // is shown.
                            timerCount > restartLampTimeInSeconds && timerCount >= maxReconnectTime -> {
                                if (timerCount == maxReconnectTime) {
                                    stopTimer()
                                    unregisterBroadcastReceiver()
                                    showErrorDialog(Prefs.FIRMWARE_UPDATE_ERROR_RECONNECT_FAILED)
                                }
                            }
                            else -> {
                                // Covers ticks 31..89. The first pass registers the restart
                                // receiver and reconnects to the saved lamp name; later passes
                                // only advance the bar.
                                if (!hasReconnectAfterUpdateTriggered) {
                                    registerReceiver(
                                        lampRestartBroadcastReceiver,
                                        lampRestartIntentFilter
                                    )
                                    lampRestartBroadcastReceiver.isRegistered = true
                                    pairingService.connectToLamp(lampName)
                                    hasReconnectAfterUpdateTriggered = true
                                }
                                setCurrentProgress(timerCount + numberOfPackages + actualBleUpdatePercent)
                            }
                        }
                        // Incremented after the branch, so the first tick runs with 0.
                        timerCount += 1
                    }
                }
            },
            0,
            Prefs.DEFAULT_FIRMWARE_UPDATE_TIMER
        )
    }

    internal fun unregisterBroadcastReceiver() {
        if (lampRestartBroadcastReceiver.isRegistered) {
            unregisterReceiver(lampRestartBroadcastReceiver)
            lampRestartBroadcastReceiver.isRegistered = false
        }
    }

    /**
     * Cancel stops future ticks and purge drops the cancelled task from the timer's queue.
     */
    internal fun stopTimer() {
        timer.cancel()
        timer.purge()
    }

    internal fun setCurrentProgress(progress: Int) {
        // Animated progress setting exists only from API 24; older versions set the value
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById<ProgressBar>(R.id.firmwareUpdatePageTwo_progressBar).setProgress(
                progress, true
            )
        } else {
            findViewById<ProgressBar>(R.id.firmwareUpdatePageTwo_progressBar).progress =
                progress
        }
    }

    private val lampRestartIntentFilter: IntentFilter = IntentFilter().apply {
        this.addAction(Prefs.INTENT_EXTRA_BLUETOOTH_INITIAL_READ_WRITE_FINISHED)
    }

    /**
     * Its own isRegistered flag lets both onDestroy and unregisterBroadcastReceiver skip
     * unregistering when nothing is registered.
     */
    private val lampRestartBroadcastReceiver = object : BroadcastReceiver() {
        var isRegistered: Boolean = false
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Prefs.INTENT_EXTRA_BLUETOOTH_INITIAL_READ_WRITE_FINISHED -> {
                    // Stopping the timer here prevents the timeout branch at tick 90.
                    wasLampRestartSuccessful = true
                    stopTimer()
                    pairingService.setMainBoardUpdateNotification(false)
                    findViewById<ProgressTextView>(R.id.firmwareUpdatePageTwo_restartingLamp).state = (
                        ProgressTextView.State.FINISHED
                    )
                    // The maximum becomes one unit above the progress set on the last tick, so the
                    // bar reads as nearly full. With 500 packages, the DFU at 100 and the
                    // broadcast after tick 55, the maximum is 656 against a shown 655.
                    findViewById<ProgressBar>(R.id.firmwareUpdatePageTwo_progressBar).max =
                        numberOfPackages + timerCount + bleUpdatePercent
                    // Advances to the success page, where the button later leads home because the
                    // restart succeeded.
                    showNextPage()
                }
            }
        }
    }

    private val dfuProgressListener: DfuProgressListenerAdapter = object : DfuProgressListenerAdapter() {
        override fun onProgressChanged(
            deviceAddress: String,
            percent: Int,
            speed: Float,
            avgSpeed: Float,
            currentPart: Int,
            partsTotal: Int
        ) {
            super.onProgressChanged(
                deviceAddress,
                percent,
                speed,
                avgSpeed,
                currentPart,
                partsTotal
            )
            Timber.tag(tag).d("DfuProgress: $percent - Speed: $speed - avgSpeed: $avgSpeed")
            // Spreads the per-part percentage over all parts to give 0..100 overall. For part 2 of
            // 2 at 50%, the result is (50 + 100) / 2 = 75.
            actualBleUpdatePercent = (percent + (currentPart-1) * 100)/partsTotal
            setCurrentProgress(actualBleUpdatePercent)
        }

        override fun onDfuCompleted(deviceAddress: String) {
            super.onDfuCompleted(deviceAddress)
            Timber.tag(tag).d("DfuProcessCompleted")
            bluetoothUpdateFinished = true
            // With a main-board update pending, the lamp is reconnected after a delay. The
            // resulting CONNECTED state starts the transfer. Otherwise the restart timer runs
            // straight away with no packages counted.
            if (luminaireModel.lampNeedsFirmwareUpdate) {
                lampName = pairingService.disconnectFromLamp(true)
                Timber.tag(tag).d("Disconnected from lamp, lampName: %s".format(lampName))
                Handler().postDelayed(
                    {
                        pairingService.connectToLamp(lampName)
                    },
                    Prefs.FIRMWARE_UPDATE_RECONNECT_DELAY
                )
            } else {
                startTimer()
            }
        }

        // DFU errors open the dialog tagged as a bluetooth failure.
        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String?) {
            super.onError(deviceAddress, error, errorType, message)
            Timber.tag(tag).d(message)
            showErrorDialog(error, UpdateType.BLUETOOTH)
        }

        override fun onDfuProcessStarted(deviceAddress: String) {
            super.onDfuProcessStarted(deviceAddress)
            Timber.tag(tag).d("DfuProcessStarted")
        }

        override fun onDeviceConnecting(deviceAddress: String) {
            super.onDeviceConnecting(deviceAddress)
            Timber.tag(tag).d("DfuOnDeviceConnecting")
        }

        override fun onDeviceConnected(deviceAddress: String) {
            super.onDeviceConnected(deviceAddress)
            Timber.tag(tag).d("DfuOnDeviceConnected")
        }

        override fun onDfuProcessStarting(deviceAddress: String) {
            super.onDfuProcessStarting(deviceAddress)
            Timber.tag(tag).d("DfuProcessStarting")
        }
    }

    /**
     * Integer codes for the kind of update that failed, passed to the error fragment.
     */
    enum class UpdateType(val value: Int) {
        UNDEFINED(-1),
        BLUETOOTH(0),
        MAINBOARD(1);

        companion object {
            private val map = values().associateBy(UpdateType::value)
            /**
             * Unknown codes map to UNDEFINED; fromInt(5) returns UNDEFINED.
             */
            fun fromInt(value: Int) = map[value] ?: UNDEFINED
        }
    }
}
