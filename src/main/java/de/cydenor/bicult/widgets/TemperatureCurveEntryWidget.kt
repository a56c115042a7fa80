/*
 * Shows one hour of a temperature curve as a row with a time label and a Kelvin value, which
 * expands on tap into a seek bar for picking the color temperature. The constructors inflate the
 * layout, inject the luminaire model and only then read its Kelvin bounds and step to size the
 * seek bar. Seek bar moves are turned back into Kelvin and shown live, while the thumb fades to
 * white during a drag and back to a warm-to-cold tint afterwards. Callers set the hour with
 * setTime, get the hour through onExpandAction when a row opens and receive the hour and final
 * Kelvin through onSeekBarEndAction.
 */
package de.cydenor.bicult.widgets

import android.animation.ArgbEvaluator
import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar

import androidx.core.content.res.ResourcesCompat

import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.AnimatorAnimationListener
import de.cydenor.bicult.extensions.getBicultComponent
import de.cydenor.bicult.extensions.gone
import de.cydenor.bicult.extensions.inflate
import de.cydenor.bicult.extensions.isVisible
import de.cydenor.bicult.extensions.postOnUiThread
import de.cydenor.bicult.extensions.toPx
import de.cydenor.bicult.extensions.visible
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.models.LuminaireModel

import kotlinx.android.synthetic.main.widget_temperature_curve_entry.view.*

import javax.inject.Inject

class TemperatureCurveEntryWidget : LinearLayout, SeekBar.OnSeekBarChangeListener {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // The inflate must come first because every later step reaches child views through the
        // synthetic properties.
        this.inflate(R.layout.widget_temperature_curve_entry, this, true)

        orientation = VERTICAL
        layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // With DISAPPEARING disabled, collapsing hides the seek bar container at once, while
        // expanding still animates.
        layoutTransition = LayoutTransition().apply {
            disableTransitionType(LayoutTransition.DISAPPEARING)
        }

        // Injection has to precede setMinMax, which reads luminaireModel.
        this.getBicultComponent().inject(this)

        // The cast assumes the layout's thumb is a GradientDrawable; setThumbColor recolors and
        // strokes this instance.
        seekBarThumb = widgetTemperatureCurveEntry_seekBar.thumb as GradientDrawable

        setMinMax()
        setupListeners()
    }
    /**
     * Runs the same setup as the three-argument constructor, only passing defStyleRes on to the
     * superclass.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        this.inflate(R.layout.widget_temperature_curve_entry, this, true)

        orientation = VERTICAL
        layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutTransition = LayoutTransition().apply {
            disableTransitionType(LayoutTransition.DISAPPEARING)
        }

        this.getBicultComponent().inject(this)

        seekBarThumb = widgetTemperatureCurveEntry_seekBar.thumb as GradientDrawable

        setMinMax()
        setupListeners()
    }


    @Inject
    lateinit var luminaireModel: LuminaireModel

    private var isExpanded = false
    private lateinit var seekBarThumb: GradientDrawable

    var onExpandAction: ((Int) -> Unit)? = null
    var onSeekBarEndAction: ((Int, Int) -> Unit)? = null

    private var kelvin = 3000
    /**
     * Stays -1 until setTime is called, and that is the hour both callbacks would receive.
     */
    private var hourIndex = -1
    // Temperature values (end of seekbar)
    private var temperatureMinValue = 2500
    private var temperatureMaxValue = 6000

    /**
     * Example with the defaults: 6000 - 2500 gives 3500.
     */
    private val temperatureRange: Int get() = temperatureMaxValue - temperatureMinValue

    private val interpolator = ArgbEvaluator()

    /**
     * Kelvin span drawn by the seek bar's progress layer; while it is EMPTY no resizing happens.
     */
    var medicalRange: IntRange = IntRange.EMPTY
    /**
     * startColor is the tint at zero progress and endColor the tint at full progress.
     */
    private val startColor = ResourcesCompat.getColor(resources, R.color.warmColor, null)
    private val endColor = ResourcesCompat.getColor(resources, R.color.coldColor, null)

    private fun setupListeners() {
        widgetTemperatureCurveEntry_seekBar.setOnSeekBarChangeListener(this)
        widgetTemperatureCurveEntry_timeValueContainer.setOnClickListener {
            if (isExpanded) collapse()
            else if (!isExpanded) expand()
        }
    }

    fun setTime(forPosition: Int) {
        this.hourIndex = forPosition
        widgetTemperatureCurveEntry_time.text = getTimeStringForPosition(forPosition)
    }

    fun setKelvin(value: Int) {
        kelvin = value
        widgetTemperatureCurveEntry_seekBar.progress = getSeekBarProgress(value)
        widgetTemperatureCurveEntry_valueRed.text = getKelvinString(value)
    }

    fun collapse() {
        if (widgetTemperatureCurveEntry_seekBarContainer.isVisible()) {
            widgetTemperatureCurveEntry_seekBarContainer.gone()
            isExpanded = false
        }
    }

    private fun expand() {
        if (!widgetTemperatureCurveEntry_seekBarContainer.isVisible()) {
            widgetTemperatureCurveEntry_seekBarContainer.visible()
            isExpanded = true

            onExpandAction?.invoke(hourIndex)

            adjustMedicalRangeSizes()
        }
    }

    /**
     * Posted so the seek bar has been laid out after becoming visible and its drawable bounds are
     * real. The progress layer is narrowed to the part of the track covering medicalRange.
     * Example: range 3000..4000, bounds 2500..6000 and a 350 px track give 500/3500*350 = 50 px
     * off the left and 2000/3500*350 = 200 px off the right.
     */
    private fun adjustMedicalRangeSizes() = postOnUiThread {
        val seekBarWidth = widgetTemperatureCurveEntry_seekBar.progressDrawable.bounds.width()

        if (medicalRange == IntRange.EMPTY) return@postOnUiThread

        val lowDifference = medicalRange.min()?.minus(temperatureMinValue) ?: -1
        val highDifference = medicalRange.max()?.let { temperatureMaxValue - it } ?: -1

        val layerDrawable = widgetTemperatureCurveEntry_seekBar.progressDrawable as LayerDrawable
        val progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress)

        val leftPercentage = lowDifference.toFloat() / temperatureRange
        val rightPercentage = highDifference.toFloat() / temperatureRange * seekBarWidth

        progressDrawable.setBounds(Rect(
            /* left */ layerDrawable.bounds.left + (leftPercentage * seekBarWidth).toInt(),
            /* top */ progressDrawable.bounds.top,
            /* right */ layerDrawable.bounds.right - rightPercentage.toInt(),
            /* bottom */ progressDrawable.bounds.bottom
        ))
    }

    private fun setMinMax() {
        val min = luminaireModel.minKelvinValue
        val max = luminaireModel.maxKelvinValue
        // Bounds are only adopted when they span at least one step; otherwise the defaults 2500
        // and 6000 remain and the seek bar keeps the max from its layout.
        if (max >= min && max - min - luminaireModel.temperatureStepValue >= 0) {
            temperatureMinValue = min
            temperatureMaxValue = max
            // Each seek bar unit is one step, e.g. a 3500 K span with a step of 100 gives max 35.
            widgetTemperatureCurveEntry_seekBar.max = temperatureRange / luminaireModel.temperatureStepValue
        }
    }

    private fun setThumbColor(revert: Boolean) {
        // ofArgb needs Lollipop; older versions get an immediate color filter with no animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // revert=false fades from the tint to white for a drag; revert=true fades back to the
            // tint.
            val fromColor = if (revert) Color.WHITE else getCurrentThumbColor()
            val toColor = if (revert) getCurrentThumbColor() else Color.WHITE

            val animator = ObjectAnimator.ofArgb(
                seekBarThumb,
                "color",
                fromColor,
                toColor
            )
            animator.duration = Prefs.DEFAULT_ANIMATION_DURATION

            val listener = AnimatorAnimationListener()
            listener.onAnimationEnd { seekBarThumb.setStroke(1.toPx(), Color.BLACK) }
            animator.addListener(listener)

            animator.start()
        }
        else {
            val seekbarColor = if (revert) getCurrentThumbColor() else Color.WHITE
            (seekBarThumb.mutate() as GradientDrawable).apply {
                setColorFilter(seekbarColor, PorterDuff.Mode.SRC_IN)
                setStroke(1.toPx(), Color.BLACK)
            }
        }
    }

    private fun getCurrentThumbColor(): Int {
        // The fraction of the track picks the tint, e.g. progress 7 of 35 gives 0.2, a fifth of
        // the way from startColor to endColor.
        val currentPercentage = widgetTemperatureCurveEntry_seekBar.progress.toFloat() / widgetTemperatureCurveEntry_seekBar.max

        return interpolator.evaluate(currentPercentage, startColor, endColor) as Int
    }

    /**
     * Also runs for programmatic changes; for values inside the bounds, setKelvin sets back the
     * same progress it just received.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        setKelvin(getKelvinProgress(progress))
    }


    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        setThumbColor(false)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        setThumbColor(true)
        // Callers only hear about the final value here, not about each intermediate move.
        onSeekBarEndAction?.invoke(hourIndex, kelvin)
    }

    private fun getTimeStringForPosition(position: Int): String {
        // Position is treated as the hour, so 7 becomes "07:00" followed by the localized clock
        // suffix.
        return String.format("%02d:%02d", position, 0) + " " + context.getString(R.string.general_clock)
    }

    private fun getKelvinString(value: Int): String {
        return "$value K"
    }

    /**
     * Inverse of getSeekBarProgress: progress 7 with min 2500 and step 100 gives 3200.
     */
    private fun getKelvinProgress(kelvinProgress: Int): Int {
        val kelvin = if (kelvinProgress == 0) temperatureMinValue
        else {
            (kelvinProgress * luminaireModel.temperatureStepValue) + temperatureMinValue
        }

        return kelvin
    }

    /**
     * Values outside the bounds are clamped by recursing with the nearest bound; inside, integer
     * division rounds down, so 3250 with min 2500 and step 100 gives 7, which maps back to 3200.
     */
    private fun getSeekBarProgress(kelvinValue: Int): Int {
        val progress = if (kelvinValue < temperatureMinValue) getSeekBarProgress(temperatureMinValue)
        else if (kelvinValue > temperatureMaxValue) getSeekBarProgress(temperatureMaxValue)
        else (kelvinValue - temperatureMinValue) / luminaireModel.temperatureStepValue

        return progress
    }
}
