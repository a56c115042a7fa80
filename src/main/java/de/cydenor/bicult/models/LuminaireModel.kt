/*
 * Holds the known state of one luminaire: two light channels, colour temperature, mode, group,
 * location, calibration, firmware versions and an HCL value array. Most properties pair a field
 * with a BehaviorSubject, and the setter stores the value and pushes it, usually only when it
 * differs, so observers always get the latest value on subscription. Scenes link the parts in both
 * directions. Assigning activeScene copies a scene's levels and kelvin into the lights.
 * checkForMatchingScene compares the current settings with the scenes in sceneRealm and selects
 * the first match. isUiUpdate and isFromSetScene are plain flags that frame these writes.
 */
package de.cydenor.bicult.models

import com.google.android.gms.maps.model.LatLng

import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.helper.SceneCheckerResolver
import de.cydenor.bicult.persistence.SceneRealm

import io.reactivex.schedulers.Timed
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

/**
 * sceneRealm is read only in checkForMatchingScene, to list the stored scenes.
 */
class LuminaireModel(private val sceneRealm: SceneRealm) {
    /**
     * Created empty, so subscribers get nothing until activeScene is first assigned a scene that
     * is not equal to the current one.
     */
    val activeSceneSubject: BehaviorSubject<Scene> = BehaviorSubject.create()
    val bluetoothConnectionStateSubject: BehaviorSubject<LuminaireConnectionState> =
        BehaviorSubject.createDefault(LuminaireConnectionState.DISCONNECTED)
    private val didInitSettingsSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    val didInitializeValuesSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    val directLight = LuminaireLight()
    val indirectLight = LuminaireLight()
    val modeSubject: BehaviorSubject<LuminaireMode> = BehaviorSubject.createDefault(LuminaireMode.NORMAL)
    /**
     * Created empty and reassignable; nothing reaches it until lightTemperatureValue changes from
     * its start value of 0.
     */
    var lightTemperatureSubject: BehaviorSubject<Timed<Int>> = BehaviorSubject.create()
    val luminaireEditionSubject: BehaviorSubject<LuminaireEdition> =
        BehaviorSubject.createDefault(LuminaireEdition.SINGLE)
    val serialsInGroupSubject: BehaviorSubject<List<String>> =
        BehaviorSubject.createDefault(emptyList())
    val serialsWithoutGroupSubject: BehaviorSubject<List<String>> =
        BehaviorSubject.createDefault(emptyList())
    val luminaireSubtypeSubject: BehaviorSubject<LuminaireSubtype> =
        BehaviorSubject.createDefault(LuminaireSubtype.WithoutGroup)

    var groupNameSubject: BehaviorSubject<String> =
        BehaviorSubject.createDefault("")

    var switchesSubject: BehaviorSubject<List<ByteArray>> =
        BehaviorSubject.createDefault(emptyList())

    val locationSubject: BehaviorSubject<LatLng> =
        BehaviorSubject.createDefault(LatLng(Prefs.DEFAULT_LOCATION_LAT.toDouble(), Prefs.DEFAULT_LOCATION_LNG.toDouble()))

    val minKelvinValueSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(2500)
    val maxKelvinValueSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(6000)

    val lampNameSubject: BehaviorSubject<String> = BehaviorSubject.createDefault("BICULT-SJT63B")
    val serialNumberSubject: BehaviorSubject<String> = BehaviorSubject.createDefault("FL59FCH433TL")
    val reactivationBehaviorSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)
    val indirectCalibrationValueSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(Prefs.DEFAULT_CALIBRATION_VALUE)
    val directCalibrationValueSubject: BehaviorSubject<Int> = BehaviorSubject.createDefault(Prefs.DEFAULT_CALIBRATION_VALUE)
    val brightnessSensorIsActiveSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    val manualIndirectModeSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    val indirectLightIsInterconnectedSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    val versionNumberSubject: BehaviorSubject<String> = BehaviorSubject.createDefault("1.1.0")
    val factoryResetClickedSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    val sendUpdatepackagesSubject: BehaviorSubject<Int> = BehaviorSubject.create()
    /**
     * Starts as 96 zeros, the same length as hclValuesBackingField, but it is a separate array
     * from that field.
     */
    val hclValuesSubject: BehaviorSubject<IntArray> = BehaviorSubject.createDefault(IntArray(96))
    val firmwareUpdateFinishedSubject: BehaviorSubject<Boolean> = BehaviorSubject.create()


    /**
     * Uses data-class equality, which covers uuid and the name subject object as well as the
     * values, so a different Scene instance with the same levels still counts as a change.
     */
    var activeScene: Scene = Scene.sceneWithTypeNone
        set(value) {
            if (field != value) {
                field = value
                // Only a real scene pushes its levels and kelvin into the lights; a NONE scene
                // leaves them as they are.
                if (activeScene.type != SceneType.NONE) {
                    // isUiUpdate is true only while the writes below run, so observers triggered
                    // by them can read it to tell scene-driven changes from other changes.
                    isUiUpdate = true
                    // The lights are switched on only if the caller set isFromSetScene beforehand;
                    // otherwise only their levels change.
                    if (isFromSetScene) {
                        indirectLight.isEnabled = true
                        directLight.isEnabled = true
                    }
                    // Each write emits only if the value differs. For example, a scene with
                    // directLightValue 80 while the light is already at 80 emits nothing on that
                    // light's subject.
                    directLight.value = activeScene.directLightValue
                    indirectLight.value = activeScene.indirectLightValue
                    lightTemperatureValue = activeScene.kelvin
                    isUiUpdate = false
                }
                // Emitted after the lights are updated, so activeSceneSubject observers already
                // see the scene's levels in place.
                activeSceneSubject.onNext(field)
            }
        }
    var luminaireFamily = LuminaireFamily.BICULT
    var controllerType = ControllerType.INVALID
    var apiVersion = APIVersion.INVALID
    var hardwareProperties = LuminaireHardwareProperties()
    var bluetoothConnectionState = LuminaireConnectionState.DISCONNECTED
        set(value) {
            if (field != value) {
                field = value
                bluetoothConnectionStateSubject.onNext(field)
            }
        }
    /**
     * Unlike most setters here, this one emits on every assignment, even when the value is
     * unchanged; the same holds for didInitializeValues.
     */
    var didInitSettings = false
        set(value) {
            field = value
            didInitSettingsSubject.onNext(field)
        }

    var didInitializeValues = false
        set(value) {
            field = value
            didInitializeValuesSubject.onNext(field)
        }
    var filePathBleUpdate: String? = null
    var filePathFirmwareUpdate: String? = null
    var fileBleVersion = 0.0
    var fileFirmwareVersion = 0.0
    var lampBleVersion = 0.0
    var lampFirmwareVersion = 0.0
    var isUiUpdate = false
    var isFromSetScene = false
    var isHclAdvancedModeActive = false
    /**
     * When the value changes, for example from 0 to 4000, it emits a Timed stamped with the
     * current milliseconds.
     */
    var lightTemperatureValue = 0
        set(value) {
            if (field != value) {
                field = value
                lightTemperatureSubject.onNext(
                    Timed(
                        field,
                        System.currentTimeMillis(),
                        TimeUnit.MILLISECONDS
                    )
                )
            }
        }

    var mode = LuminaireMode.NORMAL
        set(value) {
            if (field != value) {
                field = value
                modeSubject.onNext(field)
            }
        }

    var temperatureStepValue = 10
    var luminaireEdition = LuminaireEdition.SINGLE
        set(value) {
            if (field != value) {
                field = value
                luminaireEditionSubject.onNext(field)
            }
        }
    /**
     * Lists are pushed on every assignment without any comparison; switches behaves the same way.
     */
    var serialsInGroup = emptyList<String>()
        set(value) {
            field = value
            serialsInGroupSubject.onNext(field)
        }

    var serialsWithoutGroup = emptyList<String>()
        set(value) {
            field = value
            serialsWithoutGroupSubject.onNext(field)
        }

    var luminaireSubtype = LuminaireSubtype.WithoutGroup
        set(value) {
            if (field != value) {
                field = value
                luminaireSubtypeSubject.onNext(field)
            }
        }

    var groupName = ""
        set(value) {
            if (field != value) {
                field = value
                groupNameSubject.onNext(field)
            }
        }

    var switches = emptyList<ByteArray>()
        set(value) {
            field = value
            switchesSubject.onNext(field)
        }

    var location = LatLng(Prefs.DEFAULT_LOCATION_LAT.toDouble(), Prefs.DEFAULT_LOCATION_LNG.toDouble())
        set(value) {
            // Compares latitude and longitude one by one, so assigning a new LatLng at the same
            // position emits nothing.
            if (field.latitude != value.latitude || field.longitude != value.longitude) {
                field = value
                locationSubject.onNext(field)
            }
        }

    var minKelvinValue = 2500
        set(value) {
            if (field != value) {
                field = value
                minKelvinValueSubject.onNext(field)
            }
        }

    var maxKelvinValue = 6000
        set(value) {
            if (field != value) {
                field = value
                maxKelvinValueSubject.onNext(field)
            }
        }

    var lampName = "BICULT-SJT63B"
        set(value) {
            if (field != value) {
                field = value
                lampNameSubject.onNext(field)
            }
        }

    var serialNumber = "FL59FCH433TL"
        set(value) {
            if (field != value) {
                field = value
                serialNumberSubject.onNext(field)
            }
        }

    var reactivationBehavior = 0
        set(value) {
            if (field != value) {
                field = value
                reactivationBehaviorSubject.onNext(field)
            }
        }

    var indirectCalibrationValue = Prefs.DEFAULT_CALIBRATION_VALUE
        set(value) {
            if (field != value) {
                field = value
                indirectCalibrationValueSubject.onNext(field)
            }
        }

    var directCalibrationValue = Prefs.DEFAULT_CALIBRATION_VALUE
        set(value) {
            if (field != value) {
                field = value
                directCalibrationValueSubject.onNext(field)
            }
        }

    var isBrightnessSensorActive = false
        set(value) {
            if (field != value) {
                field = value
                brightnessSensorIsActiveSubject.onNext(field)
            }
        }

    var isManualIndirectMode = false
        set(value) {
            if (field != value) {
                field = value
                manualIndirectModeSubject.onNext(field)
            }
        }

    var isIndirectLightInterconnected = false
        set(value) {
            if (field != value) {
                field = value
                indirectLightIsInterconnectedSubject.onNext(field)
            }
        }

    var versionNumber = "1.1.0"
        set(value) {
            if (field != value) {
                field = value
                versionNumberSubject.onNext(field)
            }
        }

    /**
     * True only when the file's firmware version is strictly higher, for example 1.2 against 1.1;
     * with both left at 0.0 it is false.
     */
    val lampNeedsFirmwareUpdate
        get() = this.fileFirmwareVersion > this.lampFirmwareVersion

    /**
     * Uses the same strict comparison for the Bluetooth versions: equal versions need no update.
     */
    val lampNeedsBluetoothUpdate
        get() = this.fileBleVersion > this.lampBleVersion

    val lampNeedsUpdate
        get() = lampNeedsFirmwareUpdate || lampNeedsBluetoothUpdate

    /**
     * LUCEO always supports burst mode, and BICULT only when its firmware is strictly above
     * Prefs.BURST_MODE_MIN_SUPPORTED_FW_VERSION, so an equal version does not qualify.
     */
    val supportsBurstMode
        get() = when (luminaireFamily) {
            LuminaireFamily.UNKNOWN -> false
            LuminaireFamily.LIGRID -> false
            LuminaireFamily.LUCEO -> true
            LuminaireFamily.BICULT -> lampFirmwareVersion > Prefs.BURST_MODE_MIN_SUPPORTED_FW_VERSION
        }

    /**
     * True when exactly one of the indirect and direct motion sensors is enabled; both or neither
     * gives false.
     */
    val isSingleSensor: Boolean
        get() = hardwareProperties.isIndirectMotionSensorEnabled && !hardwareProperties.isDirectMotionSensorEnabled ||
                hardwareProperties.isDirectMotionSensorEnabled && !hardwareProperties.isIndirectMotionSensorEnabled

    /**
     * Public, so writing it directly skips both the content comparison and hclValuesSubject.
     */
    var hclValuesBackingField: IntArray = IntArray(96)

    var hclValues: IntArray
        get() = hclValuesBackingField
        set(value) {
            // Compares contents rather than identity, so a new array holding the same 96 values
            // emits nothing. The given array itself is stored, so later edits to it show through
            // hclValues without any emission.
            if (!hclValuesBackingField.contentEquals(value)) {
                hclValuesBackingField = value
                hclValuesSubject.onNext(value)
            }
        }

    var hclSimpleModeHandles: List<IntArray> = listOf(intArrayOf(26, 3000), intArrayOf(48, 5000), intArrayOf(76, 3000))

    var userCanSetCustomAlias = false

    var pin = Prefs.DEFAULT_PIN

    // Activates the first stored scene matching the current settings, or the "none" scene if none matches.
    fun checkForMatchingScene() {
        // Matching runs only in NORMAL mode; any other mode resets to a NONE scene.
        if (mode == LuminaireMode.NORMAL) {
            val scenes = sceneRealm.scenes()
            // Walks the scenes in stored order and returns at the first non-NONE scene the checker
            // accepts. If the last index is reached without a match, a NONE scene is set. With an
            // empty list the loop body never runs and activeScene stays unchanged.
            scenes.forEachIndexed { index, scene ->
                if (scene.type != SceneType.NONE && SceneCheckerResolver.getSceneChecker(this).checkSettings(scene)) {
                    // Reassigns when the uuid differs or the same scene was renamed, so matching
                    // the current scene again does not re-apply its levels.
                    if (scene.uuid != activeScene.uuid || (scene.uuid == activeScene.uuid && scene.name.value != activeScene.name.value)) {
                        activeScene = scene
                    }
                    return
                }
                if (index == scenes.lastIndex) {
                    // Scene.sceneWithTypeNone builds a new scene with a random uuid on each
                    // access, so this assignment always counts as a change and emits on
                    // activeSceneSubject, even if a NONE scene was already active.
                    activeScene = Scene.sceneWithTypeNone
                }
            }
        } else {
            activeScene = Scene.sceneWithTypeNone
        }
    }
}

/** Helper Extensions */
inline fun <reified T : Any> Any.asTimedObject(): Timed<T> {
    // Because T is reified, the cast is checked here and throws ClassCastException if the receiver
    // is not a T. The stamp is wall-clock milliseconds at the call.
    return Timed(this as T, System.currentTimeMillis(), TimeUnit.MILLISECONDS)
}
