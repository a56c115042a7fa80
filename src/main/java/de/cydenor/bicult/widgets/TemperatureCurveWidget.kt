/*
 * Draws the day's colour-temperature curve and hosts the three draggable handles that shape it.
 * Each handle's state lives in handlePositions as a (quarter-hour index, kelvin) pair, and
 * placePoints turns those pairs into pixel positions once the widget has a size. Each move
 * callback reads the dragged handle's pixels back into a pair, snaps all handles to their pairs
 * and redraws. onDraw takes its points from curvePoints, which uses the stored hourly kelvins in
 * advanced mode and the calculator otherwise. Drag stop and reset write the pairs to preferences,
 * and getTemperatureCurveTransmissionValues samples the same curve for sending.
 */
package de.cydenor.bicult.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import de.cydenor.bicult.applicationPreferences
import de.cydenor.bicult.extensions.bicultComponent
import de.cydenor.bicult.extensions.toIntArray
import de.cydenor.bicult.extensions.toPx
import de.cydenor.bicult.helper.TemperatureCurveCalculator
import de.cydenor.bicult.models.LuminaireModel

import javax.inject.Inject

import kotlin.math.roundToInt

/**
 * The daily colour-temperature curve: x is the time of day (0 .. width is 00:00 .. 24:00), y the
 * kelvin (maxKelvinValue at the top). Three handles shape the curve through
 * TemperatureCurveCalculator; in advanced mode the 24 hourly values are drawn instead.
 */
class TemperatureCurveWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), TemperatureCurvePoint.ITemperatureCurvePointListener {

    /**
     * Filled by bicultComponent.inject in init before anything reads it. Its min and max kelvin
     * scale the y axis, and its hclSimpleModeHandles supply the default handles.
     */
    @Inject
    lateinit var luminaireModel: LuminaireModel

    /**
     * Set from outside. Every use is null-safe, so without it clicks and drags simply show no time
     * text.
     */
    var tooltip: TemperatureCurvePointTooltip? = null

    /**
     * Passed as the calculator's third argument when drawing, the same flag
     * getTemperatureCurveTransmissionValues passes for smart-connect. The setter redraws so a
     * change shows at once.
     */
    var isSmartConnectModeActive = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Changed only through setAdvancedModeActive, which also hides or shows the handles.
     */
    private var advancedModeActive = false
    val isAdvancedModeActive: Boolean get() = advancedModeActive

    /**
     * Invoked with true when a handle is touched and with false when it is released.
     */
    private var onTemperaturePointDragStartAction: ((Boolean) -> Unit)? = null

    private val calculator = TemperatureCurveCalculator()
    /**
     * Handle size in pixels; kelvinToY also uses it as the margin at the top and bottom.
     */
    private val pointSize = 32.toPx()
    private val overlay = TemperatureCurveOverlay(context)
    // Sunrise, noon, sunset: the order the calculator expects.
    private val points = listOf(
        TemperatureCurvePoint.Type.SUNRISE,
        TemperatureCurvePoint.Type.NOON,
        TemperatureCurvePoint.Type.SUNSET
    ).map { type -> TemperatureCurvePoint(context).also { it.type = type } }
    // Quarter-hour index (0..95) and kelvin of each handle, in the order of points.
    private val handlePositions = mutableListOf<Pair<Int, Int>>()
    // Quarter-hour and kelvin ranges a handle's centre may be dragged in; kelvins are kept within
    // the lamp's range as well.
    private val handleRanges = listOf(
        Pair(16..36, 3000..4300), // sunrise 04:00 .. 09:00
        Pair(40..56, 4300..Int.MAX_VALUE), // noon 10:00 .. 14:00
        Pair(60..92, 3000..4300) // sunset 15:00 .. 23:00
    )
    /**
     * Hourly kelvins for advanced mode. While this is empty, curvePoints uses the calculator even
     * in advanced mode.
     */
    private var advancedModeKelvins: List<Int> = emptyList()

    private val curvePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2.toPx().toFloat()
        isAntiAlias = true
    }

    init {
        // Must come first, because the default handles below read luminaireModel.
        bicultComponent.inject(this)
        // A FrameLayout skips its own onDraw by default; without this call the curve would never
        // be drawn.
        setWillNotDraw(false)

        points.forEach {
            it.listener = this
            addView(it, LayoutParams(pointSize, pointSize))
        }
        // Added last, so it dims the other handles; a dragged handle brings itself to the front.
        addView(overlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // A saved pair is used only when both its time and kelvin are non-negative; otherwise the
        // model's default [time, kelvin] at the same index is used. One entry is added per model
        // default, and later code indexes the list by handle, so three entries are expected.
        val saved = applicationPreferences.loadHandles()
        luminaireModel.hclSimpleModeHandles.forEachIndexed { i, default ->
            handlePositions.add(saved.getOrNull(i)?.takeIf { it.first >= 0 && it.second >= 0 } ?: Pair(default[0], default[1]))
        }
    }

    fun setOnTemperaturePointDragStartAction(action: (Boolean) -> Unit) {
        onTemperaturePointDragStartAction = action
    }

    fun setAdvancedModeActive(active: Boolean) {
        // A repeated call changes nothing, so it skips the visibility change and the redraw.
        if (advancedModeActive == active) return
        advancedModeActive = active
        // INVISIBLE keeps the handles laid out, so their positions survive a switch back.
        points.forEach { it.visibility = if (active) View.INVISIBLE else View.VISIBLE }
        if (active) tooltip?.hide()
        invalidate()
    }

    /**
     * Only the kelvins are kept; their x positions follow the widget's width when drawn.
     */
    fun setAdvancedModeValues(values: List<Pair<Float, Int>>) {
        advancedModeKelvins = values.map { it.second }
        invalidate()
    }

    /**
     * Returns a copy, so later drags do not change a list the caller already holds.
     */
    fun getHandles(): List<Pair<Int, Int>>? = handlePositions.toList()

    /**
     * The curve sampled in 96 quarter hours. The smart-connect mode samples the hourly curve.
     */
    fun getTemperatureCurveTransmissionValues(isSmartConnectEdition: Boolean = false, isSmartConnectMode: Boolean = false): IntArray {
        // Either flag selects the hourly curve, both for the calculation and for the sampling.
        val hourly = isSmartConnectEdition || isSmartConnectMode
        val curve = curvePoints(hourly).map { Pair(it.first, it.second.toFloat()) }
        return calculator.getSaveValues(curve, width, hourly).toIntArray()
    }

    fun reset() {
        val defaultTimes = calculator.defaultTimeValues
        val defaultKelvins = calculator.defaultKelvinValues
        // The default times are scaled by 96 into quarter-hour indexes, so a time of 0.5 becomes
        // index 48 (12:00).
        listOf(calculator.defaultCurveSunriseIndex, calculator.defaultCurveNoonIndex, calculator.defaultCurveSunsetIndex)
            .forEachIndexed { i, defaultIndex ->
                handlePositions[i] = Pair((defaultTimes[defaultIndex] * 96).roundToInt(), defaultKelvins[defaultIndex].roundToInt())
                // Saved at once, so the reset handles are also what init loads on the next start.
                applicationPreferences.saveHandle(points[i].type, handlePositions[i].first, handlePositions[i].second)
            }
        placePoints()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Converts each handle's allowed ranges into a pixel drag area. Kelvins are clamped to the
        // lamp's range first, because noon's upper bound is Int.MAX_VALUE. The top edge comes from
        // the highest kelvin, since higher kelvins sit higher on screen. Example: at width 720,
        // sunrise's 16..36 spans x 120 to 270.
        points.forEachIndexed { i, point ->
            val (times, kelvins) = handleRanges[i]
            point.setDragArea(
                RectF(indexToX(times.first), kelvinToY(clampKelvin(kelvins.last)), indexToX(times.last), kelvinToY(clampKelvin(kelvins.first))),
                true
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The handles are centred by their own size, which is known only now.
        if (changed) placePoints()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The widget has no size yet, so there is nothing to scale the curve to.
        if (width == 0) return
        val path = Path()
        // The first point starts the path and each later one extends it, giving a single polyline.
        curvePoints(isSmartConnectModeActive).forEachIndexed { i, (x, kelvin) ->
            if (i == 0) path.moveTo(x, kelvinToY(kelvin)) else path.lineTo(x, kelvinToY(kelvin))
        }
        canvas.drawPath(path, curvePaint)
    }

    override fun onTemperaturePointMove(point: TemperatureCurvePoint) {
        val i = points.indexOf(point)
        // The handle's raw pixel position becomes a rounded index and kelvin. placePoints then
        // snaps the handle back onto that pair, so at width 720 it moves in steps of 7.5 px.
        handlePositions[i] = Pair(xToIndex(point.x), yToKelvin(point.y))
        placePoints()
        tooltip?.update(point, timeText(handlePositions[i].first))
        invalidate()
    }

    override fun onTemperaturePointDragStop(point: TemperatureCurvePoint) {
        val i = points.indexOf(point)
        overlay.hide()
        tooltip?.hide(true)
        // Only the handle that was dragged is saved; the others were saved when their own drags
        // stopped.
        applicationPreferences.saveHandle(point.type, handlePositions[i].first, handlePositions[i].second)
    }

    override fun onTemperaturePointDragStart(point: TemperatureCurvePoint) {
        overlay.show(point)
        // Drag start refreshes an already showing tooltip, while a click at 187 shows it.
        tooltip?.update(point, timeText(handlePositions[points.indexOf(point)].first))
    }

    override fun onTemperaturePointClick(point: TemperatureCurvePoint) {
        tooltip?.show(point, timeText(handlePositions[points.indexOf(point)].first))
    }

    override fun onTouchDown() {
        onTemperaturePointDragStartAction?.invoke(true)
    }

    override fun onTouchUp() {
        onTemperaturePointDragStartAction?.invoke(false)
    }

    /**
     * The advanced curve repeats its first value at 24:00, so it has the 25 hourly points the
     * calculator samples.
     */
    private fun curvePoints(forAdvancedMode: Boolean): List<Pair<Float, Int>> =
        if (advancedModeActive && advancedModeKelvins.isNotEmpty()) {
            (0..advancedModeKelvins.size).map {
                // The x step uses integer division, so any remainder of the width is dropped. At
                // width 720 with 24 values the step is 30 px and point 24 lands at 720; at width
                // 730 it still ends at 720. The index it % size makes that 25th point repeat the
                // first kelvin.
                Pair((width / advancedModeKelvins.size) * it.toFloat(), advancedModeKelvins[it % advancedModeKelvins.size])
            }
        } else {
            calculator.calculate(points, width, forAdvancedMode)
        }

    private fun placePoints() {
        // Before layout there is no width to place against; onLayout calls this again once the
        // size is known.
        if (width == 0) return
        points.forEachIndexed { i, point ->
            point.x = indexToX(handlePositions[i].first)
            point.setY(kelvinToY(handlePositions[i].second), handlePositions[i].second)
        }
    }

    /**
     * Used only to bound the drag areas in onSizeChanged.
     */
    private fun clampKelvin(kelvin: Int) = kelvin.coerceIn(luminaireModel.minKelvinValue, luminaireModel.maxKelvinValue)

    /**
     * The 96 quarter hours span the full width, so at width 720 index 48 sits at x 360.
     */
    private fun indexToX(index: Int) = index * width / 96f

    /**
     * Inverse of indexToX, rounded and clamped, so dragging to the right edge gives 95 (23:45) and
     * never 96.
     */
    private fun xToIndex(x: Float) = (x * 96 / width).roundToInt().coerceIn(0, 95)

    // The handles keep half their size (and their drag scale) inside the widget at both ends.
    private fun kelvinToY(kelvin: Int): Float {
        val range = luminaireModel.maxKelvinValue - luminaireModel.minKelvinValue
        // Example with min 2500, max 6000, height 400 and pointSize 64: 6000 K maps to y 64, and
        // 2500 K maps to 64 + 3500 × 272 / 3500 = 336, which is height − 64.
        return pointSize + (luminaireModel.maxKelvinValue - kelvin) * (height - 2f * pointSize) / range
    }

    private fun yToKelvin(y: Float): Int {
        val range = luminaireModel.maxKelvinValue - luminaireModel.minKelvinValue
        // Inverse of kelvinToY. With the same numbers, y 200 gives 6000 − 136 × 3500 / 272 = 4250
        // K.
        return (luminaireModel.maxKelvinValue - (y - pointSize) * range / (height - 2f * pointSize)).roundToInt()
    }

    /**
     * Four quarter hours make an hour, so index 26 becomes "06:30".
     */
    private fun timeText(index: Int) = String.format("%02d:%02d", index / 4, index % 4 * 15)
}
