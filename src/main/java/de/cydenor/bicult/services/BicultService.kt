/*
 * Forwards changes in the luminaire model to the device. The constructor subscribes to the model's
 * subjects and turns each accepted value into a PairingService write. Light power, dimming and
 * colour temperature pass only when the value is not a UI update and values are initialised, and
 * at most one value per 300 ms goes out. Settings pass only once didInitSettings is set. Callers
 * start and dispose the group-name stream separately, and learning mode is kept alive by a
 * one-thread scheduler that resends a start command until one of the stop methods cancels it.
 */
package de.cydenor.bicult.services

import android.content.Context
import android.content.Intent

import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.models.LuminaireModel

import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import timber.log.Timber

class BicultService(
        private val luminaireModel: LuminaireModel,
        private val pairingService: PairingService
) {
    /**
     * Set by initGroupNameSubscription and disposed by disposeGroupNameSubscription.
     */
    private var groupNameSubscription: Disposable? = null
    /**
     * Has one thread, so keep-alive ticks never overlap and run off the caller's thread.
     */
    private val learningModeKeepAliveExecutor = Executors.newScheduledThreadPool(1)
    /**
     * Non-null only while a keep-alive is scheduled; start and stop both use it as their guard
     * against double scheduling.
     */
    private var learningModeKeepAliveFuture: ScheduledFuture<*>? = null
    /**
     * The getter gets a different JVM name because the property's default getter would clash with
     * the isLearningModeRunning() function below on the JVM.
     */
    @get:JvmName("learningModeRunning")
    var isLearningModeRunning = false
    fun isLearningModeRunning() = isLearningModeRunning

    init {
        // sample emits only the newest value of each 300 ms window, so a slider moved through 10,
        // 20 and 30 within one window sends just 30, and a window with no new value sends nothing.
        // distinctUntilChanged runs before the filter, so a value equal to the one before is
        // dropped even when that earlier value came from a UI update.
        luminaireModel.directLight.isEnabledSubject
                .distinctUntilChanged()
                .filter { !luminaireModel.isUiUpdate && luminaireModel.didInitializeValues }
                .sample(300, TimeUnit.MILLISECONDS)
                .subscribeBy(
                        onNext = { pairingService.powerLight(true, it) }
                )

        // Same pipeline as above; the first argument false selects the indirect light and true the
        // direct one.
        luminaireModel.indirectLight.isEnabledSubject
                .distinctUntilChanged()
                .filter { !luminaireModel.isUiUpdate && luminaireModel.didInitializeValues }
                .sample(300, TimeUnit.MILLISECONDS)
                .subscribeBy(
                        onNext = { pairingService.powerLight(false, it) }
                )

        luminaireModel.indirectLight.valueSubject
                .distinctUntilChanged()
                .filter { !luminaireModel.isUiUpdate && luminaireModel.didInitializeValues }
                .sample(300, TimeUnit.MILLISECONDS)
                .subscribeBy(
                        onNext = { pairingService.dimLight(false, it) }
                )

        luminaireModel.directLight.valueSubject
                .distinctUntilChanged()
                .filter { !luminaireModel.isUiUpdate && luminaireModel.didInitializeValues }
                .sample(300, TimeUnit.MILLISECONDS)
                .subscribeBy(
                        onNext = { pairingService.dimLight(true, it) }
                )

        // Here the filter runs before distinctUntilChanged, so only values that passed are
        // compared. A temperature set by a UI update therefore does not suppress the same
        // temperature entered by the user later.
        luminaireModel.lightTemperatureSubject
                .filter { !luminaireModel.isUiUpdate && luminaireModel.didInitializeValues }
                .distinctUntilChanged()
                .sample(300, TimeUnit.MILLISECONDS)
                .subscribeBy(
                        onNext = { pairingService.setLightTemperature(it) }
                )

        // The emitted mode is ignored. The changes of each 500 ms window are counted, and one
        // toggle is sent when their number is odd, so the device ends in the app's mode.
        luminaireModel.modeSubject
                .distinctUntilChanged()
                .filter { !luminaireModel.isUiUpdate && luminaireModel.didInitializeValues }
                .buffer(500, TimeUnit.MILLISECONDS)
                .filter { it.size % 2 == 1 }
                .subscribeBy(
                        onNext = {
                            pairingService.toggleAutoMode()
                        }
                )

        // Settings gate on didInitSettings only, not on isUiUpdate. Sensitivity and shutdown timer
        // are debounced: a value is written after 500 ms with no newer one, so a burst of 1, 2, 3
        // writes only 3. The boolean settings below are written at once.
        luminaireModel.directLight.motionDetectorSensitivitySubject
                .distinctUntilChanged()
                .filter { luminaireModel.didInitSettings }
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribeBy(
                        onNext = { pairingService.writeMotionDetectorSensitivityMessage(it, true) }
                )

        luminaireModel.directLight.motionDetectorShutdownTimerSubject
                .distinctUntilChanged()
                .filter { luminaireModel.didInitSettings }
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribeBy(
                        onNext = { pairingService.writeMotionDetectorShutdownMessage(it, true) }
                )

        luminaireModel.directLight.motionDetectorCanToggleLightSubject
                .distinctUntilChanged()
                .filter { luminaireModel.didInitSettings }
                .subscribeBy(
                        onNext = { pairingService.writeMotionDetectorCanToggleLightMessage(it, true) }
                )

        luminaireModel.directLight.motionDetectorIsActiveSubject
                .distinctUntilChanged()
                .filter { luminaireModel.didInitSettings }
                .subscribeBy(
                        onNext = { pairingService.writeMotionDetectorIsActiveMessage(it, true) }
                )

        // The same four motion-detector settings for the indirect light, marked by false.
        luminaireModel.indirectLight.motionDetectorSensitivitySubject
                .distinctUntilChanged()
                .filter { luminaireModel.didInitSettings }
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribeBy(
                        onNext = { pairingService.writeMotionDetectorSensitivityMessage(it, false) }
                )

        luminaireModel.indirectLight.motionDetectorShutdownTimerSubject
                .distinctUntilChanged()
                .filter { luminaireModel.didInitSettings }
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribeBy(
                        onNext = { pairingService.writeMotionDetectorShutdownMessage(it, false) }
                )

        luminaireModel.indirectLight.motionDetectorCanToggleLightSubject
                .distinctUntilChanged()
                .filter { luminaireModel.didInitSettings }
                .subscribeBy(
                        onNext = { pairingService.writeMotionDetectorCanToggleLightMessage(it, false) }
                )

        luminaireModel.indirectLight.motionDetectorIsActiveSubject
                .distinctUntilChanged()
                .filter { luminaireModel.didInitSettings }
                .subscribeBy(
                        onNext = { pairingService.writeMotionDetectorIsActiveMessage(it, false) }
                )

        luminaireModel.brightnessSensorIsActiveSubject
                .distinctUntilChanged()
                .filter { luminaireModel.didInitSettings }
                .subscribeBy(
                        onNext = { pairingService.writeBrightnessSensorMessage(it) }
                )

        // Name, reactivation behaviour, location and HCL values have no distinctUntilChanged, so
        // after didInitSettings every emission is written, even one that repeats the last.
        luminaireModel.lampNameSubject
                .filter {luminaireModel.didInitSettings}
                .subscribeBy(
                        onNext = { pairingService.setAlias(it) }
                )

        // Not gated by any init flag; only true triggers the reset.
        luminaireModel.factoryResetClickedSubject
                .subscribeBy(onNext = {
                    when(it){
                        true -> pairingService.resetToFactorySettings()
                        false -> {}
                    }
                }

                )

        luminaireModel.reactivationBehaviorSubject
                .filter { luminaireModel.didInitSettings }
                .subscribeBy(
                        onNext = { pairingService.setTurnOnBehaviourState(it) }
                )

        // Both coordinates are converted to Float for setClock.
        luminaireModel.locationSubject
                .filter {luminaireModel.didInitSettings}
                .subscribeBy(
                        onNext = {pairingService.
                                setClock(
                                        it.latitude.toFloat(),
                                        it.longitude.toFloat()) }
                )

        luminaireModel.hclValuesSubject
                .filter {luminaireModel.didInitSettings}
                .subscribeBy(
                        onNext = {pairingService.setHclCurveValues(it)}
                )

        luminaireModel.manualIndirectModeSubject
                .distinctUntilChanged()
                .filter{luminaireModel.didInitSettings}
                .subscribeBy(
                        onNext = {pairingService.writeManualIndirectMode(it)}
                )
    }

    fun initGroupNameSubscription() {
        // skip(1) drops the first value this subscriber receives, so only later group-name changes
        // are written to the device.
        groupNameSubscription = luminaireModel.groupNameSubject
                .skip(1)
                .subscribeBy(
                        onNext = { groupName ->
                            pairingService.setGroupName(groupName)
                        }
                )
    }

    /**
     * Does nothing when no subscription was started.
     */
    fun disposeGroupNameSubscription() {
        groupNameSubscription?.dispose()
    }

    /**
     * The callback is invoked on the executor thread at every keep-alive tick, not just once. The
     * log line is written even when the guard below returns early.
     */
    fun startLearningMode(onLearningModeStartAction: (() -> Unit)? = null) {
        Timber.i("Starting learning mode...")

        // make sure we are not accidentally overwriting the keepAliveFuture
        if (learningModeKeepAliveFuture != null) return

        isLearningModeRunning = true
        // The first message goes out 2500 ms after this call and then every
        // DEFAULT_LEARNING_MODE_KEEP_ALIVE_INTERVAL ms. If a tick throws, the scheduler runs no
        // further ticks.
        learningModeKeepAliveFuture = learningModeKeepAliveExecutor.scheduleAtFixedRate(
                {
                    Timber.i("Sending Learning Mode Keep-Alive message")
                    pairingService.sendLearningModeMessage(PairingService.LearningModeCommand.Start)
                    onLearningModeStartAction?.invoke()
                },
                2500, Prefs.DEFAULT_LEARNING_MODE_KEEP_ALIVE_INTERVAL, TimeUnit.MILLISECONDS
        )
    }

    /**
     * Does nothing unless a keep-alive is scheduled, so no stop command or broadcast is sent when
     * learning mode was never started.
     */
    fun stopLearningMode(discardChanges: Boolean, context: Context,
                         showTimeoutDialog: Boolean = true
    ) {
        if (learningModeKeepAliveFuture == null) return

        // With discardChanges true the device is told to drop the changes; otherwise it saves
        // them.
        val command =
                if (discardChanges) PairingService.LearningModeCommand.StopAndDiscardChanges
                else PairingService.LearningModeCommand.StopAndSaveChanges
        pairingService.sendLearningModeMessage(command)
        stopLearningModeKeepAliveSignal()

        // Callers that stop learning mode without a timeout dialog pass false.
        if (showTimeoutDialog) {
            context.sendBroadcast(Intent(Prefs.INTENT_ACTION_BLUETOOTH_TIMEOUT))
        }
    }

    fun stopLearningModeKeepAliveSignal() {
        // cancel(true) may interrupt a tick that is running. It returns false when the task
        // already ended or was cancelled, and a null future gives null; both cases are only
        // logged.
        if (learningModeKeepAliveFuture?.cancel(true) != true) {
            Timber.i("Could not cancel learningMode's keep alive signal or it has never been started before")
        }
        // State is reset in every case, so startLearningMode can schedule again afterwards.
        learningModeKeepAliveFuture = null
        isLearningModeRunning = false
    }

}
