/*
 * A vertical slider view that draws a light cone and turns touches into a brightness value. The
 * cone is a trapezoid clip, and a level-based drawable inside it is filled according to the value.
 * In INDIRECT mode the cone is wide at the top and dragging upward raises the value; DIRECT
 * mirrors both. A tap below the touch slop toggles the light, while a drag past it changes the
 * value and turns the light on. Each interaction first calls the listener's disposeLightChanges,
 * and subscribeToLightChanges follows after a delay once the interaction ends.
 */
package de.cydenor.bicult.widgets

import android.annotation.SuppressLint
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import androidx.core.content.res.ResourcesCompat

import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.AnimatorAnimationListener
import de.cydenor.bicult.extensions.constrain
import de.cydenor.bicult.extensions.scale
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.interfaces.ViewDisposable
import de.cydenor.bicult.models.LuminaireFamily

import io.reactivex.Completable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.roundToInt

@SuppressLint("ClickableViewAccessibility")
class LightConeSlider : View, ViewDisposable {
    enum class Mode(val value: Int) {
        DIRECT(0),
        INDIRECT(1);

        companion object {
            /**
             * associateBy keys each constant by its value, so a repeated value would keep only the
             * last constant.
             */
            private val map = values().associateBy(Mode::value)
            fun fromInt(type: Int) = map[type]
        }
    }

    /**
     * disposeLightChanges is called when a tap or drag begins, and subscribeToLightChanges is
     * called after the delay once it ends. onTurnedOnChanged fires only when the drawable's
     * visibility actually flips. onProgressChanged reports actualProgress, not the 1..100 visual
     * value.
     */
    interface LightConeSliderChangeListener {
        fun onTurnedOnChanged(
            lightConeSlider: LightConeSlider,
            mode: Mode,
            isTurnedOn: Boolean
        )

        fun onProgressChanged(
            mode: Mode,
            progress: Int
        )

        fun disposeLightChanges(lightConeSlider: LightConeSlider)
        fun subscribeToLightChanges(lightConeSlider: LightConeSlider)
    }

    var listener: LightConeSliderChangeListener? = null

    constructor(context: Context) : super(context) {
        init(null)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(attrs)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(attrs)
    }

    /**
     * Every assignment sets useInterconnectedText to the negated value and redraws, even when the
     * value is unchanged, so true here shows the background layer again.
     */
    var isManualIndirectMode = false
        set(value) {
            if (field != value) field = value
            useInterconnectedText = !field
            invalidate()
        }

    /**
     * When true, the label shows the interconnected text and the background layer is hidden. In
     * INDIRECT mode, touches are then consumed but ignored unless isManualIndirectMode is set.
     */
    var useInterconnectedText = false
        set(value) {
            if (field != value) {
                field = value
                setBackgroundVisible(!value)
                invalidate()
            }
        }

    /**
     * This and useInterconnectedText both drive the same background alpha, so whichever setter
     * changed last decides whether the layer shows.
     */
    var useAutoText = false
        set(value) {
            if (field != value) {
                field = value
                setBackgroundVisible(!value)
                invalidate()
            }
        }

    /**
     * A change loads a fresh drawable with highlight alpha 0 and rebuilds the clip path; its level
     * is set only by a later progress call that changes visualProgress.
     */
    var mode: Mode = Mode.INDIRECT
        set(newMode) {
            if (field != newMode) {
                field = newMode
                setCurrentDrawable()
                setClippingPath()
            }
        }

    /**
     * Only stored. setProgress and setProgressUiOnly read it to choose the lowest drawable level,
     * and nothing is redrawn when it changes.
     */
    var family: LuminaireFamily = LuminaireFamily.BICULT
        set(value) {
            if (field != value) {
                field = value
            }
        }

    var isTurnedOn = false
        set(value) {
            if (field != value) {
                field = value
                handleLightOnOff()
            }
        }

    /**
     * When non-null, onDraw clips with this path instead of the mode-based trapezoid.
     */
    var clippingPathLampWidget: Path? = null

    /**
     * backgroundLayer exists only after setCurrentDrawable has loaded a LayerDrawable, so this
     * must not run before that.
     */
    private fun setBackgroundVisible(value: Boolean) {
        isBackgroundVisible = value
        handleBackgroundVisibility()
    }

    private var clippingPath: Path? = null
    /**
     * The y of ACTION_DOWN, used both for the slop check and as the origin of the drag delta.
     */
    private var touchY: Float = 0f

    private lateinit var currentDrawable: Drawable
    private lateinit var backgroundLayer: Drawable
    private lateinit var highlightDrawable: Drawable

    private var isBackgroundVisible = true

    private var scaledTouchSlop = 0
    private var isDragging = false

    private fun init(attrs: AttributeSet?) {
        // The mode setter loads a drawable only when the mode changes, so the default INDIRECT's
        // drawable is loaded first; the progress and on/off attributes below draw on it.
        setCurrentDrawable()
        if (attrs != null) {
            val a = context.obtainStyledAttributes(
                attrs,
                R.styleable.LightConeSlider
            )
            // fromInt returns null for an unknown value, so anything other than 0 or 1 falls back
            // to INDIRECT.
            mode = Mode.fromInt(a.getInt(R.styleable.LightConeSlider_mode, 0)) ?: Mode.INDIRECT

            if (a.hasValue(R.styleable.LightConeSlider_progress)) {
                // The listener is still null while the constructor runs, so this sets the level
                // without any callback.
                setProgress(a.getInt(R.styleable.LightConeSlider_progress, visualProgressMin))
            }

            if (a.hasValue(R.styleable.LightConeSlider_on)) {
                isTurnedOn =
                    a.getBoolean(R.styleable.LightConeSlider_on, true)
                // The setter acts only on a change, so an attribute value equal to the current
                // field would leave a freshly loaded drawable unsynced. This call compares the
                // drawable's own visibility and fixes that.
                handleLightOnOff()
            }
            a.recycle()
        }
        textSize = resources.getDimensionPixelSize(R.dimen.textSize_small)
        textColorGray = ResourcesCompat.getColor(resources, R.color.textColorGray, null)
        textOff = resources.getString(R.string.general_off)
        textMargin =
            resources.getDimensionPixelSize(R.dimen.widget_lightConeSliderValueTextMargin)
        textPaint.color = textColorGray

        // These are used for hysteresis detection and are not dependent on the
        // view size. They're real pixels, not dp
        val config = ViewConfiguration.get(context);
        scaledTouchSlop = config.scaledTouchSlop
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * The clip covers the whole canvas, so the value text is also cut to the cone shape. The
     * drawable shows only while the light is on, but the text is always drawn.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        clippingPathLampWidget?.let {
            canvas.clipPath(it)
        } ?: clippingPath?.let { canvas.clipPath(it) }
        if (currentDrawable.isVisible) {
            currentDrawable.draw(canvas)
        }
        drawValueText(canvas)
    }

    override fun disposeViewCompletable() {
        disposable?.dispose()
    }

    private val textPaint = Paint()
    private var textOff: String = ""
    private var textMargin = 0
    private var textSize: Int = 0
    private var textColorGray: Int = 0
    private val textTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

    /**
     * The text is chosen in this order: interconnected, then "NN%" when on, then the off text,
     * else the auto text (reached only with useAutoText). For example, visualProgress 42 with the
     * light on gives "42%".
     */
    private fun drawValueText(canvas: Canvas) {
        var text = ""
        if (useInterconnectedText) {
            text = resources.getString(R.string.interconnected).uppercase()
        } else if (isTurnedOn && !useAutoText) {
            text = "$visualProgress%"
        } else if (!isTurnedOn && !useAutoText) {
            text = textOff
        } else {
            text = resources.getString(R.string.bicult_auto)
        }
        textPaint.textSize = textSize.toFloat()
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = textTypeface

        var textBounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, textBounds)

        // The text sits at the wide end of the cone. In INDIRECT, the baseline is textMargin plus
        // the text height from the top; in DIRECT, it is textMargin above the bottom.
        val y = when (mode) {
            Mode.INDIRECT -> textMargin.toFloat() + textBounds.height().toFloat()
            else -> canvas.height.toFloat() - textMargin.toFloat()
        }

        canvas.drawText(
            text,
            canvas.width / 2.toFloat(),
            y,
            textPaint
        )
    }

    /**
     * Returning true for every event keeps the following MOVE and UP events coming to this view,
     * including in the swallowed interconnected INDIRECT case.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (useInterconnectedText) {
            if (mode == Mode.INDIRECT && !isManualIndirectMode) {
                return true
            }
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchY = event.y
                // The value at touch-down is the base the drag delta is added to.
                touchProgress = actualProgress
            }
            MotionEvent.ACTION_MOVE -> {
                if (isDragging) {
                    trackTouchEvent(event)
                } else {
                    // The delta is still measured from the down point, so the distance moved
                    // through the slop counts toward the value once dragging starts.
                    if (abs(event.y - touchY) > scaledTouchSlop) {
                        startDrag(event)
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                if (isDragging) {
                    trackTouchEvent(event)
                    onStopTrackingTouch()
                } else {
                    // A tap that never crossed the touch slop threshold
                    // toggles the light on or off.
                    if (abs(event.y - touchY) < scaledTouchSlop) {
                        listener?.disposeLightChanges(this)
                        // Going through the setter flips drawable visibility and notifies the
                        // listener. Turning off also clears the auto label, and the delayed
                        // resubscribe is restarted.
                        isTurnedOn = !isTurnedOn
                        if (!isTurnedOn) {
                            useAutoText = false
                        }
                        disposable?.dispose()
                        disposable = subscribeDelay()
                    }
                }
            }
            // On cancel, the last position is not applied, so the value stays where the last MOVE
            // left it.
            MotionEvent.ACTION_CANCEL -> {
                if (isDragging) {
                    onStopTrackingTouch()
                }
            }
            else -> {
            }
        }
        return true
    }

    private fun startDrag(event: MotionEvent) {
        if (useInterconnectedText) {
            if (mode == Mode.INDIRECT && !isManualIndirectMode) {
                return
            }
        }
        onStartTrackingTouch()
        trackTouchEvent(event)
        // This stops a scrolling parent from taking over the gesture once the vertical drag has
        // begun.
        attemptClaimDrag()
    }

    private fun onStartTrackingTouch() {
        isPressed = true
        isDragging = true
        // A drag always turns the light on, and the setter notifies the listener if it was off.
        isTurnedOn = true
        setHighlightAlpha()
        setHighlightTextColor()
        listener?.disposeLightChanges(this)
    }

    private var disposable: Disposable? = null

    private fun onStopTrackingTouch() {
        // Disposing the pending delay first means repeated interactions yield a single
        // subscribeToLightChanges, about one timeout after the last one ends.
        disposable?.dispose()
        disposable = subscribeDelay()
        isPressed = false
        isDragging = false
        setHighlightAlpha()
        setHighlightTextColor()
    }

    private fun subscribeDelay(): Disposable {
        // Without an explicit scheduler, RxJava's delay runs on the computation scheduler, so the
        // listener is called off the main thread.
        return Completable.complete()
            .delay(Prefs.DEFAULT_TIMEOUT_AFTER_STOP_TOUCH, TimeUnit.MILLISECONDS)
            .doOnComplete {
                listener?.subscribeToLightChanges(this)
            }
            .subscribe()
    }

    private var touchProgress = 0

    /**
     * Here is a worked example with a content height of 200, progressMax 100, a down at y=150 with
     * touchProgress 40, and a move to y=100. Then dif=50 and scaled=25, giving 65 in INDIRECT and
     * 15 in DIRECT before clamping to progressMin..progressMax.
     */
    private fun trackTouchEvent(event: MotionEvent) {
        val eventY = event.y.roundToInt()

        val dif = touchY - eventY.toFloat()
        val height: Int = height - paddingTop - paddingBottom
        val baseProgress = touchProgress
        val scaledProgress = (dif / height.toFloat()) * progressMax
        val newProgress: Int = when (mode) {
            Mode.INDIRECT -> constrain(
                (baseProgress + scaledProgress).roundToInt(),
                progressMin,
                progressMax
            )
            else -> constrain(
                (baseProgress - scaledProgress).roundToInt(),
                progressMin,
                progressMax
            )

        }
        setProgress(newProgress)
        setHighlightAlpha()
    }

    /**
     * actualProgress lives in progressMin..progressMax, while visualProgress is the 1..100 value
     * used for the label, the highlight alpha and the drawable level.
     */
    private var actualProgress = 1
    private var visualProgress = 1
    private val visualProgressMin = 1
    private val visualProgressMax = 100

    /**
     * Changing either bound only redraws; the stored progress is re-clamped on the next
     * setProgress or setProgressUiOnly.
     */
    var progressMin = 1
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    var progressMax = 100
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /**
     * Drawable level range [0 ... maxLevel] and the lowest level drawn
     * per luminaire family and mode.
     */
    private val maxLevel = 10000
    private val minLevelDirect = 500
    private val minLevelIndirect = 800
    private val minLevelLuceosIndirect = 500
    private val minLevelLuceosDirect = 150

    /**
     * Because it compares against the drawable's visibility rather than the field, repeated calls
     * are harmless and notify only on a real flip.
     */
    private fun handleLightOnOff() {
        if (currentDrawable.isVisible != isTurnedOn) {
            currentDrawable.setVisible(isTurnedOn, false)
            invalidate()
            listener?.onTurnedOnChanged(this, mode, isTurnedOn)
        }
    }

    private var isTextColorAnimationRunning = false
    private var textFadeAnimator: ObjectAnimator? = null
    /**
     * A running fade is cancelled and a new one starts from the endpoint colour, not the current
     * one. While dragging, the text goes gray to white; otherwise it goes white to gray. The
     * "color" property is set on textPaint itself.
     */
    private fun setHighlightTextColor() {
        textFadeAnimator?.let { animator ->
            if (animator.isRunning) {
                animator.cancel()
                textFadeAnimator = null
                isTextColorAnimationRunning = false
            }
        }
        if (!isTextColorAnimationRunning) {
            val start = if (isDragging) textColorGray else Color.WHITE
            val end = if (!isDragging) textColorGray else Color.WHITE
            isTextColorAnimationRunning = true
            val propertyValuesHolder = PropertyValuesHolder
                .ofInt("color", start, end)
            val animator = ObjectAnimator
                .ofPropertyValuesHolder(textPaint, propertyValuesHolder)
            animator.setEvaluator(ArgbEvaluator())
            animator.duration = Prefs.DEFAULT_ANIMATION_DURATION
            val animationListener = AnimatorAnimationListener()
            animationListener.onAnimationEnd {
                isTextColorAnimationRunning = false
            }
            animator.addListener(animationListener)
            textFadeAnimator = animator
            animator.start()
        }
    }

    private fun setHighlightAlpha() {
        // While dragging, alpha follows the value; for example, visualProgress 50 gives 50*255/100
        // = 127.
        val alphaEnd = if (isDragging) ((visualProgress * 255) / 100).absoluteValue else 0
        if (!isDragging) {
            // When not dragging, the highlight fades from its current alpha to 0, redrawing on
            // each animation frame.
            val alphaStart = highlightDrawable.alpha
            val propertyValuesHolder = PropertyValuesHolder
                .ofInt("alpha", alphaStart, 0)
            ObjectAnimator
                .ofPropertyValuesHolder(highlightDrawable, propertyValuesHolder)
                .apply {
                    duration = Prefs.DEFAULT_ANIMATION_DURATION
                    addUpdateListener { invalidate() }
                }
                .start()
        } else {
            highlightDrawable.alpha = alphaEnd
            invalidate()
        }
    }

    private fun handleBackgroundVisibility() {
        val alphaEnd = if (isBackgroundVisible) 255 else 0
        backgroundLayer.alpha = alphaEnd
    }

    /**
     * Returns early when the visual value is unchanged, so neither the level nor the listener sees
     * steps that round to the same percentage. In the level math, visualProgress 30 gives rawLevel
     * 3000. At 5% the raw level is 500, which a BICULT INDIRECT floor lifts to 800, while LUCEO
     * DIRECT keeps 500 (floor 150). UNKNOWN leaves the floor at 1.
     */
    private fun setProgress(progress: Int) {
        actualProgress = constrain(progress, progressMin, progressMax)
        val newVisualProgress = scale(
            actualProgress,
            progressMin,
            progressMax,
            visualProgressMin,
            visualProgressMax
        )
        if (visualProgress == newVisualProgress) return
        visualProgress = newVisualProgress
        val rawLevel = ((visualProgress.toFloat() / visualProgressMax) * maxLevel).roundToInt()
        var lowLevel = 1
        lowLevel = when (family) {
            LuminaireFamily.BICULT -> {
                if (mode == Mode.DIRECT) {
                    minLevelDirect
                } else {
                    minLevelIndirect
                }
            }
            LuminaireFamily.LUCEO -> {
                if (mode == Mode.DIRECT) {
                    minLevelLuceosDirect
                } else {
                    minLevelLuceosIndirect
                }
            }
            LuminaireFamily.LIGRID -> {
                if (mode == Mode.DIRECT) {
                    minLevelDirect
                } else {
                    minLevelIndirect
                }
            }
            LuminaireFamily.UNKNOWN -> {
                lowLevel
            }
        }
        val level = if (rawLevel < lowLevel) {
            lowLevel
        } else {
            rawLevel
        }
        currentDrawable.level = level
        invalidate()
        listener?.onProgressChanged(mode, actualProgress)
    }

    /**
     * The input is taken as 0..100 and scaled into progressMin..progressMax, and no listener is
     * called. Here every family except LUCEO uses the BICULT floors, UNKNOWN included, unlike
     * setProgress.
     */
    fun setProgressUiOnly(progress: Int) {
        actualProgress = constrain(
            scale(
                progress,
                0,
                100,
                progressMin,
                progressMax
            ), progressMin, progressMax
        )
        val newVisualProgress = scale(
            actualProgress,
            progressMin,
            progressMax,
            visualProgressMin,
            visualProgressMax
        )
        if (visualProgress == newVisualProgress) return
        visualProgress = newVisualProgress
        val rawLevel = ((visualProgress.toFloat() / visualProgressMax) * maxLevel).roundToInt()
        var lowLevel = 1
        lowLevel = if (family == LuminaireFamily.LUCEO) {
            if (mode == Mode.DIRECT) {
                minLevelLuceosDirect
            } else {
                minLevelLuceosIndirect
            }
        } else {
            if (mode == Mode.DIRECT) {
                minLevelDirect
            } else {
                minLevelIndirect
            }
        }
        val level = if (rawLevel < lowLevel) {
            lowLevel
        } else {
            rawLevel
        }
        currentDrawable.level = level
        requestLayout()
        invalidate()
    }

    private fun attemptClaimDrag() {
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true)
        }
    }

    /**
     * The clip path uses the full view size, not the padded one. For a width of 300 in INDIRECT,
     * the top edge spans 0..300 and the bottom edge spans 100..200; DIRECT is the vertical mirror.
     * Before layout the size is zero, and onSizeChanged rebuilds the path later.
     */
    private fun setClippingPath() {
        val path = Path()

        val thirdWidth = width / 3f

        when (mode) {
            Mode.INDIRECT -> {
                path.moveTo(0f, 0f)
                path.lineTo(width.toFloat(), 0f)
                path.lineTo(thirdWidth * 2, height.toFloat())
                path.lineTo(thirdWidth, height.toFloat())
                path.close()
            }
            else -> {
                path.moveTo(0f, height.toFloat())
                path.lineTo(width.toFloat(), height.toFloat())
                path.lineTo(thirdWidth * 2, 0f)
                path.lineTo(thirdWidth, 0f)
                path.close()
            }
        }
        clippingPath = path
    }

    private fun setCurrentDrawable() {
        // The resource must exist, because the !! throws otherwise. backgroundLayer and
        // highlightDrawable are set only for a LayerDrawable, and the new drawable's visibility is
        // synced to isTurnedOn.
        currentDrawable = when (mode) {
            Mode.INDIRECT -> R.drawable.widget_lightconeslider_indirect
            else -> R.drawable.widget_lightconeslider_direct
        }.let { resId ->
            ResourcesCompat.getDrawable(resources, resId, null)!!.also {
                if (it is LayerDrawable) {
                    backgroundLayer = it.findDrawableByLayerId(android.R.id.background)
                    highlightDrawable = it.findDrawableByLayerId(R.id.highlight)
                    highlightDrawable.alpha = 0
                    if (it.isVisible != isTurnedOn) {
                        it.setVisible(
                            isTurnedOn,
                            false
                        )
                        invalidate()
                    }
                }
            }
        }
        updateDrawableBounds(width, height)
    }

    /**
     * Recomputes drawable bounds and the clip path for every new size, since both depend on width
     * and height.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        updateDrawableBounds(w, h)
    }

    /**
     * The bounds start at 0,0 and are not offset by padding. For example, a 120x300 view with
     * padding 10 on each side gets bounds 0,0,100,280, while the clip still covers 120x300.
     */
    private fun updateDrawableBounds(w: Int, h: Int) {
        val w = w - paddingRight - paddingLeft
        val h = h - paddingTop - paddingBottom
        val right = w
        val bottom = h
        val top = 0
        val left = 0
        val drawingRect = Rect()
        getDrawingRect(drawingRect)
        currentDrawable.setBounds(left, top, right, bottom)
        setClippingPath()
    }
}
