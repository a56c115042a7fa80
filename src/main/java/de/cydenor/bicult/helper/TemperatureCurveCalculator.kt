/*
 * Reshapes a fixed default day curve of Kelvin values so it passes through three handles, and
 * resamples curves into fixed-interval values. Times are fractions of a day, which the Int and
 * Float extensions convert to and from hours and minutes. Every mapping goes through the
 * piecewise-linear linearInterpolate. calculate must run first: it moves nine time anchors from
 * the handles, then maps each default time through default-to-moved anchors and scales Kelvin from
 * 3000..5000 to 3000..noon Kelvin, keeping the moved times in timeValues. getSaveValues reads
 * those times, or the hourly grid in smart-connect mode, to resample a curve.
 */
package de.cydenor.bicult.helper

import de.cydenor.bicult.widgets.TemperatureCurvePoint
import timber.log.Timber
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Pairs built by recalculateCurvePoints hold a pixel x and a Kelvin y.
 */
val Pair<Float, Int>.x: Float
    get() =
        first
val Pair<Float, Int>.y: Int
    get() =
        second

/**
 * Day fraction of a minute count, e.g. 30.minuteFloat = 30 / 24 / 60 ≈ 0.0208.
 */
@get:JvmName("minuteFloat")
val Int.minuteFloat: Float
    get() =
        hourFloat / 60.0f
/**
 * Hour plus minutes as a day fraction: 6.hourFloat(30) = 0.25 + 0.0208 ≈ 0.2708.
 */
fun Int.hourFloat(withMinutes: Int): Float =
    hourFloat + withMinutes.minuteFloat
@get:JvmName("hourFloat")
val Int.hourFloat: Float
    get() =
        this / 24.0f
/**
 * Converts a day fraction back to hours, e.g. 0.5 gives 12.
 */
@get:JvmName("toTime")
val Float.toTime: Float
    get() =
        this * 24

class TemperatureCurveCalculator {
    /*
        * Piecewise linear interpolation: finds the segment of defaultValues
        * that contains valueToInterpolate and maps it onto the same segment
        * of skewedValues. Values outside the range are extrapolated from the
        * first or the last segment.
         */
    private fun linearInterpolate(
        defaultValues: FloatArray,
        skewedValues: FloatArray,
        valueToInterpolate: Float
    ): Float {
        val lastIndex = defaultValues.lastIndex
        var i = 0
        // A value at or below the first entry keeps i = 0, so it extrapolates from the first
        // segment.
        if (valueToInterpolate > defaultValues[0]) {
            var diff = -1f
            var diffNext = -1f
            // Walks the segments until the differences to both ends differ in sign or one is zero,
            // meaning the value lies in the segment ending at i. The post-increment leaves i one
            // past the segment start, hence the i-- below. A value beyond the last entry stops the
            // loop at lastIndex, which selects the last segment.
            while (diff < 0f && diffNext < 0f ||
                diff > 0f && diffNext > 0f
            ) {
                if (i >= lastIndex) {
                    break
                }
                diff = defaultValues[i++] - valueToInterpolate
                diffNext = defaultValues[i] - valueToInterpolate
            }
            i--
        }
        // E.g. keys [3000, 4500], targets [3000, 5000] and value 3750 give ratio 0.5 and result
        // 4000.
        val ratio =
            (valueToInterpolate - defaultValues[i]) / (defaultValues[i + 1] - defaultValues[i])
        return ratio * (skewedValues[i + 1] - skewedValues[i]) + skewedValues[i]
    }

    private val hoursPerDay = 24
    /**
     * Tolerance for treating the looked-up time as equal to tStart or tStop, where the anchor
     * formulas would divide by zero.
     */
    private val threshold = 10.0.pow(-10.0)
    private val defaultCurveMinKelvin = 3000.0f
    private val defaultCurveMaxKelvin = 5000.0f
    private val sunRiseSetMinKelvin = 3000.0f
    private val noonMinKelvin = 4300.0f
    private val preNoonStartIndex = 2 // first pre-noon point: 06:30
    private val preNoonEndIndex = 8 // exclusive, pre-noon points end at 11:00
    private val postNoonStartIndex = 9 // first post-noon point: 13:00
    private val postNoonEndIndex = 16 // exclusive, post-noon points end at 19:00
    // time-points that are used in the calculation, when nodes change
    private val t0 = 0.hourFloat // start
    private val t24 = 24.hourFloat // end
    private var tMid: Float = 12.hourFloat // noon, follows the middle handle
    private val tStart = 6.hourFloat(30) // sunrise of the default curve
    private val t4 = 4.hourFloat // earliest position of the sunrise anchor
    private var t11 = 11.hourFloat // pre-noon anchor calculated in recalculateAnchorPointPositions()
    private val tStop = 19.hourFloat // sunset of the default curve
    private var t13 = 13.hourFloat // post-noon anchor calculated in recalculateAnchorPointPositions()
    private val t23 = 23.hourFloat // latest position of the sunset anchor
    private val cctDefault = floatArrayOf(defaultCurveMinKelvin, defaultCurveMaxKelvin)
    /**
     * The second entry is overwritten with the noon handle's Kelvin on each anchor recalculation.
     * Together with cctDefault it maps 3000..5000 onto 3000..noon Kelvin and back.
     */
    private val cctSkewed = floatArrayOf(defaultCurveMinKelvin, -1.0f)
    /**
     * 18 times, index-aligned with defaultKelvinValues, giving the curve before skewing.
     */
    var defaultTimeValues = floatArrayOf(
        0.hourFloat,
        4.hourFloat,
        6.hourFloat(30),
        7.hourFloat,
        8.hourFloat,
        9.hourFloat,
        10.hourFloat,
        11.hourFloat,
        12.hourFloat, // middle
        13.hourFloat,
        14.hourFloat,
        15.hourFloat,
        16.hourFloat,
        17.hourFloat,
        18.hourFloat,
        19.hourFloat, // stop anchor
        23.hourFloat(30),
        24.hourFloat
    )
    var defaultKelvinValues = floatArrayOf(
        defaultCurveMinKelvin,
        defaultCurveMinKelvin,
        defaultCurveMinKelvin,
        3150f,
        3650f,
        4300f,
        4800f,
        defaultCurveMaxKelvin,
        defaultCurveMaxKelvin,
        defaultCurveMaxKelvin,
        4900f,
        4600f,
        4200f,
        3700f,
        3300f,
        defaultCurveMinKelvin,
        defaultCurveMinKelvin,
        defaultCurveMinKelvin
    )

    /**
     * Hourly grid from 0 to 24h, 25 entries. The advanced Kelvin list has 24, so the 24h time gets
     * no curve point.
     */
    private val defaultAdvancedModeTimeValues = floatArrayOf(
        0.hourFloat,
        1.hourFloat,
        2.hourFloat,
        3.hourFloat,
        4.hourFloat,
        5.hourFloat,
        6.hourFloat,
        7.hourFloat,
        8.hourFloat,
        9.hourFloat,
        10.hourFloat,
        11.hourFloat,
        12.hourFloat,
        13.hourFloat,
        14.hourFloat,
        15.hourFloat,
        16.hourFloat,
        17.hourFloat,
        18.hourFloat,
        19.hourFloat,
        20.hourFloat,
        21.hourFloat,
        22.hourFloat,
        23.hourFloat,
        24.hourFloat
    )

    val defaultAdvancedModeKelvinValues = floatArrayOf(
        defaultCurveMinKelvin,
        defaultCurveMinKelvin,
        defaultCurveMinKelvin,
        defaultCurveMinKelvin,
        defaultCurveMinKelvin,
        defaultCurveMinKelvin,
        defaultCurveMinKelvin,
        3150f,
        3650f,
        4300f,
        4800f,
        defaultCurveMaxKelvin,
        defaultCurveMaxKelvin,
        defaultCurveMaxKelvin,
        4900f,
        4600f,
        4200f,
        3700f,
        3300f,
        defaultCurveMinKelvin,
        defaultCurveMinKelvin,
        defaultCurveMinKelvin,
        defaultCurveMinKelvin,
        defaultCurveMinKelvin
    )
    /**
     * Indices of the 6:30, 12:00 and 19:00 entries of defaultTimeValues.
     */
    var defaultCurveSunriseIndex = 2
    var defaultCurveNoonIndex = 8
    var defaultCurveSunsetIndex = 15

    /**
     * Pre-noon slice 6:30..11:00, where Kelvin rises from 3000 to 5000. It is used to find when
     * the default curve reaches a given Kelvin value.
     */
    private val preNoonDefaultTimeValues =
        defaultTimeValues.slice(preNoonStartIndex until preNoonEndIndex).toFloatArray()

    private val preNoonDefaultKelvinValues =
        defaultKelvinValues.slice(preNoonStartIndex until preNoonEndIndex).toFloatArray()
    /**
     * Post-noon slice 13:00..19:00 with Kelvin falling from 5000 to 3000. It is reversed before
     * lookup so the keys ascend.
     */
    private val postNoonDefaultTimeValues =
        defaultTimeValues.slice(postNoonStartIndex until postNoonEndIndex)
    private val postNoonDefaultKelvinValues =
        defaultKelvinValues.slice(postNoonStartIndex until postNoonEndIndex)

    /**
     * Anchors of the default curve. skewedTimeAnchorPoints has the same nine slots, and times are
     * mapped segment by segment between the two.
     */
    private val defaultTimeAnchorPoints = floatArrayOf(
        0.hourFloat, // start
        4.hourFloat,
        6.hourFloat(30),
        11.hourFloat,
        12.hourFloat, // middle
        13.hourFloat,
        19.hourFloat, // stop anchor
        23.hourFloat,
        24.hourFloat
    )

    /**
     * Assigned by recalculateAnchorPointPositions; reading it before calculate has run throws.
     */
    private lateinit var skewedTimeAnchorPoints: FloatArray
    /**
     * Moved curve times from the last recalculateCurvePoints call, index-aligned with the points
     * it returned.
     */
    private lateinit var timeValues: FloatArray
    private var kelvin: FloatArray? = null
    var num = 0

    /* Recalculate the position of the anchor points based on the position of
     * start-, mid- and end point of the temperature curve.
    */
    private fun recalculateAnchorPointPositions(
        allHandles: List<TemperatureCurvePoint>,
        widgetWidth: Int
    ) {
        // Handles are read by position, so fewer than three throws.
        val start = allHandles[0]
        val noon = allHandles[1]
        val end = allHandles[2]

        // toTime multiplies by 24 and hoursPerDay divides it back out, leaving x / widgetWidth,
        // the handle's day fraction.
        val tStartHandle = start.x.toTime / widgetWidth / hoursPerDay
        // Kelvin floors are 3000 for start and end and 4300 for noon, so the 3000..noon range
        // always has nonzero width.
        val tStartHandleKelvin = max(start.kelvinValue.toFloat(), sunRiseSetMinKelvin)

        val tMidHandle = noon.x.toTime / widgetWidth / hoursPerDay
        val tMidHandleKelvin = max(noon.kelvinValue.toFloat(), noonMinKelvin)

        val tEndHandle = end.x.toTime / widgetWidth / hoursPerDay
        val tEndHandleKelvin = max(end.kelvinValue.toFloat(), sunRiseSetMinKelvin)

        // Reset so the formulas below use the default 11:00 and 13:00, not anchors moved by the
        // previous call.
        t11 = 11.hourFloat
        t13 = 13.hourFloat
        // the last entry is always set to the
        // middle kelvin value for computing
        // the anchors
        cctSkewed[cctSkewed.lastIndex] = tMidHandleKelvin

        tMid = tMidHandle

        /* calculate morning anchors */
        var point = tStartHandleKelvin
        // map the handle's kelvin value
        // onto the default kelvin range
        point = linearInterpolate(cctSkewed, cctDefault, point)

        // time on the default pre-noon curve with this kelvin value
        point = linearInterpolate(
            preNoonDefaultKelvinValues,
            preNoonDefaultTimeValues,
            point
        )

        // The start handle must sit at fraction r = (point - tStart) / (t11 - tStart) between the
        // sunrise and pre-noon anchors. With the pre-noon anchor one hour before noon, this solves
        // for the sunrise anchor, no earlier than 4:00. In hours: start Kelvin 3650 with noon 5000
        // gives point 8:00 and r = 1.5 / 4.5 = 1/3. A handle at 7:00 and noon at 12:00 give
        // sunriseAnchor (7 - 11/3) / (2/3) = 5:00.
        var preNoonAnchor = tMidHandle - 1.hourFloat
        val sunriseAnchor =
            max(
                t4,
                (tStartHandle - (point - tStart) * preNoonAnchor / (t11 - tStart))
                        / (1 - (point - tStart) / (t11 - tStart))
            )

        // At r = 0 the pre-noon anchor stays at noon minus one hour. Otherwise it is re-solved
        // from the possibly clamped sunrise anchor so the handle still lands at fraction r;
        // without clamping this returns noon minus one hour.
        if (!(abs(point - tStart) <= threshold))
            preNoonAnchor = (tStartHandle - sunriseAnchor) * (t11 - tStart) / (point - tStart) + sunriseAnchor
        t11 = preNoonAnchor

        /* calculate evening anchors */
        point = tEndHandleKelvin
        // map the handle's kelvin value
        // onto the default kelvin range
        point = linearInterpolate(cctSkewed, cctDefault, point)

        // time on the default post-noon curve with this kelvin value
        point = linearInterpolate(
            postNoonDefaultKelvinValues.reversed().toFloatArray(),
            postNoonDefaultTimeValues.reversed().toFloatArray(),
            point
        )

        // Mirrors the morning step with the post-noon anchor one hour after noon. The sunset
        // anchor is clamped to no later than 23:00, and the same r = 0 guard follows.
        var postNoonAnchor = tMidHandle + 1.hourFloat
        val sunsetAnchor = min(t23,
            (tEndHandle - (point - tStop) * postNoonAnchor / (t13 - tStop))
                    / (1 - (point - tStop) / (t13 - tStop))
        )

        if (!(abs(point - tStop) <= threshold))
            postNoonAnchor = (tEndHandle - sunsetAnchor) * (t13 - tStop) / (point - tStop) + sunsetAnchor
        t13 = postNoonAnchor

        // Only the sunrise, pre-noon, noon, post-noon and sunset slots move; 0, 4, 23 and 24 hours
        // stay fixed.
        skewedTimeAnchorPoints = floatArrayOf(
            t0,
            t4,
            sunriseAnchor,
            t11,
            tMid,
            t13,
            sunsetAnchor,
            t23,
            t24
        )
    }

    /**
     * Needs skewedTimeAnchorPoints from recalculateAnchorPointPositions. Kelvin is scaled from
     * 3000..5000 onto 3000..noon Kelvin, e.g. noon 4500 turns 4300 into 3000 + 0.65 * 1500 = 3975.
     */
    private fun recalculateCurvePoints(widgetWidth: Int, advancedModeEnabled: Boolean): List<Pair<Float, Int>> {

        val timeValues = if (advancedModeEnabled) defaultAdvancedModeTimeValues else defaultTimeValues
        val kelValues = if (advancedModeEnabled) defaultAdvancedModeKelvinValues else defaultKelvinValues

        this.timeValues = timeValues.map { time ->
            linearInterpolate(
                defaultTimeAnchorPoints,
                skewedTimeAnchorPoints,
                time
            )
        }.toFloatArray()
        kelvin = kelValues.map { k: Float ->
            linearInterpolate(
                cctDefault,
                cctSkewed,
                k
            )
        }.toFloatArray()

        val list = mutableListOf<Pair<Float, Int>>()
        try {
            var counter = 0
            // One point per Kelvin entry, paired by index with the moved times, with x = time *
            // widgetWidth and Kelvin truncated to Int. An exception keeps the points added so far.
            kelvin?.forEach { kelvinValue ->
                val timeValue = this.timeValues[counter++]
                val y = kelvinValue
                val x = timeValue * widgetWidth
                list.add(Pair(x, y.toInt()))
            }
        } catch (e: Exception) {
            Timber.d("Error calculating curve points")
        }
        return list
    }

    /**
     * Anchors must move before the curve points are mapped onto them.
     */
    fun calculate(
        allHandles: List<TemperatureCurvePoint>,
        widgetWidth: Int,
        forAdvancedMode: Boolean = false): List<Pair<Float, Int>> {

        // move the anchor points according to the three handles
        recalculateAnchorPointPositions(allHandles, widgetWidth)

        // map the default curve onto the moved anchor points
        return recalculateCurvePoints(widgetWidth, forAdvancedMode)
    }

    /**
     * Resamples (pixel x, Kelvin) points into neededValues entries spaced interval minutes apart,
     * 96 quarter hours by default. curvePoints must be index-aligned with the time grid used: the
     * hourly grid in smart-connect mode, otherwise timeValues from the last calculate.
     */
    fun getSaveValues(
        curvePoints: List<Pair<Float, Float>>,
        widgetWidth: Int,
        isSmartConnectMode: Boolean = false,
        neededValues: Int = 96,
        interval: Int = 15): FloatArray {
        val saveValues = FloatArray(neededValues)
        for (index in 0 until neededValues) {
            saveValues[index] = 0.0F
        }
        val advancedTimeValues = if (isSmartConnectMode) defaultAdvancedModeTimeValues else timeValues
        try {
            var currentIndex = 0
            // i counts minutes, e.g. i = 90 gives 1.hourFloat(30), 1.5/24 of the day.
            for (i: Int in 0 until neededValues * interval step interval) {
                val progressTime = (i / 60).hourFloat(i % 60)
                // last and first throw when no grid time lies on that side; the catch then leaves
                // the remaining entries at 0.
                val leftTime = advancedTimeValues.last { time -> time <= progressTime }
                val rightTime =
                    advancedTimeValues.first { time -> time > progressTime }
                val leftIndex = advancedTimeValues.indexOfFirst { it == leftTime }
                // An index past the end of curvePoints wraps to 0, as between 23:00 and 24:00 on
                // the hourly grid, whose curve has 24 points.
                val rightIndex =
                    advancedTimeValues.indexOfFirst { it == rightTime }.run {
                        if (this < curvePoints.size)
                            this
                        else
                            0
                    }
                val leftPoint = curvePoints[leftIndex]
                val rightPoint = curvePoints[rightIndex]
                // Slope in Kelvin per pixel and intercept of the line through both points,
                // evaluated at the sample's pixel x. Points (100, 3000) and (200, 4000) give m =
                // 10, b = 2000, so x = 150 yields 3500.
                val m =
                    (rightPoint.second - leftPoint.second) / (rightPoint.first - leftPoint.first)
                val b = leftPoint.second - leftPoint.first * m
                saveValues[currentIndex++] =
                    m * (progressTime * widgetWidth) + b
            }
        } catch (e: Exception) {
            Timber.i("Error calculating save values")
        }

        return saveValues
    }
}
