/*
 * A full-screen overlay that shows while the app pairs with a lamp: first a progress bar, then a
 * Lottie animation and text once the injected LuminaireModel reports the lamp connected and its
 * values initialized. show() arms a timeout timer and subscribes to the model's connection-state
 * and initialized-values subjects, and the timer task reads the flags those subscriptions keep. On
 * timeout without success the view stops observing, marks the connection FAILED, disconnects
 * through PairingService and shows an error dialog. When the animation ends it waits, then opens
 * FirmwareUpdateActivity or HomeActivity and passes lampNeedsUpdate to the caller.
 */
package de.cydenor.bicult.widgets

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import com.airbnb.lottie.LottieAnimationView

import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.AnimatorAnimationListener
import de.cydenor.bicult.extensions.getBicultComponent
import de.cydenor.bicult.extensions.gone
import de.cydenor.bicult.extensions.inflate
import de.cydenor.bicult.extensions.visible
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.models.LuminaireConnectionState
import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.services.PairingService
import de.cydenor.bicult.views.HomeActivity
import de.cydenor.bicult.views.firmware.FirmwareUpdateActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import java.util.Timer
import java.util.TimerTask

import javax.inject.Inject

import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.startActivity

/**
 * The view must be hosted in an AppCompatActivity context, because the timeout task casts context
 * to one before it touches the UI.
 */
class SpinnerCouplingView : RelativeLayout {
    
    @Inject
    lateinit var luminaireModel: LuminaireModel
    
    @Inject
    lateinit var pairingService: PairingService
    
    /**
     * A CONNECTED event sets this true and a FAILED event sets it false, while other states leave
     * it unchanged. reset clears it, and the timeout needs it together with
     * luminaireModel.didInitializeValues.
     */
    private var connectionSuccessful: Boolean = false
    
    /**
     * Null means not subscribed. show checks only this field to decide whether setupModel must run
     * again, and reset nulls both subscriptions.
     */
    private var connectionStateSubscription: Disposable? = null
    private var didInitializeValuesSubscription: Disposable? = null
    
    /**
     * Holds the action from the latest show call, which only the OK button of the timeout dialog
     * invokes.
     */
    private var onFailAction: (() -> Unit)? = null
    
    /**
     * Replaced on each show. reset cancels it, so reset needs show to have run at least once or
     * the lateinit access throws.
     */
    private lateinit var timer: Timer
    
    /**
     * Both shorter constructors delegate down to the three-argument one, so they all share its
     * setup.
     */
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * Inflates the layout into this view and injects the two model fields, then hides the overlay
     * until show makes it visible.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.inflate(R.layout.spinner_coupling, this, true)
        this.getBicultComponent().inject(this)
        
        visibility = View.GONE
        
        setInitialChildViewStates()
        
        setBackgroundColor(
                ResourcesCompat.getColor(
                        resources,
                        R.color.transparentBlackDarker,
                        null
                )
        )
        
        // Being clickable makes the overlay consume touches, so views under the dimmed background
        // cannot be tapped while it shows.
        isClickable = true
    }
    
    /**
     * Repeats the three-argument setup for callers that also pass a style resource.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        this.inflate(R.layout.spinner_coupling, this, true)
        this.getBicultComponent().inject(this)
        
        visibility = View.GONE
        
        setInitialChildViewStates()
        
        setBackgroundColor(
                ResourcesCompat.getColor(
                        resources,
                        R.color.transparentBlackDarker,
                        null
                )
        )
        
        isClickable = true
    }
    
    /**
     * Puts the children back in the waiting state, with the spinner shown and the animation
     * rewound to its start and hidden along with the text. It runs on each show and after the
     * failure dialog is dismissed.
     */
    fun setInitialChildViewStates() {
        findViewById<LottieAnimationView>(R.id.spinnerCoupling_animation).progress = 0f
        
        findViewById<ProgressBar>(R.id.spinnerCoupling_progressBar).visible()
        findViewById<LottieAnimationView>(R.id.spinnerCoupling_animation).gone()
        findViewById<TextView>(R.id.spinnerCoupling_textView).gone()
    }
    
    /**
     * Both subscriptions deliver on the main thread because their handlers change views and the
     * flag that the timeout task reads on the UI thread.
     */
    private fun setupModel() {
        connectionStateSubscription =
                luminaireModel.bluetoothConnectionStateSubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(onNext = {
                            if(it == LuminaireConnectionState.CONNECTED) {
                                connectionSuccessful = true
                                
                            } else if(it == LuminaireConnectionState.FAILED) {
                                connectionSuccessful = false
                            }
                        })
        
        // distinctUntilChanged passes only changes, so a repeated true does not restart the
        // animation. A true that arrives while the state is not CONNECTED is dropped, and nothing
        // shows until the subject emits false and then true again.
        didInitializeValuesSubscription =
                luminaireModel.didInitializeValuesSubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .distinctUntilChanged()
                        .subscribeBy(onNext = {
                            if(it && luminaireModel.bluetoothConnectionState == LuminaireConnectionState.CONNECTED) {
                                findViewById<ProgressBar>(R.id.spinnerCoupling_progressBar).gone()
                                
                                findViewById<LottieAnimationView>(R.id.spinnerCoupling_animation).visible()
                                findViewById<TextView>(R.id.spinnerCoupling_textView).visible()
                                
                                // Playing the animation is what later fires the end listener that
                                // show added, which leads to navigation.
                                findViewById<LottieAnimationView>(R.id.spinnerCoupling_animation).playAnimation()
                            }
                        })
    }
    
    // Fails the pairing if the lamp has not connected and initialized within 20 seconds
    private fun setupTimer() {
        // A non-daemon timer that fires once, after 20 seconds. A repeated show replaces the
        // earlier show's timer.
        if (this::timer.isInitialized) timer.cancel()
        timer = Timer("CodePairing", false)
        
        timer.schedule(
                object : TimerTask() {
                    override fun run() {
                        // The timeout is one-shot, so its thread ends here even when nothing is
                        // shown.
                        timer.cancel()
                        // If the activity is already finishing, nothing is shown and no failure is
                        // reported.
                        if(!(context as AppCompatActivity).isFinishing) {
                            context.runOnUiThread {
                                timer.cancel()
                                timer.purge()
                                
                                // Pairing fails unless the lamp both reported CONNECTED and
                                // finished initializing its values within DEFAULT_PAIRING_TIMEOUT
                                // (20,000 ms).
                                if(!connectionSuccessful || !luminaireModel.didInitializeValues) {
                                    // reset disposes the subscriptions first, so this view does
                                    // not observe the FAILED state set next.
                                    reset()
                                    luminaireModel.bluetoothConnectionState = LuminaireConnectionState.FAILED
                                    pairingService.disconnectFromLamp()

                                    // The dialog's OK hides the overlay, restores the waiting
                                    // state and hands control back to the caller through
                                    // onFailAction.
                                    alert(Appcompat, getString(R.string.qr_code_error_message), getString(R.string.qr_code_error_title)) {
                                        positiveButton(android.R.string.ok) {
                                            this@SpinnerCouplingView.visibility = View.GONE
                                            
                                            this@SpinnerCouplingView.setInitialChildViewStates()
                                            
                                            this@SpinnerCouplingView.onFailAction?.invoke()
                                            
                                            it.dismiss()
                                        }
                                    }.apply {
                                        // The dialog is not cancelable, so OK is the only way out
                                        // and onFailAction always runs.
                                        isCancelable = false
                                        
                                        show()
                                    }
    
                                }
                            }
                        }
                    }
                },
                Prefs.DEFAULT_PAIRING_TIMEOUT
        )
    }
    
    /**
     * The view stays visible. This only stops observing, stops the timeout and clears the success
     * flag, and the next show subscribes again because connectionStateSubscription is null.
     */
    fun reset() {
        connectionStateSubscription?.let {
            it.dispose()
    
            connectionStateSubscription = null
        }
    
        didInitializeValuesSubscription?.let {
            it.dispose()
    
            didInitializeValuesSubscription = null
        }
        
        
        timer.cancel()
        timer.purge()
        
        connectionSuccessful = false
    }
    
    fun show(onAnimationEndAction: ((lampNeedsUpdate: Boolean) -> Unit)? = null, onFailAction: (() -> Unit)? = null) {
        this.onFailAction = onFailAction
        
        // The model's init flags are cleared first, so the timeout only counts an initialization
        // reported after this call.
        luminaireModel.didInitializeValues = false
        luminaireModel.didInitSettings = false
        
        // Subscriptions still live from an earlier show with no reset since are reused rather than
        // duplicated.
        if(connectionStateSubscription == null) {
            setupModel()
        }
        
        setupTimer()
        
        setInitialChildViewStates()
    
        visibility = View.VISIBLE
        // bringToFront lifts the overlay above its siblings so it covers the screen content.
        bringToFront()
    
        // A show after a failed one must not keep the earlier show's end action as well.
        findViewById<LottieAnimationView>(R.id.spinnerCoupling_animation).removeAllAnimatorListeners()
        // Without an end action the animation plays but nothing navigates. The timeout stays
        // armed, finds success and does nothing.
        onAnimationEndAction?.let { action ->
            findViewById<LottieAnimationView>(R.id.spinnerCoupling_animation).addAnimatorListener(
                    AnimatorAnimationListener().apply {
                        // On success the timeout is stopped so it cannot report a failure, and the
                        // subscriptions are dropped before the delay to navigation starts.
                        onAnimationEnd {
                            timer.cancel()
                            timer.purge()
                            
                            reset()
                            
                            // A daemon timer, so this one-shot delay never keeps the process
                            // alive, and it cancels itself inside run.
                            val delayForwardNavigationTimer = Timer("ForwardNavigationDelay", true)
                            
                            delayForwardNavigationTimer.schedule(
                                object : TimerTask() {
                                    override fun run() {
                                        delayForwardNavigationTimer.cancel()
                                        delayForwardNavigationTimer.purge()
    
                                        // Navigation and the caller's action run on the UI thread
                                        // because they start activities.
                                        context.runOnUiThread {
                                            connectionStateSubscription?.dispose()
                                            didInitializeValuesSubscription?.dispose()
                                            
                                            handleFirmwareUpdateChecks()
                                            
                                            // The action receives the same lampNeedsUpdate value
                                            // that chose the activity just started.
                                            action(luminaireModel.lampNeedsUpdate)
                                        }
                                    }
                                },
                                Prefs.DEFAULT_ANIMATION_FORWARD_DELAY
                            )
                        }
                    }
            )
        }
    }
    
    /**
     * NEW_TASK with CLEAR_TASK removes every activity in the task so HomeActivity becomes its
     * root. The firmware branch starts on top of the current stack instead.
     */
    fun handleFirmwareUpdateChecks() {
        if(luminaireModel.lampNeedsUpdate) {
            context.startActivity<FirmwareUpdateActivity>()
        } else {
            val intent = AnkoInternals.createIntent(context, HomeActivity::class.java, arrayOf())
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
        }
    }
}
