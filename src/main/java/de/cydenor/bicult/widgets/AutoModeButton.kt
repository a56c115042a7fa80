/*
 * An image button that shows the current luminaire mode through four custom drawable states and
 * switches the mode when clicked. The injected model's mode stream is sampled, moved to the main
 * thread and passed to setState, which sets exactly one of four flags. onCreateDrawableState then
 * turns that flag into a state attribute for the drawable selector. A click writes the new mode to
 * the model at once, stops listening to the stream, and resubscribes only after a delay, so the
 * stream cannot change the shown state during that window.
 */
package de.cydenor.bicult.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton

import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.getBicultComponent
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.interfaces.IRxDisposable
import de.cydenor.bicult.interfaces.ViewDisposable
import de.cydenor.bicult.models.LuminaireMode
import de.cydenor.bicult.models.LuminaireModel

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import timber.log.Timber

class AutoModeButton : ImageButton, View.OnClickListener, IRxDisposable, ViewDisposable {
    //region Properties

    @Inject
    lateinit var luminaireModel: LuminaireModel
    /**
     * Handle for the delayed resubscription that onClick starts; it is kept so a later click or
     * disposeViewCompletable can cancel it.
     */
    private var disposable: Disposable? = null

    private val stateNormal = intArrayOf(R.attr.state_normal)
    private val stateAuto = intArrayOf(R.attr.state_auto)
    private val stateSemiBrightness = intArrayOf(R.attr.state_semi_brightness)
    private val stateSemiTemperature = intArrayOf(R.attr.state_semi_temperature)

    /**
     * Equals the number of custom state arrays; it is reserved as extra space so
     * mergeDrawableStates has room, even though setState leaves only one flag set.
     */
    private val stateCount = 4

    private var isNormal = true
    private var isAuto = false
    private var isSemiBrightness = false
    private var isSemiTemperature = false
    private var activeState: LuminaireMode = LuminaireMode.NORMAL

    /**
     * Holds only the mode stream subscription, which is cleared on click and in dispose and
     * refilled after the click delay; it is separate from the overridden disposables.
     */
    private var compositeDisposable = CompositeDisposable()
    override val disposables = CompositeDisposable()

    //endregion

    //region Initialization

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, style: Int) : super(context, attrs, style) {
        // Injection must come before setupModel, which reads the lateinit luminaireModel and would
        // otherwise throw UninitializedPropertyAccessException.
        this.getBicultComponent().inject(this)
        this.setImageResource(R.drawable.widget_automodebutton)
        this.setupModel()
        this.setOnClickListener(this)
    }

    constructor(context: Context, attrs: AttributeSet?, style: Int, styleRes: Int) : super(context, attrs, style, styleRes) {
        this.getBicultComponent().inject(this)
        this.setImageResource(R.drawable.widget_automodebutton)
        this.setupModel()
        this.setOnClickListener(this)
    }

    private fun setupModel() {
        compositeDisposable += disposableModeValue()
    }

    private fun disposableModeValue(): Disposable {
        // sample passes on at most the latest mode in each 300 ms window, so a burst of five
        // updates within 300 ms produces a single setState call.
        return luminaireModel.modeSubject
                // throttle fast mode updates
                .sample(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ mode -> setState(mode) }, {
                    e ->
                    Timber.w("Error setting auto mode, defaulting to NORMAL. \n ${e}")
                    // After an error the subscription has ended, so the button stays on NORMAL
                    // until a click's delay subscribes again.
                    setState(LuminaireMode.NORMAL)
                })
    }

    //endregion

    //region Methods

    private fun setState(state: LuminaireMode) {
        this.activeState = state
        
        when (state) {
            LuminaireMode.NORMAL -> {
                this.isNormal = true
                this.isAuto = false
                this.isSemiBrightness = false
                this.isSemiTemperature = false
            }
            LuminaireMode.AUTO -> {
                this.isNormal = false
                this.isAuto = true
                this.isSemiBrightness = false
                this.isSemiTemperature = false
            }
            LuminaireMode.SEMIBRIGHTNESS -> {
                this.isNormal = false
                this.isAuto = false
                this.isSemiBrightness = true
                this.isSemiTemperature = false
            }
            LuminaireMode.SEMITEMPERATURE -> {
                this.isNormal = false
                this.isAuto = false
                this.isSemiBrightness = false
                this.isSemiTemperature = true
            }
        }

        drawableStateChanged()
        // This makes the view call onCreateDrawableState again, which is how the newly set flag
        // reaches the drawable.
        refreshDrawableState()
    }

    //endregion

    //region Extension Methods

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Requests an array with spare slots for the custom states before merging the active one
        // into it.
        val topDrawableState = super.onCreateDrawableState(extraSpace + stateCount)

        if (isNormal) {
            mergeDrawableStates(topDrawableState, stateNormal)
        }

        if (isAuto) {
            mergeDrawableStates(topDrawableState, stateAuto)
        }

        if (isSemiBrightness) {
            mergeDrawableStates(topDrawableState, stateSemiBrightness)
        }

        if (isSemiTemperature) {
            mergeDrawableStates(topDrawableState, stateSemiTemperature)
        }

        return topDrawableState
    }

    /**
     * Toggles between NORMAL and AUTO mode if the brightness sensor is active, otherwise between NORMAL and SEMITEMPERATURE.
     * Mode updates from the model are paused and resubscribed after a short delay.
     */
    override fun onClick(v: View) {
        // The mode subscription is dropped first so that a stream value cannot override the mode
        // set below while the delay runs.
        compositeDisposable.clear()
        val mode: LuminaireMode

        // With the sensor active, AUTO goes to NORMAL and NORMAL, SEMIBRIGHTNESS or
        // SEMITEMPERATURE go to AUTO; without it, SEMITEMPERATURE goes to NORMAL and any other
        // mode goes to SEMITEMPERATURE.
        if (luminaireModel.isBrightnessSensorActive) {
            mode = when (activeState) {
                LuminaireMode.AUTO -> LuminaireMode.NORMAL
                else -> LuminaireMode.AUTO
            }
        } else {
            mode = when (activeState) {
               LuminaireMode.SEMITEMPERATURE -> LuminaireMode.NORMAL
               else -> LuminaireMode.SEMITEMPERATURE
            }
        }
        luminaireModel.mode = mode
        setState(mode)

        // Cancels any earlier pending resubscription, so rapid clicks restart the delay instead of
        // stacking several subscriptions.
        disposable?.dispose()
        disposable = Completable.complete()
                .delay(Prefs.DEFAULT_TIMEOUT_AFTER_STOP_TOUCH, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    // Adds a fresh mode subscription to compositeDisposable, which onClick
                    // cleared.
                    compositeDisposable += disposableModeValue()
                }
                .subscribe()
    }

    //endregion

    //region ViewDisposable

    override fun disposeViewCompletable() {
        // Cancels only the pending delayed resubscription, while the mode subscription in
        // compositeDisposable stays active.
        disposable?.dispose()
    }

    override fun dispose() {
        // Runs the interface's dispose first, then also clears the mode subscription, which is
        // held outside disposables.
        super.dispose()
        compositeDisposable.clear()
    }

    //endregion
}
