/*
 * A RelativeLayout that wraps a SeekBar, maps Kelvin colour temperatures to discrete steps,
 * follows the injected luminaire model's temperature and mode streams, and writes the user's drags
 * back into that model. Each constructor inflates the layout, injects the model, derives the seek
 * bar range from it, subscribes to it, and caches the drawables that the later colour changes
 * animate. While the user drags, the temperature subscription is dropped. After release, a timer
 * restores it, and the widget fades between an active look and an idle look. The label shows
 * either the Kelvin value or an auto text, chosen from the model's mode.
 */
package de.cydenor.bicult.widgets

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.TransitionDrawable
import android.os.Build
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.SeekBar

import androidx.annotation.RequiresApi
import androidx.core.content.res.ResourcesCompat

import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.bicultComponent
import de.cydenor.bicult.extensions.inflate
import de.cydenor.bicult.extensions.interpolateTextColor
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
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import kotlinx.android.synthetic.main.widget_temperatureslider.view.*

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.warn

/**
 * It listens to its own seek bar and keeps two disposable groups, so that the temperature feed can
 * be paused on its own without stopping the mode feed.
 */
class TemperatureSlider: RelativeLayout, SeekBar.OnSeekBarChangeListener, AnkoLogger, IRxDisposable, ViewDisposable {

    constructor(context: Context): this(context, null)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr){
        inflate(R.layout.widget_temperatureslider)
        bicultComponent.inject(this)

        background = ResourcesCompat.getDrawable(resources, R.drawable.widget_temperature_slider_background, null)
        // This cast requires the background resource to be a TransitionDrawable. Otherwise
        // construction throws.
        backgroundTransition = background as TransitionDrawable

        // Drawables are replaced only on API levels up to Lollipop. Whichever progress drawable
        // ends up in use must still be a LayerDrawable whose background and progress layers are
        // TransitionDrawables, because the casts below depend on it.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            temperatureSlider_seekBar.thumb = ResourcesCompat.getDrawable(resources, R.drawable.widget_temperature_slider_thumb, null)
            temperatureSlider_seekBar.progressDrawable = ResourcesCompat.getDrawable(resources, R.drawable.temperatureslider_seekbar_progressdrawable, null)
        }

        val minValue = luminaireModel.minKelvinValue
        val maxValue = luminaireModel.maxKelvinValue
        setMinMaxTemperatureValues(minValue, maxValue)
        // The listener is registered before setupModel, so every progress value the model pushes
        // in also refreshes the label.
        temperatureSlider_seekBar.setOnSeekBarChangeListener(this)

        // The subscriptions are sampled and observed on the main thread, so no emission reaches
        // setProgress inside this constructor, before the lateinit drawables below are assigned.
        setupModel()

        val progressDrawable = temperatureSlider_seekBar.progressDrawable as LayerDrawable
        seekBarBackgroundDrawable = progressDrawable.findDrawableByLayerId(android.R.id.background) as TransitionDrawable
        seekBarProgressDrawable = progressDrawable.findDrawableByLayerId(android.R.id.progress) as TransitionDrawable
        seekBarThumb = temperatureSlider_seekBar.thumb

        updateValueText(getKelvinProgress(temperatureSlider_seekBar.progress))
    }

    /**
     * This runs the same steps as the three-argument constructor. A change to one must be repeated
     * in the other.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes){
        inflate(R.layout.widget_temperatureslider)
        bicultComponent.inject(this)

        background = ResourcesCompat.getDrawable(resources, R.drawable.widget_temperature_slider_background, null)
        backgroundTransition = background as TransitionDrawable

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            temperatureSlider_seekBar.thumb = ResourcesCompat.getDrawable(resources, R.drawable.widget_temperature_slider_thumb, null)
            temperatureSlider_seekBar.progressDrawable = ResourcesCompat.getDrawable(resources, R.drawable.temperatureslider_seekbar_progressdrawable, null)
        }

        val minValue = luminaireModel.minKelvinValue
        val maxValue = luminaireModel.maxKelvinValue
        setMinMaxTemperatureValues(minValue, maxValue)
        temperatureSlider_seekBar.setOnSeekBarChangeListener(this)

        setupModel()

        val progressDrawable = temperatureSlider_seekBar.progressDrawable as LayerDrawable
        seekBarBackgroundDrawable = progressDrawable.findDrawableByLayerId(android.R.id.background) as TransitionDrawable
        seekBarProgressDrawable = progressDrawable.findDrawableByLayerId(android.R.id.progress) as TransitionDrawable
        seekBarThumb = temperatureSlider_seekBar.thumb

        updateValueText(getKelvinProgress(temperatureSlider_seekBar.progress))
    }

    /**
     * This is assigned by inject in the constructor and read right after it, so injection must
     * come first.
     */
    @Inject lateinit var luminaireModel: LuminaireModel

    /**
     * This is set at touch start and cleared only when the post-release timer fires. While it is
     * true, mode changes cannot switch the label.
     */
    private var preventAutoModeTextChanges = false
    private var useAutoText = false

    private val interpolator = ArgbEvaluator()
    private val startColor = ResourcesCompat.getColor(resources, R.color.warmColor, null)
    private val endColor = ResourcesCompat.getColor(resources, R.color.coldColor, null)

    private var temperatureMinValue = 2700
    private var temperatureMaxValue = 6000

    /**
     * Only the temperature subscription lives here. It is cleared on every touch and added again
     * after the release delay, while the mode subscription in disposables stays in place.
     */
    private var compositeDisposable = CompositeDisposable()
    override val disposables = CompositeDisposable()
    /**
     * This holds the pending post-release timer, if there is one.
     */
    private var disposable: Disposable? = null

    private lateinit var backgroundTransition: TransitionDrawable
    private lateinit var seekBarBackgroundDrawable: TransitionDrawable
    private lateinit var seekBarProgressDrawable: TransitionDrawable
    private lateinit var seekBarThumb: Drawable


    /**
     * The label is redrawn only on a real switch, and no switch happens during a drag or the delay
     * that follows it.
     */
    private fun setUseAutoText(value: Boolean) {
        if (useAutoText != value && !preventAutoModeTextChanges) {
            useAutoText = value
            updateValueText(getKelvinProgress(temperatureSlider_seekBar.progress))
        }
    }


    // Kelvin span between min and max
    private fun getTemperatureRange() = temperatureMaxValue - temperatureMinValue


    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Only the user's changes are written to the model, so progress set from the model subject
        // doesn't overwrite the model's own value with a rounded one.
        if (fromUser) luminaireModel.lightTemperatureValue = getKelvinProgress(progress)
        // This runs for programmatic changes too, so the label follows values pushed by the model.
        updateValueText(getKelvinProgress(progress))
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // Stops model updates from moving the thumb while the user drags, and an earlier release's
        // timer from resuming them mid-drag. The mode subscription in disposables keeps running.
        disposable?.dispose()
        compositeDisposable.clear()
        setWidgetState(true)
        setUseAutoText(false)
        // The flag is raised only after the forced switch to numeric text, because setUseAutoText
        // would otherwise ignore that switch.
        preventAutoModeTextChanges = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Releasing again within the delay cancels the earlier timer, so the delay restarts
        // instead of adding a second subscription.
        disposable?.dispose()
        // After DEFAULT_TIMEOUT_AFTER_STOP_TOUCH milliseconds, on the main thread, mode-driven
        // text becomes possible again and the temperature feed resumes.
        disposable = Completable.timer(Prefs.DEFAULT_TIMEOUT_AFTER_STOP_TOUCH, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    preventAutoModeTextChanges = false
                    compositeDisposable += disposableSliderValue()
                }
                .subscribe()
        setWidgetState(false)
    }

    /**
     * This also clears the temperature subscription, which the interface's disposables group does
     * not hold. The pending timer is cancelled separately in disposeViewCompletable.
     */
    override fun dispose() {
        super<IRxDisposable>.dispose()
        compositeDisposable.clear()
    }

    override fun disposeViewCompletable() {
        disposable?.dispose()
    }

    /**
     * sample passes on at most the latest value in each 300 ms window. An error moves the thumb to
     * the minimum and ends this subscription.
     */
    private fun disposableSliderValue(): Disposable {
        return luminaireModel
                .lightTemperatureSubject
                .sample(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { setProgress(temperatureMinValue) },
                        onNext = { setProgress(it.value()) }
                )
    }

    private fun setMinMaxTemperatureValues(min: Int, max: Int){
        // This rejects a span smaller than one step. For example, min 2700, max 2750 and step 100
        // give 50 - 100 < 0, so nothing changes.
        if(max < min || max - min - luminaireModel.temperatureStepValue < 0) {
            warn("Couldn't set min/max values")
            return
        }

        temperatureMinValue = min
        temperatureMaxValue = max
        // seek bar max is the number of steps within the temperature range
        setTemperatureMax()
        updateValueText(getKelvinProgress(temperatureSlider_seekBar.progress))
    }


    private fun setTemperatureMax() {
        // Integer division drops any remainder. With 2700–6000 and step 100 the max is 33. With
        // step 200 it is 16, so the top reachable value is 2700 + 3200 = 5900.
        temperatureSlider_seekBar.max = getTemperatureRange()/luminaireModel.temperatureStepValue
    }

    private fun updateValueText(calvinProgress: Int){
        val text = if(useAutoText) {
            resources.getString(R.string.bicult_auto)
        } else {
            resources.getString(R.string.general_calvin_unit, calvinProgress)
        }

        temperatureSlider_value.text = text
    }

    private fun setupModel(){
        compositeDisposable += disposableSliderValue()
        // Repeated modes are dropped first, then at most one mode is passed on every 200 ms.
        disposables += luminaireModel.modeSubject
                .distinctUntilChanged()
                .sample(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ mode ->
                    val value = when(mode){
                        // Only NORMAL and SEMIBRIGHTNESS show the Kelvin number. Every other mode
                        // shows the auto text.
                        LuminaireMode.NORMAL, LuminaireMode.SEMIBRIGHTNESS -> false
                        else -> true
                    }
                    setUseAutoText(value)
                })


    }

    private fun setProgress(calvinProgress: Int) {
        // Setting progress this way triggers onProgressChanged with fromUser false, so the label
        // updates and nothing is written back to the model.
        temperatureSlider_seekBar.progress = getSeekBarProgress(calvinProgress)
        // The thumb takes its new position's colour at once, with no animation.
        setColorWithoutAnimation(seekBarThumb, getCurrentThumbColor())
    }

    private fun setColorWithoutAnimation(drawable: Drawable, currentValue: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.setTint(currentValue)
        } else {
            // mutate keeps the colour filter from reaching other drawables that share this one's
            // state.
            drawable.mutate()
                    .setColorFilter(currentValue, PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * The colour is blended from warm at progress 0 to cold at max. For example, progress 11 of 33
     * sits one third of the way from warm to cold.
     */
    private fun getCurrentThumbColor() = interpolator.evaluate(
            temperatureSlider_seekBar.progress.toFloat()/temperatureSlider_seekBar.max,
            startColor, endColor) as Int

    /**
     * The transitions are reversible, so calls are expected to alternate between active and
     * inactive, as touch start and touch stop do.
     */
    private fun setWidgetState(active: Boolean){
        if(active){
            backgroundTransition.startTransition(200)
            temperatureSlider_value.interpolateTextColor()
            updateThumbColor(false)
            updateTrackColor(false)
        } else {
            backgroundTransition.reverseTransition(200)
            temperatureSlider_value.interpolateTextColor(R.color.textColorGray)
            updateThumbColor(true)
            updateTrackColor(true)
        }
    }

    /**
     * Active fades the thumb from its temperature colour to white, and revert fades it back. Below
     * Lollipop it jumps straight to the target colour.
     */
    private fun updateThumbColor(revert: Boolean = false){
        val noColor = Color.WHITE
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Pre-Lolipop don't support color transition animation
            ObjectAnimator.ofArgb(seekBarThumb, "tint",
                    //got starting color and ending color
                    if (revert) noColor else getCurrentThumbColor(),
                    if (revert) getCurrentThumbColor() else noColor).apply {
                        duration = Prefs.DEFAULT_ANIMATION_DURATION
                    }.start()
        } else {
            seekBarThumb.mutate()
                    .setColorFilter(if (revert) getCurrentThumbColor() else noColor, PorterDuff.Mode.SRC_IN)
        }
    }

    private fun updateTrackColor(revert: Boolean){
        if(revert) {
            seekBarBackgroundDrawable.reverseTransition(200)
            seekBarProgressDrawable.reverseTransition(200)
        } else {
            seekBarBackgroundDrawable.startTransition(200)
            seekBarProgressDrawable.startTransition(200)
        }
    }

    /**
     * A seek bar step becomes Kelvin as min + progress × step. For example, with step 100,
     * progress 5 gives 2700 + 500 = 3200.
     */
    private fun getKelvinProgress(progress: Int) = if(progress == 0) temperatureMinValue else
            (progress * luminaireModel.temperatureStepValue) + temperatureMinValue


    /**
     * Values outside the range are clamped, then the result is truncated to a whole step. For
     * example, 3250 with step 100 gives 5, which maps back to 3200.
     */
    private fun getSeekBarProgress(kelvinProgress: Int): Int = when {
        kelvinProgress < temperatureMinValue ->
            getSeekBarProgress(temperatureMinValue)
        kelvinProgress > temperatureMaxValue ->
            getSeekBarProgress(temperatureMaxValue)
        else ->
            (kelvinProgress - temperatureMinValue)/luminaireModel.temperatureStepValue
    }
}
