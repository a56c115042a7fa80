/*
 * Runs the home screen of a paired luminaire. After injection, `setupModel` subscribes to two
 * `luminaireModel` subjects: the active scene drives the toolbar scene button and title, and the
 * Bluetooth connection state drives the status notification through `pairingService`. The
 * temperature slider is hidden for monochrome hardware. `onStart` switches the status notification
 * on and `onStop` switches it off and disposes the widgets' pending completables, while the model
 * subscriptions stay alive until `onDestroy`.
 */
package de.cydenor.bicult.views

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.getBicultComponent
import de.cydenor.bicult.interfaces.IRxDisposable
import de.cydenor.bicult.models.LuminaireConnectionState
import de.cydenor.bicult.models.Scene
import de.cydenor.bicult.models.SceneType
import de.cydenor.bicult.services.PairingService
import de.cydenor.bicult.views.settings.SettingsActivity
import de.cydenor.bicult.widgets.AutoModeButton
import de.cydenor.bicult.widgets.LightConeSlider
import de.cydenor.bicult.widgets.TemperatureSlider

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign

import javax.inject.Inject

import org.jetbrains.anko.startActivity

class HomeActivity : BluetoothBaseActivity(), IRxDisposable {
    @Inject
    lateinit var pairingService: PairingService

    /**
     * Stops repeated taps from opening `SceneOverviewActivity` more than once. It is reset in
     * `onResume`, so one launch is allowed each time this screen comes back to the foreground.
     */
    private var sceneButtonClicked = false
    /**
     * Holds the two subscriptions made in `setupModel`; it is recreated there and disposed in
     * `onDestroy`.
     */
    private var compositeDisposable = CompositeDisposable()
    override val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must come before `setupModel` and `getBicultStatus`, which both read the
        // lateinit `pairingService`.
        getBicultComponent().inject(this)
        // The layout must be set before `setupModel`, which looks up the slider and divider views.
        setContentView(R.layout.activity_home)

        setupModel()
        pairingService.getBicultStatus()
    }

    private fun setupModel() {
        compositeDisposable = CompositeDisposable()
        compositeDisposable += luminaireModel.activeSceneSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // A scene of type NONE becomes null, so the button shows its inactive icon and
                    // the title is cleared.
                    val sceneToShow: Scene? = when (it.type) {
                        SceneType.NONE -> null
                        else -> it
                    }
                    setSceneButtonState(sceneToShow)
                }

        compositeDisposable += luminaireModel.bluetoothConnectionStateSubject
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe {
                    // Only CONNECTED counts as connected. The notification is changed only when
                    // its current flag differs; for example, enabled with state DISCONNECTED leads
                    // to `setBicultStatusNotification(false)`.
                    val isConnected = it == LuminaireConnectionState.CONNECTED
                    if (pairingService.areNotificationsEnabled != isConnected) {
                        pairingService.setBicultStatusNotification(isConnected)
                    }
                }

        // GONE only hides the views, so `disposeViewCompletables` can still find the temperature
        // slider.
        if (luminaireModel.hardwareProperties.isMonochrome) {
            findViewById<TemperatureSlider>(R.id.homeActivity_temperatureSlider).visibility = View.GONE
            findViewById<View>(R.id.homeActivity_bottomDivider).visibility = View.GONE
        }
    }

    private fun setSceneButtonState(scene: Scene?) {
        val isActive = scene != null
        val buttonIcon = when (isActive) {
            true -> R.drawable.navbar_scenes_active
            false -> R.drawable.navbar_scenes_inactive
        }

        // With no active scene the title becomes empty and is deselected.
        findViewById<TextView>(R.id.toolbarHome_activeSceneTitle).text = scene?.name?.value
                ?: ""
        findViewById<TextView>(R.id.toolbarHome_activeSceneTitle).isSelected = scene != null
        findViewById<ImageButton>(R.id.toolbarHome_sceneButton).setImageResource(buttonIcon)
    }

    override fun initToolbar() {
        findViewById<ImageButton>(R.id.toolbarHome_settingsButton).setOnClickListener {
            startActivity<SettingsActivity>()
        }

        findViewById<ImageButton>(R.id.toolbarHome_sceneButton).setOnClickListener {
            // The flag is set after the launch, so later taps do nothing until `onResume` clears
            // it.
            if (!sceneButtonClicked) {
                startActivity<SceneOverviewActivity>()
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                sceneButtonClicked = true
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The indirect slider's manual mode is re-read from the model on every resume, so changes
        // made on other screens show here.
        sceneButtonClicked = false
        findViewById<LightConeSlider>(R.id.lampWidget_indirectLightConeSlider)
                .isManualIndirectMode = luminaireModel.isManualIndirectMode
    }

    override fun onStart() {
        super.onStart()
        // The notification is on while the screen is visible. The connection-state subscription
        // may still change it afterwards, since that subscription lives until `onDestroy`.
        pairingService.setBicultStatusNotification(true)
    }

    override fun onStop() {
        super.onStop()
        // Widget completables end on stop, unlike the model subscriptions.
        disposeViewCompletables()
        pairingService.setBicultStatusNotification(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.dispose()
    }

    private fun disposeViewCompletables() {
        findViewById<LightConeSlider>(R.id.lampWidget_directLightConeSlider).disposeViewCompletable()
        findViewById<LightConeSlider>(R.id.lampWidget_indirectLightConeSlider).disposeViewCompletable()
        findViewById<TemperatureSlider>(R.id.homeActivity_temperatureSlider).disposeViewCompletable()
        findViewById<AutoModeButton>(R.id.toolbarHome_modeButton).disposeViewCompletable()
    }
}
