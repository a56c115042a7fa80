/*
 * Checks PairingService wired with BicultService and DiscoveryService, as BluetoothModule builds
 * them, against a StandInLamp installed in the Robolectric application. Each test first calls
 * pairWith, which builds the services around one shared LuminaireModel, connects through discovery
 * and idles the main looper until the first status read has filled the model. setUp replaces
 * RxJava's computation scheduler with a TestScheduler, so values the app samples only reach the
 * lamp once userWaits advances that clock. tearDown resets the plugins. Assertions read the model,
 * the bytes the lamp holds per characteristic, or the broadcasts Robolectric recorded.
 */
package de.cydenor.bicult.services

import android.app.Application
import android.content.Intent
import android.os.Looper

import de.cydenor.bicult.BicultApplication
import de.cydenor.bicult.helper.BluetoothServiceHelper
import de.cydenor.bicult.helper.LumobiBluetoothServiceHelper
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.infrastructure.BluetoothModule
import de.cydenor.bicult.infrastructure.DataModule
import de.cydenor.bicult.models.APIVersion
import de.cydenor.bicult.models.LuminaireConnectionState
import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.stubs.lamp.StandInLamp
import de.cydenor.bicult.stubs.lamp.WorkingLampValues

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import io.reactivex.schedulers.Timed

import io.realm.Realm

import java.time.Duration
import java.util.concurrent.TimeUnit

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * PairingService, BicultService and DiscoveryService joined as BluetoothModule joins them, against
 * the lamp's stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PairingServiceTest {

    /**
     * The same application instance serves as context for the lamp, the module and the broadcast
     * shadow.
     */
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * A virtual clock: it only moves when advanceTimeBy is called, so work scheduled on the
     * computation scheduler stays pending until userWaits.
     */
    private val scheduler = TestScheduler()
    /**
     * Assigned only in pairWith; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var lamp: StandInLamp
    private lateinit var model: LuminaireModel
    private lateinit var pairingService: PairingService
    private lateinit var discoveryService: DiscoveryService

    @Before
    fun setUp() {
        // BicultService samples on the computation scheduler.
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        // Realm must be initialised before pairWith calls DataModule.providesSceneRealm.
        Realm.init(context)
        // The @Config application is a plain Application, so the static preferences are assigned
        // by hand.
        BicultApplication.preferences = Prefs(context)
    }

    /**
     * Resetting removes the TestScheduler hook, so later tests in the same JVM get the normal
     * computation scheduler again.
     */
    @After
    fun tearDown() = RxJavaPlugins.reset()

    /**
     * The lamp is installed before the module is built, so the connection finds it.
     * providesBicultService's result is dropped: only its construction matters here. The code
     * passed to connect is the part after the first '-', e.g. "SJT63B" for "BICULT-SJT63B".
     */
    private fun pairWith(lampName: String) {
        lamp = StandInLamp(lampName).install(context)
        val module = BluetoothModule(context)
        model = DataModule.providesBicultModel(DataModule.providesSceneRealm())
        pairingService = module.providesPairingService(model)
        module.providesBicultService(model, pairingService)
        discoveryService = module.providesDiscoveryService(pairingService, model)
        // as from the code on the lamp's label
        discoveryService.connect(lampName.substringAfter('-'))
        runMainLooper()
    }

    /**
     * Runs every main-looper task that is due within 10 s of looper time, including delayed ones,
     * so GATT callbacks and retries complete.
     */
    private fun runMainLooper() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

    /**
     * The computation clock moves first so the sampled value is emitted, then the looper runs so
     * the resulting write reaches the lamp.
     */
    private fun userWaits() {
        scheduler.advanceTimeBy(500, TimeUnit.MILLISECONDS)
        runMainLooper()
    }

    /**
     * Robolectric keeps every broadcast sent during the test, so counts are totals since pairWith,
     * not since the last step.
     */
    private fun broadcasts(action: String): List<Intent> = shadowOf(context).broadcastIntents.filter { it.action == action }

    @Test
    fun discoveryConnectsAndTheFirstStatusReadFillsTheModel() {
        pairWith("BICULT-SJT63B")

        // The expected values are those of WorkingLampValues' default status, read once on
        // connection.
        assertEquals(LuminaireConnectionState.CONNECTED, model.bluetoothConnectionState)
        assertEquals("BICULT-SJT63B", pairingService.connectedDeviceName)
        assertTrue(model.didInitializeValues)
        assertEquals(APIVersion.LLWP, model.apiVersion)
        assertEquals(2.31, model.lampFirmwareVersion, 0.0)
        assertEquals(75, model.directLight.value)
        assertEquals(50, model.indirectLight.value)
        assertEquals(4000, model.lightTemperatureValue)
        assertTrue(model.directLight.isEnabled && model.indirectLight.isEnabled)
        // Exactly one broadcast: the first status read signals its end once.
        assertEquals(1, broadcasts(Prefs.INTENT_EXTRA_BLUETOOTH_INITIAL_READ_WRITE_FINISHED).size)

        // the lamp's own change arrives once the app subscribed to its status
        pairingService.setBicultStatusNotification(true)
        // Lets the notification descriptor write finish before the lamp changes its value;
        // otherwise the change would not be notified.
        runMainLooper()
        lamp.setValue(BluetoothServiceHelper.lampInfoServiceUUID, WorkingLampValues.bicultStatus().also {
            it[2] = 0x33; it[3] = 0x33 // direct 20 %
        })
        runMainLooper()
        assertEquals(20, model.directLight.value)
    }

    @Test
    fun aUserChangeOfALightValueReachesTheLampAsTheHelpersBytes() {
        pairWith("BICULT-SJT63B")

        // Setting the model only queues the value; nothing reaches the lamp until userWaits.
        model.directLight.value = 30
        userWaits()

        // The expected bytes come from the helper itself; Timed's time is 0 because only the value
        // and the direct flag feed the data.
        assertArrayEquals(
                BluetoothServiceHelper.generateDimLightData(true, Timed(30, 0, TimeUnit.MILLISECONDS)),
                lamp.value(BluetoothServiceHelper.directLightDimServiceUUID)
        )
    }

    @Test
    fun theSettingsReadSetsDidInitSettingsAndBroadcastsItsIdentifier() {
        pairWith("BICULT-SJT63B")
        // The alias is set before initializeSettingsData, which reads it from the lamp.
        lamp.setValue(BluetoothServiceHelper.aliasServiceUUID, "Desk".toByteArray())

        pairingService.initializeSettingsData()
        runMainLooper()

        assertTrue(model.didInitSettings)
        assertEquals("Desk", model.lampName)
        assertEquals(1, broadcasts(Prefs.INTENT_EXTRA_BLUETOOTH_READ_SETTINGS_FINAL).size)
    }

    @Test
    fun anUnaskedDisconnectIsALostConnectionAManualOneIsNot() {
        pairWith("BICULT-SJT63B")

        // A disconnect the app did not ask for.
        lamp.dropConnection()
        runMainLooper()

        val lost = broadcasts(Prefs.INTENT_ACTION_BLUETOOTH_LOST_CONNECTION)
        assertEquals(2, lost.size)
        // lost, then taken back by the reconnection
        assertEquals(false, lost[0].getBooleanExtra(Prefs.INTENT_EXTRA_BLUETOOTH_LOST_CONNECTION_CLOSE, false))
        assertEquals(true, lost[1].getBooleanExtra(Prefs.INTENT_EXTRA_BLUETOOTH_LOST_CONNECTION_CLOSE, false))
        assertEquals(LuminaireConnectionState.CONNECTED, model.bluetoothConnectionState)

        // disconnect(true) returns the name of the lamp it disconnects from; a manual disconnect
        // adds no lost-connection broadcast, so the total stays 2.
        assertEquals("BICULT-SJT63B", discoveryService.disconnect(true))
        runMainLooper()

        assertEquals(2, broadcasts(Prefs.INTENT_ACTION_BLUETOOTH_LOST_CONNECTION).size)
        assertEquals(LuminaireConnectionState.DISCONNECTED, model.bluetoothConnectionState)
    }

    @Test
    fun aLumobiLampGoesThroughItsOwnHelper() {
        // The lamp named with the SLMA prefix must be read as a LUMOBI lamp, with its own default
        // values.
        pairWith("SLMA-4F21C0")

        assertEquals(APIVersion.LUMOBI, model.apiVersion)
        assertEquals(4600, model.lightTemperatureValue)
        assertEquals(75, model.directLight.value)

        model.lightTemperatureValue = 3000
        userWaits()

        // Unlike BluetoothServiceHelper, the Lumobi generator also takes the model.
        assertArrayEquals(
                LumobiBluetoothServiceHelper.generateLightTemperatureData(Timed(3000, 0, TimeUnit.MILLISECONDS), model),
                lamp.value(LumobiBluetoothServiceHelper.lightTemperatureServiceUUID)
        )
    }

    @Test
    fun theMainBoardUpdateSendsEveryPackageAndALampErrorReachesTheScreen() {
        pairWith("BICULT-SJT63B")
        // Twelve packages of 128 bytes each, package n filled with byte n, so each is
        // distinguishable and the last is all 11s.
        val packages = List(12) { number -> ByteArray(128) { number.toByte() } }

        pairingService.startFirmwareUpdateTimeout()
        pairingService.startMainBoardUpdate(packages)
        runMainLooper()

        // The first byte of the start data equals the number of packages, 12.
        assertArrayEquals(byteArrayOf(12, 0, Prefs.BURST_PACKAGE_SIZE.toByte()),
                lamp.value(BluetoothServiceHelper.startMainboardUpdateServiceUUID))
        // The characteristic keeps only its latest write, so matching the last package shows the
        // sequence reached its end.
        assertArrayEquals(packages.last(), lamp.value(BluetoothServiceHelper.sendMainboardUpdatePackageServiceUUID))
        // The model counts sent packages up to all 12.
        assertEquals(12, model.sendUpdatepackagesSubject.value)
        assertEquals(true, model.firmwareUpdateFinishedSubject.value)

        // The lamp reports update state bytes 7, 0; the service exposes the first as the error
        // code.
        lamp.setValue(BluetoothServiceHelper.updateStateServiceUUID, byteArrayOf(7, 0))
        runMainLooper()
        assertEquals(7, pairingService.errorCodeLiveData.value)
    }
}
