/*
 * Handles one GATT connection at a time. A low-latency scan keeps lampsInRangeSubject current, and
 * connectToLamp opens GATT. The MTU request and then service discovery follow, and discovery ends
 * with the initial reads of factory settings and status. Reads, writes and notification switches
 * become requests grouped in batches: processQueue starts one request, its GATT callback is posted
 * to the main handler and ends it in onRequestDone, which retries it, parses the read data or runs
 * write side effects, then starts the next one. When the app did not cause a disconnect, an
 * auto-connect reconnection starts, bounded by one timeout. closeConnection resets all
 * per-connection state.
 */
package de.cydenor.bicult.services

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import de.cydenor.bicult.applicationPreferences
import de.cydenor.bicult.extensions.extractPin
import de.cydenor.bicult.extensions.isFinished
import de.cydenor.bicult.extensions.toIntArrayList
import de.cydenor.bicult.helper.BluetoothServiceHelper
import de.cydenor.bicult.helper.LumobiBluetoothServiceHelper
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.helper.WrapperHelper
import de.cydenor.bicult.interfaces.BluetoothServiceHelperInterface
import de.cydenor.bicult.models.APIVersion
import de.cydenor.bicult.models.BtNotificationRequest
import de.cydenor.bicult.models.BtReadRequest
import de.cydenor.bicult.models.BtRequest
import de.cydenor.bicult.models.BtRequests
import de.cydenor.bicult.models.BtWriteRequest
import de.cydenor.bicult.models.LuminaireConnectionState
import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.models.SingleEventLiveData
import de.cydenor.bicult.widgets.TemperatureCurvePoint

import io.reactivex.schedulers.Timed
import io.reactivex.subjects.BehaviorSubject

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedList
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit

import no.nordicsemi.android.dfu.DfuServiceInitiator

import timber.log.Timber

/**
 * The app's Bluetooth LE central: it scans for lamps, connects over GATT and runs every read, write
 * and notification through one request queue. What the lamp sends is turned into LuminaireModel
 * state through the helper of the lamp's family.
 *
 * Every queue and connection step runs on the main thread; callers on other threads (timers,
 * executors) and the GATT callbacks are handed over through [handler].
 */
class PairingService(private val context: Context, private val luminaireModel: LuminaireModel) {

    /**
     * The ordinal is the command byte sent after the PIN: Start 0, StopAndDiscardChanges 1,
     * StopAndSaveChanges 2, so reordering the entries changes what the lamp receives.
     */
    enum class LearningModeCommand { Start, StopAndDiscardChanges, StopAndSaveChanges }

    /**
     * Sent by ordinal as well: Blink 0, StopBlink 1, AddLampToGroup 2, RemoveLampFromGroup 3.
     */
    enum class ManageGroupCommand { Blink, StopBlink, AddLampToGroup, RemoveLampFromGroup }

    /**
     * Here the explicit value, not the ordinal, is the byte sent: AddSwitch goes out as 2 and
     * DeleteSwitch as 3.
     */
    enum class ManageSwitchCommand(val value: Int) {
        UpdateTemporaryList(1),
        AddSwitch(2),
        DeleteSwitch(3)
    }

    /**
     * Every lamp seen by the running scan whose name starts with one of the lamp prefixes. A lamp
     * not seen for DEFAULT_SCAN_TIME is dropped with the next scan result.
     */
    val lampsInRangeSubject: BehaviorSubject<List<BluetoothDevice>> = BehaviorSubject.createDefault(emptyList())
    /**
     * Snapshot of the subject's current value; the subject starts with an empty list.
     */
    val lampsInRange: List<BluetoothDevice>
        get() = lampsInRangeSubject.value ?: emptyList()

    /**
     * Set when a connection attempt starts, not when it succeeds, and cleared by
     * disconnectFromLamp or a failed connectGatt; a detected loss keeps it, so the reconnection
     * logs still name the lamp.
     */
    var connectedDeviceName: String = ""
        private set
    /**
     * Set by callers; while true, an ended connection is not counted as lost. connectToLamp resets
     * it.
     */
    var manuallyDisconnected = false
    /**
     * Follows the last value passed to setBicultStatusNotification at the moment of enqueueing,
     * not the result of the descriptor write; closeConnection resets it.
     */
    var areNotificationsEnabled = false
        private set
    /**
     * Main board update errors: the lamp's own code from the update state characteristic, a failed
     * write status, or FIRMWARE_UPDATE_ERROR_RECONNECT_FAILED from the watchdog. postValue lets
     * this be set from any thread.
     */
    val errorCodeLiveData = SingleEventLiveData<Int>()

    /**
     * All queue, connection and timeout state is touched only on the main thread through this
     * handler, so the fields need no locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Replaced per connection in connect, based on the device name.
     */
    private var helper: BluetoothServiceHelperInterface = BluetoothServiceHelper
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Kept after disconnecting, so connectToLamp with forceAttempt and startBluetoothUpdate can
     * still reach the lamp.
     */
    private var lastDevice: BluetoothDevice? = null
    private var isScanning = false
    /**
     * Keyed by address, with the elapsed realtime of the last sighting. Putting an existing key
     * again keeps its place in a LinkedHashMap, so a lamp keeps the list position of its first
     * sighting.
     */
    private val lastSeenLamps = LinkedHashMap<String, Pair<BluetoothDevice, Long>>()

    /**
     * True only between a successful service discovery and closeConnection. processQueue sends
     * nothing while it is false, and an ended connection counts as lost only if it was true.
     */
    private var servicesDiscovered = false
    /**
     * Set by disconnectFromLamp and cleared by connect, so a requested disconnect never starts a
     * reconnection.
     */
    private var isDisconnectRequested = false
    /**
     * Set when a request of a flagged batch starts or when the Bluetooth update starts, and
     * cleared only by the next successful service discovery. A lamp restart in between is
     * therefore not reported as lost.
     */
    private var isConnectionStateHandlingSuppressed = false
    /**
     * True from a detected loss until discovery succeeds, reconnectTimeout fires or
     * disconnectFromLamp runs; while it is true, every ended attempt calls connect again with
     * autoConnect.
     */
    private var isReconnecting = false

    /**
     * Batches in order; the head batch is the one running. Urgent batches go before the first batch
     * without urgent requests, so they run between two requests of a long batch.
     */
    private val requestQueue = LinkedList<BtRequests>()
    /**
     * The one GATT operation awaiting its callback. The Android GATT client handles one operation
     * at a time, so processQueue starts nothing while this is set.
     */
    private var requestInFlight: BtRequest? = null
    /**
     * The batch of the request in flight, kept so a failed retryable write can go back to the
     * front of its batch.
     */
    private var batchInFlight: BtRequests? = null
    /**
     * Keyed by light kind, such as "dimtrue" for the direct dimmer, holding that kind's queued
     * write that has not been started yet. processQueue removes the entry when the write starts.
     */
    private val pendingTimedWrites = HashMap<String, BtWriteRequest>()
    /**
     * Holds the characteristic UUIDs of lockUntilWritten writes. extractStatusData receives the
     * set while the user may still be changing those values.
     */
    private val lockedServices: MutableSet<UUID> = mutableSetOf()
    /**
     * The pending unlock per UUID, so each new write can cancel the previous one and restart the
     * delay.
     */
    private val unlockActions = HashMap<UUID, Runnable>()

    /**
     * Mutable holders passed to extractFactorySettings, which may write into them.
     */
    private val bicultVersion = WrapperHelper(ByteArray(2))
    /**
     * Zero-based index of the last acknowledged main board package, -1 before any; updated in
     * onWritten.
     */
    private val lastUpdatePackageNumber = WrapperHelper(-1)
    /**
     * Total packages of the running main board update; isBurstPackage uses it to make the last
     * package wait for its answer.
     */
    private var mainBoardPackagesTotal = 0
    /**
     * Count of acknowledged packages, reset when an update starts.
     */
    private var mainBoardPackagesSent = 0
    /**
     * Whether the watchdog from startFirmwareUpdateTimeout is active; onWritten re-arms it only
     * while this is true.
     */
    private var isFirmwareUpdateTimeoutRunning = false

    /**
     * Looked up on each use, so it is null without a Bluetooth manager or adapter.
     */
    private val bluetoothAdapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    //region Scanning
    fun startScanning() {
        // A second start while a scan runs does nothing; a failed scan resets the flag in
        // onScanFailed.
        if (isScanning) return
        try {
            // Null when there is no adapter, Bluetooth is off or no LE scanner is available; then
            // no scan starts and isScanning stays false.
            val scanner = bluetoothAdapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
            if (scanner == null) {
                Timber.w("No Bluetooth LE scanner, not scanning")
                return
            }
            // Set before the start, since results may arrive from within startScan.
            isScanning = true
            // With a null filter list every advertisement is reported, and onLampSeen filters by
            // name.
            scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
            Timber.d("Scanning for lamps")
        } catch (e: SecurityException) {
            // Missing Bluetooth permissions show up as SecurityException; the flag goes back so a
            // later call can try again.
            isScanning = false
            Timber.w("No permission to scan: ${e.message}")
        }
    }

    fun stopScanning() {
        if (!isScanning) return
        // Cleared even if stopScan throws, so startScanning can run again; with Bluetooth off no
        // stop call is made.
        isScanning = false
        try {
            bluetoothAdapter?.takeIf { it.isEnabled }?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (e: SecurityException) {
            Timber.w("No permission to stop the scan: ${e.message}")
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = onLampSeen(result.device)

        override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach { onLampSeen(it.device) }

        override fun onScanFailed(errorCode: Int) {
            Timber.e("Scan failed with error $errorCode")
            // Only the flag is reset; the scan does not start again by itself.
            isScanning = false
        }
    }

    /**
     * Nameless devices and names without a lamp prefix are ignored. Each sighting refreshes its
     * own time stamp, then every lamp last seen more than DEFAULT_SCAN_TIME ago is removed.
     * Pruning happens only here, so a lamp that went out of range stays listed until some other
     * lamp is reported.
     */
    private fun onLampSeen(device: BluetoothDevice) {
        val name = nameOf(device) ?: return
        if (LAMP_NAME_PREFIXES.none { name.startsWith(it) }) return
        val now = SystemClock.elapsedRealtime()
        lastSeenLamps[device.address] = Pair(device, now)
        lastSeenLamps.values.removeAll { now - it.second > Prefs.DEFAULT_SCAN_TIME }
        lampsInRangeSubject.onNext(lastSeenLamps.values.map { it.first })
    }

    /**
     * Reading the name can throw SecurityException without the connect permission; the device is
     * then treated as nameless.
     */
    private fun nameOf(device: BluetoothDevice): String? = try {
        device.name
    } catch (e: SecurityException) {
        null
    }
    //endregion

    //region Connection
    /**
     * Connects to the first lamp in range whose name contains [name]. With [forceAttempt] the lamp
     * connected last is tried as well when the scan has not seen it (Bluetooth was off meanwhile).
     * Returns false when there is no such lamp.
     */
    fun connectToLamp(name: String, forceAttempt: Boolean = false): Boolean {
        // A substring match, so a name contained in several lamps' names picks the first in
        // lampsInRange order.
        val device = lampsInRange.firstOrNull { nameOf(it)?.contains(name) == true }
                ?: lastDevice?.takeIf { forceAttempt && nameOf(it)?.contains(name) == true }
        if (device == null) {
            Timber.w("Lamp $name is not in range")
            return false
        }
        bluetoothGatt?.let {
            // The same address reuses the open GATT instead of reconnecting; a different lamp is
            // disconnected first.
            if (it.device.address == device.address) {
                // Still connected (the app was started again): its values come as after a new connection.
                if (servicesDiscovered) {
                    // Only when discovery has already finished; otherwise the pending discovery
                    // reads these values itself.
                    readInitialValues()
                    setBicultStatusNotification(true)
                }
                return true
            }
            disconnectFromLamp()
        }
        // The scan stays off during the connection; disconnectFromLamp with restartScanning starts
        // it again.
        stopScanning()
        // A new connect request cancels an earlier manual disconnect, so a later loss is handled
        // again.
        manuallyDisconnected = false
        return connect(device, false)
    }

    /**
     * Used for connects requested by the user, with autoConnect false for a direct attempt, and
     * for reconnecting after a loss, with autoConnect true so the stack waits until the lamp is
     * reachable again.
     */
    private fun connect(device: BluetoothDevice, autoConnect: Boolean): Boolean {
        val name = nameOf(device) ?: ""
        // Chosen before the factory-settings read, which sets the api version.
        helper = if (name.startsWith(Prefs.LUMOBI_IDENTIFIER)) LumobiBluetoothServiceHelper else BluetoothServiceHelper
        lastDevice = device
        connectedDeviceName = name
        isDisconnectRequested = false
        Timber.i("Connecting to $name")
        // connectGatt returns at once; success is only known from onConnectionStateChange. A null
        // result or missing permission makes the model FAILED and returns false.
        bluetoothGatt = try {
            device.connectGatt(context, autoConnect, gattCallback)
        } catch (e: SecurityException) {
            Timber.w("No permission to connect: ${e.message}")
            null
        }
        if (bluetoothGatt == null) {
            connectedDeviceName = ""
            luminaireModel.bluetoothConnectionState = LuminaireConnectionState.FAILED
            return false
        }
        return true
    }

    /**
     * Ends the connection; it never counts as a lost connection. With [restartScanning] the scan
     * starts again, so the lamp (restarting after an update, or another one) is found anew.
     * Returns the name of the lamp that was connected.
     */
    fun disconnectFromLamp(restartScanning: Boolean = false): String {
        // Captured first because connectedDeviceName is cleared below.
        val name = connectedDeviceName
        // Set before disconnecting, and the reconnection with its timeout is cancelled, so nothing
        // after this counts as a lost connection.
        isDisconnectRequested = true
        isReconnecting = false
        handler.removeCallbacks(reconnectTimeout)
        try {
            bluetoothGatt?.disconnect()
        } catch (e: SecurityException) {
            Timber.w("No permission to disconnect: ${e.message}")
        }
        // Closing right after disconnecting drops the GATT reference, so the later state callback
        // fails the gatt check in onConnectionStateChanged and is ignored.
        closeConnection()
        connectedDeviceName = ""
        luminaireModel.bluetoothConnectionState = LuminaireConnectionState.DISCONNECTED
        Timber.i("Disconnected from $name")
        if (restartScanning) startScanning()
        return name
    }

    /**
     * Resets every per-connection field. Queued batches are dropped without their finished
     * broadcasts, and so are the request in flight, timed writes and locks. The model's init flags
     * are cleared so the next connection reads and initializes again. Posted unlock runnables stay
     * and only remove from the cleared set.
     */
    private fun closeConnection() {
        try {
            bluetoothGatt?.close()
        } catch (e: SecurityException) {
            Timber.w("No permission to close the connection: ${e.message}")
        }
        bluetoothGatt = null
        servicesDiscovered = false
        requestInFlight = null
        batchInFlight = null
        requestQueue.clear()
        pendingTimedWrites.clear()
        lockedServices.clear()
        areNotificationsEnabled = false
        luminaireModel.didInitializeValues = false
        luminaireModel.didInitSettings = false
    }

    private fun onConnectionStateChanged(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Callbacks from a GATT object that was closed or replaced are ignored.
        if (gatt != bluetoothGatt) return
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            Timber.i("Connected to $connectedDeviceName, discovering services")
            // A larger MTU lets long status values arrive in one notification.
            handler.postDelayed({
                if (gatt == bluetoothGatt && !gatt.requestMtu(MTU)) gatt.discoverServices()
            }, Prefs.SERVICE_DISCOVERY_DELAY)
            return
        }
        // Other states reported with success, such as connecting, are ignored. Any non-success
        // status, whatever the state, falls through and ends the connection.
        if (newState != BluetoothProfile.STATE_DISCONNECTED && status == BluetoothGatt.GATT_SUCCESS) return

        // Read before closeConnection resets it: only a connection that had finished discovery can
        // be lost, and an attempt that never got there has failed.
        val wasConnected = servicesDiscovered
        // Kept because reconnecting needs the device after the GATT has been closed.
        val device = gatt.device
        // A lamp that reboots during a batch (reset, disband, group save) and Bluetooth switched
        // off are no lost connections.
        val isLost = wasConnected && !isDisconnectRequested && !manuallyDisconnected &&
                !isConnectionStateHandlingSuppressed && bluetoothAdapter?.isEnabled == true
        Timber.i("Connection to $connectedDeviceName ended (status $status, lost: $isLost)")
        // Closed in every case, so each reconnection attempt gets a fresh GATT.
        closeConnection()
        if (isLost) {
            luminaireModel.bluetoothConnectionState = LuminaireConnectionState.DISCONNECTED
            // BluetoothBroadcastReceiver opens the lost-connection screen on this.
            context.sendBroadcast(Intent(Prefs.INTENT_ACTION_BLUETOOTH_LOST_CONNECTION))
            // The lamp is taken back as soon as it is there again, for the same time the lost
            // connection screen waits.
            isReconnecting = true
            // Posted once per loss: later failed attempts go through the isReconnecting branch
            // without re-arming it, so the whole reconnection is bounded by one
            // DEFAULT_RECONNECTION_TIMEOUT.
            handler.postDelayed(reconnectTimeout, Prefs.DEFAULT_RECONNECTION_TIMEOUT)
        }
        if (isReconnecting) {
            // Also reached when an autoConnect attempt ends with an error, which starts the next
            // attempt.
            connect(device, true)
        } else {
            // Without reconnection, an established connection ends as DISCONNECTED and an attempt
            // that never finished discovery ends as FAILED.
            luminaireModel.bluetoothConnectionState =
                    if (wasConnected) LuminaireConnectionState.DISCONNECTED else LuminaireConnectionState.FAILED
        }
    }

    /**
     * Gives up reconnecting: the waiting autoConnect GATT is closed and the state becomes FAILED.
     * No close broadcast is sent here.
     */
    private val reconnectTimeout = Runnable {
        if (isReconnecting) {
            Timber.w("Could not reconnect to $connectedDeviceName")
            isReconnecting = false
            closeConnection()
            luminaireModel.bluetoothConnectionState = LuminaireConnectionState.FAILED
        }
    }

    private fun handleServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (gatt != bluetoothGatt) return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Timber.e("Service discovery failed with status $status")
            // disconnectFromLamp sets DISCONNECTED; the next line overrides it with FAILED.
            disconnectFromLamp()
            luminaireModel.bluetoothConnectionState = LuminaireConnectionState.FAILED
            return
        }
        // Success ends a reconnection and any suppression started for a lamp restart, and stops
        // the reconnect timeout.
        servicesDiscovered = true
        isConnectionStateHandlingSuppressed = false
        handler.removeCallbacks(reconnectTimeout)
        luminaireModel.bluetoothConnectionState = LuminaireConnectionState.CONNECTED
        context.sendBroadcast(Intent(Prefs.INTENT_ACTION_BLUETOOTH_CONNECTED))
        context.sendBroadcast(Intent(Prefs.INTENT_ACTION_BLUETOOTH_SERVICES_DISCOVERED))
        // After a reconnection, the lost-connection action with the close extra tells the
        // lost-connection screen that the lamp is back.
        if (isReconnecting) {
            isReconnecting = false
            context.sendBroadcast(Intent(Prefs.INTENT_ACTION_BLUETOOTH_LOST_CONNECTION)
                    .putExtra(Prefs.INTENT_EXTRA_BLUETOOTH_LOST_CONNECTION_CLOSE, true))
        }
        readInitialValues()
    }

    /** The first reads of a connection go before anything queued while it was not there. */
    private fun readInitialValues() {
        // addFirst also goes in front of a batch that is partly sent: the request in flight
        // completes, then these reads run before the rest of that batch. Factory settings come
        // first, since they set the API version that later parsing and the choice of update files
        // depend on. INTENT_EXTRA_BLUETOOTH_INITIAL_READ_WRITE_FINISHED is broadcast after both
        // reads.
        requestQueue.addFirst(BtRequests(
                Prefs.INTENT_EXTRA_BLUETOOTH_INITIAL_READ_WRITE_FINISHED,
                LinkedList(listOf(
                        BtReadRequest(helper.factorySettingsServiceUUID, helper.baseServiceUUID),
                        BtReadRequest(helper.lampInfoServiceUUID, helper.baseServiceUUID)
                ))
        ))
        processQueue()
    }

    /**
     * Each callback only posts to the main handler. On the older API paths the value is copied
     * first, since the characteristic object's value can change before the posted block runs.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post { onConnectionStateChanged(gatt, status, newState) }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // Discovery follows once, whatever MTU or status came back; the servicesDiscovered
            // check avoids a second discovery when the MTU changes later.
            handler.post { if (gatt == bluetoothGatt && !servicesDiscovered) gatt.discoverServices() }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post { handleServicesDiscovered(gatt, status) }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            // Results are matched to the request in flight by order only; onRequestDone does not
            // compare UUIDs.
            handler.post { if (gatt == bluetoothGatt) onRequestDone(value, status) }
        }

        @Suppress("OVERRIDE_DEPRECATION") // called below API 33 only
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION") val value = characteristic.value?.copyOf() ?: ByteArray(0)
            handler.post { if (gatt == bluetoothGatt) onRequestDone(value, status) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            handler.post { if (gatt == bluetoothGatt) onRequestDone(null, status) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Descriptor writes complete notification requests.
            handler.post { if (gatt == bluetoothGatt) onRequestDone(null, status) }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            // Notifications are not requests: they go to handleValue without a request and do not
            // advance the queue.
            handler.post { if (gatt == bluetoothGatt) handleValue(characteristic.uuid, value, null) }
        }

        @Suppress("OVERRIDE_DEPRECATION") // called below API 33 only
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION") val value = characteristic.value?.copyOf() ?: ByteArray(0)
            handler.post { if (gatt == bluetoothGatt) handleValue(characteristic.uuid, value, null) }
        }
    }
    //endregion

    //region Queue
    private fun enqueue(requests: BtRequests) {
        // At once on the main thread, so a command sent just before disconnectFromLamp (group save,
        // disband) goes out before the connection ends.
        if (Looper.myLooper() == Looper.getMainLooper()) addToQueue(requests) else handler.post { addToQueue(requests) }
    }

    /**
     * An empty identifier means no broadcast when the batch finishes; the flag suppresses
     * lost-connection handling from the first request of the batch on.
     */
    private fun enqueue(requests: List<BtRequest>, identifier: String = "", suppressConnectionStateHandling: Boolean = false) {
        enqueue(BtRequests(identifier, LinkedList(requests), suppressConnectionStateHandling))
    }

    private fun addToQueue(requests: BtRequests) {
        // A clearAll write first drops every queued batch; a request already in flight still
        // completes.
        if (requests.requests.any { it is BtWriteRequest && it.clearAll }) requestQueue.clear()
        // Example: with the queue [A urgent, B, C], a new urgent batch U goes to index 1, giving
        // [A, U, B, C]. When every batch is urgent, or the queue is empty, it goes to the end.
        // Index 0 is taken when the running head batch is not urgent, so U runs before the rest of
        // that batch.
        val index = if (requests.containsUrgentRequests) {
            requestQueue.indexOfFirst { !it.containsUrgentRequests }.takeIf { it >= 0 } ?: requestQueue.size
        } else {
            requestQueue.size
        }
        requestQueue.add(index, requests)
        processQueue()
    }

    /**
     * A light value written with a time stamp replaces the not yet sent value of the same kind; a
     * value older than the one waiting is dropped.
     */
    private fun enqueueTimedWrite(kind: String, request: BtWriteRequest) {
        // Always posted, even on the main thread, so it runs after work already posted.
        handler.post {
            val waiting = pendingTimedWrites[kind]
            // Example: a waiting dim write stamped 100 and a new one stamped 90 means the new one
            // is dropped. A new one stamped 120, or 100, takes the waiting write out of its batch,
            // removes that batch if isFinished reports it, and queues the new write as its own
            // batch. A write already started is no longer in pendingTimedWrites and stays
            // untouched.
            if (waiting != null && waiting.timeStamp > request.timeStamp) return@post
            requestQueue.firstOrNull { batch -> batch.requests.any { it === waiting } }?.let { batch ->
                batch.requests.removeAll { it === waiting }
                if (batch.isFinished()) requestQueue.removeAll { it === batch }
            }
            pendingTimedWrites[kind] = request
            addToQueue(BtRequests(requests = LinkedList(listOf(request))))
        }
    }

    fun clearQueue() {
        // Queued batches go without their finished broadcasts; the request in flight still
        // completes.
        handler.post {
            requestQueue.clear()
            pendingTimedWrites.clear()
        }
    }

    /**
     * Takes requests from the head batch until one starts. A batch that runs empty is removed and
     * finished, so its broadcast comes only when processQueue runs after its last request
     * completes. A request that cannot start because of a missing characteristic, a refusal by the
     * stack or no permission is logged and skipped.
     */
    private fun processQueue() {
        val gatt = bluetoothGatt ?: return
        if (requestInFlight != null || !servicesDiscovered) return
        while (requestQueue.isNotEmpty()) {
            val batch = requestQueue.first()
            val request = batch.requests.pollFirst()
            if (request == null) {
                requestQueue.removeFirst()
                onBatchFinished(batch)
                continue
            }
            // Set when any request of such a batch starts, and not cleared when the batch ends.
            if (batch.suppressConnectionStateHandling) isConnectionStateHandlingSuppressed = true
            // Once started, a timed write can no longer be replaced.
            pendingTimedWrites.values.removeAll { it === request }
            if (execute(gatt, request)) {
                requestInFlight = request
                batchInFlight = batch
                return
            }
            Timber.w("Could not start $request")
        }
    }

    @Suppress("DEPRECATION")
    private fun execute(gatt: BluetoothGatt, request: BtRequest): Boolean = try {
        val characteristic = gatt.getService(request.serviceUUID)?.getCharacteristic(request.characteristicUUID)
        when {
            characteristic == null -> false
            request is BtReadRequest -> gatt.readCharacteristic(characteristic)
            request is BtWriteRequest -> {
                // Bonding is started next to the write, without waiting for it.
                if (request.requiresBonding && gatt.device.bondState == BluetoothDevice.BOND_NONE) gatt.device.createBond()
                // Locked when the write starts, so status values that arrive while it is in flight
                // are already held back.
                if (request.lockUntilWritten) lockedServices.add(request.characteristicUUID)
                // Burst packages are written without response; every other write waits for the
                // lamp's acknowledgement.
                characteristic.writeType = if (isBurstPackage(request)) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                characteristic.value = request.data
                gatt.writeCharacteristic(characteristic)
            }
            request is BtNotificationRequest -> {
                // A notification needs both the local setCharacteristicNotification and the
                // descriptor write on the lamp; without the descriptor the request counts as not
                // started.
                val descriptor = characteristic.getDescriptor(helper.gattDescriptorServiceUUID)
                if (gatt.setCharacteristicNotification(characteristic, request.enable) && descriptor != null) {
                    descriptor.value = if (request.enable) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    gatt.writeDescriptor(descriptor)
                } else false
            }
            else -> false
        }
    } catch (e: SecurityException) {
        Timber.w("No permission for $request: ${e.message}")
        false
    }

    private fun onRequestDone(value: ByteArray?, status: Int) {
        // Without a request in flight the callback is ignored.
        val request = requestInFlight ?: return
        requestInFlight = null
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Timber.w("$request ended with status $status")
            // Each write gets one retry: the flag is cleared and the write goes back to the front
            // of its batch. A failed main board package that has used its retry aborts the update.
            // Other failed requests are dropped and the queue moves on.
            if (request is BtWriteRequest && request.allowRetry) {
                request.allowRetry = false
                batchInFlight?.requests?.addFirst(request)
            } else if (request is BtWriteRequest && request.characteristicUUID == helper.sendMainboardUpdatePackageServiceUUID) {
                abortMainBoardUpdate(status)
            }
        } else if (request is BtReadRequest && value != null) {
            handleValue(request.characteristicUUID, value, request)
        } else if (request is BtWriteRequest) {
            onWritten(request)
        }
        processQueue()
    }

    private fun onWritten(request: BtWriteRequest) {
        if (request.lockUntilWritten) {
            // The lamp's status keeps the user's value until the touch has ended.
            val uuid = request.characteristicUUID
            // Each acknowledged write cancels the previous unlock, so the lock ends
            // DEFAULT_TIMEOUT_AFTER_STOP_TOUCH after the last write of that characteristic.
            unlockActions[uuid]?.let { handler.removeCallbacks(it) }
            val unlock = Runnable { lockedServices.remove(uuid) }
            unlockActions[uuid] = unlock
            handler.postDelayed(unlock, Prefs.DEFAULT_TIMEOUT_AFTER_STOP_TOUCH)
        }
        if (request.characteristicUUID == helper.sendMainboardUpdatePackageServiceUUID) {
            // Example: after the third acknowledged package the count is 3 and
            // lastUpdatePackageNumber is 2, the zero-based index of that package.
            mainBoardPackagesSent++
            lastUpdatePackageNumber.value = mainBoardPackagesSent - 1
            luminaireModel.sendUpdatepackagesSubject.onNext(mainBoardPackagesSent)
            // Re-armed at once: a posted re-arm would outlive the end of the batch.
            if (isFirmwareUpdateTimeoutRunning) {
                handler.removeCallbacks(firmwareUpdateTimeout)
                handler.postDelayed(firmwareUpdateTimeout, Prefs.DEFAULT_PAIRING_TIMEOUT)
            }
        }
    }

    private fun onBatchFinished(batch: BtRequests) {
        // Model side effects per known identifier come first; then any batch with an identifier is
        // broadcast under it as the action.
        when (batch.identifier) {
            Prefs.INTENT_EXTRA_BLUETOOTH_READ_SETTINGS_FINAL -> luminaireModel.didInitSettings = true
            IDENTIFIER_FACTORY_RESET -> luminaireModel.factoryResetClickedSubject.onNext(false)
            IDENTIFIER_MAIN_BOARD_UPDATE -> {
                handler.removeCallbacks(firmwareUpdateTimeout)
                isFirmwareUpdateTimeoutRunning = false
                luminaireModel.firmwareUpdateFinishedSubject.onNext(true)
            }
        }
        if (batch.identifier.isNotEmpty()) {
            Timber.d("Finished ${batch.identifier}")
            context.sendBroadcast(Intent(batch.identifier))
        }
    }
    //endregion

    //region What the lamp sends
    /**
     * Factory settings and status go to the helper; the rest to [handleOtherValue]. The model's
     * UI-update flag keeps BicultService from writing these values back to the lamp.
     */
    private fun handleValue(uuid: UUID, data: ByteArray, request: BtReadRequest?) {
        // Computed before parsing: values count as initial until the first status of this
        // connection has been taken over. Factory settings read earlier are therefore parsed as
        // initial too.
        val isInitial = !luminaireModel.didInitializeValues
        var isStatus = false
        // Reset in finally, so a parse exception never leaves the flag set.
        luminaireModel.isUiUpdate = true
        try {
            when {
                // Factory settings count only from a read; a notification with that UUID goes
                // through handleOtherValue.
                request != null && uuid == helper.factorySettingsServiceUUID -> {
                    helper.extractFactorySettings(data, isInitial, luminaireModel, bicultVersion, lastUpdatePackageNumber)
                    // Stored and used right away, since the update file choice depends on the API
                    // version extractFactorySettings has set.
                    applicationPreferences.apiVersion = luminaireModel.apiVersion
                    selectUpdateFiles()
                }
                uuid == helper.lampInfoServiceUUID -> {
                    // Status comes from reads and notifications alike; the locked set lets the
                    // helper keep values the user is still changing.
                    helper.extractStatusData(data, isInitial, WrapperHelper(luminaireModel), lockedServices)
                    isStatus = true
                }
                // Empty values are dropped, since most branches read data[0].
                data.isNotEmpty() -> handleOtherValue(uuid, data)
            }
        } catch (e: Exception) {
            // A value that is too short throws here; the model keeps whatever was set before the
            // error.
            Timber.e(e, "Could not take over the value of $uuid")
        } finally {
            luminaireModel.isUiUpdate = false
        }
        // Only a status value completes initialization, and only once per connection.
        if (isStatus && isInitial) luminaireModel.didInitializeValues = true
    }

    private fun handleOtherValue(uuid: UUID, data: ByteArray) {
        val model = luminaireModel
        when (uuid) {
            helper.aliasServiceUUID -> model.lampName = data.toText()
            helper.turnOnBehaviourServiceUUID -> model.reactivationBehavior = data[0].toInt()
            helper.motionDetectorDirectActiveServiceUUID -> model.directLight.isMotionSensorActive = data[0] != ZERO
            helper.motionDetectorIndirectActiveServiceUUID -> model.indirectLight.isMotionSensorActive = data[0] != ZERO
            helper.motionDetectorDirectToggleLightServiceUUID -> model.directLight.motionDetectorCanToggleLight = data[0] != ZERO
            helper.motionDetectorIndirectToggleLightServiceUUID -> model.indirectLight.motionDetectorCanToggleLight = data[0] != ZERO
            helper.motionDetectorDirectSensitivityServiceUUID -> model.directLight.motionDetectorSensitivity = data[0].toInt()
            helper.motionDetectorIndirectSensitivityServiceUUID -> model.indirectLight.motionDetectorSensitivity = data[0].toInt()
            // The timer byte is read unsigned, so byte -1 gives 255, while sensitivity and turn-on
            // behaviour keep the signed value.
            helper.motionDetectorDirectShutdownTimerServiceUUID -> model.directLight.motionDetectorShutdownTimer = data[0].toInt() and 0xFF
            helper.motionDetectorIndirectShutdownTimerServiceUUID -> model.indirectLight.motionDetectorShutdownTimer = data[0].toInt() and 0xFF
            helper.brightnessSensorDirectActiveServiceUUID -> model.isBrightnessSensorActive = data[0] != ZERO
            // Two bytes per curve point; an odd trailing byte is dropped by the integer division,
            // so 7 bytes give 3 values.
            helper.hclCurveReadServiceUUID -> model.hclValues = IntArray(data.size / 2) { helper.bytesToUnsignedShort(data[2 * it], data[2 * it + 1]) }
            // Accepted only when the first byte is the identifier for the current API version;
            // byte 1 is the advanced-mode flag.
            helper.appSpecificDataServiceUUID -> if (data[0] == appSpecificDataIdentifier() && data.size >= 2) {
                model.isHclAdvancedModeActive = data[1] != ZERO
                // Only complete triples are read: for 11 bytes the indices are 2, 5 and 8, giving
                // three handles, while 10 bytes give two and ignore the partial rest.
                val handles = (2..data.size - 3 step 3).map { intArrayOf(data[it].toInt() and 0xFF, helper.bytesToUnsignedShort(data[it + 1], data[it + 2])) }
                // Without handles the earlier ones stay.
                if (handles.isNotEmpty()) model.hclSimpleModeHandles = handles
            }
            // The value is cut into 6-byte addresses; a shorter trailing chunk and entries of only
            // zero bytes are dropped.
            helper.temporarySwitchListUUID -> model.switches = data.toList().chunked(SWITCH_ADDRESS_BYTE_COUNT)
                    .filter { address -> address.size == SWITCH_ADDRESS_BYTE_COUNT && address.any { it != ZERO } }
                    .map { it.toByteArray() }
            helper.networkParametersServiceUUID -> {
                model.pin = data.extractPin()
                // The serial number is bytes 8 to 19, read only when all 12 are present.
                if (data.size >= 8 + SERIAL_BYTE_COUNT) model.serialNumber = data.copyOfRange(8, 8 + SERIAL_BYTE_COUNT).toText()
            }
            helper.groupNameServiceUUID -> model.groupName = data.toText()
            helper.lampsInGroupServiceUUID -> model.serialsInGroup = data.toSerials()
            helper.lampsWithoutGroupServiceUUID -> model.serialsWithoutGroup = data.toSerials()
            helper.updateStateServiceUUID -> {
                // A one-byte value is read as if its second byte were zero; 0 means no error.
                val errorCode = helper.bytesToUnsignedShort(data[0], data.getOrElse(1) { ZERO })
                if (errorCode != 0) abortMainBoardUpdate(errorCode)
            }
            else -> helper.handleCharacteristic(uuid, data, WrapperHelper(model))
        }
    }

    /**
     * Trailing NUL padding is cut off, so fixed-size fields give only their text.
     */
    private fun ByteArray.toText() = String(this, Charsets.UTF_8).trimEnd('\u0000')

    /**
     * Slots of only NUL padding turn into empty text and are dropped.
     */
    private fun ByteArray.toSerials() = toList().chunked(SERIAL_BYTE_COUNT).map { it.toByteArray().toText() }.filter { it.isNotEmpty() }

    /**
     * Update files ship in assets/<family folder>/ as
     * <family fwIdentifier><controller fwIdentifier><version><api fwIdentifier>.bin (main board) and
     * <family bleIdentifier><version><api fwIdentifier>.zip (Bluetooth), e.g. bicult/bc_hp_2.31.bin;
     * the newest fitting file of each kind is taken.
     */
    private fun selectUpdateFiles() {
        // Reads the assets folder of the lamp family; a missing or unreadable folder gives no
        // files, so both paths become null and both versions 0.0.
        val folder = luminaireModel.luminaireFamily.updateFolder
        val files = try {
            context.assets.list(folder)?.toList()
        } catch (e: IOException) {
            null
        } ?: emptyList()
        val apiIdentifier = luminaireModel.apiVersion.fwIdentifier
        val firmware = newestFile(files, luminaireModel.luminaireFamily.fwIdentifier + luminaireModel.controllerType.fwIdentifier, "$apiIdentifier.bin")
        val ble = newestFile(files, luminaireModel.luminaireFamily.bleIdentifier, "$apiIdentifier.zip")
        luminaireModel.filePathFirmwareUpdate = firmware?.let { "$folder/${it.first}" }
        luminaireModel.fileFirmwareVersion = firmware?.second ?: 0.0
        luminaireModel.filePathBleUpdate = ble?.let { "$folder/${it.first}" }
        luminaireModel.fileBleVersion = ble?.second ?: 0.0
        Timber.d("Update files: $firmware, $ble")
    }

    /**
     * The version is the text between prefix and suffix read as a Double; files where that is no
     * number are skipped. For <prefix>2.31<suffix> and <prefix>2.4<suffix> the versions are 2.31
     * and 2.4, and 2.4 wins, because the comparison is numeric rather than by version parts.
     */
    private fun newestFile(files: List<String>, prefix: String, suffix: String): Pair<String, Double>? =
            files.filter { it.startsWith(prefix) && it.endsWith(suffix) }
                    .mapNotNull { file -> file.removePrefix(prefix).removeSuffix(suffix).toDoubleOrNull()?.let { Pair(file, it) } }
                    .maxByOrNull { it.second }
    //endregion

    //region Status and settings
    fun getBicultStatus() {
        enqueue(listOf(BtReadRequest(helper.lampInfoServiceUUID, helper.baseServiceUUID)))
    }

    fun setBicultStatusNotification(enable: Boolean) {
        // Changes at once, before the descriptor write runs and even if it fails.
        areNotificationsEnabled = enable
        enqueue(listOf(BtNotificationRequest(helper.lampInfoServiceUUID, helper.baseServiceUUID, enable)))
    }

    fun initializeSettingsData() {
        // This identifier makes onBatchFinished set didInitSettings before broadcasting.
        enqueue(helper.generateSettingsDataList(luminaireModel), Prefs.INTENT_EXTRA_BLUETOOTH_READ_SETTINGS_FINAL)
    }

    fun writeMotionDetectorSensitivityMessage(sensitivity: Int, isDirect: Boolean) {
        enqueue(helper.writeMotionDetectorSensitivityMessage(sensitivity, isDirect, WrapperHelper(luminaireModel)))
    }

    fun writeMotionDetectorShutdownMessage(shutdownTime: Int, isDirect: Boolean) {
        enqueue(helper.writeMotionDetectorShutdownMessage(shutdownTime, isDirect, WrapperHelper(luminaireModel)))
    }

    fun writeMotionDetectorCanToggleLightMessage(canToggleLight: Boolean, isDirect: Boolean) {
        enqueue(helper.writeMotionDetectorCanToggleLightMessage(canToggleLight, isDirect, WrapperHelper(luminaireModel)))
    }

    fun writeMotionDetectorIsActiveMessage(isActive: Boolean, isDirect: Boolean) {
        enqueue(helper.writeMotionDetectorIsActiveMessage(isActive, isDirect, WrapperHelper(luminaireModel)))
    }

    fun writeBrightnessSensorMessage(isActive: Boolean) {
        // Booleans are sent as one byte, 1 or 0.
        enqueue(listOf(write(helper.brightnessSensorDirectActiveServiceUUID, isActive.toByteArray())))
    }

    fun writeManualIndirectMode(isManual: Boolean) {
        enqueue(listOf(write(helper.manualIndirectModeServiceUUID, isManual.toByteArray())))
    }

    fun setAlias(alias: String) {
        // Cut to at most ALIAS_BYTE_COUNT_MAX bytes of UTF-8, not characters.
        enqueue(listOf(write(helper.aliasServiceUUID, alias.toBytes(Prefs.ALIAS_BYTE_COUNT_MAX))))
    }

    fun resetToFactorySettings() {
        // The flag marks the restart after the reset as no loss; when the batch finishes, the
        // model's factory reset subject gets false.
        enqueue(listOf(write(helper.resetToFactorySettingsServiceUUID, byteArrayOf(1))), IDENTIFIER_FACTORY_RESET, true)
    }

    fun setTurnOnBehaviourState(state: Int) {
        enqueue(listOf(write(helper.turnOnBehaviourServiceUUID, byteArrayOf(state.toByte()))))
    }

    /**
     * The lamp's clock: seconds since 1970 and the local offset to UTC in seconds (Int32 each),
     * then latitude and longitude (Float32), all little-endian.
     */
    fun setClock(lat: Float, lng: Float) {
        // getOffset(now) includes daylight saving time at this moment, so UTC+2 gives 7200. Four
        // 4-byte fields make 16 bytes.
        val now = System.currentTimeMillis()
        val data = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putInt((now / 1000).toInt())
                .putInt(TimeZone.getDefault().getOffset(now) / 1000)
                .putFloat(lat)
                .putFloat(lng)
                .array()
        enqueue(listOf(write(helper.clockServiceUUID, data)))
    }

    /**
     * The curve (kelvin as UInt16 each) goes to both curve characteristics. The handles and the
     * mode are kept on the lamp's app-specific data: identifier, advanced mode, then per handle its
     * quarter-hour index (one byte) and kelvin (UInt16).
     */
    fun setHclCurveValues(values: IntArray, handles: List<Pair<Int, Int>>? = null, isAdvancedMode: Boolean = false, isReset: Boolean = false) {
        // Each kelvin value becomes the helper's bytes, joined in order.
        val curve = values.flatMap { helper.toByteArray(it).asList() }.toByteArray()
        val requests = mutableListOf<BtRequest>(
                write(helper.hclCurveWriteDirectServiceUUID, curve),
                write(helper.hclCurveWriteIndirectServiceUUID, curve)
        )
        // Stored in the preferences and the model before the writes are even sent.
        applicationPreferences.setHclTransmissionValues(values)
        luminaireModel.hclValuesBackingField = values
        if (handles != null) {
            // A reset always stores simple mode.
            luminaireModel.isHclAdvancedModeActive = isAdvancedMode && !isReset
            // Handles pair with SUNRISE, NOON and SUNSET by position, and zip stops at the shorter
            // list, so extra handles are sent but not saved.
            HANDLE_TYPES.zip(handles).forEach { (type, handle) -> applicationPreferences.saveHandle(type, handle.first, handle.second) }
            luminaireModel.hclSimpleModeHandles = handles.toIntArrayList()
            // With UInt16 kelvin, three handles give 2 + 3 × 3 = 11 bytes, the layout
            // handleOtherValue parses back.
            val appSpecificData = byteArrayOf(appSpecificDataIdentifier(), luminaireModel.isHclAdvancedModeActive.toByteArray()[0]) +
                    handles.flatMap { listOf(it.first.toByte()) + helper.toByteArray(it.second).asList() }
            requests.add(write(helper.appSpecificDataServiceUUID, appSpecificData))
        }
        enqueue(requests)
    }

    /**
     * Called every second while calibrating, so a batch is sent per call.
     */
    fun writeBrightnessCalibrationMessage(mode: Int, forDirect: Boolean = false) {
        // Every call is its own batch, and the identifier is broadcast when it ends.
        enqueue(helper.generateBrightnessCalibrationMessage(mode, luminaireModel, forDirect), Prefs.INTENT_EXTRA_BLUETOOTH_WRITE_CALIBRATION)
    }
    //endregion

    //region Light control
    fun powerLight(isDirect: Boolean, isOn: Timed<Boolean>) {
        val uuid = if (isDirect) helper.directLightOnOffServiceUUID else helper.indirectLightOnOffServiceUUID
        // The kind includes the side ("powertrue" or "powerfalse"), so direct and indirect values
        // replace only their own kind.
        enqueueTimedWrite("power$isDirect", lightWrite(uuid, helper.generatePowerLightData(isDirect, isOn), isOn))
    }

    fun dimLight(isDirect: Boolean, dimValue: Timed<Int>) {
        val uuid = if (isDirect) helper.directLightDimServiceUUID else helper.indirectLightDimServiceUUID
        enqueueTimedWrite("dim$isDirect", lightWrite(uuid, helper.generateDimLightData(isDirect, dimValue), dimValue))
    }

    fun setLightTemperature(temperature: Timed<Int>) {
        enqueueTimedWrite("temperature", lightWrite(helper.lightTemperatureServiceUUID,
                helper.generateLightTemperatureData(temperature, luminaireModel), temperature))
    }

    fun toggleAutoMode() {
        // The helper's request is made urgent, so it runs ahead of long batches.
        enqueue(listOf(helper.toggleAutoMode().copy(isUrgent = true)))
    }

    fun setSceneValues(direct: Int, indirect: Int, kelvin: Int) {
        enqueue(listOf(helper.setSceneValues(direct, indirect, kelvin).copy(isUrgent = true)))
    }

    /**
     * Sends the light values taken before the HCL demo back to the lamp.
     */
    fun restoreLuminaireData(kelvin: Int, indirectValue: Int, indirectOn: Boolean, directValue: Int, directOn: Boolean) {
        // All five share one time stamp and have different kinds, so none replaces another; each
        // replaces only an older waiting write of its own kind.
        val now = System.currentTimeMillis()
        setLightTemperature(Timed(kelvin, now, TimeUnit.MILLISECONDS))
        dimLight(false, Timed(indirectValue, now, TimeUnit.MILLISECONDS))
        powerLight(false, Timed(indirectOn, now, TimeUnit.MILLISECONDS))
        dimLight(true, Timed(directValue, now, TimeUnit.MILLISECONDS))
        powerLight(true, Timed(directOn, now, TimeUnit.MILLISECONDS))
    }

    /**
     * The Timed value's time in milliseconds orders the writes in enqueueTimedWrite. Urgent puts
     * them ahead of long batches, and the lock holds back status values for them until after the
     * write.
     */
    private fun lightWrite(uuid: UUID, data: ByteArray, timed: Timed<*>) = BtWriteRequest(
            uuid, data, serviceOf(uuid), timed.time(TimeUnit.MILLISECONDS), isUrgent = true, lockUntilWritten = true
    )
    //endregion

    //region Groups and switches
    /**
     * Reads group name, group members and the network parameters (network id and PIN as Int32,
     * then the lamp's serial number); INTENT_ACTION_NETWORK_PARAMETERS follows when all are read.
     */
    fun getNetworkParameters() {
        // The identifier is broadcast after the third read has been handled.
        enqueue(listOf(
                read(helper.groupNameServiceUUID),
                read(helper.lampsInGroupServiceUUID),
                read(helper.networkParametersServiceUUID)
        ), Prefs.INTENT_ACTION_NETWORK_PARAMETERS)
    }

    fun setGroupName(name: String) {
        enqueue(listOf(write(helper.groupNameServiceUUID, name.toBytes(Prefs.GROUPNAME_BYTE_COUNT_MAX))))
    }

    fun createGroup(name: String, pin: Int) {
        // Old PIN, then new PIN, Int32 each. The model takes the new PIN before the write is sent,
        // so later withPin payloads use it.
        val requests = listOf(
                write(helper.pinServiceUUID, helper.toInt32ByteArray(luminaireModel.pin) + helper.toInt32ByteArray(pin)),
                write(helper.groupNameServiceUUID, name.toBytes(Prefs.GROUPNAME_BYTE_COUNT_MAX))
        )
        luminaireModel.pin = pin
        enqueue(requests, Prefs.INTENT_ACTION_GROUP_CREATION)
    }

    fun changePin(oldPin: Int, newPin: Int) {
        // The payload is already built, so updating the model's PIN afterwards does not change it.
        enqueue(listOf(write(helper.pinServiceUUID, helper.toInt32ByteArray(oldPin) + helper.toInt32ByteArray(newPin))), Prefs.INTENT_ACTION_PIN_CHANGE)
        luminaireModel.pin = newPin
    }

    /**
     * [wholeGroup] disbands the group, otherwise only this lamp leaves it. The lamp restarts.
     */
    fun sendDisbandGroupMessage(wholeGroup: Boolean) {
        // PIN plus 1 for the whole group or 0 is 5 bytes; withPin pads it to 8.
        enqueue(listOf(write(helper.disbandGroupServiceUUID, withPin(wholeGroup.toByteArray()))), Prefs.INTENT_ACTION_DISBAND_GROUP, true)
    }

    fun sendShareSettingsMessage() {
        // Only the PIN, padded to 8 bytes.
        enqueue(listOf(write(helper.shareSettingsServiceUUID, withPin())))
    }

    /**
     * Saving the group changes restarts the lamp.
     */
    fun sendLearningModeMessage(command: LearningModeCommand) {
        val isStop = command != LearningModeCommand.Start
        // Only stop commands get a broadcast identifier; only StopAndSaveChanges suppresses
        // lost-connection handling for the restart.
        enqueue(listOf(write(helper.learningModeServiceUUID, withPin(byteArrayOf(command.ordinal.toByte())))),
                if (isStop) Prefs.INTENT_ACTION_LEARNING_MODE_STOP else "",
                command == LearningModeCommand.StopAndSaveChanges)
    }

    fun sendManageGroupCommand(command: ManageGroupCommand, lampSerial: String) {
        // The serial is ASCII, padded with zeros or cut to 12 bytes, so the payload is 4 + 1 + 12
        // = 17 bytes.
        val requests = mutableListOf<BtRequest>(write(helper.manageGroupServiceUUID,
                withPin(byteArrayOf(command.ordinal.toByte()), lampSerial.toByteArray(Charsets.US_ASCII).copyOf(SERIAL_BYTE_COUNT))))
        // Membership changes are followed by reads of both lists, so the model shows the new
        // membership.
        if (command == ManageGroupCommand.AddLampToGroup || command == ManageGroupCommand.RemoveLampFromGroup) {
            requests.add(read(helper.lampsInGroupServiceUUID))
            requests.add(read(helper.lampsWithoutGroupServiceUUID))
        }
        enqueue(requests)
    }

    fun setSmartConnectLampsInRangeNotifications(enable: Boolean) {
        val uuid = helper.lampsWithoutGroupServiceUUID
        // Enabling also reads the list once, so it is there without waiting for a notification.
        enqueue(listOf(BtNotificationRequest(uuid, serviceOf(uuid), enable)) + if (enable) listOf(read(uuid)) else emptyList())
    }

    fun addSwitchToGroup(sourceAddress: ByteArray, securityKey: String) {
        // The security key is hex text, two characters per byte: "0A1f" gives bytes 10 and 31. The
        // switch list requests follow in the same batch.
        enqueue(listOf(write(helper.addDeleteSwitchUUID, withPin(byteArrayOf(ManageSwitchCommand.AddSwitch.value.toByte()),
                sourceAddress, securityKey.chunked(2).map { hexToByte(it) }.toByteArray()))) + switchListRequests())
    }

    fun deleteSwitchFromGroup(sourceAddress: ByteArray) {
        enqueue(listOf(write(helper.addDeleteSwitchUUID, withPin(byteArrayOf(ManageSwitchCommand.DeleteSwitch.value.toByte()),
                sourceAddress))) + switchListRequests())
    }

    /**
     * A helper that throws NotImplementedError here adds no follow-up requests.
     */
    private fun switchListRequests(): List<BtRequest> = try {
        listOf(helper.getTemporarySwitchListRequest(luminaireModel), read(helper.temporarySwitchListUUID))
    } catch (e: NotImplementedError) {
        emptyList()
    }

    /**
     * toByte keeps the low 8 bits, so "FF" gives 255, stored as -1; text that is not hex throws
     * NumberFormatException.
     */
    fun hexToByte(hex: String): Byte = hex.toInt(16).toByte()
    //endregion

    //region Firmware update
    /**
     * Announces the package count (UInt16) and the burst size, then writes the 128-byte packages;
     * with burst mode only every BURST_PACKAGE_SIZE-th and the last package wait for the lamp's
     * answer. The lamp's update state reports errors.
     */
    fun startMainBoardUpdate(packages: List<ByteArray>) {
        // Posted and queued directly with addToQueue, so the counters are reset before any package
        // is written. The batch switches on update state notifications, sends the start command
        // with the package count and burst byte (1 without burst mode), then all packages, and it
        // suppresses lost-connection handling.
        handler.post {
            mainBoardPackagesTotal = packages.size
            mainBoardPackagesSent = 0
            luminaireModel.firmwareUpdateFinishedSubject.onNext(false)
            luminaireModel.sendUpdatepackagesSubject.onNext(0)
            val burstSize = if (luminaireModel.supportsBurstMode) Prefs.BURST_PACKAGE_SIZE else 1
            val requests = mutableListOf<BtRequest>(
                    BtNotificationRequest(helper.updateStateServiceUUID, helper.baseServiceUUID, true),
                    write(helper.startMainboardUpdateServiceUUID, helper.toByteArray(packages.size) + burstSize.toByte())
            )
            packages.forEach { requests.add(write(helper.sendMainboardUpdatePackageServiceUUID, it)) }
            addToQueue(BtRequests(IDENTIFIER_MAIN_BOARD_UPDATE, LinkedList(requests), true))
        }
    }

    private fun isBurstPackage(request: BtWriteRequest): Boolean {
        // The 1-based number of the package being written, since the count holds acknowledged
        // ones. With a burst size of 4 and 10 packages, packages 1–3, 5–7 and 9 go without
        // response, and 4, 8 and 10 wait.
        val number = mainBoardPackagesSent + 1
        return request.characteristicUUID == helper.sendMainboardUpdatePackageServiceUUID && luminaireModel.supportsBurstMode &&
                number % Prefs.BURST_PACKAGE_SIZE != 0 && number < mainBoardPackagesTotal
    }

    /**
     * The update fails when the lamp takes no package for DEFAULT_PAIRING_TIMEOUT.
     */
    fun startFirmwareUpdateTimeout() {
        // Re-armed by every acknowledged package in onWritten, and stopped when the update batch
        // finishes or aborts.
        handler.post {
            isFirmwareUpdateTimeoutRunning = true
            handler.removeCallbacks(firmwareUpdateTimeout)
            handler.postDelayed(firmwareUpdateTimeout, Prefs.DEFAULT_PAIRING_TIMEOUT)
        }
    }

    private val firmwareUpdateTimeout = Runnable {
        Timber.e("The lamp took no update package in time")
        abortMainBoardUpdate(Prefs.FIRMWARE_UPDATE_ERROR_RECONNECT_FAILED)
    }

    /**
     * Drops the queued rest of the update batch; a package already in flight still completes, and
     * the error goes to errorCodeLiveData.
     */
    private fun abortMainBoardUpdate(errorCode: Int) {
        Timber.e("Main board update failed with $errorCode")
        handler.removeCallbacks(firmwareUpdateTimeout)
        isFirmwareUpdateTimeoutRunning = false
        requestQueue.removeAll { it.identifier == IDENTIFIER_MAIN_BOARD_UPDATE }
        errorCodeLiveData.postValue(errorCode)
    }

    fun setMainBoardUpdateNotification(enable: Boolean) {
        enqueue(listOf(BtNotificationRequest(helper.updateStateServiceUUID, helper.baseServiceUUID, enable)))
    }

    /**
     * The Bluetooth part goes through Nordic's DFU service; the lamp restarts afterwards, which is
     * no lost connection.
     */
    fun startBluetoothUpdate(zipPath: String) {
        // Falls back to lastDevice, so an update can start without an open connection; with
        // neither, it logs and returns.
        val device = bluetoothGatt?.device ?: lastDevice ?: return Timber.e("No lamp to update")
        // Cleared only by the next successful service discovery.
        isConnectionStateHandlingSuppressed = true
        // The DFU library's progress notification needs its channel on API 26 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) DfuServiceInitiator.createDfuNotificationChannel(context)
        DfuServiceInitiator(device.address)
                .setDeviceName(nameOf(device))
                .setKeepBond(true)
                .setZip(zipPath)
                .start(context, DfuService::class.java)
    }

    /**
     * The byte order is that of the current family helper.
     */
    fun bytesToUnsignedShort(firstByte: Byte, secondByte: Byte): Int = helper.bytesToUnsignedShort(firstByte, secondByte)
    //endregion

    //region Payloads
    private fun read(uuid: UUID) = BtReadRequest(uuid, serviceOf(uuid))

    private fun write(uuid: UUID, data: ByteArray) = BtWriteRequest(uuid, data, serviceOf(uuid))

    /**
     * Smart Connect characteristics (those of the Smart Connect prefix and the 2xx codes) sit in
     * the Smart Connect service, as the helpers read them, the others in the base service.
     */
    private fun serviceOf(uuid: UUID): UUID {
        val text = uuid.toString().uppercase()
        // Compares the uppercase UUID text; text[5] is the sixth character of its first group. A
        // UUID starting 0000021A goes to the Smart Connect service, and one starting 0000011A to
        // the base service unless it has the Smart Connect prefix.
        return if (text.startsWith(helper.uuidSmartConnectServicePrefix) || text[5] == '2') helper.smartConnectServiceUUID
        else helper.baseServiceUUID
    }

    /**
     * The PIN (Int32) first, then the given parts, at least 8 bytes as the helpers' switch list
     * request.
     */
    private fun withPin(vararg parts: ByteArray): ByteArray {
        // A PIN plus a one-byte command is 5 bytes and is padded with zeros to 8; longer payloads
        // stay as they are.
        val data = parts.fold(helper.toInt32ByteArray(luminaireModel.pin)) { all, part -> all + part }
        return if (data.size < 8) data.copyOf(8) else data
    }

    private fun String.toBytes(maxByteCount: Int): ByteArray = toByteArray(Charsets.UTF_8).let {
        if (it.size > maxByteCount) it.copyOf(maxByteCount) else it
    }

    private fun Boolean.toByteArray() = byteArrayOf(if (this) 1 else 0)

    /**
     * The same identifier is written in setHclCurveValues and checked when app-specific data is
     * read back.
     */
    private fun appSpecificDataIdentifier() =
            if (luminaireModel.apiVersion == APIVersion.LUMOBI) Prefs.APPSPECIFIC_DATA_INCLOUD_LUMOBI_IDENTIFIER
            else Prefs.APPSPECIFIC_DATA_INCLOUD_IDENTIFIER
    //endregion

    companion object {
        /**
         * A scanned device is listed only if its name starts with one of these.
         */
        private val LAMP_NAME_PREFIXES = listOf(
                Prefs.BICULT_IDENTIFIER, Prefs.LIGRID_IDENTIFIER, Prefs.LUCEOS_IDENTIFIER, Prefs.LUMOBI_IDENTIFIER
        )
        /**
         * Order matches the order of the handles given to setHclCurveValues.
         */
        private val HANDLE_TYPES = listOf(
                TemperatureCurvePoint.Type.SUNRISE, TemperatureCurvePoint.Type.NOON, TemperatureCurvePoint.Type.SUNSET
        )
        /**
         * Identifiers of internal batches; they trigger model updates in onBatchFinished and are
         * broadcast as actions too.
         */
        private const val IDENTIFIER_FACTORY_RESET = "de.cydenor.bicult.action.bluetooth_factory_reset_finished"
        private const val IDENTIFIER_MAIN_BOARD_UPDATE = "de.cydenor.bicult.action.bluetooth_main_board_update_finished"
        /**
         * The stack may agree on a smaller MTU; the agreed value is not used here.
         */
        private const val MTU = 247
        /**
         * Length of a serial number in bytes, for parsing as well as for padding serials sent.
         */
        private const val SERIAL_BYTE_COUNT = 12
        /**
         * Length of a switch address in bytes in the temporary switch list.
         */
        private const val SWITCH_ADDRESS_BYTE_COUNT = 6
        private const val ZERO: Byte = 0
    }
}
