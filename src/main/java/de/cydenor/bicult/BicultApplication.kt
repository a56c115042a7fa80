/*
 * Sets up process-wide state when the app starts and tracks whether the whole process is in the
 * foreground. onCreate first fills the static preferences and resources, then sets up analytics,
 * registers this object for process lifecycle events, initialises Realm and builds the Dagger
 * graph that injects the fields below. Only after injection does it seed the default scenes, since
 * that step reads the injected sceneRealm. The companion fields are static state that any code can
 * read, and the two lifecycle callbacks toggle isAppInBackground.
 */
package de.cydenor.bicult

import android.content.res.Resources

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication

import de.cydenor.bicult.helper.AnalyticsHelper
import de.cydenor.bicult.helper.AnalyticsHelper.Event.BLUETOOTH_UPDATE_ERROR
import de.cydenor.bicult.helper.AnalyticsHelper.Event.MAINBOARD_UPDATE_ERROR
import de.cydenor.bicult.helper.AnalyticsHelper.EventParameter
import de.cydenor.bicult.helper.AnalyticsHelper.EventParameterType.ERROR_CODE
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.infrastructure.BicultComponent
import de.cydenor.bicult.infrastructure.BluetoothModule
import de.cydenor.bicult.infrastructure.DaggerBicultComponent
import de.cydenor.bicult.infrastructure.DataModule
import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.models.Scene
import de.cydenor.bicult.models.SceneType
import de.cydenor.bicult.persistence.SceneRealm
import de.cydenor.bicult.services.BicultService
import de.cydenor.bicult.services.DiscoveryService
import de.cydenor.bicult.services.PairingService

import io.reactivex.subjects.BehaviorSubject
import io.realm.Realm

import java.util.UUID

import javax.inject.Inject


class BicultApplication : MultiDexApplication(), LifecycleObserver {

    /**
     * Assigned by initDagger from the built component, and then injection assigns it again.
     */
    @Inject
    lateinit var bicultComponent: BicultComponent

    @Inject
    lateinit var bicultService: BicultService

    @Inject
    lateinit var discoveryService: DiscoveryService

    @Inject
    lateinit var pairingService: PairingService

    @Inject
    lateinit var luminaireModel: LuminaireModel

    @Inject
    lateinit var sceneRealm: SceneRealm

    companion object {
        /**
         * Null until the first statement of onCreate assigns it; other code reads it through the
         * top-level applicationPreferences getter.
         */
        var preferences: Prefs? = null
        var isBluetoothDisabledActivityShown: Boolean = false
        /**
         * True from a process ON_STOP until the next ON_START, which means false until the first
         * stop arrives.
         */
        var isAppInBackground: Boolean = false
        var appResources: Resources? = null
    }

    override fun onCreate() {
        // Mind! Keep method order!
        preferences = Prefs(this.applicationContext)
        appResources = this.resources
        // super.onCreate runs only after both statics are assigned, so anything it triggers can
        // already read them.
        super.onCreate()
        initAnalytics()
        initTimber()
        initLifecycleListener()
        initRealm()
        // Must run before initInitialScenes, because sceneRealm is lateinit and reading it before
        // inject throws UninitializedPropertyAccessException.
        initDagger()
        initInitialScenes()
    }

    private fun initAnalytics() {
        AnalyticsHelper.apply {
            init(this@BicultApplication)
            enableAnalytics(false)
            logEvent(MAINBOARD_UPDATE_ERROR, EventParameter(ERROR_CODE, 16))
            logEvent(BLUETOOTH_UPDATE_ERROR, EventParameter(ERROR_CODE, 16))
        }
    }


    private fun initTimber() {
    }

    private fun initLifecycleListener(){
        // ProcessLifecycleOwner reports the whole process rather than a single activity, and it
        // calls the two annotated methods below.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    private fun initRealm() {
        Realm.init(this)
    }

    private fun initDagger() {
        bicultComponent = initBicultComponent()
        // Fills every @Inject lateinit field of this class from the component.
        bicultComponent.inject(this)
    }

    private fun initBicultComponent(): BicultComponent =
            DaggerBicultComponent.builder()
                    .bluetoothModule(BluetoothModule(this))
                    .dataModule(DataModule())
                    .build()

    // Creates the default scenes on the first start when none are stored yet
    private fun initInitialScenes() {
        // Seeds only when both hold: the store has no scenes and the first-start flag is set. If
        // either check fails, nothing is written, so a user who deletes every scene after the
        // first start gets no defaults back.
        if (sceneRealm.scenes().size == 0 && applicationPreferences.isAppFirstStart) {
            // Each seeded scene gets a fresh random UUID string as its id, and its name is wrapped
            // in a BehaviorSubject that starts with that name.
            val scene1 = Scene(
                UUID.randomUUID().toString(),
                BehaviorSubject.createDefault("MORNING COFFEE"),
                5000,
                50,
                100,
                SceneType.SCENE
            )
            val scene2 = Scene(
                UUID.randomUUID().toString(),
                BehaviorSubject.createDefault("ENERGIZER"),
                6000,
                100,
                100,
                SceneType.SCENE
            )
            val scene3 = Scene(
                UUID.randomUUID().toString(),
                BehaviorSubject.createDefault("CONCENTRATION"),
                4000,
                100,
                50,
                SceneType.SCENE
            )
            val scene4 = Scene(
                UUID.randomUUID().toString(),
                BehaviorSubject.createDefault("SUNDOWNER"),
                2700,
                50,
                30,
                SceneType.SCENE
            )
            // Four named scenes are saved, then Scene.emptyScene is saved twice.
            sceneRealm.save(scene1)
            sceneRealm.save(scene2)
            sceneRealm.save(scene3)
            sceneRealm.save(scene4)
            sceneRealm.save(Scene.emptyScene)
            sceneRealm.save(Scene.emptyScene)
        }
    }

    /**
     * Process ON_STOP reaches this method only after the last visible activity has stopped.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        isAppInBackground = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        isAppInBackground = false
    }

}

/**
 * Reading this before onCreate sets preferences throws.
 */
val applicationPreferences: Prefs get() = BicultApplication.preferences!!
